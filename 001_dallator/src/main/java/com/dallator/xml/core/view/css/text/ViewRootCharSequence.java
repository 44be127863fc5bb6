/*
 * The sequence of the whole text of a view root.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.ViewRoot;

public class ViewRootCharSequence extends DefaultViewCharSequence {

  public ViewRootCharSequence(final ViewRoot root) {
    super(root);
  }
}
