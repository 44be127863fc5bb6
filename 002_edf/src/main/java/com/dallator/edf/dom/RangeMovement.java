/*
 * Moves a range's content elsewhere in two steps: a RangeExtraction pulls the content into a
 * fragment while a point built from the target position travels through the update list, then a
 * NodeInsertion puts that fragment at the point. Both helpers are created on first use, reused by
 * later runs, and setEditorKit passes the kit on to any helper already made.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;

/**
 * Moves the content of a range to a position: the content is extracted (RangeExtraction) and
 * inserted at the position (NodeInsertion), which is kept valid across the extraction.
 * Afterwards the range holds the moved content.
 */
public class RangeMovement extends EditOperation {

  private BoundaryContainer range;
  private BoundaryPoint position;

  private RangeExtraction rangeExtraction;
  private NodeInsertion nodeInsertion;

  public RangeMovement() {
    this(null);
  }

  public RangeMovement(XMLEditorKit editorKit) {
    super(editorKit, "Range Movement");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (rangeExtraction != null) {
      rangeExtraction.setEditorKit(editorKit);
    }
    if (nodeInsertion != null) {
      nodeInsertion.setEditorKit(editorKit);
    }
  }

  public void setRange(BoundaryContainer range) {
    this.range = range;
  }

  public BoundaryContainer getRange() {
    return range;
  }

  public void setPosition(BoundaryPoint position) {
    this.position = position;
  }

  public BoundaryPoint getPosition() {
    return position;
  }

  public void performEditOperation() {
    // A collapsed range has no content to move, so the operation does nothing.
    if (range == null || position == null || range.getCollapsed()) {
      return;
    }
    BoundaryPoint target = new BoundaryPoint(position);
    // Nesting the shared boundary container list next to target lets every split and deletion done
    // by the extraction adjust both.
    ArrayList updates = new ArrayList();
    List boundaryContainers = getBoundaryContainerList();
    if (boundaryContainers != null) {
      updates.add(boundaryContainers);
    }
    updates.add(target);

    if (rangeExtraction == null) {
      rangeExtraction = new RangeExtraction(getEditorKit());
    }
    rangeExtraction.setBoundaryContainerList(updates);
    rangeExtraction.setIgnoreReadOnly(getIgnoreReadOnly());
    // The extraction collapses the range it is handed, so it gets a new container built from
    // range; range itself is only reset at the end.
    rangeExtraction.setRange(new BoundaryContainer(range));
    rangeExtraction.performEditOperation();
    DocumentFragment content = rangeExtraction.getExtraction();
    // When nothing was extracted there is nothing to insert, and range keeps its old bounds.
    if (content == null || !content.hasChildNodes()) {
      return;
    }
    // target is where the insertion happens, so it leaves the update list and the insertion does
    // not shift it; the other points still follow.
    updates.remove(target);
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(getEditorKit());
    }
    nodeInsertion.setBoundaryContainerList(updates);
    nodeInsertion.setUpdateList(updates);
    nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
    nodeInsertion.setPosition(target);
    nodeInsertion.setNode(content);
    nodeInsertion.performEditOperation();
    BoundaryContainer nodeRange = nodeInsertion.getNodeRange();
    // Without a recorded node range, range is left unchanged.
    if (nodeRange != null) {
      range.setAll(nodeRange.getStartContainer(), nodeRange.getStartOffset(), nodeRange.getEndContainer(), nodeRange.getEndOffset());
    }
  }
}
