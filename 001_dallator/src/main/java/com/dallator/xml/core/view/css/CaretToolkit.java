/*
 * Caret positions the editor asks the view for that are not tied to a mouse point: the first or
 * last box of a page that can hold the caret (text or replaced content), and the caret before and
 * after an inline box.
 */
package com.dallator.xml.core.view.css;

public class CaretToolkit {

  /**
   * The first (before) or last in-flow inline box of the subtree that shows text or replaced
   * content, or null.
   */
  public InlineBoxView getInlineBox(final BoxView subtree, final boolean before) {
    if (subtree == null) {
      return null;
    }
    if (subtree instanceof InlineBoxView && subtree.isNormalFlow()
        && (subtree.isContentText() || subtree.isContentReplacedElementContent())) {
      return (InlineBoxView) subtree;
    }
    for (BoxView child = before ? subtree.getFirstChild() : subtree.getLastChild(); child != null;
        child = before ? child.getNextSibling() : child.getPreviousSibling()) {
      final InlineBoxView found = getInlineBox(child, before);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The caret before the content of the box.
   */
  public BoxViewBoundary getStartCaret(final InlineBoxView box) {
    return box.getStartBoundary();
  }

  /**
   * The caret after the content of the box.
   */
  public BoxViewBoundary getEndCaret(final InlineBoxView box) {
    return box.getEndBoundary();
  }
}
