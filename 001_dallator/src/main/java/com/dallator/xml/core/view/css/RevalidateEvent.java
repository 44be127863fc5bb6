/*
 * The view root is about to paint.
 */
package com.dallator.xml.core.view.css;

import java.util.EventObject;

public class RevalidateEvent extends EventObject {

  public RevalidateEvent(final ViewRoot viewRoot) {
    super(viewRoot);
  }

  public ViewRoot getViewRoot() {
    return (ViewRoot) getSource();
  }
}
