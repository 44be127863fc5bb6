package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Keeps the content the component shows in place across a change of the layout (zoom, text
 * size): save() notes the document position at the top left of the visible area and how far the
 * area is scrolled past it; restore() scrolls so that this position is in the same place again.
 */
public class ContextSaver {

  private final JXMLComponent component;

  public ContextSaver(JXMLComponent component) {
    this.component = component;
  }

  /**
   * Returns the context to restore later, or null if the component shows nothing.
   */
  public Object save() {
    if (!component.isInitialized()) {
      return null;
    }
    Rectangle visible = component.getViewPortRectangle();
    ViewRoot viewRoot = component.getViewRoot();
    if (visible == null || viewRoot == null) {
      return null;
    }
    BoxViewBoundary boundary = viewRoot.getBoxViewBoundary(component.normalize(visible.x), component.normalize(visible.y));
    if (boundary == null || boundary.getContainer() == null || boundary.getLocation() == null) {
      return null;
    }
    Point location = toComponent(boundary.getLocation());
    return new Context(new BoundaryPoint(boundary.getContainer(), boundary.getOffset()),
        visible.x - location.x, visible.y - location.y);
  }

  /**
   * Scrolls the saved position back to its place in the visible area.
   */
  public void restore(Object context) {
    if (!(context instanceof Context) || !component.isInitialized()) {
      return;
    }
    Context saved = (Context) context;
    Caret caret = component.getCaret();
    SelectionManager selectionManager = caret != null ? caret.getSelectionManager() : null;
    Rectangle visible = component.getViewPortRectangle();
    if (selectionManager == null || visible == null || saved.position.getContainer() == null) {
      return;
    }
    BoxViewBoundary boundary = selectionManager.getCaretDot(saved.position.getContainer(), saved.position.getOffset());
    if (boundary == null || boundary.getLocation() == null) {
      return;
    }
    Point location = toComponent(boundary.getLocation());
    component.scrollRectToVisible(new Rectangle(Math.max(0, location.x + saved.dx), Math.max(0, location.y + saved.dy),
        visible.width, visible.height));
  }

  /**
   * Turns a point in core units into component pixels.
   */
  private Point toComponent(Point core) {
    ViewRoot viewRoot = component.getViewRoot();
    float zoom = component.getZoom();
    return new Point(Math.round(viewRoot.getCssPixel(core.x) * zoom), Math.round(viewRoot.getCssPixel(core.y) * zoom));
  }

  static final class Context {
    final BoundaryPoint position;
    final int dx;
    final int dy;

    Context(BoundaryPoint position, int dx, int dy) {
      this.position = position;
      this.dx = dx;
      this.dy = dy;
    }
  }
}
