package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.dom.RangeMovement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Changes the list level of list items, keeping the lists nested and numbered.
 * <ul>
 * <li>Increasing moves an item into a sub-list of the item before it: into that item's last
 * sub-list if it ends with one of the same kind, else into a new list of the kind of the item's
 * own list. The first item of a list cannot be increased.</li>
 * <li>Decreasing moves an item of a sub-list out behind the list item that contains the
 * sub-list; the items after it in the sub-list stay nested, as a sub-list of the moved item.
 * An item of a top-level list is not decreased.</li>
 * </ul>
 * Empty sub-lists left behind are removed.
 */
public class ListLevelFormatting extends EditOperation {

  private BoundaryContainer element;
  private List listItemList;
  private boolean increase = true;

  public ListLevelFormatting() {
    this(null);
  }

  public ListLevelFormatting(XMLEditorKit editorKit) {
    super(editorKit, "List Level Formatting");
  }

  /**
   * Sets a single element whose list item changes its level.
   */
  public void setElement(BoundaryContainer element) {
    this.element = element;
  }

  public BoundaryContainer getElement() {
    return element;
  }

  /**
   * Sets the list items (nodes or ranges around them) whose level changes.
   */
  public void setListItemList(List listItemList) {
    this.listItemList = listItemList;
  }

  public List getListItemList() {
    return listItemList;
  }

  public void setIncrease(boolean increase) {
    this.increase = increase;
  }

  public boolean isIncrease() {
    return increase;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return;
    }
    ListToolkit listToolkit = editorKit.getListToolkit();
    List items = new ArrayList();
    if (listItemList != null) {
      for (int i = 0; i < listItemList.size(); i++) {
        Node item = toListItem(listToolkit, listItemList.get(i));
        if (item != null && !items.contains(item)) {
          items.add(item);
        }
      }
    } else if (element != null) {
      Node item = ListFormatting.findListItem(listToolkit, element);
      if (item != null) {
        items.add(item);
      }
    }
    if (increase) {
      for (int i = 0; i < items.size(); i++) {
        increase(editorKit, listToolkit, (Node) items.get(i));
      }
    } else {
      // Last item first, so the items after an item are already moved when it moves.
      for (int i = items.size() - 1; i >= 0; i--) {
        decrease(editorKit, listToolkit, (Node) items.get(i));
      }
    }
  }

  private static Node toListItem(ListToolkit listToolkit, Object object) {
    Node node = null;
    if (object instanceof Node) {
      node = (Node) object;
    } else if (object instanceof BoundaryContainer) {
      node = ListFormatting.findListItem(listToolkit, (BoundaryContainer) object);
    }
    return (node != null && listToolkit.isListItem(node)) ? node : null;
  }

  private boolean isEditable(XMLEditorKit editorKit, Node node) {
    return getIgnoreReadOnly() || !editorKit.isRestrictedNode(node, true, RestrictionSet.NOT_EDITABLE);
  }

  private void increase(XMLEditorKit editorKit, ListToolkit listToolkit, Node item) {
    Node list = item.getParentNode();
    Node previous = previousItem(listToolkit, item);
    if (list == null || previous == null || !isEditable(editorKit, list) || !isEditable(editorKit, previous)) {
      return;
    }
    Node last = lastElementChild(previous);
    Node subList;
    if (last != null && listToolkit.isList(last) && DOMToolkit.isSimilarNode(last, list, true)) {
      subList = last;
    } else {
      subList = list.cloneNode(false);
      editorKit.applyCloneRules(subList);
      insert(editorKit, subList, new BoundaryPoint(previous, DOMToolkit.getChildCount(previous)));
    }
    move(editorKit, item, new BoundaryPoint(subList, DOMToolkit.getChildCount(subList)));
    // Sub-lists of the moved item of the same kind join the new level.
    Node itemLast = lastElementChild(item);
    Node next = item.getNextSibling();
    if (next == null && itemLast != null && listToolkit.isList(itemLast) && DOMToolkit.isSimilarNode(itemLast, subList, true)) {
      while (itemLast.getFirstChild() != null) {
        move(editorKit, itemLast.getFirstChild(), new BoundaryPoint(subList, DOMToolkit.getChildCount(subList)));
      }
      delete(editorKit, itemLast);
    }
  }

  private void decrease(XMLEditorKit editorKit, ListToolkit listToolkit, Node item) {
    Node subList = item.getParentNode();
    Node parentItem = (subList != null) ? subList.getParentNode() : null;
    if (parentItem == null || !listToolkit.isListItem(parentItem) || !isEditable(editorKit, parentItem.getParentNode())) {
      return;
    }
    Node outerList = parentItem.getParentNode();
    // The items after this one stay nested below it.
    if (nextItem(listToolkit, item) != null) {
      NodeSplit split = new NodeSplit(editorKit);
      split.setPosition(new BoundaryPoint(subList, DOMToolkit.indexOf(item) + 1));
      split.setIgnoreReadOnly(true);
      split.setBoundaryContainerList(getBoundaryContainerList());
      split.performEditOperation();
      Node rest = split.getSecondNode();
      if (rest != null && rest != subList) {
        move(editorKit, rest, new BoundaryPoint(item, DOMToolkit.getChildCount(item)));
      }
    }
    move(editorKit, item, new BoundaryPoint(outerList, DOMToolkit.indexOf(parentItem) + 1));
    if (firstItemOrElement(subList) == null) {
      delete(editorKit, subList);
    }
  }

  private static Node previousItem(ListToolkit listToolkit, Node item) {
    for (Node n = item.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
      if (listToolkit.isListItem(n)) {
        return n;
      }
    }
    return null;
  }

  private static Node nextItem(ListToolkit listToolkit, Node item) {
    for (Node n = item.getNextSibling(); n != null; n = n.getNextSibling()) {
      if (listToolkit.isListItem(n)) {
        return n;
      }
    }
    return null;
  }

  private static Node lastElementChild(Node node) {
    for (Node n = node.getLastChild(); n != null; n = n.getPreviousSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return n;
      }
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
        return null;
      }
    }
    return null;
  }

  private static Node firstItemOrElement(Node list) {
    for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE || n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
        return n;
      }
    }
    return null;
  }

  private void insert(XMLEditorKit editorKit, Node node, BoundaryPoint position) {
    ChildInsertion insertion = new ChildInsertion(editorKit);
    insertion.setNode(node);
    insertion.setPosition(position);
    insertion.setIgnoreReadOnly(true);
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.performEditOperation();
  }

  /**
   * Moves a node to a new place; the ranges of the boundary container list follow it.
   */
  private void move(XMLEditorKit editorKit, Node node, BoundaryPoint position) {
    RangeMovement movement = new RangeMovement(editorKit);
    movement.setRange(new BoundaryContainer(node));
    movement.setPosition(position);
    movement.setIgnoreReadOnly(true);
    movement.setBoundaryContainerList(getBoundaryContainerList());
    movement.performEditOperation();
  }

  private void delete(XMLEditorKit editorKit, Node node) {
    NodeDeletion deletion = new NodeDeletion(editorKit);
    deletion.setNode(node);
    deletion.setIgnoreReadOnly(true);
    deletion.setBoundaryContainerList(getBoundaryContainerList());
    deletion.performEditOperation();
  }
}
