package com.dallator.edf.tooltip;

import com.dallator.edf.JXMLComponent;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Node;

/**
 *  NodeToolTipHandler is an abstract {@link ToolTipHandler} implementation 
 *  that obtains the DOM node from the view under tooltip and delegates it to 
 *  the subclasses to build the tooltip.
 * 
 */
public abstract class NodeToolTipHandler 
 implements ToolTipHandler 
{
 
  /**
   *  The target component.  
   */
  private final JXMLComponent component;
  
  
  /**
   *  Creates a new NodeToolTipHandler instance.
   * 
   * @param component
   *  The target component. 
   */
  public NodeToolTipHandler(JXMLComponent component) {
    super();
    this.component = component;
  }
  
 
  /**
   *  Returns the target component.
   * 
   * @return
   *  The {@link JXMLComponent}.
   */
  public final JXMLComponent getComponent() {
    return component;
  }
  
  
  /**
   *  Gets the tooltip content for the specified context.  
   *  
   * @param context
   *  The {@link ToolTipContext}.
   *  
   * @return
   *  The {@link ToolTipDescriptor} or <code>null</code>.
   */
  @Override
  public ToolTipDescriptor getToolTip(ToolTipContext context) {
    // A context without a view, or a view without a node, yields no tooltip, and subclasses are
    // never called with null.
    BoxView boxView = context.getBoxView();
    if (boxView != null) {
      Node node = boxView.getNodeOrAnonymousNode();
      if (node != null) {
        String text = getToolTipText(node);
        // A null text from the subclass means this handler contributes nothing to the combined
        // tooltip.
        if (text != null) {
          return new ToolTipDescriptor(text);
        }
      }
    }
    return null;
  }
  
  
  /**
   *  Called by {@link #getToolTip(ToolTipContext)} if a node is found.
   * 
   * @param node
   *  The node under mouse.
   * 
   * @return
   *  The tooltip text to show.
   */
  protected abstract String getToolTipText(Node node);
  
}
