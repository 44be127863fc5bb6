/*
 * Provides stateless static helpers over W3C DOM trees. They cover child, sibling and ancestor
 * searches by local name, attribute, inline-style and class-token access, structural edits such as
 * wrapping, unwrapping and renaming, and namespace prefix resolution, plus thin forwards to
 * DomRanges and DomPosition for boundary comparisons. Name tests everywhere go through
 * TextSearch.matches with a caseSensitive flag. Attribute queries funnel through findAttribute, so
 * its case policy governs getAttributeValue, setAttribute2 and removeAttribute alike. Several
 * methods cast to NodeImpl, DocumentImpl or CSSValueImpl, so they work only on nodes of that
 * implementation. No state is kept; each call reads or mutates only the nodes it is given.
 */
package com.dallator.util.dom;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.binding.BoundValueResolver;
import com.dallator.xml.core.model.dom.ClassedElement;
import com.dallator.xml.core.model.dom.TokenList;
import com.dallator.xml.core.model.dom.ValidatingElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.ranges.Range;

/**
 * A collection of static convenience methods for DOM manipulation.
 */
public class DomUtils {

  // XML namespace constants
  public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
  public static final String XML_PREFIX = "xml";
  /**
   * The namespace lookups below test these two constants: an attribute counts as a declaration
   * only when its namespace URI equals XMLNS_NAMESPACE and its name or prefix equals XMLNS_PREFIX.
   */
  public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
  public static final String XMLNS_PREFIX = "xmlns";
  
  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
  public static final String XHTML_PREFIX = "xhtml";
  public static final String REVIEW_NAMESPACE = "http://www.dallator.com/review";
  public static final String REVIEW_PREFIX = "ro";

  // Common event types that can be fired on a document
  public static final String NODE_INSERTED_EVENT = "DOMNodeInserted";
  public static final String NODE_REMOVED_EVENT = "DOMNodeRemoved";
  public static final String ATTR_MODIFIED_EVENT = "DOMAttrModified";
  public static final String CHARACTER_DATA_MODIFIED_EVENT = "DOMCharacterDataModified";
  public static final String ELEMENT_NAME_CHANGED_EVENT = "DOMElementNameChanged";

  /* 
   * Returned by compareSiblingOrder() when the two nodes are not siblings.
   */
  public static final short UNRELATED_POSITION = (short)0x8000;

  /**
   * Returns the child at the given index, or null if no such child exists.
   */
  public static Node childAt(Node node, int index) {
    // A negative index is rejected before item() is reached, and an index at or past the child
    // count also yields null, so callers can probe positions without range checks of their own.
    if (node != null && index >= 0) {
      NodeList children = node.getChildNodes();
      if (index < children.getLength()) {
        return children.item(index);
      }
    }
    return null;
  }

