package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

/**
 * A DOM range over any DOM implementation, with the semantics of org.w3c.dom.ranges: two
 * boundary points, comparison, and deleting, extracting, cloning, inserting and surrounding
 * contents. The range is not registered with its document: edits made through other means do not
 * move it, but its boundary points can be locked to nodes (see BoundaryPoint), and update()
 * brings the stored values up to date with their anchors.
 */
public class RangeImpl implements Range {

  /** The start point. */
  protected final BoundaryPoint start;

  /** The end point. */
  protected final BoundaryPoint end;

  public RangeImpl() {
    start = createBoundaryPoint();
    end = createBoundaryPoint();
  }

  /**
   * Creates a range collapsed at the start of the document.
   */
  public RangeImpl(Document document) {
    this();
    start.setValues(document, 0);
    end.setValues(document, 0);
  }

  /**
   * Creates the boundary point objects of the range; subclasses may return a subclass.
   */
  protected BoundaryPoint createBoundaryPoint() {
    return new BoundaryPoint();
  }

  /**
   * Brings container and offset of both points up to date with their anchors if they are
   * locked.
   */
  public void update() {
    start.getContainer();
    end.getContainer();
  }

  // Range attributes.

  public Node getStartContainer() {
    return start.getContainer();
  }

  public int getStartOffset() {
    return start.getOffset();
  }

  public Node getEndContainer() {
    return end.getContainer();
  }

  public int getEndOffset() {
    return end.getOffset();
  }

  public boolean getCollapsed() {
    return start.getContainer() == end.getContainer() && start.getOffset() == end.getOffset();
  }

  public Node getCommonAncestorContainer() {
    return BoundaryPoint.getCommonAncestor(start.getContainer(), end.getContainer());
  }

  // Setting boundaries.

  /**
   * Sets the start; an end before the new start is collapsed onto it.
   */
  public void setStart(Node refNode, int offset) {
    start.setValues(refNode, offset);
    if (isAfter(start, end)) {
      end.setValues(refNode, offset);
    }
  }

  /**
   * Sets the end; a start after the new end is collapsed onto it.
   */
  public void setEnd(Node refNode, int offset) {
    end.setValues(refNode, offset);
    if (isAfter(start, end)) {
      start.setValues(refNode, offset);
    }
  }

  public void setStartBefore(Node refNode) {
    setStart(refNode.getParentNode(), BoundaryPoint.indexOf(refNode));
  }

  public void setStartAfter(Node refNode) {
    setStart(refNode.getParentNode(), BoundaryPoint.indexOf(refNode) + 1);
  }

  public void setEndBefore(Node refNode) {
    setEnd(refNode.getParentNode(), BoundaryPoint.indexOf(refNode));
  }

  public void setEndAfter(Node refNode) {
    setEnd(refNode.getParentNode(), BoundaryPoint.indexOf(refNode) + 1);
  }

  public void collapse(boolean toStart) {
    if (toStart) {
      end.setValues(start.getContainer(), start.getOffset());
    }
    else {
      start.setValues(end.getContainer(), end.getOffset());
    }
  }

  /**
   * Selects the node itself within its parent.
   */
  public void selectNode(Node refNode) {
    Node parent = refNode.getParentNode();
    if (parent == null) {
      throw new RangeException(RangeException.INVALID_NODE_TYPE_ERR, "The node has no parent");
    }
    int index = BoundaryPoint.indexOf(refNode);
    start.setValues(parent, index);
    end.setValues(parent, index + 1);
  }

  /**
   * Selects all content of the node.
   */
  public void selectNodeContents(Node refNode) {
    start.setValues(refNode, 0);
    end.setValues(refNode, BoundaryPoint.getMaxOffset(refNode));
  }

