/*
 * Fills shapes and patterns and derives colours for drawing code. Shapes include frames, borders,
 * triangles, arrows, dotted and dashed lines, and image tiles. The colour helpers shift
 * brightness, grey out or invert a colour while keeping its alpha and converting back into the
 * colour's own colour space when it is not sRGB. The path-based fills all reuse one GeneralPath
 * field, resetting and rebuilding it before each fill. getInstance hands out one painter per
 * thread, so those fills never share a path across threads. Most fills set the graphics colour and
 * leave it changed for the caller.
 */
package com.dallator.util.textdraw;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * ShapePainter.
 *
 * Per-thread helper for filling shapes and deriving colors.
 */
public class ShapePainter {

    /**
     * Scratch path rebuilt by every path-based fill; a call on the same painter overwrites the
     * previous shape.
     */
    protected GeneralPath path = new GeneralPath();

    /**
     * Creates the painter lazily on first use in each thread, so threads never share the mutable
     * path.
     */
    private static ThreadLocal perThreadInstance = new ThreadLocal() {

        protected Object initialValue() {
            return new ShapePainter();
        }

    };

    public static ShapePainter getInstance() {
        return (ShapePainter) perThreadInstance.get();
    }

    private static final float average(final float one,
                                       final float two,
                                       final float three) {

        return (one + two + three) / 3.0f;

    }

    public Color darker(final Color color) {
        final int red = color.getRed();
        final int green = color.getGreen();
        final int blue = color.getBlue();

        // The delta is minus the truncated channel average over 255, so brighter colours darken
        // more; grey (100,100,100) gives about -0.392 and 100 + 128 × -0.392 rounds to 50 for each
        // channel.
        return adjustBrightness(color, red, green, blue, -(int) average(red, green, blue) / 255.0f);
    }

    public Color brighter(final Color color) {
        final int red = color.getRed();
        final int green = color.getGreen();
        final int blue = color.getBlue();

        // The delta is one minus the truncated average over 255, so dark colours brighten more;
        // grey (100,100,100) gives about 0.608 and 100 + 128 × 0.608 rounds to 178.
        return adjustBrightness(color, red, green, blue, 1.0f - ((int) average(red, green, blue) / 255.0f));
    }

