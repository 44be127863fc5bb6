package com.dallator.edf.caret;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the caret where it was relative to the content: before the edit the dot and the selected
 * ranges are noted as boundary points in the operation's boundary container list, so the edit moves them
 * along with the content; after the edit the caret takes them up again:
 * <ul>
 * <li>0: the caret is left where the edit left it;
 * <li>1 (the default): dot and selection are restored;
 * <li>2: the dot goes to the start of the noted selection;
 * <li>3: the dot goes to the end of the noted selection.
 * </ul>
 * A dot adjustment moves the restored dot that many places right (or left, if negative), for an
 * edit that inserts content at the dot.
 */
public class CaretContextInfo extends CaretUpdate {

  public static final int NONE = 0;
  public static final int RESTORE = 1;
  public static final int COLLAPSE_TO_START = 2;
  public static final int COLLAPSE_TO_END = 3;

  private int caretUpdate = RESTORE;
  private int dotAdjustment;

  private BoundaryPoint dot;
  private BoundaryContainer[] selection;
  private List updateList;

  public void setCaretUpdate(int caretUpdate) {
    this.caretUpdate = caretUpdate;
  }

  public int getCaretUpdate() {
    return caretUpdate;
  }

  public void setDotAdjustment(int dotAdjustment) {
    this.dotAdjustment = dotAdjustment;
  }

  public int getDotAdjustment() {
    return dotAdjustment;
  }

  public void prepareCaretUpdate(EditOperation editOperation) {
    dot = null;
    selection = null;
    if (caretUpdate == NONE || editOperation == null) {
      return;
    }
    Caret caret = editOperation.getCaret();
    if (caret == null) {
      return;
    }
    updateList = new ArrayList();
    if (caret.hasDot()) {
      dot = new BoundaryPoint(caret.getDot());
      updateList.add(dot);
    }
    if (caret.hasSelection()) {
      BoundaryContainer[] list = caret.getSelectionList();
      selection = new BoundaryContainer[list.length];
      for (int i = 0; i < list.length; i++) {
        selection[i] = new BoundaryContainer(list[i]);
        updateList.add(selection[i]);
      }
    }
    List operationList = editOperation.getBoundaryContainerList();
    if (operationList == null) {
      operationList = new ArrayList();
      editOperation.setBoundaryContainerList(operationList);
    }
    operationList.add(updateList);
  }

  public void performCaretUpdate(EditOperation editOperation) {
    try {
      Caret caret = editOperation != null ? editOperation.getCaret() : null;
      if (caret == null || caretUpdate == NONE) {
        return;
      }
      List operationList = editOperation.getBoundaryContainerList();
      if (operationList != null) {
        operationList.remove(updateList);
      }
      if (caretUpdate == RESTORE && selection != null && isValid(selection)) {
        caret.select(selection);
      }
      else if (caretUpdate == COLLAPSE_TO_START && selection != null && isValid(selection)) {
        caret.move(selection[0].getStartContainer(), selection[0].getStartOffset());
      }
      else if (caretUpdate == COLLAPSE_TO_END && selection != null && isValid(selection)) {
        BoundaryContainer last = selection[selection.length - 1];
        caret.move(last.getEndContainer(), last.getEndOffset());
      }
      else if (dot != null && dot.getContainer() != null) {
        caret.move(dot.getContainer(), dot.getOffset());
        for (int i = 0; i < dotAdjustment; i++) {
          caret.moveRight();
        }
        for (int i = 0; i > dotAdjustment; i--) {
          caret.moveLeft();
        }
      }
    }
    finally {
      dot = null;
      selection = null;
      updateList = null;
    }
  }

  private static boolean isValid(BoundaryContainer[] ranges) {
    for (int i = 0; i < ranges.length; i++) {
      if (ranges[i].getStartContainer() == null || ranges[i].getEndContainer() == null) {
        return false;
      }
    }
    return true;
  }
}
