/*
 * Base of formatters that show a Swing component as the content of a replaced box (form
 * controls). Without a component it behaves as a placeholder; with one, the component's preferred
 * size is the intrinsic size and layout gives the component the content size. On a view shown by a
 * Swing component (the host of the view root's pixel ratio) the component is a child of that host,
 * placed over the box whenever the box's absolute position is computed, so the user works in it and
 * Swing paints it; otherwise paintContent paints the component into the box.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.PlaceholderFormatter;
import com.dallator.xml.core.view.css.pixel.BasePixelRatio;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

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

  /**
   * The pixel ratio the component showing the view puts on the view root, or null.
   */
  private BasePixelRatio getHost() {
    final Object ratio = getView().getViewRoot().getProperty("com.dallator.xml.core.view.css.b.b");
    return ratio instanceof BasePixelRatio && ((BasePixelRatio) ratio).getComponent() != null
        ? (BasePixelRatio) ratio : null;
  }

  /**
   * Puts the component onto the host over the box, in the host's pixels.
   */
  public void doComputeAbsolute() {
    final BasePixelRatio host = getHost();
    if (component != null && host != null) {
      if (component.getParent() != host.getComponent()) {
        host.getComponent().add(component);
      }
      final float ratio = host.getPixelRatio();
      final Rectangle box = getOriginRectangle();
      final Rectangle bounds = new Rectangle(Math.round(box.x * ratio), Math.round(box.y * ratio),
          Math.round(box.width * ratio), Math.round(box.height * ratio));
      if (!bounds.equals(component.getBounds())) {
        component.setBounds(bounds);
        component.validate();
      }
    }
  }

  public void paintContent(final Graphics2D g) {
    if (component == null) {
      super.paintContent(g);
      return;
    }
    if (component.getParent() != null && getHost() != null) {
      // a child of the host: Swing paints it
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
    if (component != null && component.getParent() != null) {
      final Container host = component.getParent();
      final Rectangle bounds = component.getBounds();
      host.remove(component);
      host.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    component = null;
  }
}
