package com.dallator.edf.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.xhtml.HTMLExportFlavor;
import com.dallator.edf.xhtml.HTMLImportFlavor;
import com.dallator.edf.xhtml.PlainTextExportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A fragment of an XHTML document goes to a clipboard through the export handler and comes back
 * through the import handler as a document range with the same markup.
 */
class ClipboardTransferTest {

  private static Document parse(String body) throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><body>" + body + "</body></html>");
    XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XML);
    return processor.process(source).getDocument();
  }

  private static DefaultImportHandler importHandler() {
    DefaultImportHandler handler = new DefaultImportHandler();
    handler.addImportFlavor(new HTMLImportFlavor("html", "HTML"));
    handler.addImportFlavor(new PlainTextImportFlavor("text", "Plain Text"));
    return handler;
  }

  private static ImportResult paste(Transferable transferable) {
    ImportParam param = new ImportParam();
    param.setTransferable(transferable);
    return importHandler().importData(param);
  }

  private static String markup(ImportResult result) {
    result.prepare();
    RangeExtractor extractor = new RangeExtractor();
    extractor.setFragmentOnly(true);
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    return serializer.serialize(extractor.cloneContents(result.getRanges()));
  }

  @Test
  void fragmentCopiedToClipboardAndPastedBack() throws Exception {
    Document document = parse("<p>Hello <b>bold</b> world</p><p>second</p>");
    Node paragraph = document.getElementsByTagName("p").item(0);
    Node hello = paragraph.getFirstChild();
    Node world = paragraph.getLastChild();
    BoundaryContainer range = new BoundaryContainer(hello, 0, world, 1);

    DefaultExportHandler exportHandler = new DefaultExportHandler();
    exportHandler.addExportFlavor(new HTMLExportFlavor("html", "text/html; class=java.lang.String", "HTML"));
    exportHandler.addExportFlavor(new PlainTextExportFlavor("text"));
    ExportParam exportParam = new ExportParam();
    exportParam.setDocument(document);
    exportParam.setRanges(new BoundaryContainer[] {range});

    Clipboard clipboard = new Clipboard("test");
    clipboard.setContents(exportHandler.exportData(exportParam), null);
    Transferable contents = clipboard.getContents(null);
    assertEquals("Hello bold ", contents.getTransferData(new DataFlavor("text/plain; class=java.lang.String")));

    ImportResult result = paste(contents);
    assertNotNull(result);
    assertEquals("text/html", result.getDataFlavor().getPrimaryType() + "/" + result.getDataFlavor().getSubType());
    String pasted = markup(result);
    assertTrue(pasted.contains("Hello <b"), pasted);
    assertTrue(pasted.contains(">bold</b> "), pasted);
    assertTrue(!pasted.contains("second"), pasted);
  }

  @Test
  void plainStringIsImportedAsText() throws Exception {
    ImportResult result = paste(new StringSelection("one line"));
    assertNotNull(result);
    assertEquals(String.class, result.getDataFlavor().getRepresentationClass());
    assertTrue(markup(result).contains("one line"));
  }

  @Test
  void filterCancelsImportAndNothingExportsWithoutRanges() throws Exception {
    DefaultImportHandler handler = new DefaultImportHandler();
    HTMLImportFlavor flavor = new HTMLImportFlavor("html", "HTML");
    flavor.addImportFilter((param, importResult) -> true);
    handler.addImportFlavor(flavor);
    ImportParam param = new ImportParam();
    DefaultExportHandler.TransferableImpl transferable = new DefaultExportHandler.TransferableImpl();
    transferable.addFlavor(new DefaultExportHandler.DataFlavorImpl("text/html; class=java.lang.String", "HTML", "<p>x</p>"));
    param.setTransferable(transferable);
    assertNull(handler.importData(param), "a filter returning true stops the import");

    assertNull(new DefaultExportHandler().exportData(new ExportParam()));
  }
}
