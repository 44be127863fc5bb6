/*
 * Removes the end and then the start marker of a tracked change, leaving the content between them.
 * Both go through one lazily created NodeDeletion that shares this operation's editor kit and
 * boundary container list. The operation counts as performed if either marker was deleted.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.Section;

import org.w3c.dom.Node;

/**
 * Removes the start and end markers of a tracked change, so that the content between them is no
 * longer part of a change. The content itself stays.
 */
public class ChangeDeletion extends EditOperation {

  private Section change;
  private boolean performed;
  private NodeDeletion nodeDeletion;

  public ChangeDeletion() {
    this(null);
  }

  public ChangeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Change Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    // Keeps an existing inner deletion on the same kit as this operation.
    if (nodeDeletion != null) {
      nodeDeletion.setEditorKit(editorKit);
    }
  }

  public void setChange(Section change) {
    this.change = change;
  }

  public Section getChange() {
    return change;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    // Reset before the guards, so a call without a kit or a change reports nothing performed.
    performed = false;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || change == null) {
      return;
    }
    deleteMarker(editorKit, change.getEndNode());
    deleteMarker(editorKit, change.getStartNode());
  }

  private void deleteMarker(XMLEditorKit editorKit, Node marker) {
    // A marker without a parent is already out of the tree, so there is nothing to remove.
    if (marker == null || marker.getParentNode() == null) {
      return;
    }
    if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(marker, false, RestrictionSet.NO_DELETION)) {
      return;
    }
    if (nodeDeletion == null) {
      nodeDeletion = new NodeDeletion(editorKit);
    }
    nodeDeletion.setNode(marker);
    // Restrictions were already checked above under this operation's own read-only setting, so the
    // inner deletion does not check them again.
    nodeDeletion.setIgnoreReadOnly(true);
    nodeDeletion.setBoundaryContainerList(getBoundaryContainerList());
    nodeDeletion.performEditOperation();
    if (nodeDeletion.hasBeenPerformed()) {
      performed = true;
    }
  }
}
