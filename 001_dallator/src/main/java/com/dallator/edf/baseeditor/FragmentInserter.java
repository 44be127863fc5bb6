package com.dallator.edf.baseeditor;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.xml.sax.SAXException;

/**
 * Inserts an XML fragment into the current editor content.
 */
public class FragmentInserter {

  private XMLEditorKit editorKit;
  private String encoding;
  private boolean merge;
  private BoundaryContainer range;

  public FragmentInserter(XMLEditorKit editorKit) {
    this.encoding = null;
    this.merge = false;
    this.range = null;
    this.editorKit = editorKit;
  }

  /**
   * Sets the encoding to be used when inserting the given fragment.
   * @param encoding the encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Sets an alternative range for insertion.
   * @param range the range
   */
  public void setRange(BoundaryContainer range) {
    this.range = range;
  }

  /**
   * Sets the merge mode used when inserting at the caret.
   * @param merge true, if merge mode is set, false otherwise
   */
  public void setMerge(boolean merge) {
    this.merge = merge;
  }

  /**
   * Inserts the given XML fragment into the current editor content.
   * @param text the XML fragment text
   * @param systemId the base URL of the fragment as a string
   */
  public void insertFragment(String text, String systemId) {
    // An empty fragment inserts nothing, and a null text throws a NullPointerException.
    PSVIDocumentImplExt document = editorKit.getDocument();
    if (text.length() > 0) {
      Document doc = (Document)parseWithStyles(text, systemId, document);
      if (doc == null) {
        return;
      }
      // The namespace is aligned before import so the imported nodes match the live document.
      Node converted = convertNamespace(doc, document); // make the output document fit into the current document
      Node node = document.importNode(converted, true);
      node = extractBody(node, document);
      // With a range, a replaced element's contents are swapped directly, a head element is
      // emptied and refilled, and anything else goes through Replacement. With no range, the
      // fragment is inserted at the caret.
      if (range != null) {
        Node fragmentNode = RangeToolkit.getNodeContentFragmentNode(range);
        if (editorKit.isReplacedElement(fragmentNode)) {
          replaceRangeContents(node);
        } else if (fragmentNode.getNodeName().equals("head")) {
          // replace <head> contents
          DOMToolkit.removeAllChildren(fragmentNode);
          DOMToolkit.insertChild(fragmentNode, 0, node);
        } else {
          replaceSelection(node);
        }
      } else {
        insertAtCaret(node);
      }
    }
  }

  /**
   * Extracts the contents of the <code>body</code>, <code>html</code> or <code>head</code>
   * child of the node given, if such an element exists. Otherwise, the node itself is returned.
   * @param node the source node
   * @param document used as the factory for the resulting node
   * @return the extracted node
   */
  private Node extractBody(Node node, Document document) {
    BoundaryContainer range = new BoundaryContainer(document);
    // Only direct children are searched. Body wins over html, and html wins over head. The first
    // match's contents are cloned, not the element itself.
    Node body = DOMToolkit.getChildByName(node, "body", false);
    if (body != null) {
      node = cloneRange(range, body);
    } else {
      Node html = DOMToolkit.getChildByName(node, "html", false);
      if (html != null) {
        node = cloneRange(range, html);
      } else {
        Node head = DOMToolkit.getChildByName(node, "head", false);
        if (head != null) {
          node = cloneRange(range, head);
        }
      }
    }
    return node;
  }

  private Node cloneRange(BoundaryContainer range, Node node) {
    range.selectNodeContents(node);
    RangeExtractor rangeExtractor = new RangeExtractor();
    rangeExtractor.setFragmentOnly(true); // ignore contextual nodes
    return rangeExtractor.cloneContents(range);
  }

  /**
   * Converts the namespace of the <code>source</code> document element,
   * using the namespace of the given document's root element, or XHTML if it has none.
   * @param source the source document
   * @param document the document
   * @return the converted node
   */
  private Node convertNamespace(Document source, Node document) {
    String sourceNamespace = null;
    Node target = document instanceof Document ? ((Document) document).getDocumentElement() : document;
    if (target != null && target.getNamespaceURI() != null) {
      sourceNamespace = target.getNamespaceURI();
    } else {
      // Falls back to XHTML when the target node has no namespace.
      sourceNamespace = "http://www.w3.org/1999/xhtml";
    }
    // The last argument is passed as true.
    return DOMToolkit.changeNamespace(source.getDocumentElement(), sourceNamespace, source.getNamespaceURI(), true);
  }

