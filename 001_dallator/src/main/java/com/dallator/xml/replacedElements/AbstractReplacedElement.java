/*
 * Base implementation of ReplacedElement with a 16 by 16 intrinsic size, baseline origin 0, no
 * preview support, and lifecycle and layout hooks that do nothing. Its only state is the
 * controlling view. That view must be set through setReplacedElementView before paintContent is
 * called, because painting reads the box size from it and casts it to DefaultBoxFormatter to draw
 * a placeholder. Subclasses override the sizing, painting and lifecycle methods they need.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.PlaceholderFormatter;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Offers a default implementation for ReplacedElement interface
 */
public class AbstractReplacedElement implements ReplacedElement {
  /**
   * Null until setReplacedElementView is called. paintContent also requires this object to be a
   * DefaultBoxFormatter.
   */
  private ReplacedElementBox replacedElementBox = null;

  public AbstractReplacedElement() {
  }


  /**
   * For external resources initialization.
   */
  public void init() {
  }


  /**
   * To release external resorces etc.
   */
  public void release() {
  }


  /**
   * Get the View this ReplacedElement controls.
   */
  public ReplacedElementBox getReplacedElementView() {
    return replacedElementBox;
  }


  /**
   * Set the View this ReplacedElement controls.
   */
  public void setReplacedElementView(ReplacedElementBox replacedElementView) {
    replacedElementBox = replacedElementView;
  }

  /**
   * Lays out the content of the box. Does nothing by default.
   */
  public void layout(int cv, int rw) {
  }


  /**
   * Invoked whenever Box style is changed (css)
   */
  public void updateStyle() {
  }


  /**
   * Returns true if this element has an intrinsic width.
   */
  public boolean hasIntrinsicWidth() {
    // Both dimensions are reported as intrinsic and pair with the fixed 16 pixel values returned
    // below.
    return true;
  }


  /**
   * Returns true if this element has an intrinsic height.
   */
  public boolean hasIntrinsicHeight() {
    return true;
  }


  /**
   * Get the intrinsic height of this replaced element, in pixels.
   * (See hasIntrinsicHeight)
   */
  public int getIntrinsicHeight() {
    return 16;
  }


  /**
   * Get the intrinsic width of this replaced element, in pixels.
   * (See hasIntrinsicWidth)
   */
  public int getIntrinsicWidth() {
    return 16;
  }

  /**
   * Get the baseline origin of this replaced element, in pixels.
   * The baseline value is relative to the top of the element content.
   * A value of 0 will be used if it is not defined by the implementing class.
   */
  public int getOrigin() {
    return 0;
  }


  /**
   * Draw some content into Graphics context
   * with given width and height.
   */
  public void paintContent(Graphics2D g) {
    // Fills the whole box with the placeholder drawing. A ClassCastException is thrown if the view
    // is not a DefaultBoxFormatter.
    Dimension size = replacedElementBox.getBoxSize();
    PlaceholderFormatter.paintPlaceholder(g, size.width, size.height, ((DefaultBoxFormatter) getReplacedElementView()).getView());
  }

  /**
   * Returns true if 'preview' is supported by this ReplacedElement
   */
  public boolean supportsPreview() {
    return false;
  }

  /**
   * Paint a preview of the contents into the given G2D context.
   */
  public void paintPreview(Graphics2D mainGraphics, int clipX, int clipY, int clipWidth, int clipHeight, float scale) {
  }

}
