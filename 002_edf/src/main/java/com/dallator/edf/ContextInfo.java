package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Helper class, that handles the view's state for an editor action to keep the
 * "context", while the doc is modified: the content does not jump.
 * 
 */
class ContextInfo {
    /**
     * the component
     */
    private JXMLComponent component;
    /**
     * the caret reference
     */
    private Caret caret;
    /**
     * the viewport reference
     */
    JViewport viewport;
    /**
     * the event listener to be added to the viewport
     */
    ViewportListener viewportListener;
    /**
     * the token for identifying a particular start-end-call unit. if null, no
     * token is active
     */
    Object activeToken;
    /**
     * true - there is information saved about a trailed context anchor. false -
     * no anchor information was saved.
     */
    private boolean hasSavedAnchor;
    /**
     * if hasSavedAnchor: the boundary point at a position that is inside the
     * area shown initially. Most likely this will be the current dot.
     */
    private BoundaryPoint anchor;
    /**
     * if hasSavedAnchor: the offset (relative to viewport origin) of the anchor
     * when the call to begin() was made.
     */
    private Point anchorOffset;
    /**
     * if hasSavedAnchor: the document indentation number at the anchor
     * position, if applicable. Otherwise, this field will be 0.
     */
    private int anchorIndent;
    /**
     * the size of the component at the time end() was called the latest time
     */
    private Dimension savedSize;
    /**
     * the view port rectangle at the time end() was called the latest time
     */
    private Rectangle savedViewRect;

    /**
     * Constructor.
     * 
     * @param component
     *            JXMLComponent
     */
    public ContextInfo(JXMLComponent component) {
        // Without a component no caret is fetched and no listeners are registered, so the viewport
        // stays null and captureAnchor never records an anchor.
        this.component = component;
        if (component != null) {
            caret = component.getCaret();
            component.addComponentListener(new ComponentComponentListener());
            // The viewport is only learned through this property change, so until it fires the
            // session captures nothing.
            component.addPropertyChangeListener("viewport",
                    new ViewportChangedListener());
        }
        // Caret movement invalidates the saved anchor unconditionally, because the anchor is tied
        // to where the dot was.
        if (caret != null) {
            caret.addCaretListener(new ComponentCaretListener());
        }
    }

    /**
     * Starts a trailing session. Starting while already active is impossible.
     * The return value is a token that is used to end the session. If another
     * session is already active, null is returned.
     */
    public Object begin() {
        // Sessions do not nest: a second begin() while one is active gets null, and its matching
        // end(null) is ignored. The component is dereferenced here even though the constructor
        // accepts null.
        if (activeToken == null && component.isInitialized()) {
            activeToken = new Object();
            // Anchor failures are logged but the token is still returned, so callers must always
            // pair begin() with end().
            try {
                captureAnchor();
            } catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
            return activeToken;
        }
        return null;
    }

    /**
     * Ends a trailing session. The token must have been returned by the call to
     * <code>begin()</code>, of the session shall be ended, otherwise the call
     * does nothing.
     */
    public void end(Object token) {
        // The token is compared by identity, so only the exact object handed out by begin() closes
        // the session.
        if (activeToken != null && token == activeToken) {
            try {
                // The scroll is restored first and the view state is recorded afterwards, so the
                // saved size and rectangle match the restored position and the next viewport event
                // does not see a change.
                restoreAnchor();
                saveViewState();
            } catch (Throwable e) {
                if (component != null) {
                    component.getLog().throwable(e);
                }
            }
            // Cleared after the try, so the session ends even when restoring throws.
            activeToken = null;
        }
    }

    /**
     * Checks if this object is currently in trailing mode, i.e. trailed context
     * information is active.
     * 
     * @return <code>true</code> : information is active <br>
     *         <code>false</code> : information is inactive
     */
    public boolean isRunning() {
        return activeToken != null;
    }

    /**
     * Remembers the point in the currently shown doc that was in the view port
     * at the start of the session.
     */
    private void captureAnchor() {
        // An anchor that survived an earlier session is reused instead of being recaptured, which
        // keeps the content fixed across consecutive edits until the view actually changes.
        if (!hasSavedAnchor && caret != null && viewport != null) {
            // The viewport rectangle is converted to unzoomed coordinates before the anchor
            // search, since document positions are unzoomed.
            locateAnchor(this.component.removeZoom(this.component
                    .getViewPortRectangle()));
            hasSavedAnchor = true;
        }
    }

