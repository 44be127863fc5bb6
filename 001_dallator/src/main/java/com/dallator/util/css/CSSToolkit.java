package com.dallator.util.css;

import java.io.StringReader;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

/**
 * Static CSS helpers: unit names of primitive value types, parser input for CSS text, and value
 * tests.
 */
public class CSSToolkit {

  private static final String[] UNITS = {
    "", // CSS_UNKNOWN
    "", // CSS_NUMBER
    "%", "em", "ex", "px", "cm", "mm", "in", "pt", "pc", "deg", "rad", "grad", "ms", "s", "Hz", "kHz"
  };

  private CSSToolkit() {
  }

  /**
   * Returns the unit text of a CSSPrimitiveValue type ("px", "%", ...), "" for a number or a
   * type without a unit.
   */
  public static String getUnitString(short primitiveType) {
    return primitiveType >= 0 && primitiveType < UNITS.length ? UNITS[primitiveType] : "";
  }

  /**
   * Returns the CSSPrimitiveValue type of the unit text (any case), CSS_NUMBER for an empty
   * unit and CSS_UNKNOWN for an unknown one.
   */
  public static short getUnitShort(String unit) {
    if (unit == null || unit.trim().length() == 0) {
      return CSSPrimitiveValue.CSS_NUMBER;
    }
    String trimmed = unit.trim();
    for (short i = CSSPrimitiveValue.CSS_PERCENTAGE; i < UNITS.length; i++) {
      if (UNITS[i].equalsIgnoreCase(trimmed)) {
        return i;
      }
    }
    return CSSPrimitiveValue.CSS_UNKNOWN;
  }

  /**
   * Returns a SAC input source reading the CSS text.
   */
  public static InputSource createInputSource(String cssText) {
    return new InputSource(new StringReader(cssText));
  }

  /**
   * Returns true if the value is a string or identifier equal to the text, or a list holding
   * one.
   */
  public static boolean hasStringValue(CSSValue value, String text, boolean ignoreCase) {
    if (value == null || text == null) {
      return false;
    }
    if (value instanceof CSSValueList) {
      CSSValueList list = (CSSValueList)value;
      for (int i = 0; i < list.getLength(); i++) {
        if (hasStringValue(list.item(i), text, ignoreCase)) {
          return true;
        }
      }
      return false;
    }
    if (value instanceof CSSPrimitiveValue) {
      CSSPrimitiveValue primitive = (CSSPrimitiveValue)value;
      short type = primitive.getPrimitiveType();
      if (type == CSSPrimitiveValue.CSS_STRING || type == CSSPrimitiveValue.CSS_IDENT || type == CSSPrimitiveValue.CSS_URI
          || type == CSSPrimitiveValue.CSS_ATTR) {
        String string = primitive.getStringValue();
        return ignoreCase ? text.equalsIgnoreCase(string) : text.equals(string);
      }
    }
    return false;
  }
}
