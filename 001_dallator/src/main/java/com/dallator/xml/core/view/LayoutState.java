package com.dallator.xml.core.view;

/**
 * Describes states a view can be in: NORMAL, NEED_LAYOUT and NEED_STYLE.
 */
public interface LayoutState {

  /** Marks the 'normal' state. No changes since last run or construction.*/
  public static short NORMAL       	=  0;
  /** The document or a sub tree has to be relayed-out. */
  public static short NEED_LAYOUT    =  1;
  /** Marks the need for restyling. */
  public static short NEED_STYLE   =  2;
  /** Short objects for the states, created only once. */
  public static Short[] LAYOUT_STATES = new Short[] {new Short(NORMAL),
      new Short(NEED_LAYOUT), new Short(NEED_STYLE) };
  
}
