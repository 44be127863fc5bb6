/*
 * The formatter of a replaced element box: it asks its ReplacedElement, made by
 * createReplacedElement, for the intrinsic size, and lets it lay out and paint the content. As a
 * ReplacedElementBox it gives the replaced element access to the box's element, style and size.
 * The base class creates a plain placeholder; the formatters of images, embedded objects, MathML
 * and the like create their own replaced elements.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.formatter.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class DefaultBoxFormatter extends PlaceholderFormatter
    implements ReplacedElementBox, ReplacedElementObjectFormatter {

  private ReplacedElement replacedElement;

  public DefaultBoxFormatter(final BoxView boxView) {
    super((ComputedStyle) boxView);
  }

  /**
   * Creates the replaced element of this box; the base class makes a placeholder.
   */
  protected ReplacedElement createReplacedElement() {
    return new AbstractReplacedElement();
  }

  /**
   * The replaced element, created and initialized on first use.
   */
  public final ReplacedElement getReplacedElement() {
    if (replacedElement == null) {
      replacedElement = createReplacedElement();
      replacedElement.setReplacedElementView(this);
      replacedElement.init();
    }
    return replacedElement;
  }

  public BoxView getBoxView() {
    return view;
  }

  /**
   * The size of the box's content in CSS pixels.
   */
  public Dimension getBoxSize() {
    final ViewRoot root = view.getViewRoot();
    return new Dimension(Math.round(root.getCssPixel(getWidth())), Math.round(root.getCssPixel(getHeight())));
  }

  public boolean hasIntrinsicWidth() {
    return getReplacedElement().hasIntrinsicWidth();
  }

  public boolean hasIntrinsicHeight() {
    return getReplacedElement().hasIntrinsicHeight();
  }

  public int getIntrinsicWidth() {
    return getReplacedElement().getIntrinsicWidth();
  }

  public int getIntrinsicHeight() {
    return getReplacedElement().getIntrinsicHeight();
  }

  public int getOrigin() {
    return getReplacedElement().getOrigin();
  }

  public void doUpdateStyle() {
    getReplacedElement().updateStyle();
  }

  public void doLayout(final int containerWidth, final int containerHeight) {
    getReplacedElement().layout(containerWidth, containerHeight);
  }

  public void paintContent(final Graphics2D g) {
    getReplacedElement().paintContent(g);
  }

  public void unregister() {
    super.unregister();
    if (replacedElement != null) {
      replacedElement.release();
      replacedElement = null;
    }
  }
}
