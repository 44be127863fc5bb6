/*
 * Paints a push button: its label centered on the button face.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Painted push button.
 */
public class ButtonRenderer extends ControlRenderer {

    public ButtonRenderer(FormElementFormatter formatter) {
        super(formatter);
    }

    /**
     * Rounds the label's measured width up so a fractional width is not clipped.
     */
    protected int getContentWidth() {
        return (int) Math.ceil(measure(getText()).getWidth());
    }

    protected int getContentHeight() {
        return lineHeight();
    }

    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
        final Rectangle2D bounds = measure(getText());
        g.setColor(getForeground());
        // Centers the label horizontally and puts its baseline at the vertically centered line's
        // top plus the ascent, e.g. content height 20, line height 16, ascent 12 gives baseline 2
        // + 12 = 14.
        g.drawString(getText(), (float) ((contentWidth - bounds.getWidth()) / 2),
            (float) ((contentHeight - lineHeight()) / 2 + ascent()));
    }
}
