/*
 * The pseudo elements of footnotes that are not made by the formatter selector's matchers.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

final class PseudoElements {

  static final PseudoClassCombination footnoteCallPseudo = new PseudoClassCombination("footnote-call");

  private PseudoElements() {
  }
}
