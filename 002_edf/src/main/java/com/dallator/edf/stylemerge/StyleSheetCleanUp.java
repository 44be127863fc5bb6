/*
 * Folds style rules with the same selector text inside one sheet into the first of them. Each
 * later duplicate has its declaration added to the first rule with addStyle and is then deleted.
 * Rules of other kinds, and any rules nested inside them, are left as they are.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import java.util.HashMap;

public class StyleSheetCleanUp {

  public StyleSheetCleanUp() {
  }


  public void conditionStyleSheet(CSSStyleSheetImpl targetCSSStyleSheet) {
    // Keyed by the exact selector string, so selectors that differ only in spacing count as
    // different.
    HashMap entryMap = new HashMap();
    CSSRuleListImpl rules = (CSSRuleListImpl)targetCSSStyleSheet.getCssRules();
    AbstractCSSRule rule;
    String selector;
    for (int i = 0; i < rules.getLength(); i++) {
      rule = (AbstractCSSRule)rules.getItem(i);
      if (rule instanceof CSSStyleRuleImpl) {
        selector = ((CSSStyleRuleImpl)rule).getSelectorText();
        if (entryMap.containsKey(selector)) {
            // merge style and delete
          mergeRule((CSSStyleRuleImpl)entryMap.get(selector), (CSSStyleRuleImpl)rule);
          // Stepping i back keeps the rule that moved into the deleted slot from being skipped.
          rules.delete(i--);
        } else {
          entryMap.put(selector, rule);
        }
      }
    }
  }


  private void mergeRule(CSSStyleRuleImpl target, CSSStyleRuleImpl source) {
    target.getStyle().addStyle(source.getStyle());
  }

}
