package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A value that follows the caret of an editor kit: after each caret change it is taken again from
 * {@link #getPropertyForDot(Caret)} while the caret has a dot and no selection; with a selection
 * or without a caret there is no value. A change of the value is reported through
 * {@link #valueChanged(Object, Object)}.
 */
public abstract class AbstractCaretProperty {
    private XMLEditorKit editorKit;
    private Caret caret;
    private Object value;
    private final PropertyCaretListener caretListener = new PropertyCaretListener();
    private final KitCaretListener kitCaretListener = new KitCaretListener();

    protected AbstractCaretProperty() {
    }

    /**
     * Sets the editor kit whose caret the value follows.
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
     * Returns the value for the current caret state.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Takes the value again for the current caret state.
     */
    public void update() {
        Object newValue = null;
        if (caret != null && caret.hasDotOnly()) {
            try {
                newValue = getPropertyForDot(caret);
            } catch (Throwable th) {
                if (editorKit != null) {
                    editorKit.getLog().throwable(th);
                }
            }
        }
        if (!SystemToolkit.objectEquals(newValue, value)) {
            Object oldValue = value;
            value = newValue;
            valueChanged(oldValue, newValue);
        }
    }

    /**
     * Returns the value for a caret with a dot and no selection.
     */
    protected abstract Object getPropertyForDot(Caret caret);

    /**
     * Called after the value changed.
     */
    protected abstract void valueChanged(Object oldValue, Object newValue);

    final class PropertyCaretListener implements CaretListener {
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
