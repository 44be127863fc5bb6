/*
 * Finding the children a formatter works on when the tree is cut into twins: boxes that belong to
 * no node are anonymous, and a formatter at the end of its children can take the next child from
 * the twin that continues its box.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.ViewException;

final class ChildFinder {

  private ChildFinder() {
  }

  /**
   * True for a box that shows no node of its own.
   */
  static boolean requiresAnonymous(final ComputedStyle view, final boolean includeGenerated) {
    return view.getNode() == null || includeGenerated && view.isGeneratedContent();
  }

  /**
   * After the last child of the parent: the first child of the parent's next twin, moved into
   * the parent while there is height left for it, or null.
   */
  static BoxView nextChild(final BoxView parent, final int availableHeight, final int y) {
    final BoxView twin = parent.getNextTwin();
    if (twin == null || y >= availableHeight) {
      return null;
    }
    final BoxView child = twin.getFirstChild();
    if (child != null) {
      try {
        parent.appendChild(child);
      } catch (ViewException e) {
        parent.logException(e);
        return null;
      }
    }
    return child;
  }
}
