/*
 * Parses a one-rule style sheet and builds a style template from that rule and its first selector,
 * then checks which element name the template's steps end on.
 */
package com.dallator.edf.styletemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.css.sac.InputSource;

/**
 * Style templates made from the rules of a style sheet.
 */
class CSSStyleTemplateCreatorTest {

    private static StyleTemplate create(String css) throws Exception {
        CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) new CSSOMParser().parseStyleSheet(new InputSource(new StringReader(css)));
        CSSStyleRuleImpl rule = (CSSStyleRuleImpl) sheet.getCssRules().item(0);
        // Only the first rule of the sheet and the first selector of its list reach the creator.
        return new CSSStyleTemplateCreator().create(rule, rule.getSelectorList().item(0));
    }

    @Test
    void descendantAndSiblingSelectorsGiveTheElementTheySelect() throws Exception {
        // For "div.box p" the descendant p is named, and for "h1 + h2" the following sibling h2,
        // never the ancestor or the preceding element.
        assertEquals("p", create("div.box p { -ro-style-template: \"Boxed\" \"3\" }").getSteps().getElementName());
        assertEquals("h2", create("h1 + h2 { -ro-style-template: \"Subtitle\" \"4\" }").getSteps().getElementName());
    }
}
