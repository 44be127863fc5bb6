package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The list formatting rules of a list toolkit, in the order they were added.
 *
 * @see ListFormattingRule
 */
public class ListFormattingRuleList {

  private final ArrayList rules = new ArrayList();

  public ListFormattingRuleList() {
  }

  /**
   * Adds a rule; null is ignored, the same rule may be added twice.
   */
  public void addRule(ListFormattingRule rule) {
    if (rule != null) {
      rules.add(rule);
    }
  }

  /**
   * Removes the first occurrence of a rule.
   */
  public void removeRule(ListFormattingRule rule) {
    if (rule != null) {
      rules.remove(rule);
    }
  }

  public int getRuleCount() {
    return rules.size();
  }

  public ListFormattingRule getRule(int index) {
    return (ListFormattingRule) rules.get(index);
  }

  /**
   * Returns the rules that apply to the list when its format changes from before to after.
   */
  public List getMatchingRules(FormatDescriptor descriptor, Format before, Format after, Node list) {
    List result = new ArrayList();
    for (int i = 0; i < rules.size(); i++) {
      ListFormattingRule rule = (ListFormattingRule) rules.get(i);
      if (rule.accept(descriptor, before, after, list)) {
        result.add(rule);
      }
    }
    return result;
  }
}
