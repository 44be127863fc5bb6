package com.dallator.xml.core.view;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComputedStyle;

import org.w3c.dom.Node;

/**
 * Style resolver
 */
public abstract class StyleResolver {

	/**
	 *  Resolves the specified style, applied by the specified pseudoClass to the specified Element.
	 *  @param context BoxView
	 *  @param element Element
	 *  @param pseudoClass PseudoClass
	 *  @return ComputedStyle
	 */
	public abstract ComputedStyle resolveStyle(BoxView context, Node element, PseudoClassCombination pseudoClass);
	
  /**
   * Resolves the style to use between two boxes.
   * @param box Box to get style for.
   * @param parentBox Parent box.
   * @param pseudoClass Pseudo class of style.
   * @return The style ready for use.
   */
  public abstract ComputedStyle resolveStyleBetween(BoxView box,BoxView parentBox,PseudoClassCombination pseudoClass);

}
