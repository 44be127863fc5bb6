package com.dallator.edf.sourceview;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The colour and font style in which the source view paints one kind of token.
 */
public class SyntaxStyle {

  private final Color color;
  private final boolean italic;
  private final boolean bold;

  /**
   * Creates a new SyntaxStyle.
   * @param color The text colour
   * @param italic True if the text should be italic
   * @param bold True if the text should be bold
   */
  public SyntaxStyle(Color color, boolean italic, boolean bold) {
    this.color = color;
    this.italic = italic;
    this.bold = bold;
  }

  public Color getColor() {
    return color;
  }

  public boolean isItalic() {
    return italic;
  }

  public boolean isBold() {
    return bold;
  }

  /**
   * Returns the character attributes that paint text in this style.
   */
  public MutableAttributeSet toAttributeSet() {
    MutableAttributeSet attributes = new SimpleAttributeSet();
    if (color != null) {
      StyleConstants.setForeground(attributes, color);
    }
    StyleConstants.setItalic(attributes, italic);
    StyleConstants.setBold(attributes, bold);
    return attributes;
  }
}
