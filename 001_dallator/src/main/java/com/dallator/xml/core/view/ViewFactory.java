/*
 * Makes the box of a DOM node, or of a pseudo element of it, with the boxes of its content.
 */
package com.dallator.xml.core.view;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComputedStyle;

import org.w3c.dom.Node;

public interface ViewFactory {

  /**
   * The box of the node below the parent, or null if the node shows nothing.
   */
  ComputedStyle createView(BoxView parent, Node node, PseudoClassCombination pseudoElement);
}
