package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractElementList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An element list that follows the caret of an editor kit: after each caret change it collects
 * its elements again, through {@link #collectForSelection(Caret, List)} while the caret has a
 * selection and through {@link #collectForDot(Caret, List)} otherwise. When the collected
 * elements differ from the former ones, the list data listeners are told and
 * {@link #listChanged(List)} gets the former elements.
 */
public abstract class AbstractCaretElementList extends AbstractElementList {
    private XMLEditorKit editorKit;
    private Caret caret;
    private List elements = Collections.EMPTY_LIST;
    private SelectionDescriptor selectionDescriptor;
    private final ListCaretListener caretListener = new ListCaretListener();
    private final KitCaretListener kitCaretListener = new KitCaretListener();

    protected AbstractCaretElementList() {
    }

    /**
     * Sets the editor kit whose caret the list follows; the list follows the kit's current caret
     * and changes to it.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        if (editorKit != this.editorKit) {
            if (this.editorKit != null) {
                this.editorKit.removePropertyChangeListener(XMLEditorKit.CARET_PROPERTY_NAME,
                    kitCaretListener);
            }
            this.editorKit = editorKit;
            if (this.editorKit != null) {
                this.editorKit.addPropertyChangeListener(XMLEditorKit.CARET_PROPERTY_NAME,
                    kitCaretListener);
            }
            setCaret(editorKit != null ? editorKit.getCaret() : null);
        }
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }

    public Caret getCaret() {
        return caret;
    }

    private void setCaret(Caret caret) {
        if (caret != this.caret) {
            if (this.caret != null) {
                this.caret.removeCaretListener(caretListener);
            }
            this.caret = caret;
            if (this.caret != null) {
                this.caret.addCaretListener(caretListener);
            }
            update();
        }
    }

    /**
     * Returns the current elements; the list is not to be changed.
     */
    public List getElements() {
        return elements;
    }

    public int getSize() {
        return elements.size();
    }

    public Object getElementAt(int index) {
        return elements.get(index);
    }

    /**
     * Returns the caret state the current elements were collected for.
     */
    public SelectionDescriptor getSelectionDescriptor() {
        return selectionDescriptor;
    }

    /**
     * Collects the elements again for the current caret state.
     */
    public void update() {
        List collected = new ArrayList();
        SelectionDescriptor descriptor = null;
        if (caret != null) {
            try {
                if (caret.hasSelection()) {
                    collectForSelection(caret, collected);
                } else if (caret.hasDot()) {
                    collectForDot(caret, collected);
                }
                descriptor = caret.getSelectionDescriptor();
            } catch (Throwable th) {
                if (editorKit != null) {
                    editorKit.getLog().throwable(th);
                }
                collected.clear();
            }
        }
        selectionDescriptor = descriptor;
        if (!collected.equals(elements)) {
            List oldElements = elements;
            elements = Collections.unmodifiableList(collected);
            int last = Math.max(oldElements.size(), elements.size()) - 1;
            fireContentsChanged(this, 0, Math.max(last, 0));
            listChanged(oldElements);
        }
    }

    /**
     * Adds the elements for a caret with a selection to the list.
     */
    protected abstract void collectForSelection(Caret caret, List list);

    /**
     * Adds the elements for a caret without a selection to the list.
     */
    protected abstract void collectForDot(Caret caret, List list);

    /**
     * Called after the elements changed, with the former elements.
     */
    protected abstract void listChanged(List oldElements);

    final class ListCaretListener implements CaretListener {
        public void caretUpdate(CaretEvent event) {
            update();
        }
    }

    final class KitCaretListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            setCaret((Caret) event.getNewValue());
        }
    }
}
