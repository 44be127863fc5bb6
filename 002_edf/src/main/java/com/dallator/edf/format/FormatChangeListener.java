package com.dallator.edf.format;

/**
 * Listener to changes of the value of a Format.
 */
public interface FormatChangeListener {

  /**
   * Called after the value of the format has changed.
   */
  public void formatChanged(FormatChangeEvent event);
}
