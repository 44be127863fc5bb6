package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Deletes an edit root (a list item, a table cell, a container) or its content. The deletion
 * mode says how:
 * <ul>
 * <li>1: the edit root is removed; if it may not be removed (it is not deletable or holds
 * read-only nodes), its deletable content is removed instead;
 * <li>2: the deletable content is removed only if the edit root could not be removed as a whole;
 * if it could, it is left for the caller, which decides (for example to remove its whole list);
 * <li>3: the content of the edit root is removed, the edit root itself is kept.
 * </ul>
 * getNodeToBeDeleted returns the edit root if it was removed (mode 1) or may be removed (mode 2),
 * else null. Other modes do nothing.
 */
public class EditRootDeletion extends EditOperation {

  private Node editRoot;
  private int deletionMode;
  private List readOnlyNodes;
  private Node nodeToBeDeleted;

  private ChildDeletion childDeletion;
  private RangeDeletion rangeDeletion;

  public EditRootDeletion() {
    this(null);
  }

  public EditRootDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Edit Root Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
    if (rangeDeletion != null) {
      rangeDeletion.setEditorKit(editorKit);
    }
  }

  public void setEditRoot(Node editRoot) {
    this.editRoot = editRoot;
  }

  public Node getEditRoot() {
    return editRoot;
  }

  public void setDeletionMode(int deletionMode) {
    this.deletionMode = deletionMode;
  }

  public int getDeletionMode() {
    return deletionMode;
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

  /**
   * Returns the edit root if it was removed or may be removed, else null.
   */
  public Node getNodeToBeDeleted() {
    return nodeToBeDeleted;
  }

  public void performEditOperation() {
    nodeToBeDeleted = null;
    if (editRoot == null || editRoot.getParentNode() == null || getEditorKit() == null) {
      return;
    }
    switch (deletionMode) {
      case 1:
        if (isDeletable()) {
          ensureChildDeletion();
          childDeletion.setBoundaryContainerList(getBoundaryContainerList());
          childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
          childDeletion.setNode(editRoot);
          childDeletion.setNewParent(null);
          childDeletion.performEditOperation();
          if (childDeletion.hasBeenPerformed()) {
            nodeToBeDeleted = editRoot;
          }
        }
        else {
          deleteContent();
        }
        break;
      case 2:
        if (isDeletable()) {
          nodeToBeDeleted = editRoot;
        }
        else {
          deleteContent();
        }
        break;
      case 3:
        deleteContent();
        break;
      default:
        break;
    }
  }

  /**
   * Returns true if the edit root may be removed as a whole: it is not restricted and holds no
   * read-only node.
   */
  private boolean isDeletable() {
    if (getIgnoreReadOnly()) {
      return true;
    }
    if (getEditorKit().isRestrictedNode(editRoot, false, RestrictionSet.NO_DELETION)) {
      return false;
    }
    if (readOnlyNodes != null) {
      for (int i = 0; i < readOnlyNodes.size(); i++) {
        Node node = (Node) readOnlyNodes.get(i);
        if (node == editRoot || DOMToolkit.hasAncestorNode(node, editRoot)) {
          return false;
        }
      }
    }
    return true;
  }

  private void deleteContent() {
    BoundaryContainer content = BoundaryContainer.fromNodeContents(editRoot);
    if (!content.getCollapsed()) {
      if (rangeDeletion == null) {
        rangeDeletion = new RangeDeletion(getEditorKit());
      }
      rangeDeletion.setBoundaryContainerList(getBoundaryContainerList());
      rangeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      rangeDeletion.setReadOnlyNodes(readOnlyNodes);
      rangeDeletion.setRange(content);
      rangeDeletion.performEditOperation();
    }
  }

  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(getEditorKit());
    }
  }
}
