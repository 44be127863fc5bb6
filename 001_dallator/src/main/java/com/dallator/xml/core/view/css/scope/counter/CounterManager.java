/*
 * The CSS counters of a view tree, with the counter of all pages that the view root keeps at the
 * number of its pages.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeManager;

public class CounterManager extends ScopeManager {

  static final String TOTAL_PAGES = "pages";

  public CounterManager(final ViewRoot viewRoot) {
    super(viewRoot);
  }

  public int getTotalPagesCounter() {
    final Object value = getValue(TOTAL_PAGES);
    return value != null ? ((Integer) value).intValue() : 0;
  }

  public void setTotalPagesCounter(final int pages) {
    setValue(TOTAL_PAGES, Integer.valueOf(pages));
  }
}
