package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Merges containers that follow each other: each container of the list whose next sibling
 * element is also in the list is joined with it into one container.
 */
public class ContainerMultiMerge extends EditOperation {

  private List list;
  private NodeMerging merging;

  public ContainerMultiMerge() {
    this(null);
  }

  public ContainerMultiMerge(XMLEditorKit editorKit) {
    super(editorKit, "Container Merge");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (merging != null) {
      merging.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the container nodes to merge.
   */
  public void setList(List list) {
    this.list = list;
  }

  public List getList() {
    return list;
  }

  public boolean canBePerformed() {
    return !getMergePairs().isEmpty();
  }

  public void performEditOperation() {
    List pairs = getMergePairs();
    if (pairs.isEmpty()) {
      return;
    }
    if (merging == null) {
      merging = new NodeMerging(getEditorKit());
    }
    // From the last pair backwards, so every first node is still in place.
    for (int i = pairs.size() - 1; i >= 0; i--) {
      Node[] pair = (Node[]) pairs.get(i);
      merging.setFirstNode(pair[0]);
      merging.setSecondNode(pair[1]);
      merging.setIgnoreReadOnly(true);
      merging.setBoundaryContainerList(getBoundaryContainerList());
      merging.performEditOperation();
    }
  }

  /**
   * Returns the pairs of listed containers where the second is the next sibling element of the
   * first, with only blank text between them.
   */
  private List getMergePairs() {
    List pairs = new ArrayList();
    XMLEditorKit editorKit = getEditorKit();
    if (list == null || editorKit == null) {
      return pairs;
    }
    for (int i = 0; i < list.size(); i++) {
      if (!(list.get(i) instanceof Node)) {
        continue;
      }
      Node first = (Node) list.get(i);
      Node next = first.getNextSibling();
      while (next != null && next.getNodeType() == Node.TEXT_NODE && next.getNodeValue().trim().length() == 0) {
        next = next.getNextSibling();
      }
      if (next != null && list.contains(next) && (getIgnoreReadOnly()
          || !editorKit.isRestrictedNode(first, true, RestrictionSet.NOT_EDITABLE)
          && !editorKit.isRestrictedNode(next, false, RestrictionSet.NO_DELETION))) {
        pairs.add(new Node[] {first, next});
      }
    }
    return pairs;
  }
}
