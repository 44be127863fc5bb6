package com.dallator.edf.tooltip;

/**
 *  ToolTipDescriptor represents tooltip descriptor for parts of the 
 *  generated tooltip.
 *   
 *
 */
public class ToolTipDescriptor {

  /**
   *  The HTML text to show in the tooltip.
   */
  private String text;

  
  /**
   *  Creates a new ToolTipDescriptor instance.
   *
   * @param text
   *  The HTML text.
   */
  public ToolTipDescriptor(String text) {
    // The text is used as HTML markup verbatim, so callers must escape any plain content
    // themselves.
    super();
    this.text = text;
  }


  /**
   *  Returns the HTML text.
   * 
   * @return
   *  The HTML text to show in the tooltip.
   */
  public String getText() {
    return text;
  }



}
