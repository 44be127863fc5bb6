package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.BoxViewNode;

/**
 * Lets a toolkit decide what a click at a point selects, for instance a whole change, comment or
 * cross reference. The selection manager asks its point handlers in the order they were added,
 * before it places the caret at the point itself.
 */
public interface PointHandler {
    /**
     * Returns the selection for a click at the point (in view coordinates) on the given view
     * node, or null to leave the point to the next handler.
     */
    SelectionDescriptor getSelection(int x, int y, BoxViewNode node);
}
