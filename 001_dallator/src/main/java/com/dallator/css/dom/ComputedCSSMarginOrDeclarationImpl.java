/*
 * Holds the cascaded and computed style of a page context, where ordinary properties and named
 * margin rules share one property map and margin rules sit under an '@'-prefixed lowercase key.
 * Source declarations are merged in by specificity through mergePropertiesAndMargins, which folds
 * each margin rule into a per-name ComputedCSSMarginRuleImpl accumulator and hands plain
 * properties to the inherited cascade. MarginPropertyIterator views split the shared map back into
 * properties or margin rules. makeComputed must run after merging: it computes the inherited
 * properties, rewrites size-like properties into explicit two-part values, and finally computes
 * every margin rule with this declaration as its parent.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.ROCSSProperties;
import com.dallator.css.dom.util.MarginPropertyIterator;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSValue;

public class ComputedCSSMarginOrDeclarationImpl extends ComputedCSSStyleDeclaration implements CSSMarginOrDeclaration {

  private static final long serialVersionUID = 4376325556435076759L;

  /**
   * Ctor.
   */
  public ComputedCSSMarginOrDeclarationImpl() {
    super();
  }

  /**
   * Ctor.
   */
  public ComputedCSSMarginOrDeclarationImpl(CSSMarginOrDeclarationImpl cssMarginOrDeclarationImpl) {
    this();
    // Merging goes through the one-argument overload, so specificity is null and the origin is the
    // href of the source's parent style sheet, or null when it has none.
    mergePropertiesAndMargins(cssMarginOrDeclarationImpl);
  }

  public void addMarginRule(CSSMarginRuleImpl rule) {
    if (isReadOnly()) {
      return;
    }
    // The key is '@' plus the lowercased margin name, so names differing only in case share one
    // slot and a later rule replaces an earlier one; the prefix keeps margin entries apart from
    // plain property names in the shared map. A read-only declaration ignores the call silently.
    propertyMap.put("@" + rule.getMargin().toLowerCase(), rule);
  }

  public Iterator getPropertyIterator() {
    // All three views wrap the same inherited entry iterator; the first flag selects properties
    // (true) or margin rules (false), which the casts in makeComputed and addMarginsBySpecificity
    // rely on, and the second flag is the only difference between this method and
    // getPropertyEntryIterator.
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, false);
  }

  public Iterator getPropertyEntryIterator() {
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, true);
  }

  public Iterator getMarginIterator() {
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), false, false);
  }

  public int getLength() {
    // The length is recounted by walking the property view on every call, so it matches what
    // getPropertyIterator yields rather than the raw map size, which also includes the '@' margin
    // keys.
    Iterator propertyIterator = getPropertyIterator();
    int length = 0;
    while (propertyIterator.hasNext()) {
      propertyIterator.next();
      length++;
    }
    return length;
  }

  public CSSMarginRuleImpl getMarginRule(String margin) {
    // The name is lowercased just as addMarginRule does, so 'Top-Left' and 'top-left' find the
    // same rule; a null name throws, and the callers in this class cast the result to
    // ComputedCSSMarginRuleImpl.
    return (CSSMarginRuleImpl) propertyMap.get("@" + margin.toLowerCase());
  }

  public void addMarginsBySpecificity(CSSMarginOrDeclaration cssMarginOrDeclaration, SpecificityImpl specificity) {
    // Each margin rule of the source is merged into the rule of the same name here, creating and
    // registering an empty one first when none exists; rules this declaration already has but the
    // source lacks are left as they were.
    Iterator marginIterator = cssMarginOrDeclaration.getMarginIterator();
    if (marginIterator.hasNext()) {
      while (true) {
        // The copy turns the source rule into the ComputedCSSMarginRuleImpl type that
        // addPropertiesBySpecificity expects.
        ComputedCSSMarginRuleImpl computedRule = new ComputedCSSMarginRuleImpl((CSSMarginRuleImpl) marginIterator.next());
        // This cast requires every margin rule already stored here to be a
        // ComputedCSSMarginRuleImpl, which holds for rules added by this method.
        ComputedCSSMarginRuleImpl existingRule = (ComputedCSSMarginRuleImpl) getMarginRule(computedRule.getMargin());
        if (existingRule == null) {
          existingRule = new ComputedCSSMarginRuleImpl(computedRule.getMargin());
          addMarginRule(existingRule);
        }
        // All margin rules of one source carry the same specificity, so which property wins is
        // decided per property inside addPropertiesBySpecificity.
        existingRule.addPropertiesBySpecificity(computedRule, specificity);
        if (!marginIterator.hasNext()) {
          break;
        } else {
          continue;
        }
      }
    }
  }

  private String getParentStyleSheetHref(CSSMarginOrDeclaration cssNode) {
    // The casts require the argument to be an AbstractCSSNode whose parent, if any, is an
    // AbstractCSSRule; null is returned when there is no parent rule or that rule has no parent
    // sheet.
    AbstractCSSRule parent = (AbstractCSSRule) ((AbstractCSSNode) cssNode).getParent();
    if (parent != null) {
      CSSStyleSheet parentStyleSheet = parent.getParentStyleSheet();
      if (parentStyleSheet != null) {
        return parentStyleSheet.getHref();
      }
    }
    return null;
  }

  public void mergePropertiesAndMargins(CSSMarginOrDeclaration cssMarginOrDeclaration, SpecificityImpl specificity, String inclusionOrigin) {
    if (cssMarginOrDeclaration != null && cssMarginOrDeclaration != this) {
      // A null source or this declaration itself is ignored, so self-merging changes nothing;
      // margin rules are merged before properties, and the source must also be a
      // CSSStyleDeclarationImpl for the cast on the next call.
      addMarginsBySpecificity(cssMarginOrDeclaration, specificity);
      super.addStyleFromSpecificity((CSSStyleDeclarationImpl) cssMarginOrDeclaration, specificity, inclusionOrigin, null);
    }
  }

  public void mergePropertiesAndMargins(CSSMarginOrDeclaration cssMarginOrDeclaration) {
    // The href lookup dereferences the argument before the three-argument overload's null check
    // runs, so this overload needs a non-null source.
    mergePropertiesAndMargins(cssMarginOrDeclaration, null, getParentStyleSheetHref(cssMarginOrDeclaration));
  }

  public void makeComputed(Element element, ComputedCSSStyleDeclaration parentStyle) {
    // A read-only declaration is left as is, margin rules included.
    if (isReadOnly()) {
      return;
    }
    // Inherited computation runs first; the size steps below then read font-size from this
    // declaration to resolve relative lengths.
    super.makeComputed(element, parentStyle);
    // size and -ro-media-size go straight to named-size resolution, while -ro-art-size and
    // -ro-crop-size pass through resolveSizeProperty, which ends in the same resolution.
    resolveNamedPageSize("size");
    resolveNamedPageSize("-ro-media-size");
    resolveSizeProperty("-ro-art-size");
    resolveSizeProperty("-ro-crop-size");
    // Margin rules are computed last, each with this declaration as its parent style, so they see
    // the rewritten size values.
    for (Iterator ruleIt = getMarginIterator(); ruleIt.hasNext();) {
      ComputedCSSMarginRuleImpl rule = (ComputedCSSMarginRuleImpl) ruleIt.next();
      rule.makeComputed(this);
    }
  }

  private void resolveSizeProperty(String name) {
    // An absent property is skipped; the cast assumes the declaration found is a NonOMProperty.
    NonOMProperty property = (NonOMProperty) getPropertyDeclarationSimple(name);
    if (property == null) {
      return;
    }
    CSSValueImpl value = property.getValue();
    // A value that is not numerical string value 2 and has value type 1 is stored again under the
    // same name through putPropertyValue as a pair of itself before the shared resolution; any
    // other value reaches it unchanged.
    if (!value.isNumericalStringValue(CSSPropertyConstants.CSS_AUTO_NUM)) {
      if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
        putPropertyValue(name, new CSSValueImpl(value, value));
      }
    }
    resolveNamedPageSize(name);
  }

  private void resolveNamedPageSize(String name) {
    // An absent property is skipped, as in resolveSizeProperty.
    NonOMProperty property = (NonOMProperty) getPropertyDeclarationSimple(name);
    if (property == null) {
      return;
    }
    CSSValueImpl value = property.getValue();
    // A value whose numerical string value is 2 is left untouched.
    if (!value.isNumericalStringValue(CSSPropertyConstants.CSS_AUTO_NUM)) {
      // the size value should be either a page name or two width/height values
      CSSValueImpl addedValue;
      boolean trivialCase = false;
      // false when the two values are to be swapped
      boolean keepOrder;
      // Value type 2 is read as a two-item list, item 0 being the first part and item 1 the
      // second; if item 1 has numerical string value 187 the result is written in reverse order.
      // Any other value type is used for both parts.
      if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        // parse
        addedValue = (CSSValueImpl) value.item(1);
        value = (CSSValueImpl) value.item(0);

        keepOrder = !addedValue.isNumericalStringValue(CSSPropertyConstants.CSS_LANDSCAPE);
      } else {
        addedValue = value;
        keepOrder = true;
      }

      // Each listed numerical string value of the first part is replaced by its PAGE_SIZE_n_WIDTH
      // and PAGE_SIZE_n_HEIGHT constants, and the second item then only affects the order.
      // Example: items with numerical string values 149 and 187 give value PAGE_SIZE_149_WIDTH,
      // addedValue PAGE_SIZE_149_HEIGHT and keepOrder false, so the stored pair is
      // (PAGE_SIZE_149_HEIGHT, PAGE_SIZE_149_WIDTH).
      switch (value.getNumericalStringValue()) {
        case CSSPropertyConstants.CSS_A10:
          value = CSSPageRuleImpl.PAGE_SIZE_149_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_149_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A9:
          value = CSSPageRuleImpl.PAGE_SIZE_150_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_150_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A8:
          value = CSSPageRuleImpl.PAGE_SIZE_151_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_151_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A7:
          value = CSSPageRuleImpl.PAGE_SIZE_152_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_152_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A6:
          value = CSSPageRuleImpl.PAGE_SIZE_153_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_153_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A5:
          value = CSSPageRuleImpl.PAGE_SIZE_154_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_154_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A4:
          value = CSSPageRuleImpl.PAGE_SIZE_155_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_155_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A3:
          value = CSSPageRuleImpl.PAGE_SIZE_156_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_156_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A2:
          value = CSSPageRuleImpl.PAGE_SIZE_157_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_157_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A1:
          value = CSSPageRuleImpl.PAGE_SIZE_158_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_158_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_A0:
          value = CSSPageRuleImpl.PAGE_SIZE_159_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_159_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B10:
          value = CSSPageRuleImpl.PAGE_SIZE_160_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_160_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B9:
          value = CSSPageRuleImpl.PAGE_SIZE_161_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_161_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B8:
          value = CSSPageRuleImpl.PAGE_SIZE_162_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_162_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B7:
          value = CSSPageRuleImpl.PAGE_SIZE_163_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_163_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B6:
          value = CSSPageRuleImpl.PAGE_SIZE_164_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_164_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B5:
          value = CSSPageRuleImpl.PAGE_SIZE_165_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_165_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B4:
          value = CSSPageRuleImpl.PAGE_SIZE_166_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_166_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B3:
          value = CSSPageRuleImpl.PAGE_SIZE_167_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_167_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B2:
          value = CSSPageRuleImpl.PAGE_SIZE_168_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_168_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_B1:
          value = CSSPageRuleImpl.PAGE_SIZE_169_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_169_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C10:
          value = CSSPageRuleImpl.PAGE_SIZE_170_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_170_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C9:
          value = CSSPageRuleImpl.PAGE_SIZE_171_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_171_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C8:
          value = CSSPageRuleImpl.PAGE_SIZE_172_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_172_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C7:
          value = CSSPageRuleImpl.PAGE_SIZE_173_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_173_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C6:
          value = CSSPageRuleImpl.PAGE_SIZE_174_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_174_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C5:
          value = CSSPageRuleImpl.PAGE_SIZE_175_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_175_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C4:
          value = CSSPageRuleImpl.PAGE_SIZE_176_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_176_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C3:
          value = CSSPageRuleImpl.PAGE_SIZE_177_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_177_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C2:
          value = CSSPageRuleImpl.PAGE_SIZE_178_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_178_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_C1:
          value = CSSPageRuleImpl.PAGE_SIZE_179_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_179_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_LETTER:
          value = CSSPageRuleImpl.PAGE_SIZE_180_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_180_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_LEGAL:
          value = CSSPageRuleImpl.PAGE_SIZE_181_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_181_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_LEDGER:
          value = CSSPageRuleImpl.PAGE_SIZE_182_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_182_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_INVOICE:
          value = CSSPageRuleImpl.PAGE_SIZE_183_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_183_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_EXECUTIVE:
          value = CSSPageRuleImpl.PAGE_SIZE_184_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_184_HEIGHT;
          break;
        case CSSPropertyConstants.CSS_BROADSHEET:
          value = CSSPageRuleImpl.PAGE_SIZE_185_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_185_HEIGHT;
          break;
        case ROCSSProperties.RO_RA8:
          value = CSSPageRuleImpl.PAGE_SIZE_239_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_239_HEIGHT;
          break;
        case ROCSSProperties.RO_RA7:
          value = CSSPageRuleImpl.PAGE_SIZE_240_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_240_HEIGHT;
          break;
        case ROCSSProperties.RO_RA6:
          value = CSSPageRuleImpl.PAGE_SIZE_241_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_241_HEIGHT;
          break;
        case ROCSSProperties.RO_RA5:
          value = CSSPageRuleImpl.PAGE_SIZE_242_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_242_HEIGHT;
          break;
        case ROCSSProperties.RO_RA4:
          value = CSSPageRuleImpl.PAGE_SIZE_243_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_243_HEIGHT;
          break;
        case ROCSSProperties.RO_RA3:
          value = CSSPageRuleImpl.PAGE_SIZE_244_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_244_HEIGHT;
          break;
        case ROCSSProperties.RO_RA2:
          value = CSSPageRuleImpl.PAGE_SIZE_245_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_245_HEIGHT;
          break;
        case ROCSSProperties.RO_RA1:
          value = CSSPageRuleImpl.PAGE_SIZE_246_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_246_HEIGHT;
          break;
        case ROCSSProperties.RO_RA0:
          value = CSSPageRuleImpl.PAGE_SIZE_247_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_247_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA8:
          value = CSSPageRuleImpl.PAGE_SIZE_248_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_248_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA7:
          value = CSSPageRuleImpl.PAGE_SIZE_249_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_249_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA6:
          value = CSSPageRuleImpl.PAGE_SIZE_250_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_250_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA5:
          value = CSSPageRuleImpl.PAGE_SIZE_251_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_251_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA4:
          value = CSSPageRuleImpl.PAGE_SIZE_252_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_252_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA3:
          value = CSSPageRuleImpl.PAGE_SIZE_253_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_253_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA2:
          value = CSSPageRuleImpl.PAGE_SIZE_254_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_254_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA1:
          value = CSSPageRuleImpl.PAGE_SIZE_255_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_255_HEIGHT;
          break;
        case ROCSSProperties.RO_SRA0:
          value = CSSPageRuleImpl.PAGE_SIZE_256_WIDTH;
          addedValue = CSSPageRuleImpl.PAGE_SIZE_256_HEIGHT;
          break;

        default:

          // Any other value is rewritten only if at least one part is font-size-relative;
          // otherwise trivialCase stays true and the declared value is kept.
          trivialCase = true;
          // font-size is read unconditionally, so it must have a declaration; a missing one throws
          // even when neither part is relative.
          CSSValueImpl fontSize = getPropertyDeclarationSimple("font-size").getValue();
          if (value.isFontSizeRelative()) {
            // resolve
            trivialCase = false;
            value = value.resolveFontSizeRelative(fontSize);
          }
          // With a single value both parts are the same object, so it is resolved twice and the
          // stored pair holds two results of resolving it.
          if (addedValue.isFontSizeRelative()) {
            // resolve
            trivialCase = false;
            addedValue = addedValue.resolveFontSizeRelative(fontSize);
          }
      }
      if (!trivialCase) {
        // put the replace values
        CSSValueImpl resultingValue;
        if (keepOrder) {
          resultingValue = new CSSValueImpl(value, addedValue);
        } else {
          resultingValue = new CSSValueImpl(addedValue, value);
        }
        // The new two-part value replaces the property's value; the reversed order applies to
        // named sizes and resolved lengths alike.
        putPropertyValue(name, resultingValue);
      }
    }
  }

}
