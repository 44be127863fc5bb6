/*
 * One page of a document in paged media. The page takes its size and margins from the page
 * style of the document (@page rules); the margins become the insets of the page's content
 * area, in which the root box of the document is laid out. Content that does not fit on a page
 * is moved to the next page by the block formatter, which creates that page and twins of the
 * boxes that continue there (see ContainerUtils).
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.util.TagCreator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValueList;

public class PageBox extends BlockBox implements UndividableContainer {

  /**
   * The page size used when the page style names none: A4 in CSS pixels.
   */
  static final int DEFAULT_PAGE_WIDTH = 794;
  static final int DEFAULT_PAGE_HEIGHT = 1123;

  private int pageWidth = DEFAULT_PAGE_WIDTH;
  private int pageHeight = DEFAULT_PAGE_HEIGHT;
  private int marginLeft;
  private int marginRight;

  public PageBox(final ViewRoot root) {
    super(root);
  }

  public short getBoxViewType() {
    return PAGE_BOX_VIEW_TYPE;
  }

  public boolean isUndividableContainerBox() {
    return true;
  }

  public short getScope() {
    return 1;
  }

  public int getBreakTolerance() {
    return getContentHeight() / 10;
  }

  /**
   * The 1-based number of this page.
   */
  public int getPageNumber() {
    return getIndex() + 1;
  }

  public boolean isLeftPage() {
    return getPageNumber() % 2 == 0;
  }

  /**
   * The page style of this page: the @page rules that apply to its number.
   */
  ComputedCSSStyleDeclaration computeComputedStyle() {
    return context.getCSSStyledDocument().getPageStyle(parent != null ? getPageNumber() : 1, null);
  }

  void updateBoxStyle() {
    super.updateBoxStyle();
    // the page margins are the insets of the content area; the page box itself is the paper
    padding.top.setPixel(margin.top.pixel + padding.top.pixel);
    padding.right.setPixel(margin.right.pixel + padding.right.pixel);
    padding.bottom.setPixel(margin.bottom.pixel + padding.bottom.pixel);
    padding.left.setPixel(margin.left.pixel + padding.left.pixel);
    marginLeft = margin.left.pixel;
    marginRight = margin.right.pixel;
    margin.setPixel(0);
    final float factor = context.getPixelConversionFactor() * context.getPageSizeMultiplier();
    pageWidth = Math.round(DEFAULT_PAGE_WIDTH * factor);
    pageHeight = Math.round(DEFAULT_PAGE_HEIGHT * factor);
    final CSSValueImpl size = getComputedValue(CSS_SIZE);
    if (size instanceof CSSValueList && ((CSSValueList) size).getLength() >= 2) {
      final int resolution = context.getCssPixelResolutionValue();
      final CSSValueImpl w = (CSSValueImpl) ((CSSValueList) size).item(0);
      final CSSValueImpl h = (CSSValueImpl) ((CSSValueList) size).item(1);
      if (w.isLengthOrPercentage() && h.isLengthOrPercentage()) {
        pageWidth = Math.round(w.getFloatValue(CSSPrimitiveValue.CSS_PX, resolution) * factor);
        pageHeight = Math.round(h.getFloatValue(CSSPrimitiveValue.CSS_PX, resolution) * factor);
      }
    }
    // the CSS width and height are those of the content area inside the page margins
    cssWidth.setPixel(Math.max(0, pageWidth - padding.horizontal() - border.horizontal()));
    cssHeight.setPixel(getContentHeight());
  }

  /**
   * Styles the page and gives it its formatter, once its content is in place.
   */
  void finishPage() {
    updateBoxStyle();
    if (formatter == null) {
      formatter = new BlockFormatter(this);
    }
  }

  /**
   * The box of the document's root element on this page, or null for a page without one.
   */
  public BoxView getRootBox() {
    for (BoxView child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!child.isPageMarginBox()) {
        return child;
      }
    }
    return null;
  }

  final BoxView getPageContent() {
    return getRootBox();
  }

  /**
   * The height of the content area, which the flow fills before it moves on to the next page.
   */
  public int getContentHeight() {
    return Math.max(0, pageHeight - padding.top.pixel - padding.bottom.pixel - border.vertical());
  }

  void layout(final int x, final int y, final int availWidth, final int availHeight) {
    super.layout(x, y, pageWidth, pageHeight);
    height = pageHeight;
    width = pageWidth;
    formatter.contentBounds.height = getContentHeight();
    computeAbsolutePositionInSubtree();
  }

  public int getWidth() {
    return pageWidth;
  }

  /**
   * The left page margin (part of the insets of the content area, see updateBoxStyle).
   */
  public int getMarginLeftValue() {
    return marginLeft;
  }

  public int getMarginRightValue() {
    return marginRight;
  }

  public int getHeight() {
    return pageHeight;
  }

  /**
   * The bounds of the page in the view.
   */
  public Rectangle getBox() {
    return getBorderRectangle();
  }

  Shape getPageClip() {
    return getBorderRectangle();
  }

  Shape getOverlayClip() {
    return getBorderRectangle();
  }

  public void paint(final Graphics2D g) {
    computeAbsolutePosition();
    final Rectangle page = getBorderRectangle();
    final Color background = backgroundColor != null ? backgroundColor : Color.white;
    g.setColor(background);
    g.fillRect(page.x, page.y, page.width, page.height);
    super.paint(g);
  }

  /**
   * Paints the boxes in the margin area of the page, as a pagination artifact for the tag
   * creator.
   */
  void paintOverlays(final Graphics2D g, final TagCreator tagCreator) {
    boolean any = false;
    for (BoxView child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPageMarginBox()) {
        if (!any && tagCreator != null) {
          tagCreator.beginArtifact("Pagination", this, g);
        }
        any = true;
        child.paint(g);
      }
    }
    if (any && tagCreator != null) {
      tagCreator.endContentOrArtifact(g);
    }
  }

  /**
   * Outlines the content area of the page when the view root shows the page boxes.
   */
  void paintTags(final Graphics2D g, final TagCreator tagCreator) {
    if (context.getShowPDFPageBoxes().getBooleanValue()) {
      if (tagCreator != null) {
        tagCreator.beginArtifact("Layout", this, g);
      }
      final Rectangle content = getContent();
      g.setColor(Color.lightGray);
      g.drawRect(content.x, content.y, content.width - 1, content.height - 1);
      if (tagCreator != null) {
        tagCreator.endContentOrArtifact(g);
      }
    }
  }
}
