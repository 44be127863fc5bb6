package com.dallator.edf.caret;

import com.dallator.edf.JXMLComponent;
import com.dallator.util.swing.PageScrollEvent;
import com.dallator.util.swing.ViewportListener;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Moves the caret with the page scroller of its component: when a page up or down starts, the
 * dot's place in the viewport is noted, and after each scroll step the caret is put at that place
 * of the scrolled viewport, so it stays where it was on the screen. When the scroller cannot go
 * further, the caret goes to the start or end of the text. In select mode the selection is
 * extended instead of moving the caret.
 */
final class PageScrollerListenerImpl implements ViewportListener {
    private final Caret caret;
    private boolean select;
    private Point viewportOffset;

    PageScrollerListenerImpl(Caret caret) {
        this.caret = caret;
    }

    /**
     * Sets whether the scroll session extends the selection (true) or moves the caret.
     */
    void setSelect(boolean select) {
        this.select = select;
    }

    boolean isSelect() {
        return select;
    }

    /**
     * A scroll session starts: the dot's place relative to the viewport is noted.
     */
    public void selectEntry(PageScrollEvent e) {
        viewportOffset = null;
        BoxViewBoundary dot = caret.getCurrentDot(!e.isUp());
        Rectangle viewport = getViewport();
        if (dot != null && viewport != null) {
            Point position = dot.getPosition();
            viewportOffset =
                new Point(position.x - viewport.x, position.y - viewport.y);
        }
    }

    /**
     * A scroll step was made: the caret follows the viewport.
     */
    public void updateEntry(PageScrollEvent e) {
        followViewport();
    }

    /**
     * The scroll animation ended: the caret is placed in the final viewport.
     */
    public void reset() {
        followViewport();
    }

    /**
     * The scroller is at its end: the caret goes to the start (up) or end of the text.
     */
    public void addEntry(PageScrollEvent e) {
        SelectionManager selectionManager = caret.getSelectionManager();
        if (selectionManager != null) {
            place(selectionManager.getLocalDocumentBoundary(e.isUp()));
        }
    }

    /**
     * The session is over.
     */
    public void clearAll() {
        viewportOffset = null;
    }

    private void followViewport() {
        SelectionManager selectionManager = caret.getSelectionManager();
        Rectangle viewport = getViewport();
        if (viewportOffset != null && viewport != null && selectionManager != null) {
            place(selectionManager.getBoxViewBoundary(viewport.x
                    + viewportOffset.x, viewport.y + viewportOffset.y));
        }
    }

    private void place(BoxViewBoundary boundary) {
        if (boundary != null) {
            if (select) {
                caret.select(caret.getSelectionManager().getMarkedSelection(
                    boundary, null), false);
            } else {
                caret.move(boundary, false);
            }
        }
    }

    /**
     * The visible part of the component in view coordinates.
     */
    private Rectangle getViewport() {
        JXMLComponent component = caret.getComponent();
        if (component != null) {
            Rectangle rectangle = component.getViewPortRectangle();
            if (rectangle != null) {
                return component.normalize(new Rectangle(rectangle));
            }
        }
        return null;
    }
}
