package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.util.dom.SectionHandlerList;

/**
 * Tells a {@link ChangeCollector} which changes to collect and what to return for them: the
 * relation a change must have to the collection range, the kind of result and the filters that
 * leave changes out.
 */
public class ChangeCollectorConfig {

  /**
   * No return type defined; the default return type is used.
   */
  public static final int RETURN_TYPE_UNDEFINED = 0;

  /**
   * Return the change sections.
   */
  public static final int RETURN_TYPE_SECTION = 1;

  /**
   * Return the start nodes of the change sections.
   */
  public static final int RETURN_TYPE_SECTION_START_NODE = 2;

  /**
   * Return the end nodes of the change sections.
   */
  public static final int RETURN_TYPE_SECTION_END_NODE = 3;

  /**
   * Return the start and end nodes of the change sections.
   */
  public static final int RETURN_TYPE_SECTION_NODES = 4;

  /**
   * Return the authors of the changes.
   */
  public static final int RETURN_TYPE_AUTHOR = 5;

  /**
   * Return the dates of the changes.
   */
  public static final int RETURN_TYPE_DATE = 6;

  /**
   * Return the types of the changes.
   */
  public static final int RETURN_TYPE_TYPE = 7;

  private RangeRelation rangeRelation = RangeRelation.INTERSECTION;
  private int returnType = RETURN_TYPE_UNDEFINED;
  private SectionHandlerList changeFilters;

  /**
   * Creates a config with default values: intersecting changes, default return type, no filter.
   */
  public ChangeCollectorConfig() {
  }

  /**
   * Creates a copy; the filters are shared with the source.
   */
  public ChangeCollectorConfig(ChangeCollectorConfig source) {
    setRangeRelation(source.getRangeRelation());
    setReturnType(source.getReturnType());
    for (int i = 0; i < source.getChangeFilterCount(); i++) {
      addChangeFilter(source.getChangeFilter(i));
    }
  }

  /**
   * Returns the config used when none is given: change sections that intersect the range.
   */
  public static ChangeCollectorConfig createDefaultConfig() {
    ChangeCollectorConfig config = new ChangeCollectorConfig();
    config.setRangeRelation(RangeRelation.INTERSECTION);
    config.setReturnType(RETURN_TYPE_SECTION);
    return config;
  }

  public final void setRangeRelation(RangeRelation rangeRelation) {
    this.rangeRelation = rangeRelation;
  }

  public final RangeRelation getRangeRelation() {
    return rangeRelation;
  }

  /**
   * Sets the kind of result, one of the RETURN_TYPE_ constants.
   * @throws IllegalArgumentException for an undefined type
   */
  public final void setReturnType(int returnType) {
    if (returnType < RETURN_TYPE_UNDEFINED || returnType > RETURN_TYPE_TYPE) {
      throw new IllegalArgumentException("Invalid return type: " + returnType);
    }
    this.returnType = returnType;
  }

  public final int getReturnType() {
    return returnType;
  }

  /**
   * Adds a filter; a change that one filter rejects (handles with true) is left out.
   */
  public final boolean addChangeFilter(SectionHandler changeFilter) {
    if (changeFilter != null) {
      if (changeFilters == null) {
        changeFilters = new SectionHandlerList();
      }
      return changeFilters.add(changeFilter);
    }
    return false;
  }

  public final boolean removeChangeFilter(SectionHandler changeFilter) {
    return changeFilters != null && changeFilters.remove(changeFilter);
  }

  public final int getChangeFilterCount() {
    return changeFilters != null ? changeFilters.getSize() : 0;
  }

  public final SectionHandler getChangeFilter(int index) {
    return changeFilters != null ? changeFilters.get(index) : null;
  }

  /**
   * Returns true if a filter leaves the change out of the collection.
   */
  public final boolean filterChange(Section change) {
    return changeFilters != null && changeFilters.handleSection(change);
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof ChangeCollectorConfig) {
      ChangeCollectorConfig other = (ChangeCollectorConfig) obj;
      return other.returnType == returnType && SystemToolkit.objectEquals(other.rangeRelation, rangeRelation)
          && SystemToolkit.objectEquals(other.changeFilters, changeFilters);
    }
    return false;
  }

  public int hashCode() {
    return returnType * 31 + (rangeRelation != null ? rangeRelation.hashCode() : 0);
  }
}
