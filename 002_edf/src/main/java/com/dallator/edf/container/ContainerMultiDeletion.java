/*
 * Filters the list given to setList down to the nodes that may be removed, then hands each one to
 * a single NodeCutting, from the last listed node back to the first. canBePerformed and
 * performEditOperation each rebuild the filtered list, so changes to the list or the document
 * between the two calls are seen.
 */
package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Removes container elements and keeps their content: each container of the list is replaced by
 * its children.
 */
public class ContainerMultiDeletion extends EditOperation {

  private List list;
  private NodeCutting cutting;

  public ContainerMultiDeletion() {
    this(null);
  }

  public ContainerMultiDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Container Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (cutting != null) {
      cutting.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the container nodes to remove.
   */
  public void setList(List list) {
    this.list = list;
  }

  public List getList() {
    return list;
  }

  public boolean canBePerformed() {
    return !getRemovableContainers().isEmpty();
  }

  public void performEditOperation() {
    List containers = getRemovableContainers();
    if (containers.isEmpty()) {
      return;
    }
    // Created once with the current editor kit; setEditorKit forwards later kits to it.
    if (cutting == null) {
      cutting = new NodeCutting(getEditorKit());
    }
    for (int i = containers.size() - 1; i >= 0; i--) {
      cutting.setNode((Node) containers.get(i));
      // Restrictions were already checked by getRemovableContainers unless read-only content is
      // ignored, so the cutting itself does not check them again.
      cutting.setIgnoreReadOnly(true);
      cutting.setBoundaryContainerList(getBoundaryContainerList());
      cutting.performEditOperation();
    }
  }

  private List getRemovableContainers() {
    List result = new ArrayList();
    XMLEditorKit editorKit = getEditorKit();
    if (list == null || editorKit == null) {
      return result;
    }
    for (int i = 0; i < list.size(); i++) {
      Object element = list.get(i);
      if (element instanceof Node) {
        Node node = (Node) element;
        // Detached nodes are skipped, and so are list entries that are not nodes. Otherwise,
        // unless read-only content is ignored, a node qualifies only if it is not restricted
        // against deletion and its parent is editable.
        if (node.getParentNode() != null && (getIgnoreReadOnly()
            || !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_DELETION)
            && !editorKit.isRestrictedNode(node.getParentNode(), true, RestrictionSet.NOT_EDITABLE))) {
          result.add(node);
        }
      }
    }
    return result;
  }
}