  /**
   * Returns the first child with the given name, or null if no match is found.
   */
  public static Node firstChildNamed(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null) {
      // The child chain is walked directly and stops at the first match; children without a local
      // name, such as text nodes, pass null into TextSearch.matches.
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (TextSearch.matches(child.getLocalName(), name, caseSensitive)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first child whose name matches any of the given names.
   */
  public static Node firstChildNamedAny(
      Node node, String[] names, boolean caseSensitive) {

    if (node != null && names != null) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        // Every name is tried against one child before moving to the next, so child order beats
        // array order: with names {"b","a"} and children a, b the result is a.
        for (int i = 0; i < names.length; i++) {
          if (TextSearch.matches(child.getLocalName(), names[i], caseSensitive)) {
            return child;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the Nth child with the given name. If no match is found, returns null.
   */
  public static Node nthChildNamed(
      Node parent, String name, int index, boolean caseSensitive) {
    
    if (parent != null && name != null) {
      Node child = parent.getFirstChild();
      int count = 0;
      while (child != null) {
        // count rises only on matching children, so index counts matches, not positions. With
        // children x, p, y, p and name "p", index 1 returns the fourth child. A negative index
        // never equals count and yields null.
        if (TextSearch.matches(child.getLocalName(), name, caseSensitive)) {
          if (index == count++) {
            return child;
          }
        }
        child = child.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Returns the first child with a given name whose attribute of the given
   * name has the given value.
   */
  public static Node childNamedWithChildNamed(
      Node node, String name, String childName, String childValue, boolean caseSensitive) {

    if (node != null && childName != null) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        // Both the child's local name and the value of its childName attribute must match; a
        // missing attribute comes back from getAttributeValue as null, and the attribute lookup
        // follows findAttribute's case policy.
        if (TextSearch.matches(child.getLocalName(), name, caseSensitive) && TextSearch.matches(getAttributeValue(child, childName, null, caseSensitive), childValue, caseSensitive)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Returns the nearest previous sibling with the given local name, or null
   * if no match is found.
   */
  public static Node previousSiblingNamed(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null) {
      // The step happens in the loop condition before any test, so the starting node itself is
      // never returned.
      while ((node = node.getPreviousSibling()) != null) {
        if (TextSearch.matches(node.getLocalName(), name, caseSensitive)) {
          return node;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the nearest previous sibling whose name matches any of the given
   * names, starting with the node itself if includeSelf is true. 
   */
  public static Node previousSiblingNamedAny(
      Node node, String[] names, boolean caseSensitive, boolean includeSelf) {
    
    Node sibling = node;

    if (sibling != null && names != null) {
      // With includeSelf false the scan begins at the previous sibling; with it true a node that
      // already matches is returned as is. The nearest sibling matching any of the names wins.
      if (!includeSelf) {
        sibling = sibling.getPreviousSibling();
      }
      while (sibling != null) {
        String siblingName = sibling.getLocalName();
        
        for (int i = 0; i < names.length; i++) {
          if (TextSearch.matches(siblingName, names[i], caseSensitive)) {
            return sibling;
          }
        }
        sibling = sibling.getPreviousSibling();
      }
    }
    return null;
  }
  
  /**
   * Returns the nearest next sibling with the given local name, or null if no
   * match is found.
   */
  public static Node nextSiblingNamed(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null) {
      // The assignment steps forward before testing, so the node itself is skipped and only
      // following siblings are examined.
      while ((node = node.getNextSibling()) != null) {
        if (TextSearch.matches(node.getLocalName(), name, caseSensitive)) {
          return node;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the nearest next sibling whose name matches any of the given
   * names, starting with the node itself if includeSelf is true. 
   */
  public static Node nextSiblingNamedAny(
      Node node, String[] names, boolean caseSensitive, boolean includeSelf) {
    
    Node sibling = node;

    if (sibling != null && names != null) {
      // Mirrors previousSiblingNamedAny but walks forward through next siblings, with the same
      // includeSelf rule.
      if (!includeSelf) {
        sibling = sibling.getNextSibling();
      }
      while (sibling != null) {
        String siblingName = sibling.getLocalName();
        
        for (int i = 0; i < names.length; i++) {
          if (TextSearch.matches(siblingName, names[i], caseSensitive)) {
            return sibling;
          }
        }
        sibling = sibling.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Returns true if the given node has at least one element sibling besides 
   * itself.
   */
  public static boolean hasOtherElementSibling(Node node) {
    // The node must have a parent; a null or orphan node fails with a NullPointerException here.
    // Only element siblings count, so text and comment siblings are ignored, and the node itself
    // is excluded by identity.
    Node parent = node.getParentNode();
    Node sibling = parent.getFirstChild();
    while (sibling != null) {
      if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling != node) {
        return true;
      }
      sibling = sibling.getNextSibling();
    }
    return false;
  }
  
  /**
   * Returns true if the given node has a parent whose local name matches the
   * given string.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static boolean hasParentNamed(Node node, String name, boolean caseSensitive) {
    // Only the immediate parent is tested through parentIfNamed, never higher ancestors.
    return parentIfNamed(node, name, caseSensitive) != null;
  }

  /**
   * Returns the parent node if its local name matches the given name, or null
   * if no match is found.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static Node parentIfNamed(Node node, String name, boolean caseSensitive) {
    if (node != null) {
      Node parent = node.getParentNode();
      // A null node, a parentless node and a name mismatch all end in null.
      if (parent != null && TextSearch.matches(parent.getLocalName(), name, caseSensitive)) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Returns the node IF the node's parent tag name MATCHES any of the given
   * filters.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static Node nodeIfParentNamedAny(Node node, String[] names, boolean caseSensitive) {
    if (node != null && names != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        // The node itself is returned, not its parent, so the result can be used directly; null
        // means no parent or no name in the array matched the parent's local name.
        String parentName = parent.getLocalName();
        for (int i = 0; i < names.length; i++) {
          if (TextSearch.matches(parentName, names[i], caseSensitive)) {
            return node;
          }
        }
      }
    }
    return null;
  }

  /**
   * Replaces the given node's parent with the node itself; the parent and the
   * node's siblings leave the tree.
   */
  public static void unwrap(Node node) {
    // The node must have both a parent and a grandparent. It is detached first and then takes the
    // parent's slot, so the parent and all of the node's former siblings leave the tree together:
    // G(P(a, n, b)) becomes G(n).
    Node parent = node.getParentNode();
    Node grandparent = parent.getParentNode();
    grandparent.replaceChild(parent.removeChild(node), parent);
  }

  /**
   * Traverses the DOM from the given node, returning the first node that has
   * an attribute with the given name and value. If no such node is found,
   * null is returned.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static Node findDescendantWithChildNamed(
      Node parent, String name, String value, boolean caseSensitive) {

    if (parent != null && name != null) {
      // The walk begins at parent itself, so parent's own attribute is tested before any
      // descendant.
      DomWalker walker = new DomWalker(parent);
      Node node = walker.currentNode;

      // The loop ends only when the walker is back at parent and reports position 3; the inner
      // do-while skips every step that reports position 3 on a node other than parent, so such
      // steps are never tested.
      while (node != parent || (walker.getPosition() != TreeWalker.PARENT_END)) {
        // findAttribute returns null for non-element nodes, so getAttributeValue gives null for
        // them; whether that null counts as a match is left to TextSearch.matches.
        if (TextSearch.matches(getAttributeValue(node, name, null, caseSensitive), value, caseSensitive)) {
          return node;
        }
        do {
          node = walker.next(TreeWalker.DESCEND);
        } while (node != parent && walker.getPosition() == TreeWalker.PARENT_END);
      }
    }
    return null;
  }

  /**
   * Traverses the DOM from the given node looking for the first node with
   * the given node value.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static Node findDescendantByValue(Node parent, String value, boolean caseSensitive) {
    if (parent != null && value != null) {
      // Uses the same walk as findDescendantWithChildNamed, starting with parent itself.
      DomWalker walker = new DomWalker(parent);
      Node node = walker.currentNode;

      while (node != parent || (walker.getPosition() != TreeWalker.PARENT_END)) {
        // getNodeValue is null for elements and documents, so a non-null value normally matches
        // text, CDATA, comment or processing-instruction nodes.
        if (TextSearch.matches(node.getNodeValue(), value, caseSensitive)) {
          return node;
        }
        do {
          node = walker.next(TreeWalker.DESCEND);
        } while (node != parent && walker.getPosition() == TreeWalker.PARENT_END);
      }
    }
    return null;
  }

  /**
   * Traverses the DOM from the parent of the given node, returning the first
   * ancestor node with the given local name, or null if no match is found.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static Node ancestorNamed(Node node, String name, boolean caseSensitive) {
    if (node != null && name != null) {
      // The first step already moves to the parent, so the node itself is never a result; the
      // climb goes up to the top of the tree.
      while ((node = node.getParentNode()) != null) {
        if (TextSearch.matches(node.getLocalName(), name, caseSensitive)) {
          return node;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the nearest ancestor whose name matches any of the given names,
   * starting with the node itself if includeSelf is true. 
   */
  public static Node ancestorNamedAny(
      Node node, String[] names, boolean caseSensitive, boolean includeSelf) {
    
    Node ancestor = node;

    if (ancestor != null && names != null) {
      // includeSelf decides whether node is tested before its ancestors; all names are tried at
      // each level, so the nearest ancestor matching any name wins.
      if (!includeSelf) {
        ancestor = ancestor.getParentNode();
      }
      while (ancestor != null) {
        String ancestorName = ancestor.getLocalName();
        
        for (int i = 0; i < names.length; i++) {
          if (TextSearch.matches(ancestorName, names[i], caseSensitive)) {
            return ancestor;
          }
        }
        ancestor = ancestor.getParentNode();
      }
    }
    return null;
  }

  /**
   * Returns true if the given node has an ancestor with the given local name,
   * false otherwise.
   *
   * @param caseSensitive If true, case is ignored when matching.
   */
  public static boolean hasAncestorNamed(Node node, String name, boolean caseSensitive) {
    return ancestorNamed(node, name, caseSensitive) != null;
  }

  /**
   * Returns true if the given child is a true descendant of the given container
   * node.
   */
  public static boolean isDescendantOf(Node child, Node container) {
    // Passing includeSelf as false means a node is never a descendant of itself.
    return containsNode(child, container, false);
  }
  
  /**
   * Returns true if the given child is a descendant of the given container
   * node, or equal to it if includeSelf is true.
   */
  public static boolean containsNode(Node child, Node container, boolean includeSelf) {
    if (child != null && container != null) {
      if (includeSelf && child == container) {
        return true;
      }
      // A container without children cannot be an ancestor of anything, so the climb is skipped;
      // otherwise child's parent chain is followed until container or the top is reached, one step
      // per level.
      if (container.hasChildNodes()) {
        while ((child = child.getParentNode()) != null) {
          if (child == container) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first ancestor of the given node that has an attribute with the
   * given name and (optional) value, or null if no match is found.
   */
  public static Node ancestorWithAttribute(Node node, String name, String value) {
    if (node != null && name != null) {
      // The climb starts at the parent and stops at the first ancestor that is not an element,
      // such as the Document or a fragment.
      for (Node ancestor = node.getParentNode(); ancestor != null && ancestor.getNodeType() == Node.ELEMENT_NODE; ancestor = ancestor.getParentNode()) {
        Attr attr = ((Element)ancestor).getAttributeNode(name);
        // The name lookup is getAttributeNode's exact match, while the value compare ignores case;
        // a null value accepts any attribute of that name, even an empty one.
        if (attr != null && (value == null || attr.getValue().equalsIgnoreCase(value))) {
          return ancestor;
        }
      }
    }
    return null;
  }

  /**
   * Returns true if the given node has an ancestor with an attribute with the
   * given name and value, false otherwise.
   */
  public static boolean hasAncestorWithAttribute(Node node, String name, String value) {
    return ancestorWithAttribute(node, name, value) != null;
  }

  /**
   * Returns the first common ancestor of two nodes, if any. Note that if one
   * node is an ancestor of the other, that node is returned.
   */
  public static Node commonAncestor(Node node1, Node node2) {
    // Identical nodes, two nulls included, return at once and skip both depth walks.
    if (node1 == node2) {
      return node1;
    }
    int depth1 = depth(node1);
    int depth2 = depth(node2);

    // Make sure node1's depth <= node2's depth
    if (depth2 < depth1) {
      // After this swap node1 is the shallower node, so only node2 has to be lifted below.
      Node tmp = node2;
      node2 = node1;
      node1 = tmp;
      int tmp2 = depth2;
      depth2 = depth1;
      depth1 = tmp2;
    }

    // Shift node2 by the number of levels difference between the two depths
    for (int i = depth1; i < depth2; i++) {
      // Example: depth1 2 and depth2 4 lift node2 two levels, leaving both at depth 2 for the
      // lockstep climb.
      node2 = node2.getParentNode();
    }

    // Compare nodes at the same level up the hierarchy until a common ancestor
    // is found
    while (node1 != node2 && node1 != null) {
      // Both nodes rise one level per step. Nodes in different trees climb until node1 becomes
      // null, which is returned. If node1 starts as null its depth is -1, so node2 is lifted past
      // its root to null and null is returned.
      node1 = node1.getParentNode();
      node2 = node2.getParentNode();
    }
    return node1;
  }

  /**
   * Returns the ancestor of the given node (or the node itself) that lies at
   * the given depth, as computed by depth(). This method returns null if the
   * target depth is zero or less, or greater than the depth of the given node.
   */
  public static Node ancestorAtDepth(Node node, int targetDepth) {
    // depth() counts a parentless root as 0, so rejecting targetDepth 0 means the root itself can
    // never be returned.
    if (node == null || targetDepth <= 0) {
      return null;
    }
    // Example: a node at depth 5 with targetDepth 2 needs 3 parent moves.
    int levels = depth(node) - targetDepth; // # parent moves needed
    if (levels < 0) {
      return null; // targetDepth > depth of node
    }
    while (levels-- > 0) {
      node = node.getParentNode();
    }
    return node;
  }

  /**
   * Returns the Document containing the given node, or the node itself if it
   * is a document. Returns null if node is null or the node houses no document.
   */
  public static Document getOwnerDocumentOrSelf(Node node) {
    if (node != null) {
      // Under DOM a Document's own getOwnerDocument is null, which is why the document case is
      // handled apart.
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
        return (Document)node;
      } else {
        return node.getOwnerDocument();
      }
    }
    return null;
  }

  /**
   * Returns the document element for the given Document or any node in the
   * Document. Returns null if the Document is null.
   */
  public static Element getDocumentElementOf(Node node) {
    Document doc = getOwnerDocumentOrSelf(node);
    // Null also results for a document that has no document element.
    return (doc != null) ? doc.getDocumentElement() : null;
  }

  /**
   * Returns the ancestor of the given node that is the child of the given
   * parent, or null if no such node exists. If the node itself is a child of
   * the parent, it is returned only when includeSelf is true.
   */
  public static Node ancestorChildOf(Node node, Node desiredParent, boolean includeSelf) {
    // A node is never its own ancestor-child, so node equal to desiredParent yields null.
    if (node == null || desiredParent == null || node == desiredParent) {
      return null;
    }
    Node actualParent = node.getParentNode();
    // A direct child of desiredParent is returned only with includeSelf, since it is the node
    // itself rather than an ancestor.
    if (actualParent == desiredParent) {
      return includeSelf ? node : null;
    }
    Node ancestor;
    // The loop keeps a pair of parent and grandparent; when the upper one is desiredParent, the
    // lower one is the answer. Example: D > C > B > node with desiredParent D returns C. If
    // desiredParent is not above node, the climb runs off the top and null is returned.
    while (actualParent != null) {
      ancestor = actualParent.getParentNode();
      if (ancestor != null && ancestor == desiredParent) {
        return actualParent;
      }
      actualParent = ancestor;
    }
    return null;
  }

  /**
   * Returns the matching attribute for the given name. Returns null if no match
   * is found. If caseSensitive is false, the attribute names are compared
   * ignoring case; otherwise the element's own lookup is used.
   */
  public static Attr findAttribute(Node node, String name, boolean caseSensitive) {
    // Non-elements and elements without attributes return before the attribute map is built.
    if (node == null || name == null || node.getNodeType() != Node.ELEMENT_NODE || !node.hasAttributes()) {
      return null; // no attribute for given element
    }
    // Only this branch compares names itself, against getNodeName, the qualified name such as
    // "xlink:href", and the first match in map order wins; the other branch relies on the
    // element's getAttributeNode lookup by name.
    if (!caseSensitive) {
      NamedNodeMap attrList = node.getAttributes();
      if (attrList != null) {
        for (int i = 0, n = attrList.getLength(); i < n; i++) {
          Node attr = attrList.item(i);
          if (TextSearch.matches(attr.getNodeName(), name, caseSensitive)) {
            return (Attr)attr;
          }
        }
      }
      return null; // no matching attribute found
    }
    else {
      return ((Element)node).getAttributeNode(name);
    }
  }

  // #########################
  // # Attribute Accessors
  // #########################

  /**
   * Sets the value for the named attribute, creating it if it doesn't exist.
   */
  public static void setAttribute2(Node node, String name, String value, boolean caseSensitive) {
    // A null node, name or value makes the call a no-op; an empty value is still written.
    if (node == null || name == null || value == null) {
      return;
    }
    // Set the value if the attribute exists
    Attr attr = findAttribute(node, name, caseSensitive);
    // When an attribute matched under the chosen case policy, its value is overwritten in place
    // rather than a second attribute being added.
    if (attr != null) {
      attr.setNodeValue(value);
      return;
    }
    // Otherwise add the new attribute
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      ((Element)node).setAttribute(name, value);
    }
  }

  /**
   * Sets the value for the namespace-aware attribute in the given namespace,
   * creating it if it doesn't exist.
   */
  public static void setAttributeNS2(
      Node node, String namespace, String name, String value, boolean caseSensitive) {
    
    // node must not be null, since its type is read first; namespace may be null, and
    // setAttributeNS creates or replaces the attribute identified by namespace and local name.
    if (node.getNodeType() == Node.ELEMENT_NODE && name != null && value != null) {
      ((Element)node).setAttributeNS(namespace, name, value);
    }
  }

  /**
   * Returns the value of the given attribute, or the given default value if the
   * attribute wasn't found.
   */
  public static String getAttributeValue(
      Node node, String attrName, String defaultValue, boolean caseSensitive) {
    
    if (node != null && attrName != null) {
      Attr attr = findAttribute(node, attrName, caseSensitive);
      if (attr != null) {
        String value = attr.getNodeValue();
        // A present attribute with a null value is reported as "", so it stays distinct from
        // absence, which returns defaultValue. Example: a missing attribute with defaultValue "x"
        // gives "x"; a present empty attribute gives "".
        if (value == null) {
          value = "";
        }
        return value;
      }
    }
    return defaultValue;
  }

  /**
   * Removes the named attribute from the given node.
   */
  public static void removeAttribute(Node node, String name, boolean caseSensitive) {
    if (node == null || name == null) {
      return;
    }
    // Removal goes through the Attr's owner element, so exactly the attribute found under the case
    // policy is removed.
    Attr attr = findAttribute(node, name, caseSensitive);
    if (attr != null) {
      Element element = attr.getOwnerElement();
      if (element != null) {
        element.removeAttributeNode(attr);
      }
    }
  }

  /**
   * Removes the namespace-aware attribute in the given namespace from the node.
   */
  public static void removeAttributeNS2(
      Node node, String namespace, String name, boolean caseSensitive) {
    
    // node must not be null, since its type is read before the name check.
    if (node.getNodeType() == Node.ELEMENT_NODE && name != null) {
      ((Element)node).removeAttributeNS(namespace, name);
    }
  }

  /**
   * Removes all attributes from the given node.
   */
  public static void removeAllAttributes(Node node) {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }
    Element nodeToClear = (Element)node;
    // The attribute map is live, so each removal shifts later items down.
    NamedNodeMap attrs = nodeToClear.getAttributes();
    
    // Walking from the last index to 0 keeps every remaining index valid: with three attributes,
    // items 2, 1 and 0 are removed in that order.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr attr = (Attr)attrs.item(i);
      nodeToClear.removeAttributeNode(attr);
    }
  }

  /**
   * Returns the integer value of the named attribute in the given node. If the
   * attribute isn't present or is not an integer, the given default value is
   * used. The value returned will be forced to be greater than or equal to the
   * given minimum value.
   */
  public static int getIntAttribute(
      Node node, String attrName, int minValue, int defaultValue, boolean caseSensitive) {
    
    // The default is returned unclamped, so a defaultValue below minValue comes back as given.
    int result = defaultValue;
    String value = getAttributeValue(node, attrName, null, caseSensitive);

    if (value != null) {
      try {
        // Example: "-5" with minValue 0 gives 0, "12" gives 12, and "abc" fails to parse and
        // leaves defaultValue in place.
        result = java.lang.Math.max(minValue, Integer.parseInt(value));
      } catch (Throwable ex) {
        // Invalid integer value; do nothing and use the default
      }
    }
    return result;
  }

  // #########################
  // # Style Access
  // #########################

  /**
   * Returns the style object for the given node, or null if non-existent.
   */
  public static final CSSStyleDeclaration getStyle2(Node node) {
    
    // Only nodes implementing ElementCSSInlineStyle have an inline style; all others give null.
    if (node instanceof ElementCSSInlineStyle) {
      return ((ElementCSSInlineStyle)node).getStyle();
    }
    return null;
  }

  /**
   * Sets the value of the given element style property. The style value may
   * contain space-delimited elements depending on the style (e.g., border
   * properties). This method has no effect if the style object doesn't exist.
   */
  public static final void setStyleProperty(
      Node node, String propertyName, String value, String priority) {

    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        style.setProperty(propertyName, value, priority);
      }
    }
  }

  /**
   * Converts the value of the given style property into a string and appends
   * the given value (an additional string token) unless it is already present.
   * The new value is set on the style. This method has no effect if the style
   * object doesn't exist.
   */
  public static final void addStyleValue(Node node, String propertyName, String newValue) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        // The cast expects CSSValueImpl values from the style; null here means the property is
        // unset.
        CSSValueImpl value = (CSSValueImpl)style.getPropertyCSSValue(propertyName);
        // Example: with text-decoration "underline", adding "overline" sets "underline overline",
        // while adding "UNDERLINE" changes nothing because token checks ignore case. An unset
        // property simply receives newValue.
        if (!containsStyleToken(value, newValue)) {
          if (value == null) {
            style.setProperty(propertyName, newValue, null);
          }
          else {
            style.setProperty(propertyName, value.getCssText() + " " + newValue, null);
          }
        }
      }
    }
  }

  /**
   * Returns the value of the given style property; this is a string value. If
   * the given style doesn't exist or its value is empty, null is returned.
   */
  public static final String getStyleValue(Node node, String propertyName) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        // Unset properties come back from getPropertyValue as an empty string; that is turned into
        // null so callers test for a single value.
        String value = style.getPropertyValue(propertyName);
        if (value != null && value.length() > 0) {
          return value;
        }
      }
    }
    return null;
  }

  /**
   * Returns true if the element's style property contains the given style
   * value as one of its tokens, ignoring case. An exact match against the
   * whole value is not necessary.
   */
  public static final boolean hasStyleValue(
      Node node, String propertyName, String value, boolean caseSensitive) {
    
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        // Matching delegates to containsStyleToken, which compares tokens ignoring case; an unset
        // property has a null value and gives false.
        return containsStyleToken(
            (CSSValueImpl)style.getPropertyCSSValue(propertyName), value);
      }
    }
    return false;
  }

  /**
   * Returns the priority of the given style property, or null if the style
   * object doesn't exist.
   */
  public static final String getStylePriority(Node node, String propertyName) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        // The DOM style interface reports "important" or an empty string here.
        return style.getPropertyPriority(propertyName);
      }
    }
    return null;
  }

  /**
   * Removes the style property from the given node.
   */
  public static final void removeStyleProperty(Node node, String propertyName) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        style.removeProperty(propertyName);
      }
    }
  }

  /**
   * Removes a single token from the value of the given style property. If no
   * style property remains, it is simply removed from the style of the node.
   */
  public static final void removeStyleValue(Node node, String property, String value) {
    if (node instanceof ElementCSSInlineStyle) {
      CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null) {
        // Nothing is edited unless containsStyleToken first finds value among the property's
        // tokens.
        CSSValueImpl propValue = (CSSValueImpl)style.getPropertyCSSValue(property);
        if (containsStyleToken(propValue, value)) {
          String propertyText = propValue.getCssText();
          int locate = -1;
          int offset = 0; // used to grab strings between search values
          
          // Search the property text for an occurrence of the value that is
          // delimited by spaces or the ends of the text, skipping occurrences
          // embedded in other tokens.
          do {
            // Example: removing "b" from "a-b b c" first finds index 2, preceded by '-', so the
            // search resumes at 3; the hit at 4 has spaces on both sides and ends the loop.
            locate = TextSearch.indexOf(propertyText, offset, value, true);
            // offset becomes the index just past the hit, which serves both as the next search
            // start and as the position of the character after the hit.
            offset = locate + value.length();
          }
          while (locate != -1 && ((locate != 0 && propertyText.charAt(locate - 1) != ' ') || (offset != propertyText.length() && propertyText.charAt(offset) != ' ')));

          // The splice for the example leaves "a-b  c"; trim drops spaces only at the ends, so a
          // doubled inner space remains.
          if (locate != -1) {
            // If we found the value, remove it and reset the style
            String newPropertyText = new StringBuffer().append(propertyText.substring(0, locate)).append(propertyText.substring(locate + value.length())).toString()
            .trim(); // remove leftover spaces
            
            // An empty result means value was the only token, so the property is removed instead
            // of being set to an empty string.
            if (newPropertyText.length() > 0) {
              style.setProperty(property, newPropertyText, null);
            }
            else {
              // The last token in this property is the one being removed; clear
              // the property entirely.
              style.removeProperty(property);
            }
          }
        }
      }
    }
  }

  /**
   * Removes a set of style values from a common style property.
   */
  public static final void removeStyleValues(
      Node node, String property, String[] values) {
    
    if (values != null) {
      // Each value is removed on its own, so a value that is absent does not stop the others.
      for (int i = 0, n = values.length; i < n; i++) {
        removeStyleValue(node, property, values[i]);
      }
    }
  }

  /**
   * Returns true if the given CSS value contains the given token as either a
   * single, unique CSS value or as an element in a value list, ignoring case.
   * Note that only string values of primitive values and lists are checked.
   */
  private static boolean containsStyleToken(CSSValueImpl value, String token) {
    // A null value, meaning an unset property, gives false.
    if (value != null) {
      switch (value.getCssValueType()) {
        // A single value's string form is compared with token ignoring case.
        case CSSValue.CSS_PRIMITIVE_VALUE:
          String valueAsString = value.getStringValue();
          return (valueAsString != null && valueAsString.equalsIgnoreCase(token));

        // For a list each item's string value is tried; other value types, and lists with no
        // match, fall through to false.
        case CSSValue.CSS_VALUE_LIST:
          for (int i = 0, n = value.getLength(); i < n; i++) {
            valueAsString = ((CSSValueImpl)value.item(i)).getStringValue();
            if (valueAsString != null && valueAsString.equalsIgnoreCase(token)) {
              return true;
            }
          }
      }
    }
    return false;
  }

  // ###################
  // # CSS Class Names
  // ###################

  /**
   * Adds a class name to the list of class names for the given node.
   */
  public static void addClass(Node node, String className) {
    // Nodes that are not ClassedElement are ignored, so the call is a no-op for them.
    if (node instanceof ClassedElement) {
      TokenList classNames = ((ClassedElement)node).getClassList();
      classNames.add(className);
    }
  }

  /**
   * Removes a class name from the list of class names for the given node.
   */
  public static void removeClass(Node node, String className) {
    if (node instanceof ClassedElement) {
      TokenList classNames = ((ClassedElement)node).getClassList();
      classNames.remove(className);
    }
  }
  
  /**
   * Clears all class names for the given node.
   */
  public static void clearClasses(Node node) {
    if (node instanceof ClassedElement) {
      TokenList classNames = ((ClassedElement)node).getClassList();
      classNames.clear();
    }
  }

  /**
   * Removes an array of class names from the list of class names for the given node.
   */
  public static void removeClasses(Node node, String[] classNames) {
    if (node instanceof ClassedElement && classNames != null) {
      TokenList classList = ((ClassedElement)node).getClassList();
      // An empty class list is left alone without trying any removals.
      if (classList.size() > 0) {
        for (int i = 0; i < classNames.length; i++) {
          classList.remove(classNames[i]);
        }
      }
    }
  }

  /**
   * Returns the class names for the given node, or null if the node does not
   * support class names.
   */
  public static Collection getClasses(Node node) {
    if (node instanceof ClassedElement) {
      TokenList classNames = ((ClassedElement)node).getClassList();
      // Returning null only for unsupported nodes lets callers tell missing class support apart
      // from an empty collection.
      return classNames.snapshot();
    }
    return null;
  }

  /**
   * Returns true if the given className is contained within the set of
   * classNames for the given node.
   */
  public static boolean hasClass(Node node, String className) {
    if (node instanceof ClassedElement) {
      TokenList classList = ((ClassedElement)node).getClassList();
      return classList.contains(className);
    }
    return false;
  }
  
  /**
   * Returns an array of the class names for the given node. If the node does
   * not allow classes, null is returned.
   */
  public static String[] getClassNames(Node node) {
    if (node instanceof ValidatingElement) {
      // This test uses ValidatingElement while the other class helpers test ClassedElement, so a
      // ClassedElement that is not a ValidatingElement yields null here.
      return ((ValidatingElement) node).getClassList().toArray();
    }
    return null;
  }

  // ################
  // # Predicates
  // ################

  /**
   * Returns true if the given node is an element node.
   */
  public static boolean isElement(Node node) {
    return (node != null && node.getNodeType() == Node.ELEMENT_NODE);
  }

  /**
   * Returns true if the given node is a text node.
   */
  public static boolean isText(Node node) {
    return (node != null && node.getNodeType() == Node.TEXT_NODE);
  }

  /**
   * Returns true if the given node is a comment node.
   */
  public static boolean isComment(Node node) {
    return (node != null && node.getNodeType() == Node.COMMENT_NODE);
  }

  /**
   * Returns true if the given node is a CDATA node.
   */
  public static boolean isCDATA(Node node) {
    return (node != null && node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  /**
   * Returns true if the given node is a processing instruction node.
   */
  public static boolean isProcessingInstruction(Node node) {
    return (node != null && node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE);
  }

  /**
   * Returns true if the given node is a text or CDATA node.
   */
  public static boolean isTextOrCDATA(Node node) {
    if (node == null) {
      return false;
    }
    short type = node.getNodeType();
    return (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE);
  }
  /**
   * Returns true if the given node is a text or CDATA node (same as isTextOrCDATA).
   */
  public static boolean isTextNode(Node node) {
    return isTextOrCDATA(node);
  }


  // ###########################
  // # Caclulations & Tests
  // ###########################

  /**
   * Returns the zero-based, top-down index of a node amongst its siblings; in
   * other words, its position in the parent's child list. Returns -1 if the
   * given node is null.
   */
  public static int indexInParent(Node node) {
    if (node != null) {
      int count = 0;
      // Counting previous siblings costs one step per preceding sibling; an orphan has none and
      // gets 0, not -1.
      Node sibling = node.getPreviousSibling();
      while (sibling != null) {
        count++;
        sibling = sibling.getPreviousSibling();
      }
      return count;
    }
    return -1;
  }
  /**
   * Returns the index of the node in its parent's child list (same as indexInParent).
   */
  public static int indexOf(Node node) {
    return indexInParent(node);
  }


  /**
   * Returns the number of children in the given parent node. If the given node
   * is null, zero is returned.
   */
  public static int childCount(Node node) {
    if (node != null) {
      return node.getChildNodes().getLength();
    }
    return 0;
  }

  /**
   * Returns true if the given node is the only child of its parent node.
   */
  public static boolean isOnlyChild(Node node) {
    // A parent is required, so an orphan is never an only child.
    return
        (node != null) &&
        (node.getParentNode() != null) &&
        (node.getPreviousSibling() == null) &&
        (node.getNextSibling() == null);
  }

  /**
   * Returns the length of the given node. For a node of type DocumentFragment,
   * this is the number of its child nodes. For all other node types the length
   * is 1, and for null it is 0.
   */
  public static int getNodeLength(Node node) {
    if (node != null) {
      // Inserting a fragment moves its children rather than the fragment, so its length is its
      // child count.
      if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
        return childCount(node);
      }
      return 1;
    }
    return 0;
  }

  /**
   * Returns the level of the node in the DOM, 0-based. In other words a node
   * without a parent is at level zero, its children at level 1, etc. Returns
   * -1 for null.
   */
  public static int depth(Node node) {
    // Starting at -1 makes a parentless node depth 0 and null depth -1; each parent step adds one.
    int depth = -1;
    while (node != null) {
      node = node.getParentNode();
      depth++;
    }
    return depth;
  }
  /**
   * Returns the 0-based level of the node in the DOM (same as depth).
   */
  public static int getDepth(Node node) {
    return depth(node);
  }


  /**
   * Returns the number of node traversals necessary to move up the hierarchy
   * from node to ancestor. If the ancestor node isn't encountered while
   * walking the hierarchy from given node, -1 is returned. If ancestor is
   * null, the number of steps until the walk leaves the tree is returned.
   */
  public static int distanceUpTo(Node node, Node ancestor) {
    int distance = 0;
    // Example: a node three levels below ancestor gives 3, and node equal to ancestor gives 0.
    // With a null ancestor the loop runs off the top, so the result is depth(node) + 1.
    while (node != null && node != ancestor) {
      node = node.getParentNode();
      distance++;
    }
    // If the climb ended at null without meeting a non-null ancestor, node differs from ancestor
    // and -1 results.
    return (node == ancestor) ? distance : -1;
  }

  /**
   * Returns true if the given node's index (0-based) within its parent node is
   * less than the given index. If the node is orphaned (no parent) or null, the
   * return value is false.
   */
  public static boolean isIndexLessThan(Node node, int index) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        int childCount = parent.getChildNodes().getLength();
        int actualIndex;

        // The scan starts from whichever end of the child list is nearer to index, bounding the
        // walk by about half the child count.
        if (index < childCount / 2) {
          Node child = parent.getFirstChild();
          actualIndex = 0;
          // The forward walk stops at node or once actualIndex reaches index. With ten children,
          // index 3 and node at position 1 it stops at 1, and 1 < 3 gives true; a node at 3 or
          // later stops the walk at 3, giving false.
          while (child != node && actualIndex < index) {
            child = child.getNextSibling();
            actualIndex++;
          }
        }
        else {
          Node child = parent.getLastChild();
          actualIndex = childCount - 1;
          // The backward walk stops at node or once actualIndex drops below index. With ten
          // children, index 7 and node at position 8 it stops at 8, giving false; a node at 2 runs
          // it down to 6, giving true.
          while (child != node && actualIndex >= index) {
            child = child.getPreviousSibling();
            actualIndex--;
          }
        }
      return (actualIndex < index);
      }
    }
    return false;
  }

  /**
   * Returns true if node1 is before node2 in the sibling chain. In other words,
   * if walking directly from node1's next sibling will eventually yield node2,
   * true will be returned. The result will be false if node1 is equal to
   * node2.
   */
  public static boolean isBefore(Node node1, Node node2) {
    // The arguments are swapped, so 1 means node2 lies after node1. UNRELATED_POSITION is
    // (short)0x8000, which is -32768 as an int, so unrelated and equal nodes both give false.
    return compareSiblingOrder(node2, node1) > 0;
  }
  
  /**
   * Compares two nodes and returns 1 if node1 appears after node2 in the
   * sibling chain, 0 if the nodes are equal, or -1 if node1 appears before
   * node2. If the two nodes aren't siblings, the constant
   * UNRELATED_POSITION is returned.
   */
  public static int compareSiblingOrder(Node node1, Node node2) {
    if (node1 == null || node2 == null) {
      return UNRELATED_POSITION;
    }
    Node parent = node1.getParentNode();
    // A shared non-null parent is required; because this test precedes the identity check, an
    // orphan compared with itself is unrelated.
    if (parent != node2.getParentNode() || parent == null) {
      return UNRELATED_POSITION;
    }
    if (node1 == node2) {
      return 0;
    }
    // Only following siblings are scanned; failing to meet node2 there proves it lies earlier,
    // since both share a parent. The cost is the number of siblings after node1.
    Node sibling = node1;
    do {
      sibling = sibling.getNextSibling();
      if (sibling == node2) {
        return -1;
      }
    } while (sibling != null);

    // If we didn't find node2 after node1, node1 MUST be after node2!
    return 1;
  }

  // ##############################
  // # High-Level DOM Queries
  // ##############################

  /**
   * Returns true if the node's local name is one of the given names.
   */
  public static boolean hasClassNamedAny(Node node, String[] names, boolean caseSensitive) {
    // The node's local name, not its class attribute, is checked against names through
    // TextSearch.contains; a null node gives false.
    return (node != null) ? TextSearch.contains(names, node.getLocalName(), caseSensitive) : false;
  }
  
  /**
   * Returns the local name, or the node name when the local name is null, as for text nodes
   * ("#text") or nodes made with non-namespace DOM methods; a null node gives null.
   */
  public static String getLocalNameOrNodeName(Node node) {
    String nodeName;
    if (node != null) {
      nodeName = node.getLocalName();
      if (nodeName == null) {
        nodeName = node.getNodeName();
      }
    }
    else {
      nodeName = null;
    }
    return nodeName;
  }
  /**
   * Returns the local name, or the node name where there is none (same as getLocalNameOrNodeName).
   */
  public static String getName(Node node) {
    return getLocalNameOrNodeName(node);
  }

  
  /**
   * Returns true if both nodes are non-null and have the same node name,
   * optionally ignoring case.
   */
  public static boolean hasSameNodeName(Node node1, Node node2, boolean caseSensitive) {
    if (node1 != null && node2 != null) {
      // getNodeName is the qualified name including any prefix, so "a:p" and "b:p" differ even
      // when both prefixes map to one namespace.
      String name1 = node1.getNodeName();
      String name2 = node2.getNodeName();

      return TextSearch.matches(name1, name2, caseSensitive);
    }
    return false;
  }

  /**
   * Compare two nodes to see if they have equal contents, ignoring node
   * identity, position in the tree, and owner. Two elements are equal if they
   * have the same local name, namespace and attributes; child nodes are not
   * compared.
   */
  public static boolean isEqualNode(Node node1, Node node2, boolean caseSensitive) {
    if (node1 == null || node2 == null) {
      return false;
    }
    // Identity short-circuits before any type or content checks.
    if (node1 == node2) {
      return true;
    }
    
    short nodeType = node1.getNodeType();
    if (nodeType != node2.getNodeType()) {
      return false;
    }
    
    switch (nodeType) {
      case Node.ELEMENT_NODE:
        if (!TextSearch.matches(node1.getLocalName(), node2.getLocalName(), caseSensitive)) {
          return false;
        }
        String ns1 = node1.getNamespaceURI();
        String ns2 = node2.getNamespaceURI();
        // Namespaces agree when both are null or when TextSearch.matches accepts them under the
        // case flag.
        if (!(ns1 == null && ns2 == null || TextSearch.matches(ns1, ns2, caseSensitive))) {
          return false;
        }
        boolean hasAttributes = node1.hasAttributes();
        boolean otherHasAttributes = node2.hasAttributes();
        // If only one element has attributes the two differ; if neither has any, names and
        // namespaces decide alone.
        if (hasAttributes || otherHasAttributes) {
          if (!(hasAttributes && otherHasAttributes)) {
            return false;
          }
          NamedNodeMap attrs1 = node1.getAttributes();
          NamedNodeMap attrs2 = node2.getAttributes();
          
          // Check the attribute counts for a quick short-circuit
          int numAttrs = attrs1.getLength();
          // Equal counts plus a match in node2 for every attribute of node1 treat attributes as an
          // unordered set: (a="1", b="2") equals (b="2", a="1").
          if (numAttrs != attrs2.getLength()) {
            return false;
          }
          
          // Every attribute of the first node needs an equal one in the second
          for (int i = 0; i < numAttrs; i++) {
            // Each attribute of node1 is compared with every attribute of node2 by a recursive
            // call, so the cost grows with the square of the attribute count.
            Node attr1 = attrs1.item(i);
            boolean attrEqual = false;
            for (int j = 0; j < numAttrs; j++) {
              Node attr2 = attrs2.item(j);
              if (isEqualNode(attr1, attr2, caseSensitive)) {
                attrEqual = true;
                break;
              }
            }
            if (!attrEqual) {
              return false;
            }
          }
        }
        return true;
  
      case Node.ATTRIBUTE_NODE:
        if (TextSearch.matches(node1.getLocalName(), node2.getLocalName(), caseSensitive)) {
          ns1 = node1.getNamespaceURI();
          ns2 = node2.getNamespaceURI();
          if (ns1 == null && ns2 == null || TextSearch.matches(ns1, ns2, caseSensitive)) {
            // Attribute values are compared exactly with equals, whatever caseSensitive says; only
            // names and namespaces follow the flag.
            return node1.getNodeValue().equals(node2.getNodeValue());
          }
        }
        return false;
  
      case Node.TEXT_NODE:
      case Node.COMMENT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
        // Only node values are compared here; for a processing instruction this is its data, so
        // its target is not checked.
        return TextSearch.matches(node1.getNodeValue(), node2.getNodeValue(), caseSensitive);
    }
    // Other types, such as documents, fragments or doctypes, are unequal unless they are the same
    // object.
    return false;
  }
  
  /**
   * Compare two nodes to see if they are equal, including the need for them
   * to have the same tag names (and namespace URIs), ignoring case.
   */
  public static boolean isEqualNodeIgnoreCase(Node node1, Node node2) {
    return isEqualNode(node1, node2, false);
  }

  // #############################
  // # Miscellaneous Queries
  // #############################

  /**
   * Returns the base URI of the given node (which must be a NodeImpl).
   */
  public static String getBaseUri(Node node) {
    if (node != null) {
      // The cast requires NodeImpl; any other Node implementation fails with a ClassCastException.
      return ((NodeImpl)node).getBaseURI();
    }
    return null;
  }

  /**
   * Returns an array of nodes from the root of the tree to the given node.
   */
  public static Node[] getPathFromRoot(Node node) {
    // With null as ancestor the climb runs until it leaves the tree, so the root becomes the first
    // entry.
    return getPathFrom(null, node);
  }

  /**
   * Returns an array of nodes below ancestor down to the given node. If the
   * given node isn't a descendent of ancestor, null is returned.
   */
  public static Node[] getPathFrom(Node ancestor, Node node) {
    if (node != null) {
      // distanceUpTo sizes the array, and ancestor itself is not included. Example: node N with
      // parent P directly under ancestor A gives length 2, with path[0] = P and path[1] = N. Node
      // equal to ancestor gives an empty array.
      int depth = distanceUpTo(node, ancestor);
      if (depth != -1) {
        Node[] path = new Node[depth];

        // The array is filled from the back while climbing, so the top-most node lands first.
        while (--depth >= 0) {
          path[depth] = node;
          node = node.getParentNode();
        }
        return path;
      }
    }
    return null;
  }

  /**
   * Returns the value bound to the given name for the node.
   */
  public static Object getBoundValue(Node node, String name) throws Exception {
    return getBoundValueIn(node, name, null);
  }

  /**
   * Returns the value bound to the given name in the given namespace for the
   * node.
   */
  public static Object getBoundValueIn(Node node, String name, String namespace) throws Exception {
    // Any exception thrown by BoundValueResolver.resolve propagates unchanged to the caller.
    return BoundValueResolver.resolve(node, name, namespace);
  }
  // ###########################
  // # Positioning of Nodes
  // ###########################

  /**
   * Inserts the second node as the next sibling of the first.
   */
  public static void insertAfter(Node sibling, Node node) {
    if (sibling != null && node != null) {
      Node parent = sibling.getParentNode();
      if (parent != null) {
        // The next sibling may be null, and insertBefore with a null reference appends, so
        // inserting after the last child works.
        parent.insertBefore(node, sibling.getNextSibling());
      }
    }
  }

  /**
   * Inserts the given node as the child of the given parent after the given
   * sibling. If the sibling is null, the node is inserted as the first child
   * of the given parent.
   */
  public static void insertChildAfter(Node sibling, Node parent, Node node) {
    if (parent != null && node != null) {
      if (sibling == null) {
        // An empty parent also works, since getFirstChild is then null and the node is appended.
        parent.insertBefore(node, parent.getFirstChild());
      }
      else {
        // sibling must be a child of parent, because its next sibling serves as the insertion
        // reference.
        parent.insertBefore(node, sibling.getNextSibling());
      }
    }
  }

  /**
   * Inserts the second node as the previous sibling of the first.
   */
  public static void insertBefore(Node sibling, Node node) {
    if (sibling != null && node != null) {
      Node parent = sibling.getParentNode();
      if (parent != null) {
        parent.insertBefore(node, sibling);
      }
    }
  }

  /**
   * Inserts the given node as the child of the given parent before the given
   * sibling. If the sibling is null, the node is inserted as the last child of
   * the parent.
   */
  public static void insertChildBefore(Node sibling, Node parent, Node node) {
    if (parent != null && node != null) {
      if (sibling == null) {
        parent.appendChild(node);
      }
      else {
        parent.insertBefore(node, sibling);
      }
    }
  }

  /**
   * Adds the node as the first child in the given parent.
   */
  public static void prependChild(Node parent, Node node) {
    if (parent != null && node != null) {
      parent.insertBefore(node, parent.getFirstChild());
    }
  }

  /**
   * Adds the node as the last child in the given parent.
   */
  public static void appendChild(Node parent, Node node) {
    if (parent != null && node != null) {
      parent.appendChild(node);
    }
  }

  /**
   * Inserts the node as the Nth child of the given parent.
   */
  public static void insertChildAtIndex(Node parent, int index, Node node) {
    if (parent != null && node != null) {
      // item() returns null for an index past the end, so an out-of-range index appends the node.
      parent.insertBefore(node, parent.getChildNodes().item(index));
    }
  }

  // #########################
  // # Removing Nodes
  // #########################

  /**
   * Wraps a node in a new node (wrapNode), removing the node from its parent
   * but preserving the spot in the tree it occupied.
   */
  public static void wrapNode(Node node, Node wrapNode) {
    if (node != null && wrapNode != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        // The next sibling is read before the move because appendChild detaches node and its old
        // slot would be lost; the wrapper then takes that slot, or is appended when node was last.
        Node sibling = node.getNextSibling();
        wrapNode.appendChild(node);
        parent.insertBefore(wrapNode, sibling);
      }
    }
  }

  /**
   * Removes the given child from its parent node.
   */
  public static void removeNode(Node node) {
    if (node != null) {
      Node parent = node.getParentNode();
      if (parent != null) {
        parent.removeChild(node);
      }
    }
  }

  /**
   * Removes the given node from the tree, moving its children into the place
   * it used to occupy.
   */
  public static void unwrapNode(Node child) {
    if (child != null) {
      Node parent = child.getParentNode();
      if (parent != null) {
        Node tmpChild;

        // Move all the children up a level, as siblings immediately preceeding the
        // node being removed
        while ((tmpChild = child.getFirstChild()) != null) {
          // Taking the first child each time and inserting it before the node keeps the children's
          // order: P(a, b) puts a then b where P stood, and P is removed afterwards.
          parent.insertBefore(child.removeChild(tmpChild), child);
        }
        parent.removeChild(child);
      }
    }
  }

  /**
   * Removes the Nth child from the given parent node.
   */
  public static void removeChildAt(Node parent, int index) {
    if (parent != null) {
      // An out-of-range index gives null from item() and nothing is removed.
      Node child = parent.getChildNodes().item(index);
      if (child != null) {
        parent.removeChild(child);
      }
    }
  }

  /**
   * Removes all child nodes from the given node, but does not remove the node
   * itself. After a call to this method, node.hasChildNodes() will be false.
   */
  public static void removeAllChildren(Node node) {
    if (node != null) {
      // Removing the first child until none remain avoids index drift in the live child list.
      while (node.hasChildNodes()) {
        node.removeChild(node.getFirstChild());
      }
    }
  }

  /**
   * Removes all descendent nodes from the given node, but does not remove the
   * node itself. After a call to this method, node.hasChildNodes() will be
   * false.
   */
  public static void removeAllDescendants(Node node) {
    if (node != null) {
      while (node.hasChildNodes()) {
        Node child = node.getFirstChild();
        // Each child's subtree is emptied depth-first before the child is detached, so every
        // descendant is detached one by one rather than only the top-level children.
        if (child.hasChildNodes()) {
          removeAllDescendants(child);
        }
        node.removeChild(child);
      }
    }
  }

  // ##################################
  // # Cloning & Modifying Node
  // ##################################

  /**
   * Sets the given node's name, keeping its namespace.
   */
  public static void renameNode2(Node node, String newName) {
    if (node != null) {
      String existingNS = node.getNamespaceURI();
      // The renamed node is discarded here; callers that need it use renameKeepingNamespace.
      renameNodeTo(node, existingNS, newName);
    }
  }

  /**
   * Sets the given node's name and namespace.
   */
  public static void renameNodeWithNamespace(Node node, String namespace, String newName) {
    renameNodeTo(node, namespace, newName);
  }

  /**
   * Renames the node, preserving its namespace URI. Returns the node with
   * the new name.
   */
  public static Node renameKeepingNamespace(Node node, String newName) {
    if (node != null) {
      String existingNS = node.getNamespaceURI();
      return renameNodeTo(node, existingNS, newName);
    }
    return null;
  }

  /**
   * Renames the node into the given namespace and qualified name. Returns the
   * renamed node.
   */
  public static Node renameNodeTo(Node node, String namespace, String newName) {
    if (node != null && newName != null) {
      // The cast requires a DocumentImpl owner; renameNode may hand back a different node than it
      // was given, which is why its result is returned.
      DocumentImpl owner = (DocumentImpl)node.getOwnerDocument();
      return owner.renameNode(node, namespace, newName);
    }
    return null;
  }

  /**
   * Sets the text content of a node (any data associated with the node including
   * text values, child nodes, or CDATA).
   */
  public static void setTextContent2(Node node, String newText) {
    // Null text is ignored rather than clearing the node.
    if (node == null || newText == null) {
      return;
    }
    ((NodeImpl)node).setTextContent(newText);
  }

  /**
   * Gets the text content of a node (any data associated with the node including
   * text values, child nodes, or CDATA).
   */
  public static String getTextContent2(Node node) {
    if (node != null) {
      return ((NodeImpl)node).getTextContent();
    }
    // A null node yields "" instead of null, so hasText can call this without its own check.
    return "";
  }
  /**
   * Gets the text content of a node of any DOM implementation; "" for null.
   */
  public static String getTextContent(Node node) {
    return (node != null) ? node.getTextContent() : "";
  }


  /**
   * Returns true if the given node has non-empty text content.
   */
  public static boolean hasText(Node node) {
    return !TextSearch.isEmpty(getTextContent2(node));
  }

  /**
   * Gets all of the text content of a node and its child nodes, recursively.
   */
  public static String getAllText(Node node) {
    StringBuffer buffer = new StringBuffer();

    appendText(node, buffer);
    return buffer.toString();
  }

  /**
   * Appends the node values of the node's descendants, followed by the node's
   * own value, to the buffer.
   */
  private static void appendText(Node node, StringBuffer buffer) {
    // node must not be null. Children are appended before the node's own value, and elements have
    // no node value, so <p>a<b>c</b></p> gives "ac". Comment and processing-instruction data are
    // included, while attributes are not children and are skipped.
    Node child = node.getFirstChild();

    while (child != null) {
      appendText(child, buffer);
      child = child.getNextSibling();
    }
    String value = node.getNodeValue();
    if (value != null) {
      buffer.append(value);
    }
  }

  /**
   * Creates a new document fragment, moves all the child nodes from the given
   * node into the fragment and returns that fragment.
   */
  public static DocumentFragment extractChildrenToFragment(Node node) {
    if (node != null) {
      Document document = DomUtils.getOwnerDocumentOrSelf(node);

      if (document != null) {
        DocumentFragment fragment = document.createDocumentFragment();

        // appendChild moves each first child into the fragment, shrinking node's child list, so
        // the loop ends when node is empty and the original order is kept.
        while (node.hasChildNodes()) {
          fragment.appendChild(node.getFirstChild());
        }
        return fragment;
      }
    }
    return null;
  }

  // ###################################
  // # Namespace-Related Methods
  // ###################################

  /**
   * Given the prefix of a namespace element, returns the namespace that prefix
   * is bound to, or null if no namespace is bound.
   */
  public static String lookupNamespaceForPrefix(Node node, String prefix) {
    String namespace = null;
    // Nodes are checked from node upward, so the nearest declaration wins and an inner rebinding
    // of a prefix hides an outer one.
    while (node != null) {
      namespace = findNamespaceDeclaration(node, prefix);
      if (namespace != null) {
        return namespace;
      }
      node = node.getParentNode();
    }
    return null;
  }

  /**
   * Returns the namespace a prefix maps to in this element, if defined.
   */
  private static String findNamespaceDeclaration(Node node, String prefix) {
    if (node.hasAttributes()) {
      NamedNodeMap attrs = node.getAttributes();
      int numAttrs = attrs.getLength();

      if (prefix == null) {
        // See if a default namespace was declared
        for (int i = 0; i < numAttrs; i++) {
          Node attr = attrs.item(i);
          String attrNS = attr.getNamespaceURI();
          // A default declaration is the attribute named exactly "xmlns" in XMLNS_NAMESPACE; its
          // value is the default namespace.
          if (attrNS != null && attrNS.equals(XMLNS_NAMESPACE) && attr.getNodeName().equals(XMLNS_PREFIX)) {
            return attr.getNodeValue();
          }
        }
      }
      else {
        // Look for a namespace-aware attribute with the given prefix
        for (int i = 0; i < numAttrs; i++) {
          Node attr = attrs.item(i);
          String attrNS = attr.getNamespaceURI();
          if (attrNS != null && attrNS.equals(XMLNS_NAMESPACE)) {
            String attrPrefix = attr.getPrefix();
            // A prefixed declaration has prefix "xmlns" and the sought prefix as local name:
            // xmlns:x="urn:a" answers prefix "x" with "urn:a".
            if (attrPrefix != null && attrPrefix.equals(XMLNS_PREFIX) && attr.getLocalName().equals(prefix)) {
              return attr.getNodeValue(); // return the namespace the prefix binds to
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Given a namespace, returns the prefix bound to it, or null if no prefix
   * is bound.
   */
  public static String lookupPrefixForNamespace(Node node, String namespace) {
    String prefix = null;
    while (node != null) {
      // The nearest element declaring namespace decides which prefix is returned.
      prefix = findPrefixDeclaration(node, namespace);
      if (prefix != null) {
        return prefix;
      }
      node = node.getParentNode();
    }
    return null;
  }

  /**
   * Returns the prefix of the namespace if explicitly declared in the node by
   * an attribute in the namespace "http://www.w3.org/2000/xmlns/".
   */
  private static String findPrefixDeclaration(Node node, String namespace) {
    if (node.hasAttributes()) {
      NamedNodeMap attrs = node.getAttributes();
      int numAttrs = attrs.getLength();

      for (int i = 0; i < numAttrs; i++) {
        Node attr = attrs.item(i);
        String attrNS = attr.getNamespaceURI();
        if (attrNS != null && attrNS.equals(XMLNS_NAMESPACE)) {
          // For a default declaration whose value is namespace, the empty prefix is returned.
          if (attr.getNodeName().equals(XMLNS_PREFIX)) {
            if (attr.getNodeValue().equals(namespace)) {
              return "";
            }
          }
          else {
            String attrPrefix = attr.getPrefix();
            // For a declaration such as xmlns:x bound to namespace, the local name "x" is
            // returned.
            if (attrPrefix != null && attrPrefix.equals(XMLNS_PREFIX) && attr.getNodeValue().equals(namespace)) {
              return (attr.getLocalName()); // return the prefix bound to the namespace
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the namespace of the node or of its nearest ancestor that has one,
   * or the document's root namespace if node is a document, or null if none
   * is found.
   */
  public static String getNamespaceOf(Node node) {
    if (node == null) {
      return null;
    }
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      // A document uses its document element's namespace; a document without a document element
      // fails here.
      return ((Document)node).getDocumentElement().getNamespaceURI();
    }
    String value = null;

    // Each node's namespace is read before moving up, stopping at the first non-null one or the
    // top of the tree; text nodes have none, so they take their nearest element's namespace.
    do {
      value = node.getNamespaceURI();
      node = node.getParentNode();
    }
    while (node != null && value == null);
    return value;
  }

  // #########################################################
  // # Namespace Nodes
  // #########################################################

  /**
   * Returns a qualified name for the given prefix and local name, or just the
   * local name if either is empty.
   */
  public static String qualifiedName(String prefix, String localName) {
    // Example: prefix "x" and local name "p" give "x:p"; when TextSearch.isNotEmpty rejects either
    // part, localName is returned unchanged.
    if (TextSearch.isNotEmpty(prefix) && TextSearch.isNotEmpty(localName)) {
      return new StringBuffer().append(prefix).append(":").append(localName).toString();
    }
    return localName;
  }

  /**
   * Creates an element of a given (namespace) name, using an existing
   * namespace prefix if found, or otherwise an unused prefix. If no namespace
   * is given, the namespace of the reference node is used.
   */
  public static Element createElement(
      Node refNode, String localName, String namespace, String prefix) {

    Document document = getOwnerDocumentOrSelf(refNode);
    if (document != null) {
      // With no namespace given, the element takes the namespace in effect at refNode from
      // getNamespaceOf and gets the unprefixed localName.
      if (namespace == null) {
        String usedNamespace = getNamespaceOf(refNode);
        return document.createElementNS(usedNamespace, localName);
      }
      // Otherwise a prefix already bound to namespace is reused or a free one is chosen. No xmlns
      // declaration is added here, so callers use declareNamespace when one is needed.
      String actualPrefix = uniquePrefix(refNode, namespace, prefix);
      if (actualPrefix != null) {
        String qualifiedName = qualifiedName(actualPrefix, localName);
        return document.createElementNS(namespace, qualifiedName);
      }
    }
    return null;
  }

  /**
   * Finds a prefix associated with the namespace, or else a prefix not yet
   * bound at the reference node.
   */
  private static String uniquePrefix(Node refNode, String namespace, String desiredPrefix) {
    if (refNode != null && namespace != null) {
      // An existing binding for namespace takes precedence over desiredPrefix.
      String actualPrefix = lookupPrefixForNamespace((NodeImpl)refNode, namespace);
      if (actualPrefix != null) {
        return actualPrefix;
      }
      
      // "NS" becomes the base name when no prefix was asked for.
      if (TextSearch.isEmpty(desiredPrefix)) {
        desiredPrefix = "NS";
      }
      
      // See if the preferred prefix is unbound
      if (lookupNamespaceForPrefix(refNode, desiredPrefix) == null) {
        return desiredPrefix;
      }
      
      // We've got a conflicting prefix; append an integer to find one that
      // works
      StringBuffer buffer = new StringBuffer();
      // Numbers are appended from 1 until an unbound name appears. Example: desired "x" bound
      // elsewhere and "x1" bound too gives "x2". The loop has no upper bound and stops at the
      // first free name.
      for (int i = 1; ; i++) {
        buffer.setLength(0);
        buffer.append(desiredPrefix).append(i);
        String newPrefix = buffer.toString();

        if (lookupNamespaceForPrefix(refNode, newPrefix) == null) {
          return newPrefix;
        }
      }
    }
    return null;
  }

  /**
   * Moves all elements in the old namespace within the given node into the
   * new namespace.
   */
  public static void replaceNamespace(Node root, String newNamespace, String oldNamespace) {
    // recurse is true, so the whole subtree below root is processed.
    replaceNamespaceIn(root, newNamespace, oldNamespace, true);
  }

  /**
   * Moves the given node and (optionally) its descendants from the old
   * namespace into the new namespace. Returns the possibly renamed node.
   */
  public static Node replaceNamespaceIn(
      Node root, String newNamespace, String oldNamespace, boolean recurse) {
    Node node = root;
    if (node != null) {

      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String docNamespace = node.getNamespaceURI();
        // Only elements currently in oldNamespace are renamed, and nothing changes when old and
        // new are equal; passing getNodeName keeps the existing prefix in the qualified name.
        if (ObjectUtils.areEqual(docNamespace, oldNamespace) && !ObjectUtils.areEqual(docNamespace, newNamespace)) {
          // Rename the node to be in the new namespace
          node = DomUtils.renameNodeTo(node, newNamespace, node.getNodeName());
        }
      }
      // Recursion proceeds from node, the possibly renamed element, so its current children are
      // the ones visited.
      if (recurse && node.hasChildNodes()) {
        Node child = node.getFirstChild();
        while (child != null) {
          // The next sibling is taken before recursing because renaming may put a new node in
          // child's place, after which child's sibling link cannot be relied on.
          Node nextChild = child.getNextSibling();
          // Replace the child's namespace instances (recursively)
          DomUtils.replaceNamespaceIn(child, newNamespace, oldNamespace, true);
          child = nextChild;
        }
      }
    }
    return node;
  }

  /**
   * Declares the given namespace under the given prefix on the node.
   */
  public static void declareNamespace(Node node, String namespace, String prefix) {
    if (node != null && namespace != null && prefix != null) {
      // Example: prefix "x" gives the attribute name "xmlns:x" in XMLNS_NAMESPACE, with namespace
      // as its value.
      String name = qualifiedName(XMLNS_PREFIX, prefix);
      setAttributeNS2(node, XMLNS_NAMESPACE, name, namespace, true);
    }
  }

  // ###############################################
  // # Comparisons, Selection and Range Considerations
  // ###############################################

  /**
   * Returns true if the given range contains the boundary as a comparison
   * point.
   */
  public static boolean rangeContainsBoundary(Range range, DomPosition position) {
    // This and the range helpers that follow forward their arguments unchanged to DomRanges.
    return DomRanges.containsPosition(range, position);
  }

  /**
   * Returns true if the given range contains a boundary at the given point.
   */
  public static boolean rangeContainsPoint(Range range, Node node, int offset) {
    return DomRanges.containsPoint(range, node, offset);
  }

  /**
   * Compares the given boundary points.
   */
  public static boolean isBoundaryBefore(
      Node commonAncestor, int offset1, Node ancestor, int offset2, Node otherAncestor, int otherOffset) {
    return DomRanges.isBoundaryBefore(commonAncestor, offset1, ancestor, offset2, otherAncestor, otherOffset);
  }

  /**
   * Compares the given range with the given boundary position.
   */
  public static boolean rangeCompareBoundary(Range range1, DomPosition position) {
    return DomRanges.compareBoundary(range1, position);
  }

  /**
   * Returns true if the given range "intersects" the point.
   */
  public static boolean rangeIntersectsPoint(Range range, Node ancestor, int offset) {
    return DomRanges.intersectsPoint(range, ancestor, offset);
  }
  
  /**
   * Moves the children of the given node into document fragments, each
   * fragment holding a run of consecutive siblings with the same node name.
   */
  public static ArrayList splitIntoFragments(Node root, boolean caseSensitive) {
    // Example: children a, a, b, a become fragments [a a], [b], [a]; adjacent text nodes share the
    // name "#text" and land in one fragment. root ends up empty, and it must not be a Document,
    // whose owner document is null.
    ArrayList fragments = new ArrayList();
    DocumentFragment currentFragment = null;
    Node lastChild = null;
    for (Node child = root.getFirstChild(); child != null;) {
      // next is read before child is moved, because appending to a fragment detaches child from
      // root.
      Node next = child.getNextSibling();
      
      // On the first child lastChild is null, so hasSameNodeName returns false and a new fragment
      // is started.
      if (DomUtils.hasSameNodeName(lastChild, child, caseSensitive)) {
        // Add to the current fragment
        if (currentFragment != null) {
          currentFragment.appendChild(child);
        }
      }
      else {
        // Create a new fragment
        currentFragment = root.getOwnerDocument().createDocumentFragment();
        currentFragment.appendChild(child); // child will detach
        fragments.add(currentFragment);
      }
      
      // Move to the next sibling and keep track of the last child (before move)
      lastChild = child;
      child = next;
    }
    return fragments;
  }

   
  
 /**
   * Comparator to sort nodes in document order using default starting
   * offsets of zero for both end points.
   */
  public static final Comparator DOCUMENT_ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      // Both positions use offset 0, so nodes are ordered by where they start; the raw Comparator
      // casts its arguments to Node and fails on other objects.
      return DomPosition.compare((Node)o1, 0, (Node)o2, 0);
    }
  };

}
