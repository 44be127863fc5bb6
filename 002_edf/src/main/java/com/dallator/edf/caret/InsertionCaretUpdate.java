package com.dallator.edf.caret;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.dom.BoundaryContainer;

/**
 * Places the caret after an insertion, relative to the range of the inserted nodes:
 * <ul>
 * <li>0: the caret is left where the edit left it;
 * <li>1: the caret stays where it was (rows added beside the caret's row);
 * <li>2: the dot at the first editable place inside the inserted nodes (an inserted empty
 * paragraph or caption gets the caret);
 * <li>3 and 5 (the default): the dot behind the inserted nodes (typing);
 * <li>4: the inserted nodes are selected;
 * <li>7: the dot at the last editable place inside the inserted nodes (pasted or wrapped
 * content).
 * </ul>
 */
public class InsertionCaretUpdate extends CaretUpdate {

  public static final int NONE = 0;
  public static final int KEEP = 1;
  public static final int FIRST_EDITABLE = 2;
  public static final int END = 3;
  public static final int SELECT = 4;
  public static final int DEFAULT = 5;
  public static final int LAST_EDITABLE = 7;

  private int caretUpdate = DEFAULT;

  public void setCaretUpdate(int caretUpdate) {
    this.caretUpdate = caretUpdate;
  }

  public int getCaretUpdate() {
    return caretUpdate;
  }

  public void prepareCaretUpdate(EditOperation editOperation) {
    // the caret is placed from the node range the insertion records
  }

  public void performCaretUpdate(EditOperation editOperation) {
    if (caretUpdate == NONE || editOperation == null) {
      return;
    }
    Caret caret = editOperation.getCaret();
    BoundaryContainer nodeRange = getNodeRange(editOperation);
    if (caret == null || nodeRange == null || nodeRange.getStartContainer() == null) {
      return;
    }
    XMLEditorKit editorKit = editOperation.getEditorKit();
    switch (caretUpdate) {
      case KEEP:
        break;
      case FIRST_EDITABLE: {
        BoundaryContainer editable = editorKit.getEditableElementIterator().next(nodeRange.getStartContainer(), nodeRange.getStartOffset(),
            EditableElementConfig.ALL, null, nodeRange.getEndContainer(), nodeRange.getEndOffset());
        if (editable != null) {
          caret.move(editable.getStartContainer(), editable.getStartOffset());
        }
        else {
          caret.move(nodeRange.getStartContainer(), nodeRange.getStartOffset());
        }
        break;
      }
      case SELECT:
        if (!nodeRange.getCollapsed()) {
          caret.select(nodeRange);
        }
        else {
          caret.move(nodeRange.getEndContainer(), nodeRange.getEndOffset());
        }
        break;
      case LAST_EDITABLE: {
        BoundaryContainer editable = editorKit.getEditableElementIterator().previous(nodeRange.getEndContainer(), nodeRange.getEndOffset(),
            EditableElementConfig.ALL, null, nodeRange.getStartContainer(), nodeRange.getStartOffset());
        if (editable != null) {
          caret.move(editable.getEndContainer(), editable.getEndOffset());
        }
        else {
          caret.move(nodeRange.getEndContainer(), nodeRange.getEndOffset());
        }
        break;
      }
      default:
        caret.move(nodeRange.getEndContainer(), nodeRange.getEndOffset());
        break;
    }
  }

  private static BoundaryContainer getNodeRange(EditOperation editOperation) {
    if (editOperation instanceof AbstractInsertion) {
      return ((AbstractInsertion) editOperation).getNodeRange();
    }
    if (editOperation instanceof Replacement) {
      return ((Replacement) editOperation).getNodeRange();
    }
    return null;
  }
}
