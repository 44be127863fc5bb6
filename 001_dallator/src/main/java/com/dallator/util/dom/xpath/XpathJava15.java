package com.dallator.util.dom.xpath;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions with the JDK's XPath engine. The given prefix is bound to the
 * namespace of the document element, so that expressions like "//html:p" work on namespaced
 * documents such as XHTML.
 */
public class XpathJava15 {

  private XpathJava15() {
  }

  /**
   * Returns the nodes the expression selects from the context node.
   */
  public static NodeList xpath(Node context, String expression, final String documentPrefix) throws XPathExpressionException {
    Document document = context.getNodeType() == Node.DOCUMENT_NODE ? (Document)context : context.getOwnerDocument();
    Element root = document != null ? document.getDocumentElement() : null;
    final String namespace = root != null && root.getNamespaceURI() != null ? root.getNamespaceURI() : XMLConstants.NULL_NS_URI;
    XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        if (prefix.equals(documentPrefix)) {
          return namespace;
        }
        if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
          return XMLConstants.XML_NS_URI;
        }
        return XMLConstants.NULL_NS_URI;
      }

      public String getPrefix(String namespaceURI) {
        return namespace.equals(namespaceURI) ? documentPrefix : null;
      }

      public Iterator getPrefixes(String namespaceURI) {
        return namespace.equals(namespaceURI) ? Collections.singletonList(documentPrefix).iterator() : Collections.emptyList().iterator();
      }
    });
    return (NodeList)xpath.evaluate(expression, context, XPathConstants.NODESET);
  }
}
