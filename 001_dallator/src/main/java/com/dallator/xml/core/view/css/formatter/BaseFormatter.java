/*
 * Base of formatters that show a Swing component as the content of a replaced box (form
 * controls). Without a component it behaves as a placeholder; with one, the component's preferred
 * size is the intrinsic size, layout gives the component the content size, and paintContent
 * paints the component into the box.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.PlaceholderFormatter;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class BaseFormatter extends PlaceholderFormatter {

  private JComponent component;

  public BaseFormatter(final ComputedStyle style) {
    super(style);
  }

  /**
   * Sets the component shown as this box's content (its preferred size is read at the next layout).
   */
  public void setComponent(final JComponent component) {
    this.component = component;
  }

  public JComponent getComponent() {
    return component;
  }

  public int getIntrinsicWidth() {
    return component != null ? component.getPreferredSize().width : super.getIntrinsicWidth();
  }

  public int getIntrinsicHeight() {
    return component != null ? component.getPreferredSize().height : super.getIntrinsicHeight();
  }

  public void doLayout(final int containerWidth, final int containerHeight) {
    if (component != null) {
      final Dimension d = component.getPreferredSize();
      component.setSize(d);
      component.doLayout();
    }
  }

  public void paintContent(final Graphics2D g) {
    if (component == null) {
      super.paintContent(g);
      return;
    }
    // paint has scaled the graphics so that intrinsic units fill the box: the component takes the
    // intrinsic size (a subclass's layout may size its control without touching the component).
    if (component.getWidth() != getIntrinsicWidth() || component.getHeight() != getIntrinsicHeight()) {
      component.setSize(getIntrinsicWidth(), getIntrinsicHeight());
      component.doLayout();
    }
    final Graphics2D cg = (Graphics2D) g.create();
    try {
      component.printAll(cg);
    } finally {
      cg.dispose();
    }
  }

  public void unregister() {
    super.unregister();
    component = null;
  }
}
