/*
 * Keeps the box-view editors of one JXMLComponent, keyed by the box view each one edits, and
 * passes painting and cursor hit tests to them in insertion order. All editors are refreshed
 * through update() when the component's "enabled" or "editable" property changes. A single editor
 * is refreshed when the view root reports that its box changed. A failure in one editor is printed
 * and skipped, so the remaining editors still run.
 */
package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BoxViewEditorList {
    private JXMLComponent component;
    /**
     * Raw map from BoxViewNode, as returned by getBoxView, to BoxViewEditor. Its linked order
     * decides which editor paints first and which one wins a hit test.
     */
    private LinkedHashMap editors = new LinkedHashMap();

    public BoxViewEditorList(JXMLComponent component) {
        super();
        this.component = component;
        component.addPropertyChangeListener("enabled",
                                            new ComponentPropertyChangeListener());
        component.addPropertyChangeListener("editable",
                                            new ComponentPropertyChangeListener());
        component.getViewRoot().addBoxModifiedListener(new ModifiedListener());
    }

    public JXMLComponent getComponent() {
        return component;
    }

    public void addEditor(BoxViewEditor editor) {
        if (editor != null) {
            // A second editor for the same box view replaces the first one, but the entry keeps
            // its original place in the iteration order.
            editors.put(editor.getBoxView(), editor);
        }
    }

    public void removeEditor(BoxViewEditor editor) {
        if (editor != null) {
            editors.remove(editor.getBoxView());
        }
    }

    public void paint(Graphics2D graphics) {
        Iterator it = editors.values().iterator();
        while (it.hasNext()) {
            try {
                BoxViewEditor editor = (BoxViewEditor)it.next();
                editor.paint(graphics);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Returns the first non-null CursorBox in insertion order. Returns null when no editor claims
     * the point or the map is empty.
     */
    public CursorBox getCursorBox(int x, int y) {
        Iterator it = editors.values().iterator();
        while (it.hasNext()) {
            try {
                BoxViewEditor editor = (BoxViewEditor)it.next();
                CursorBox cursor = editor.getCursorBox(x, y);
                if (cursor != null) {
                    return cursor;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return null;

    }

    private class ModifiedListener implements BoxModifiedListener {
        public void modificationStart() {
        }

        public void modificationEnd() {
        }

        public void boxAdded(BoxViewNode node) {
        }

        public void boxChanged(BoxViewNode node) {
            // The changed node is used directly as the key, so only the editor whose getBoxView()
            // equals this node is updated.
            BoxViewEditor editor = (BoxViewEditor)editors.get(node);
            if (editor != null) {
                editor.update();
            }
        }

        public void boxRemoved(BoxViewNode node) {
        }
    }


    private class ComponentPropertyChangeListener
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            Iterator it = editors.values().iterator();
            while (it.hasNext()) {
                try {
                    BoxViewEditor editor = (BoxViewEditor)it.next();
                    editor.update();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
