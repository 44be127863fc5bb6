/*
 * Files attribute selectors under the attributes their conditions test: plain attribute
 * conditions under the lower-case attribute name, class, id and language conditions under the
 * attributes the CSS configuration names for those roles. A changed attribute then finds only the
 * selectors that can react to it. With relationships set, the conditions of all compounds of a
 * selector count, not only those of the selected element.
 */
package com.dallator.xml.core.model.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.Selector;
import org.w3c.dom.Attr;

/**
 * Index of attribute selectors by attribute.
 */
final class AttributeIndex {

    /**
     * No XML attribute name can start with "#", so these role keys cannot clash with the key of a
     * real attribute.
     */
    private static final String CLASS_KEY = "#class";
    private static final String ID_KEY = "#id";
    private static final String LANG_KEY = "#lang";

    private final boolean relationships;

    /**
     * Maps each key, either a lower-case attribute name or a role key, to a SelectorStyleList of
     * the selectors filed under it. A selector is filed once under each distinct key its
     * conditions test.
     */
    private final Map byKey = new HashMap();

    /**
     * While this is null, selectorsFor looks up only the attribute's own name, so class, id and
     * language selectors are never returned.
     */
    private StyleRule configuration = null;

    AttributeIndex(boolean relationships) {
        this.relationships = relationships;
    }

    void setConfiguration(StyleRule configuration) {
        this.configuration = configuration;
    }

    /**
     * Files every selector of the list; null files nothing.
     */
    void addSelectors(SelectorStyleList selectors) {
        if (selectors == null) {
            return;
        }
        for (int i = 0; i < selectors.getLength(); i++) {
            final Selector selector = selectors.item(i);
            final List conditions = new ArrayList();
            // With relationships set, the conditions come from the whole selector as
            // RuleIndex.collectConditions gathers them. Without it, only a ConditionalSelector's
            // own condition counts, and any other selector gets no keys and is filed nowhere.
            if (this.relationships) {
                RuleIndex.collectConditions(selector, conditions);
            } else if (selector instanceof ConditionalSelector
                && ((ConditionalSelector) selector).getCondition() != null) {
                conditions.add(((ConditionalSelector) selector).getCondition());
            }
            // A set, so that [a][a=x] files its selector under "a" only once.
            final Set keys = new HashSet();
            for (int c = 0; c < conditions.size(); c++) {
                collectKeys((Condition) conditions.get(c), keys);
            }
            for (Iterator it = keys.iterator(); it.hasNext();) {
                final Object key = it.next();
                SelectorStyleList list = (SelectorStyleList) this.byKey.get(key);
                if (list == null) {
                    list = new SelectorStyleList();
                    this.byKey.put(key, list);
                }
                list.add(selector);
            }
        }
    }

    private static void collectKeys(Condition condition, Set keys) {
        switch (condition.getConditionType()) {
        // Both sides of an and/or count, because a change to either attribute can change the
        // match.
        case Condition.SAC_AND_CONDITION:
        case Condition.SAC_OR_CONDITION:
            collectKeys(((CombinatorCondition) condition).getFirstCondition(), keys);
            collectKeys(((CombinatorCondition) condition).getSecondCondition(), keys);
            break;
        // The negated condition still tests its attribute, so the attribute's change can flip the
        // result of :not().
        case Condition.SAC_NEGATIVE_CONDITION:
            collectKeys(((NegativeCondition) condition).getCondition(), keys);
            break;
        case Condition.SAC_CLASS_CONDITION:
            keys.add(CLASS_KEY);
            break;
        case Condition.SAC_ID_CONDITION:
            keys.add(ID_KEY);
            break;
        case Condition.SAC_LANG_CONDITION:
            keys.add(LANG_KEY);
            break;
        // Names are lower-cased so that [Title] and [title] share the key "title". A condition
        // with a null local name adds no key, and pseudo-class or other types fall to default and
        // add none.
        case Condition.SAC_ATTRIBUTE_CONDITION:
        case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
        case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
            final String name = ((AttributeCondition) condition).getLocalName();
            if (name != null) {
                keys.add(name.toLowerCase(Locale.ENGLISH));
            }
            break;
        default:
            break;
        }
    }

    /**
     * @return the selectors that test the attribute, or null
     */
    SelectorStyleList selectorsFor(Attr attribute) {
        if (attribute == null) {
            return null;
        }
        // A non-namespace-aware attribute has a null local name, so its full name is used,
        // lower-cased the same way as in addSelectors.
        final String name = (attribute.getLocalName() != null) ? attribute.getLocalName() : attribute.getName();
        SelectorStyleList result = null;
        result = join(result, (SelectorStyleList) this.byKey.get(name.toLowerCase(Locale.ENGLISH)));
        // One attribute can match several keys. For example, class="x" finds [class~=x] under
        // "class" and .x under CLASS_KEY, while xml:lang finds "lang" and LANG_KEY.
        if (this.configuration != null) {
            if (this.configuration.isClassAttribute(attribute)) {
                result = join(result, (SelectorStyleList) this.byKey.get(CLASS_KEY));
            }
            if (this.configuration.isIdAttribute(attribute)) {
                result = join(result, (SelectorStyleList) this.byKey.get(ID_KEY));
            }
            if (this.configuration.isLanguageAttribute(attribute)) {
                result = join(result, (SelectorStyleList) this.byKey.get(LANG_KEY));
            }
        }
        return result;
    }

    private static SelectorStyleList join(SelectorStyleList result, SelectorStyleList more) {
        if (more == null) {
            // With one side null, the other list is returned as it is, which can be the list
            // stored in byKey.
            return result;
        }
        if (result == null) {
            return more;
        }
        // Merges into a new list built from result rather than into result itself, which may be a
        // list held in byKey. The removal before the add keeps a selector filed under two matching
        // keys from being listed twice.
        final SelectorStyleList joined = new SelectorStyleList(result);
        joined.removeSelectors(more);
        joined.addSelectors(more);
        return joined;
    }

    void clear() {
        // Drops every filing but keeps the configuration and the relationships mode, so selectors
        // must be added again before lookups find anything.
        this.byKey.clear();
    }
}