    /**
     * Brings the old anchor point in the view port back after the session
     * is finished.
     */
    private void restoreAnchor() {
        // anchorOffset stays null when locateAnchor found no boundary, in which case no scrolling
        // is done.
        if (hasSavedAnchor && anchorOffset != null) {
            SelectionManager sm = caret.getSelectionManager();
            if (sm != null) {
                // The anchor's new position is looked up again after the edit, so the block may
                // have moved; scrolling puts it back at the same viewport offset.
                Point p = zoomedPoint(sm.getCaretDot(anchor.getContainer(),
                        anchor.getOffset()));
                if (p != null) {
                    component.scrollToViewport(p.x, p.y, anchorOffset.x,
                            anchorOffset.y);
                }
            }
        }
    }

    /**
     * Saves the data for the view state for checking if anchor should be
     * invalidated.
     */
    private void saveViewState() {
        // Only recorded while an anchor exists; otherwise invalidate has nothing to compare
        // against.
        if (hasSavedAnchor) {
            savedSize = component.getSize();
            savedViewRect = viewport.getViewRect();
        }
    }

    /**
     * Resets the stored anchor and view state, if either <i>force</i> is true or
     * if the view state has changed.
     * 
     * @param force
     *            boolean
     */
    void invalidate(boolean force) {
        // Never resets during a session, because the session's own scrolling and resizing would
        // otherwise discard the anchor it is about to restore.
        if (!isRunning() && hasSavedAnchor && (force || viewportChanged())) {
            hasSavedAnchor = false;
            anchor = null;
            anchorOffset = null;
            anchorIndent = 0;
            savedSize = null;
            savedViewRect = null;
        }
    }

    /**
     * True when either the component size or the visible rectangle differs from the values saved
     * at the last end(), for example after a user scroll.
     */
    private boolean viewportChanged() {
        return !SystemToolkit.objectEquals(component.getSize(), savedSize)
                || !SystemToolkit.objectEquals(viewport.getViewRect(),
                        savedViewRect);
    }

    /**
     * Figures out a suitable spot in the document that can be used as viewport
     * anchor. The dot is the most probable. If the dot is not in the current
     * view area, then the dot's block or a point below and at the horizontal
     * middle of the view area is tried.
     * 
     * @param absViewRect
     *            Rectangle: where the suitable anchor can be
     */
    private void locateAnchor(Rectangle absViewRect) {
        // The point is in unzoomed component coordinates and is converted to core pixels before
        // hit testing.
        Point tviweCenter = anchorPoint(absViewRect);
        if (tviweCenter != null) {
            ViewRoot vr = component.getViewRoot();
            BoxViewBoundary bound = caret.getSelectionManager()
                    .getBoxViewBoundary(
                            (int) vr.getCorePixel(tviweCenter.x),
                            (int) vr.getCorePixel(tviweCenter.y));
            if (bound != null) {
                anchor = new BoundaryPoint(bound);
                // The offset is taken from the containing block's corner, not the exact dot, so
                // restoring aligns blocks rather than characters.
                anchorOffset = toViewportPoint(bound);
                // indentOf always yields 0 here.
                anchorIndent = indentOf(bound);
            }
        }
    }

    /**
     * Returns a point inside absViewRect that can be used as anchor.
     * 
     * @param absViewRect
     *            Rectangle
     * @return Point the anchor point
     */
    private Point anchorPoint(Rectangle absViewRect) {
        // Preference order: the dot itself if visible, then the top-left of its block if that
        // block overlaps the view, then a fixed fallback point.
        BoxViewBoundary dot = caretBoundary();
        if (dot != null) {
            Point dotlocation = dot.getPosition();
            if (absViewRect.contains(dotlocation)) {
                return dotlocation;
            } else {
                // try paddingrect of dot's block container
                Rectangle r = blockRectangle(dot.getView());
                if (r != null && absViewRect.intersects(r)) {
                    return r.getLocation();
                }
            }
        }
        // try a point at horizontal middle below absViewRect.y
        return new Point(absViewRect.x + absViewRect.width / 2,
                absViewRect.y + 32);
    }

