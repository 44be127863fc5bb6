package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.EditRootDeletion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The ListRootDeletion class implements the deletion of list items; the
 * deletion is performed by applying the editorKit's EditRootDeletion
 * operation to the list items between the start list item and the end list
 * item.
 * 
 * @see EditRootDeletion
 * @see XMLEditorKit
 * 
 */
public class ListRootDeletion extends EditOperation {

  private Node listRoot;

  private Node startListItem;

  private Node endListItem;

  private List readOnlyNodes;

  private int deletionMode;

  private Node nodeToBeDeleted;

  private boolean performed;

  private XMLEditorKit editorKit;

  private ListToolkit listToolkit;

  private ArrayList pendingDeletions;

  private ChildDeletion childDeletion;

  private EditRootDeletion rootDeletion;

  /** Creates and initializes a new instance of the ListRootDeletion class. */
  public ListRootDeletion() {
    this(null);
  }

  /** Creates and initializes a new instance of the ListRootDeletion class. */
  public ListRootDeletion(XMLEditorKit editorKit) {
    super(editorKit, "List Root Deletion");
  }

  /**
   * Sets the root node of the list that is to be deleted.
   */
  public void setListRoot(Node listRoot) {
    // The list root excludes the start and end items. Setting either item clears the root, but the
    // start and end items do not clear each other.
    this.listRoot = listRoot;
    startListItem = null;
    endListItem = null;
  }

  /**
   * Returns the list that is to be deleted.
   */
  public Node getListRoot() {
    return listRoot;
  }

  /**
   * Sets the (direct) first list item of the list that is to be deleted.
   */
  public void setStartListItem(Node probeListItem) {
    startListItem = probeListItem;
    listRoot = null;
  }

  /**
   * Returns the first list item.
   */
  public Node getStartListItem() {
    return startListItem;
  }

  /**
   * Sets the (direct) last list item of the list that is to be deleted.
   */
  public void setEndListItem(Node listItem) {
    this.endListItem = listItem;
    listRoot = null;
  }

  /**
   * Returns the last list item.
   */
  public Node getEndListItem() {
    return endListItem;
  }

  /**
   * Sets the list of read-only nodes that is passed to the root deletion.
   */
  public void setReadOnlyNodes(List readOnlyNodes) {
    this.readOnlyNodes = readOnlyNodes;
  }

  /**
   * Returns the list of read-only nodes.
   */
  public List getReadOnlyNodes() {
    return readOnlyNodes;
  }

  /**
   * Sets the deletionMode property for the deletion.
   */
  public void setDeletionMode(int deletionMode) {
    this.deletionMode = deletionMode;
  }

  /**
   * Returns the deletion mode.
   */
  public int getDeletionMode() {
    return deletionMode;
  }

  /**
   * Sets the editor kit for this edit operation.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
    if (rootDeletion != null) {
      rootDeletion.setEditorKit(editorKit);
    }
  }

  /**
   * Returns true if the node deletion has been performed. In this case, the
   * method <code>getNodeToBeDeleted()</code> returns the node that has been
   * deleted.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Returns the node that has been removed.
   */
  public Node getNodeToBeDeleted() {
    return nodeToBeDeleted;
  }

