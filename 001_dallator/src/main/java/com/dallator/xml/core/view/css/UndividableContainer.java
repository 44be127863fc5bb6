/*
 * A box that the flow cannot continue past, so content that does not fit is moved to the next
 * one: a page, or a column of a multi-column box.
 */
package com.dallator.xml.core.view.css;

public interface UndividableContainer {

  boolean isColumnBox();

  boolean isPageBox();

  /**
   * The axis code of this kind of container as BoxView.getUndividableContainer takes it: 1 for
   * pages, 2 for columns.
   */
  short getScope();

  /**
   * How far in pixels a break may be moved up to keep content together.
   */
  int getBreakTolerance();
}
