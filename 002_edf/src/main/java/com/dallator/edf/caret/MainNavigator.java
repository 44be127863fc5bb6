package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.BoxViewBoundary;

/**
 * Extends a selection by the keyboard moves of the caret: it moves the dot of the given state as
 * the plain move would and keeps the state's mark as the anchor, so the selection runs from the
 * mark to the new dot.
 */
public class MainNavigator {
    private final SelectionManager selectionManager;

    public MainNavigator(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Returns the selection grown by one line up or down, or with block set to the start of the
     * previous or next block.
     */
    public SelectionDescriptor getRelativeVerticalSelection(SelectionDescriptor descriptor,
                                                            boolean up,
                                                            boolean block) {
        if (descriptor != null && descriptor.hasDot()) {
            BoxViewBoundary dot;
            if (block) {
                dot =
                    selectionManager.getRelativeBlockDotBoundary(
                        descriptor.getDot(), up, up);
            } else {
                dot =
                    selectionManager.getRelativeVerticalDotBoundary(
                        descriptor.getDot(), up);
            }
            return extend(descriptor, dot);
        }
        return null;
    }

    /**
     * Returns the selection grown by one character, or with word set by one word, to the left
     * (backwards) or to the right. Visual moves go left and right on the screen, the others
     * backwards and forwards in the text.
     */
    public SelectionDescriptor getRelativeHorizontalSelection(SelectionDescriptor descriptor,
                                                              boolean backwards,
                                                              boolean word,
                                                              boolean visual) {
        if (descriptor != null && descriptor.hasDot()) {
            BoxViewBoundary dot;
            if (word) {
                dot =
                    selectionManager.getRelativeWordBoundary(descriptor,
                        !backwards, visual);
            } else {
                dot =
                    selectionManager.getRelativeHorizontalDotBoundary(
                        descriptor.getDot(), backwards);
            }
            return extend(descriptor, dot);
        }
        return null;
    }

    private SelectionDescriptor extend(SelectionDescriptor descriptor,
                                       BoxViewBoundary dot) {
        if (dot != null) {
            return selectionManager.getMarkedSelection(dot, descriptor.getMark());
        }
        return null;
    }
}
