package com.dallator.canvas.impl2;

/**
 * Represents a specification of a paint.
 * 
 */
public interface PaintSpec {
  
  /**
   * Returns the paint width.
   * 
   * @return The paint width.
   */
  public int getWidth();
  
  /**
   * Returns the paint height.
   * 
   * @return The paint height.
   */
  public int getHeight();
  
  /**
   * Returns the fill associated with this paint.
   * 
   * @return The fill associated with this paint.
   */
  public IntTable getFill();

}
