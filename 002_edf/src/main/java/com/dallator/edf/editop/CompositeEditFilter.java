package com.dallator.edf.editop;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * A list of filters that acts as one filter: an element is matched if one of the filters matches
 * it. Filters are element handlers (edit filters among them) and are asked in the order they were
 * added.
 */
public class CompositeEditFilter implements EditFilter {

  private final ArrayList filters = new ArrayList();

  /**
   * Adds the filter; returns false for null or a filter already in the list.
   */
  public boolean addFilter(ElementHandler filter) {
    if (filter != null && !filters.contains(filter)) {
      return filters.add(filter);
    }
    return false;
  }

  public boolean removeFilter(ElementHandler filter) {
    return filters.remove(filter);
  }

  public void removeAllFilters() {
    filters.clear();
  }

  public int getFilterCount() {
    return filters.size();
  }

  /**
   * Returns the filter at the index; a filter added as a plain element handler is returned as an
   * edit filter that delegates to it.
   */
  public EditFilter getFilter(int index) {
    final ElementHandler filter = (ElementHandler) filters.get(index);
    if (filter instanceof EditFilter) {
      return (EditFilter) filter;
    }
    return new EditFilter() {
      public boolean apply(Range element) {
        return filter.handleElement(element);
      }
    };
  }

  /**
   * Returns true if one of the filters matches the element.
   */
  public boolean filter(Range element) {
    for (int i = 0; i < filters.size(); i++) {
      if (((ElementHandler) filters.get(i)).handleElement(element)) {
        return true;
      }
    }
    return false;
  }

  public boolean apply(Range element) {
    return filter(element);
  }

  /**
   * Returns a new composite filter with the same filters.
   */
  public CompositeEditFilter copy() {
    CompositeEditFilter copy = new CompositeEditFilter();
    copy.filters.addAll(filters);
    return copy;
  }
}