  /**
   * A helper method that controls the workflow of the edit operation.
   * Basically, the method removes all list elements between start and end
   * marker.
   */
  @Override
  public void performEditOperation() {
    beginEdit();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();
      // Runs only with an editor kit and either a list root or both start and end items. Deletion
      // modes other than 1, 2 and 3, including the default 0, do nothing.
      if ((editorKit != null) && (((startListItem != null) && (endListItem != null)) || (listRoot != null))) {
        switch (deletionMode) {
          case 1: {
            // Mode 1 uses only the list root. When start and end items were set instead, the root
            // is null and nothing is deleted.
            deleteNode(listRoot);
          }
            break;

          case 2: {
            deleteRange(resolveStartItem(), resolveEndItem());
          }
            break;

          case 3: {
            Node startItem = resolveStartItem();
            Node endItem = resolveEndItem();
            // This local shadows the field and is used only to check that both items share a list.
            Node listRoot = findCommonList(startItem, endItem);
            // We always need a common list; otherwise, the action context is
            // invalid.
            if (listRoot != null) {
              performed = true;
              deleteListItems(
                  startItem,
                  endItem,
                  1);
            }
          }
        }
      }
    } finally {
      endEdit();
    }
  }

  /**
   * Deletes the content (formatting and contents) of block-nodes between two
   * point (node/offset) that are embedded into a list.
   * 
   * @param startListItem
   *          The starting list item. This item is not necessarily the first
   *          list item (e.g. when a point within a nested list is specified).
   * @param endListItem
   *          The last list item.
   */
  private void deleteRange(Node startListItem, Node endListItem) {
    Node list = findCommonList(
        startListItem,
        endListItem);
    // The range is handled only when both items belong to the same list and the end item does not
    // come before the start item.
    if (list != null) {
      performed = true;
      // A true result means the range spans the whole list and every item in it could be deleted.
      // The queued items were left in place for this method to decide on.
      if (deleteListItems(
          startListItem,
          endListItem,
          2)) {
        // If the list itself may not be deleted, its items are deleted one by one; otherwise the
        // whole list is reported through nodeToBeDeleted.
        if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(
            list,
            false,
            RestrictionSet.NO_DELETION)) {
          deleteListItems(
              startListItem,
              endListItem,
              1);
        } else {
          nodeToBeDeleted = list;
        }
      }
    }
  }

  /**
   * Deletes list items from endListItem back to startListItem. When the range covers the entire
   * list, deletions are queued instead of performed, and the first item that cannot be deleted
   * flushes the queue and switches to immediate deletion. Returns true only if the queue still
   * holds items at the end, after clearing it.
   */
  private boolean deleteListItems(Node startListItem, Node endListItem, int mode) {
    Node current = endListItem;
    boolean root = listToolkit.getPreviousListItem(startListItem) == null
        && listToolkit.getNextListItem(endListItem) == null;
    // Delete list items bottom-up
    while (current != null) {
      // The previous item is read before deleting, because the current one may be removed from the
      // tree.
      Node previous = listToolkit.getPreviousListItem(current);
      boolean isStart = current == startListItem;
      // The result of this call decides: a non-null node means the item can go.
      Node node = deleteRootNode(
          current,
          mode);
      if (node != null) {
        if (root) {
          queueDeletion(current);
        } else {
          // The item is then deleted again with mode 1.
          deleteRootNode(
              current,
              1);
        }
      } else if (root) {
        // Once one item stays, the list cannot be removed as a whole, so everything queued is
        // deleted now.
        flushQueuedDeletions();
        root = false;
      }
      if (isStart) {
        break;
      }
      current = previous;
    }
    if ((pendingDeletions != null) && !pendingDeletions.isEmpty()) {
      pendingDeletions.clear();
      return true;
    }
    return false;
  }

  /**
   * The shared root deletion is reconfigured on every call, so no setting carries over between
   * items.
   */
  private Node deleteRootNode(Node list, int mode) {
    ensureRootDeletion();
    rootDeletion.setEditRoot(list);
    rootDeletion.setBoundaryContainerList(getBoundaryContainerList());
    rootDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    rootDeletion.setReadOnlyNodes(readOnlyNodes);
    rootDeletion.setDeletionMode(chooseDeletionMode(list, mode));
    rootDeletion.performEditOperation();
    return rootDeletion.getNodeToBeDeleted();
  }

  private void queueDeletion(Node list) {
    if (list != null) {
      if (pendingDeletions == null) {
        pendingDeletions = new ArrayList();
      }
      pendingDeletions.add(list);
    }
  }

  /**
   * Queued items are deleted in queue order, from the end of the range toward its start.
   */
  private void flushQueuedDeletions() {
    if ((pendingDeletions != null) && !pendingDeletions.isEmpty()) {
      int size = pendingDeletions.size();
      for (int i = 0; i < size; i++) {
        deleteRootNode(
            (Node)pendingDeletions.get(i),
            1);
      }
      pendingDeletions.clear();
    }
  }

  /**
   * Deletes a given root node.
   */
  private void deleteNode(Node list) {
    // The restriction is checked here, which is why the child deletion itself ignores read-only
    // state.
    if ((list != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(
        list,
        false,
        RestrictionSet.NO_DELETION))) {
      ensureChildDeletion();
      childDeletion.setNode(list);
      childDeletion.setBoundaryContainerList(getBoundaryContainerList());
      childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      childDeletion.performEditOperation();
      performed = true;
    }
  }

  private Node resolveStartItem() {
    return startListItem != null ? startListItem : listToolkit.getFirstListItem(listRoot);
  }

  private Node resolveEndItem() {
    return endListItem != null ? endListItem : listToolkit.getLastListItem(listRoot);
  }

  /**
   * Returns the list node that has the given start and end list items as its
   * children.
   */
  private Node findCommonList(Node startListItem, Node endListItem) {
    Node startList = listToolkit.getListForListItem(startListItem);
    Node endList = listToolkit.getListForListItem(endListItem);
    // compareSiblings(end, start) >= 0 also admits a one-item range where start and end are the
    // same node.
    if ((startList != null) && (endList == startList) && (DOMToolkit.compareSiblings(
        endListItem,
        startListItem) >= 0)) {
      return startList;
    }
    return null;
  }

  /**
   * Check if a list item constitutes the only child of its parent node. In
   * this case, mode 1 is replaced by mode 3.
   */
  private int chooseDeletionMode(Node list, int mode) {
    // Example: mode 1 for the only item of a list becomes 3; modes 2 and 3 pass through unchanged.
    if (mode == 1) {
      if (listToolkit.isOnlyChildListItem(list)) {
        return 3;
      }
    }
    return mode;
  }

  /**
   * A helper method that is invoked at the beginning of an edit operation.
   * This initialization function can be used for all tasks that have to be
   * accomplished before performing the actual transformation.
   */
  private void beginEdit() {
    nodeToBeDeleted = null;
    performed = false;
  }

  /**
   * A helper method that is invoked at the end of an edit operation. A
   * transformation will always call this method, even if the transformation
   * failed.
   */
  private void endEdit() {
    editorKit = null;
    listToolkit = null;
    // The queue is reused between runs and cleared here so nothing from a failed run carries over.
    if (pendingDeletions != null) {
      pendingDeletions.clear();
    }
  }

  /**
   * Ensures that the ChildDeletion is available.
   */
  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(editorKit);
      childDeletion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures that the EditRootDeletion is available.
   */
  private void ensureRootDeletion() {
    if (rootDeletion == null) {
      rootDeletion = new EditRootDeletion(editorKit);
    }
  }

}
