package com.dallator.canvas.impl2;

import java.awt.Font;

/**
 * An interface for a font parser.
 */
public interface FontParser {
    
    /**
     * Parses the given font description {@code fontSpec}.
     *
     * @return the parsed font.
     */
    Font parseFont(String fontSpec);
    
}
