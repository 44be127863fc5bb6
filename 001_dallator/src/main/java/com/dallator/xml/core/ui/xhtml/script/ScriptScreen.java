package com.dallator.xml.core.ui.xhtml.script;

import java.awt.Toolkit;

/**
 * This class is an equivalent to the JavaScript 'Screen' class defined in HTML for
 * client-side scripting.
 */

public class ScriptScreen extends ContextScriptable {
    
    /**
     * Default constructor.
     */
    public ScriptScreen() {
        super();
    }

    /**
     * Returns the JavaScript class name of this object
     *
     * @return the JavaScript class name of this object
     */
    public String getClassName() {
        return "Screen";
    }

    // wrapped get methods
    
    /**
     * Gets the height of the screen's available area (in pixels).
     *
     * @return the height of the screen's available area (in pixels)
     */
    public int jsGet_availHeight() {
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    /**
     * Gets the left coordinate of the screen, in pixels (read-only).
     *
     * @return the left coordinate of the screen, in pixels
     */
    public int jsGet_availLeft() {
        return 0;
    }
    
    /**
     * Gets the top coordinate of the screen, in pixels (read-only).
     *
     * @return the top coordinate of the screen, in pixels
     */
    public int jsGet_availTop() {
        return 0;
    }

    /**
     * Gets the width of the screen available area (in pixels).
     *
     * @return the width of the screen available area (in pixels).
     */
    public int jsGet_availWidth() {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    /**
     * Gets the color depth of the screen.
     *
     * @return the color depth of the screen.
     */
    public int jsGet_colorDepth() {
        return Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
    }

    /**
     * Gets the height of the screen (in pixels).
     *
     * @return the height of the screen (in pixels).
     */
    public int jsGet_height() {
        return Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    /**
     * Gets the color resolution of the screen (in bits per pixel).
     *
     * @return the color resolution of the screen (in bits per pixel).
     */
    public int jsGet_pixelDepth() {
        return Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
    }

    /**
     * Gets the width of the screen (in pixels).
     *
     * @return the width of the screen (in pixels)
     */
    public int jsGet_width() {
        return Toolkit.getDefaultToolkit().getScreenSize().width;
    }
    
}
