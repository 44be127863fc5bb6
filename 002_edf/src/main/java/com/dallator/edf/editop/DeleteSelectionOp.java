package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;

/**
 * Deletes the selection of the caret: a deletion whose ranges, unless set otherwise, are the
 * caret's selection ranges at the time it runs.
 */
public class DeleteSelectionOp extends Deletion {

  public DeleteSelectionOp() {
    this(null);
  }

  public DeleteSelectionOp(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public void performEditOperation() {
    if (getRange() == null && getRangeList() == null) {
      Caret caret = getCaret();
      if (caret == null || !caret.hasSelection()) {
        return;
      }
      setRangeList(caret.getSelectionList());
      try {
        super.performEditOperation();
      }
      finally {
        // the selection is taken anew on the next run
        setRangeList(null);
      }
    }
    else {
      super.performEditOperation();
    }
  }
}