  /**
   * Parses the given text with the style sheets given by <code>document</code>.
   * @param text the text
   * @param systemId the document base URL as a string
   * @return the parsed document
   */
  private PSVIDocumentImplExt parseWithStyles(String text, String systemId, PSVIDocumentImplExt document) {
    //Run the input through the parser
    XMLSource source=new XMLSource();
    source.setDocument(text);
    source.setSystemId(systemId);
    if (encoding != null) {
      source.setEncoding(encoding);
    }
    XMLProcessor processor=new XMLProcessor();
    processor.setCleanup(2);
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    PSVIDocumentImplExt parsed = null;
    try {
      // When parsing fails, the error is printed and null is returned: nothing is inserted.
      parsed = processor.process(source).getDocument();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (TransformerException e) {
      e.printStackTrace();
    }
    if (parsed == null) {
      return null;
    }

    // Copy the user agent and user style sheets from the editor kit
    CSSStyledDocument styledSourceDocument = editorKit.getStyledDocument();
    CSSStyledDocument target = new StyleEngine((ValidatingDocument) parsed);
    StyleSheetList userAgentStylesheets = styledSourceDocument.getUserAgentStylesheets();
    for (int s = 0; s < userAgentStylesheets.getLength(); s++) {
      target.addUserAgentStyleSheet((CSSStyleSheetImpl)userAgentStylesheets.item(s));
    }
    StyleSheetList userImportantStylesheets = styledSourceDocument.getUserImportantStylesheets();
    for (int s = 0; s < userImportantStylesheets.getLength(); s++) {
      target.addUserImportantStyleSheet((CSSStyleSheetImpl)userImportantStylesheets.item(s));
    }
    StyleSheetList userStyleSheets = styledSourceDocument.getUserStylesheets();
    for (int s = 0; s < userStyleSheets.getLength(); s++) {
      target.addUserStyleSheet((CSSStyleSheetImpl)userStyleSheets.item(s));
    }

    StyleSheetList styleSheets = document.getStyleSheets();
    for (int s = 0; s < styleSheets.getLength(); s++) {
      parsed.addStyleSheet((CSSStyleSheetImpl)styleSheets.item(s));
    }

    CSSStyleSheetImpl xhtmlTransitionalStyleSheet;
    try {
      xhtmlTransitionalStyleSheet = XHTMLToolkit.getXHTMLTransitionalStyleSheet();
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }
    // The XHTML transitional sheet is added after the copied user agent sheets. Failing to load it
    // is rethrown as a RuntimeException and aborts the insertion.
    target.addUserAgentStyleSheet(xhtmlTransitionalStyleSheet);
    DocumentFilter filter = new DocumentFilter();
    filter.setStandardNodeConversionEnabled(false);
    filter.filterIncoming(parsed, target);

    return parsed;
  }

  /**
   * Replaces range contents with the <code>node</code> given.
   * @param node the node to replace range contents
   */
  private void replaceRangeContents(Node node) {
    // The range is emptied first so the node takes the place of the old contents.
    range.deleteContents();
    range.insertNode(node);
  }

  /**
   * Replaces the current selection with the <code>node</code> given.
   * @param node the node to be inserted into the selection
   */
  private void replaceSelection(Node node) {
    Replacement replacement = new Replacement(editorKit);
    replacement.setNode(node);
    replacement.setRange(range);
    replacement.perform();
  }

  /**
   * Inserts the <code>node</code> given at the current caret position.
   * @param node the node to be inserted
   */
  private void insertAtCaret(Node node) {
    Insertion insertion = new Insertion(editorKit);
    insertion.setNode(node);
    // Merge mode only affects insertion at the caret, not replacement of a range.
    insertion.setMerge(merge);
    insertion.perform();
  }

}
