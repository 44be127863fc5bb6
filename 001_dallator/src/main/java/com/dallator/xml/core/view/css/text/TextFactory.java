/*
 * Makes the Text objects the view root's text toolkit paints, for a given box. Subclasses decide
 * per box how the text is drawn (printing draws some text as glyph vectors); a glyph vector draw
 * method or character positioning makes the Text place each character on its own.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class TextFactory {

  /**
   * The text of the descriptor, laid out with the font render context of the box's view root.
   */
  public Text createText(final TextDescriptor descriptor) {
    final BoxView box = descriptor.getBoxView();
    final ViewRoot viewRoot = box.getViewRoot();
    final Text text = viewRoot.getTextToolkit().createText();
    text.setString(descriptor.getString());
    text.setX(descriptor.getX());
    text.setY(descriptor.getY());
    text.setFontRenderContext(viewRoot.getPaintFontRenderContext());
    text.setCharPositioning(determineDrawMethod(box) == DrawMethod.DRAW_GLYPH_VECTOR
        || determineCharPositioning(box));
    return text;
  }

  /**
   * How the text of the box is drawn; plain strings by default.
   */
  protected DrawMethod determineDrawMethod(final BoxView boxView) {
    return DrawMethod.DRAW_STRING;
  }

  /**
   * Whether each character of the box's text is placed on its own; by default as the view
   * root's text toolkit says.
   */
  protected boolean determineCharPositioning(final BoxView boxView) {
    return boxView.getViewRoot().getTextToolkit().getCharPositioningEnabled();
  }
}
