/*
 * An image a box shows: the box that loads and draws the image, and its size in pixels once it
 * is known. Disposing releases the image box.
 */
package com.dallator.xml.core.image;

import com.dallator.util.image.LayoutBox;

/**
 * Image of a replaced element.
 */
public class ImageResource {

    private LayoutBox layoutBox;

    public ImageResource(LayoutBox layoutBox) {
        this.layoutBox = layoutBox;
    }

    /**
     * @return the box that draws the image, or null after dispose
     */
    public LayoutBox getLayoutBox() {
        return this.layoutBox;
    }

    /**
     * @return the width of the image in pixels, or -1 while it is not loaded
     */
    public int getPixelWidth() {
        return (this.layoutBox != null && this.layoutBox.isLoaded()) ? this.layoutBox.getWidth() : -1;
    }

    /**
     * @return the height of the image in pixels, or -1 while it is not loaded
     */
    public int getPixelHeight() {
        return (this.layoutBox != null && this.layoutBox.isLoaded()) ? this.layoutBox.getHeight() : -1;
    }

    public void dispose() {
        this.layoutBox = null;
    }
}
