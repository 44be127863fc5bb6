/*
 * Lays out small XHTML documents and checks the resulting box tree: its geometry, caret and hit
 * mapping, relayout after DOM edits, paged output and painted pixels. Most tests go through the
 * layout helpers, which parse the markup, style it with the shared user-agent sheet and initialise
 * a ViewRoot at a given width. The tests then look up boxes by tag name and index through box, or
 * paint into an image. Three tests build their own pipeline with the XHTML transitional sheet of
 * the toolkit instead.
 */
package com.dallator.xml.core.view.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.model.style.StyleMode;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.text.DefaultViewCharSequence;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import com.dallator.canvas.impl2.CanvasContext;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A small XHTML document laid out at a given width: lines of a paragraph, a list, a table, the
 * caret at a text position and the position under a point.
 */
class ViewLayoutTest {

  /**
   * User-agent sheet added to every document the layout helpers build. The numbers asserted below
   * come from it: the 8px body margin gives a 184px paragraph at width 200, and the 10px paragraph
   * margins give the gap between paragraphs. The object's height is taken from its height
   * attribute, which is why the embedded-document test expects 100.
   */
  static final String CSS = "html, body, p, ul, ol, li, table, div { display: block }"
      + " li { display: list-item; margin-left: 30px } table { display: table; border-spacing: 2px }"
      + " tr { display: table-row } td { display: table-cell; padding: 1px } tbody { display: table-row-group }"
      + " body { margin: 8px; font-family: sans-serif; font-size: 12pt } p { margin: 10px 0 }"
      + " b { font-weight: bold } ol { list-style-type: decimal }"
      + " img { -ro-replacedelement: 'com.dallator.xml.formatters.ImageFormatter'; -ro-source: attr(src) }"
      + " canvas { -ro-replacedelement: 'com.dallator.xml.formatters.CanvasFormatter' }"
      + " object { -ro-replacedelement: 'com.dallator.xml.formatters.ObjectFormatter'; -ro-source: attr(data);"
      + " height: AttrByUnit(height) }";

  /**
   * Long enough to wrap into several lines at 200px; the paged test uses only its first 40
   * characters.
   */
  static final String TEXT = "The quick brown fox jumps over the lazy dog and runs on through the wide green field";

  /**
   * Flow (not paged) layout of an XML document.
   */
  static ViewRoot layout(final String body, final int width) throws Exception {
    return layout(body, width, false);
  }

  static ViewRoot layout(final String body, final int width, final boolean paged) throws Exception {
    return layout(body, width, paged, XMLContainer.DOCUMENT_TYPE_XML);
  }

  /**
   * Wraps the body markup in an XHTML html/body pair, parses it as the given document type and
   * styles it with CSS. Layout size and viewport are width by 2000 and are set before init
   * receives the engine.
   */
  static ViewRoot layout(final String body, final int width, final boolean paged, final int documentType)
      throws Exception {
    final XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><body>" + body + "</body></html>");
    final XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(documentType);
    final ValidatingDocument document = processor.process(source).getDocument();
    final StyleEngine engine = new StyleEngine(document);
    final CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
    sheet.setCssText(CSS);
    engine.addUserAgentSheet(sheet);
    // The page sheet gives 300x200 pages with a 10px margin, so content is 280px wide and must end
    // by 190px from the page top.
    if (paged) {
      engine.setMode(StyleMode.PAGED);
      final CSSStyleSheetImpl page = new CSSStyleSheetImpl();
      page.setCssText("@page { size: 300px 200px; margin: 10px }");
      engine.addUserAgentSheet(page);
    }
    final ViewRoot root = new ViewRoot();
    root.setLayoutSize(new Dimension(width, 2000));
    root.setViewport(new Rectangle(0, 0, width, 2000));
    root.init(engine);
    return root;
  }

  /**
   * Returns the box of the index-th element with that tag name, counting in document order.
   */
  static BoxView box(final ViewRoot root, final String name, final int index) {
    final Node node = ((Document) root.getNode()).getElementsByTagName(name).item(index);
    return root.findBoxViewNode(node);
  }

