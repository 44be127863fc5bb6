/*
 * Indexes the selectors of a style engine's rules by lower-case element name, keeping the order in
 * which the rules came. Subclasses decide which names a selector is filed under: only the name of
 * the element it selects, or every name it mentions through its combinators too. Universal
 * selectors are filed under "*".
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.dom.Element;

/**
 * Index of selectors by element name.
 */
abstract class RuleIndex {

    static final String UNIVERSAL = "*";

    /** True to file a selector under every name it mentions, false for its subject name only. */
    final boolean allNames;

    /** Name to the list of selectors filed under it. */
    private final Map byName = new HashMap();

    /** Position of each selector in the order the rules came. */
    private final Map order = new IdentityHashMap();

    RuleIndex(boolean allNames) {
        this.allNames = allNames;
    }

    /**
     * Files the selectors of all style rules of the list.
     */
    void indexRules(CSSNonOMRuleListImpl rules) {
        if (rules == null) {
            return;
        }
        final SelectorStyleList selectors = new SelectorStyleList();
        for (int i = 0; i < rules.getLength(); i++) {
            final org.w3c.dom.css.CSSRule rule = rules.item(i);
            if (rule.getType() == org.w3c.dom.css.CSSRule.STYLE_RULE) {
                final SelectorList list = ((CSSStyleRuleImpl) rule).getSelectorList();
                if (list != null) {
                    for (int s = 0; s < list.getLength(); s++) {
                        selectors.add(list.item(s));
                    }
                }
            }
        }
        indexSelectors(selectors);
    }

    /**
     * Files every selector of the list; a null list files nothing.
     */
    void indexSelectors(SelectorStyleList selectors) {
        if (selectors == null) {
            return;
        }
        for (int i = 0; i < selectors.getLength(); i++) {
            final Selector selector = selectors.item(i);
            if (this.order.containsKey(selector)) {
                continue;
            }
            this.order.put(selector, Integer.valueOf(this.order.size()));
            final Set names = new HashSet();
            if (this.allNames) {
                collectNames(selector, names);
            } else {
                names.add(subjectName(selector));
            }
            for (Iterator it = names.iterator(); it.hasNext();) {
                final Object name = it.next();
                SelectorStyleList list = (SelectorStyleList) this.byName.get(name);
                if (list == null) {
                    list = new SelectorStyleList();
                    this.byName.put(name, list);
                }
                list.add(selector);
            }
        }
        indexChanged();
    }

    /**
     * Called after selectors were filed.
     */
    void indexChanged() {
    }

    /**
     * @return the selectors filed under the name, or null
     */
    SelectorStyleList selectorsFor(String name) {
        return (SelectorStyleList) this.byName.get(name);
    }

    /**
     * @return true if a selector is filed under the lower-case form of the name
     */
    boolean containsName(String name) {
        return name != null && this.byName.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return the selectors that may match the element: those filed under its name and the
     *         universal ones, in rule order
     */
    CSSObject rulesFor(Element element) {
        return merge(selectorsFor(nameOf(element)), selectorsFor(UNIVERSAL));
    }

    /**
     * Merges two lists of filed selectors into rule order.
     */
    final SelectorStyleList merge(SelectorStyleList first, SelectorStyleList second) {
        final List all = new ArrayList();
        addAll(all, first);
        addAll(all, second);
        java.util.Collections.sort(all, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) RuleIndex.this.order.get(a)).compareTo((Integer) RuleIndex.this.order.get(b));
            }
        });
        final SelectorStyleList result = new SelectorStyleList();
        for (int i = 0; i < all.size(); i++) {
            result.add((Selector) all.get(i));
        }
        return result;
    }

    private static void addAll(List all, SelectorStyleList list) {
        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                all.add(list.item(i));
            }
        }
    }

    void clear() {
        this.byName.clear();
        this.order.clear();
        indexChanged();
    }

    /**
     * @return the lower-case local name of the element
     */
    static String nameOf(Element element) {
        final String name = (element.getLocalName() != null) ? element.getLocalName() : element.getNodeName();
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return the lower-case name of the elements the selector selects, or "*"
     */
    static String subjectName(Selector selector) {
        final String name = (selector instanceof ExtendedSimpleSelector)
            ? ((ExtendedSimpleSelector) selector).getLocalName() : null;
        return (name == null || name.length() == 0 || UNIVERSAL.equals(name))
            ? UNIVERSAL : name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Adds the lower-case names of all elements the selector mentions.
     */
    static void collectNames(Selector selector, Set names) {
        if (selector instanceof DescendantSelector) {
            collectNames(((DescendantSelector) selector).getAncestorSelector(), names);
            collectNames(((DescendantSelector) selector).getSimpleSelector(), names);
        } else if (selector instanceof SiblingSelector) {
            collectNames(((SiblingSelector) selector).getSelector(), names);
            collectNames(((SiblingSelector) selector).getSiblingSelector(), names);
        } else if (selector instanceof ConditionalSelector) {
            collectNames(((ConditionalSelector) selector).getSimpleSelector(), names);
        } else if (selector instanceof ElementSelector) {
            final String name = ((ElementSelector) selector).getLocalName();
            names.add((name == null || name.length() == 0) ? UNIVERSAL : name.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Adds the conditions of all compounds of the selector.
     */
    static void collectConditions(Selector selector, List conditions) {
        if (selector instanceof DescendantSelector) {
            collectConditions(((DescendantSelector) selector).getAncestorSelector(), conditions);
            collectConditions(((DescendantSelector) selector).getSimpleSelector(), conditions);
        } else if (selector instanceof SiblingSelector) {
            collectConditions(((SiblingSelector) selector).getSelector(), conditions);
            collectConditions(((SiblingSelector) selector).getSiblingSelector(), conditions);
        } else if (selector instanceof ConditionalSelector) {
            collectConditions(((ConditionalSelector) selector).getSimpleSelector(), conditions);
            final Condition condition = ((ConditionalSelector) selector).getCondition();
            if (condition != null) {
                conditions.add(condition);
            }
        }
    }
}
