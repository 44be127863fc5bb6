package com.dallator.edf.container;

import com.dallator.edf.BoxViewEditor;
import com.dallator.edf.InputHandler;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Editor for the box of a container element (a block that holds other blocks, such as a
 * <code>div</code>): while the component shows the container grid, it frames the container's
 * border box with a thin dashed line, so containers without a visible border can be told apart.
 */
public class ContainerEditor extends BoxViewEditor {

  private static final Color MARKER_COLOR = new Color(0x99, 0x99, 0xcc);
  private static final Stroke MARKER_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
      new float[] {3f, 3f}, 0f);

  public ContainerEditor(InputHandler inputHandler, BoxView boxView) {
    super(boxView, inputHandler);
  }

  public void paint(Graphics2D graphics) {
    super.paint(graphics);
    if (!getInputHandler().getComponent().getShowContainerGrid()) {
      return;
    }
    Rectangle rect = getBoxView().getBorderRectangle();
    if (rect == null || rect.width <= 1 || rect.height <= 1) {
      return;
    }
    Color saveColor = graphics.getColor();
    Stroke saveStroke = graphics.getStroke();
    graphics.setColor(MARKER_COLOR);
    graphics.setStroke(MARKER_STROKE);
    graphics.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
    graphics.setStroke(saveStroke);
    graphics.setColor(saveColor);
  }
}