  /**
   * Compares a boundary of this range with one of the source range, as the how constant says;
   * -1, 0 or 1 when this range's point is before, at or after the source range's point.
   */
  public short compareBoundaryPoints(short how, Range sourceRange) {
    Node thisNode;
    int thisOffset;
    Node otherNode;
    int otherOffset;
    switch (how) {
      case START_TO_START:
        thisNode = getStartContainer();
        thisOffset = getStartOffset();
        otherNode = sourceRange.getStartContainer();
        otherOffset = sourceRange.getStartOffset();
        break;
      case START_TO_END:
        thisNode = getEndContainer();
        thisOffset = getEndOffset();
        otherNode = sourceRange.getStartContainer();
        otherOffset = sourceRange.getStartOffset();
        break;
      case END_TO_END:
        thisNode = getEndContainer();
        thisOffset = getEndOffset();
        otherNode = sourceRange.getEndContainer();
        otherOffset = sourceRange.getEndOffset();
        break;
      case END_TO_START:
        thisNode = getStartContainer();
        thisOffset = getStartOffset();
        otherNode = sourceRange.getEndContainer();
        otherOffset = sourceRange.getEndOffset();
        break;
      default:
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unknown comparison " + how);
    }
    return BoundaryPoint.compareBoundaryPoints(thisNode, thisOffset, otherNode, otherOffset);
  }

  // Contents.

  public void deleteContents() {
    extractContents();
  }

  public DocumentFragment extractContents() {
    return traverse(true);
  }

  public DocumentFragment cloneContents() {
    return traverse(false);
  }

  /**
   * Inserts the node at the start of the range, splitting a text start container. A collapsed
   * range grows to hold the inserted node.
   */
  public void insertNode(Node newNode) {
    Node startContainer = getStartContainer();
    int startOffset = getStartOffset();
    if (startContainer instanceof ProcessingInstruction || startContainer instanceof Comment
        || (startContainer instanceof Text && startContainer.getParentNode() == null)) {
      throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Cannot insert here");
    }
    boolean collapsed = getCollapsed();
    Node referenceNode;
    Node parent;
    if (startContainer instanceof CharacterData) {
      parent = startContainer.getParentNode();
      int index = BoundaryPoint.indexOf(startContainer);
      if (startContainer instanceof Text) {
        Text second = ((Text)startContainer).splitText(startOffset);
        // The end moves with the split: into the second half, or one on in the parent.
        if (!collapsed && getEndContainer() == startContainer && getEndOffset() > startOffset) {
          end.setValues(second, getEndOffset() - startOffset);
        }
        else if (!collapsed && getEndContainer() == parent && getEndOffset() > index) {
          end.setValues(parent, getEndOffset() + 1);
        }
        referenceNode = second;
      }
      else {
        referenceNode = startContainer.getNextSibling();
      }
    }
    else {
      parent = startContainer;
      referenceNode = BoundaryPoint.childAt(startContainer, startOffset);
    }
    if (newNode == referenceNode) {
      referenceNode = referenceNode.getNextSibling();
    }
    int count = newNode instanceof DocumentFragment ? BoundaryPoint.getMaxOffset(newNode) : 1;
    if (newNode.getParentNode() != null) {
      newNode.getParentNode().removeChild(newNode);
    }
    int insertAt = referenceNode == null ? BoundaryPoint.getMaxOffset(parent) : BoundaryPoint.indexOf(referenceNode);
    // An end in the parent behind the insertion point shifts with the inserted children.
    if (!collapsed && getEndContainer() == parent && getEndOffset() > insertAt) {
      end.setValues(parent, getEndOffset() + count);
    }
    parent.insertBefore(newNode, referenceNode);
    if (collapsed) {
      end.setValues(parent, insertAt + count);
    }
  }

