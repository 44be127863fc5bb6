package com.dallator.edf.changes;

import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionList;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Event holding a list of distinct change <code>Section</code> objects.
 */
final class SectionChangeEvent {

  //
  // I N S T A N C E   V A R I A B L E S
  //
  
  /**
   * Number of sections in this event.
   */
  private int sectionCount;

  /**
   * First section in this event.
   * Only defined if sectionCount >= 1.
   */
  private Section firstSection;

  /**
   * Other sections in this event.
   * Only defined if sectionCount > 1.
   */
  private ArrayList<Section> otherSections;

  /**
   * HashSet for verifying from which Section this event is formed.
   * Only defined if sectionCount >= 2.
   * Make sure to use only Set/Map/... methods while it is defined.
   */
  private HashSet<Section> seenSections;


  //
  // C O N S T R U C T O R S
  //
  
  /**
   * Construct empty SectionChangeEvent.
   */
  SectionChangeEvent() {
  }
  
  /**
   * Construct SectionChangeEvent with one Section.
   *
   * @param section to be added.
   */
  SectionChangeEvent(Section section) {
    addSection(section);
  }


  //
  // P U B L I C   F U N C T I O N S
  //
  
  /**
   * Add section not added before to this event.
   *
   * @param section to be added.
   */
  void addSection(Section section) {
    // Duplicate checks are staged: none for the first section, a direct equals check for the
    // second, and a HashSet only from the third on.
    if (sectionCount == 0) {
      appendSection(section);
    } else if (sectionCount == 1) {
      if (!section.equals(firstSection))
        appendSection(section);
    } else { // >= 2
      // Test if seenSections was allocated
      // if not, it will be defined as soon as we have to check sections
      if (seenSections == null) {
        // The set is built lazily from the two sections held so far, so it must always mirror
        // firstSection and otherSections.
        seenSections = new HashSet<>();
        seenSections.add(firstSection);
        seenSections.add(otherSections.get(0));
      }
      if (seenSections.add(section))
        appendSection(section);
    }
  }
  /**
   * Add section unconditionally to end of list.
   *
   * @param section to be added.
   */
  private void appendSection(Section section) {
    if (sectionCount == 0) {
      firstSection = section;
    } else {
      if (otherSections == null)
        otherSections = new ArrayList<>();
      otherSections.add(section);
    }
    sectionCount++;
  }

  /**
   * Remove sections not contained in provided list.
   * Resets seenSections, so it is rebuilt on the next addition.
   *
   * @param list Sections to be kept.
   * @return <code>true</code> if we have at least one section left.
   */
  boolean removeUnlisted(SectionList list) {
    // Walks backwards so removals do not shift indices still to be visited; otherSections holds
    // sectionCount-1 entries.
    for (int i=sectionCount-2; i>=0; i--) {
      if (!list.contains(otherSections.get(i))) {
        otherSections.remove(i);
        sectionCount--;
      }
    }
    if (!list.contains(firstSection)) {
      if (otherSections == null || otherSections.isEmpty())
        firstSection = null;
      else
        firstSection = otherSections.remove(0);
      sectionCount--;
    }
    // The set is dropped, not updated; addSection rebuilds it from the remaining sections.
    seenSections = null;
    return sectionCount > 0;
  }
  /**
   * Get the number of sections this event contains.
   *
   * @return number of sections.
   */
  public int getSectionCount() {
    return sectionCount;
  }
  /**
   * Get one section this event contains.
   *
   * @param index of section to get.
   * @return section or null.
   */
  public Section getSection(int index) {
    if (index < 0 || index >= sectionCount)
      return null;
    if (index == 0)
      return firstSection;
    // Index 0 is firstSection, so other sections are shifted by one.
    return otherSections.get(index - 1);
  }

}
