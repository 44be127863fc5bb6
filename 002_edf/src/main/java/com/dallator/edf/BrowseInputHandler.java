/*
 * Read-only browsing input for a JXMLComponent: it tracks the mouse to choose a pointer cursor and
 * turns left clicks on a box into hyperlink activation. A CaretMouseListener is attached to the
 * component only while a document is set. The constructor wires up the current document, and a
 * "document" property listener swaps the mouse listener on each later change. Both mouse paths map
 * the event point through normalize, find the box under it, and fall back to the view root's first
 * child when nothing or only the root is hit. Hyperlink targets come from the editor kit's
 * ReferenceToolkit.
 */
package com.dallator.edf;

import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.xml.core.util.CursorMatcher;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;

public class BrowseInputHandler extends InputHandler {

    public static final Cursor TEXT_CURSOR = Cursor.getPredefinedCursor(
            Cursor.TEXT_CURSOR);
    /**
     * Last cursor chosen by mouseMoved. That method never leaves it null, because a null choice is
     * replaced by the default cursor.
     */
    Cursor cursor = Cursor.getDefaultCursor();
    private CaretMouseListener caretMouseListener;
    /**
     * When false, a box's own non-default CSS cursor is ignored, and only the text cursor or the
     * default cursor is used.
     */
    private boolean useViewCursor = true;

    public BrowseInputHandler() {
        this(null);
    }

    public BrowseInputHandler(JXMLComponent component) {
        super(component);
        // Attaches the mouse listener if the component already has a document, because the
        // "document" listener only sees later changes.
        updateDocument(null, getDocument());
        addPropertyChangeListener("document",
                                  new DocumentListener());
    }

    private void updateDocument(Document oldDocument, Document newDocument) {
        // The old listener is detached first, so a document swap never leaves two listeners on the
        // component. When the new document is null, no listener remains.
        if (oldDocument != null) {
            JXMLComponent component = getComponent();
            component.removeMouseListener(caretMouseListener);
            component.removeMouseMotionListener(caretMouseListener);
            caretMouseListener = null;
        }
        if (newDocument != null) {
            caretMouseListener = new CaretMouseListener();
            JXMLComponent component = getComponent();
            component.addMouseListener(caretMouseListener);
            component.addMouseMotionListener(caretMouseListener);
        }
    }

    /**
     * Does nothing here. A subclass can override it to act on the anchor id that mouseClicked
     * passes in.
     */
    public void hyperlinkActivated(String hyperlinkTarget) {
    }

    /**
     * Returns null when there is no component, no editor kit or no toolkit. The lookup uses the
     * box's DOM node, or its anonymous node.
     */
    String getHyperLink(BoxViewNode boxNode) {
        // get hyperlink anchor from ReferenceToolkit
        ReferenceToolkit referenceToolkit = getReferenceToolkit();
        if (referenceToolkit != null) {
            return referenceToolkit.findHyperlinkAnchorIdValue(boxNode.getNodeOrAnonymousNode());

        }
        return null;
    }

    private ReferenceToolkit getReferenceToolkit() {
        JXMLComponent component = getComponent();
        if (component != null) {
            XMLEditorKit kit = component.getEditorKit();
            if (kit != null) {
                return kit.getReferenceToolkit();
            }
        }
        return null;
    }

    final class DocumentListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            updateDocument((Document)evt.getOldValue(),
                           (Document)evt.getNewValue());
        }
    }

    final class CaretMouseListener
            implements MouseListener, MouseMotionListener {
        public void mouseClicked(MouseEvent e) {
            try {
                // Only the primary button activates links; every other button is ignored.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                int x = getComponent().normalize(e.getX());
                int y = getComponent().normalize(e.getY());
                BoxViewNode node = getComponent().getViewRoot().
                        findBoxViewNode(x, y);
                // A miss, or a hit on the root itself, falls back to the first child box, so
                // clicks in empty space still resolve against the top-level box.
                if (node == null || node.isViewRoot()) {
                    node = getComponent().getViewRoot().getFirstChild();
                }
                if (node != null) {
                    String hyperlink = getHyperLink(node);
                    if (hyperlink != null) {
                        hyperlinkActivated(hyperlink);
                    }
                }
            } catch (Throwable t) {
                // Exceptions are printed rather than rethrown, so one failing lookup does not
                // break mouse event dispatch.
                t.printStackTrace();
            }
        }

        public void mouseMoved(MouseEvent e) {
            try {
                // just update cursor
                int x = getComponent().normalize(e.getX());
                int y = getComponent().normalize(e.getY());
                BoxViewNode node = getComponent().getViewRoot().
                        findBoxViewNode(x, y);
                if (node == null || node.isViewRoot()) {
                    node = getComponent().getViewRoot().getFirstChild();
                }
                if (node == null) {
                    return;
                }
                if (node instanceof BoxView) {
                    if (!((BoxView)node).isViewRoot()) {
                        Cursor cursor = ((BoxView)node).getCursor();
                        // Example of the priority order: a box whose CSS sets its own cursor gets
                        // that cursor. An inline box with the default cursor that is not a
                        // replaced element gets TEXT_CURSOR. An inline replaced element, or a
                        // non-inline box, gets the default cursor.
                        if (cursor != CursorMatcher.DEFAULT_CURSOR &&
                            useViewCursor) {
                            BrowseInputHandler.this.cursor = cursor;
                        } else if (((BoxView)node).isInline() &&
                                   !((BoxView)node).isReplacedElement()) {
                            BrowseInputHandler.this.cursor = TEXT_CURSOR;
                        } else {
                            BrowseInputHandler.this.cursor = null;
                        }
                        if (BrowseInputHandler.this.cursor == null) {
                            BrowseInputHandler.this.cursor = Cursor.
                                    getDefaultCursor();
                        }

                        // Applied on every move over a non-root BoxView, even when the cursor is
                        // the same as before.
                        setCursorLater(BrowseInputHandler.this.cursor);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }
    }


}
