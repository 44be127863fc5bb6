/*
 * Loads an SVG file and a plain text file, each written to a temp file, as ExternalImage objects.
 * Each is given the candidate class names in KINDS, a ResourceLoader and a storage map. The SVG
 * loads with its declared 40×20 size, is stored under its URL string and paints scaled into a
 * larger canvas; the text file stays unloaded.
 */
package com.dallator.util.imageloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.util.ResourceLoader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * External images of SVG replaced elements: data read once, decoded by the first image kind that
 * takes it, painted scaled.
 */
class ExternalImageTest {

  /**
   * Fully qualified names of the candidate image kinds, passed as strings.
   */
  private static final String[] KINDS = {"com.dallator.util.imageloader.SVGImage", "com.dallator.util.imageloader.RasterImage", "com.dallator.util.image.PDFImg"};

  @Test
  void loadsSvgFromUrlAndPaintsIt() throws Exception {
    File file = File.createTempFile("image", ".svg");
    file.deleteOnExit();
    Files.write(file.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
        + "<rect width='40' height='20' fill='#ff0000'/></svg>").getBytes(StandardCharsets.UTF_8));
    // Raw map handed in as storage; after loading it holds an entry keyed by the image URL's
    // string form.
    Map storage = new HashMap();
    ExternalImage image = new ExternalImage(file.toURI().toURL(), new ResourceLoader(), KINDS, storage, null);
    assertTrue(image.isLoaded());
    assertEquals(40, image.getWidth());
    assertEquals(20, image.getHeight());
    assertTrue(storage.containsKey(file.toURI().toURL().toString()));

    BufferedImage canvas = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas.createGraphics();
    // Drawing into 80×40 scales the 40×20 image by two, so the red fill must reach pixel (70, 35);
    // the mask drops the alpha byte that getRGB includes.
    image.draw(g, 0, 0, 80, 40);
    g.dispose();
    assertEquals(0xff0000, canvas.getRGB(70, 35) & 0xffffff);

    // Data no image kind can decode leaves the image unloaded.
    File text = File.createTempFile("image", ".txt");
    text.deleteOnExit();
    Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
    assertFalse(new ExternalImage(text.toURI().toURL(), new ResourceLoader(), KINDS, storage, null).isLoaded());
  }
}
