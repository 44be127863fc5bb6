package com.dallator.edf.tooltip;

/**
 *  ToolTipHandler is an extension point that may be implemented to build a 
 *  specialized tooltip.
 *  
 */
public interface ToolTipHandler {
  
  
  /**
   *  Gets the tooltip content for the specified context.  
   *  
   * @param context
   *  The {@link ToolTipContext}.
   *  
   * @return
   *  The {@link ToolTipDescriptor} or <code>null</code>.
   */
  public ToolTipDescriptor getToolTip(ToolTipContext context);
  
}
