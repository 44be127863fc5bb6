package com.dallator.canvas.impl2;

/**
 * This interface contains name constants for context resources.
 */
public interface ResourceKeys {

    /**
     * The name of the resource supporting the parsing of color strings.
     */
    static final String colorParserName = "colorParser";
    
    /**
     * The name of the resource supporting the parsing of font strings.
     */
    static final String fontParserName = "fontParser";
    
    /**
     * The name of the resource supporting the pattern image data.
     */
    static final String imageProviderName = "imageProvider";
    
}