  @Test
  void paragraphListAndTableAtWidth() throws Exception {
    final ViewRoot root = layout("<p>" + TEXT + "</p><ol><li>one</li><li>two</li></ol>"
        + "<table><tr><td>a</td><td>bbbbbbbb</td></tr><tr><td>c</td><td>d</td></tr></table>", 200);

    final BoxView p = box(root, "p", 0);
    final InlineFormatter lines = (InlineFormatter) p.getFormatter();
    // At 200px the text of TEXT cannot fit on fewer than three lines.
    assertTrue(lines.getLines().size() >= 3, "the paragraph wraps at 200px");
    int height = 0;
    for (int i = 0; i < lines.getLines().size(); i++) {
      final LineBox line = (LineBox) lines.getLines().get(i);
      // A line's right edge, taken from the paragraph's left, stays within the layout width.
      assertTrue(line.getAbsPosX2() - p.getX() <= 200, "a line fits the width");
      height += line.getHeight();
    }
    // The paragraph is exactly as high as its stacked lines, since it has no padding or border.
    assertEquals(height, p.getHeight());
    // 200 - 8 - 8 = 184.
    assertEquals(184, p.getWidth(), "200 less the body's margins");

    final BoxView first = box(root, "li", 0);
    final BoxView second = box(root, "li", 1);
    // The next item starts at the previous item's bottom, as list items get no vertical margins.
    assertEquals(first.getY() + first.getHeight(), second.getY(), "list items stack");
    // The decimal list style numbers the second item "2.".
    assertEquals("2.", second.getListItemMarker().getText());

    final BoxView a = box(root, "td", 0);
    final BoxView b = box(root, "td", 1);
    final BoxView c = box(root, "td", 2);
    assertEquals(a.getY(), b.getY(), "cells of a row share their top");
    assertEquals(a.getHeight(), b.getHeight(), "cells of a row are as high as the row");
    // a opens the first row and c the second, so both lie in column 0.
    assertEquals(a.getX(), c.getX(), "cells of a column share their left");
    // "bbbbbbbb" needs more width than "a".
    assertTrue(b.getWidth() > a.getWidth(), "the wider content gets the wider column");
    assertTrue(p.getY() + p.getHeight() <= first.getY());

    // the table as the editor's table tools see it
    final TableData table = box(root, "table", 0).getTableData();
    // Two rows of two cells give a 2x2 matrix with row indexes 0 to 1.
    assertEquals(2, table.getMatrix().getColumnCount());
    assertEquals(2, table.getRowCount());
    assertEquals(0, table.getFirstRowIndex());
    assertEquals(1, table.getLastRowIndex());
    assertEquals(b, table.getRowCellsList(0).get(1));
    // One pixel inside b's left edge lies in b's column, number 1.
    assertEquals(1, table.getColumnForPosition(b.getX() + 1).getColumnNumber());
    // The row found for a point is the row box, which is the parent of the cell box c.
    assertEquals(c.getParent(), table.getRowForPosition(c.getY() + 1));
    // Selecting column 1 through itself yields one boundary container per row; the child at the
    // start offset of the first one is the node of cell b.
    final BoundaryContainer[] column = root.getCaretToolkit().getColumnSelection(table,
        table.getMatrix().getColumn(1), table.getMatrix().getColumn(1));
    assertEquals(2, column.length);
    assertEquals(b.getNode(), column[0].getStartContainer().getChildNodes().item(column[0].getStartOffset()));
  }

  @Test
  void footerGroupWrittenFirstIsLaidOutBelowTheBody() throws Exception {
    // The footer group is written before the body, but its cell "f" (td 0) must end up below cell
    // "b" (td 1).
    final ViewRoot root = layout("<table><tfoot style='display: table-footer-group'><tr><td>f</td></tr></tfoot>"
        + "<tbody><tr><td>b</td></tr></tbody></table>", 200);
    assertTrue(box(root, "td", 0).getY() > box(root, "td", 1).getY(), "the footer row comes last");
  }

