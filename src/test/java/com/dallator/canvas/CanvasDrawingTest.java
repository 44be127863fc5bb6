package com.dallator.canvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl2.CanvasContext;
import com.dallator.canvas.impl2.IntTable;
import com.dallator.canvas.impl2.PaintSpec;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * Draws on the 2D context of a canvas and reads the pixels back; exports the bitmap as a data URL.
 */
class CanvasDrawingTest {

  private final CanvasImpl canvas = new CanvasImpl(null);
  private final CanvasContext ctx = (CanvasContext) canvas.getContext("2d");

  CanvasDrawingTest() {
    ctx.setColorParser(spec -> {
      try {
        return Color.decode(spec);
      } catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private int[] rgba(int x, int y) {
    IntTable data = ctx.getImageDataRegion(x, y, 1, 1).getFill();
    return new int[] { data.get(0), data.get(1), data.get(2), data.get(3) };
  }

  @Test
  void shapesStateAndTextReachThePixels() {
    ctx.setFillStyle("#ff0000");
    ctx.fillRect(10, 10, 20, 20);
    assertArrayEquals(new int[] { 255, 0, 0, 255 }, rgba(15, 15));
    assertArrayEquals(new int[] { 0, 0, 0, 0 }, rgba(5, 5));

    // save/restore brings back the fill and the transform
    ctx.save();
    ctx.translate(100, 0);
    ctx.setFillStyle("#0000ff");
    ctx.fillRect(0, 0, 10, 10);
    ctx.restore();
    ctx.fillRect(200, 0, 10, 10);
    assertArrayEquals(new int[] { 0, 0, 255, 255 }, rgba(105, 5));
    assertArrayEquals(new int[] { 255, 0, 0, 255 }, rgba(205, 5));

    // a circle path filled inside a clip rectangle: only its left half is painted
    ctx.beginPath();
    ctx.rect(40, 40, 20, 60);
    ctx.clip();
    ctx.beginPath();
    ctx.arc(60, 70, 20, 0, 2 * Math.PI, false);
    ctx.fill();
    assertEquals(255, rgba(50, 70)[3]);
    assertEquals(0, rgba(70, 70)[3]);
    assertEquals(0, rgba(41, 51)[3]);
    ctx.resetClip();

    ctx.setFont("20px sans-serif");
    ctx.fillText("Hello", 120, 100);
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
    PaintSpec copy = ctx.getImageDataRegion(0, 0, 4, 4);
    assertEquals(4, copy.getWidth());
    ctx.putImageData(copy, 50, 60);
    assertArrayEquals(new int[] { 0, 255, 0, 255 }, rgba(53, 63));

    DOMException e = assertThrows(DOMException.class, () -> ctx.createImageData(0, 5));
    assertEquals(DOMException.INDEX_SIZE_ERR, e.code);
    assertThrows(DOMException.class, () -> ctx.createLinearGradient(0, 0, 1, 1).addStop(1.5, "#000000"));
  }

  @Test
  void toDataUrlGivesPngOfTheCanvasSize() throws Exception {
    canvas.setWidth(40);
    canvas.setHeight(30);
    ctx.fillRect(0, 0, 40, 30);
    String url = canvas.toDataURL("image/unknown");
    assertTrue(url.startsWith("data:image/png;base64,"), url);
    byte[] png = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
    assertEquals(40, image.getWidth());
    assertEquals(30, image.getHeight());
    assertEquals(0xff000000, image.getRGB(20, 15));
  }

  @Test
  void documentScriptsDrawOnTheCanvasAndAnswerEvents() throws Exception {
    final XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><head><script type='text/javascript'>"
        + "function draw() { var g = document.getElementsByTagName('canvas').item(0).getContext('2d');"
        + " g.fillStyle = '#0000ff'; g.fillRect(0, 0, 10, 10); g.strokeStyle = '#00ff00'; g.lineWidth = 4;"
        + " g.strokeRect(12, 2, 6, 6); }</script></head><body onload='draw()'>"
        + "<p id='x' onclick=\"document.getElementById('x').setAttribute('title', 'clicked')\">x</p>"
        + "<canvas width='20' height='20'/></body></html>");
    final XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    final ValidatingDocument document = processor.process(source).getDocument();
    final XHTMLModule module = new XHTMLModule(false);
    EventQueue.invokeAndWait(() -> {
      final ViewRoot root = new ViewRoot();
      root.setLayoutSize(new Dimension(200, 200));
      root.setViewport(new Rectangle(0, 0, 200, 200));
      module.attachDocument(document);
      root.init(new StyleEngine(document));
    });
    EventQueue.invokeAndWait(() -> { });
    final BufferedImage image = (BufferedImage) ((HTMLCanvasElementImpl) document.getElementsByTagName("canvas")
        .item(0)).getCanvas().getImage();
    assertEquals(0xff0000ff, image.getRGB(5, 5), "the onload script filled the canvas");
    assertEquals(0xff00ff00, image.getRGB(12, 2), "and stroked in the stroke style");

    final Element p = document.getElementById("x");
    EventQueue.invokeAndWait(() -> {
      final Event click = ((DocumentEvent) document).createEvent("Events");
      click.initEvent("click", true, true);
      ((EventTarget) p).dispatchEvent(click);
    });
    assertEquals("clicked", p.getAttribute("title"), "the onclick handler ran");
    EventQueue.invokeAndWait(() -> module.detachDocument());
  }
}
