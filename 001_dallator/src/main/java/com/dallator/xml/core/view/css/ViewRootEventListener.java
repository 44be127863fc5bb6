/*
 * Told by the view root when an area of the view has to be painted again and when the size of
 * the laid out content changed.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

public interface ViewRootEventListener {

  void onLayoutChanged();

  void onRepaintRegion(Rectangle region);
}
