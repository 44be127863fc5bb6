package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Splits containers into two at the split positions: each position lies between two children of
 * a container, and the children after it move into a copy of the container inserted behind it.
 */
public class ContainerMultiSplit extends EditOperation {

  private List splitPositions;
  private NodeSplit nodeSplit;

  public ContainerMultiSplit() {
    this(null);
  }

  public ContainerMultiSplit(XMLEditorKit editorKit) {
    super(editorKit, "Container Split");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the boundary points at which to split.
   */
  public void setSplitPositions(List splitPositions) {
    this.splitPositions = splitPositions;
  }

  public List getSplitPositions() {
    return splitPositions;
  }

  public boolean canBePerformed() {
    return !getValidPositions().isEmpty();
  }

  public void performEditOperation() {
    List positions = getValidPositions();
    if (positions.isEmpty()) {
      return;
    }
    if (nodeSplit == null) {
      nodeSplit = new NodeSplit(getEditorKit());
    }
    for (int i = positions.size() - 1; i >= 0; i--) {
      nodeSplit.setPosition(new BoundaryPoint((BoundaryPoint) positions.get(i)));
      nodeSplit.setIgnoreReadOnly(true);
      nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
      nodeSplit.performEditOperation();
    }
  }

  /**
   * Returns the positions that lie strictly inside a container element of an editable parent.
   */
  private List getValidPositions() {
    List result = new ArrayList();
    XMLEditorKit editorKit = getEditorKit();
    if (splitPositions == null || editorKit == null) {
      return result;
    }
    for (int i = 0; i < splitPositions.size(); i++) {
      Object element = splitPositions.get(i);
      if (element instanceof BoundaryPoint) {
        BoundaryPoint point = (BoundaryPoint) element;
        Node container = point.getContainer();
        if (container != null && container.getParentNode() != null && editorKit.getContainerToolkit().isContainer(container)
            && point.getOffset() > 0 && point.getOffset() < DOMToolkit.getChildCount(container)
            && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(container.getParentNode(), true, RestrictionSet.NOT_EDITABLE))) {
          result.add(point);
        }
      }
    }
    return result;
  }
}
