/*
 * Tests which rules match which elements and which one sets the color: specificity, !important,
 * source order, combinators, attribute and pseudo-class selectors. document and byId build parsed
 * test trees and are shared with ComputedStyleTest, as is CONFIG; color reads the cascaded color
 * of one element, or null when no rule matched.
 */
package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.model.style.DefaultCSSConfiguration;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Which rules cover which elements, and which of them wins.
 */
class SelectorMatchingTest {

    static final CSSConfiguration CONFIG = new DefaultCSSConfiguration();

    static Document document(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing gives elements and attributes local names, as the selector
        // matching reads them.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
    }

    static Element byId(Document doc, String id) throws Exception {
        // Elements are found by XPath on the id attribute: without a DTD that attribute is not of
        // ID type, so Document.getElementById would not find it.
        return (Element) javax.xml.xpath.XPathFactory.newInstance().newXPath()
                .evaluate("//*[@id='" + id + "']", doc, javax.xml.xpath.XPathConstants.NODE);
    }

    static String color(CSSStyleSheetImpl sheet, Element element, PseudoClassCombination pseudo) {
        // The third argument names pseudo-classes such as hover that the element is taken to be
        // in; null means none.
        ComputedCSSStyleDeclaration style = sheet.getStyle(null, element, pseudo, CONFIG, null, "en");
        return style == null ? null : style.getPropertyValue("color");
    }

    @Test
    void specificityImportanceAndOrderDecide() throws Exception {
        CSSStyleSheetImpl sheet = CSSParserTest.parse("#a { color: blue } p { color: red } .c { color: green }"
                + " p.c { color: olive } div p { color: navy !important } p { color: black }");
        Document doc = document("<body><p id='a' class='c'/><p id='b' class='c'/><p id='d'/>"
                + "<div><p id='e' class='c'/></div></body>");
        // #a has the highest specificity and wins over every later plain rule.
        assertEquals("blue", color(sheet, byId(doc, "a"), null));
        // p.c beats both .c and p by specificity, so olive.
        assertEquals("olive", color(sheet, byId(doc, "b"), null));
        // Two rules for p alone tie in specificity; the later one, black, wins by source order.
        assertEquals("black", color(sheet, byId(doc, "d"), null));
        // !important wins over any normal rule, whatever its specificity.
        assertEquals("navy", color(sheet, byId(doc, "e"), null));
        ExtendedSimpleSelector selector = (ExtendedSimpleSelector) ((CSSStyleRuleImpl) sheet.getCssRules().item(3))
                .getSelectorList().item(0);
        // p.c counts one class and one element, printed as 0,0,1,1.
        assertEquals("0,0,1,1", selector.getSpecificity().toString());
    }

    @Test
    void combinatorsAttributesAndPseudoClasses() throws Exception {
        CSSStyleSheetImpl sheet = CSSParserTest.parse("ul > li:first-child { color: teal } li + li { color: gray }"
                + " li:last-child:not(.x) { color: maroon } [lang|=en] { color: purple } a[href$='.pdf'] { color: red }"
                + " a:hover { color: lime } span:empty { color: white } :lang(de) em { color: aqua }");
        Document doc = document("<body lang='de'><ul><li id='1'/><li id='2' lang='en-GB'/><li id='3'/></ul>"
                + "<ol><li id='4' class='x'> <span id='s'> </span></li></ol><a id='p' href='doc.pdf'/><em id='m'/></body>");
        assertEquals("teal", color(sheet, byId(doc, "1"), null));
        // [lang|=en] matches "en-GB" and outranks li + li because one attribute selector beats two
        // element names.
        assertEquals("purple", color(sheet, byId(doc, "2"), null));
        // The last li has no class x, so the :last-child:not(.x) rule applies and beats li + li.
        assertEquals("maroon", color(sheet, byId(doc, "3"), null));
        // The li in ol has class x, is no ul child and has no li before it, so no rule sets its
        // color.
        assertNull(color(sheet, byId(doc, "4"), null));
        // The span holds only a space and still matches :empty here.
        assertEquals("white", color(sheet, byId(doc, "s"), null));
        assertEquals("red", color(sheet, byId(doc, "p"), null));
        // Passing hover as the pseudo-class combination brings in the a:hover rule, which outranks
        // the attribute rule by order.
        assertEquals("lime", color(sheet, byId(doc, "p"), new PseudoClassCombination("hover")));
        // :lang(de) matches through the lang attribute inherited from body.
        assertEquals("aqua", color(sheet, byId(doc, "m"), null));

        CSSStyleRuleImpl first = (CSSStyleRuleImpl) sheet.getCssRules().item(0);
        // coversTree holds because some element of the tree, the first li in ul, matches the rule;
        // coversNode checks just the one element.
        assertTrue(first.coversTree(doc.getDocumentElement(), CONFIG, null));
        assertFalse(first.coversNode(byId(doc, "4"), CONFIG, null));
    }

    @Test
    void attributeSetWithoutNamespaceMatches() throws Exception {
        CSSStyleSheetImpl sheet = CSSParserTest.parse("[title] { color: red }");
        Document doc = document("<body><p id='a'/></body>");
        // An attribute added after parsing with setAttribute has no namespace and must still match
        // [title].
        byId(doc, "a").setAttribute("title", "x");
        assertEquals("red", color(sheet, byId(doc, "a"), null));
    }
}
