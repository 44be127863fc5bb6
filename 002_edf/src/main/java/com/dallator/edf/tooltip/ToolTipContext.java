package com.dallator.edf.tooltip;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.event.MouseEvent;

/**
 *  ToolTipContext represents a context to build a tooltip.
 *
 */
public final class ToolTipContext {

  /**
   *  The {@link MouseEvent} to show tooltip for.
   */
  private final MouseEvent mouseEvent;
  
  
  /**
   *  The {@link BoxView} the mouse points to.
   */
  private final BoxView boxView;
  
  
  /**
   *  The X coordinate within boxView.
   */
  private final int boxViewX;

  
  /**
   *  The Y coordinate within boxView.
   */
  private final int boxViewY;
  
  
  /**
   *  Creates a new ToolTipContext instance.
   *
   * @param mouseEvent
   *  The mouse event.
   *  
   * @param boxView
   *  The current view.  
   * 
   * @param boxViewX
   *  The X coordinate within boxView.
   *  
   * @param boxViewY
   *  The Y coordinate within boxView.
   */
  public ToolTipContext(MouseEvent mouseEvent, BoxView boxView, int boxViewX, int boxViewY) {
    // Coordinates are relative to the normalized component point passed by the handler list, not
    // raw screen coordinates.
    super();
    this.mouseEvent = mouseEvent;
    this.boxView = boxView;
    this.boxViewX = boxViewX;
    this.boxViewY = boxViewY;
  }


  /**
   *  Returns the original mouse event.
   * 
   * @return
   *  The {@link MouseEvent}.
   */
  public MouseEvent getMouseEvent() {
    return mouseEvent;
  }


  /**
   *  Returns the view the mouse pointer points to.
   * 
   * @return
   *  The {@link BoxView};
   */
  public BoxView getBoxView() {
    return boxView;
  }


  /**
   *  Returns the X coordinate of the view the mouse pointer points to.
   * 
   * @return
   *  The X coordinate within {@link #getBoxView()}.
   */
  public int getBoxViewX() {
    return boxViewX;
  }


  /**
   *  Returns the Y coordinate of the view the mouse pointer points to.
   * 
   * @return
   *  The Y coordinate within {@link #getBoxView()}.
   */
  public int getBoxViewY() {
    return boxViewY;
  }
  
  
}
