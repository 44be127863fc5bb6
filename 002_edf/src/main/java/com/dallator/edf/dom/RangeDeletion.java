/*
 * Removes the content of a range in three phases when its ends lie in different containers: first
 * it cuts the end side up to the common ancestor's child, then it deletes the whole children in
 * between from last to first, then it cuts the start side. When both ends share a container, it
 * deletes characters or children directly. Each removal goes through one shared TextReplacement or
 * ChildDeletion. The performed flag is ORed from every sub-operation, so it becomes true as soon
 * as any one of them changes something.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Deletes the content of a range the way DOM ranges do (nodes inside the range are removed,
 * character data at its ends is cut, partly selected elements stay), through the node and text
 * operations, so the boundary container list stays valid. Non-editable nodes and the given
 * read-only nodes are kept unless read-only content is ignored.
 */
public class RangeDeletion extends EditOperation {

  private Range range;
  private List readOnlyNodes;

  private boolean performed;

  private ChildDeletion childDeletion;
  private TextReplacement textReplacement;

  public RangeDeletion() {
    this(null);
  }

  public RangeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Range Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
    if (textReplacement != null) {
      textReplacement.setEditorKit(editorKit);
    }
  }

  public void setRange(Range range) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  /**
   * Sets nodes that must not be deleted.
   */
  public void setReadOnlyNodes(List readOnlyNodes) {
    this.readOnlyNodes = readOnlyNodes;
  }

  public List getReadOnlyNodes() {
    return readOnlyNodes;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    // Reset each run, so a null or collapsed range leaves it false.
    performed = false;
    if (range == null || range.getCollapsed()) {
      return;
    }
    Node startContainer = range.getStartContainer();
    int startOffset = range.getStartOffset();
    Node endContainer = range.getEndContainer();
    int endOffset = range.getEndOffset();
    Node commonAncestor = range.getCommonAncestorContainer();

    // Example: a range from offset 2 to 5 in one text node deletes 3 characters. In an element,
    // the children at indexes 2, 3 and 4 are deleted.
    if (startContainer == endContainer) {
      if (startContainer instanceof CharacterData) {
        deleteText((CharacterData) startContainer, startOffset, endOffset - startOffset);
      }
      else {
        deleteChildren(startContainer, startOffset, endOffset);
      }
      return;
    }

    // Null when that end's container is the common ancestor itself; the boundary offset then
    // indexes the ancestor's children directly.
    Node startChild = childOf(startContainer, commonAncestor);
    Node endChild = childOf(endContainer, commonAncestor);

    // the children of the common ancestor between the two sides
    Node first = startChild != null ? startChild.getNextSibling() : DOMToolkit.getChild(commonAncestor, startOffset);
    // Example: if endContainer is the common ancestor with endOffset 4, last is the child at index
    // 3.
    Node last = endChild != null ? endChild.getPreviousSibling() : DOMToolkit.getChild(commonAncestor, endOffset - 1);

    // the end side is cut first, so the start side's offsets stay valid
    if (endChild != null) {
      deleteHead(endContainer, endOffset, endChild);
    }
    // Nothing lies between the sides when first is endChild or last is startChild, for example
    // when both sides are adjacent siblings; compareSiblings also rejects a first that lies after
    // last.
    if (first != null && last != null && first != endChild && last != startChild
        && DOMToolkit.compareSiblings(first, last) <= 0) {
      Node node = last;
      while (node != null) {
        // Taken before the deletion, while the node is still linked to its siblings.
        Node previous = node.getPreviousSibling();
        deleteNode(node);
        if (node == first) {
          break;
        }
        node = previous;
      }
    }
    if (startChild != null) {
      deleteTail(startContainer, startOffset, startChild);
    }
  }

  /**
   * Returns the child of ancestor that contains node, or null if node is ancestor.
   */
  private static Node childOf(Node node, Node ancestor) {
    if (node == ancestor) {
      return null;
    }
    // Climbs until the parent is the ancestor; this yields null if node is not below ancestor.
    while (node != null && node.getParentNode() != ancestor) {
      node = node.getParentNode();
    }
    return node;
  }

  /**
   * Deletes everything after (container, offset) within top, top itself kept.
   */
  private void deleteTail(Node container, int offset, Node top) {
    // Cuts inside the container first, then at each level up to top deletes the siblings after the
    // node on the path. Example: if offset 1 lies in a text of length 4, 3 characters go, and then
    // everything later under each ancestor goes.
    if (container instanceof CharacterData) {
      CharacterData text = (CharacterData) container;
      deleteText(text, offset, text.getLength() - offset);
    }
    else {
      deleteChildren(container, offset, DOMToolkit.getChildCount(container));
    }
    Node node = container;
    while (node != top && node != null) {
      // Walks from the parent's last child back to the path node, so the path node and its earlier
      // siblings stay.
      Node sibling = node.getParentNode().getLastChild();
      while (sibling != null && sibling != node) {
        Node previous = sibling.getPreviousSibling();
        deleteNode(sibling);
        sibling = previous;
      }
      node = node.getParentNode();
    }
  }

  /**
   * Deletes everything before (container, offset) within top, top itself kept.
   */
  private void deleteHead(Node container, int offset, Node top) {
    // Mirror of deleteTail: earlier siblings go at each level first. The offset counts within the
    // container, so removing siblings of its ancestors leaves it valid.
    Node node = container;
    while (node != top && node != null) {
      Node sibling = node.getParentNode().getFirstChild();
      while (sibling != null && sibling != node) {
        Node next = sibling.getNextSibling();
        deleteNode(sibling);
        sibling = next;
      }
      node = node.getParentNode();
    }
    if (container instanceof CharacterData) {
      deleteText((CharacterData) container, 0, offset);
    }
    else {
      deleteChildren(container, 0, offset);
    }
  }

  private void deleteChildren(Node parent, int startOffset, int endOffset) {
    // Runs from the highest index down, so the lower indexes still to be deleted do not shift; a
    // missing child is skipped.
    for (int i = endOffset - 1; i >= startOffset; i--) {
      Node child = DOMToolkit.getChild(parent, i);
      if (child != null) {
        deleteNode(child);
      }
    }
  }

  private void deleteText(CharacterData text, int offset, int count) {
    // A zero or negative count is a no-op, as is read-only text.
    if (count <= 0 || isReadOnly(text)) {
      return;
    }
    ensureTextReplacement();
    textReplacement.setBoundaryContainerList(getBoundaryContainerList());
    textReplacement.setIgnoreReadOnly(getIgnoreReadOnly());
    textReplacement.setNode(text);
    textReplacement.setOffset(offset);
    textReplacement.setCount(count);
    textReplacement.setString("");
    textReplacement.performEditOperation();
    performed |= textReplacement.hasBeenPerformed();
  }

  private void deleteNode(Node node) {
    if (isReadOnly(node)) {
      return;
    }
    ensureChildDeletion();
    childDeletion.setBoundaryContainerList(getBoundaryContainerList());
    childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    childDeletion.setNode(node);
    childDeletion.setNewParent(null);
    childDeletion.performEditOperation();
    performed |= childDeletion.hasBeenPerformed();
  }

  /**
   * A node counts as read-only if it is one of the listed nodes, or if DOMToolkit.hasAncestorNode
   * holds for a listed node and it. Character data also counts as read-only when its parent is not
   * editable. Elements are not checked against editability here, and both checks are skipped when
   * read-only content is ignored.
   */
  private boolean isReadOnly(Node node) {
    if (readOnlyNodes != null && !getIgnoreReadOnly()) {
      for (int i = 0; i < readOnlyNodes.size(); i++) {
        Node readOnly = (Node) readOnlyNodes.get(i);
        if (readOnly == node || DOMToolkit.hasAncestorNode(readOnly, node)) {
          return true;
        }
      }
    }
    if (!getIgnoreReadOnly() && getEditorKit() != null && node instanceof CharacterData) {
      Node parent = node.getParentNode();
      return parent != null && getEditorKit().isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE);
    }
    return false;
  }

  /**
   * Created lazily with the current editor kit; setEditorKit forwards later kits.
   */
  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(getEditorKit());
    }
  }

  private void ensureTextReplacement() {
    if (textReplacement == null) {
      textReplacement = new TextReplacement(getEditorKit());
    }
  }
}
