/*
 * Parses a small XHTML document and moves parts of it through clipboards. In an editor, a caret
 * selection is copied and pasted into another paragraph; outside the editor, ranges are exported
 * as HTML and imported back through the handlers. The last test checks that an import filter
 * returning true yields no result and that an export with no ranges yields none.
 */
package com.dallator.edf.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.xhtml.HTMLExportFlavor;
import com.dallator.edf.xhtml.HTMLImportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Fragments of an XHTML document go to a clipboard through the export handler and come back
 * through the import handler: in the editor by copy and paste, and as markup.
 */
class ClipboardTransferTest {

  /**
   * Two paragraphs: "Hello bold world", with one bold word, and "Second", which the copy test
   * pastes into.
   */
  private static final String DOCUMENT = "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head>"
      + "<body><p>Hello <b>bold</b> world</p><p>Second</p></body></html>";

  /**
   * Each call parses afresh, so every test gets a DOM of its own.
   */
  private static XMLContainer parse() throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument(DOCUMENT);
    XMLProcessor processor = new XMLProcessor();
    processor.setCleanup(3);
    return processor.process(source);
  }

  @Test
  void fragmentCopiedInTheEditorAndPastedBack() throws Throwable {
    // Swing components are built and used only on the event dispatch thread. Checked exceptions
    // are wrapped so they can leave the Runnable, and the cause of the InvocationTargetException
    // is rethrown so a failed assertion is reported as itself.
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          copyAndPaste();
        } catch (Exception ex) {
          throw new IllegalStateException(ex);
        }
      });
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  /**
   * Runs on the event dispatch thread, where the editor's timers run too.
   */
  private void copyAndPaste() throws Exception {
    JXMLComponent component = new JXMLComponent();
    component.setEditorKit(new XHTMLEditorKit());
    component.setSize(600, 800);
    component.init(parse());
    Caret caret = component.getCaret();
    // Offsets 0 to 10 cover "Hello " (6 characters) and "bold" (4 characters), crossing into the b
    // element.
    caret.select(0, 10);

    Clipboard clipboard = new Clipboard("test");
    component.getTransferHandler().exportToClipboard(component, clipboard, TransferHandler.COPY);
    // The plain text flavor carries only the characters, without the b markup.
    assertEquals("Hello bold", clipboard.getData(new DataFlavor("text/plain; class=java.lang.String")));

    Node second = component.getDocument().getElementsByTagName("p").item(1);
    caret.move(second.getFirstChild(), 0);
    component.paste(clipboard);
    assertEquals("Hello boldSecond", second.getTextContent());
    // The expected index counts the 16 characters of the first paragraph, plus one for the
    // paragraph break, plus the 10 pasted characters: 27.
    assertEquals("Hello bold world\nHello boldSecond".indexOf("Second"), caret.getDotIndex(),
        "the caret stands behind the pasted fragment");
  }

  @Test
  void htmlOfTheRangesComesBackWithItsMarkup() throws Exception {
    Document document = parse().getDocument();
    Node paragraph = document.getElementsByTagName("p").item(0);
    // The range runs from the start of "Hello " to offset 1 of " world", so it ends right after
    // the blank that follows the b element.
    BoundaryContainer range = new BoundaryContainer(paragraph.getFirstChild(), 0, paragraph.getLastChild(), 1);
    DefaultExportHandler exportHandler = new DefaultExportHandler();
    // The export handler has only the HTML export flavor, so the clipboard offers the range as
    // text/html.
    exportHandler.addExportFlavor(new HTMLExportFlavor("html", "text/html; class=java.lang.String", "HTML"));
    ExportParam exportParam = new ExportParam();
    exportParam.setDocument(document);
    exportParam.setRanges(new BoundaryContainer[] {range});
    Clipboard clipboard = new Clipboard("test");
    clipboard.setContents(exportHandler.exportData(exportParam), null);

    DefaultImportHandler importHandler = new DefaultImportHandler();
    importHandler.addImportFlavor(new HTMLImportFlavor("html", "HTML"));
    importHandler.addImportFlavor(new PlainTextImportFlavor("text", "Plain Text"));
    ImportParam importParam = new ImportParam();
    importParam.setTransferable(clipboard.getContents(null));
    // Both the HTML and the plain text flavor could read the clipboard; the subtype check shows
    // that the HTML flavor was used.
    ImportResult result = importHandler.importData(importParam);
    assertNotNull(result);
    assertEquals("html", result.getDataFlavor().getSubType());
    // prepare runs before the ranges are read. The extractor then clones only the fragment
    // content, which is serialized without an XML declaration.
    result.prepare();
    RangeExtractor extractor = new RangeExtractor();
    extractor.setFragmentOnly(true);
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    String pasted = serializer.serialize(extractor.cloneContents(result.getRanges()));
    assertTrue(pasted.contains("Hello <b") && pasted.contains(">bold</b> ") && !pasted.contains("Second"), pasted);
  }

  @Test
  void filterCancelsTheImportAndEmptyRangesExportNothing() throws Exception {
    HTMLImportFlavor flavor = new HTMLImportFlavor("html", "HTML");
    // The filter ignores its arguments and returns true for every import.
    flavor.addImportFilter((param, importResult) -> true);
    DefaultImportHandler handler = new DefaultImportHandler();
    handler.addImportFlavor(flavor);
    DefaultExportHandler.TransferableImpl transferable = new DefaultExportHandler.TransferableImpl();
    transferable.addFlavor(new DefaultExportHandler.DataFlavorImpl("text/html; class=java.lang.String", "HTML", DOCUMENT));
    ImportParam param = new ImportParam();
    param.setTransferable(transferable);
    assertNull(handler.importData(param), "a filter returning true stops the import");

    // An ExportParam with neither a document nor ranges set.
    assertNull(new DefaultExportHandler().exportData(new ExportParam()));
  }
}
