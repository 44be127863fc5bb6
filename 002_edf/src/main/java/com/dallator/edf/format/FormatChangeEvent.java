package com.dallator.edf.format;

/**
 * Tells a FormatChangeListener that the value of a format has changed. The format that fires the
 * event sets itself as the source before handing the event to its listeners.
 */
public class FormatChangeEvent {

  private Format source;

  public FormatChangeEvent() {
  }

  public FormatChangeEvent(Format source) {
    this.source = source;
  }

  /**
   * Returns the format whose value has changed.
   */
  public Format getSource() {
    return source;
  }

  void setSource(Format source) {
    this.source = source;
  }
}
