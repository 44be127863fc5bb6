package com.dallator.edf.sourceview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The editor kit of the source view's content component. Its views paint the text of a
 * {@link SyntaxDocument} token by token, each in the colour and font style of its token type.
 */
public class SyntaxHighlighter extends DefaultEditorKit implements ViewFactory {

  public SyntaxHighlighter() {
    super();
  }

  public ViewFactory getViewFactory() {
    return this;
  }

  public Document createDefaultDocument() {
    return new SyntaxDocument();
  }

  public View create(Element element) {
    return new SyntaxView(element);
  }

  /**
   * A plain view that paints unselected text in token colours.
   */
  static class SyntaxView extends PlainView {

    SyntaxView(Element element) {
      super(element);
    }

    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
      Document document = getDocument();
      if (!(document instanceof SyntaxDocument)) {
        return super.drawUnselectedText(g, x, y, p0, p1);
      }
      SyntaxDocument syntaxDocument = (SyntaxDocument) document;
      List<int[]> tokens = syntaxDocument.getTokens();
      if (tokens == null) {
        return super.drawUnselectedText(g, x, y, p0, p1);
      }
      Color plainColor = getContainer().getForeground();
      Font plainFont = g.getFont();
      Segment segment = new Segment();
      int position = p0;
      int index = findToken(tokens, p0);
      while (position < p1) {
        int end = p1;
        SyntaxStyle style = null;
        if (index < tokens.size()) {
          int[] token = tokens.get(index);
          if (token[0] <= position) {
            // Inside the token: paint up to its end in its style.
            end = Math.min(p1, token[0] + token[1]);
            style = syntaxDocument.getStyle(token[2]);
            index++;
          } else {
            // A gap before the next token (the line separator) is painted plain.
            end = Math.min(p1, token[0]);
          }
        }
        if (end <= position) {
          end = p1;
        }
        Color color = (style != null && style.getColor() != null) ? style.getColor() : plainColor;
        Font font = plainFont;
        if (style != null && (style.isBold() || style.isItalic())) {
          font = plainFont.deriveFont((style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0));
        }
        g.setColor(color);
        g.setFont(font);
        document.getText(position, end - position, segment);
        x = Utilities.drawTabbedText(segment, x, y, g, this, position);
        position = end;
      }
      g.setFont(plainFont);
      return x;
    }

    /**
     * Returns the index of the first token that ends after the given offset.
     */
    private static int findToken(List<int[]> tokens, int offset) {
      int low = 0;
      int high = tokens.size();
      while (low < high) {
        int middle = (low + high) >>> 1;
        int[] token = tokens.get(middle);
        if (token[0] + token[1] <= offset) {
          low = middle + 1;
        } else {
          high = middle;
        }
      }
      return low;
    }
  }
}
