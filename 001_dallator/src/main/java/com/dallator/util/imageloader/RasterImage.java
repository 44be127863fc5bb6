/*
 * Decodes image bytes with ImageIO into a BufferedImage, which then gives the size and paints the
 * image. Until a load succeeds, the size is -1, the image counts as unloaded and painting does
 * nothing.
 */
package com.dallator.util.imageloader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A raster image (PNG, JPEG, GIF, BMP, ...) decoded with ImageIO.
 */
public class RasterImage implements LoadableImage {

  private BufferedImage image;

  public boolean load(URL url, byte[] data) {
    try {
      // ImageIO.read returns null when no installed reader knows the data, so load returns false,
      // as it does for a read error. A failed reload also drops any earlier image.
      image = ImageIO.read(new ByteArrayInputStream(data));
    }
    catch (IOException e) {
      image = null;
    }
    return image != null;
  }

  public int getWidth() {
    return image != null ? image.getWidth() : -1;
  }

  public int getHeight() {
    return image != null ? image.getHeight() : -1;
  }

  public boolean isLoaded() {
    return image != null;
  }

  public void paint(Graphics2D g, int x, int y) {
    if (image != null) {
      g.drawImage(image, x, y, null);
    }
  }

  public void draw(Graphics2D g, int x, int y, int width, int height) {
    if (image != null) {
      g.drawImage(image, x, y, width, height, null);
    }
  }
}
