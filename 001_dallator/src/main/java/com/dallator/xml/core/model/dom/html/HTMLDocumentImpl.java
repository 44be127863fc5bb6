package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.views.AbstractView;
import org.xml.sax.InputSource;

/**
 * An XHTML document. Elements in the XHTML namespace, or in no namespace, are created as the
 * classes HTMLDOMConfig maps their tag names to, and as HTMLElementImpl for the other tags; elements
 * of other namespaces stay plain validating elements. An element is renamed in place only while
 * its class fits the new name; otherwise renaming replaces it by a new element of the fitting
 * class.
 */
public class HTMLDocumentImpl extends ValidatingDocument implements HTMLDocument {

  private static final long serialVersionUID = 6358712376941839862L;

  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  private static final HTMLDOMConfig domConfig = new HTMLDOMConfig();

  private String cookie = "";

  private transient WindowImpl window;

  /**
   * Markup passed to write and writeln between open and close; null while the document is not
   * open for writing.
   */
  private StringBuffer writeBuffer = null;

  public HTMLDocumentImpl() {
    super();
  }

  public HTMLDocumentImpl(DocumentType doctype) {
    super(doctype);
  }

  /**
   * A copy is an HTML document too.
   */
  @Override
  public Node cloneNode(boolean deep) {
    HTMLDocumentImpl newDocument = new HTMLDocumentImpl();
    copyTo(newDocument, deep);
    return(newDocument);
  }

  /**
   * The window of the document, whose computed styles come from the style engine.
   */
  @Override
  public AbstractView getDefaultView() {
    if (window == null) {
      window = new WindowImpl(this);
    }
    return(window);
  }

  /**
   * @return the style engine of the document, created on first use
   */
  public ViewCSS getStyleView() {
    return((ViewCSS) super.getDefaultView());
  }

  private static boolean isHTMLNamespace(String namespaceURI) {
    return (namespaceURI == null) || (namespaceURI.length() == 0) || XHTML_NAMESPACE.equals(namespaceURI);
  }

