/*
 * Where a box of the view lies: its bounds in the view's (unzoomed) coordinates and the page it
 * is on.
 */
package com.dallator.xml.core.layout;

import java.awt.Rectangle;

/**
 * Position of a box in the view.
 */
public interface TextBoxInfo {

    /**
     * @return the bounds of the box, up to its border
     */
    Rectangle getBounds();

    /**
     * @return the number of the page the box is on, 1 in continuous media
     */
    int getPageNumber();
}
