/*
 * Holds fixed sets of keyword strings and tests whether a CSS value names one of them, either as a
 * single string value or as any string item of a value list. The constructor is private, so the
 * four shared constants are the only instances.
 */
package com.dallator.edf.editop;

import com.dallator.css.dom.CSSValueImpl;

import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.css.CSSValue;

public final class RestrictionSet {

  public static final RestrictionSet NOT_EDITABLE = new RestrictionSet(new String[] {"false"});

  public static final RestrictionSet NO_DELETION = new RestrictionSet(new String[] {"false", "no-deletion"});

  public static final RestrictionSet NO_INSERTION = new RestrictionSet(new String[] {"false"});

  public static final RestrictionSet NO_FORMATTING = new RestrictionSet(new String[] {"false"});

  private final HashSet values;

  private RestrictionSet(String[] values) {
    this.values= new HashSet(Arrays.asList(values));
  }

  /**
   * Non-string primitives, other CSS value types and null give false. NO_DELETION, for instance,
   * matches a value list that contains the string no-deletion.
   */
  public boolean contains(CSSValueImpl value) {
    if (value != null) {
      switch (value.getCssValueType()) {
        case CSSValue.CSS_PRIMITIVE_VALUE:
          return value.isString() && values.contains(value.getStringValue());
        case CSSValue.CSS_VALUE_LIST:
          int length= value.getLength();
          for (int i= 0; i < length; i++) {
            CSSValueImpl item= (CSSValueImpl)value.item(i);
            if (item.isString() && values.contains(item.getStringValue())) {
              return true;
            }
          }
      }
    }
    return false;
  }

}
