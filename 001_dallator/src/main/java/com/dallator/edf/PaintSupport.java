package com.dallator.edf;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Paints the objects registered with it, such as the caret, over a component, in the order they
 * were added; a failing paintable does not keep the others from painting.
 */
public class PaintSupport {

  private final ArrayList paintables = new ArrayList();

  public void addPaintable(Paintable paintable) {
    if (paintable != null && !paintables.contains(paintable)) {
      paintables.add(paintable);
    }
  }

  public void removePaintable(Paintable paintable) {
    paintables.remove(paintable);
  }

  public void paint(Graphics graphics) {
    Object[] current = paintables.toArray();
    for (int i = 0; i < current.length; i++) {
      try {
        ((Paintable) current[i]).paint(graphics);
      }
      catch (Throwable th) {
        th.printStackTrace();
      }
    }
  }
}
