/*
 * Builds the box of a node from its computed display: text nodes and inline replaced elements
 * get content boxes, inline elements inline boxes, floats float boxes, tables and their parts
 * the table boxes, every other displayed element a block box. The box is styled, gets its
 * formatter from the formatter selector, and the formatter builds the boxes of the content.
 * White space between blocks and table parts shows nothing and gets no box.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.ViewException;
import com.dallator.xml.core.view.ViewFactory;

import org.w3c.dom.Node;

public class CSSViewFactory implements ViewFactory, CSSPropertyConstants {

  public ComputedStyle createView(final BoxView parent, final Node node, final PseudoClassCombination pseudoElement) {
    if (node == null) {
      return null;
    }
    final ViewRoot root = parent.getViewRoot();
    final ComputedStyle box;
    if (pseudoElement != null) {
      final short display = numeric(root.getCSSStyledDocument().resolveStyle(node, pseudoElement), CSS_DISPLAY);
      if (display == CSS_NONE_NUM) {
        return null;
      }
      box = display == CSS_INLINE ? (ComputedStyle) new ContentBox(node, parent, pseudoElement)
          : new BlockBox(node, parent, pseudoElement);
    } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (isIgnorableWhiteSpace(root, parent, node)) {
        return null;
      }
      box = new ContentBox(node, parent, null);
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      box = createElementBox(root.getCSSStyledDocument().resolveStyle(node, null), parent, node);
      if (box == null) {
        return null;
      }
    } else {
      return null;
    }
    box.updateBoxStyle();
    box.formatter = root.getFormatterFactory().createFormatter(box);
    try {
      box.formatter.processContent();
    } catch (ViewException e) {
      root.logException(e);
    }
    return box;
  }

  private static ComputedStyle createElementBox(final ComputedCSSStyleDeclaration style, final BoxView parent,
                                                final Node node) {
    final short display = numeric(style, CSS_DISPLAY);
    final short position = numeric(style, CSS_POSITION);
    final short floatValue = numeric(style, CSS_FLOAT);
    if (display == CSS_NONE_NUM || display == CSS_TABLE_COLUMN || display == CSS_TABLE_COLUMN_GROUP) {
      return null;
    }
    final boolean positioned = position == CSS_ABSOLUTE || position == CSS_FIXED;
    if (!positioned && (floatValue == CSS_LEFT_NUM || floatValue == CSS_RIGHT_NUM)) {
      return new FloatBox(node, parent, null);
    }
    switch (display) {
      case CSS_INLINE:
        return FormatterSelector.hasReplacedElement(style) ? (ComputedStyle) new ContentBox(node, parent, null)
            : new InlineBoxView(node, parent, null);
      case CSS_INLINE_BLOCK:
        return new InlineBoxView(node, parent, null);
      case CSS_TABLE:
      case CSS_INLINE_TABLE:
        return new TableBox(node, parent, null);
      case CSS_TABLE_ROW_GROUP:
      case CSS_TABLE_HEADER_GROUP:
      case CSS_TABLE_FOOTER_GROUP:
        return new TableRowGroupBoxView(node, parent, null);
      case CSS_TABLE_ROW:
        return new TableRowBoxView(node, parent, null);
      case CSS_TABLE_CELL:
        return new TableCellBoxView(node, parent, null);
      default:
        return new BlockBox(node, parent, null);
    }
  }

  private static short numeric(final ComputedCSSStyleDeclaration style, final String property) {
    final PropertyInterface value = style != null ? style.getPropertyDeclarationSimple(property) : null;
    return value != null ? value.getNumericalStringValue() : CSS_UNKNOWN_NUM;
  }

  /**
   * White space only text shows nothing in table parts and between block-level siblings.
   */
  private static boolean isIgnorableWhiteSpace(final ViewRoot root, final BoxView parent, final Node node) {
    if (!root.getWhiteSpaceManager().isCollapsible(node)) {
      return false;
    }
    if (parent.isViewRoot() || parent.requiresTable() || parent instanceof TableBox) {
      return true;
    }
    if (parent.isInline()) {
      return false;
    }
    return isBlockLevelOrNone(root, node.getPreviousSibling(), false) && isBlockLevelOrNone(root, node.getNextSibling(), true);
  }

  private static boolean isBlockLevelOrNone(final ViewRoot root, final Node sibling, final boolean next) {
    if (sibling == null) {
      return true;
    }
    if (sibling.getNodeType() == Node.TEXT_NODE || sibling.getNodeType() == Node.CDATA_SECTION_NODE) {
      return false;
    }
    if (sibling.getNodeType() != Node.ELEMENT_NODE) {
      return true;
    }
    final ComputedCSSStyleDeclaration style = root.getCSSStyledDocument().getComputedStyle2(sibling);
    if (numeric(style, CSS_DISPLAY) == CSS_NONE_NUM) {
      // an element that is not displayed (a change marker) takes no part: the sibling behind it decides
      return isBlockLevelOrNone(root, next ? sibling.getNextSibling() : sibling.getPreviousSibling(), next);
    }
    return !FormatterSelector.isInlineLevel(style);
  }
}
