/*
 * Prints a component's document through the Java printing API by laying out a separate copy of it.
 * The constructor clones the source's XML container, creates a new component and copies rendering
 * settings onto it, with markers, grids and caret turned off. Layout of the copy is put off until
 * the page count is first requested. getPageFormat and getPrintable check the index against that
 * count. The one shared printable scales each page from device resolution to 72 units per inch
 * before painting it, and a text factory subclass lets two CSS properties choose how text is
 * drawn.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangePrintKit;
import com.dallator.edf.comments.CommentPrintKit;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.DrawMethod;
import com.dallator.xml.core.view.css.text.TextFactory;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.net.URL;

public class JXMLComponentPageable implements Pageable {

  //-------------------------------------------------------------------------
  // Constants
  //-------------------------------------------------------------------------

  public static final String RO_DRAWSTRING_METHOD_PROPERTY = "-ro-drawstring-method";
  /**
   * Inherited CSS property: the value "glyph" turns per-character positioning on, and "normal"
   * turns it off.
   */
  public static final String RO_POSITION_CHARACTERS_PROPERTY = "-ro-position-characters";

  public static final String NORMAL = "normal";
  public static final String STRING = "string";
  public static final String ATTRIBUTED_STRING = "attributedString";
  public static final String GLYPH = "glyph";

  //-------------------------------------------------------------------------
  // Variables
  //-------------------------------------------------------------------------

  JXMLComponent sourceComponent;
  JXMLComponent printComponent;
  XMLContainer printContainer;
  /**
   * Null until the page count is first requested; a non-null value also marks the print component
   * as laid out.
   */
  private Printable printable;

  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------

  public JXMLComponentPageable(JXMLComponent sourceComponent) {
    this.sourceComponent = sourceComponent;
    XMLContainer sourceContainer = sourceComponent.getXMLContainer();
    // Without a loaded document there is nothing to clone, so construction fails at once.
    if (sourceContainer == null) {
      throw new IllegalArgumentException("Source component does not"
                                         + "have a document loaded.");
    }

    // The print component works on its own clone of the container rather than the source's
    // container object.
    printContainer = (XMLContainer)sourceContainer.clone();
    printComponent = new JXMLComponent();
    copySettingsToPrintComponent();
    configurePrintComponent();
  }

  //-------------------------------------------------------------------------
  // Exposed methods
  //-------------------------------------------------------------------------

  public final JXMLComponent getSourceComponent() {
    return sourceComponent;
  }

  public final JXMLComponent getPrintComponent() {
    return printComponent;
  }

  public final XMLContainer getPrintContainer() {
    return printContainer;
  }

  //-------------------------------------------------------------------------
  // Internal
  //-------------------------------------------------------------------------

  private final void copySettingsToPrintComponent() {
    // Logging, antialiasing, resolutions and colours follow the source. Fractional metrics are
    // forced on, and markers, grids and printer boxes are switched off.
    printComponent.getLog().setLogger(sourceComponent.getLog().getLogger());
    printComponent.setGraphicAntialiasing(sourceComponent.getGraphicAntialiasing());
    printComponent.setTextAntialiasing(sourceComponent.getTextAntialiasing());
    printComponent.setImageAntialiasing(sourceComponent.getImageAntialiasing());
    printComponent.setFractionalMetrics(true);
    printComponent.setOutputDeviceResolution(
        sourceComponent.getOutputDeviceResolution());
    printComponent.setCSSPixelResolution(
        sourceComponent.getCSSPixelResolution());
    printComponent.setBackground(sourceComponent.getBackground());
    printComponent.setForeground(sourceComponent.getForeground());
    printComponent.setInactiveBackground(sourceComponent.getInactiveBackground());
    printComponent.setInactiveForeground(sourceComponent.getInactiveForeground());
    printComponent.setCanvasBackground(sourceComponent.getCanvasBackground());
    printComponent.setShowMarkers(false);
    printComponent.setShowTableGrid(false);
    printComponent.setShowContainerGrid(false);
    printComponent.setShowPrinterBoxes(false);
    printComponent.setLineHeightNormal(sourceComponent.getLineHeightNormal());
    // PAGE_MODE_SINGLE_SIDED is passed to the page mode setter as given.
    printComponent.setPageMode(JXMLComponent.PAGE_MODE_SINGLE_SIDED);
    printComponent.setContinuousLayout(false);
    printComponent.setLocale(sourceComponent.getLocale());
    printComponent.setHyphenationEngine(sourceComponent.getHyphenationEngine());
    printComponent.setHyphenationMode(sourceComponent.getHyphenationMode());
    printComponent.setCrossRefErrorString(sourceComponent.getCrossRefErrorString());
    printComponent.setAuthorGroupMap(sourceComponent.getAuthorGroupMap());
    // The source's CSS application values are copied entry by entry into the print component's own
    // map.
    printComponent.getCSSApplicationValues().putAll(sourceComponent.getCSSApplicationValues());

    ViewRoot viewRoot = printComponent.getViewRoot();
    // The custom text factory makes the two -ro- properties effective for this print copy.
    viewRoot.setTextFactory(new TextFactoryExt());
    viewRoot.getShapeFactory().setSplitRectangles(true);
    viewRoot.setAnimateImages(false);
    // The print copy's image pool shares content with the source component's pool; image animation
    // is off.
    viewRoot.getImagePool().shareContent(sourceComponent.getViewRoot().getImagePool());
    viewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", new XHTMLModule(false));

    // The listener adds XHTML styles to the styled document just before the view is initialised.
    printComponent.addDocumentListener(new JXMLComponentDocumentListener());
  }

  protected void configurePrintComponent() {
    // Runs from the constructor after the settings are copied. It hides the caret, copies the user
    // agent style sheet and constructs the change and comment print kits with this pageable.
    configureCaret();
    copyUserAgentStyleSheet();
    new ChangePrintKit(this);
    new CommentPrintKit(this);
  }

  private void configureCaret() {
    Caret printComponentCaret = printComponent.getCaret();
    // DOT_NONE is passed for both caret policies as given.
    printComponentCaret.setActivePolicy(Caret.DOT_NONE);
    printComponentCaret.setInactivePolicy(Caret.DOT_NONE);
  }

  private void copyUserAgentStyleSheet() {
    UserAgentStyleSheet sss
        = sourceComponent.getBubbleManager().getUserAgentStyleSheet();
    // Only the style sheet's URL is carried over, into a new sheet bound to the print component.
    // Nothing is copied when the source has no sheet or the sheet has no URL.
    if (sss != null) {
      URL url = sss.getURL();
      if (url != null) {
        UserAgentStyleSheet uagss = new UserAgentStyleSheet(printComponent);
        uagss.setURL(url);
        printComponent.getBubbleManager().setUserAgentStyleSheet(uagss);
      }
    }
  }

  public void release() {
    // After this the fields are null, so the pageable cannot print again.
    sourceComponent = null;
    if (printComponent != null) {
      printComponent.close();
      printComponent = null;
    }
    printContainer = null;
  }

  //-------------------------------------------------------------------------
  // Implementation of java.awt.print.Pageable
  //-------------------------------------------------------------------------

  public int getNumberOfPages() {
    // The first call triggers the one-time layout of the print copy.
    initPrintComponent();
    return printComponent.getPageCount();
  }

  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
    // The index check also forces layout, because it asks for the page count.
    checkPageIndex(pageIndex);

    final double RESOLUTION = 72;
    BoxView page = printComponent.getViewRoot().getPage(pageIndex);
    // Example: at an output device resolution of 96, factor is 0.75, so a 794 by 1123 margin box
    // becomes 595.5 by 842.25 points, portrait.
    double factor = RESOLUTION / printComponent.getOutputDeviceResolution();
    double width = page.getMarginBoxWidth() * factor;
    double height = page.getMarginBoxHeight() * factor;
    int orientation = getOrientation(width, height);
    PageFormat pageFormat = new PageFormat();
    pageFormat.setPaper(createPaper(width, height, orientation));
    pageFormat.setOrientation(orientation);
    return pageFormat;
  }

  private int getOrientation(double width, double height) {
    // Equal width and height count as portrait.
    return (width > height) ? PageFormat.LANDSCAPE
                            : PageFormat.PORTRAIT;
  }

  private Paper createPaper(double width,
                            double height,
                            int orientation) {
    // For landscape the dimensions are swapped, so the Paper is tall and the orientation turns it.
    // Example: an 842.25 by 595.5 page gives a Paper 595.5 wide and 842.25 high.
    if (orientation == PageFormat.LANDSCAPE) {
      double h = width;
      width = height;
      height = h;
    }
    Paper paper = new Paper();
    paper.setSize(width, height);
    // The imageable area covers the whole sheet, with no margins.
    paper.setImageableArea(0.0, 0.0, width, height);
    return paper;
  }

  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    checkPageIndex(pageIndex);
    // One printable serves every page; it receives the page index again when print is called.
    return printable;
  }

  //-------------------------------------------------------------------------
  // Internal
  //-------------------------------------------------------------------------

  private void initPrintComponent() {
    if (printable == null) {
      // Layout runs once, and the print container is handed to the component here rather than in
      // the constructor.
      printComponent.init(printContainer);
      printable = new JXMLComponentPrintable();
    }
  }

  private void checkPageIndex(int pageIndex) throws IndexOutOfBoundsException {
    if ((pageIndex < 0) || (pageIndex >= getNumberOfPages())) {
      throw new IndexOutOfBoundsException("Page index " + pageIndex
                                          + " of "
                                          + getNumberOfPages());
    }
  }

  //-------------------------------------------------------------------------
  // Inner classes
  //-------------------------------------------------------------------------

  final class JXMLComponentDocumentListener implements DocumentListener {
    public void preViewInitialization() {
      // Adds XHTML styles from the print container to the print component's styled document,
      // passing null as the third argument.
      XHTMLToolkit.addXHTMLStylesToStyledDocument(printComponent.getStyledDocument(),
                                                  printContainer,
                                                  null);
    }

    public void afterViewInitialization() {}

    public void preViewClosing() {}

    public void afterViewClosing() {}
  }

  final class JXMLComponentPrintable implements Printable {
    public int print(Graphics graphics,
                     PageFormat pageFormat,
                     int pageIndex) throws PrinterException {
      try {
        // An out-of-range page is reported through the return value, which is how the Printable
        // contract signals it.
        if ((pageIndex < 0) || (pageIndex >= getNumberOfPages())) {
          return Printable.NO_SUCH_PAGE;
        }
        // Works on a copy of the Graphics so the scale and translation do not stay on the caller's
        // graphics.
        Graphics2D gc = (Graphics2D)graphics.create();
        final double RESOLUTION = 72;
        double factor = RESOLUTION / printComponent.getOutputDeviceResolution();
        gc.scale(factor, factor);
        ViewRoot viewRoot = printComponent.getViewRoot();
        BoxView page = viewRoot.getPage(pageIndex);
        // After scaling, moves the page's top-left corner to the graphics origin. For example, a
        // page at y 2000 is drawn with a y shift of -2000.
        gc.translate(-page.getX(), -page.getY());
        viewRoot.paintPage(pageIndex, gc);
        gc.dispose();
        return Printable.PAGE_EXISTS;
      }
      catch (Exception ex) {
        // Any failure, including a runtime exception, is wrapped as a PrinterException that
        // carries the page number and the original cause.
        PrinterException printerException
            = new PrinterException("Could not print page " + pageIndex);
        printerException.initCause(ex);
        throw printerException;
      }
    }
  }

  static final class TextFactoryExt extends TextFactory {

    protected DrawMethod determineDrawMethod(BoxView boxView) {
      // Only text, replaced and list-marker boxes read the property. "attributedString" and
      // "glyph" select their own methods. Every other case falls back to DRAW_STRING, including
      // "string", "normal", an unknown hint and a missing or non-string value.
      if (isTextOrReplaced(boxView)) {
        PropertyInterface attribute = boxView.getComputedStyle()
            .getPropertyDeclarationInherited(RO_DRAWSTRING_METHOD_PROPERTY);
        if (attribute != null) {
          CSSValueImpl value = attribute.getValue();
          if ((value != null) && value.isString()) {
            String hint = value.getStringValue();
            if (StringToolkit.hasContent(hint)) {
              if (hint.equalsIgnoreCase(STRING)) {
                return DrawMethod.DRAW_STRING;
              }
              if (hint.equalsIgnoreCase(ATTRIBUTED_STRING)) {
                return DrawMethod.DRAW_ATTRIBUTED_STRING;
              }
              if (hint.equalsIgnoreCase(GLYPH)) {
                return DrawMethod.DRAW_GLYPH_VECTOR;
              }
              if (hint.equalsIgnoreCase(NORMAL)) {
                return DrawMethod.DRAW_STRING;
              }
            }
          }
        }
      }
      return DrawMethod.DRAW_STRING;
    }

    protected boolean determineCharPositioning(BoxView boxView) {
      // Positioning is on only for the hint "glyph"; any other hint, or none, leaves it off.
      if (isTextOrReplaced(boxView)) {
        PropertyInterface attribute = boxView.getComputedStyle()
            .getPropertyDeclarationInherited(RO_POSITION_CHARACTERS_PROPERTY);
        if (attribute != null) {
          CSSValueImpl value = attribute.getValue();
          if ((value != null) && value.isString()) {
            String hint = value.getStringValue();
            if (StringToolkit.hasContent(hint)) {
              if (hint.equalsIgnoreCase(GLYPH)) {
                return true;
              }
              if (hint.equalsIgnoreCase(NORMAL)) {
                return false;
              }
            }
          }
        }
      }
      return false;
    }

    private boolean isTextOrReplaced(BoxView boxView) {
      // A null box counts as neither.
      return (boxView != null)
          ? (boxView.isTextBoxSemantic()
             || boxView.isReplacedElement()
             || (boxView.getListItemMarker() != null))
          : false;
    }
  }

}
