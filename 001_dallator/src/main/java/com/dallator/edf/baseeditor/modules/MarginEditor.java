package com.dallator.edf.baseeditor.modules;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.block.BlockFormattingOperation;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes left and right margins, either on the paragraphs around the caret or as page
 * properties through the page layout editor.
 */
public class MarginEditor {

  protected XMLEditorKit editorKit = null;
  protected PageLayoutEditor styleWriter = null;

  private StyleFormatDescriptor marginLeftDescriptor = null;
  private StyleFormatDescriptor marginRightDescriptor = null;

  public MarginEditor(XMLEditorKit editorKit, PageLayoutEditor styleWriter) {
    this.editorKit = editorKit;
    this.styleWriter = styleWriter;
    marginLeftDescriptor = new StyleFormatDescriptor("margin-left");
    marginRightDescriptor = new StyleFormatDescriptor("margin-right");
  }

  /**
   * Returns 0 when the caret has neither a dot nor a selection with a mark, so 0 also stands for
   * no block found.
   */
  public int getMarginLeftPx() {
    BoxView containingBlock = getCaretContainingBlock();
    if (containingBlock != null)
      return toLeftMarginPx(containingBlock);
    else
      return 0;
  }

  public int getMarginRightPx() {
    BoxView containingBlock = getCaretContainingBlock();
    if (containingBlock != null)
      return toRightMarginPx(containingBlock);
    else
      return 0;
  }

  /**
   * Unlike setMarginLeftStyle, this formats the current paragraphs, not the page.
   */
  public void setMarginLeft(String cssValue) {
    applyFormat(marginLeftDescriptor, cssValue);
  }

  public void setMarginRight(String cssValue) {
    applyFormat(marginRightDescriptor, cssValue);
  }

  protected int toLeftMarginPx(BoxView boxView) {
    return toPixels(boxView.getMarginLeftValue());
  }

  protected int toRightMarginPx(BoxView boxView) {
    return toPixels(boxView.getMarginRightValue());
  }

  /**
   * The rounded result differs from computeMarginPx, which truncates with a cast; 2.6 rounds to 3
   * here but gives 2 there.
   */
  protected int toPixels(int value) {
    return Math.round(editorKit.getComponent().getViewRoot().getCssPixel(value));
  }

  /**
   * A dot takes precedence over a selection; a selection without a mark yields null.
   */
  protected BoxView getCaretContainingBlock() {
    Caret caret = editorKit.getCaret();
    try {
      if (caret.hasDot()) {
        return caret.getDotBoxView().getContainingBlockBox();
      } else if (caret.hasSelection()) {
        if (caret.getSelectionDescriptor().hasMark()) {
          return caret.getSelectionDescriptor().getMark().getView().getContainingBlockBox();
        }
      }
    } catch (Exception e) {
      // the view could not tell the containing block
      e.printStackTrace();
    }
    return null;
  }

  public String getMarginLeftStyle() {
    return getComputedStyleValue("margin-left");
  }

  public String getMarginRightStyle() {
    return getComputedStyleValue("margin-right");
  }