  @Test
  void caretOfATextPositionAndPositionUnderAPoint() throws Exception {
    final ViewRoot root = layout("<p>Hello <b>bold</b> world</p>", 400);
    final Node hello = ((Document) root.getNode()).getElementsByTagName("p").item(0).getFirstChild();
    final DefaultViewCharSequence text = (DefaultViewCharSequence) root.getViewCharSequence();
    // The view's character sequence joins the paragraph's text across the inline b element.
    assertEquals("Hello bold world", text.toString());

    // Offset 3 in "Hello " falls after "Hel"; it is turned into an index of the character sequence
    // and back into a caret.
    final int index = text.getFirstIndexForBoundaryPoint(new BoundaryPoint(hello, 3));
    final BoxViewBoundary caret = root.getCaretForIndex(index);
    assertNotNull(caret);
    assertEquals(hello, caret.getContainer());
    assertEquals(3, caret.getOffset());
    final BoxView helloBox = root.findBoxViewNode(hello);
    final int width = helloBox.getFormatter().getStringWidth("Hel");
    // The caret's x, measured from the text box, is the width of "Hel" within one pixel of
    // rounding.
    assertTrue(Math.abs(caret.getLocation().x - helloBox.getX() - width) <= 1, "caret after three letters");
    assertTrue(caret.getAscent() + caret.getDescent() > 0);
    // The caret's location is its top; its position lies one ascent lower, on the baseline.
    assertEquals(caret.getLocation().y + caret.getAscent(), caret.getPosition().y, "the caret's point is on the baseline");

    // A point just right of and below the caret's top maps back to the same text offset.
    final BoxViewBoundary hit = root.getBoxViewBoundary(caret.getLocation().x + 1, caret.getLocation().y + 2);
    assertEquals(hello, hit.getContainer());
    assertEquals(3, hit.getOffset());

    final List boxes = root.findBoxViewNodes(((Document) root.getNode()).getElementsByTagName("b").item(0));
    assertNotNull(boxes);
    final BoxView bold = (BoxView) boxes.get(0);
    // One pixel inside the bold box's right edge is still inside the bold element's text node.
    final BoxViewBoundary inBold = root.getBoxViewBoundary(bold.getX() + bold.getWidth() - 1, bold.getY() + 2);
    assertEquals(bold.getNode().getFirstChild(), inBold.getContainer());

    final BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    root.paint(g);
    g.dispose();
    boolean dark = false;
    // Searches the top-left 100x60 area for any pixel whose blue byte is below 0x40.
    for (int x = 0; x < 100 && !dark; x++) {
      for (int y = 0; y < 60 && !dark; y++) {
        dark = (image.getRGB(x, y) & 0xff) < 0x40;
      }
    }
    assertTrue(dark, "the text is painted");
  }

  @Test
  void editsOfTheDocumentAreLaidOutAgain() throws Exception {
    final ViewRoot root = layout("<p>Hello <b>bold</b> world</p>", 200);
    final Document document = (Document) root.getNode();
    final Text hello = (Text) document.getElementsByTagName("p").item(0).getFirstChild();
    // "Hello bold world" fits on one line at 200px.
    assertEquals(1, lineCount(box(root, "p", 0)));

    // Lengthens the first text node and appends a new paragraph; one validate lays out both edits.
    hello.insertData(0, TEXT + " ");
    final Element added = document.createElementNS("http://www.w3.org/1999/xhtml", "p");
    added.appendChild(document.createTextNode("new paragraph"));
    document.getElementsByTagName("body").item(0).appendChild(added);
    root.validate();

    assertTrue(lineCount(box(root, "p", 0)) >= 3, "the longer paragraph wraps");
    // The character sequence separates the two paragraphs' text with a newline.
    assertEquals(TEXT + " Hello bold world\nnew paragraph", root.getViewCharSequence().toString());
    final BoxView first = box(root, "p", 0);
    final BoxView second = box(root, "p", 1);
    // The 10px bottom margin of the first paragraph and the 10px top margin of the second give a
    // single 10px gap.
    assertEquals(first.getY() + first.getHeight() + 10, second.getY(), "the new paragraph follows");

    // a text emptied by a deletion is hit and painted without text to measure
    hello.deleteData(0, hello.getLength());
    root.validate();
    final BoxView emptied = root.findBoxViewNode(hello);
    assertNotNull(root.getBoxViewBoundary(0, emptied.getY() + 2));
    paint(root);
  }

  @Test
  void insertedListItemsAndImagesGetTheirStyle(@TempDir final File folder) throws Exception {
    // A 40x30 PNG in the test's temporary folder, used as the src of the inserted image.
    final File file = new File(folder, "red.png");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
    final ViewRoot root = layout("<ol><li>one</li><li>two</li></ol><p>x</p>", 300);
    final Document document = (Document) root.getNode();
    final Element item = document.createElementNS("http://www.w3.org/1999/xhtml", "li");
    item.appendChild(document.createTextNode("zero"));
    final Node list = document.getElementsByTagName("ol").item(0);
    // The new item goes before the first one, so the existing items move to indexes 1 and 2.
    list.insertBefore(item, list.getFirstChild());
    final Element img = document.createElementNS("http://www.w3.org/1999/xhtml", "img");
    img.setAttribute("src", file.toURI().toString());
    document.getElementsByTagName("p").item(0).appendChild(img);
    root.validate();

    // After validate the markers are renumbered: the new item is "1." and the former second item
    // is now "3.".
    assertEquals("1.", box(root, "li", 0).getListItemMarker().getText(), "the new item is numbered");
    assertEquals("3.", box(root, "li", 2).getListItemMarker().getText(), "the items after it count on");
    // The inserted image takes the 40px width of the PNG.
    assertEquals(40, box(root, "img", 0).getWidth(), "the inserted image is loaded");
  }

