/*
 * The rectangles of one box of the view (padding, border, margin and content box) and the page it
 * is on. The rectangles are copied, so the caller may reuse its array.
 */
package com.dallator.xml.core.common;

import com.dallator.xml.core.layout.TextBoxInfo;

import java.awt.Rectangle;

/**
 * Rectangles and page of a box.
 */
public class ViewInfo implements TextBoxInfo {

    private static final int PADDING = 0;
    private static final int BORDER = 1;
    private static final int MARGIN = 2;
    private static final int CONTENT = 3;

    private final Rectangle[] rectangles;

    private final int pageNumber;

    /**
     * @param rectangles padding, border, margin and content bounds in this order; missing entries
     *        are null
     * @param pageNumber the page of the box, 1 in continuous media
     */
    public ViewInfo(Rectangle[] rectangles, int pageNumber) {
        this.rectangles = new Rectangle[4];
        for (int i = 0; i < this.rectangles.length && i < rectangles.length; i++) {
            this.rectangles[i] = (rectangles[i] != null) ? new Rectangle(rectangles[i]) : null;
        }
        this.pageNumber = pageNumber;
    }

    private Rectangle get(int slot) {
        return (this.rectangles[slot] != null) ? new Rectangle(this.rectangles[slot]) : null;
    }

    public Rectangle getPaddingBounds() {
        return get(PADDING);
    }

    public Rectangle getBorderBounds() {
        return get(BORDER);
    }

    public Rectangle getMarginBounds() {
        return get(MARGIN);
    }

    public Rectangle getContentBounds() {
        return get(CONTENT);
    }

    /**
     * @return the border bounds, or the content bounds when the box has no border bounds
     */
    public Rectangle getBounds() {
        final Rectangle border = get(BORDER);
        return (border != null) ? border : get(CONTENT);
    }

    public int getPageNumber() {
        return this.pageNumber;
    }
}
