/*
 * Keeps one AlternateRule, keyed on "-ro-id" with the value "bubble-margin", selected in the CSS
 * style sheet of the current user-agent style sheet. It turns that rule on or off from a
 * Disjunction of boolean requirement properties. Setting a user-agent sheet reapplies its style
 * sheet through updateStyleSheet and applyStyleSheet, which move the rule from the old sheet to
 * the new one. Any change of the Disjunction reaches updateRuleEnabled, which copies the
 * Disjunction's boolean value onto the rule.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Disjunction;
import com.dallator.util.css.AlternateRule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BubbleManager {

    public static final String BUBBLE_MARGIN = "bubble-margin";

    JXMLComponent component;

    private UserAgentStyleSheet userAgentStyleSheet;
    private StyleSheetListener styleSheetListener;
    private CSSStyleSheetImpl styleSheet;
    private Disjunction bubbleRequirements;

    /**
     * Created lazily for the first non-null style sheet and reused afterwards, so its enabled
     * state carries over when the sheet changes.
     */
    AlternateRule bubbleRule;
    
    public BubbleManager(JXMLComponent component) {
        this.component = component;
    }

    public final JXMLComponent getComponent() {
        return component;
    }

    public void setUserAgentStyleSheet(UserAgentStyleSheet styleSheet) {
        // An equal value is a no-op, so nothing is re-registered for the same sheet.
        if (!SystemToolkit.objectEquals(styleSheet, this.userAgentStyleSheet)) {
            UserAgentStyleSheet oldvalue = this.userAgentStyleSheet;
            this.userAgentStyleSheet = styleSheet;
            if (oldvalue != null) {
                oldvalue.removePropertyChangeListener(
                        "styleSheet",
                        styleSheetListener);
                styleSheetListener = null;
            }
            if (this.userAgentStyleSheet != null) {
                styleSheetListener = new StyleSheetListener();
                styleSheet.addPropertyChangeListener(
                        "styleSheet",
                        styleSheetListener);
            }
            // Also runs when the new value is null, which unselects the rule from the previous
            // style sheet.
            updateStyleSheet();
        }
    }

    public UserAgentStyleSheet getUserAgentStyleSheet() {
        return this.userAgentStyleSheet;
    }


    final void updateStyleSheet() {
        // A null user-agent sheet maps to a null style sheet.
        applyStyleSheet((this.userAgentStyleSheet != null) ?
                        this.userAgentStyleSheet
                        .getStyleSheet() : null);
    }

    final void applyStyleSheet(CSSStyleSheetImpl styleSheet) {
        // Only a different sheet triggers work. The rule is unselected from the old sheet and then
        // selected in the new one; with a null new sheet it stays unselected.
        if (!SystemToolkit.objectEquals(styleSheet, this.styleSheet)) {
            CSSStyleSheetImpl oldvalue = this.styleSheet;
            this.styleSheet = styleSheet;
            if (oldvalue != null && bubbleRule != null) {
                bubbleRule.unselect();
            }

            if (styleSheet != null) {
                if (bubbleRule == null) {
                    bubbleRule = new AlternateRule();
                    // Syncs the new rule with any requirements registered before a style sheet
                    // existed.
                    updateRuleEnabled();
                }
                bubbleRule.select(styleSheet, "-ro-id", BUBBLE_MARGIN);
            }
        }
    }

    public void addBubbleRequirement(BooleanReadOnlyProperty property) {
        if (property != null) {
            // The Disjunction and its listener are created once, for the first non-null property.
            if (bubbleRequirements == null) {
                this.bubbleRequirements = new Disjunction();
                bubbleRequirements.addPropertyChangeListener(new
                        RequirementsListener());
            }
            bubbleRequirements.addProperty(property);
        }
    }

    public void removeBubbleRequirement(BooleanReadOnlyProperty property) {
        // Calls made before any requirement was added are ignored.
        if (bubbleRequirements != null) {
            bubbleRequirements.removeProperty(property);
        }
    }

    final class RequirementsListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            updateRuleEnabled();
        }
    }


    final void updateRuleEnabled() {
        // Nothing changes until both the rule and the Disjunction exist, so the rule's enabled
        // state is not set before then.
        if (bubbleRule != null && bubbleRequirements != null) {
            bubbleRule.setEnabled(bubbleRequirements.getBooleanValue());
        }
    }


    final class StyleSheetListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            updateStyleSheet();
        }
    }
}