    /**
     * Returns the dot where the caret is, or the start of the selection if
     * there is no dot.
     * 
     * @return BoxViewBoundary the dot or null, if no dot can be found.
     */
    private BoxViewBoundary caretBoundary() {
        // With no dot, the start of the selection stands in for it.
        if (caret.hasDot()) {
            BoundaryPoint pt = caret.getDot();
            SelectionManager sm = caret.getSelectionManager();
            if (pt != null && sm != null) {
                return sm.getCaretDot(pt.getContainer(), pt.getOffset());
            }
        } else if (caret.hasSelection()) {
            BoundaryPoint pt = caret.getMinBoundaryPoint();
            SelectionManager sm = caret.getSelectionManager();
            if (pt != null && sm != null) {
                return sm.getCaretDot(pt.getContainer(), pt.getOffset());
            }
        }
        return null;
    }

    /**
     * Returns the point the view port offset corresponding to the passed bound
     * in the viewport's coordinate system coordinates.
     * 
     * @param bound
     *            BoxViewBoundary
     * @return Point
     */
    private Point toViewportPoint(BoxViewBoundary bound) {
        // The zoomed point is in component coordinates and is converted into viewport coordinates,
        // since scrollToViewport takes a viewport offset.
        Point p = zoomedPoint(bound);
        if (p != null) {
            p = SwingUtilities.convertPoint(component, p, viewport);
            return p;
        } else {
            // Fallback offset used when no block corner can be computed.
            return new Point(32, 32);
        }
    }

    /**
     * Returns the indentation level of the anchor position.
     * 
     * @param anchor
     *            BoxViewBoundary : position to find the indentation for
     * @return int : the indentation level at the anchor position
     */
    private int indentOf(BoxViewBoundary anchor) {
        // Always 0; nothing in this class reads the value back.
        return 0; // no indentation info for this editor
    }

    /**
     * Returns the zoomed corner point of the block containing <i>bound</i>.
     * 
     * @param bound
     *            BoxViewBoundary
     * @return the point, or null if it could not be computed.
     */
    private Point zoomedPoint(BoxViewBoundary bound) {
        if (bound != null) {
            // Inline boxes are replaced by their containing block, so the point is the corner of a
            // block box.
            Point p = cornerPoint(containingBlock(bound.getView()));
            if (p != null) {
                float zoom = component.getZoom();
                // Example: a corner at (40, 120) at zoom 1.5 becomes (60, 180).
                p.x = Math.round(p.x * zoom);
                p.y = Math.round(p.y * zoom);
                return p;
            }
        }
        return null;
    }

    private BoxView containingBlock(BoxView bv) {
        return bv == null ? null : bv.isInline() ? bv.getContainingBlockBox()
                : bv;
    }

    private Point cornerPoint(BoxView view) {
        if (view != null) {
            Rectangle r = component.getViewRoot().getCssRectangle(
                    view.getPaddingRectangle());
            // In right-to-left blocks the top-right pixel is used; the -1 keeps it inside the
            // padding rectangle.
            return view.isLeftToRightDirection() ? new Point(r.x, r.y)
                    : new Point(r.x + r.width - 1, r.y);
        }
        return null;
    }

    private Rectangle blockRectangle(BoxView bv) {
        if (bv != null) {
            bv = containingBlock(bv);
            if (bv != null) {
                return component.getViewRoot().getCssRectangle(
                        bv.getPaddingRectangle());
            }
        }
        return null;
    }

    class ViewportChangedListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            JViewport vp = (JViewport) evt.getNewValue();
            // Moves the change listener when the viewport is replaced, so events from a detached
            // viewport no longer reach invalidate.
            if (!SystemToolkit.objectEquals(vp, viewport)) {
                if (viewport != null) {
                    viewport.removeChangeListener(viewportListener);
                    viewport = null;
                    viewportListener = null;
                }
                if (vp != null) {
                    viewport = vp;
                    viewportListener = new ViewportListener();
                    viewport.addChangeListener(viewportListener);
                }
            }
        }

    }

    class ViewportListener implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            // Scrolling only drops the anchor if the view rectangle actually differs from the one
            // saved at end().
            invalidate(false);
        }
    }

    class ComponentComponentListener extends ComponentAdapter {

        public void componentResized(ComponentEvent e) {
            invalidate(false);
        }
    }

    class ComponentCaretListener implements CaretListener {

        public void caretUpdate(CaretEvent e) {
            // Any caret move resets the anchor, even if the view did not change.
            invalidate(true);
        }
    }
}