  private Element createHTMLElement(String namespaceURI, String qualifiedName) {
    Element element = domConfig.createElementNS(this, namespaceURI, qualifiedName);
    if (element == null) {
      element = new HTMLElementImpl(this, namespaceURI, qualifiedName);
    }
    return(element);
  }

  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
    if (isHTMLNamespace(namespaceURI)) {
      return(createHTMLElement(namespaceURI, qualifiedName));
    }
    return(super.createElementNS(namespaceURI, qualifiedName));
  }

  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName, String localpart) throws DOMException {
    if (isHTMLNamespace(namespaceURI)) {
      return(createHTMLElement(namespaceURI, qualifiedName));
    }
    return(super.createElementNS(namespaceURI, qualifiedName, localpart));
  }

  /**
   * Renaming in place keeps the element object, so it is allowed only when the element already
   * has the class the new name would be created with.
   */
  @Override
  protected boolean canRenameElements(String newNamespaceURI, String newNodeName, ElementImpl el) {
    final Class<?> expected;
    if (isHTMLNamespace(newNamespaceURI)) {
      final String localName = newNodeName.substring(newNodeName.indexOf(':') + 1);
      final Class<?> mapped = domConfig.getClass(localName);
      expected = (mapped != null) ? mapped : HTMLElementImpl.class;
    } else {
      expected = com.dallator.xml.core.model.dom.ValidatingElement.class;
    }
    return(el.getClass() == expected && super.canRenameElements(newNamespaceURI, newNodeName, el));
  }

  /**
   * @return the html element of the document, or null
   */
  private Element getHtmlElement() {
    final Element root = getDocumentElement();
    return((root != null && "html".equalsIgnoreCase(localNameOf(root))) ? root : null);
  }

  private static String localNameOf(Node node) {
    return((node.getLocalName() != null) ? node.getLocalName() : node.getNodeName());
  }

  /**
   * @return the first child element of parent with the given local name, or null
   */
  private static Element findChild(Node parent, String localName) {
    if (parent != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE && localName.equalsIgnoreCase(localNameOf(child))) {
          return((Element) child);
        }
      }
    }
    return(null);
  }

  /**
   * The body, or the frameset of a frameset document; null when the document has neither.
   */
  @Override
  public HTMLElement getBody() {
    final Element html = getHtmlElement();
    Element body = findChild(html, "body");
    if (body == null) {
      body = findChild(html, "frameset");
    }
    return((body instanceof HTMLElement) ? (HTMLElement) body : null);
  }

  /**
   * Replaces the body, or adds the given element as body when there is none.
   */
  @Override
  public void setBody(HTMLElement body) {
    Element html = getHtmlElement();
    if (html == null) {
      html = createElementNS(XHTML_NAMESPACE, "html");
      appendChild(html);
    }
    final HTMLElement current = getBody();
    if (current == body) {
      return;
    }
    if (current != null) {
      html.replaceChild(body, current);
    } else {
      html.appendChild(body);
    }
  }

  /**
   * The text of the title element in the head, with white space runs collapsed; "" without one.
   */
  @Override
  public String getTitle() {
    final Element title = findChild(findChild(getHtmlElement(), "head"), "title");
    if (title == null) {
      return("");
    }
    return(title.getTextContent().trim().replaceAll("\\s+", " "));
  }

  /**
   * Sets the text of the title element, creating the head and the title when missing.
   */
  @Override
  public void setTitle(String title) {
    Element html = getHtmlElement();
    if (html == null) {
      html = createElementNS(XHTML_NAMESPACE, "html");
      appendChild(html);
    }
    Element head = findChild(html, "head");
    if (head == null) {
      head = createElementNS(XHTML_NAMESPACE, "head");
      html.insertBefore(head, html.getFirstChild());
    }
    Element titleElement = findChild(head, "title");
    if (titleElement == null) {
      titleElement = createElementNS(XHTML_NAMESPACE, "title");
      head.appendChild(titleElement);
    }
    titleElement.setTextContent(title);
  }

  @Override
  public String getReferrer() {
    return("");
  }

  /**
   * @return the host of the document URI, or "" when it has none
   */
  @Override
  public String getDomain() {
    final String url = getDocumentURI();
    if (url != null) {
      try {
        final String host = new URI(url).getHost();
        if (host != null) {
          return(host);
        }
      } catch (Exception e) {
        // not a URI: no domain
      }
    }
    return("");
  }

  @Override
  public String getURL() {
    final String url = getDocumentURI();
    return((url != null) ? url : "");
  }

  @Override
  public HTMLCollection getImages() {
    return(new HTMLCollectionImpl(this, new TagFilter("img"), true));
  }

  @Override
  public HTMLCollection getApplets() {
    return(new HTMLCollectionImpl(this, new AppletFilter(), true));
  }

  @Override
  public HTMLCollection getLinks() {
    return(new HTMLCollectionImpl(this, new LinkFilter(), true));
  }

  /**
   * The element whose id attribute has the value: an HTML document knows the ids of its elements
   * without a DTD declaring them (scripts call document.getElementById).
   */
  @Override
  public Element getElementById(String elementId) {
    final Element declared = super.getElementById(elementId);
    if (declared != null || elementId == null) {
      return(declared);
    }
    Node node = getDocumentElement();
    while (node != null) {
      if (node.getNodeType() == Node.ELEMENT_NODE && elementId.equals(((Element) node).getAttribute("id"))) {
        return((Element) node);
      }
      if (node.getFirstChild() != null) {
        node = node.getFirstChild();
      } else {
        while (node != null && node.getNextSibling() == null) {
          node = node.getParentNode();
        }
        node = (node != null) ? node.getNextSibling() : null;
      }
    }
    return(null);
  }

  @Override
  public HTMLCollection getForms() {
    return(new HTMLCollectionImpl(this, new TagFilter("form"), true));
  }

  @Override
  public HTMLCollection getAnchors() {
    return(new HTMLCollectionImpl(this, new AnchorFilter(), true));
  }

  @Override
  public String getCookie() {
    return(this.cookie);
  }

  @Override
  public void setCookie(String cookie) {
    this.cookie = (cookie != null) ? cookie : "";
  }

  /**
   * Opens the document for writing: the content of the body is removed, and the markup written
   * until close takes its place.
   */
  @Override
  public void open() {
    final HTMLElement body = getBody();
    if (body != null) {
      while (body.getFirstChild() != null) {
        body.removeChild(body.getFirstChild());
      }
    }
    this.writeBuffer = new StringBuffer();
  }

  /**
   * Ends writing: the written markup is parsed as XHTML content and appended to the body. Markup
   * that does not parse is appended as text.
   */
  @Override
  public void close() {
    if (this.writeBuffer == null) {
      return;
    }
    final String markup = this.writeBuffer.toString();
    this.writeBuffer = null;
    HTMLElement body = getBody();
    if (body == null) {
      body = (HTMLElement) createElementNS(XHTML_NAMESPACE, "body");
      setBody(body);
    }
    appendMarkup(body, markup);
  }

  private void appendMarkup(Node parent, String markup) {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document parsed = builder.parse(new InputSource(new StringReader(
          "<div xmlns=\"" + XHTML_NAMESPACE + "\">" + markup + "</div>")));
      final Element wrapper = parsed.getDocumentElement();
      for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling()) {
        parent.appendChild(importNode(child, true));
      }
    } catch (Exception e) {
      parent.appendChild(createTextNode(markup));
    }
  }

  /**
   * Adds markup to be written; without a preceding open it is written at once at the end of the
   * body.
   */
  @Override
  public void write(String text) {
    if (text == null) {
      return;
    }
    if (this.writeBuffer != null) {
      this.writeBuffer.append(text);
    } else {
      HTMLElement body = getBody();
      if (body != null) {
        appendMarkup(body, text);
      }
    }
  }

  @Override
  public void writeln(String text) {
    write(((text != null) ? text : "") + "\n");
  }

  /**
   * @return the elements whose name attribute equals elementName, in document order
   */
  @Override
  public NodeList getElementsByName(String elementName) {
    final ArrayList<Node> found = new ArrayList<Node>();
    collectByName(getDocumentElement(), elementName, found);
    return(new NodeList() {
      public Node item(int index) {
        return((index >= 0 && index < found.size()) ? found.get(index) : null);
      }

      public int getLength() {
        return(found.size());
      }
    });
  }

  private static void collectByName(Node node, String name, ArrayList<Node> found) {
    if (node == null) {
      return;
    }
    if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getAttribute("name").equals(name)
        && ((Element) node).hasAttribute("name")) {
      found.add(node);
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collectByName(child, name, found);
    }
  }

  /**
   * Accepts elements of one tag name; named lookups match the name or the id attribute.
   */
  static class TagFilter implements HTMLCollectionFilter {

    private final String localName;

    TagFilter(String localName) {
      this.localName = localName;
    }

    @Override
    public boolean acceptNode(Node node) {
      return(this.localName.equalsIgnoreCase(localNameOf(node)));
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      return(acceptNode(node) && matchesName(node, filterData));
    }
  }

  static boolean matchesName(Node node, String name) {
    final Element element = (Element) node;
    return(name.equals(element.getAttribute("name")) || name.equals(element.getAttribute("id")));
  }

  /**
   * Accepts applet elements and object elements that embed an applet.
   */
  static final class AppletFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      final String name = localNameOf(node);
      if ("applet".equalsIgnoreCase(name)) {
        return(true);
      }
      if ("object".equalsIgnoreCase(name)) {
        final String codeType = ((Element) node).getAttribute("codetype");
        return(codeType.startsWith("application/java") || ((Element) node).hasAttribute("classid")
            && ((Element) node).getAttribute("classid").startsWith("java:"));
      }
      return(false);
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      return(acceptNode(node) && matchesName(node, filterData));
    }
  }

  /**
   * Accepts area elements and anchors with an href attribute.
   */
  static final class LinkFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      final String name = localNameOf(node);
      return(("a".equalsIgnoreCase(name) || "area".equalsIgnoreCase(name)) && ((Element) node).hasAttribute("href"));
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      return(acceptNode(node) && matchesName(node, filterData));
    }
  }

  /**
   * Accepts anchors with a name attribute.
   */
  static final class AnchorFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      return("a".equalsIgnoreCase(localNameOf(node)) && ((Element) node).hasAttribute("name"));
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      return(acceptNode(node) && matchesName(node, filterData));
    }
  }

}
