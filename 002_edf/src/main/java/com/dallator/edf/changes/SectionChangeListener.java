package com.dallator.edf.changes;

/**
 * Notified with the distinct change sections affected by an edit.
 */
interface SectionChangeListener {
  //
  // P U B L I C   F U N C T I O N S
  //

  /**
   * Called with an event holding the affected change sections.
   *
   * @param e Event to be handled.
   */
  void sectionChange(SectionChangeEvent e);

}
