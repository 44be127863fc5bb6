package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * An editor shown on one box of the view, for example the resize handles of a table or the
 * paragraph marks of a block: it paints on top of the box and offers cursor boxes, areas with a
 * mouse cursor of their own that take mouse drags. The input handler creates an editor for a
 * box, init()s it, update()s it whenever the box changes and release()s it when the box goes.
 */
public class BoxViewEditor {

  private final BoxView boxView;
  private final InputHandler inputHandler;
  private final ArrayList cursorBoxes = new ArrayList();

  public BoxViewEditor(BoxView boxView, InputHandler inputHandler) {
    this.boxView = boxView;
    this.inputHandler = inputHandler;
  }

  public BoxView getBoxView() {
    return boxView;
  }

  public InputHandler getInputHandler() {
    return inputHandler;
  }

  public JXMLComponent getComponent() {
    return inputHandler != null ? inputHandler.getComponent() : null;
  }

  /**
   * Called once after the editor is created; sets the editor up for the box as it is.
   */
  public void init() {
    update();
  }

  /**
   * Called when the box or the component's state has changed; repaints the editor's area.
   */
  public void update() {
    repaint();
  }

  /**
   * Called when the editor is no longer needed: its cursor boxes go and its area is repainted.
   */
  public void release() {
    removeAllCursorBoxes();
    repaint();
  }

  /**
   * Paints the visible cursor boxes.
   */
  public void paint(Graphics2D graphics) {
    for (int i = 0; i < cursorBoxes.size(); i++) {
      ((CursorBox) cursorBoxes.get(i)).paint((Graphics) graphics);
    }
  }

  /**
   * Returns the last added cursor box that contains the point, or null.
   */
  public CursorBox getCursorBox(int x, int y) {
    for (int i = cursorBoxes.size() - 1; i >= 0; i--) {
      CursorBox cursorBox = (CursorBox) cursorBoxes.get(i);
      if (cursorBox.contains(x, y)) {
        return cursorBox;
      }
    }
    return null;
  }

  public void addCursorBox(CursorBox cursorBox) {
    if (cursorBox != null) {
      cursorBoxes.add(cursorBox);
    }
  }

  public void removeCursorBox(CursorBox cursorBox) {
    cursorBoxes.remove(cursorBox);
  }

  public void removeAllCursorBoxes() {
    cursorBoxes.clear();
  }

  /**
   * Repaints the border area of the box on the component.
   */
  public void repaint() {
    JXMLComponent component = getComponent();
    if (component != null && boxView != null) {
      Rectangle bounds = boxView.getBorderRectangle();
      if (bounds != null) {
        component.repaint(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
      }
    }
  }
}
