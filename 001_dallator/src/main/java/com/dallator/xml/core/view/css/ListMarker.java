/*
 * The marker of a list item: a disc, circle or square, or the number of the item in one of the
 * numbering styles, painted left of the item's content at the baseline of its first line. The
 * number counts the list items before this one in the same list, starting at the start attribute
 * of the list; a value attribute on an item restarts the count.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListMarker implements CSSPropertyConstants {

  private final ComputedStyle item;
  private short type = CSS_DISC;
  private boolean inside;
  private String text = "";
  private final Point location = new Point();

  public ListMarker(final ComputedStyle item) {
    this.item = item;
  }

  /**
   * Reads the list style of the item and computes its number.
   */
  void update() {
    type = item.getCSSNumericalStringValue(CSS_LIST_STYLE_TYPE);
    inside = item.getCSSNumericalStringValue(CSS_LIST_STYLE_POSITION) == CSS_INSIDE;
    text = isGlyph() || type == CSS_NONE_NUM ? "" : format(getOrdinal(), type) + ".";
  }

  void unregister() {
    text = "";
  }

  private boolean isGlyph() {
    return type == CSS_DISC || type == CSS_CIRCLE || type == CSS_SQUARE;
  }

  public final String getText() {
    return text;
  }

  /**
   * The number of the item in its list.
   */
  final int getOrdinal() {
    final Node node = item.getNode();
    int count = 0;
    for (Node sibling = node; sibling != null; sibling = sibling.getPreviousSibling()) {
      if (sibling instanceof Element && isListItem((Element) sibling)) {
        final String value = ((Element) sibling).getAttribute("value");
        if (value.length() > 0) {
          try {
            return Integer.parseInt(value.trim()) + count;
          } catch (NumberFormatException e) {
            // an invalid value does not restart the count
          }
        }
        count++;
      }
    }
    int start = 1;
    final Node list = node.getParentNode();
    if (list instanceof Element && ((Element) list).getAttribute("start").length() > 0) {
      try {
        start = Integer.parseInt(((Element) list).getAttribute("start").trim());
      } catch (NumberFormatException e) {
        start = 1;
      }
    }
    return start + count - 1;
  }

  private boolean isListItem(final Element element) {
    if (element == item.getNode()) {
      return true;
    }
    return item.context.getCSSStyledDocument().getComputedStyle2(element)
        .getPropertyDeclarationSimple(CSS_DISPLAY).getNumericalStringValue() == CSS_LIST_ITEM;
  }

  /**
   * The number in the numbering style: decimal, roman or latin letters.
   */
  static String format(final int number, final short style) {
    switch (style) {
      case CSS_LOWER_ROMAN:
        return roman(number).toLowerCase();
      case CSS_UPPER_ROMAN:
        return roman(number);
      case CSS_LOWER_LATIN:
        return latin(number, 'a');
      case CSS_UPPER_LATIN:
        return latin(number, 'A');
      case CSS_DECIMAL_LEADING_ZERO:
        return number < 10 && number >= 0 ? "0" + number : String.valueOf(number);
      default:
        return String.valueOf(number);
    }
  }

  private static String roman(int number) {
    if (number <= 0 || number >= 4000) {
      return String.valueOf(number);
    }
    final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    final String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    final StringBuffer result = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      while (number >= values[i]) {
        result.append(digits[i]);
        number -= values[i];
      }
    }
    return result.toString();
  }

  private static String latin(int number, final char first) {
    if (number <= 0) {
      return String.valueOf(number);
    }
    final StringBuffer result = new StringBuffer();
    while (number > 0) {
      number--;
      result.insert(0, (char) (first + number % 26));
      number /= 26;
    }
    return result.toString();
  }

  /**
   * Places the marker at the baseline of the first line of the item, left of its content or, for
   * inside markers, at the start of the content.
   */
  void computeAbsolutePosition() {
    final BoxFormatter formatter = item.formatter;
    final Rectangle content = formatter.getContentBounds();
    int baseline = content.y + formatter.getFontAscent();
    final InlineFormatter own = formatter.isInlineFormatter() ? (InlineFormatter) formatter : null;
    if (own != null && own.getFirstLine() != null) {
      baseline = own.getFirstLine().getAbsPosY1() + own.getFirstLine().baseline;
    }
    for (BoxView box = own == null ? item.getFirstChild() : null; box != null; box = box.getFirstChild()) {
      box.computeAbsolutePosition();
      final BoxFormatter f = box.getFormatter();
      if (f != null && f.isInlineFormatter() && ((InlineFormatter) f).getFirstLine() != null) {
        final LineBox line = ((InlineFormatter) f).getFirstLine();
        baseline = line.getAbsPosY1() + line.baseline;
        break;
      }
    }
    location.setLocation(inside ? content.x : content.x - getWidth() - gap(), baseline);
  }

  private int gap() {
    return Math.max(2, item.formatter.getFontHeight() / 3);
  }

  final int getWidth() {
    final BoxFormatter formatter = item.formatter;
    return isGlyph() ? glyphSize() : formatter.getStringWidth(text);
  }

  private int glyphSize() {
    return Math.max(3, item.formatter.getFontAscent() * 2 / 5);
  }

  void paint(final Graphics2D g) {
    if (type == CSS_NONE_NUM || !item.isVisible()) {
      return;
    }
    Color color = item.context.getOverrideColor();
    if (color == null) {
      color = item.getColorProperty(CSS_COLOR);
    }
    g.setColor(color != null ? color : Color.black);
    if (isGlyph()) {
      final int size = glyphSize();
      final int top = location.y - item.formatter.getFontAscent() / 2 - size / 2;
      if (type == CSS_DISC) {
        g.fillOval(location.x, top, size, size);
      } else if (type == CSS_CIRCLE) {
        g.drawOval(location.x, top, size - 1, size - 1);
      } else {
        g.fillRect(location.x, top, size, size);
      }
    } else if (text.length() > 0) {
      g.setFont(item.formatter.getFont());
      g.drawString(text, location.x, location.y);
    }
  }
}
