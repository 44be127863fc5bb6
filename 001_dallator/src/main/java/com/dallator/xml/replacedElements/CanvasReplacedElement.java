/*
 * Shows the bitmap of an HTML <canvas> element. The canvas size (the element's width and height
 * attributes) is the intrinsic size, the canvas image is drawn scaled into the box, and the box is
 * repainted whenever the canvas reports that its bitmap changed (a script drew on it). Boxes of
 * other elements get the placeholder of the base class.
 */
package com.dallator.xml.replacedElements;

import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl.CanvasListener;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import org.w3c.dom.Element;

public class CanvasReplacedElement extends AbstractReplacedElement {

  private CanvasImpl canvas = null;

  private final CanvasListener canvasListener = new CanvasListener() {
    public void bitmapChanged() {
      getReplacedElementView().repaint();
    }

    /**
     * The view cannot scroll the component that shows it; the box is repainted, so the region
     * (e.g. a focus ring) shows as soon as it is scrolled to.
     */
    public void scrollRectToVisible(final Rectangle rect) {
      getReplacedElementView().repaint();
    }
  };

  public void init() {
    final Element element = getReplacedElementView().getDOMElement();
    if (element instanceof HTMLCanvasElementImpl) {
      canvas = ((HTMLCanvasElementImpl) element).getCanvas();
      canvas.addCanvasListener(canvasListener);
    }
  }

  public void release() {
    if (canvas != null) {
      canvas.removeCanvasListener(canvasListener);
      canvas = null;
    }
    super.release();
  }

  public int getIntrinsicWidth() {
    return canvas != null ? canvas.getWidth() : super.getIntrinsicWidth();
  }

  public int getIntrinsicHeight() {
    return canvas != null ? canvas.getHeight() : super.getIntrinsicHeight();
  }

  public void paintContent(final Graphics2D g) {
    final Image image = canvas != null ? canvas.getImage() : null;
    if (image == null) {
      super.paintContent(g);
      return;
    }
    final Dimension size = getReplacedElementView().getBoxSize();
    g.drawImage(image, 0, 0, size.width, size.height, null);
  }
}
