/*
 * Feeds an HTML string to an import flavor through a Transferable and serializes the first range
 * of the result. The tests compare that serialization with the markup expected in three cases:
 * with comment markers only what lies between them, without markers the children of the body, and
 * for Word output what the extended flavor keeps.
 */
package com.dallator.edf.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.baseeditor.importer.HTMLImportFlavorExt;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import org.junit.jupiter.api.Test;

/**
 * Clipboard HTML imported: the part between the StartFragment and EndFragment comments, else the
 * body.
 */
class HTMLImportFlavorTest {

  private static String imported(String html) throws Exception {
    return imported(new HTMLImportFlavor(XHTMLEditorKit.HTML_IMPORT_FLAVOR, "HTML"), html);
  }

  /**
   * The Transferable lists and accepts only the one text/html String flavor, yet returns the same
   * string for any flavor asked.
   */
  private static String imported(ImportFlavor importFlavor, String html) throws Exception {
    final DataFlavor flavor = new DataFlavor("text/html; class=java.lang.String");
    Transferable transferable = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {flavor};
      }

      public boolean isDataFlavorSupported(DataFlavor other) {
        return flavor.equals(other);
      }

      public Object getTransferData(DataFlavor other) {
        return html;
      }
    };
    ImportParam param = new ImportParam();
    // A fresh fixture with one paragraph gives the import a component to work for.
    param.setComponent(new XHTMLFixture("<p>x</p>").component);
    param.setTransferable(transferable);
    ImportResult result = importFlavor.transformTransferData(param);
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    // Only the first range is serialized. Stripping the XHTML namespace declaration from every
    // element lets the expected strings stay bare.
    return serializer.serialize(result.getRanges()[0].cloneContents()).replaceAll(" xmlns=\"http://www.w3.org/1999/xhtml\"", "");
  }

  @Test
  void fragmentBetweenTheMarkersIsImported() throws Exception {
    // The paragraphs before and after the markers are dropped.
    assertEquals("<p>Hello <b>bold</b></p>",
        imported("<html><body><p>before</p><!--StartFragment--><p>Hello <b>bold</b></p><!--EndFragment--><p>after</p></body></html>"));
  }

  @Test
  void withoutMarkersTheBodyIsImported() throws Exception {
    assertEquals("<p>One</p><p>Two</p>", imported("<html><body><p>One</p><p>Two</p></body></html>"));
  }

  /**
   * Word's HTML is no XML (unquoted attributes, unclosed paragraphs) and declares a namespace of its
   * own: read as HTML (in XHTML's), the Word filter drops its office markup (o:p, mso- properties)
   * and keeps paragraphs and bold.
   */
  @Test
  void officeHtmlGoesThroughTheWordFilter() throws Exception {
    // The unquoted class values come back quoted and the o:p elements vanish. The mso- property is
    // dropped from the style, and color:red is rewritten as "color: red".
    assertEquals("<p class=\"MsoNormal\">One</p><p class=\"MsoNormal\"><span style=\"color: red\">Two</span> <b>bold</b></p>",
        imported(new HTMLImportFlavorExt(XHTMLEditorKit.HTML_IMPORT_FLAVOR, "HTML"),
            "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns=\"http://www.w3.org/TR/REC-html40\"><body><!--StartFragment--><p class=MsoNormal>One<o:p></o:p>"
            + "<p class=MsoNormal><span style='color:red;mso-bidi-font-size:11pt'>Two</span> <b>bold</b><o:p></o:p><!--EndFragment--></body></html>"));
  }
}
