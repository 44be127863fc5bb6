package com.dallator.xml.core.view.css.text;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * This class creates an image for the wiggly line.
 * A wiggly line looks like the underline for misspelled words in Word.
 *
 */
final class WigglyLineImageFactory {

    /** The color. */
    private Color color;
    /** The image. */
    private BufferedImage image;

    /**
     * Creates a new image factory.
     */
    public WigglyLineImageFactory() {
        super();
    }

    /**
     * Creates a <code>BufferedImage</code> for the given color.
     * @param color the color of the image.
     * @return the <code>BufferedImage</code>.
     */
    public BufferedImage create(Color color) {
        // The last image is cached per colour; a new colour replaces it, so alternating colours
        // rebuild it each time.
        if (this.color == null || !this.color.equals(color)) {
            this.color = color;
            // Create a 4x3 image with a zigzag pattern in the given color.
            image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = (Graphics2D) image.getGraphics();
            graphics.setColor(color);
            // The pixels (0,0),(1,1),(2,2),(3,1) make one zigzag period; the 4-pixel width tiles
            // with no seam because (3,1) leads back to (0,0) in the next tile.
            graphics.fillRect(0, 0, 1, 1);
            graphics.fillRect(1, 1, 1, 1);
            graphics.fillRect(2, 2, 1, 1);
            graphics.fillRect(3, 1, 1, 1);
            graphics.dispose();
        }
        return image;
    }
}
