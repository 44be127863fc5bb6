/*
 * Draws a red bracket mark whose height follows the font size, scaled by the ratio of CSS pixel
 * resolution to output device resolution, with a width of one fifth of that height.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws a left bracket scaled to the font size.
 */
public class LeftBracketReplacedElement extends AbstractReplacedElement {

    protected final int sizeDivisorHigh = 4; // divides to get height of mark
    protected final int sizeMultiplier = 3;
    protected final int widthDivisor = 5; // divides to get width of mark

    protected double pixelScale = 1.0;

    public LeftBracketReplacedElement() {
        super();
    }

    public void init() {
        ViewRoot viewRoot = ((DefaultBoxFormatter)getReplacedElementView()).getBoxView().getViewRoot();
        // With a CSS pixel resolution of 96 and an output resolution of 192 the scale is 0.5, so a
        // font size of 24 gives a height of 12.
        pixelScale =
            (double)viewRoot.getViewRoot().getCssPixelResolutionValue() / viewRoot.getOutputDeviceResolutionValue();
    }

    public void paintContent(Graphics2D g2) {
        final int width = getIntrinsicWidth();
        final int height = getIntrinsicHeight();
        Graphics2D g2d = (Graphics2D)g2.create();
        g2d.setColor(Color.RED);
        // With height 20 and width 4, integer division gives a vertical stroke at x 0 from y 15 to
        // y 5, then one from (0,15) to (4,20) and one from (0,5) to (4,0).
        g2d.drawLine(0, height * (sizeDivisorHigh - 1) / sizeDivisorHigh, 0, height / sizeDivisorHigh);
        g2d.drawLine(0, height * (sizeDivisorHigh - 1) / sizeDivisorHigh, width, height);
        g2d.drawLine(0, height / sizeDivisorHigh, width, 0);
        g2d.dispose();
    }

    public int getIntrinsicWidth() {
        // Integer division, so a height of 12 gives width 2, and any height below 5 gives 0.
        return getIntrinsicHeight() / widthDivisor;
    }

    public int getIntrinsicHeight() {
        return (int)Math.floor(((DefaultBoxFormatter)getReplacedElementView()).getFont().getSize() * pixelScale);
    }
}
