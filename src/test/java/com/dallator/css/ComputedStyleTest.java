/*
 * Tests computed values: shorthands expanded, relative sizes resolved against the parent's font
 * size, inherited and initial values, and page styles chosen by page selector. computed mirrors
 * the resolver: it computes the parent first up to the document element, whose parent is the
 * initial style, then resolves the element's cascaded style against it.
 */
package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Computed values through the cascade, inheritance and shorthands.
 */
class ComputedStyleTest {

    /** Computes an element's style against its parent's, as the style resolver does. */
    static ComputedCSSStyleDeclaration computed(CSSStyleSheetImpl sheet, Element element) {
        // Each call computes the whole ancestor chain again, so three calls in one test repeat the
        // body's computation.
        Node parent = element.getParentNode();
        ComputedCSSStyleDeclaration parentStyle = parent instanceof Element ? computed(sheet, (Element) parent)
                : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
        // getStyle gives null when no rule matches; an empty declaration then still gets inherited
        // and initial values from makeComputed.
        ComputedCSSStyleDeclaration style = sheet.getStyle(null, element, null, SelectorMatchingTest.CONFIG, null, "en");
        if (style == null) {
            style = new ComputedCSSStyleDeclaration();
        }
        style.makeComputed(element, parentStyle);
        return style;
    }

    @Test
    void inheritanceAndShorthands() throws Exception {
        // Here body is the document element, so its parent style is DEFAULT_INITIALSTYLE.
        CSSStyleSheetImpl sheet = CSSParserTest.parse("body { font: bold 10pt serif; color: green; margin: 1cm 2cm }"
                + " p { font-size: 150%; border: thin solid; margin-left: 1em } em { font-size: larger; color: inherit }");
        Document doc = SelectorMatchingTest.document("<body><p><em id='e'>x</em></p></body>");
        Element p = (Element) doc.getElementsByTagName("p").item(0);
        ComputedCSSStyleDeclaration body = computed(sheet, doc.getDocumentElement());
        ComputedCSSStyleDeclaration pStyle = computed(sheet, p);
        ComputedCSSStyleDeclaration em = computed(sheet, SelectorMatchingTest.byId(doc, "e"));

        assertEquals("2cm", body.getPropertyValue("margin-left"));
        // The bold keyword from the font shorthand computes to weight 700.
        assertEquals("700", body.getPropertyValue("font-weight"));
        // 150% of the body's 10pt gives 15pt.
        assertEquals("15pt", pStyle.getPropertyValue("font-size"));
        // 1em is resolved against p's own computed font size, 15pt, not the body's 10pt.
        assertEquals("15pt", pStyle.getPropertyValue("margin-left"));
        // Margins do not inherit, so p gets the initial 0 instead of the body's 1cm.
        assertEquals("0", pStyle.getPropertyValue("margin-top"));
        assertEquals("700", pStyle.getPropertyValue("font-weight"));
        // "thin" computes to 1px, and the border color not given in the shorthand takes the
        // element's color, green, inherited from body.
        assertEquals("1px", pStyle.getPropertyValue("border-top-width"));
        assertEquals("green", pStyle.getPropertyValue("border-top-color"));
        // "larger" steps up from p's 15pt to 20pt.
        assertEquals("20pt", em.getPropertyValue("font-size"));
        assertEquals("green", em.getPropertyValue("color"));
        // em declares no border, so its style is none and the width computes to 0pt.
        assertEquals("0pt", em.getPropertyValue("border-top-width"));
        assertEquals("12pt", ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyValue("font-size"));
        // the editor reads display and white-space of any node's style (a text node's is the
        // inherited style of its parent) as declarations
        assertEquals("inline", em.getPropertyDeclaration("display").getValue().getCssText());
        // getInheritedStyle is the style p's text children get; white-space keeps its initial
        // "normal".
        assertEquals("normal", pStyle.getInheritedStyle().getPropertyDeclaration("white-space").getValue().getCssText());
    }

    @Test
    void largerInsideTheLargestNamedSize() throws Exception {
        CSSStyleSheetImpl sheet = CSSParserTest.parse("p { font-size: xx-large } em { font-size: larger }");
        Document doc = SelectorMatchingTest.document("<body><p><em id='e'>x</em></p></body>");
        CSSPrimitiveValue size = (CSSPrimitiveValue) computed(sheet, SelectorMatchingTest.byId(doc, "e"))
                .getPropertyCSSValue("font-size");
        // "larger" inside xx-large still gives a larger size, 28.8pt within 0.01, rather than
        // stopping at the largest named size.
        assertEquals(28.8f, size.getFloatValue(CSSPrimitiveValue.CSS_PT), 0.01f);
    }

    @Test
    void pageStylesByPageSelector() throws Exception {
        CSSStyleSheetImpl sheet = CSSParserTest.parse("@page { size: A4; margin: 1cm; -ro-art-size: 10cm }"
                + " @page :first { margin-top: 3cm; @top-left { content: 'T' } } @page :left { margin: 2cm }");
        // Page styles come back grouped; the "auto" map is keyed by page selector, with null for
        // the rule that has none.
        Map pages = (Map) sheet.getPageStyles(null, SelectorMatchingTest.CONFIG, null).get("auto");
        ComputedCSSMarginOrDeclarationImpl first = (ComputedCSSMarginOrDeclarationImpl) pages.get("first");
        // Merging keeps the :first rule's own margin-top and takes the other margins, size and art
        // size from the plain @page rule.
        first.mergePropertiesAndMargins((ComputedCSSMarginOrDeclarationImpl) pages.get(null));
        first.makeComputed(null, null);
        assertEquals("3cm", first.getPropertyValue("margin-top"));
        assertEquals("1cm", first.getPropertyValue("margin-left"));
        // The A4 keyword computes to its size as an explicit width and height.
        assertEquals("210mm 297mm", first.getPropertyValue("size"));
        // a single length is a square art box, computed as an explicit pair like the page size
        assertEquals("10cm 10cm", first.getPropertyValue("-ro-art-size"));
        // The computed content string is printed in double quotes even though the sheet used
        // single ones.
        assertEquals("\"T\"", first.getMarginRule("top-left").getStyle().getPropertyValue("content"));
        // The :left rule is computed from its own shorthand only, giving 2cm without any merging.
        assertEquals("2cm", ((ComputedCSSMarginOrDeclarationImpl) pages.get("left")).getPropertyValue("margin-left"));
    }
}