  /**
   * Moves the contents of the range into newParent and puts newParent in their place; the range
   * then selects newParent.
   */
  public void surroundContents(Node newParent) {
    Node startContainer = getStartContainer();
    Node endContainer = getEndContainer();
    // A non-text node cut by the range can't be split.
    Node ancestor = getCommonAncestorContainer();
    for (Node node = startContainer; node != ancestor; node = node.getParentNode()) {
      if (!(node instanceof CharacterData)) {
        throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "The range cuts a non-text node");
      }
    }
    for (Node node = endContainer; node != ancestor; node = node.getParentNode()) {
      if (!(node instanceof CharacterData)) {
        throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "The range cuts a non-text node");
      }
    }
    int type = newParent.getNodeType();
    if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_TYPE_NODE || type == Node.DOCUMENT_FRAGMENT_NODE) {
      throw new RangeException(RangeException.INVALID_NODE_TYPE_ERR, "Invalid new parent");
    }
    DocumentFragment fragment = extractContents();
    while (newParent.getFirstChild() != null) {
      newParent.removeChild(newParent.getFirstChild());
    }
    insertNode(newParent);
    newParent.appendChild(fragment);
    selectNode(newParent);
  }

  /**
   * Returns a new range with the same boundaries.
   */
  public Range cloneRange() {
    RangeImpl range = new RangeImpl();
    range.start.setValues(getStartContainer(), getStartOffset());
    range.end.setValues(getEndContainer(), getEndOffset());
    return range;
  }

  /**
   * Returns the text the range holds: the character data of the text and CDATA nodes it covers.
   */
  public String toString() {
    Node startContainer = getStartContainer();
    Node endContainer = getEndContainer();
    if (startContainer == null || endContainer == null) {
      return "";
    }
    int startOffset = getStartOffset();
    int endOffset = getEndOffset();
    StringBuffer buffer = new StringBuffer();
    if (startContainer == endContainer && startContainer instanceof CharacterData) {
      if (isTextNode(startContainer)) {
        buffer.append(((CharacterData)startContainer).getData(), startOffset, endOffset);
      }
      return buffer.toString();
    }
    if (isTextNode(startContainer)) {
      String data = ((CharacterData)startContainer).getData();
      buffer.append(data.substring(Math.min(startOffset, data.length())));
    }
    Node last = nodeAfterEnd(endContainer, endOffset);
    for (Node node = nodeAfterStart(startContainer, startOffset); node != null && node != last; node = nextInDocument(node)) {
      if (node == endContainer && endContainer instanceof CharacterData) {
        break;
      }
      if (isTextNode(node)) {
        buffer.append(((CharacterData)node).getData());
      }
    }
    if (isTextNode(endContainer)) {
      String data = ((CharacterData)endContainer).getData();
      buffer.append(data.substring(0, Math.min(endOffset, data.length())));
    }
    return buffer.toString();
  }

  /**
   * Releases the boundaries; the range holds no nodes afterwards.
   */
  public void detach() {
    start.unlock();
    end.unlock();
    start.setValues(null, 0);
    end.setValues(null, 0);
  }

  // Helpers.

  private static boolean isTextNode(Node node) {
    return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  private static boolean isAfter(BoundaryPoint a, BoundaryPoint b) {
    Node nodeA = a.getContainer();
    Node nodeB = b.getContainer();
    if (nodeA == null || nodeB == null) {
      return false;
    }
    if (nodeA == nodeB) {
      return a.getOffset() > b.getOffset();
    }
    if (BoundaryPoint.getCommonAncestor(nodeA, nodeB) == null) {
      return false;
    }
    return BoundaryPoint.compareBoundaryPoints(nodeA, a.getOffset(), nodeB, b.getOffset()) > 0;
  }

  /**
   * Returns the first node in document order that starts after the point.
   */
  static Node nodeAfterStart(Node container, int offset) {
    if (container instanceof CharacterData) {
      return nextSkippingChildren(container);
    }
    Node child = BoundaryPoint.childAt(container, offset);
    return child != null ? child : nextSkippingChildren(container);
  }

  /**
   * Returns the first node in document order that is not before the end point.
   */
  static Node nodeAfterEnd(Node container, int offset) {
    if (container instanceof CharacterData) {
      return nextSkippingChildren(container);
    }
    Node child = BoundaryPoint.childAt(container, offset);
    return child != null ? child : nextSkippingChildren(container);
  }

  static Node nextInDocument(Node node) {
    Node child = node.getFirstChild();
    return child != null ? child : nextSkippingChildren(node);
  }

  static Node nextSkippingChildren(Node node) {
    for (Node current = node; current != null; current = current.getParentNode()) {
      Node sibling = current.getNextSibling();
      if (sibling != null) {
        return sibling;
      }
    }
    return null;
  }

  private static Document ownerDocument(Node node) {
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
  }

  /**
   * Extracts (remove is true) or clones the contents of the range into a new fragment, after
   * the extract and clone algorithms of the DOM standard. After an extraction the range is
   * collapsed where the contents were.
   */
  private DocumentFragment traverse(boolean remove) {
    Node startContainer = getStartContainer();
    int startOffset = getStartOffset();
    Node endContainer = getEndContainer();
    int endOffset = getEndOffset();
    DocumentFragment fragment = ownerDocument(startContainer).createDocumentFragment();
    if (getCollapsed()) {
      return fragment;
    }
    if (startContainer == endContainer && startContainer instanceof CharacterData) {
      CharacterData data = (CharacterData)startContainer;
      CharacterData clone = (CharacterData)data.cloneNode(false);
      clone.setData(data.getData().substring(startOffset, endOffset));
      fragment.appendChild(clone);
      if (remove) {
        data.deleteData(startOffset, endOffset - startOffset);
        end.setValues(startContainer, startOffset);
      }
      return fragment;
    }
    Node ancestor = startContainer;
    while (ancestor != endContainer && BoundaryPoint.childOf(ancestor, endContainer) == null) {
      ancestor = ancestor.getParentNode();
    }
    boolean startHoldsEnd = startContainer == ancestor;
    boolean endHoldsStart = endContainer == ancestor;
    Node firstPartial = startHoldsEnd ? null : BoundaryPoint.childOf(ancestor, startContainer);
    Node lastPartial = endHoldsStart ? null : BoundaryPoint.childOf(ancestor, endContainer);
    // The children of the common ancestor that lie wholly inside the range.
    ArrayList contained = new ArrayList();
    Node first = firstPartial != null ? firstPartial.getNextSibling() : BoundaryPoint.childAt(ancestor, startOffset);
    Node stop = lastPartial != null ? lastPartial : BoundaryPoint.childAt(ancestor, endOffset);
    for (Node child = first; child != null && child != stop; child = child.getNextSibling()) {
      contained.add(child);
    }
    Node newNode;
    int newOffset;
    if (startHoldsEnd) {
      newNode = startContainer;
      newOffset = startOffset;
    }
    else {
      newNode = ancestor;
      newOffset = BoundaryPoint.indexOf(firstPartial) + 1;
    }
    if (firstPartial != null) {
      if (firstPartial instanceof CharacterData) {
        CharacterData data = (CharacterData)firstPartial;
        CharacterData clone = (CharacterData)data.cloneNode(false);
        clone.setData(data.getData().substring(startOffset));
        fragment.appendChild(clone);
        if (remove) {
          data.deleteData(startOffset, data.getLength() - startOffset);
        }
      }
      else {
        Node clone = firstPartial.cloneNode(false);
        fragment.appendChild(clone);
        RangeImpl sub = new RangeImpl();
        sub.start.setValues(startContainer, startOffset);
        sub.end.setValues(firstPartial, BoundaryPoint.getMaxOffset(firstPartial));
        clone.appendChild(sub.traverse(remove));
      }
    }
    for (int i = 0; i < contained.size(); i++) {
      Node child = (Node)contained.get(i);
      fragment.appendChild(remove ? child : child.cloneNode(true));
    }
    if (lastPartial != null) {
      if (lastPartial instanceof CharacterData) {
        CharacterData data = (CharacterData)lastPartial;
        CharacterData clone = (CharacterData)data.cloneNode(false);
        clone.setData(data.getData().substring(0, endOffset));
        fragment.appendChild(clone);
        if (remove) {
          data.deleteData(0, endOffset);
        }
      }
      else {
        Node clone = lastPartial.cloneNode(false);
        fragment.appendChild(clone);
        RangeImpl sub = new RangeImpl();
        sub.start.setValues(lastPartial, 0);
        sub.end.setValues(endContainer, endOffset);
        clone.appendChild(sub.traverse(remove));
      }
    }
    if (remove) {
      start.setValues(newNode, newOffset);
      end.setValues(newNode, newOffset);
    }
    return fragment;
  }
}