  /**
   * Only valid for a block whose formatter is an InlineFormatter, since it casts to one.
   */
  static int lineCount(final BoxView block) {
    return ((InlineFormatter) block.getFormatter()).getLines().size();
  }

  @Test
  void pagedMediaCutsPages() throws Exception {
    // Five paragraphs of 40 characters each, more than one 200px page holds.
    final StringBuilder body = new StringBuilder();
    for (int i = 0; i < 5; i++) {
      body.append("<p>").append(TEXT.substring(0, 40)).append("</p>");
    }
    final ViewRoot root = layout(body.toString(), 300, true);
    int pages = 0;
    // Each child of the root is a page box, in page order.
    for (BoxView page = root.getFirstChild(); page != null; page = page.getNextSibling()) {
      assertTrue(page.isPageBox());
      assertEquals(300, page.getWidth());
      assertEquals(200, page.getHeight());
      final BoxView html = ((PageBox) page).getRootBox();
      // Page margin 10 gives x offset 10, width 300 - 20 = 280 and a bottom limit of 200 - 10 =
      // 190.
      assertEquals(10, html.getX() - page.getX(), "the page margin");
      assertEquals(280, html.getWidth());
      assertTrue(html.getY() + html.getHeight() <= page.getY() + 190, "the content fits the page");
      pages++;
    }
    assertTrue(pages >= 2, "five paragraphs need more than one page");
    // All five paragraphs still exist and the last one has a box, so the page cut drops no
    // content.
    assertEquals(5, ((Document) root.getNode()).getElementsByTagName("p").getLength());
    assertNotNull(box(root, "p", 4));
  }

  @Test
  void imagesCanvasAndBorderSidesArePainted(@TempDir final File folder) throws Exception {
    // A solid red 40x30 image for the img element.
    final BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    final Graphics2D rg = red.createGraphics();
    rg.setColor(Color.red);
    rg.fillRect(0, 0, 40, 30);
    rg.dispose();
    final File file = new File(folder, "red.png");
    ImageIO.write(red, "png", file);
    // The div has a 4px solid border: red top, right and bottom, blue left.
    final ViewRoot root = layout("<p>Text <img src='" + file.toURI() + "'/></p><p><canvas width='50' height='20'/></p>"
        + "<div style='width: 20px; height: 20px; border-style: solid; border-width: 4px;"
        + " border-color: #ff0000 #ff0000 #ff0000 #0000ff'/>", 300, false, XMLContainer.DOCUMENT_TYPE_XHTML);
    final BoxView img = box(root, "img", 0);
    assertEquals(40, img.getWidth(), "the image's own size");
    final BoxView canvas = box(root, "canvas", 0);
    assertEquals(50, canvas.getWidth(), "the canvas size");
    // A one-element array so the anonymous listener can count repaint calls.
    final int[] repaints = {0};
    root.addRepaintListener(new ViewRootEventListener() {
      public void onLayoutChanged() {
      }

      public void onRepaintRegion(final Rectangle region) {
        repaints[0]++;
      }
    });
    // Filling the whole 50x20 canvas green through its 2d context is expected to fire at least one
    // repaint region.
    final CanvasContext context = (CanvasContext) ((HTMLCanvasElementImpl) canvas.getNode()).getContext("2d");
    context.setFillStyle("#00ff00");
    context.fillRect(0, 0, 50, 20);
    assertTrue(repaints[0] > 0, "a drawing repaints the canvas box");

    final BoxView div = box(root, "div", 0);
    // The pixel at the div's left edge, 3px down, lies inside the 4px top-left corner below the
    // diagonal, so by default it belongs to the blue left side.
    assertEquals(0x0000ff, paint(root).getRGB(div.getX(), div.getY() + 3) & 0xffffff, "the left side meets the top on the diagonal");
    // With split rectangles the top side covers the whole corner, so the same pixel turns red.
    root.getShapeFactory().setSplitRectangles(true);
    final BufferedImage image = paint(root);
    assertEquals(0xff0000, image.getRGB(div.getX(), div.getY() + 3) & 0xffffff, "split: the top side spans the corner");
    assertEquals(0xff0000, image.getRGB(img.getX() + 5, img.getY() + 5) & 0xffffff, "the image");
    assertEquals(0x00ff00, image.getRGB(canvas.getX() + 5, canvas.getY() + 5) & 0xffffff, "the canvas bitmap");
  }

