package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Tells a SectionList which nodes of a document mark sections: start markers, end markers, and
 * the identifier that pairs a start marker with its end marker. A marker that is both a start and
 * an end marker forms a section on its own.
 */
public abstract class SectionConfig {

  /**
   * Returns true if the node starts a section.
   */
  public abstract boolean isSectionStartNode(Node node);

  /**
   * Returns true if the node ends a section.
   */
  public abstract boolean isSectionEndNode(Node node);

  /**
   * Returns the identifier that pairs the marker with its partner, or null if markers pair by
   * nesting (an end marker closes the latest open start marker).
   */
  public abstract String getUID(Node marker);

  /**
   * Returns true if the node is a start or an end marker.
   */
  public boolean isSectionNode(Node node) {
    return node != null && (isSectionStartNode(node) || isSectionEndNode(node));
  }

  /**
   * Returns the identifier of the section, that of its start marker.
   */
  public String getUID(Section section) {
    return section != null ? getUID(section.getStartNode()) : "";
  }
}
