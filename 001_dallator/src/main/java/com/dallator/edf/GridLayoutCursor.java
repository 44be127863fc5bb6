/*
 * Tracks where the next cell goes when placing cells in rows of a fixed column count, and the
 * running extent of all cells placed so far. validate2 converts the base spacing through the view
 * root and resets the cursor to one spacing in from the top-left corner. Each setOffset call
 * records one cell's size, grows the extent and moves the cursor right, or to the start of the
 * next row.
 */
package com.dallator.edf;

import com.dallator.xml.core.view.css.IntrinsicSize;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Lays out cells in a grid with a fixed spacing between them in X and Y
 * direction.
 */
public class GridLayoutCursor implements IntrinsicSize {
    public static final int BASE_SPACING = 20; // Number of "core pixels" to use for the spacing

    private ViewRoot metrics = null;
    private int x = 0;
    private int y = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;
    private int spacing = 0;
    /**
     * Cells placed since the last validate2; it decides when a row is complete.
     */
    private int cellCount;
    private int columnCount = 1;

    /**
     * @param metrics the viewroot to resolve the "core pixels"
     * @param columnCount the number of columns to do before each next "row"
     */
    public GridLayoutCursor(ViewRoot metrics, int columnCount) {
        this.metrics = metrics;
        this.columnCount = columnCount;
        validate2();
    }

    public void validate2() {
        // Rounds a fractional spacing up, e.g. 12.3 becomes 13, so cells never sit closer than the
        // scaled spacing.
        spacing = (int) Math.ceil(metrics.getCorePixel(BASE_SPACING));
        x = spacing;
        y = spacing;
        maxWidth = x;
        maxHeight = y;
        cellCount = 0;
    }

    /**
     * Advances the cursor past a cell of the given size, starting a new row
     * after every <code>columnCount</code> cells.
     */
    public void setOffset(int cellWidth, int cellHeight) {
        // Example with spacing 10 and 2 columns: a 50x30 cell gives extent 70x50 and x 70; a 40x60
        // cell then gives 120x80, completes the row and moves to x 10, y 80.
        maxWidth = Math.max(maxWidth, x + cellWidth + spacing);
        maxHeight = Math.max(maxHeight, y + cellHeight + spacing);
        cellCount++;
        // columnCount must be non-zero or the modulo throws; the next row starts below the tallest
        // cell placed so far plus one spacing.
        if (cellCount % columnCount == 0) {
            x = spacing;
            y = maxHeight;
        } else {
            x += cellWidth + spacing;
        }
    }

    public int getTop() {
        return x;
    }

    public int getLeft() {
        return y;
    }

    public int getRight() {
        return maxWidth;
    }

    public int getBottom() {
        return maxHeight;
    }
}
