package com.dallator.util.css;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import java.util.ArrayList;

import org.w3c.dom.css.CSSRule;

/**
 * Switches a group of style rules of a style sheet on and off: the rules that set a property to
 * a value (such as -ro-id: bubble-margin) are selected; while the group is disabled they are
 * taken out of their rule list, and enabling puts them back at their places.
 */
public class AlternateRule {

  private boolean enabled;
  private final ArrayList rules = new ArrayList();
  private final ArrayList lists = new ArrayList();
  private final ArrayList indexes = new ArrayList();
  private boolean removed;

  /**
   * Creates a disabled rule group.
   */
  public AlternateRule() {
    this(false);
  }

  public AlternateRule(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      apply();
    }
  }

  /**
   * Selects the rules of the sheet that set the property to the value, after unselecting the
   * previous ones; they are taken out at once if the group is disabled.
   */
  public void select(CSSStyleSheetImpl sheet, String propertyName, String value) {
    unselect();
    CSSNonOMRuleListImpl found = CSSOMToolkit.getStyleRulesByProperty(sheet, propertyName, value);
    for (int i = 0; i < found.getLength(); i++) {
      CSSRule rule = found.item(i);
      rules.add(rule);
      CSSRuleListImpl list = ruleListOf(rule, sheet);
      lists.add(list);
      indexes.add(Integer.valueOf(list != null && rule instanceof AbstractCSSNode ? list.indexOf((AbstractCSSNode)rule) : -1));
    }
    apply();
  }

  /**
   * Puts taken out rules back and forgets the selection.
   */
  public void unselect() {
    if (removed) {
      restore();
    }
    rules.clear();
    lists.clear();
    indexes.clear();
  }

  private void apply() {
    if (!enabled && !removed) {
      // Backwards, so the indexes of the rules still to go stay right.
      for (int i = rules.size() - 1; i >= 0; i--) {
        CSSRuleListImpl list = (CSSRuleListImpl)lists.get(i);
        if (list != null) {
          list.delete((CSSRule)rules.get(i));
        }
      }
      removed = true;
    }
    else if (enabled && removed) {
      restore();
    }
  }

  private void restore() {
    for (int i = 0; i < rules.size(); i++) {
      CSSRuleListImpl list = (CSSRuleListImpl)lists.get(i);
      int index = ((Integer)indexes.get(i)).intValue();
      if (list != null && index >= 0) {
        list.insert((CSSRule)rules.get(i), index);
      }
    }
    removed = false;
  }

  private static CSSRuleListImpl ruleListOf(CSSRule rule, CSSStyleSheetImpl sheet) {
    CSSRule parent = rule.getParentRule();
    Object list = parent instanceof org.w3c.dom.css.CSSMediaRule ? ((org.w3c.dom.css.CSSMediaRule)parent).getCssRules() : sheet.getCssRules();
    return list instanceof CSSRuleListImpl ? (CSSRuleListImpl)list : null;
  }
}
