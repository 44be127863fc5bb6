/*
 * Computed style of a margin rule: around the inherited computation it fills in text-align and
 * vertical-align defaults chosen by the margin type of its parent rule, and it copies declared
 * properties in as NonOMProperty entries.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Iterator;

import org.w3c.dom.Element;

public class ComputedCSSMarginStyleImpl extends ComputedCSSStyleDeclaration implements CSSMarginStyle {

  private static final long serialVersionUID = 5638785662342518548L;

  public ComputedCSSMarginStyleImpl(AbstractCSSRule abstractCSSRule) {
    super(abstractCSSRule);
  }

  public void makeComputed(Element element, ComputedCSSStyleDeclaration parentStyles) {
    if (isReadOnly()) {
      return;
    }
    // The parent rule must be a CSSMarginRuleImpl; its marginName decides both defaults below, and
    // a type not listed gets neither.
    short type = CSSMarginRuleImpl.getMarginType(((CSSMarginRuleImpl) getParentRule()).marginName);
    // try to add text-align if not present
    CSSValueImpl align = null;
    // text-align is set before the inherited computation so that computation sees it. Example:
    // type 226 gets center here and top below, type 228 gets center and bottom, and type 220 gets
    // left and middle.
    if (hasDefaultValue("text-align")) {

      switch (type) {
        case CSSPropertyConstants.CSS_AT_TOP_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_LEFT_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_RIGHT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_CORNER_NUM:
          align = ComputedCSSStyleDeclarationStatics.VALUE_LEFT;
          break;
        case CSSPropertyConstants.CSS_AT_TOP_LEFT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_RIGHT_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_NUM:
          align = ComputedCSSStyleDeclarationStatics.VALUE_RIGHT;
          break;
        case CSSPropertyConstants.CSS_AT_TOP_CENTER_NUM:
        case CSSPropertyConstants.CSS_AT_LEFT_TOP_NUM:
        case CSSPropertyConstants.CSS_AT_LEFT_MIDDLE_NUM:
        case CSSPropertyConstants.CSS_AT_LEFT_BOTTOM_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_TOP_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_MIDDLE_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_BOTTOM_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_CENTER_NUM:
          align = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
          break;
        default:
          align = null;
          break;
      }

      if (align != null) {
        putPropertyValue("text-align", align);
      }
    }

    super.makeComputed(element, parentStyles);

    // try to add vertical-align if not present
    if (getPropertyDeclarationRaw("vertical-align") == null) {
      CSSValueImpl valign = null;

      switch (type) {
        case CSSPropertyConstants.CSS_AT_TOP_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_LEFT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_LEFT_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_CENTER_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_RIGHT_NUM:
        case CSSPropertyConstants.CSS_AT_TOP_RIGHT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_LEFT_MIDDLE_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_MIDDLE_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_CORNER_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_CENTER_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_NUM:
        case CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_CORNER_NUM:
          valign = CSSMarginRule.VALUE_MIDDLE;
          break;
        case CSSPropertyConstants.CSS_AT_LEFT_TOP_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_TOP_NUM:
          valign = CSSMarginRule.VALUE_TOP;
          break;
        case CSSPropertyConstants.CSS_AT_LEFT_BOTTOM_NUM:
        case CSSPropertyConstants.CSS_AT_RIGHT_BOTTOM_NUM:
          valign = CSSMarginRule.VALUE_BOTTOM;
          break;
        default:
          valign = null;
          break;
      }

      if (valign != null) {
        putPropertyValue("vertical-align", valign);
      }
    }
  }

  public void addStyle(CSSStyleDeclarationImpl style) {
    // A null source or a read-only style makes this a no-op.
    if (isReadOnly() || style == null) {
      return;
    }
    // Entries that are Property are wrapped in a new NonOMProperty; anything else must already be
    // a NonOMProperty or the cast throws.
    for (Iterator pIter = style.propertyMap.values().iterator(); pIter.hasNext(); /**/) {
      Object property = pIter.next();
      if (property instanceof Property) {
        addProperty(new NonOMProperty((Property) property));
      } else {
        addProperty((NonOMProperty) property);
      }
    }
  }

}
