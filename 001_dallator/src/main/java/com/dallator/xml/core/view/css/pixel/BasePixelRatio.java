/*
 * The ratio of device pixels to the view's core units for a component that shows a view
 * (for example zoom over the CSS pixel conversion). Subclasses compute it in getPixelRatio;
 * refreshRatio takes over a changed ratio and repaints the component.
 */
package com.dallator.xml.core.view.css.pixel;

import javax.swing.JComponent;

public abstract class BasePixelRatio {

  private final JComponent component;
  private float ratio = 1.0f;

  protected BasePixelRatio(final JComponent component) {
    this.component = component;
  }

  /**
   * The current ratio of device pixels per core unit.
   */
  public abstract float getPixelRatio();

  /**
   * The ratio taken over by the last refreshRatio.
   */
  public final float getRatio() {
    return ratio;
  }

  /**
   * Takes over the current ratio; the component is repainted when it changed.
   */
  public void refreshRatio() {
    final float current = getPixelRatio();
    if (current != ratio) {
      ratio = current;
      if (component != null) {
        component.repaint();
      }
    }
  }

  public final JComponent getComponent() {
    return component;
  }
}
