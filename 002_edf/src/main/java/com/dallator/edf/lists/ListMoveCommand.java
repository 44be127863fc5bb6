package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Moves a list item: first by start offset list levels (positive: into sub-lists, see
 * ListLevelFormatting; negative: out of them), then by end offset places among the items of its
 * list (positive: later, negative: earlier). The item is the result node.
 */
public class ListMoveCommand {

  private final XMLEditorKit editorKit;
  private Node item;
  private int startOffset;
  private int endOffset;
  private Node[] resultNodes = new Node[0];

  public ListMoveCommand(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public void setItem(Node item) {
    this.item = item;
  }

  public void setStartOffset(int startOffset) {
    this.startOffset = startOffset;
  }

  public void setEndOffset(int endOffset) {
    this.endOffset = endOffset;
  }

  /**
   * @return the nodes the last execute moved (the item), none before
   */
  public Node[] getResultNodes() {
    return resultNodes;
  }

  public void execute() {
    resultNodes = new Node[0];
    if (item == null || item.getParentNode() == null) {
      return;
    }
    for (int i = 0; i < Math.abs(startOffset); i++) {
      ListLevelFormatting level = new ListLevelFormatting(editorKit);
      List items = new ArrayList(1);
      items.add(item);
      level.setListItemList(items);
      level.setIncrease(startOffset > 0);
      level.performEditOperation();
    }
    Node parent = item.getParentNode();
    for (int i = 0; i < Math.abs(endOffset) && parent != null; i++) {
      Node sibling = endOffset > 0 ? nextItem(item) : previousItem(item);
      if (sibling == null) {
        break;
      }
      parent.insertBefore(item, endOffset > 0 ? sibling.getNextSibling() : sibling);
    }
    resultNodes = new Node[] {item};
  }

  private static Node nextItem(Node node) {
    for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return n;
      }
    }
    return null;
  }

  private static Node previousItem(Node node) {
    for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return n;
      }
    }
    return null;
  }
}
