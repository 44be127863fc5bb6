package com.dallator.util.css;

import org.w3c.dom.css.CSSValue;

/**
 * A set of CSS values that can be asked whether it holds a value.
 */
public interface CSSValueSet {

  /**
   * Returns true if the set holds the value.
   */
  boolean contains(CSSValue value);
}
