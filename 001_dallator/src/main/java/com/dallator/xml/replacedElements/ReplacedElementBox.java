/*
 * Gives a replaced element access to its host box: its DOM element, computed style and size, and
 * requests to restyle, relayout or repaint.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.awt.Dimension;

import org.w3c.dom.Element;

public interface ReplacedElementBox {

  public ComputedCSSStyleDeclaration getComputedStyle();
  public Element getDOMElement();
  public Dimension getBoxSize();
  public void restyle();
  public void relayout();
  public void repaint();

}
