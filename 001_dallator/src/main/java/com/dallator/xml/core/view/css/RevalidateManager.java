/*
 * Keeps the revalidate listeners of a view root and tells them before each paint.
 */
package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.List;

public class RevalidateManager {

  private final ViewRoot viewRoot;
  /**
   * Holds each listener at most once, without nulls, in the order added, which is the order they
   * are told.
   */
  private final List listeners = new ArrayList();

  RevalidateManager(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public void addRevalidateListener(final RevalidateListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeRevalidateLister(final RevalidateListener listener) {
    listeners.remove(listener);
  }

  final void fireRevalidate() {
    if (!listeners.isEmpty()) {
      final RevalidateEvent event = new RevalidateEvent(viewRoot);
      // Iterating a snapshot means listeners added or removed during a callback take effect only
      // at the next fire.
      final Object[] targets = listeners.toArray();
      for (int i = 0; i < targets.length; i++) {
        try {
          ((RevalidateListener) targets[i]).revalidateComponent(event);
        } catch (Throwable t) {
          // A failing listener is logged and the rest are still told.
          viewRoot.logException(t);
        }
      }
    }
  }
}
