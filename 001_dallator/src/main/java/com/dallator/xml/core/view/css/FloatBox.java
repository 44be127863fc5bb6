/*
 * A floated box. The block formatter of its parent takes it out of the flow and places it at the
 * left or right edge of the content area, at the height where it stands in the flow.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class FloatBox extends BlockBox {

  public FloatBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public short getBoxViewType() {
    return FLOATED_BOX_VIEW_TYPE;
  }

  public boolean isFloatedBoxView() {
    return true;
  }

  public boolean isLeftFloat(final boolean absolute) {
    return getFloatType(absolute) == 2;
  }

  public boolean isRightFloat(final boolean absolute) {
    return getFloatType(absolute) == 3;
  }
}
