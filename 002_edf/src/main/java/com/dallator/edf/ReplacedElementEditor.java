package com.dallator.edf;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The editor of a selected replaced element (an image or another embedded object): it frames the
 * element and offers a handle at its bottom right corner; dragging the handle resizes the element,
 * keeping its proportions, and sets its width and height attributes as one edit.
 */
public class ReplacedElementEditor extends EditTarget {

  /** The size of the handle, in CSS pixels. */
  public static final int HANDLE_SIZE = 7;

  public static final Color FRAME_COLOR = new Color(0x80000000, true);

  public ReplacedElementEditor(BoxView boxView, InputHandler inputHandler) {
    super(boxView, inputHandler);
  }

  public void update() {
    removeAllCursorBoxes();
    Rectangle bounds = getBoxView().getBorderRectangle();
    JXMLComponent component = getComponent();
    if (bounds != null && component != null && getBoxView().getNode() instanceof Element) {
      int handle = Math.round(component.getViewRoot().getCorePixel(HANDLE_SIZE));
      ResizeHandle resizeHandle = new ResizeHandle(bounds.x + bounds.width - handle / 2, bounds.y + bounds.height - handle / 2, handle);
      resizeHandle.setVisible(true);
      addCursorBox(resizeHandle);
    }
    super.update();
  }

  public void paint(Graphics2D graphics) {
    Rectangle bounds = getBoxView().getBorderRectangle();
    if (bounds != null) {
      graphics.setColor(FRAME_COLOR);
      graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    super.paint(graphics);
  }

  /**
   * Sets the width and height attributes of the element as one undoable edit.
   */
  void resizeElement(int width, int height) {
    final Node node = getBoxView().getNode();
    JXMLComponent component = getComponent();
    if (!(node instanceof Element) || component == null || component.getEditorKit() == null) {
      return;
    }
    final String widthValue = Integer.toString(Math.max(1, width));
    final String heightValue = Integer.toString(Math.max(1, height));
    EditOperation resize = new EditOperation(component.getEditorKit(), "Resize") {
      public void performEditOperation() {
        Element element = (Element) node;
        if (!SystemToolkit.objectEquals(element.getAttribute("width"), widthValue)) {
          element.setAttribute("width", widthValue);
        }
        if (!SystemToolkit.objectEquals(element.getAttribute("height"), heightValue)) {
          element.setAttribute("height", heightValue);
        }
      }
    };
    resize.perform();
  }

  /**
   * The handle at the bottom right corner.
   */
  final class ResizeHandle extends CursorBox {

    private int startX;
    private int startY;
    private Rectangle startBounds;

    ResizeHandle(int x, int y, int size) {
      super(ReplacedElementEditor.this.getInputHandler(), x, y, size, size, Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    }

    public void mousePressed(MouseEvent e) {
      startX = e.getX();
      startY = e.getY();
      startBounds = getBoxView().getBorderRectangle();
    }

    public void mouseReleased(MouseEvent e) {
      if (startBounds == null || startBounds.width <= 0 || startBounds.height <= 0) {
        return;
      }
      JXMLComponent component = getComponent();
      ViewRoot viewRoot = component.getViewRoot();
      // the drag in core units, the larger of both directions decides, proportions are kept
      int dx = component.normalize(e.getX() - startX);
      int dy = component.normalize(e.getY() - startY);
      float scaleX = (startBounds.width + dx) / (float) startBounds.width;
      float scaleY = (startBounds.height + dy) / (float) startBounds.height;
      float scale = Math.max(0.05f, Math.abs(scaleX - 1) > Math.abs(scaleY - 1) ? scaleX : scaleY);
      int width = Math.round(viewRoot.getCssPixel(startBounds.width * scale));
      int height = Math.round(viewRoot.getCssPixel(startBounds.height * scale));
      startBounds = null;
      resizeElement(width, height);
    }
  }
}
