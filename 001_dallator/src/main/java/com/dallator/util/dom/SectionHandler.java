package com.dallator.util.dom;

/**
 * Handles the sections an iteration over a SectionList hands out.
 */
public interface SectionHandler {

  /**
   * Handles the section; returns true to stop the iteration (a filter: to reject the section).
   */
  boolean handleSection(Section section);
}
