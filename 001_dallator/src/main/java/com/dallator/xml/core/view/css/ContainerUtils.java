/*
 * Cutting the box tree at page ends and joining it again. When a box does not fit on its page,
 * splitBefore moves it and everything after it to the next page: its ancestors get twins on that
 * page, clones that continue them, and the moved boxes go into those twins. Before the next
 * layout mergePages moves the content of all pages back to the first page and joins the twins, so
 * that every layout starts from one tree.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.xml.core.view.ViewException;

final class ContainerUtils implements CSSPropertyConstants {

  private ContainerUtils() {
  }

  /**
   * Whether the child, just laid out in view, reaches below the content area of its page.
   */
  static boolean requiresBreakCheck(final ComputedStyle view, final BoxView child) {
    if (!view.context.pagedMedia || !(child instanceof ComputedStyle)) {
      return false;
    }
    final ComputedStyle box = (ComputedStyle) child;
    final PageBox page = box.getPageBox();
    if (page == null) {
      return false;
    }
    final int bottom = bottomInPage(box);
    return bottom >= 0 && bottom > page.getContentHeight();
  }

  /**
   * Whether the box asks for a page break before itself.
   */
  static boolean hasBreakBefore(final ComputedStyle box) {
    return box.context.pagedMedia && box.getCSSNumericalStringValue(CSS_PAGE_BREAK_BEFORE) == CSS_ALWAYS;
  }

  /**
   * The bottom of the margin box relative to the top of the content area of the page, or -1 for a
   * box that is not on a page.
   */
  static int bottomInPage(final ComputedStyle box) {
    int y = box.position.y - box.margin.top.pixel + box.getMarginBoxHeight();
    BoxView p = box.getParent();
    while (p != null && !p.isPageBox() && !p.isViewRoot()) {
      final ComputedStyle style = (ComputedStyle) p;
      y += style.position.y + style.edges.top.total + (style.formatter != null ? style.formatter.relativePosition.y : 0);
      p = p.getParent();
    }
    return p != null && p.isPageBox() ? y : -1;
  }

  /**
   * Whether anything in the flow stands before the box on its page.
   */
  static boolean hasPrecedingContent(final BoxView box) {
    for (BoxView b = box; b != null && !b.isPageBox() && !b.isViewRoot(); b = b.getParent()) {
      for (BoxView sibling = b.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
        if (sibling.isNormalFlow() && ((ComputedStyle) sibling).isDisplayed()) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean isBreakAvoided(final BoxView box) {
    return box instanceof ComputedStyle
        && ((ComputedStyle) box).getCSSNumericalStringValue(CSS_PAGE_BREAK_INSIDE) == CSS_AVOID;
  }

  /**
   * The outermost box from the given one up to its container of the scope inside which breaking
   * is avoided, or null.
   */
  static BoxView findForbiddenBox(final BoxView box, final short scope) {
    final UndividableContainer container = box.getUndividableContainer(scope);
    BoxView result = null;
    for (BoxView b = box; b != null && b != container && !b.isViewRoot(); b = b.getParent()) {
      if (isBreakAvoided(b)) {
        result = b;
      }
    }
    return result;
  }

  /**
   * Breaks before the box: the box and what follows it go to the next container.
   */
  static void markBreak(final BoxView box, final short scope) {
    splitBefore(box, scope);
  }

  /**
   * Whether the box ends the content of its container of the scope: it is the last in the flow
   * of its parent, and so on up to the container.
   */
  static boolean isLastNormalFlowChildOnSplitContainer(final BoxView box, final short scope) {
    final UndividableContainer container = box.getUndividableContainer(scope);
    for (BoxView b = box; b != null && b != container && !b.isViewRoot(); b = b.getParent()) {
      if (b.getParent() == null || !b.isLastNormalFlowChild()) {
        return false;
      }
    }
    return true;
  }

  static boolean hasContent(final PageBox page) {
    for (BoxView box = page.getFirstChild(); box != null && box.isDescendantOf(page); box = box.iterateNextBoxViewNode()) {
      final BoxFormatter formatter = box.getFormatter();
      if (formatter != null && (formatter.isTextFormatter() || formatter.isReplacedElementFormatter())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the box and everything after it on its page to the next page. At the level of the box
   * the moved boxes go to the front of the twin of their parent; at each level above, what
   * follows the ancestor goes right after the ancestor's twin.
   */
  static void splitBefore(final BoxView box, final short store) {
    final PageBox page = box.getPageBox();
    if (page == null || box == page) {
      return;
    }
    final PageBox next = nextPage(page);
    BoxView from = box;
    BoxView level = box.getParent();
    BoxView splitTwin = null;
    while (true) {
      final BoxView target = twinOnPage(level, page, next);
      final BoxView ref = splitTwin == null ? target.getFirstChild() : splitTwin.getNextSibling();
      for (BoxView b = from; b != null; ) {
        final BoxView following = b.getNextSibling();
        insert(target, b, ref);
        b = following;
      }
      if (level == page) {
        break;
      }
      from = level.getNextSibling();
      splitTwin = target;
      level = level.getParent();
    }
  }

  /**
   * Moves everything after the box on its page to the next page.
   */
  static void splitAfter(final BoxView box, final short store) {
    if (box.getNextSibling() != null) {
      splitBefore(box.getNextSibling(), store);
    } else {
      BoxView p = box.getParent();
      while (p != null && !p.isPageBox() && p.getNextSibling() == null) {
        p = p.getParent();
      }
      if (p != null && !p.isPageBox()) {
        splitBefore(p.getNextSibling(), store);
      }
    }
  }

  private static void insert(final BoxView target, final BoxView box, final BoxView ref) {
    try {
      target.insertBefore(box, ref);
    } catch (ViewException e) {
      box.logException(e);
    }
  }

  /**
   * The page after the given one, made if there is none.
   */
  private static PageBox nextPage(final PageBox page) {
    final BoxView next = page.getNextSibling();
    if (next != null && next.isPageBox()) {
      return (PageBox) next;
    }
    final ViewRoot root = page.getViewRoot();
    final PageBox result = new PageBox(root);
    insert(root, result, next);
    result.finishPage();
    return result;
  }

  /**
   * The twin of the box on the next page, made with the twins of its ancestors as needed; a new
   * twin goes before the content of the twin of its parent.
   */
  private static BoxView twinOnPage(final BoxView box, final PageBox page, final PageBox next) {
    if (box == page) {
      return next;
    }
    final BoxView existing = box.getNextTwin();
    if (existing != null && existing.getPageBox() == next) {
      return existing;
    }
    final BoxView parentTwin = twinOnPage(box.getParent(), page, next);
    final BoxView twin = box.cloneBox();
    twin.setPreviousTwin(box);
    twin.setNextTwin(existing);
    if (existing != null) {
      existing.setPreviousTwin(twin);
    }
    box.setNextTwin(twin);
    insert(parentTwin, twin, parentTwin.getFirstChild());
    return twin;
  }

  /**
   * Moves the content of all pages back to the first page and joins the twins.
   */
  static void mergePages(final ViewRoot root) {
    final BoxView first = root.getFirstChild();
    if (first == null || !first.isPageBox()) {
      return;
    }
    for (BoxView page = first.getNextSibling(); page != null; ) {
      final BoxView nextPage = page.getNextSibling();
      for (BoxView child = page.getFirstChild(); child != null; ) {
        final BoxView following = child.getNextSibling();
        insert(first, child, null);
        child = following;
      }
      page.removeFromTree();
      page = nextPage;
    }
    mergeTwins(first);
  }

  private static void mergeTwins(final BoxView container) {
    BoxView child = container.getFirstChild();
    while (child != null) {
      final BoxView next = child.getNextSibling();
      if (next != null && next.getPreviousTwin() == child) {
        for (BoxView grandChild = next.getFirstChild(); grandChild != null; ) {
          final BoxView following = grandChild.getNextSibling();
          insert(child, grandChild, null);
          grandChild = following;
        }
        child.setNextTwin(next.getNextTwin());
        if (next.getNextTwin() != null) {
          next.getNextTwin().setPreviousTwin(child);
        }
        next.removeFromTree();
      } else {
        mergeTwins(child);
        child = next;
      }
    }
  }

  /**
   * Moves the box out of its parent to the level of the parent: the parent keeps what stands
   * before the box, the box follows the parent, and what stood after the box goes into a twin of
   * the parent after it.
   */
  static void liftToParentLevel(final BoxView box) {
    final BoxView parent = box.getParent();
    final BoxView grandParent = parent.getParent();
    final BoxView following = box.getNextSibling();
    insert(grandParent, box, parent.getNextSibling());
    if (following != null) {
      final BoxView twin = parent.cloneBox();
      twin.setPreviousTwin(parent);
      twin.setNextTwin(parent.getNextTwin());
      if (parent.getNextTwin() != null) {
        parent.getNextTwin().setPreviousTwin(twin);
      }
      parent.setNextTwin(twin);
      insert(grandParent, twin, box.getNextSibling());
      for (BoxView b = following; b != null; ) {
        final BoxView n = b.getNextSibling();
        insert(twin, b, null);
        b = n;
      }
    }
  }

  /**
   * Moves the box among its siblings to its place in document order.
   */
  static void repairSiblingOrder(final BoxView box) {
    final BoxView parent = box.getParent();
    BoxView ref = parent.getFirstChild();
    while (ref != null && (ref == box || ref.comparePosition(box) == -1)) {
      ref = ref.getNextSibling();
    }
    if (ref != box.getNextSibling()) {
      insert(parent, box, ref);
    }
  }
}
