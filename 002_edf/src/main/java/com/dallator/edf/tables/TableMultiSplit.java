/*
 * Keeps one TableSplit, created on the first run and kept in step with the editor kit, and sets it
 * up again for each position before running it. Entries that are not boundary points are skipped.
 * Without an editor kit or a list nothing happens.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

/**
 * Splits tables at a list of split positions (points between two rows), the last position
 * first, each with a {@link TableSplit}.
 */
public class TableMultiSplit extends EditOperation {

  private List splitPositions;
  private TableSplit tableSplit;

  public TableMultiSplit() {
    this(null);
  }

  public TableMultiSplit(XMLEditorKit editorKit) {
    super(editorKit, "Table Multi Split");
  }

  /**
   * Forwards the kit to the split made by an earlier run, so a changed kit also reaches the reused
   * split.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (tableSplit != null) {
      tableSplit.setEditorKit(editorKit);
    }
  }

  public void setSplitPositions(List splitPositions) {
    this.splitPositions = splitPositions;
  }

  public List getSplitPositions() {
    return splitPositions;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || splitPositions == null) {
      return;
    }
    if (tableSplit == null) {
      tableSplit = new TableSplit(editorKit);
    }
    for (int i = splitPositions.size() - 1; i >= 0; i--) {
      Object position = splitPositions.get(i);
      if (position instanceof BoundaryPoint) {
        // The split gets a new BoundaryPoint built from the entry rather than the list entry
        // itself.
        tableSplit.setPosition(new BoundaryPoint((BoundaryPoint) position));
        // These settings are passed on for every position because the same split object is reused
        // across runs of this operation.
        tableSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        tableSplit.setBoundaryContainerList(getBoundaryContainerList());
        tableSplit.setRecorder(getRecorder());
        tableSplit.performEditOperation();
      }
    }
  }
}
