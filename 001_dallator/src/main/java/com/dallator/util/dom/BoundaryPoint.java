package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A boundary point in a DOM tree: a container node and an offset in it, as in DOM ranges. For
 * character data the offset counts characters, for any other node it counts children.
 *
 * <p>A point leans forwards or backwards: when content is inserted exactly at the point, the edit
 * operations move a forwards point behind the new content and leave a backwards point in front
 * of it.
 *
 * <p>A point can be locked: it then anchors itself to a node (the node after it when locked
 * forwards, the node before it when locked backwards, or its text node) and reports its place
 * from that anchor, so it stays at the same place in the content while the tree around it is
 * edited. Setting a locked point moves the anchor; unlocking keeps the current place.
 */
public class BoundaryPoint implements Comparable {

  // Anchor kinds of a locked point.
  private static final int ANCHOR_NONE = 0;
  private static final int ANCHOR_BEFORE_NODE = 1;
  private static final int ANCHOR_AFTER_NODE = 2;
  private static final int ANCHOR_CONTAINER_START = 3;
  private static final int ANCHOR_CONTAINER_END = 4;
  private static final int ANCHOR_TEXT = 5;

  private Node container;
  private int offset;
  private boolean forwards = true;

  private int anchorType = ANCHOR_NONE;
  private Node anchor;
  private boolean lockForwards;

  public BoundaryPoint() {
  }

  public BoundaryPoint(Node container, int offset) {
    this.container = container;
    this.offset = offset;
  }

  public BoundaryPoint(BoundaryPoint point) {
    if (point != null) {
      this.container = point.getContainer();
      this.offset = point.getOffset();
      this.forwards = point.forwards;
    }
  }

  // Factories.

  /**
   * Returns the start (start is true) or end point of the range, or null for a null range.
   */
  public static BoundaryPoint create(Range range, boolean start) {
    if (range == null) {
      return null;
    }
    return start ? new BoundaryPoint(range.getStartContainer(), range.getStartOffset())
        : new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
  }

  /**
   * Returns the point just before the node in its parent.
   */
  public static BoundaryPoint createBefore(Node node) {
    BoundaryPoint point = new BoundaryPoint();
    point.setBefore(node);
    return point;
  }

  /**
   * Returns the point just after the node in its parent.
   */
  public static BoundaryPoint createAfter(Node node) {
    BoundaryPoint point = new BoundaryPoint();
    point.setAfter(node);
    return point;
  }

  /**
   * Returns the last point inside the node.
   */
  public static BoundaryPoint createLast(Node node) {
    return new BoundaryPoint(node, getMaxOffset(node));
  }

  // Static helpers.

