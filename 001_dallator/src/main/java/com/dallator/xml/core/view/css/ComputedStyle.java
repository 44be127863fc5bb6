/*
 * A box of the view tree together with the CSS values it was styled with. Every box below the
 * ViewRoot is a ComputedStyle: updateBoxStyle reads display, position, float, the margin, border
 * and padding edges, width, height, colors and visibility from the computed style, and the
 * formatter chosen for the box lays out and paints its content. Geometry is kept relative:
 * position is the border box's top-left corner relative to the content origin of the parent, and
 * computeAbsolutePosition derives origin, the absolute top-left corner of the content box, from
 * the parent's origin. width and height are the border box size.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.ViewException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.RGBColor;

public abstract class ComputedStyle extends BoxView implements CSSPropertyConstants, ViewBox {

  /**
   * The view root this box belongs to; the same object as viewRoot, kept under the name the
   * formatters use.
   */
  ViewRoot context;

  /**
   * The parent the box is built for. The factory builds the children of a box before the box is
   * linked into the tree, so style inheritance reads this until parent is set.
   */
  private BoxView styleParent;

  /**
   * Lays out and paints the content of this box; chosen by the formatter selector.
   */
  BoxFormatter formatter;

  /**
   * The pseudo element this box was generated for, or null.
   */
  private final PseudoClassCombination pseudoElement;

  private boolean anonymous;

  /**
   * The computed display, position and float keywords, read by updateBoxStyle.
   */
  short displayValue = CSS_INLINE;
  short positionValue = CSS_STATIC;
  short floatValue = CSS_NONE_NUM;
  private boolean visible = true;

  final Edge margin = new Edge(Edge.MARGIN);
  final Edge border = new Edge(Edge.BORDER);
  final Edge padding = new Edge(Edge.PADDING);

  /**
   * The insets from the border box to the content box, border plus padding per side.
   */
  final Edges edges = new Edges();

  final LengthProperty cssWidth = new LengthProperty();
  final LengthProperty cssHeight = new LengthProperty();
  private final LengthProperty cssTop = new LengthProperty();
  private final LengthProperty cssLeft = new LengthProperty();

  Color backgroundColor;
  private Color[] borderColors = new Color[4];
  private short[] borderStyles = new short[4];

  final Clipping clipping = new Clipping();

  /**
   * Border box top-left corner relative to the content origin of the parent.
   */
  final Point position = new Point();

  /**
   * Absolute top-left corner of the content box.
   */
  final Point origin = new Point();

  int width;
  int height;

  private boolean positionValid = false;
  private HashSet groups;

  protected ComputedStyle(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent.getViewRoot());
    this.context = parent.getViewRoot();
    this.styleParent = parent;
    this.pseudoElement = pseudoElement;
  }

  /**
   * Constructor for anonymous boxes: no node, and the style of the parent.
   */
  protected ComputedStyle(final BoxView parent) {
    super(parent);
    this.context = parent.getViewRoot();
    this.styleParent = parent;
    this.pseudoElement = null;
    this.anonymous = true;
  }

  // ------------------------------------------------------------------ style

  public PseudoClassCombination getPseudoElement() {
    return pseudoElement;
  }

  final BoxView getStyleParent() {
    return parent != null ? parent : styleParent;
  }

  ComputedCSSStyleDeclaration computeComputedStyle() {
    final Node aNode = getNode();
    if (aNode != null && aNode.getNodeType() == Node.ELEMENT_NODE && !anonymous) {
      return context.getCSSStyledDocument().resolveStyle(aNode, pseudoElement);
    }
    final BoxView p = getStyleParent();
    if (p != null && !p.isViewRoot()) {
      return p.getComputedStyle().getInheritedStyle();
    }
    return context.getCSSStyledDocument().resolveStyle(aNode, null);
  }

  final PropertyInterface getProperty(final String name) {
    final ComputedCSSStyleDeclaration style = getComputedStyle();
    return style != null ? style.getPropertyDeclarationSimple(name) : null;
  }

  public short getCSSNumericalStringValue(final String aPropertyName) {
    final PropertyInterface property = getProperty(aPropertyName);
    return property != null ? property.getNumericalStringValue() : CSS_UNKNOWN_NUM;
  }

  public CSSValueImpl getComputedValue(final String name) {
    final PropertyInterface property = getProperty(name);
    return property != null ? property.getValue() : null;
  }

  /**
   * The computed value of the property as CSS text.
   */
  public String getPropertyValue(final String name) {
    return getPropertyString(name);
  }

  public String getPropertyString(final String name) {
    final CSSValueImpl value = getComputedValue(name);
    return value != null ? value.getCssText() : "";
  }

  /**
   * The color of the property: an RGB value or named color, else a context color that an editor
   * module registered with the view root's color converter, else null.
   */
  public Color getColorProperty(final String name) {
    final CSSValueImpl value = getComputedValue(name);
    final Color color = toColor(value);
    if (color != null || value == null || value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
      return color;
    }
    return context.getColorConverter().getContextColorProvider().getColor(value, this);
  }

  /**
   * The bit mask of the text decorations of this box and of its ancestors up to the given depth:
   * 1 underline, 2 overline, 4 line-through. The decoration property is not inherited in CSS, but
   * it applies to the text of all descendants, so the ancestors are asked too.
   */
  public short getTextDecoration(final short depth, final short mask) {
    short result = mask;
    final CSSValueImpl value = getComputedValue(CSS_TEXT_DECORATION);
    if (value != null) {
      result |= decorationBits(value);
    }
    final BoxView p = getStyleParent();
    if (depth > 0 && p != null && !p.isViewRoot() && isInline()) {
      result = ((ComputedStyle) p).getTextDecoration((short) (depth - 1), result);
    }
    return result;
  }

  private static short decorationBits(final CSSValueImpl value) {
    short bits = 0;
    final String text = value.getCssText();
    if (text != null) {
      if (text.indexOf("underline") >= 0) bits |= 1;
      if (text.indexOf("overline") >= 0) bits |= 2;
      if (text.indexOf("line-through") >= 0) bits |= 4;
    }
    return bits;
  }

  /**
   * Converts a computed color value: RGB values and the named colors, null for transparent or
   * anything else.
   */
  static Color toColor(final CSSValueImpl value) {
    if (value == null) {
      return null;
    }
    try {
      if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
        final RGBColor rgb = value.getRGBColorValue();
        return new Color(component(rgb.getRed()), component(rgb.getGreen()), component(rgb.getBlue()));
      }
      return namedColor(value.getNumericalStringValue());
    } catch (DOMException e) {
      return null;
    }
  }

  private static int component(final CSSPrimitiveValue value) {
    float v = value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE
        ? value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) * 2.55f
        : value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
    return Math.max(0, Math.min(255, Math.round(v)));
  }

  static Color namedColor(final short code) {
    switch (code) {
      case CSS_AQUA: return new Color(0x00ffff);
      case CSS_BLACK: return Color.black;
      case CSS_BLUE: return new Color(0x0000ff);
      case CSS_FUCHSIA: return new Color(0xff00ff);
      case CSS_GRAY:
      case CSS_GREY: return new Color(0x808080);
      case CSS_GREEN: return new Color(0x008000);
      case CSS_LIME: return new Color(0x00ff00);
      case CSS_MAROON: return new Color(0x800000);
      case CSS_NAVY: return new Color(0x000080);
      case CSS_OLIVE: return new Color(0x808000);
      case CSS_ORANGE: return new Color(0xffa500);
      case CSS_PURPLE: return new Color(0x800080);
      case CSS_RED: return new Color(0xff0000);
      case CSS_SILVER: return new Color(0xc0c0c0);
      case CSS_TEAL: return new Color(0x008080);
      case CSS_WHITE: return Color.white;
      case CSS_YELLOW: return new Color(0xffff00);
      default: return null;
    }
  }

  /**
   * Reads the CSS values this box lays out and paints with.
   */
  void updateBoxStyle() {
    displayValue = getCSSNumericalStringValue(CSS_DISPLAY);
    positionValue = getCSSNumericalStringValue(CSS_POSITION);
    floatValue = getCSSNumericalStringValue(CSS_FLOAT);
    visible = getCSSNumericalStringValue(CSS_VISIBILITY) != CSS_HIDDEN;

    final int resolution = context.getCssPixelResolutionValue();
    final float factor = context.getPixelConversionFactor();

    readEdge(margin, "margin-", "", resolution, factor);
    readEdge(padding, "padding-", "", resolution, factor);
    readEdge(border, "border-", "-width", resolution, factor);
    final String[] sides = {"top", "right", "bottom", "left"};
    for (int i = 0; i < 4; i++) {
      borderStyles[i] = getCSSNumericalStringValue("border-" + sides[i] + "-style");
      borderColors[i] = getColorProperty("border-" + sides[i] + "-color");
      if (borderStyles[i] == CSS_NONE_NUM || borderStyles[i] == CSS_HIDDEN || borderStyles[i] == CSS_UNKNOWN_NUM) {
        sideOf(border, i).setPixel(0);
      }
    }
    if (isAnonymous() && !isPageBox() || isInline() && getNode() != null && getNode().getNodeType() != Node.ELEMENT_NODE) {
      // anonymous boxes and text have no edges of their own (a page box has those of its @page style)
      margin.setPixel(0);
      border.setPixel(0);
      padding.setPixel(0);
    }

    cssWidth.set(getComputedValue(CSS_WIDTH), resolution, factor);
    cssHeight.set(getComputedValue(CSS_HEIGHT), resolution, factor);
    cssTop.set(getComputedValue(CSS_TOP), resolution, factor);
    cssLeft.set(getComputedValue(CSS_LEFT), resolution, factor);

    backgroundColor = isAnonymous() ? null : getColorProperty(CSS_BACKGROUND_COLOR);
    clipping.update();
    positionValid = false;
  }

  private void readEdge(final Edge edge, final String prefix, final String suffix, final int resolution,
                        final float factor) {
    edge.top.set(getComputedValue(prefix + "top" + suffix), resolution, factor);
    edge.right.set(getComputedValue(prefix + "right" + suffix), resolution, factor);
    edge.bottom.set(getComputedValue(prefix + "bottom" + suffix), resolution, factor);
    edge.left.set(getComputedValue(prefix + "left" + suffix), resolution, factor);
  }

  private static LengthProperty sideOf(final Edge edge, final int side) {
    switch (side) {
      case ShapeFactory.TOP: return edge.top;
      case ShapeFactory.RIGHT: return edge.right;
      case ShapeFactory.BOTTOM: return edge.bottom;
      default: return edge.left;
    }
  }

  /**
   * Replaces the formatter through the formatter selector, for example after the children of this
   * box were restructured.
   */
  void rebuildFormatter() {
    if (formatter != null) {
      formatter.unregister();
    }
    formatter = context.getFormatterFactory().createFormatter(this);
  }

  public BoxFormatter getFormatter() {
    return formatter;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  void setAnonymous(final boolean anonymous) {
    this.anonymous = anonymous;
  }

  boolean hasAnonymousContent() {
    for (BoxView child = firstChild; child != null; child = child.nextSibling) {
      if (child.isAnonymous()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only anonymous inline boxes are pure inline containers; see BoxFormatter.processBlockChildren.
   */
  boolean canHoldInlines() {
    return anonymous && isInline();
  }

  public boolean isReplacedElement() {
    return formatter != null && formatter.isReplacedElementFormatter();
  }

  /**
   * A box whose content is a form control (a Swing component) has no editable content.
   */
  public boolean isFormElement() {
    return formatter instanceof com.dallator.xml.core.view.css.formatter.BaseFormatter;
  }

  public final boolean isDisplayed() {
    return displayValue != CSS_NONE_NUM;
  }

  public boolean isVisible() {
    return visible && isDisplayed();
  }

  public boolean isAbsolutePositioned() {
    return positionValue == CSS_ABSOLUTE || positionValue == CSS_FIXED;
  }

  public boolean isNormalFlow() {
    return !isAbsolutePositioned() && !isFloating();
  }

  final boolean isFloating() {
    return floatValue == CSS_LEFT_NUM || floatValue == CSS_RIGHT_NUM;
  }

  /**
   * 0 for boxes in the flow, 1 for absolutely positioned boxes when absolute is true, 2 for left
   * and 3 for right floats.
   */
  public short getFloatType(final boolean absolute) {
    if (absolute && isAbsolutePositioned()) {
      return 1;
    }
    if (floatValue == CSS_LEFT_NUM) {
      return 2;
    }
    if (floatValue == CSS_RIGHT_NUM) {
      return 3;
    }
    return 0;
  }

  public String id() {
    final Node aNode = getNode();
    return aNode instanceof Element && !isGeneratedContent() ? ((Element) aNode).getAttribute("id") : null;
  }

  public boolean hasBubble() {
    final CSSValueImpl value = getComputedValue("-ro-bubble");
    return value != null && !isAnonymous() && value.getNumericalStringValue() != CSS_NONE_NUM
        && value.getNumericalStringValue() != CSS_UNKNOWN_NUM;
  }

  /**
   * Bubbles are painted by the view root after the tree.
   */
  boolean isPaintedElsewhere() {
    return hasBubble();
  }

  public boolean hasForcedFormatter() {
    return false;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Overrides the computed background colour until the style is next updated (form controls
   * paint their box in the control's colour).
   */
  public void setBackgroundColor(final Color color) {
    backgroundColor = color;
  }

  /**
   * The loaded background image of this box, or null when there is none or it is not loaded yet.
   */
  public Image getBackgroundImage() {
    final CSSValueImpl value = getComputedValue(CSS_BACKGROUND_IMAGE);
    if (value != null && value.getPrimitiveType() == CSSPrimitiveValue.CSS_URI) {
      try {
        final Node aNode = getNodeOrAnonymousNode();
        final String base = aNode != null ? aNode.getBaseURI() : null;
        final URL url = base != null ? new URL(new URL(base), value.getStringValue()) : new URL(value.getStringValue());
        // the toolkit caches the images by URL and loads them in the background
        return Toolkit.getDefaultToolkit().getImage(url);
      } catch (MalformedURLException e) {
        logException(e);
      }
    }
    return null;
  }

  public void setGroups(final HashSet aHashSet) {
    groups = aHashSet;
  }

  public HashSet getGroups() {
    return groups;
  }

  final boolean isGrouped() {
    return groups != null && !groups.isEmpty();
  }

  // ------------------------------------------------------------------ geometry

  public int getX() {
    return origin.x - edges.left.total;
  }

  public int getY() {
    return origin.y - edges.top.total;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  final int getContentWidth() {
    return Math.max(0, width - edges.left.total - edges.right.total);
  }

  public int getContentHeight() {
    return Math.max(0, height - edges.top.total - edges.bottom.total);
  }

  /**
   * The margin box height, what the box takes in the flow of its parent.
   */
  public int getMarginBoxHeight() {
    return height + margin.top.pixel + margin.bottom.pixel;
  }

  public int getMarginBoxWidth() {
    return width + margin.left.pixel + margin.right.pixel;
  }

  Rectangle getContent() {
    return new Rectangle(origin.x, origin.y, getContentWidth(), getContentHeight());
  }

  public Rectangle getBorderRectangle() {
    return new Rectangle(getX(), getY(), width, height);
  }

  public Rectangle getPaddingRectangle() {
    final Rectangle r = getBorderRectangle();
    r.x += border.left.pixel;
    r.y += border.top.pixel;
    r.width = Math.max(0, r.width - border.horizontal());
    r.height = Math.max(0, r.height - border.vertical());
    return r;
  }

  public Rectangle getContentRectangle() {
    return getContent();
  }

  public Rectangle getMarginRectangle() {
    final Rectangle r = getBorderRectangle();
    r.x -= margin.left.pixel;
    r.y -= margin.top.pixel;
    r.width += margin.horizontal();
    r.height += margin.vertical();
    return r;
  }

  public Rectangle getMarginBounds() {
    return getMarginRectangle();
  }

  public Rectangle getBorderBounds() {
    return getBorderRectangle();
  }

  public Rectangle getPaddingBounds() {
    return getPaddingRectangle();
  }

  public Rectangle getContentBounds() {
    return getContent();
  }

  public Rectangle getLayoutBounds() {
    return getBorderRectangle();
  }

  public Rectangle getOuterBounds() {
    return getMarginRectangle();
  }

  public Rectangle getAbsoluteBounds() {
    return getBorderRectangle();
  }

  public Insets getBorderInsets() {
    return new Insets(border.top.pixel, border.left.pixel, border.bottom.pixel, border.right.pixel);
  }

  public Edge getPaddingEdge() {
    return padding;
  }

  public Edge getBorderEdge() {
    return border;
  }

  public Edge getMarginEdge() {
    return margin;
  }

  public int getBaseline() {
    return edges.top.total + (formatter != null ? formatter.getBaseline() : 0);
  }

  /**
   * The vertical offset of this box in the given container, from the container's content top.
   */
  final int getOffsetIn(final UndividableContainer container) {
    computeAbsolutePosition();
    final BoxView box = (BoxView) container;
    box.computeAbsolutePosition();
    return getY() - box.getContent().y;
  }

  public boolean contains(final int x, final int y) {
    return isDisplayed() && getBorderRectangle().contains(x, y);
  }

  public boolean intersects(final int x, final int y, final int w, final int h) {
    return isDisplayed() && getMarginRectangle().intersects(x, y, w, h);
  }

  /**
   * Adds the margin box of this box and of its descendants to the rectangle.
   */
  void unionBounds(final Rectangle rectangle) {
    if (isDisplayed()) {
      rectangle.add(getMarginRectangle());
      unionOverflow(rectangle);
    }
  }

  /**
   * Adds the margin boxes of the descendants to the rectangle.
   */
  void unionOverflow(final Rectangle rectangle) {
    for (BoxView child = firstChild; child != null; child = child.nextSibling) {
      ((ComputedStyle) child).unionBounds(rectangle);
    }
  }

  boolean requiresAbsolutePositionUpdate() {
    return true;
  }

  public void computeAbsolutePosition() {
    final BoxView p = parent;
    int x = position.x + edges.left.total;
    int y = position.y + edges.top.total;
    if (p != null && !p.isViewRoot()) {
      final ComputedStyle parentStyle = (ComputedStyle) p;
      x += parentStyle.origin.x;
      y += parentStyle.origin.y;
      if (parentStyle.formatter != null) {
        // children are placed in the content of the parent's formatter, which a cell may move
        x += parentStyle.formatter.relativePosition.x;
        y += parentStyle.formatter.relativePosition.y;
      }
    }
    if (origin.x != x || origin.y != y) {
      origin.setLocation(x, y);
    }
    positionValid = true;
    if (formatter != null) {
      formatter.computeAbsolutePosition();
    }
  }

  /**
   * Called by the formatter when its absolute position moved.
   */
  void positionChanged() {
    clearCachedLayout();
  }

  final boolean isPositionValid() {
    return positionValid;
  }

  public BoxView getContainingBlockBox() {
    BoxView box = parent;
    while (box != null && !box.isViewRoot() && !box.isBlock() && !box.isTableCell() && !box.isPageBox()) {
      box = box.parent;
    }
    if (box == null) {
      throw new IllegalStateException("box " + this + " is not in a tree");
    }
    return box;
  }

  // ------------------------------------------------------------------ layout

  /**
   * Lays out this box with its margin box at x, y relative to the content origin of the parent,
   * in the given available width; the available height is a limit only for pages and columns.
   */
  void layout(final int x, final int y, final int availWidth, final int availHeight) {
    if (!isDisplayed() || formatter == null) {
      position.setLocation(x, y);
      width = 0;
      height = 0;
      updateLayoutState(NORMAL);
      return;
    }
    resolveEdges(availWidth);
    int contentWidth = computeContentWidth(availWidth);
    width = contentWidth + edges.left.total + edges.right.total;
    int left = margin.left.pixel;
    if (isBlock() && !isFloating() && margin.left.isAuto() && margin.right.isAuto()) {
      // centred block
      left = Math.max(0, (availWidth - width) / 2);
      margin.left.pixel = left;
      margin.right.pixel = Math.max(0, availWidth - width - left);
    }
    position.setLocation(x + left, y + margin.top.pixel);
    if (positionValue == CSS_RELATIVE) {
      position.translate(cssLeft.isAuto() ? 0 : cssLeft.resolve(availWidth), cssTop.isAuto() ? 0 : cssTop.resolve(0));
    } else if (isAbsolutePositioned()) {
      position.setLocation(cssLeft.isAuto() ? position.x : cssLeft.resolve(availWidth) + margin.left.pixel,
                           cssTop.isAuto() ? position.y : cssTop.resolve(0) + margin.top.pixel);
    }
    formatter.setRelativePosition(0, 0);
    formatter.setLayoutComplete(true);
    if (formatter.isReplacedElementFormatter()) {
      // a replaced element lays out its content in the box's size (an embedded document takes a
      // given height as its own)
      formatter.contentBounds.width = contentWidth;
      if (cssHeight.isFixed()) {
        formatter.contentBounds.height = cssHeight.pixel;
      }
    }
    formatter.layout(contentWidth, availHeight);
    int contentHeight;
    if (cssHeight.isFixed()) {
      contentHeight = cssHeight.pixel;
    } else if (formatter.isReplacedElementFormatter()) {
      final PlaceholderFormatter replaced = (PlaceholderFormatter) formatter;
      contentHeight = cssWidth.isAuto() || !replaced.hasIntrinsicRatio() ? replaced.getIntrinsicHeightInCore()
          : replaced.calculateHeightFromWidth(contentWidth);
    } else {
      contentHeight = formatter.getHeight();
    }
    formatter.contentBounds.width = contentWidth;
    formatter.contentBounds.height = contentHeight;
    height = contentHeight + edges.top.total + edges.bottom.total;
    positionValid = false;
    updateLayoutState(NORMAL);
  }

  final void resolveEdges(final int availWidth) {
    margin.resolve(availWidth);
    padding.resolve(availWidth);
    border.resolve(availWidth);
    edges.top.total = border.top.pixel + padding.top.pixel;
    edges.right.total = border.right.pixel + padding.right.pixel;
    edges.bottom.total = border.bottom.pixel + padding.bottom.pixel;
    edges.left.total = border.left.pixel + padding.left.pixel;
  }

  /**
   * The content width in the available width: a given width wins; otherwise blocks fill the line
   * and floats, inline and positioned boxes shrink to their preferred width.
   */
  int computeContentWidth(final int availWidth) {
    final int insets = edges.left.total + edges.right.total;
    if (!cssWidth.isAuto()) {
      return Math.max(0, cssWidth.resolve(availWidth));
    }
    final int fill = Math.max(0, availWidth - margin.horizontal() - insets);
    if (formatter.isReplacedElementFormatter() && !((PlaceholderFormatter) formatter).hasIntrinsicWidth()) {
      // a replaced element without an intrinsic width (an embedded document before its first
      // layout) takes the available width
      return fill;
    }
    if (isShrinkToFit()) {
      final int[] sizes = new int[3];
      formatter.measureChildren(sizes, fill, 5);
      return Math.min(Math.max(sizes[0], Math.min(sizes[2], fill)), Math.max(fill, sizes[0]));
    }
    return fill;
  }

  boolean isShrinkToFit() {
    return isFloating() || isAbsolutePositioned() || isInline();
  }

  /**
   * Measures the margin box: out[0] the minimum width, out[1] the height in the given width and
   * out[2] the preferred width; option is the bit mask of BoxFormatter.measureChildren.
   */
  public void measure(final int[] out, final int availWidth, final int option) {
    if (!isDisplayed() || formatter == null) {
      out[0] = out[1] = out[2] = 0;
      return;
    }
    resolveEdges(availWidth);
    final int horizontal = edges.left.total + edges.right.total + margin.horizontal();
    if (!cssWidth.isAuto()) {
      final int w = cssWidth.resolve(availWidth) + horizontal;
      int h = 0;
      if ((option & 2) > 0) {
        h = measuredHeight(cssWidth.pixel);
      }
      out[0] = w;
      out[1] = h;
      out[2] = w;
      return;
    }
    formatter.measureChildren(out, Math.max(0, availWidth - horizontal), option);
    out[0] += horizontal;
    out[2] += horizontal;
    if ((option & 2) > 0) {
      out[1] = measuredHeight(Math.max(0, availWidth - horizontal));
    }
  }

  private int measuredHeight(final int contentWidth) {
    if (cssHeight.isFixed()) {
      return cssHeight.pixel + edges.top.total + edges.bottom.total + margin.vertical();
    }
    return formatter.getContentHeight(contentWidth) + edges.top.total + edges.bottom.total + margin.vertical();
  }

  public int computeMinWidth(final int availableWidth) {
    final int[] sizes = new int[3];
    measure(sizes, availableWidth, 1);
    return sizes[0];
  }

  public int computeMaxWidth(final int availableWidth) {
    final int[] sizes = new int[3];
    measure(sizes, availableWidth, 4);
    return sizes[2];
  }

  /**
   * The least height this box needs on a page: its own edges and the first line or child.
   */
  int computeMinHeight() {
    int result = edges.top.total + edges.bottom.total;
    final BoxView first = getFirstNormalFlowChild();
    if (first != null) {
      result += first.computeMinHeight();
    } else if (formatter != null && formatter.isInlineFormatter()) {
      final LineBox line = ((InlineFormatter) formatter).getFirstLine();
      result += line != null ? line.getHeight() : 0;
    } else {
      result = height;
    }
    return result;
  }

  int computeMaxHeight() {
    return height;
  }

  void setBounds(final int x, final int y, final int aWidth, final int aHeight) {
    layout(x, y, aWidth, aHeight);
  }

  public void relayout() {
    relayout(getParentContentWidth());
  }

  public void relayout(final int theWidth) {
    relayout(theWidth, 0);
  }

  public void relayout(final int aWidth, final int aHeight) {
    int x = position.x - margin.left.pixel;
    int y = position.y - margin.top.pixel;
    if (positionValue == CSS_RELATIVE) {
      x -= cssLeft.isAuto() ? 0 : cssLeft.resolve(aWidth);
      y -= cssTop.isAuto() ? 0 : cssTop.resolve(0);
    }
    layout(x, y, aWidth, aHeight);
    computeAbsolutePositionInSubtree();
  }

  private int getParentContentWidth() {
    final BoxView p = getStyleParent();
    if (p == null || p.isViewRoot()) {
      return context.getLastRequestedWidth();
    }
    return ((ComputedStyle) p).getContentWidth();
  }

  /**
   * Brings the children of this attached box into the shape its formatter lays out (see
   * BoxFormatter.layoutFormatter); generated content and text keep their children.
   */
  final void restructure() {
    if (formatter != null && parent != null && !isGeneratedContent() && !formatter.isTextFormatter()) {
      try {
        formatter.layoutFormatter();
      } catch (ViewException e) {
        logException(e);
      }
    }
  }

  /**
   * Builds the boxes of the node again below this box and marks this box for layout; the view
   * root validates afterwards.
   */
  void relayoutFrom(final Node aNode) throws ViewException {
    final ComputedStyle rebuilt = context.viewFactory.createView(this, aNode, null);
    if (rebuilt != null) {
      insertInDocumentOrder(rebuilt, true);
      rebuilt.restructure();
      // the new boxes wait for their style pass (list markers, replaced elements' styles)
      rebuilt.revalidateLayout();
    }
    context.flushPendingBlocks();
    if (formatter != null && !formatter.isTextFormatter()) {
      formatter.layoutFormatter();
    }
    resetViewCharSequence();
    invalidate(NEED_STYLE);
  }

  public void invalidate(final short aLayoutState) {
    invalidateState(aLayoutState);
    if (context.inLayout) {
      context.recordLayoutState(this, aLayoutState);
    } else {
      applyLayoutState(aLayoutState);
    }
  }

  void invalidateState(final short aLayoutState) {
    if (aLayoutState >= NEED_STYLE && formatter != null) {
      formatter.font = null;
    }
    positionValid = false;
  }

  public void validate() {
    // a built box invalidated for a style update (state 2) gets its style pass before the root lays
    // out; while the tree or this box is being built (a form control restyles from its
    // constructor), or while its parent waits for or runs its style pass (a form control restyles
    // from its own style update), that pass covers it
    if (formatter != null && context.isInitialized() && !context.inLayout
        && (parent == null || !parent.isLayoutReady())) {
      revalidateLayout();
    }
    context.validate();
  }

  void clearCachedLayout() {
    positionValid = false;
  }

  void disposeBox() {
    if (formatter != null) {
      formatter.unregister();
    }
  }

  // ------------------------------------------------------------------ painting

  public void markForRepaint() {
    context.markForRepaint(getMarginRectangle());
  }

  public void repaint() {
    context.repaint(getMarginRectangle());
  }

  final boolean needsPaint(final Rectangle rectangle) {
    final Rectangle clip = context.getClipportRectangle();
    return clip == null || rectangle.intersects(clip) || rectangle.isEmpty();
  }

  public void paint(final Graphics2D g) {
    if (!isDisplayed() || formatter == null) {
      return;
    }
    computeAbsolutePosition();
    final Rectangle bounds = getMarginRectangle();
    unionOverflow(bounds);
    if (!needsPaint(bounds)) {
      return;
    }
    final Graphics2D gg = clipping.isActive() ? (Graphics2D) g.create() : g;
    try {
      if (clipping.isActive()) {
        gg.clip(clipping.getShape());
      }
      context.paintListenersBackward(this, gg);
      if (isVisible() && this != context.bodyBox) {
        paintBackgroundAndBorder(gg);
      }
      formatter.paint(gg);
      if (formatter.isReplacedElementFormatter()) {
        context.getStyleRangeManager().paintReplacedElement(this, gg);
      } else if (isEmptyInlineBlock()) {
        context.getStyleRangeManager().paintEmptyBlock(this, gg);
      }
      context.paintListenersForward(this, gg);
    } finally {
      if (gg != g) {
        gg.dispose();
      }
    }
  }

  /**
   * Paints the background of the whole canvas with the color and image of this box; used for the
   * root element's background in continuous media.
   */
  void paintCanvasBackground(final Graphics2D g, final Color color, final Image image) {
    final Rectangle area = context.getCanvasRectangle().union(context.getContent());
    if (color != null) {
      g.setColor(color);
      g.fillRect(area.x, area.y, area.width, area.height);
    }
    if (image != null) {
      g.drawImage(image, getX(), getY(), null);
    }
  }

  void paintBackgroundAndBorder(final Graphics2D g) {
    final Rectangle r = getBorderRectangle();
    if (backgroundColor != null) {
      g.setColor(backgroundColor);
      g.fillRect(r.x, r.y, r.width, r.height);
    }
    final Image image = getBackgroundImage();
    if (image != null) {
      final Rectangle p = getPaddingRectangle();
      final Shape oldClip = g.getClip();
      g.clipRect(p.x, p.y, p.width, p.height);
      g.drawImage(image, p.x, p.y, null);
      g.setClip(oldClip);
    }
    paintBorder(g, r);
  }

  final void paintBorder(final Graphics2D g, final Rectangle r) {
    final int top = border.top.pixel;
    final int right = border.right.pixel;
    final int bottom = border.bottom.pixel;
    final int left = border.left.pixel;
    if (top + right + bottom + left == 0) {
      return;
    }
    final Color fallback = getColorProperty(CSS_COLOR);
    final int[] widths = {top, right, bottom, left};
    for (int side = 0; side < 4; side++) {
      paintBorderSide(g, side, r, widths, fallback);
    }
  }

  /**
   * Paints one side of the border around r; the shapes come from the view root's shape factory.
   */
  private void paintBorderSide(final Graphics2D g, final int side, final Rectangle r, final int[] widths,
                               final Color fallback) {
    final int width = widths[side];
    if (width <= 0 || r.width <= 0 || r.height <= 0) {
      return;
    }
    Color color = borderColors[side] != null ? borderColors[side] : fallback;
    if (color == null) {
      color = Color.black;
    }
    final short style = borderStyles[side];
    if (style == CSS_INSET && (side == ShapeFactory.TOP || side == ShapeFactory.LEFT) || style == CSS_OUTSET && (side == ShapeFactory.RIGHT || side == ShapeFactory.BOTTOM)) {
      color = color.darker();
    }
    g.setColor(color);
    final ShapeFactory shapes = context.getShapeFactory();
    if (style == CSS_DOTTED || style == CSS_DASHED) {
      final float dash = style == CSS_DOTTED ? width : 3 * width;
      final java.awt.Stroke oldStroke = g.getStroke();
      g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                  new float[] {dash, dash}, 0f));
      if (side == ShapeFactory.TOP || side == ShapeFactory.BOTTOM) {
        final int y = side == ShapeFactory.TOP ? r.y + width / 2 : r.y + r.height - width + width / 2;
        g.drawLine(r.x, y, r.x + r.width - 1, y);
      } else {
        final int x = side == ShapeFactory.LEFT ? r.x + width / 2 : r.x + r.width - width + width / 2;
        g.drawLine(x, r.y, x, r.y + r.height - 1);
      }
      g.setStroke(oldStroke);
    } else if (style == CSS_DOUBLE && width >= 3) {
      // two stripes of a third of each width: at the outer edge and at the inner edge
      final int[] thirds = new int[4];
      for (int i = 0; i < 4; i++) {
        thirds[i] = (int) Math.ceil(widths[i] / 3.0);
      }
      g.fill(shapes.createBorderSide(side, r, thirds[0], thirds[1], thirds[2], thirds[3]));
      final int insetTop = widths[0] - thirds[0];
      final int insetLeft = widths[3] - thirds[3];
      final Rectangle inner = new Rectangle(r.x + insetLeft, r.y + insetTop,
                                            r.width - insetLeft - (widths[1] - thirds[1]),
                                            r.height - insetTop - (widths[2] - thirds[2]));
      g.fill(shapes.createBorderSide(side, inner, thirds[0], thirds[1], thirds[2], thirds[3]));
    } else {
      g.fill(shapes.createBorderSide(side, r, widths[0], widths[1], widths[2], widths[3]));
    }
  }

  // ------------------------------------------------------------------ boundaries

  boolean hasLineContent() {
    return formatter != null && formatter.isInlineFormatter();
  }

  /**
   * True when no line of this box holds anything.
   */
  boolean isEmptyContent() {
    if (formatter != null && formatter.isInlineFormatter()) {
      return ((InlineFormatter) formatter).isEmpty();
    }
    return !hasChildren();
  }

  /**
   * The boundary at the start of the content of this box.
   */
  public BoxViewBoundary getStartBoundary() {
    return findEdgeBoundary(true);
  }

  public BoxViewBoundary getEndBoundary() {
    return findEdgeBoundary(false);
  }

  BoxViewBoundary findEdgeBoundary(final boolean start) {
    computeAbsolutePosition();
    if (formatter != null && formatter.isTextFormatter()) {
      final TextFormatter text = (TextFormatter) formatter;
      return text.createBoundary(start ? 0 : text.getText().length());
    }
    for (BoxView child = start ? getFirstChild() : getLastChild(); child != null;
         child = start ? child.getNextSibling() : child.getPreviousSibling()) {
      if (child.isEditable() && child.isNormalFlow()) {
        final BoxViewBoundary boundary = ((ComputedStyle) child).findEdgeBoundary(start);
        if (boundary != null) {
          return boundary;
        }
      }
    }
    final Node aNode = getNodeOrAnonymousNode();
    if (aNode == null) {
      return null;
    }
    final Rectangle content = getContent();
    int offset;
    Node container;
    if (isReplacedElement() || getNode() == null || aNode.getNodeType() != Node.ELEMENT_NODE) {
      container = aNode.getParentNode();
      offset = indexInParent(aNode) + (start ? 0 : 1);
      if (container == null) {
        container = aNode;
        offset = 0;
      }
    } else {
      container = aNode;
      offset = start ? 0 : aNode.getChildNodes().getLength();
    }
    final int lineHeight = formatter != null ? formatter.getFontHeight() : content.height;
    final int ascent = formatter != null ? formatter.getFontAscent() : lineHeight;
    final int x = isReplacedElement() ? (start ? getX() : getX() + width) : content.x;
    return new BoxViewBoundary(container, offset, this, new Point(x, content.y), ascent,
                               Math.max(0, lineHeight - ascent));
  }

  static int indexInParent(final Node aNode) {
    int index = 0;
    for (Node sibling = aNode.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      index++;
    }
    return index;
  }

  BoxViewBoundary getBoxViewBoundary(final int x, final int y) {
    if (!isDisplayed() || formatter == null || isGeneratedContent()) {
      return null;
    }
    computeAbsolutePosition();
    if (formatter.isReplacedElementFormatter()) {
      return x < getX() + width / 2 ? getStartBoundary() : getEndBoundary();
    }
    Boundary result = formatter.findBoundary(x, y);
    if (result == null && isEditable()) {
      result = Boundary.nearest(getStartBoundary(), getEndBoundary(), x, y);
    }
    return BoxViewBoundary.closest(null, result, x, y);
  }

  /**
   * The caret point of the given DOM position in this subtree, or null.
   */
  Point getPointForNode(final Node offsetNode, final int offset) {
    if (formatter == null) {
      return null;
    }
    if (formatter.isTextFormatter()) {
      final TextFormatter text = (TextFormatter) formatter;
      if (text.getNode() == offsetNode) {
        final Boundary boundary = text.createBoundary(text.toTextPosition(offset));
        return boundary != null ? boundary.getLocation() : null;
      }
      return null;
    }
    if (getNode() == offsetNode && !hasChildren()) {
      computeAbsolutePosition();
      return getContent().getLocation();
    }
    return formatter.findPointForNode(offsetNode, offset);
  }

  /**
   * A box of the same class for the same node, with the same style and a formatter of the same
   * kind, but no children: the twin that continues this box on the next page.
   */
  BoxView doClone() {
    try {
      final ComputedStyle clone;
      if (isAnonymous()) {
        clone = (ComputedStyle) getClass().getConstructor(new Class[] {BoxView.class}).newInstance(
            new Object[] {getStyleParent()});
      } else {
        clone = (ComputedStyle) getClass().getConstructor(
            new Class[] {Node.class, BoxView.class, PseudoClassCombination.class}).newInstance(
            new Object[] {getNode(), getStyleParent(), pseudoElement});
      }
      clone.updateBoxStyle();
      formatter.cloneFormatter(clone);
      return clone;
    } catch (Exception e) {
      throw new IllegalStateException("box " + this + " cannot be cloned: " + e);
    }
  }

  public String toString() {
    return super.toString() + " " + getBorderRectangle();
  }

  /**
   * Border plus padding per side, the inset from the border box to the content box.
   */
  static final class Edges {
    final Side top = new Side();
    final Side right = new Side();
    final Side bottom = new Side();
    final Side left = new Side();
  }

  static final class Side {
    int total;
  }

  /**
   * The clip of a box with overflow hidden: its padding box.
   */
  final class Clipping {
    private boolean active;

    void update() {
      active = getCSSNumericalStringValue(CSS_OVERFLOW) == CSS_HIDDEN && !isInline();
    }

    boolean isActive() {
      return active;
    }

    Shape getShape() {
      return getPaddingRectangle();
    }
  }
}
