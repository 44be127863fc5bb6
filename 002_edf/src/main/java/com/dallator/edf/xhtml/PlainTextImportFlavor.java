/*
 * Imports clipboard plain text into an XHTML document. The constructor registers the text flavors
 * it accepts. createDocument turns the transfer data into a string through a StringLoader created
 * on first use, and a PlainTextToHTMLTransformer builds a document from it. determineRanges then
 * reads that document and spans one range over every child of its body. Both steps report failure
 * by returning true.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.PlainTextToHTMLTransformer;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.awt.StringLoader;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Node;

public class PlainTextImportFlavor extends ImportFlavor {

  private PlainTextToHTMLTransformer transformer = new PlainTextToHTMLTransformer();
  private StringLoader stringLoader;

  public PlainTextImportFlavor(String name, String presentationName) {
    super(name, "text/plain", presentationName, "Inserts the contents of the clipboard into your document as unformatted text.");
    // The flavors cover character forms of text (String, Reader, char array, CharBuffer), UTF-8
    // byte forms (stream, byte array, ByteBuffer) and serialized or JVM-local String objects.
    this.addDataFlavor("text/plain; class=java.lang.String");
    this.addDataFlavor("text/plain; class=java.io.Reader");
    this.addDataFlavor("text/plain; class=\"[C\"");
    this.addDataFlavor("text/plain; class=java.nio.CharBuffer");
    this.addDataFlavor("text/plain; class=java.io.InputStream; charset=UTF-8");
    this.addDataFlavor("text/plain; class=\"[B\"; charset=UTF-8");
    this.addDataFlavor("text/plain; class=java.nio.ByteBuffer; charset=UTF-8");
    this.addDataFlavor("application/x-java-serialized-object; class=java.lang.String");
    this.addDataFlavor("application/x-java-jvm-local-objectref; class=java.lang.String");
  }

  /**
   * Returns true only when something is thrown. A null importParam or a null string leaves the
   * document unset and still returns false. The text is read from importResult; importParam only
   * decides whether the step runs.
   */
  protected boolean createDocument(ImportParam importParam, ImportResult importResult) {
    try {
      if (importParam != null) {
        String data = getStringFromObject(importResult.getTransferData(), importResult.getDataFlavor());
        if (data != null) {
          importResult.setDocument(transformer.transform(data));
        }
      }
    }
    catch (Throwable exc) {
      exc.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * Covers the body from offset 0 of its first child to the maximum offset of its last child. For
   * a body holding a text node and then a p, the single range spans both. Returns true when no
   * body is found or the body has no children.
   */
  protected boolean determineRanges(ImportParam importParam, ImportResult importResult) {
    Node root = XHTMLToolkit.getBody(importResult.getDocument());
    if (root != null) {
      Node start = root.getFirstChild();
      Node end = root.getLastChild();
      if ((start != null) && (end != null)) {
        BoundaryContainer range = new BoundaryContainer();
        range.setStart(start, 0);
        range.setEnd(end, BoundaryPoint.getMaxOffset(end));
        importResult.setRanges(new BoundaryContainer[]{range});
        return false;
      }
    }
    return true;
  }

  /**
   * The loader is built on the first call and reused for every later import by this flavor.
   */
  protected String getStringFromObject(Object data, DataFlavor flavor) {
    if (stringLoader == null) {
      stringLoader = new StringLoader();
    }
    return stringLoader.load(data, flavor);
  }


}
