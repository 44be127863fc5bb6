/*
 * Resolves the computed color values of boxes (CSS color text) to the colors to paint with.
 */
package com.dallator.xml.core.paint;

import com.dallator.xml.core.color.ColorParser;

import java.awt.Color;

/**
 * Resolves CSS color text to colors.
 */
public class ColorResolver extends ColorParser {

    public ColorResolver() {
        super();
    }

    /**
     * @return the color of the CSS text, or null when it names none
     */
    public Color resolveColor(String cssText) {
        return parse(cssText);
    }
}
