package com.dallator.edf.xhtml;

import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.awt.StringLoader;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.TransformerException;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.cyberneko.html.HTMLElements;
import org.cyberneko.html.filters.DefaultFilter;
import org.cyberneko.html.filters.NamespaceBinder;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import flavor that parses clipboard HTML into an XHTML document. The range to insert is the
 * part between the StartFragment and EndFragment comments the system clipboard puts around the
 * copied markup, or the whole body when there are no such comments.
 */
public class HTMLImportFlavor extends ImportFlavor {

  /**
   * Comment the system clipboard puts before the copied markup.
   */
  public final static String START_FRAGMENT = "StartFragment"; //$NON-NLS-1$

  /**
   * Comment the system clipboard puts behind the copied markup.
   */
  public final static String END_FRAGMENT = "EndFragment"; //$NON-NLS-1$

  private XMLProcessor processor;
  private StringLoader stringLoader;

  public HTMLImportFlavor(String name, String presentationName) {
    super(name, "text/html", presentationName, "Inserts the contents of the clipboard into your document as formatted HTML."); //$NON-NLS-1$ //$NON-NLS-2$
    this.addDataFlavor("text/html; class=java.lang.String"); //$NON-NLS-1$
    this.addDataFlavor("text/html; class=java.io.Reader"); //$NON-NLS-1$
    this.addDataFlavor("text/html; class=java.io.InputStream; charset=UTF-8"); //$NON-NLS-1$
    this.addDataFlavor("text/html; class=\"[B\"; charset=UTF-8"); //$NON-NLS-1$
  }

  /**
   * Reads the transfer data as a string and parses it. Returns true when an error is thrown,
   * false otherwise (also when there was no text to parse).
   */
  protected boolean createDocument(ImportParam importParam, ImportResult importResult) {
    try {
      String data = getStringFromObject(importResult.getTransferData(), importResult.getDataFlavor());
      if (data != null) {
        XMLSource source = new XMLSource();
        source.setDocument(asXHTML(asDocument(data)));
        XMLContainer container = parseDocument(source, importParam);
        if (container != null) {
          importResult.setDocument(container.getDocument());
        }
      }
    } catch (Throwable exc) {
      exc.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * Markup that is no document (a fragment, as other programs put on the clipboard: "<b>x</b> y")
   * is put into the body of one, so that it can be parsed.
   */
  public static String asDocument(String data) {
    String head = data.trim().toLowerCase();
    if (head.startsWith("<?xml") || head.startsWith("<!doctype") || head.startsWith("<html")) {
      return data;
    }
    return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + data + "</body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Reads the document as HTML, as browsers and office programs write it (unquoted attributes,
   * unclosed elements, names in upper case), and writes it as XHTML, the element names in lower
   * case and the HTML elements in the XHTML namespace, so that it can be parsed.
   */
  static String asXHTML(String html) throws IOException, SAXException {
    DOMParser parser = new DOMParser();
    // a plain document: the parser's default HTML document class builds a skeleton of its own
    parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", "org.apache.xerces.dom.DocumentImpl"); //$NON-NLS-1$ //$NON-NLS-2$
    parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower"); //$NON-NLS-1$ //$NON-NLS-2$
    parser.setFeature("http://cyberneko.org/html/features/insert-namespaces", true); //$NON-NLS-1$
    // HTML elements read as HTML are XHTML's whatever default namespace the source declares (Word's
    // REC-html40; the parser's override-namespaces leaves a default one be); prefixed ones (o:p) keep theirs
    parser.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[] {new DefaultFilter() { //$NON-NLS-1$
      public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {
        super.startElement(inXHTML(element, attributes), attributes, augs);
      }

      public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
        super.emptyElement(inXHTML(element, attributes), attributes, augs);
      }
    }});
    parser.parse(new InputSource(new StringReader(html)));
    return new XMLSerializer().serialize(parser.getDocument().getDocumentElement());
  }

  private static QName inXHTML(QName element, XMLAttributes attributes) {
    if ((element.prefix == null || element.prefix.length() == 0) && HTMLElements.getElement(element.localpart, null) != null) {
      element.uri = NamespaceBinder.XHTML_1_0_URI;
      int index = attributes.getIndex("xmlns"); //$NON-NLS-1$
      if (index >= 0) {
        attributes.setValue(index, element.uri);
      }
    }
    return element;
  }

  /**
   * Parses the markup into an XHTML document, the skeleton (html, head, body) completed.
   */
  protected XMLContainer parseDocument(XMLSource source, ImportParam importParam) throws IOException, SAXException, TransformerException {
    if (processor == null) {
      processor = new XMLProcessor();
      processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
      processor.setCleanup(3);
    }
    return processor.process(source);
  }

  /**
   * The range runs from behind the StartFragment comment to before the EndFragment comment, or
   * covers the body contents. Returns true when the document has no body.
   */
  protected boolean determineRanges(ImportParam importParam, ImportResult importResult) {
    Document document = importResult.getDocument();
    Node body = XHTMLToolkit.getBody(document);
    if (body == null) {
      return true;
    }
    Node start = findComment(body, START_FRAGMENT);
    Node end = start != null ? findComment(body, END_FRAGMENT) : null;
    BoundaryContainer range;
    if (start != null && end != null) {
      // the markers themselves are no content: the range takes their places
      Node startParent = start.getParentNode();
      int startOffset = indexOf(start);
      startParent.removeChild(start);
      Node endParent = end.getParentNode();
      int endOffset = indexOf(end);
      endParent.removeChild(end);
      range = new BoundaryContainer(startParent, startOffset, endParent, endOffset);
    } else {
      range = new BoundaryContainer();
      range.setStart(body, 0);
      range.setEnd(body, BoundaryPoint.getMaxOffset(body));
    }
    importResult.setRanges(new BoundaryContainer[] {range});
    return false;
  }

  private static int indexOf(Node node) {
    int index = 0;
    for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      index++;
    }
    return index;
  }

  /**
   * Returns the first comment below the node whose text (trimmed) is the given marker.
   */
  private static Node findComment(Node node, String marker) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.COMMENT_NODE) {
        if (marker.equals(child.getNodeValue().trim())) {
          return child;
        }
      } else {
        Node found = findComment(child, marker);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  protected String getStringFromObject(Object data, DataFlavor flavor) {
    if (stringLoader == null) {
      stringLoader = new StringLoader();
    }
    return stringLoader.load(data, flavor);
  }

}
