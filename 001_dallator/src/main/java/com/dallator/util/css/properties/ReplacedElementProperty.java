package com.dallator.util.css.properties;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.PropertyInterface;

/**
 * Reads the -ro-replacedelement property, which names the class that renders an element as a
 * replaced element (an image, an object, ...).
 */
public class ReplacedElementProperty {

  /** The property name. */
  public static final String NAME = "-ro-replacedelement";

  private ReplacedElementProperty() {
  }

  /**
   * Returns the class name the style gives for replacing the element (possibly empty), or null
   * if the property is not set or is "none".
   */
  public static String getClassString(CSSStyleDeclarationImpl style) {
    if (style == null) {
      return null;
    }
    PropertyInterface property = style.getPropertyDeclarationSimple(NAME);
    if (property == null) {
      return null;
    }
    // Keyword 1 is "none".
    if (property.getValue() == null || property.isNumericalStringValue(CSSPropertyConstants.CSS_NONE_NUM)) {
      return null;
    }
    return property.getValue().getStringValue();
  }
}