  /**
   * Does nothing when no page location is found. PAGE_KIND_FIRST is used only when the location
   * flag is enabled and a first page exists, PAGE_KIND_MIRROR when left or right pages exist,
   * otherwise PAGE_KIND_DEFAULT.
   */
  public void setMarginLeftStyle(String value) {
    ModuleFlags pageLocation = CaretContentUtils.getPageLocation(editorKit);
    if (pageLocation != null) {
      Property styleProperty = new Property("margin-left", value);
      if (pageLocation.isEnabled() && styleWriter.hasFirstPage()) {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_FIRST);
      } else if (styleWriter.hasLeftOrRightPage()) {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_MIRROR);
      } else {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_DEFAULT);
      }
    }
  }

  /**
   * Same target choice as setMarginLeftStyle, for the right margin.
   */
  public void setMarginRightStyle(String value) {
    ModuleFlags pageLocation = CaretContentUtils.getPageLocation(editorKit);
    if (pageLocation != null) {
      Property styleProperty = new Property("margin-right", value);
      if (pageLocation.isEnabled() && styleWriter.hasFirstPage()) {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_FIRST);
      } else if (styleWriter.hasLeftOrRightPage()) {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_MIRROR);
      } else {
        styleWriter.setPageProperty(styleProperty, PageLayoutEditor.PAGE_KIND_DEFAULT);
      }
    }
  }

  /**
   * Returns the combined left margin in pixels, suffixed by "px".
   */
  public String getMarginLeftText() {
    // The result always ends in "px"; 0px also comes back when the document root has no box.
    return computeMarginPx(false) + "px";
  }

  /**
   * Returns the combined right margin in pixels, suffixed by "px".
   */
  public String getMarginRightText() {
    return computeMarginPx(true) + "px";
  }

  /**
   * For the given property of the computed style, returns the numeric part
   * of the value followed by the CSS unit used, e.g. 32pt, or null if the
   * property is not declared.
   */
  private String getComputedStyleValue(String pPropName) {
    // This throws if getComputedStyle2 returns null; the null return below covers only an
    // undeclared property.
    ComputedCSSStyleDeclaration style = getComputedStyle2();
    PropertyInterface propUnit = style.getPropertyDeclaration(pPropName);
    if (propUnit != null) {
      String lUnit = styleWriter.getValueUnit(propUnit);
      String lValue = styleWriter.getValueNumber(propUnit);
      return lValue + lUnit;
    } else {
      return null;
    }
  }

  /**
   * Computes the margin of the box of the document root plus the padding of
   * the box of the document element, converted to CSS pixels.
   * For right==false, the left margin is returned.
   * For right==true, the right margin is returned.
   */
  private int computeMarginPx(boolean right) {
    // Adds the root's margin to the document element's padding on the same side; with a left
    // margin of 20 and a left padding of 10 the CSS pixel value of 30 is returned, truncated.
    ViewRoot viewRoot = editorKit.getComponent().getViewRoot();

    Node startNode = editorKit.getDocumentRoot();
    Element startElement = editorKit.getDocument().getDocumentElement();
    List<BoxViewNode> pagelist = viewRoot.findBoxViewNodes(startNode);
    List<BoxViewNode> nextPagelist = viewRoot.findBoxViewNodes(startElement);

    // Only the first box of each node is used; an empty list would throw here, only a null list is
    // handled.
    if (pagelist != null) {
      BoxViewNode currentPage = pagelist.get(0);
      BoxViewNode nextPage = null;
      int currentPageOffset = 0;
      int elementOffset = 0;
      // Without boxes for the document element, only the root margin counts.
      if (nextPagelist != null) {
        nextPage = nextPagelist.get(0);
        if (right) {
          elementOffset = nextPage.getPaddingEdge().right.pixel;
        } else {
          elementOffset = nextPage.getPaddingEdge().left.pixel;
        }
      }
      // add left or right page offset
      if (right) {
        currentPageOffset = currentPage.getMarginEdge().right.pixel;
      } else {
        currentPageOffset = currentPage.getMarginEdge().left.pixel;
      }
      return (int) viewRoot.getCssPixel(currentPageOffset + elementOffset);
    } else
      return 0;
  }

  /**
   * Records one undoable operation over all current paragraphs, labelled for example "margin-left
   * set to 2em".
   */
  private void applyFormat(StyleFormatDescriptor formatDescriptor, String value) {
    BlockFormattingOperation operation = new BlockFormattingOperation(editorKit);
    operation.setUndoPresentationName(formatDescriptor.getPropertyName() + " set to " + value);
    operation.setElementList(editorKit.getBlockToolkit().getParagraphs());
    operation.setRecorderByChangeToolkit();
    operation.setFormat(formatDescriptor.getFormat(value));
    operation.perform();
  }


  /**
   * Returns the computed style of the first box of the view root if it is
   * a continuous box, otherwise that of the page box.
   */
  protected ComputedCSSStyleDeclaration getComputedStyle2() {
    ViewRoot viewRoot = editorKit.getComponent().getViewRoot();
    // The first child must exist; a null child throws before the continuous check.
    BoxView pEle = viewRoot.getFirstChild();
    if (pEle.isContinuousBox()) {
      return pEle.getComputedStyle();
    } else {
      return CaretContentUtils.findPageBox(editorKit).getComputedStyle();
    }
  }


}
