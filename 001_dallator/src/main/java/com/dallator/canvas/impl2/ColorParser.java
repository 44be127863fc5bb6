package com.dallator.canvas.impl2;

import java.awt.Color;

/**
 * An interface for parsing color strings.
 */
public interface ColorParser {
    
    /**
     * Parses the given color {@code colorString}.
     *
     * @param colorString the color string.
     * @return the resulting color.
     */
    Color parseColor(String colorString);

}
