/*
 * Builds style templates from the CSS rules picked by a StyleRuleSelection keyed on the
 * -ro-style-template property. init releases earlier results, collects the sheet lists of each
 * enabled origin into one combined list, lets the selection choose rules from it, and turns each
 * selector of each chosen rule into a template through the creator. Observation is not offered:
 * the observe getters return false and their setters do nothing.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.util.css.StyleRuleSelection;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class StyleTemplateProviderImpl implements StyleTemplateProvider {

    /**
     * A single list instance is reused: release clears it and init refills it, and
     * getStyleTemplates returns this same object, so a caller holding it sees it emptied at the
     * next release.
     */
    protected ArrayList                 styleTemplateList   = null;
    /**
     * Stays null until the first addCustomStyleSheet call.
     */
    protected CSSStyleSheetListImpl     customList          = null;
    protected StyleRuleSelection        selection;
    private CSSStyleTemplateCreator     styleTemplateCreator;
    /**
     * By default only custom and user agent sheets are read.
     */
    protected boolean                   useCustomSheets     = true;
    protected boolean                   useUserAgentSheets  = true;
    protected boolean                   useUserSheets       = false;
    protected boolean                   useAuthorSheets     = false;
    protected boolean                   useUserImportantSheets = false;

    StyleTemplateProviderImpl() {
        styleTemplateList = new ArrayList();
        selection = new StyleRuleSelection();
        selection.setPropertyName("-ro-style-template");
        styleTemplateCreator = new CSSStyleTemplateCreator();
    }

    /**
     * newSelection is only passed on to release, which does not use it; with a null document the
     * earlier templates are just cleared and none are built.
     */
    public void init(CSSStyledDocument document, StyleTemplateTools tools,
        boolean newSelection) {

        release(newSelection);
        if (document != null) {
            // retrieve style sheet and create style rules
            CSSStyleSheetListImpl list = new CSSStyleSheetListImpl();
            // Origins are added in a fixed order: custom, user agent, user, author, then user
            // important; lists that are empty or null are skipped.
            if (useCustomSheets && customList != null && customList.getLength() > 0) {
                list.add(customList);
            }
            if (useUserAgentSheets) {
                StyleSheetList theList = document.getUserAgentStylesheets();
                if (theList != null && theList.getLength() > 0) {
                    list.add(theList);
                }
            }
            if (useUserSheets) {
                StyleSheetList theList = document.getUserStylesheets();
                if (theList != null && theList.getLength() > 0) {
                    list.add(theList);
                }
            }
            if (useAuthorSheets) {
                StyleSheetList theList = document.getAuthorStyleSheets();
                if (theList != null && theList.getLength() > 0) {
                    list.add(theList);
                }
            }
            if (useUserImportantSheets) {
                StyleSheetList theList = document.getUserImportantStylesheets();
                if (theList != null && theList.getLength() > 0) {
                    list.add(theList);
                }
            }
            // The selection works on the combined list, and initStyleTemplates then reads the
            // rules it picked.
            selection.selectFromStyleSheetList(list);
            initStyleTemplates(selection, styleTemplateList,
                document, tools);
        }
    }

    /**
     * Clears the template list and the selection; the flag has no effect here.
     */
    public void release(boolean newSelection) {
        styleTemplateList.clear();
        selection.unselect();
    }

    /**
     * Yields one template per selector, so a rule whose selector list holds two selectors can add
     * up to two templates. Null rules and null results from the creator are skipped, and a null
     * rule list leaves the list unchanged.
     */
    protected void initStyleTemplates(StyleRuleSelection selection,
        ArrayList list, CSSStyledDocument document, StyleTemplateTools tools) {

        CSSNonOMRuleListImpl rules = selection.getList();
        if (rules == null) {
            return;
        }
        for(int i = 0; i < rules.getLength(); i++) {
            CSSStyleRuleImpl rule = (CSSStyleRuleImpl) rules.item(i);
            if (rule == null) {
                continue;
            }
            // The cast assumes the parser's SelectorListImpl behind every selector list returned.
            SelectorListImpl slist = (SelectorListImpl) (Object) rule.getSelectorList();
            for (int j = 0; j < slist.getLength(); j++) {
                StyleTemplate styleTemplate = styleTemplateCreator.create(
                    rule, slist.item(j));
                if (styleTemplate != null) {
                    list.add(styleTemplate);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList getStyleTemplates() {
        return styleTemplateList;
    }

    public boolean isUseCustomSheets() {
        return useCustomSheets;
    }

    public boolean isUseUserAgentSheets() {
        return useUserAgentSheets;
    }

    public boolean isUseUserSheets() {
        return useUserSheets;
    }

    public boolean isUseAuthorSheets() {
        return useAuthorSheets;
    }

    public boolean isUseUserImportantSheets() {
        return useUserImportantSheets;
    }

    public boolean isObserveCustomSheets() {
        return false;
    }

    public boolean isObserveUserAgentSheets() {
        return false;
    }

    public boolean isObserveUserSheets() {
        return false;
    }

    public boolean isObserveAuthorSheets() {
        return false;
    }

    public boolean isObserveUserImportantSheets() {
        return false;
    }

    /**
     * No implementation of observation exists here, which matches the inert observe setters below.
     */
    public boolean isObservationFeatureProvided() {
        return false;
    }

    /**
     * Creates the custom list on first use, and custom sheets are then read at the next init while
     * useCustomSheets is true.
     */
    public void addCustomStyleSheet(StyleSheet styleSheet) {
        if (customList == null) {
            customList = new CSSStyleSheetListImpl();
        }
        customList.add(styleSheet);
    }

    /**
     * Requires an earlier addCustomStyleSheet call, because customList is only created there.
     */
    public void removeCustomStyleSheet(StyleSheet styleSheet) {
        customList.delete(styleSheet);
    }

    /**
     * Null until a custom sheet has been added.
     */
    public StyleSheetList getCustomStyleSheets() {
        return customList;
    }

    /**
     * Changes to these flags take effect only at the next init.
     */
    public void setUseCustomSheets(boolean flag) {
        useCustomSheets = flag ;
    }

    public void setUseUserAgentSheets(boolean flag) {
        useUserAgentSheets = flag ;
    }

    public void setUseUserSheets(boolean flag) {
        useUserSheets = flag ;
    }

    public void setUseAuthorSheets(boolean flag) {
        useAuthorSheets = flag ;
    }

    public void setUseUserImportantSheets(boolean flag) {
        useUserImportantSheets = flag ;
    }

    /**
     * Ignored, because observation is not provided by this implementation.
     */
    public void setObserveCustomSheets(boolean flag) {
    }

    public void setObserveUserAgentSheets(boolean flag) {
    }

    public void setObserveUserSheets(boolean flag) {
    }

    public void setObserveAuthorSheets(boolean flag) {
    }

    public void setObserveUserImportantSheets(boolean flag) {
    }

    /**
     * The text comes from the rule selection, not from the built templates.
     */
    public String toString() {
        return selection.toString();
    }

}
