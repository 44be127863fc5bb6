/*
 * Collects ToolTipHandlers for one JXMLComponent and merges their fragments into a single HTML
 * tooltip. Adding the first handler creates the list, attaches a wheel listener and registers the
 * component with the shared ToolTipManager. Removing the last handler, or all of them, undoes
 * those three steps. getToolTip finds the box view under the pointer, skips some view types, and
 * lets buildTooltipHtml ask each handler in insertion order.
 */
package com.dallator.edf.tooltip;

import com.dallator.edf.JXMLComponent;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.ToolTipManager;

public class ToolTipHandlerList {

  /**
   * Placed in the head of every built tooltip; white-space pre keeps the spaces and line breaks in
   * the handlers' text.
   */
  private static final String defaultStyleCss =
    "html {"+
    "font-family: 'sans-serif';"+
    "font-size: 14px;"+
    "background-color: lightyellow;"+
    "border: solid rgb(127,127,127) 1px;"+
    "}"+
    "body {"+
    "margin: 3px 0px 3px 0px;"+
    "white-space: pre;"+
    "line-height: 20px;"+
    "}";
  
  private final JXMLComponent component;
  private MouseWheelListener mouseWheelListener;
  /**
   * Null whenever no handler is registered; the add and remove methods use this to tell whether
   * the listener and registration exist.
   */
  private ArrayList handlers;


  public ToolTipHandlerList(JXMLComponent component) {
    super();
    this.component = component;
  }


  public void addToolTipHandler(ToolTipHandler handler) {
    if (handler != null) {
      if (handlers == null) {
        handlers = new ArrayList();
        mouseWheelListener = new ComponentMouseWheelListener();
        component.addMouseWheelListener(mouseWheelListener);
        ToolTipManager.sharedInstance().registerComponent(component);
      }
      handlers.add(handler);
    }
  }

  public void removeToolTipHandler(ToolTipHandler handler) {
    if (handlers != null) {
      handlers.remove(handler);
      if (handlers.isEmpty()) {
        handlers = null;
        component.removeMouseWheelListener(mouseWheelListener);
        mouseWheelListener = null;
        ToolTipManager.sharedInstance().unregisterComponent(component);
      }
    }
  }

  public void removeAllToolTipHandlers() {
    if (handlers != null) {
      handlers.clear();
      handlers = null;
      component.removeMouseWheelListener(mouseWheelListener);
      mouseWheelListener = null;
      ToolTipManager.sharedInstance().unregisterComponent(component);
    }
  }

  public int getToolTipHandlerCount() {
    return (handlers != null) ? handlers.size() : 0;
  }

  public ToolTipHandler getToolTipHandler(int idx) {
    return (handlers != null) ? (ToolTipHandler)handlers.get(idx) : null;
  }
  
  public String getToolTip(MouseEvent me) {
    if (me != null && handlers != null) {
      //
      // get hit hierarchy from mouseevent
      //
      JXMLComponent hxc = (JXMLComponent)me.getSource();
      // The normalized point is used for the hit test and is also passed to the context as the box
      // view coordinates.
      Point p = hxc.normalize(me.getPoint());
      BoxView boxView = hxc.getViewRoot().findBoxViewNode(p.x, p.y);
      //
      // do not show tooltips for some view types
      //
      if (isTooltipView(boxView)) {
        //
        // build a tooltip using all tooltipHandlers available...
        //
        ToolTipContext context = new ToolTipContext(me, boxView, p.x, p.y);
        return buildTooltipHtml(context);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns false for null, for the view root, page and column types and for types 11 and 12, so
   * no tooltip is built over them.
   */
  private final boolean isTooltipView(BoxView boxView) {
    if (boxView != null) {
      switch (boxView.getBoxViewType()) {
      case BoxView.VIEWROOT_BOX_VIEW_TYPE:
      case BoxView.PAGE_BOX_VIEW_TYPE:
      case BoxView.COLUMN_BOX_VIEW_TYPE:
      case 11:
      case 12:
        return false;
      default:
        return true;        
      }
    } else {
      return false;
    }
  }

  
  private String buildTooltipHtml(ToolTipContext context) {
    if (context != null && handlers != null) {
      StringBuffer buf = null;
      int size = handlers.size();
      for (int i=0; i < size; i++) {
        ToolTipHandler handler = (ToolTipHandler)handlers.get(i);
        ToolTipDescriptor tooltip = handler.getToolTip(context);
        if (tooltip != null) {
          // create buffer...
          if (buf == null) {
            // The head and body are opened only when the first descriptor arrives, so null is
            // returned if all handlers return null. Example: if handlers A, B and C are present
            // and only A and C answer, the body holds A's div, a separator div, then C's div.
            buf = new StringBuffer("<html><head><style>");
            buf.append(defaultStyleCss);
            buf.append("</style></head>");
            buf.append("<body>");  
          } else {
            buf.append("<div style='border-top: solid rgb(127,127,127) 1px; margin: 3px 0px 3px 0px'/>");
          }
          // append tooltip html...
          buf.append("<div style='padding-bottom: 1px; margin: 0px 5px 0px 4px'>");
          buf.append(tooltip.getText());
          buf.append("</div>");
        }
      }
      if (buf != null) {
        buf.append("</body>");
        buf.append("</html>");
        return buf.toString();
      }
    }
    return null;
  }


  final class ComponentMouseWheelListener 
   implements MouseWheelListener
  {

    @Override
    public void mouseWheelMoved(MouseWheelEvent me) {
      // A wheel movement is passed on as a mouse press so that a shown tooltip is hidden; errors
      // are printed, not rethrown.
      try {
        // trigger tooltipmanager to hide tooltip
        ToolTipManager.sharedInstance().mousePressed(me);
      } catch (Throwable t) {
        t.printStackTrace();
      }      
    }
    
  }
  
}
