/*
 * What callers outside the renderer read from a box they got from a boundary or a formatter: its
 * root, kind and absolute border box. Every box below the ViewRoot is one.
 */
package com.dallator.xml.core.view.css;

import org.w3c.dom.Node;

public interface ViewBox {

  ViewRoot getViewRoot();

  Node getNode();

  /**
   * The computed value of a CSS property of this box, as CSS text.
   */
  String getPropertyValue(String name);

  boolean isInline();

  int getX();

  int getY();

  int getWidth();

  int getHeight();

  boolean contains(int x, int y);
}
