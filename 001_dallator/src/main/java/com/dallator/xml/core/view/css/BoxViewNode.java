/*
 * A node of the box tree as the editor walks it: its place among parent, children, siblings and
 * twins, the DOM node it shows, and what kind of box and content it is.
 */
package com.dallator.xml.core.view.css;

import org.w3c.dom.Node;

public interface BoxViewNode {

  BoxViewNode getParent();

  BoxViewNode getFirstChild();

  BoxViewNode getLastChild();

  BoxViewNode getNextSibling();

  BoxViewNode getPreviousSibling();

  BoxViewNode getNextTwin();

  BoxViewNode getPreviousTwin();

  boolean hasChildren();

  boolean hasPreviousTwin();

  BoxViewNode iterateNextBoxViewNode();

  Node getNode();

  Node getNodeOrAnonymousNode();

  ViewRoot getViewRoot();

  BoxFormatter getFormatter();

  Edge getMarginEdge();

  Edge getPaddingEdge();

  short getFloatType(boolean absolute);

  void setLayoutStateInSubtree(short layoutState);

  boolean isViewRoot();

  boolean isBlock();

  boolean isInline();

  boolean isColumnBox();

  boolean isPageBox();

  boolean isNormalFlow();

  boolean isReplacedElement();

  boolean isTableCaption();

  boolean isTableCell();

  boolean isTableCellBoxView();

  boolean isTableRowBoxView();

  boolean isTableRowGroupBoxView();

  boolean isUndividableContainerBox();

  boolean isTableBoxSemantic();

  boolean isContentInline();

  boolean isContentText();

  boolean isContentReplacedElementContent();
}
