/*
 * Holds image data in its own Bitmap of the requested width and height, using the canvas's pixel
 * size and colour model. CanvasContext fills it through getPixelBuffer for a region read and
 * copies from it in putImageData; getFill returns the same bitmap.
 */
package com.dallator.canvas.impl2;

import com.dallator.canvas.impl.Bitmap;
import com.dallator.canvas.impl.CanvasImpl;

final class ImageData implements PaintSpec {

    private final int width;
    private final int height;
    private final int pixelCount;
    private final int bytesPerRow;
    private final Bitmap bitmap;

    public ImageData(CanvasContext context, int width, int height) {
        this.width = width;
        this.height = height;

        // The context needs a canvas here, because the pixel size and colour model are read from
        // it.
        CanvasImpl canvas = context.getCanvas();
        bitmap = new Bitmap();
        bitmap.setWidth(this.width);
        bitmap.setHeight(this.height);
        bitmap.setPixelSize(canvas.getPixelSize());
        bitmap.setColorModel(canvas.getColorModel());

        // getWidth and getHeight return the bitmap's pixel dimensions, while getWidth2 and
        // getHeight2 return the requested size.
        pixelCount = bitmap.getPixelWidth();
        bytesPerRow = bitmap.getPixelHeight();
    }

    public int getWidth2() {
        return width;
    }

    @Override
    public int getWidth() {
        return pixelCount;
    }

    public int getHeight2() {
        return height;
    }

    @Override
    public int getHeight() {
        return bytesPerRow;
    }

    public Bitmap getPixelBuffer() {
        return bitmap;
    }

    @Override
    public IntTable getFill() {
        return bitmap;
    }
}
