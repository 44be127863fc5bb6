package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;

/**
 * Static helpers over W3C DOM nodes: child and ancestor lookup, attributes with optional case
 * folding, inline CSS properties, class tokens, namespace declarations, renaming and moving
 * nodes. Name comparisons take an ignoreCase flag.
 */
public class DOMToolkit {

  /** The namespace of namespace declarations. */
  public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  /** Orders nodes in document order; an ancestor comes before its descendants. */
  public static final Comparator NODE_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      return BoundaryPoint.compareNodes((Node)o1, (Node)o2);
    }
  };

  private DOMToolkit() {
  }

  // Node types.

  public static boolean isElementNode(Node node) {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE;
  }

  public static boolean isTextOrCDATANode(Node node) {
    return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  public static boolean isProcessingInstruction(Node node) {
    return node != null && node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
  }

  /**
   * Returns the local name of the node, or its node name if it has none (nodes created without
   * namespace support); null for null.
   */
  public static String getLocalName(Node node) {
    if (node == null) {
      return null;
    }
    String name = node.getLocalName();
    return name != null ? name : node.getNodeName();
  }

  private static boolean nameMatches(Node node, String name, boolean ignoreCase) {
    String localName = getLocalName(node);
    if (localName == null || name == null) {
      return false;
    }
    return ignoreCase ? localName.equalsIgnoreCase(name) : localName.equals(name);
  }

  // Children and siblings.

  /**
   * Returns the index of the node among its siblings.
   */
  public static int indexOf(Node node) {
    return BoundaryPoint.indexOf(node);
  }

  public static int getChildCount(Node node) {
    int count = 0;
    if (node != null) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the child at the index, or null.
   */
  public static Node getChild(Node node, int index) {
    return BoundaryPoint.childAt(node, index);
  }

  /**
   * Returns the first child element with the local name.
   */
  public static Node getChildByName(Node node, String name, boolean ignoreCase) {
    if (node != null) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE && nameMatches(child, name, ignoreCase)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Returns the number of nodes inserting the node adds: the child count of a fragment, else 1.
   */
  public static int getInsertionCount(Node node) {
    if (node == null) {
      return 0;
    }
    return node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE ? getChildCount(node) : 1;
  }

  public static boolean isOnlyChild(Node node) {
    return node != null && node.getParentNode() != null && node.getPreviousSibling() == null && node.getNextSibling() == null;
  }

  /**
   * Returns true if the node has an element sibling.
   */
  public static boolean hasSiblingElements(Node node) {
    Node parent = node.getParentNode();
    if (parent != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child != node && child.getNodeType() == Node.ELEMENT_NODE) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Compares the order of two siblings: negative if the first comes first, 0 if they are the
   * same node, positive if it comes later.
   */
  public static int compareSiblings(Node node1, Node node2) {
    if (node1 == node2) {
      return 0;
    }
    if (node1 == null || node2 == null) {
      return node1 == null ? -1 : 1;
    }
    return indexOf(node1) - indexOf(node2);
  }

  /**
   * Inserts the child at the index of the parent (appends if the index is past the end).
   */
  public static void insertChild(Node parent, int index, Node child) {
    parent.insertBefore(child, getChild(parent, index));
  }

  /**
   * Inserts the child in front of the first child of the parent.
   */
  public static void appendFirstChild(Node parent, Node child) {
    parent.insertBefore(child, parent.getFirstChild());
  }

  /**
   * Removes the node from its parent if it has one.
   */
  public static void remove(Node node) {
    if (node != null && node.getParentNode() != null) {
      node.getParentNode().removeChild(node);
    }
  }

  public static void removeAllChildren(Node node) {
    while (node.getFirstChild() != null) {
      node.removeChild(node.getFirstChild());
    }
  }

  /**
   * Removes all children of the node and, recursively, their descendants.
   */
  public static void removeAllDescendants(Node node) {
    Node child;
    while ((child = node.getLastChild()) != null) {
      removeAllDescendants(child);
      node.removeChild(child);
    }
  }

  /**
   * Moves all children of the node into a new fragment and returns it.
   */
  public static DocumentFragment extractChildren(Node node) {
    DocumentFragment fragment = getOwnerDocument(node).createDocumentFragment();
    while (node.getFirstChild() != null) {
      fragment.appendChild(node.getFirstChild());
    }
    return fragment;
  }

  /**
   * Replaces the node with its children.
   */
  public static void removeNodeWithoutChildren(Node node) {
    Node parent = node.getParentNode();
    if (parent != null) {
      while (node.getFirstChild() != null) {
        parent.insertBefore(node.getFirstChild(), node);
      }
      parent.removeChild(node);
    }
  }

  /**
   * Replaces the parent of the node with its children, so the node and its siblings take the
   * parent's place.
   */
  public static void replaceParent(Node node) {
    Node parent = node.getParentNode();
    if (parent != null) {
      removeNodeWithoutChildren(parent);
    }
  }

  // Ancestors.

  /**
   * Returns true if ancestor is a proper ancestor of node.
   */
  public static boolean hasAncestorNode(Node node, Node ancestor) {
    if (node == null || ancestor == null) {
      return false;
    }
    for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (parent == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if ancestor is a proper ancestor of node, or, with includeSelf, node itself.
   */
  public static boolean hasAncestorNode(Node node, Node ancestor, boolean includeSelf) {
    return (includeSelf && node != null && node == ancestor) || hasAncestorNode(node, ancestor);
  }

  /**
   * Returns true if the local name of the node is one of the names.
   */
  public static boolean hasNameFromArray(Node node, String[] names, boolean ignoreCase) {
    if (node != null && names != null) {
      for (int i = 0; i < names.length; i++) {
        if (nameMatches(node, names[i], ignoreCase)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the nearest ancestor of the node, or the node itself, with the local name.
   */
  public static Node getAncestorByName(Node node, String name, boolean ignoreCase) {
    return getAncestorByName(node, new String[] {name}, ignoreCase, true);
  }

  /**
   * Returns the nearest ancestor (or the node itself if includeSelf is set) with one of the
   * local names.
   */
  public static Node getAncestorByName(Node node, String[] names, boolean ignoreCase, boolean includeSelf) {
    if (node == null || names == null) {
      return null;
    }
    for (Node current = includeSelf ? node : node.getParentNode(); current != null; current = current.getParentNode()) {
      for (int i = 0; i < names.length; i++) {
        if (nameMatches(current, names[i], ignoreCase)) {
          return current;
        }
      }
    }
    return null;
  }

  /**
   * Returns the child of ancestor that holds node (or is node if includeSelf is set and node
   * is a child of ancestor), or null if node is not below ancestor.
   */
  public static Node getAncestorChild(Node node, Node ancestor, boolean includeSelf) {
    if (node == null || ancestor == null) {
      return null;
    }
    Node child = BoundaryPoint.childOf(ancestor, node);
    if (child == node && !includeSelf) {
      return null;
    }
    return child;
  }

  /**
   * Returns the deepest node holding both nodes, or null.
   */
  public static Node getCommonAncestorContainer(Node node1, Node node2) {
    return BoundaryPoint.getCommonAncestor(node1, node2);
  }

  /**
   * Returns the number of ancestors of the node.
   */
  public static int getNodeDepth(Node node) {
    int depth = 0;
    for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
      depth++;
    }
    return depth;
  }

  /**
   * Returns the nodes from the child of ancestor down to node, or an empty array if node is not
   * below ancestor.
   */
  public static Node[] getPath(Node ancestor, Node node) {
    ArrayList path = new ArrayList();
    for (Node current = node; current != null && current != ancestor; current = current.getParentNode()) {
      path.add(0, current);
      if (current.getParentNode() == null) {
        return new Node[0];
      }
    }
    return (Node[])path.toArray(new Node[path.size()]);
  }

  // Documents.

  /**
   * Returns the owner document of the node, or the node itself if it is a document.
   */
  public static Document getOwnerDocument(Node node) {
    if (node == null) {
      return null;
    }
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
  }

  public static Element getDocumentElement(Node node) {
    Document document = getOwnerDocument(node);
    return document != null ? document.getDocumentElement() : null;
  }

  /**
   * Returns the base URI of the node, or of the document if the node has none.
   */
  public static String getBaseURI(Node node) {
    if (node == null) {
      return null;
    }
    String base = node.getBaseURI();
    if (base == null) {
      Document document = getOwnerDocument(node);
      if (document != null) {
        base = document.getDocumentURI();
      }
    }
    return base;
  }

  /**
   * Returns the text of the node and its descendants.
   */
  public static String getTextContent(Node node) {
    return node != null ? node.getTextContent() : null;
  }

  /**
   * Returns true if both nodes are elements with the same name and the same attributes.
   */
  public static boolean isSimilarNode(Node node1, Node node2, boolean ignoreCase) {
    if (node1 == null || node2 == null || node1.getNodeType() != node2.getNodeType()) {
      return false;
    }
    if (!nameMatches(node1, getLocalName(node2), ignoreCase)) {
      return false;
    }
    NamedNodeMap attributes1 = node1.getAttributes();
    NamedNodeMap attributes2 = node2.getAttributes();
    int count1 = attributes1 == null ? 0 : attributes1.getLength();
    int count2 = attributes2 == null ? 0 : attributes2.getLength();
    if (count1 != count2) {
      return false;
    }
    for (int i = 0; i < count1; i++) {
      Attr attr = (Attr)attributes1.item(i);
      String value = getAttribute(node2, getLocalName(attr), null, ignoreCase);
      if (value == null || !value.equals(attr.getValue())) {
        return false;
      }
    }
    return true;
  }

  // Attributes.

  /**
   * Returns the attribute node with the (local) name.
   */
  public static Attr getAttribute(Node node, String name, boolean ignoreCase) {
    if (node == null || name == null) {
      return null;
    }
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr)attributes.item(i);
        if (nameMatches(attr, name, ignoreCase) || (ignoreCase ? attr.getName().equalsIgnoreCase(name) : attr.getName().equals(name))) {
          return attr;
        }
      }
    }
    return null;
  }

  /**
   * Returns the value of the attribute, or defaultValue if there is none.
   */
  public static String getAttribute(Node node, String name, String defaultValue, boolean ignoreCase) {
    Attr attr = getAttribute(node, name, ignoreCase);
    return attr != null ? attr.getValue() : defaultValue;
  }

  /**
   * Returns the attribute with the namespace and (qualified or local) name.
   */
  public static Attr getAttributeNS(Node node, String namespaceURI, String name, boolean ignoreCase) {
    if (node == null || name == null) {
      return null;
    }
    String localName = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr)attributes.item(i);
        String ns = attr.getNamespaceURI();
        if ((namespaceURI == null ? ns == null : namespaceURI.equals(ns)) && nameMatches(attr, localName, ignoreCase)) {
          return attr;
        }
      }
    }
    return null;
  }

  /**
   * Sets the attribute; an existing attribute whose name matches is given the value.
   */
  public static void setAttribute(Node node, String name, String value, boolean ignoreCase) {
    Attr attr = getAttribute(node, name, ignoreCase);
    if (attr != null) {
      attr.setValue(value);
    }
    else {
      ((Element)node).setAttribute(name, value);
    }
  }

  /**
   * Sets the attribute with the namespace and qualified name.
   */
  public static void setAttributeNS(Node node, String namespaceURI, String name, String value, boolean ignoreCase) {
    Attr attr = getAttributeNS(node, namespaceURI, name, ignoreCase);
    if (attr != null) {
      attr.setValue(value);
    }
    else {
      ((Element)node).setAttributeNS(namespaceURI, name, value);
    }
  }

  /**
   * Removes the attribute with the name if there is one.
   */
  public static void removeAttribute(Node node, String name, boolean ignoreCase) {
    Attr attr = getAttribute(node, name, ignoreCase);
    if (attr != null) {
      ((Element)node).removeAttributeNode(attr);
    }
  }

  // Namespaces.

  /**
   * Returns the namespace URI an xmlns attribute of the node or its ancestors declares for the
   * prefix (null or "" for the default namespace).
   */
  public static String lookupNamespaceURIDecl(Node node, String prefix) {
    String name = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
    for (Node current = node; current != null; current = current.getParentNode()) {
      if (current.getNodeType() == Node.ELEMENT_NODE) {
        Attr attr = ((Element)current).getAttributeNode(name);
        if (attr != null) {
          return attr.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Returns the prefix an xmlns attribute of the node or its ancestors binds to the namespace
   * URI ("" for a default namespace declaration).
   */
  public static String lookupPrefixDecl(Node node, String namespaceURI) {
    if (namespaceURI == null) {
      return null;
    }
    for (Node current = node; current != null; current = current.getParentNode()) {
      NamedNodeMap attributes = current.getAttributes();
      if (attributes != null) {
        for (int i = 0; i < attributes.getLength(); i++) {
          Attr attr = (Attr)attributes.item(i);
          String name = attr.getName();
          if (namespaceURI.equals(attr.getValue())) {
            if (name.startsWith("xmlns:")) {
              return name.substring(6);
            }
            if (name.equals("xmlns")) {
              return "";
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the namespace URI in effect at the node: that of the nearest element with one.
   */
  public static String lookupNamespaceURI(Node node) {
    for (Node current = node; current != null; current = current.getParentNode()) {
      if (current.getNodeType() == Node.ELEMENT_NODE && current.getNamespaceURI() != null) {
        return current.getNamespaceURI();
      }
    }
    String declared = lookupNamespaceURIDecl(node, null);
    if (declared == null && node != null) {
      Element root = getDocumentElement(node);
      if (root != null) {
        declared = root.getNamespaceURI();
      }
    }
    return declared;
  }

  /**
   * Declares the prefix for the namespace URI on the element.
   */
  public static void setNamespaceAttribute(Element element, String namespaceURI, String prefix) {
    String name = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
    element.setAttributeNS(XMLNS_NAMESPACE, name, namespaceURI);
  }

  /**
   * Creates an element in the document of the reference node, using the prefix declared for
   * the namespace there or else the preferred prefix.
   */
  public static Element createElementNS(Node refNode, String localName, String namespaceURI, String preferredPrefix) {
    Document document = getOwnerDocument(refNode);
    if (document == null || localName == null) {
      return null;
    }
    if (namespaceURI == null) {
      return document.createElementNS(lookupNamespaceURI(refNode), localName);
    }
    String prefix = lookupPrefixDecl(refNode, namespaceURI);
    if (prefix == null) {
      String inScope = lookupNamespaceURI(refNode);
      prefix = namespaceURI.equals(inScope) ? "" : preferredPrefix;
    }
    String qualifiedName = prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
    return document.createElementNS(namespaceURI, qualifiedName);
  }

  // Renaming.

  /**
   * Renames the node keeping its namespace; returns the node in its place.
   */
  public static Node rename(Node node, String name) {
    return rename(node, node.getNamespaceURI(), name);
  }

  /**
   * Gives the node a new namespace and qualified name; returns the node in its place, which is
   * a new node if the DOM can't rename in place.
   */
  public static Node rename(Node node, String namespaceURI, String name) {
    Document document = getOwnerDocument(node);
    try {
      return document.renameNode(node, namespaceURI, name);
    }
    catch (org.w3c.dom.DOMException e) {
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        throw e;
      }
      Element element = document.createElementNS(namespaceURI, name);
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr attr = (Attr)attributes.item(i);
        element.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
      }
      while (node.getFirstChild() != null) {
        element.appendChild(node.getFirstChild());
      }
      if (node.getParentNode() != null) {
        node.getParentNode().replaceChild(element, node);
      }
      return element;
    }
  }

  /**
   * Moves the node (and its descendants if recurse is set) from the old namespace into the new
   * one; returns the node in its place.
   */
  public static Node changeNamespace(Node node, String newNamespace, String oldNamespace, boolean recurse) {
    Node result = node;
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      String namespace = node.getNamespaceURI();
      boolean inOld = oldNamespace == null ? namespace == null : oldNamespace.equals(namespace);
      if (inOld && !(newNamespace == null ? namespace == null : newNamespace.equals(namespace))) {
        result = rename(node, newNamespace, getLocalName(node));
      }
    }
    if (recurse) {
      Node child = result.getFirstChild();
      while (child != null) {
        Node next = child.getNextSibling();
        changeNamespace(child, newNamespace, oldNamespace, true);
        child = next;
      }
    }
    return result;
  }

  // Inline styles.

  private static CSSStyleDeclaration getStyle(Node node) {
    return node instanceof ElementCSSInlineStyle ? ((ElementCSSInlineStyle)node).getStyle() : null;
  }

  /**
   * Returns the inline value of the CSS property, or null if it is not set.
   */
  public static String getCSSInlinePropertyValue(Node node, String propertyName) {
    CSSStyleDeclaration style = getStyle(node);
    if (style != null) {
      String value = style.getPropertyValue(propertyName);
      if (value != null && value.length() > 0) {
        return value;
      }
    }
    return null;
  }

  /**
   * Sets the inline CSS property with the priority ("important" or null).
   */
  public static void setCSSInlineProperty(Node node, String propertyName, String value, String priority) {
    CSSStyleDeclaration style = getStyle(node);
    if (style != null) {
      style.setProperty(propertyName, value, priority == null ? "" : priority);
    }
  }

  /**
   * Adds the value as a further space separated token of the inline property unless it is
   * already one of its tokens.
   */
  public static void addCSSInlineProperty(Node node, String propertyName, String value) {
    String current = getCSSInlinePropertyValue(node, propertyName);
    if (current == null) {
      setCSSInlineProperty(node, propertyName, value, null);
    }
    else if (!hasToken(current, value, true)) {
      setCSSInlineProperty(node, propertyName, current + " " + value, null);
    }
  }

  /**
   * Returns true if the value is one of the space separated tokens of the inline property.
   */
  public static boolean hasCSSInlinePropertyValue(Node node, String propertyName, String value, boolean ignoreCase) {
    String current = getCSSInlinePropertyValue(node, propertyName);
    return current != null && hasToken(current, value, ignoreCase);
  }

  public static void removeCSSInlineProperty(Node node, String propertyName) {
    CSSStyleDeclaration style = getStyle(node);
    if (style != null) {
      style.removeProperty(propertyName);
    }
  }

  /**
   * Removes one token from the inline property; the property goes when no token is left.
   */
  public static void removeCSSInlineProperty(Node node, String propertyName, String value) {
    String current = getCSSInlinePropertyValue(node, propertyName);
    if (current != null && hasToken(current, value, true)) {
      String rest = removeToken(current, value);
      if (rest.length() > 0) {
        setCSSInlineProperty(node, propertyName, rest, null);
      }
      else {
        removeCSSInlineProperty(node, propertyName);
      }
    }
  }

  /**
   * Removes each of the tokens from the inline property.
   */
  public static void removeCSSInlineProperties(Node node, String propertyName, String[] values) {
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        removeCSSInlineProperty(node, propertyName, values[i]);
      }
    }
  }

  // Class tokens.

  private static String getClassValue(Node node) {
    return getAttribute(node, "class", null, true);
  }

  public static boolean hasClass(Node node, String className) {
    String value = getClassValue(node);
    return value != null && hasToken(value, className, false);
  }

  public static void addClass(Node node, String className) {
    if (node instanceof Element && className != null) {
      String value = getClassValue(node);
      if (value == null || value.trim().length() == 0) {
        setAttribute(node, "class", className, true);
      }
      else if (!hasToken(value, className, false)) {
        setAttribute(node, "class", value.trim() + " " + className, true);
      }
    }
  }

  public static void removeClass(Node node, String className) {
    String value = getClassValue(node);
    if (value != null && hasToken(value, className, false)) {
      String rest = removeToken(value, className, false);
      if (rest.length() > 0) {
        setAttribute(node, "class", rest, true);
      }
      else {
        removeAttribute(node, "class", true);
      }
    }
  }

  /**
   * Removes the class attribute.
   */
  public static void removeAllClasses(Node node) {
    removeAttribute(node, "class", true);
  }

  /**
   * Removes each of the class names.
   */
  public static void removeAllClasses(Node node, String[] classNames) {
    if (classNames != null) {
      for (int i = 0; i < classNames.length; i++) {
        removeClass(node, classNames[i]);
      }
    }
  }

  private static boolean hasToken(String list, String token, boolean ignoreCase) {
    if (token == null) {
      return false;
    }
    String[] tokens = list.trim().split("\\s+");
    for (int i = 0; i < tokens.length; i++) {
      if (ignoreCase ? tokens[i].equalsIgnoreCase(token) : tokens[i].equals(token)) {
        return true;
      }
    }
    return false;
  }

  private static String removeToken(String list, String token) {
    return removeToken(list, token, true);
  }

  private static String removeToken(String list, String token, boolean ignoreCase) {
    String[] tokens = list.trim().split("\\s+");
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < tokens.length; i++) {
      if (!(ignoreCase ? tokens[i].equalsIgnoreCase(token) : tokens[i].equals(token)) && tokens[i].length() > 0) {
        if (buffer.length() > 0) {
          buffer.append(' ');
        }
        buffer.append(tokens[i]);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns true if the node is character data (text, CDATA, comment).
   */
  static boolean isCharacterData(Node node) {
    return node instanceof CharacterData;
  }
}
