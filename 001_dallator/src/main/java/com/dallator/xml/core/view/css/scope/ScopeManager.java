/*
 * Keeps named values whose scope is a part of the view tree, such as CSS counters and named
 * strings. The values are set up afresh whenever the view tree is built; while automatic updates
 * are off, changes to the tree do not change them.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.ViewRoot;

import java.util.HashMap;
import java.util.Map;

public class ScopeManager {

  private final ViewRoot viewRoot;
  private final Map values = new HashMap();
  private boolean autoUpdateEnabled = true;

  public ScopeManager(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public final ViewRoot getViewRoot() {
    return viewRoot;
  }

  /**
   * Starts the values of a new view tree.
   */
  public void init() {
    values.clear();
  }

  public void release() {
    values.clear();
  }

  public void setAutoUpdateEnabled(final boolean enabled) {
    autoUpdateEnabled = enabled;
  }

  public boolean isAutoUpdateEnabled() {
    return autoUpdateEnabled;
  }

  protected final Object getValue(final String name) {
    return values.get(name);
  }

  protected final void setValue(final String name, final Object value) {
    values.put(name, value);
  }
}