    public Color desaturate(final Color color, final int percentage) {
        final int rgb = color.getRGB();

        // Desaturate
        final int gray = (int) ((0.3 * ((rgb >> 16) & 0xff)) + (0.59 * ((rgb >> 8) & 0xff)) + (0.11 * (rgb & 0xff)));

        // Implement percentage
        int r = 255 - (255 - gray) * (100 - percentage) / 100;
        // All three channels take the same value, so the result is always a grey; percentage 0
        // keeps the grey level and 100 moves it to 255, e.g. grey 60 at 50 percent gives 255 - 195
        // × 50 / 100 = 158.
        int g = r;
        int b = r;

        // The clamps keep the value within 0 to 255 for percentages outside 0 to 100, e.g. 200
        // percent would exceed 255 and is cut to 255.
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }

        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }

        return withRgb(color, r, g, b);

    }

    public Color invert(final Color color) {
        // Each channel is mirrored around 255, so (10, 200, 255) becomes (245, 55, 0); alpha is
        // carried over by withRgb.
        final int r = 255 - color.getRed();
        final int g = 255 - color.getGreen();
        final int b = 255 - color.getBlue();

        return withRgb(color, r, g, b);
    }

    private Color adjustBrightness(final Color color,
                                   final int red,
                                   final int green,
                                   final int blue,
                                   final float delta) {

        // Adding 128 × delta shifts all channels equally; the clamp below keeps each channel in 0
        // to 255, so white darkened by delta -1 becomes 127.
        final int adjustedRed = Math.round(red + 128.0f * delta);
        final int adjustedGreen = Math.round(green + 128.0f * delta);
        final int adjustedBlue = Math.round(blue + 128.0f * delta);

        return withRgb(color,
                       Math.min(Math.max(adjustedRed, 0), 255),
                       Math.min(Math.max(adjustedGreen, 0), 255),
                       Math.min(Math.max(adjustedBlue, 0), 255));

    }

    protected Color withRgb(final Color color, final int red, final int green, final int blue) {

        // The colour space and alpha of the input are kept so that derived colours stay in the
        // same space and transparency.
        final ColorSpace colorspace = color.getColorSpace();
        final int alpha = color.getAlpha();

        if ((colorspace != null) && !colorspace.isCS_sRGB()) {

            // Convert into the color's own color space, keeping the alpha value

            final float[] components = {red / 255.0f, green / 255.0f, blue / 255.0f};

            // The new channels are sRGB values scaled to 0..1 and converted into the colour's own
            // space by fromRGB, with alpha passed as a fraction.
            return new Color(colorspace, colorspace.fromRGB(components), alpha / 255.0f);

        } else {

            return new Color(red, green, blue, alpha);

        }

    }

    public void fillRectangle(final Graphics graphics,
                              final Color color,
                              final Rectangle rect) {

        // The rectangle's width and height are passed through as the last two extents, as fillRect
        // expects.
        fillRectangle(graphics, rect.x, rect.y, rect.width, rect.height, color);

    }

    public void fillRectangle(final Graphics graphics,
                              final int x1,
                              final int y1,
                              final int x2,
                              final int y2,
                              final Color color) {

        // A null colour keeps whatever colour the graphics already has.
        if (color != null) {
            graphics.setColor(color);
        }
        // x2 and y2 are used as width and height, not as an end corner.
        graphics.fillRect(x1, y1, x2, y2);

    }

    public void fillBorder(final Graphics graphics,
                           final Rectangle bounds,
                           final int thickness,
                           final Color color) {

        fillBorder(graphics, bounds.x, bounds.y, bounds.width, bounds.height, thickness, color);

    }

    /**
     * Draws four rectangles along the inner edges of the area given by origin and width x2, height
     * y2, overlapping at the corners.
     */
    public void fillBorder(final Graphics graphics,
                           final int x1,
                           final int y1,
                           final int x2,
                           final int y2,
                           final int thickness,
                           final Color color) {

        // The thickness is capped at the width and height, so a 10 by 4 area with thickness 6 uses
        // 4 and the top strip covers the whole area.
        int innerThickness = thickness;

        // avoid abnormal drawing
        if (x2 < innerThickness) {
            innerThickness = x2;
        }
        if (y2 < innerThickness) {
            innerThickness = y2;
        }

        if (color != null) {
            graphics.setColor(color);
        }

        graphics.fillRect(x1, y1, x2, innerThickness); // top
        graphics.fillRect(x1, y1, innerThickness, y2); // left
        graphics.fillRect((x1 + x2) - innerThickness, y1, innerThickness, y2); // right
        graphics.fillRect(x1, (y1 + y2) - innerThickness, x2, innerThickness); // bottom

    }

    /**
     * Builds the frame as four trapezoids with diagonal corner joins, top, right, bottom and left,
     * all in one path filled at once.
     */
    public void fillBeveledFrame(final Graphics2D graphics,
                                 final float x1,
                                 final float y1,
                                 final float x2,
                                 final float y2,
                                 final float thickness,
                                 final Color color) {

        // Capped like fillBorder so that inner corners never cross the outer edge; with thickness
        // equal to the height the frame becomes a solid bar.
        float innerThickness = thickness;

        // avoid degenerate drawing
        if (x2 < innerThickness) {
            innerThickness = x2;
        }
        if (y2 < innerThickness) {
            innerThickness = y2;
        }

        path.reset();

        path.moveTo(x1, y1); // top: upper left corner
        path.lineTo(x1 + x2, y1); // top: upper right corner
        path.lineTo((x1 + x2) - innerThickness, y1 + innerThickness); // top: inner right corner
        path.lineTo(x1 + innerThickness, y1 + innerThickness); // top: inner left corner
        path.closePath();

        path.moveTo(x1 + x2, y1); // right: upper outer corner
        path.lineTo(x1 + x2, y1 + y2); // right: lower outer corner
        path.lineTo((x1 + x2) - innerThickness, (y1 + y2) - innerThickness); // right: inner lower right corner
        path.lineTo((x1 + x2) - innerThickness, y1 + innerThickness); // right: inner upper right corner
        path.closePath();

        path.moveTo(x1 + innerThickness, (y1 + y2) - innerThickness); // bottom: inner left side
        path.lineTo((x1 + x2) - innerThickness, (y1 + y2) - innerThickness); // bottom: inner right side
        path.lineTo(x1 + x2, y1 + y2); // bottom: right side
        path.lineTo(x1, y1 + y2); // bottom: left side
        path.closePath();

        path.moveTo(x1, y1); // left: upper outer
        path.lineTo(x1 + innerThickness, y1 + innerThickness); // left: upper inner
        path.lineTo(x1 + innerThickness, (y1 + y2) - innerThickness); // left: lower inner
        path.lineTo(x1, y1 + y2); // left: lower outer
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    /**
     * Apex at the top centre of the box and base along its bottom edge; the same pattern points
     * down, left or right in the following methods.
     */
    public void fillTriangleUp(final Graphics2D graphics,
                               final float x,
                               final float y,
                               final float width,
                               final float height,
                               final Color color) {

        path.reset();

        path.moveTo(x + (width / 2), y); // top
        path.lineTo(x + width, y + height); // bottom, right
        path.lineTo(x, y + height); // bottom, left
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    public void fillTriangleDown(final Graphics2D graphics,
                                 final float x,
                                 final float y,
                                 final float width,
                                 final float height,
                                 final Color color) {

        path.reset();

        path.moveTo(x, y); // top, left
        path.lineTo(x + width, y); // top, right
        path.lineTo(x + (width / 2), y + height); // bottom
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    public void fillTriangleLeft(final Graphics2D graphics,
                                 final float x,
                                 final float y,
                                 final float width,
                                 final float height,
                                 final Color color) {

        path.reset();

        path.moveTo(x, y + (height / 2)); // middle, left
        path.lineTo(x + width, y); // top, right
        path.lineTo(x + width, y + height); // bottom, right
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    public void fillTriangleRight(final Graphics2D graphics,
                                  final float x,
                                  final float y,
                                  final float width,
                                  final float height,
                                  final Color color) {

        path.reset();

        path.moveTo(x, y); // top, left
        path.lineTo(x + width, y + (height / 2)); // middle, right
        path.lineTo(x, y + height); // bottom, left
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    /**
     * The arrows of scroll indicators: triangles pointing up, down, left or right within the box.
     */
    public void paintUpArrow(final Graphics2D graphics, final float x, final float y,
                             final float width, final float height, final Color color) {
        fillTriangleUp(graphics, x, y, width, height, color);
    }

    public void paintDownArrow(final Graphics2D graphics, final float x, final float y,
                               final float width, final float height, final Color color) {
        fillTriangleDown(graphics, x, y, width, height, color);
    }

    public void paintLeftArrow(final Graphics2D graphics, final float x, final float y,
                               final float width, final float height, final Color color) {
        fillTriangleLeft(graphics, x, y, width, height, color);
    }

    public void paintRightArrow(final Graphics2D graphics, final float x, final float y,
                                final float width, final float height, final Color color) {
        fillTriangleRight(graphics, x, y, width, height, color);
    }

    /**
     * Four rows of 7, 5, 3 and 1 pixels centred on x, from y - 1 to y + 2, form a small
     * downward-pointing triangle.
     */
    public void fillSmallArrow(final Graphics graphics,
                               final int x,
                               final int y,
                               final Color color) {

        graphics.setColor(color);

        graphics.fillRect(x - 3, y - 1, 7, 1);
        graphics.fillRect(x - 2, y, 5, 1);
        graphics.fillRect(x - 1, y + 1, 3, 1);
        graphics.fillRect(x, y + 2, 1, 1);

    }

    public void fillDotRow(final Graphics graphics,
                           final Color color,
                           final int x,
                           final int y,
                           final int charWidth,
                           final int charHeight) {

        graphics.setColor(color);

        // The count is the number of dot diameters that fit in the width divided by 3; charHeight
        // must be non-zero or the integer division throws ArithmeticException.
        final int charWidth34th = (charWidth / charHeight) / 3;

        if (charWidth34th > 0) {

            // Spreading count + 1 dots over width minus one diameter puts the first dot at x and
            // the last flush with the right end; width 30 and height 3 give count 3 and offsets 0,
            // 9, 18 and 27.
            final int dotExtraLength = charWidth - charHeight;

            for (int index = 0; index <= charWidth34th; index++) {

                graphics.fillOval(x + (((index * dotExtraLength) / charWidth34th)), y, charHeight, charHeight);

            }

        } else {

            // less than normal size

            graphics.fillOval(x, y, charHeight, charHeight);
            // With too little room for the spaced row, only one dot at each end is drawn.
            graphics.fillOval(x + charWidth - charHeight, y, charHeight, charHeight);

        }

    }

    public void fillDotColumn(final Graphics graphics,
                              final Color color,
                              final int x,
                              final int y,
                              final int charWidth,
                              final int charHeight) {

        graphics.setColor(color);

        // The column version of fillDotRow with width and height swapped; charWidth must be
        // non-zero.
        final int charHeight34th = (charHeight / charWidth) / 3;

        if (charHeight34th > 0) {

            final int dotExtraLength = charHeight - charWidth;

            for (int index = 0; index <= charHeight34th; index++) {

                graphics.fillOval(x, y + (((index * dotExtraLength) / charHeight34th)), charWidth, charWidth);

            }

        } else {

            // less than normal size

            graphics.fillOval(x, y, charWidth, charWidth);
            graphics.fillOval(x, y + charHeight - charWidth, charWidth, charWidth);

        }

    }

    public void fillDashRow(final Graphics graphics,
                            final Color color,
                            final int x,
                            final int y,
                            final int charWidth,
                            final int charHeight) {

        graphics.setColor(color);

        // Each dash is four times the line thickness; the count is how many dashes fit, halved,
        // and charHeight must be non-zero.
        final int charWidth34th = (charWidth / (charHeight * 4)) / 2;

        if (charWidth34th > 0) {

            final int dash1_5th = charHeight * 4;
            // count + 1 dashes are spread so the last ends at x + charWidth; width 40 and height 2
            // give dash 8, count 2 and offsets 0, 16 and 32.
            final int dashExtraLength = charWidth - dash1_5th;

            for (int index = 0; index <= charWidth34th; index++) {

                graphics.fillRect(x + (((index * dashExtraLength) / charWidth34th)), y, dash1_5th, charHeight);

            }

        } else {

            // less than normal size

            graphics.fillRect(x, y, charWidth, charHeight);

        }

    }

    public void fillDashColumn(final Graphics graphics,
                               final Color color,
                               final int x,
                               final int y,
                               final int charWidth,
                               final int charHeight) {

        graphics.setColor(color);

        // The column version of fillDashRow, with dashes four widths long running downwards.
        final int charHeight34th = (charHeight / (charWidth * 4)) / 2;

        if (charHeight34th > 0) {

            final int dash1_5th = charWidth * 4;
            final int dashExtraLength = charHeight - dash1_5th;

            for (int index = 0; index <= charHeight34th; index++) {

                graphics.fillRect(x, y + (((index * dashExtraLength) / charHeight34th)), charWidth, dash1_5th);

            }

        } else {

            // less than normal size

            graphics.fillRect(x, y, charWidth, charHeight);

        }

    }

    /**
     * Draws an image into the given area, repeating it horizontally and/or
     * vertically as requested. The area is narrowed to the current clip.
     *
     * @param graphics      the graphics to draw on
     * @param clipRectangle the area into which to draw the images
     * @param tileableImage the image to display repeatedly
     * @param repeatX       whether to repeat the image in x-direction
     * @param repeatY       whether to repeat the image in y-direction
     * @param originX       the x-position the tiles are aligned to
     * @param originY       the y-position the tiles are aligned to
     * @param imageWidth
     * @param imageHeight
     */
    public void tileImage(final Graphics2D graphics,
                          final Rectangle clipRectangle,
                          final Image tileableImage,
                          final boolean repeatX,
                          final boolean repeatY,
                          final int originX,
                          final int originY,
                          final int imageWidth,
                          final int imageHeight) {

        // Empty target areas and non-positive image sizes return early, which also keeps the
        // modulo and division below away from zero.
        if ((clipRectangle.width <= 0) || (clipRectangle.height <= 0)) {

            return;

        }

        if ((imageWidth <= 0) || (imageHeight <= 0)) {

            return;

        }

        // Narrow drawing area to visible area
        final Rectangle clipBounds = graphics.getClipBounds();

        if (clipBounds != null) {

            // Writes the intersection back into the caller's rectangle, so the caller sees the
            // narrowed area after the call.
            Rectangle2D.intersect(clipRectangle, clipBounds, clipRectangle);

            if ((clipRectangle.height <= 0) || (clipRectangle.width <= 0)) {

                return;

            }

        }

        // Compute display sizes
        final int xOffset;
        final int xStart;
        final int xCount;

        if (repeatX) {

            // Java's remainder keeps the sign of the left operand; origin 5, clip x 100 and width
            // 30 give -5, so tiling starts at 95, which lines up with 5 + 3 × 30.
            xOffset = (originX - clipRectangle.x) % imageWidth;

            // A positive offset is moved back one tile so the first tile never starts right of the
            // clip edge; origin 110, clip x 100, width 30 give offset 10 and start 80.
            xStart = (clipRectangle.x) + ((xOffset > 0) ? xOffset - imageWidth : xOffset);
            // Enough whole tiles to reach the clip's right edge from the start, e.g. clip width 50
            // from start 95 gives ceil(55 / 30) = 2.
            xCount = (int) Math.ceil((double) (clipRectangle.x + clipRectangle.width - xStart) / imageWidth);

        } else {

            // Without repetition a single tile sits at the origin and may fall partly or wholly
            // outside the clip.
            xOffset = originX;
            xStart = xOffset;
            xCount = 1;

        }

        final int yOffset;
        final int yStart;
        final int yCount;

        if (repeatY) {

            yOffset = (originY - clipRectangle.y) % imageHeight;

            yStart = (clipRectangle.y) + ((yOffset > 0) ? yOffset - imageHeight : yOffset);
            yCount = (int) Math.ceil((double) (clipRectangle.y + clipRectangle.height - yStart) / imageHeight);

        } else {

            yOffset = originY;
            yStart = yOffset;
            yCount = 1;

        }

        // Render the images
        final Graphics2D graphics2d = (Graphics2D) graphics.create();

        // Drawing into a copy keeps the extra clip from affecting the caller's graphics; the copy
        // is disposed once all tiles are drawn.
        graphics2d.clipRect(clipRectangle.x, clipRectangle.y, clipRectangle.width, clipRectangle.height);

        for (int y = 0; y < yCount; y++) {

            for (int x = 0; x < xCount; x++) {

                graphics2d.drawImage(tileableImage,
                                     xStart + (x * imageWidth),
                                     yStart + (y * imageHeight),
                                     imageWidth,
                                     imageHeight,
                                     null);

            }

        }

        graphics2d.dispose();

    }

    public void fillNotchedArrow(final Graphics2D graphics,
                                 final float x,
                                 final float y,
                                 final float width,
                                 final float height,
                                 final float headSize,
                                 final float stemThickness,
                                 final Color color) {

        // Both are derived from headSize, so the shape always spans 2.5 × headSize horizontally
        // from x and 1.5 × headSize vertically, centred on y + height / 2; headSize 4 gives 10 by
        // 6.
        float beakLength = headSize * 1.5f;
        float beakHeight = headSize * 1.5f - stemThickness;

        float halfBeakLength = beakLength / 2.0f;

        path.reset();

        // The outline starts at the left tip and runs clockwise around the head and the notched
        // stem back to the lower edge of the head.
        path.moveTo(x, y + (height / 2.0f)); // tip, middle left
        path.lineTo(x + headSize, y + (height / 2.0f) - (beakLength / 2.0f)); // head top, left
        path.lineTo(x + headSize, y + (height / 2.0f) - (stemThickness / 2.0f)); // neck top, left
        path.lineTo(x + headSize + beakHeight, y + (height / 2.0f) - (stemThickness / 2.0f)); // beak, top, left (inside)
        path.lineTo(x + headSize + beakHeight, y + (height / 2.0f) - halfBeakLength); // beak, top, left (outside)
        path.lineTo(x + headSize + beakHeight + stemThickness, y + (height / 2.0f) - halfBeakLength); // beak, top, right (outside)
        path.lineTo(x + headSize + beakHeight + stemThickness, y + (height / 2.0f) + (stemThickness / 2.0f)); // beak, bottom, right (inside)
        path.lineTo(x + headSize, y + (height / 2.0f) + (stemThickness / 2.0f)); // beak, bottom, left (inside)
        path.lineTo(x + headSize, y + (height / 2.0f) + (beakLength / 2.0f)); // head, bottom, left
        path.closePath();

        graphics.setColor(color);
        graphics.fill(path);

    }

    public static boolean isVisible(final Color color) {

        // Null and fully transparent colours count as invisible; any alpha above 0 counts as
        // visible.
        return ((color != null) && (color.getAlpha() > 0));

    }

}
