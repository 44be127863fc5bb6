package com.dallator.edf.caret;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Records the caret state at one end of an undo group. The caret adds one at the opening of the
 * group and one at its closing. Undoing the group undoes its edits backwards, so the state from
 * the opening is restored last; redoing goes forwards, so the state from the closing is restored
 * last. The positions are kept as DOM boundary points, which undo and redo make valid again.
 */
final class UndoableCaretState extends AbstractUndoableEdit {
    private final Caret caret;
    private final boolean atEnd;
    private final BoundaryPoint dot;
    private final BoundaryPoint mark;
    private final BoundaryContainer[] selection;
    private final int selectionType;

    UndoableCaretState(Caret caret, boolean atEnd) {
        this.caret = caret;
        this.atEnd = atEnd;
        dot = caret.getDot();
        mark = caret.getMark();
        selection = caret.getSelectionList();
        selectionType = caret.getSelectionType();
    }

    public void undo() throws CannotUndoException {
        super.undo();
        if (!atEnd) {
            restore();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        if (atEnd) {
            restore();
        }
    }

    /**
     * Caret states are not edits of their own: they do not count as a step of undo or redo.
     */
    public boolean isSignificant() {
        return false;
    }

    private void restore() {
        if (dot == null) {
            caret.clear();
        } else if (selection == null) {
            caret.move(dot, true);
        } else {
            caret.select(caret.getBoxViewBoundary(dot),
                mark != null ? caret.getBoxViewBoundary(mark) : null,
                selection, true, true, true, true, selectionType);
        }
    }
}
