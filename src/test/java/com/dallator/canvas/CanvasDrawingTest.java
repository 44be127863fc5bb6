/*
 * Tests drawing on a canvas's 2d context by reading pixels back through getImageDataRegion, and
 * exporting the bitmap as a PNG data URL. JUnit Jupiter makes a new test instance for each test
 * method, so each test starts with its own blank canvas and a context in its default state. The
 * constructor gives the context a color parser, so hex strings can serve as fill and stroke
 * styles; rgba then turns a one-pixel region into a red, green, blue, alpha array.
 */
package com.dallator.canvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl2.CanvasContext;
import com.dallator.canvas.impl2.ColorStopSink;
import com.dallator.canvas.impl2.IntTable;
import com.dallator.canvas.impl2.PaintSpec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;

/**
 * Draws on the 2D context of a canvas and reads the pixels back; exports the bitmap as a data URL
 * (the document's scripts drawing on it: ViewJobsTest).
 */
class CanvasDrawingTest {

  private final CanvasImpl canvas = new CanvasImpl(null);
  private final CanvasContext ctx = (CanvasContext) canvas.getContext("2d");

  CanvasDrawingTest() {
    // The parser goes through java.awt.Color.decode, so hex forms such as "#ff0000" give colors; a
    // string Color.decode cannot read yields null instead of an exception.
    ctx.setColorParser(spec -> {
      try {
        return Color.decode(spec);
      } catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private int[] rgba(int x, int y) {
    // A 1x1 region holds exactly four entries, red, green, blue and alpha of that one pixel, each
    // in 0..255.
    IntTable data = ctx.getImageDataRegion(x, y, 1, 1).getFill();
    return new int[] { data.get(0), data.get(1), data.get(2), data.get(3) };
  }

  @Test
  void shapesStateAndTextReachThePixels() {
    ctx.setFillStyle("#ff0000");
    ctx.fillRect(10, 10, 20, 20);
    assertArrayEquals(new int[] { 255, 0, 0, 255 }, rgba(15, 15));
    // A pixel outside every shape reads as transparent black, so the canvas starts cleared.
    assertArrayEquals(new int[] { 0, 0, 0, 0 }, rgba(5, 5));

    // save/restore brings back the fill and the transform
    ctx.save();
    ctx.translate(100, 0);
    ctx.setFillStyle("#0000ff");
    ctx.fillRect(0, 0, 10, 10);
    ctx.restore();
    // After restore the translation and blue fill are gone, so this square is red and lands at x
    // 200, not 300.
    ctx.fillRect(200, 0, 10, 10);
    assertArrayEquals(new int[] { 0, 0, 255, 255 }, rgba(105, 5));
    assertArrayEquals(new int[] { 255, 0, 0, 255 }, rgba(205, 5));
    ctx.setStrokeStyle("#00ff00");
    ctx.setLineWidth(4);
    // A 4-wide stroke is centered on the rectangle's edges, covering x 230..234 and y 0..4, so the
    // corner pixel (232, 2) is green.
    ctx.strokeRect(232, 2, 6, 6);
    assertArrayEquals(new int[] { 0, 255, 0, 255 }, rgba(232, 2));

    // a circle path filled inside a clip rectangle: only its left half is painted
    ctx.beginPath();
    ctx.rect(40, 40, 20, 60);
    ctx.clip();
    ctx.beginPath();
    ctx.arc(60, 70, 20, 0, 2 * Math.PI, false);
    // The clip spans x 40..60 and y 40..100, while the circle around (60, 70) with radius 20 spans
    // x 40..80, so only the left half survives.
    ctx.fill();
    assertEquals(255, rgba(50, 70)[3]);
    assertEquals(0, rgba(70, 70)[3]);
    // (41, 51) lies inside the clip but about 26.9 from the circle's center, outside the radius of
    // 20, so it stays unpainted.
    assertEquals(0, rgba(41, 51)[3]);
    // Without resetClip the text below would be cut to the clip rectangle and leave no ink.
    ctx.resetClip();

    ctx.setFont("20px sans-serif");
    ctx.fillText("Hello", 120, 100);
    // The region x 120..180, y 80..105 covers the glyphs drawn on the baseline at y 100; alpha is
    // every fourth entry, starting at index 3.
    IntTable text = ctx.getImageDataRegion(120, 80, 60, 25).getFill();
    int inked = 0;
    for (int i = 3; i < text.count(); i += 4) {
      inked += text.get(i) > 0 ? 1 : 0;
    }
    assertTrue(inked > 20, "text pixels: " + inked);
  }

  @Test
  void imageDataRoundTripAndErrors() {
    ctx.setFillStyle("#00ff00");
    ctx.fillRect(0, 0, 4, 4);
    // The copy is the 4x4 green square; pasted at (50, 60), its last pixel (3, 3) lands on (53,
    // 63).
    PaintSpec copy = ctx.getImageDataRegion(0, 0, 4, 4);
    assertEquals(4, copy.getWidth());
    ctx.putImageData(copy, 50, 60);
    assertArrayEquals(new int[] { 0, 255, 0, 255 }, rgba(53, 63));

    // A zero width is rejected with INDEX_SIZE_ERR, and a stop offset of 1.5 lies outside 0..1 and
    // throws.
    DOMException e = assertThrows(DOMException.class, () -> ctx.createImageData(0, 5));
    assertEquals(DOMException.INDEX_SIZE_ERR, e.code);
    assertThrows(DOMException.class, () -> ctx.createLinearGradient(0, 0, 1, 1).addStop(1.5, "#000000"));
  }

  @Test
  void gradientWithTwoStopsAtTheEndFills() {
    ColorStopSink gradient = ctx.createLinearGradient(0, 0, 100, 0);
    gradient.addStop(0, "#ff0000");
    gradient.addStop(1, "#ff0000");
    // Two stops share offset 1; everything before that point runs from red to red, so the middle
    // stays pure red.
    gradient.addStop(1, "#0000ff");
    ctx.setFillStyle(gradient);
    ctx.fillRect(0, 0, 100, 10);
    assertArrayEquals(new int[] { 255, 0, 0, 255 }, rgba(50, 5));
  }

  @Test
  void toDataUrlGivesPngOfTheCanvasSize() throws Exception {
    canvas.setWidth(40);
    canvas.setHeight(30);
    // No fill style is set in this test, so the square is filled with the default black.
    ctx.fillRect(0, 0, 40, 30);
    // An unknown image type falls back to PNG, as the prefix check shows.
    String url = canvas.toDataURL("image/unknown");
    assertTrue(url.startsWith("data:image/png;base64,"), url);
    byte[] png = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
    assertEquals(40, image.getWidth());
    assertEquals(30, image.getHeight());
    // 0xff000000 is opaque black in the ARGB form getRGB returns.
    assertEquals(0xff000000, image.getRGB(20, 15));
  }
}