  @Test
  void formControlsOfTheUserAgentSheetArePainted() throws Exception {
    // Builds its own pipeline: the toolkit's XHTML transitional sheet instead of CSS, and an
    // XHTMLModule set as a property before init, at 300x200.
    final XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><body><form><p><input type='text' value='abc'/>"
        + " <button>Go</button></p></form></body></html>");
    final XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    final ValidatingDocument document = processor.process(source).getDocument();
    final StyleEngine engine = new StyleEngine(document);
    engine.addUserAgentSheet(XHTMLToolkit.getXHTMLTransitionalStyleSheet());
    final ViewRoot root = new ViewRoot();
    root.setProperty("com.dallator.xml.xhtml.xhtmlModule", new XHTMLModule(true));
    root.setLayoutSize(new Dimension(300, 200));
    root.setViewport(new Rectangle(0, 0, 300, 200));
    root.init(engine);

    final BoxView input = box(root, "input", 0);
    assertTrue(input.getFormatter() instanceof FormElementFormatter, "the control's formatter");
    assertTrue(input.getWidth() > 0 && box(root, "button", 0).getWidth() > 0, "the controls take their size");
    final BufferedImage image = paint(root);
    boolean dark = false;
    // Scans across the field's vertical middle, 4px in from each side, for a pixel whose blue byte
    // is below 0x60.
    for (int x = input.getX() + 4; x < input.getX() + input.getWidth() - 4 && !dark; x++) {
      dark = (image.getRGB(x, input.getY() + input.getHeight() / 2) & 0xff) < 0x60;
    }
    assertTrue(dark, "the field's text is painted");
  }

  @Test
  void crossReferencesShowTheirTargetText() throws Exception {
    final XMLSource source = new XMLSource();
    // The heading text has two spaces; the second reference points to an id that does not exist.
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml' xmlns:ro='http://www.vendor.example/review'><body>"
        + "<h1 id='h'>The  Title</h1><p>See <ro:crossref href='#h'/> and <ro:crossref href='#gone'/></p></body></html>");
    final XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    final ValidatingDocument document = processor.process(source).getDocument();
    final StyleEngine engine = new StyleEngine(document);
    engine.addUserAgentSheet(XHTMLToolkit.getXHTMLTransitionalStyleSheet());
    // The cross-reference rules are loaded from the classpath and parsed as an extra user-agent
    // sheet.
    engine.addUserAgentSheet((CSSStyleSheetImpl) new com.dallator.css.parser.CSSOMParser().parseStyleSheet(
        new org.w3c.css.sac.InputSource(getClass().getResource("/com/dallator/edf/baseeditor/templates/crossReferences.css").toString())));
    final ViewRoot root = new ViewRoot();
    // The text shown for an unresolved target is set to "?" before init.
    root.getTargetTextErrorString().setValue("?");
    root.setLayoutSize(new Dimension(300, 200));
    root.setViewport(new Rectangle(0, 0, 300, 200));
    root.init(engine);

    final NodeList references = document.getElementsByTagNameNS("http://www.vendor.example/review", "crossref");
    // The first reference shows the heading's text with its two spaces collapsed to one.
    assertEquals("The Title", ((TextFormatter) root.findBoxViewNode(references.item(0)).getFirstChild().getFormatter()).getText());
    assertEquals("?", ((TextFormatter) root.findBoxViewNode(references.item(1)).getFirstChild().getFormatter()).getText());
  }

  @Test
  void objectShowsTheEmbeddedDocument(@TempDir final File folder) throws Exception {
    final File inner = new File(folder, "inner.xhtml");
    // The embedded document, written as UTF-8 in the temporary folder.
    java.nio.file.Files.write(inner.toPath(), ("<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Inner text</p>"
        + "</body></html>").getBytes("UTF-8"));
    // The height attribute of 100 reaches the box through the object rule's AttrByUnit(height).
    final ViewRoot root = layout("<p>Outer</p><object type='text/html' data='" + inner.toURI() + "' height='100'/>", 300, false,
        XMLContainer.DOCUMENT_TYPE_XHTML);
    final BoxView object = box(root, "object", 0);
    // The object's formatter holds a replaced element with its own ViewRoot, whose character
    // sequence is the embedded document's text.
    final ViewRoot nested = ((com.dallator.xml.replacedElements.InnerXHTMLReplacedElement) ((DefaultBoxFormatter) object
        .getFormatter()).getReplacedElement()).getInnerViewRoot();
    assertEquals("Inner text", nested.getViewCharSequence().toString(), "the object's own document");
    assertEquals(100, object.getHeight());
  }

  /**
   * Paints the whole root into a fresh 300x200 RGB image; the fixed size is the area of the paged
   * and 300px tests.
   */
  static BufferedImage paint(final ViewRoot root) {
    final BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    root.paint(g);
    g.dispose();
    return image;
  }
}
