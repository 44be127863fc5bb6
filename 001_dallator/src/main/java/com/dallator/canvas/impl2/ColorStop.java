/*
 * Pairs a gradient offset with its Color; both are final and fixed at construction, and the offset
 * is not range-checked.
 */
package com.dallator.canvas.impl2;

import java.awt.Color;

final class ColorStop {
    private final double offset;
    private final Color color;

    public ColorStop(double offset, Color color) {
        this.offset = offset;
        this.color = color;
    }

    public double getOffset() {
        return offset;
    }

    public Color getColor() {
        return color;
    }
}
