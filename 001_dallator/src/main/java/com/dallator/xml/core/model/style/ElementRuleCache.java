/*
 * The rule index a style engine computes element styles from: selectors are filed under the name
 * of the elements they select, and the candidates for one element name (its own selectors and the
 * universal ones, in rule order) are merged once and kept until the rules change.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSObject;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Rule index with cached candidate lists per element name.
 */
final class ElementRuleCache extends RuleIndex {

    private final Map candidates = new HashMap();

    ElementRuleCache(boolean allNames) {
        super(allNames);
    }

    void indexChanged() {
        this.candidates.clear();
    }

    CSSObject rulesFor(Element element) {
        final String name = nameOf(element);
        CSSObject result = (CSSObject) this.candidates.get(name);
        if (result == null) {
            result = super.rulesFor(element);
            this.candidates.put(name, result);
        }
        return result;
    }
}
