/*
 * Tests the CSS parser and object model: parsing style sheets and reading them back, dropping
 * invalid parts, changing rules through the model with change events, and parsing declarations and
 * single values. parse is shared with ComputedStyleTest and SelectorMatchingTest.
 */
package com.dallator.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CSSOMParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Parsing style sheets, declarations and values, and reading them back as text.
 */
class CSSParserTest {

    static CSSStyleSheetImpl parse(String css) throws Exception {
        // The string is wrapped in a SAC InputSource; the result is cast to the sheet
        // implementation, whose getCssText and rule methods the tests use.
        return (CSSStyleSheetImpl) new CSSOMParser().parseStyleSheet(new InputSource(new StringReader(css)));
    }

    @Test
    void styleSheetReadsBackAsText() throws Exception {
        // The text is written exactly as the serializer prints it, so comparing strings checks
        // both parsing and output for imports with media, grouped selectors with combinators,
        // !important, a font shorthand, attribute selectors, a media block and a page rule with a
        // margin box.
        String css = "@import url(\"base.css\") print;\n"
                + "h1, div > p.note:first-child { color: #c00 !important; font: italic 12pt/1.5 Arial, \"Times New Roman\" }\n"
                + "a[href^=\"http\"]:hover { background: url(\"a.png\") no-repeat left top }\n"
                + "@media screen, print {\nul li + li { margin: 1cm 2em }\n}\n"
                + "@page :first { size: A4 landscape; @top-center { content: \"Title\" counter(page) } }";
        CSSStyleSheetImpl sheet = parse(css);
        // Five top-level rules: import, two style rules, media and page; the rule inside the media
        // block does not count here.
        assertEquals(5, sheet.getCssRules().getLength());
        assertEquals(css, sheet.getCssText());
        // Parsing the printed text again gives the same text, so the output is stable.
        assertEquals(css, parse(sheet.getCssText()).getCssText());
    }

    @Test
    void invalidPartsAreDropped() throws Exception {
        // The empty value and the misspelled "!importnt" declarations are dropped, the broken
        // selector "p::" drops its whole rule, and the stray "}" is skipped before the em rule.
        CSSStyleSheetImpl sheet = parse("p { color: ; width: 10px; height: 5px !importnt; margin: 0 }"
                + " p:: { color: red } } em { color: red }");
        assertEquals("p { width: 10px; margin: 0 }\nem { color: red }", sheet.getCssText());
    }

    @Test
    void rulesChangeThroughTheObjectModelAndFireEvents() throws Exception {
        CSSStyleSheetImpl sheet = parse("p { color: red } @page { margin: 1cm }");
        CSSStyleSheetListImpl list = new CSSStyleSheetListImpl();
        list.add(sheet);
        final List<Short> events = new ArrayList<>();
        // The listener is added to the sheet list and records each change event's mutation type in
        // the order it fires.
        list.addStyleChangeListener(e -> events.add(e.getMutationType()));

        CSSStyleRuleImpl rule = (CSSStyleRuleImpl) sheet.getCssRules().item(0);
        rule.getStyle().setProperty("margin-left", "2em", "important");
        rule.setSelectorText("h2");
        // Inserting at index 1 moves the page rule from index 1 to index 2, hence item(2) below.
        sheet.insertRule("em { font-style: italic }", 1);
        CSSPageRuleImpl page = (CSSPageRuleImpl) sheet.getCssRules().item(2);
        page.addMarginRule(new CSSMarginRuleImpl(sheet, page, "bottom-center"));
        page.getMarginRule("bottom-center").getStyle().setProperty("content", "counter(page)", null);

        assertEquals("h2 { color: red; margin-left: 2em !important }\nem { font-style: italic }\n"
                + "@page { margin: 1cm; @bottom-center { content: counter(page) } }", sheet.getCssText());
        // One event per change, in call order: setProperty, setSelectorText, insertRule,
        // addMarginRule and setProperty on the margin rule.
        assertEquals(List.of((short) 6, (short) 5, (short) 3, (short) 3, (short) 6), events);

        // Once read-only, changing a declaration throws a DOMException.
        sheet.setReadOnly(true);
        assertThrows(DOMException.class, () -> rule.getStyle().removeProperty("color"));
    }

    @Test
    void declarationsAndValues() {
        CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
        // Two margin values set top and bottom to 1cm, left and right to 2cm, so margin-left reads
        // 2cm.
        declaration.setCssText("margin: 1cm 2cm; color: rgb(10%, 20, 30); font-family: Arial, serif");
        assertEquals("2cm", declaration.getPropertyValue("margin-left"));
        // The red channel given as 10% is stored as the number 26, with 10% of 255 being 25.5.
        assertEquals(26f, ((CSSValueImpl) declaration.getPropertyCSSValue("color")).getRGBColorValue()
                .getRed().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
        // The two family names give a value list of length 3.
        assertEquals(3, ((CSSValueImpl) declaration.getPropertyCSSValue("font-family")).getLength());

        CSSValueImpl inches = new CSSValueImpl("2in");
        // 2in is 144pt at 72pt to the inch.
        assertEquals(144f, inches.getFloatValue(CSSPrimitiveValue.CSS_PT));
        // multiply scales the number and keeps the unit: 1.5em times 2 gives 3em.
        assertEquals("3em", new CSSValueImpl("1.5em").multiply(2).getCssText());
        CSSValueImpl function = new CSSValueImpl("AttrValue(href, a)");
        assertEquals(CSSValueImpl.CSS_FUNCTION, function.getPrimitiveType());
        // Parameters are indexed from 0, so index 1 is the second argument "a".
        assertEquals("a", function.getParameter(1).getStringValue());
        assertTrue(new CSSValueImpl("darkblue").isColor());
        // A trailing ";" makes the text no valid single value, so the constructor throws.
        assertThrows(DOMException.class, () -> new CSSValueImpl("1px ;"));
        // A property not set on a declaration yields null, not an empty declaration.
        assertNull(new CSSStyleDeclarationImpl().getPropertyDeclaration("color"));
    }
}
