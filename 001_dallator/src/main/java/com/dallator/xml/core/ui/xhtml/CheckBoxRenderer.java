/*
 * Paints a check box: a square as high as a line of text, framed with the border width, with a
 * check mark when checked.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Painted check box.
 */
public class CheckBoxRenderer extends ControlRenderer {

    private boolean checked = false;

    private int borderWidth = 1;

    public CheckBoxRenderer(FormElementFormatter formatter) {
        super(formatter);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Sets the width of the frame around the square.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = Math.max(0, borderWidth);
    }

    protected int getContentWidth() {
        return Math.max(9, (int) Math.round(lineHeight() * 0.8));
    }

    protected int getContentHeight() {
        return getContentWidth();
    }

    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
        final int size = Math.min(contentWidth, contentHeight);
        g.setColor(getForeground());
        for (int i = 0; i < this.borderWidth; i++) {
            g.drawRect(i, i, size - 1 - 2 * i, size - 1 - 2 * i);
        }
        if (this.checked) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(Math.max(1.5f, size / 8f)));
            final int inner = this.borderWidth + 2;
            final int span = size - 2 * inner;
            g.drawLine(inner, inner + span / 2, inner + span / 3, inner + span);
            g.drawLine(inner + span / 3, inner + span, inner + span, inner);
        }
    }
}