  /**
   * Returns the largest offset in the node: the text length for character data, the child count
   * for other nodes, 0 for null.
   */
  public static int getMaxOffset(Node node) {
    if (node == null) {
      return 0;
    }
    if (node instanceof CharacterData) {
      return ((CharacterData)node).getLength();
    }
    int count = 0;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      count++;
    }
    return count;
  }

  /**
   * Returns the node right after the point: the child at the offset of an element (null at the
   * end), or the character data node itself.
   */
  public static Node getFirstNodeAfter(Node container, int offset) {
    if (container == null) {
      return null;
    }
    if (container instanceof CharacterData) {
      return container;
    }
    return childAt(container, offset);
  }

  /**
   * Returns the node right before the point: the child before the offset of an element (null at
   * offset 0), or the character data node itself.
   */
  public static Node getFirstNodeBefore(Node container, int offset) {
    if (container == null) {
      return null;
    }
    if (container instanceof CharacterData) {
      return container;
    }
    return offset > 0 ? childAt(container, offset - 1) : null;
  }

  /** Returned by compareBoundaryPoints for points in different trees. */
  public static final short UNRELATED = Short.MIN_VALUE;

  /**
   * Compares two boundary points in document order: -1 if the first is before the second, 0 if
   * they are equal, 1 if it is after, UNRELATED if they lie in different trees.
   */
  public static short compareBoundaryPoints(Node containerA, int offsetA, Node containerB, int offsetB) {
    if (containerA == containerB) {
      return (short)(offsetA < offsetB ? -1 : (offsetA == offsetB ? 0 : 1));
    }
    // B inside A: compare A's offset with the index of A's child that holds B.
    Node child = childOf(containerA, containerB);
    if (child != null) {
      return (short)(offsetA <= indexOf(child) ? -1 : 1);
    }
    // A inside B.
    child = childOf(containerB, containerA);
    if (child != null) {
      return (short)(offsetB <= indexOf(child) ? 1 : -1);
    }
    if (getCommonAncestor(containerA, containerB) == null) {
      return UNRELATED;
    }
    return (short)compareNodes(containerA, containerB);
  }

  /**
   * Compares two points; a null point comes before any other.
   */
  public static short compareBoundaryPoints(BoundaryPoint a, BoundaryPoint b) {
    if (a == null || b == null) {
      return (short)(a == b ? 0 : (a == null ? -1 : 1));
    }
    return compareBoundaryPoints(a.getContainer(), a.getOffset(), b.getContainer(), b.getOffset());
  }

  /**
   * Returns true if both points are null or stand at the same container and offset.
   */
  public static boolean boundaryPointEquals(BoundaryPoint a, BoundaryPoint b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.getContainer() == b.getContainer() && a.getOffset() == b.getOffset();
  }

  /**
   * Returns the point in the deepest node holding both points, just before the child that
   * holds the earlier of them (or at that point if it lies in the common node itself).
   */
  public static BoundaryPoint getCommonAncestorPosition(BoundaryPoint a, BoundaryPoint b) {
    if (a == null || b == null) {
      return null;
    }
    BoundaryPoint first = compareBoundaryPoints(a, b) <= 0 ? a : b;
    Node ancestor = getCommonAncestor(a.getContainer(), b.getContainer());
    if (ancestor == null) {
      return null;
    }
    if (first.getContainer() == ancestor) {
      return new BoundaryPoint(ancestor, first.getOffset());
    }
    Node child = childOf(ancestor, first.getContainer());
    return new BoundaryPoint(ancestor, indexOf(child));
  }

  /**
   * Returns the character offset in the XML source text that corresponds to the point, by
   * walking the markup of the text in step with the node path of the point. Returns the text
   * length if the point lies past the parsed markup, 0 for a null point or text.
   */
  public static int determineTextPosition(String text, BoundaryPoint point) {
    if (text == null || point == null || point.getContainer() == null) {
      return 0;
    }
    return new SourceLocator(text).locate(point.getContainer(), point.getOffset());
  }

  // Accessors.

  public Node getContainer() {
    refresh();
    return container;
  }

  public int getOffset() {
    refresh();
    return offset;
  }

  public void setContainer(Node container) {
    refresh();
    this.container = container;
    reanchor();
  }

  public void setOffset(int offset) {
    refresh();
    this.offset = offset;
    reanchor();
  }

  /**
   * Sets container and offset together.
   */
  public void setValues(Node container, int offset) {
    this.container = container;
    this.offset = offset;
    reanchor();
  }

  /**
   * Takes container and offset of the given point; a null point leaves this one unchanged.
   */
  public void setBoundaryPoint(BoundaryPoint point) {
    if (point != null) {
      setValues(point.getContainer(), point.getOffset());
    }
  }

  /**
   * Sets container and offset together (same as setValues).
   */
  public void setBoundaryPoint(Node container, int offset) {
    setValues(container, offset);
  }

  /**
   * Moves the point just before the node in its parent.
   */
  public void setBefore(Node node) {
    setValues(node.getParentNode(), indexOf(node));
  }

  /**
   * Moves the point just after the node in its parent.
   */
  public void setAfter(Node node) {
    setValues(node.getParentNode(), indexOf(node) + 1);
  }

  public boolean isForwards() {
    return forwards;
  }

  public void setForwards(boolean forwards) {
    this.forwards = forwards;
  }

  /**
   * Returns true if the point has a container and its offset lies within 0 and the largest
   * offset of the container.
   */
  public boolean isValid() {
    Node node = getContainer();
    int value = getOffset();
    return node != null && value >= 0 && value <= getMaxOffset(node);
  }

  public Node getFirstNodeAfter() {
    return getFirstNodeAfter(getContainer(), getOffset());
  }

  public Node getFirstNodeBefore() {
    return getFirstNodeBefore(getContainer(), getOffset());
  }

  /**
   * Returns the next point in document order: one character on in character data, into the
   * child after the point, or out of the container behind it; null at the end of the tree.
   */
  public BoundaryPoint getNext() {
    Node node = getContainer();
    int value = getOffset();
    if (node == null) {
      return null;
    }
    if (value < getMaxOffset(node)) {
      if (node instanceof CharacterData) {
        return new BoundaryPoint(node, value + 1);
      }
      return new BoundaryPoint(childAt(node, value), 0);
    }
    Node parent = node.getParentNode();
    return parent != null ? new BoundaryPoint(parent, indexOf(node) + 1) : null;
  }

  /**
   * Returns the previous point in document order: one character back in character data, into
   * the end of the child before the point, or out of the container in front of it; null at the
   * start of the tree.
   */
  public BoundaryPoint getPrevious() {
    Node node = getContainer();
    int value = getOffset();
    if (node == null) {
      return null;
    }
    if (value > 0) {
      if (node instanceof CharacterData) {
        return new BoundaryPoint(node, value - 1);
      }
      Node child = childAt(node, value - 1);
      return new BoundaryPoint(child, getMaxOffset(child));
    }
    Node parent = node.getParentNode();
    return parent != null ? new BoundaryPoint(parent, indexOf(node)) : null;
  }

  /**
   * Compares this point with another in document order.
   */
  public int compareTo(BoundaryPoint point) {
    return compareBoundaryPoints(this, point);
  }

  public int compareTo(Object o) {
    return compareTo((BoundaryPoint)o);
  }

  // Locking.

  /**
   * Anchors the point to the node after it (forwards) or before it (backwards), or to its
   * character data node, so it keeps its place in the content while the tree is edited.
   */
  public void lock(boolean forwards) {
    refresh();
    lockForwards = forwards;
    anchorType = ANCHOR_BEFORE_NODE; // marks the point as locked for reanchor
    reanchor();
  }

  /**
   * Releases the anchor; the point keeps its current container and offset.
   */
  public void unlock() {
    refresh();
    anchorType = ANCHOR_NONE;
    anchor = null;
  }

  public boolean isLocked() {
    return anchorType != ANCHOR_NONE;
  }

  // Lock types as BoundaryContainer reports them: unlocked, locked forwards, locked backwards.
  static final byte LOCK_NONE = 0;
  static final byte LOCK_FORWARDS = 1;
  static final byte LOCK_BACKWARDS = 2;

  byte getLockType() {
    return !isLocked() ? LOCK_NONE : (lockForwards ? LOCK_FORWARDS : LOCK_BACKWARDS);
  }

  /**
   * Locks the point forwards or backwards, or unlocks it, as the lock type tells.
   */
  void setLockType(byte lockType) {
    if (lockType == LOCK_NONE) {
      unlock();
    }
    else {
      lock(lockType == LOCK_FORWARDS);
    }
  }

  private void reanchor() {
    if (anchorType == ANCHOR_NONE) {
      return;
    }
    anchor = null;
    if (container == null) {
      anchorType = ANCHOR_TEXT;
    }
    else if (container instanceof CharacterData) {
      anchorType = ANCHOR_TEXT;
      anchor = container;
    }
    else if (lockForwards) {
      anchor = childAt(container, offset);
      anchorType = anchor != null ? ANCHOR_BEFORE_NODE : ANCHOR_CONTAINER_END;
    }
    else {
      anchor = offset > 0 ? childAt(container, offset - 1) : null;
      anchorType = anchor != null ? ANCHOR_AFTER_NODE : ANCHOR_CONTAINER_START;
    }
  }

  /**
   * Recomputes container and offset from the anchor of a locked point. An anchor node that has
   * left its parent leaves the last known place.
   */
  private void refresh() {
    switch (anchorType) {
      case ANCHOR_BEFORE_NODE:
      case ANCHOR_AFTER_NODE:
        Node parent = anchor.getParentNode();
        if (parent != null) {
          container = parent;
          offset = indexOf(anchor) + (anchorType == ANCHOR_AFTER_NODE ? 1 : 0);
        }
        break;
      case ANCHOR_CONTAINER_START:
        offset = 0;
        break;
      case ANCHOR_CONTAINER_END:
        offset = getMaxOffset(container);
        break;
      case ANCHOR_TEXT:
        if (container != null) {
          offset = Math.min(offset, getMaxOffset(container));
        }
        break;
      default:
        break;
    }
  }

  // Object.

  public boolean equals(Object o) {
    if (o instanceof BoundaryPoint) {
      BoundaryPoint point = (BoundaryPoint)o;
      return point.getContainer() == getContainer() && point.getOffset() == getOffset();
    }
    return false;
  }

  public int hashCode() {
    Node node = getContainer();
    return (node == null ? 0 : System.identityHashCode(node)) * 31 + getOffset();
  }

  public String toString() {
    Node node = getContainer();
    return "BoundaryPoint[" + (node == null ? "null" : node.getNodeName()) + ", " + getOffset()
        + (forwards ? ", forwards" : ", backwards") + "]";
  }

  // Tree helpers shared with the range classes.

  static Node childAt(Node node, int index) {
    if (node == null || index < 0) {
      return null;
    }
    Node child = node.getFirstChild();
    for (int i = 0; child != null && i < index; i++) {
      child = child.getNextSibling();
    }
    return child;
  }

  static int indexOf(Node node) {
    int index = 0;
    for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      index++;
    }
    return index;
  }

  /**
   * Returns the child of ancestor that is or holds node, or null if node is not below ancestor.
   */
  static Node childOf(Node ancestor, Node node) {
    if (ancestor == null) {
      return null;
    }
    for (Node current = node; current != null; current = parentOf(current)) {
      Node parent = parentOf(current);
      if (parent == ancestor) {
        return current;
      }
    }
    return null;
  }

  static Node parentOf(Node node) {
    return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((org.w3c.dom.Attr)node).getOwnerElement() : node.getParentNode();
  }

  /**
   * Returns the deepest node holding both nodes (either may be it), or null.
   */
  static Node getCommonAncestor(Node a, Node b) {
    if (a == null || b == null) {
      return null;
    }
    ArrayList ancestors = new ArrayList();
    for (Node node = a; node != null; node = parentOf(node)) {
      ancestors.add(node);
    }
    for (Node node = b; node != null; node = parentOf(node)) {
      for (int i = 0; i < ancestors.size(); i++) {
        if (ancestors.get(i) == node) {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * Compares two nodes in document order (an ancestor comes before its descendants).
   */
  static int compareNodes(Node a, Node b) {
    if (a == b) {
      return 0;
    }
    Node ancestor = getCommonAncestor(a, b);
    if (ancestor == null) {
      throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Nodes are not in the same tree");
    }
    if (ancestor == a) {
      return -1;
    }
    if (ancestor == b) {
      return 1;
    }
    Node childA = childOf(ancestor, a);
    Node childB = childOf(ancestor, b);
    for (Node node = childA.getNextSibling(); node != null; node = node.getNextSibling()) {
      if (node == childB) {
        return -1;
      }
    }
    return 1;
  }

  /**
   * Walks XML source text markup in step with a DOM node path.
   */
  static final class SourceLocator {

    private final String text;
    private int pos;

    SourceLocator(String text) {
      this.text = text;
    }

    int locate(Node container, int offset) {
      // The path from the document (or root) down to the container, as child indexes.
      ArrayList path = new ArrayList();
      Node node = container;
      while (node.getParentNode() != null && node.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
        path.add(0, Integer.valueOf(indexOf(node)));
        node = node.getParentNode();
      }
      boolean inDocument = node.getParentNode() != null;
      pos = 0;
      // The root element: skip prolog items until the first start tag.
      if (inDocument || container.getNodeType() == Node.ELEMENT_NODE) {
        if (!skipToRootElement()) {
          return text.length();
        }
        if (!(container instanceof CharacterData) || !path.isEmpty()) {
          if (!enterElement()) {
            return pos;
          }
        }
      }
      for (int depth = 0; depth < path.size(); depth++) {
        int index = ((Integer)path.get(depth)).intValue();
        boolean last = depth == path.size() - 1;
        if (!skipChildren(index)) {
          return pos;
        }
        if (last && container instanceof CharacterData) {
          break;
        }
        if (!enterElement()) {
          return pos;
        }
      }
      if (container instanceof CharacterData) {
        return textOffset(offset);
      }
      skipChildren(offset);
      return pos;
    }

    private boolean skipToRootElement() {
      while (pos < text.length()) {
        int lt = text.indexOf('<', pos);
        if (lt < 0) {
          return false;
        }
        pos = lt;
        if (text.startsWith("<?", pos) || text.startsWith("<!", pos)) {
          skipItem();
        }
        else {
          return true;
        }
      }
      return false;
    }

    /**
     * At a start tag: moves past it; returns false for an empty element tag.
     */
    private boolean enterElement() {
      int end = tagEnd(pos);
      boolean empty = end > 1 && text.charAt(end - 2) == '/';
      pos = end;
      return !empty;
    }

    /**
     * Skips count child items (text runs, elements, comments, CDATA sections, PIs); false if
     * the end tag of the element comes first.
     */
    private boolean skipChildren(int count) {
      for (int i = 0; i < count; i++) {
        if (pos >= text.length() || text.startsWith("</", pos)) {
          return false;
        }
        skipItem();
      }
      return pos < text.length();
    }

    private void skipItem() {
      if (text.startsWith("<!--", pos)) {
        int end = text.indexOf("-->", pos + 4);
        pos = end < 0 ? text.length() : end + 3;
      }
      else if (text.startsWith("<![CDATA[", pos)) {
        int end = text.indexOf("]]>", pos + 9);
        pos = end < 0 ? text.length() : end + 3;
      }
      else if (text.startsWith("<?", pos)) {
        int end = text.indexOf("?>", pos + 2);
        pos = end < 0 ? text.length() : end + 2;
      }
      else if (text.startsWith("<!", pos)) {
        pos = tagEnd(pos);
      }
      else if (text.startsWith("<", pos)) {
        // An element with its whole content.
        if (enterElement()) {
          while (pos < text.length() && !text.startsWith("</", pos)) {
            skipItem();
          }
          pos = tagEnd(pos);
        }
      }
      else {
        int lt = text.indexOf('<', pos);
        pos = lt < 0 ? text.length() : lt;
      }
    }

    private int tagEnd(int from) {
      char quote = 0;
      for (int i = from; i < text.length(); i++) {
        char ch = text.charAt(i);
        if (quote != 0) {
          if (ch == quote) {
            quote = 0;
          }
        }
        else if (ch == '"' || ch == '\'') {
          quote = ch;
        }
        else if (ch == '>') {
          return i + 1;
        }
      }
      return text.length();
    }

    /**
     * At a text item: moves over offset characters of the text, counting an entity or character
     * reference as one character.
     */
    private int textOffset(int offset) {
      if (text.startsWith("<![CDATA[", pos)) {
        pos += 9;
        return Math.min(pos + offset, text.length());
      }
      if (text.startsWith("<!--", pos)) {
        pos += 4;
        return Math.min(pos + offset, text.length());
      }
      for (int i = 0; i < offset && pos < text.length() && text.charAt(pos) != '<'; i++) {
        if (text.charAt(pos) == '&') {
          int semi = text.indexOf(';', pos);
          pos = semi < 0 ? pos + 1 : semi + 1;
        }
        else {
          pos++;
        }
      }
      return pos;
    }
  }
}
