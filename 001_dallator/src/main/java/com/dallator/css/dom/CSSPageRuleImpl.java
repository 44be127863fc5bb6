/*
 * An @page rule, e.g. "@page :first { margin-top: 4cm; @top-center { content: 'Title' } }": an
 * optional page name, an optional page selector (first, left or right) and a declaration that
 * holds both properties and margin rules. Its single child in the object model is that
 * declaration. As a contributor of styles it adds its declaration to the page styles of its page
 * name and selector, with a specificity that ranks a named page above the default page, :first
 * above :left and :right, and those above a rule without a selector. The class also holds the
 * width and height of the named page sizes, indexed by their keyword codes.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Implementation of the DOM <code>CSSPageRule</code> with margin rules.
 */
public class CSSPageRuleImpl extends AbstractCSSRule implements CSSPageRule, CSSObject,
		Serializable {

	private static final long serialVersionUID = 3251813263716734829L;

	/** The key of the page styles of pages without a name. */
	public static final String DEFAULT_PAGE_NAME = "auto";

	/** The page selector of the first page. */
	public static final String FIRST_PAGE = "first";

	/** The page selector of left pages. */
	public static final String LEFT_PAGE = "left";

	/** The page selector of right pages. */
	public static final String RIGHT_PAGE = "right";

	/** Width of the page size A10. */
	public static final CSSValueImpl PAGE_SIZE_149_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 26f));

	/** Height of the page size A10. */
	public static final CSSValueImpl PAGE_SIZE_149_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 37f));

	/** Width of the page size A9. */
	public static final CSSValueImpl PAGE_SIZE_150_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 37f));

	/** Height of the page size A9. */
	public static final CSSValueImpl PAGE_SIZE_150_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 52f));

	/** Width of the page size A8. */
	public static final CSSValueImpl PAGE_SIZE_151_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 52f));

	/** Height of the page size A8. */
	public static final CSSValueImpl PAGE_SIZE_151_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 74f));

	/** Width of the page size A7. */
	public static final CSSValueImpl PAGE_SIZE_152_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 74f));

	/** Height of the page size A7. */
	public static final CSSValueImpl PAGE_SIZE_152_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 105f));

	/** Width of the page size A6. */
	public static final CSSValueImpl PAGE_SIZE_153_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 105f));

	/** Height of the page size A6. */
	public static final CSSValueImpl PAGE_SIZE_153_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 148f));

	/** Width of the page size A5. */
	public static final CSSValueImpl PAGE_SIZE_154_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 148f));

	/** Height of the page size A5. */
	public static final CSSValueImpl PAGE_SIZE_154_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 210f));

	/** Width of the page size A4. */
	public static final CSSValueImpl PAGE_SIZE_155_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 210f));

	/** Height of the page size A4. */
	public static final CSSValueImpl PAGE_SIZE_155_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 297f));

	/** Width of the page size A3. */
	public static final CSSValueImpl PAGE_SIZE_156_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 297f));

	/** Height of the page size A3. */
	public static final CSSValueImpl PAGE_SIZE_156_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 420f));

	/** Width of the page size A2. */
	public static final CSSValueImpl PAGE_SIZE_157_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 420f));

	/** Height of the page size A2. */
	public static final CSSValueImpl PAGE_SIZE_157_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 594f));

	/** Width of the page size A1. */
	public static final CSSValueImpl PAGE_SIZE_158_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 594f));

	/** Height of the page size A1. */
	public static final CSSValueImpl PAGE_SIZE_158_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 841f));

	/** Width of the page size A0. */
	public static final CSSValueImpl PAGE_SIZE_159_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 841f));

	/** Height of the page size A0. */
	public static final CSSValueImpl PAGE_SIZE_159_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1189f));

	/** Width of the page size B10. */
	public static final CSSValueImpl PAGE_SIZE_160_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 31f));

	/** Height of the page size B10. */
	public static final CSSValueImpl PAGE_SIZE_160_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 44f));

	/** Width of the page size B9. */
	public static final CSSValueImpl PAGE_SIZE_161_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 44f));

	/** Height of the page size B9. */
	public static final CSSValueImpl PAGE_SIZE_161_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 62f));

	/** Width of the page size B8. */
	public static final CSSValueImpl PAGE_SIZE_162_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 62f));

	/** Height of the page size B8. */
	public static final CSSValueImpl PAGE_SIZE_162_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 88f));

	/** Width of the page size B7. */
	public static final CSSValueImpl PAGE_SIZE_163_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 88f));

	/** Height of the page size B7. */
	public static final CSSValueImpl PAGE_SIZE_163_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 125f));

	/** Width of the page size B6. */
	public static final CSSValueImpl PAGE_SIZE_164_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 125f));

	/** Height of the page size B6. */
	public static final CSSValueImpl PAGE_SIZE_164_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 176f));

	/** Width of the page size B5. */
	public static final CSSValueImpl PAGE_SIZE_165_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 176f));

	/** Height of the page size B5. */
	public static final CSSValueImpl PAGE_SIZE_165_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 250f));

	/** Width of the page size B4. */
	public static final CSSValueImpl PAGE_SIZE_166_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 250f));

	/** Height of the page size B4. */
	public static final CSSValueImpl PAGE_SIZE_166_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 353f));

	/** Width of the page size B3. */
	public static final CSSValueImpl PAGE_SIZE_167_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 353f));

	/** Height of the page size B3. */
	public static final CSSValueImpl PAGE_SIZE_167_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 500f));

	/** Width of the page size B2. */
	public static final CSSValueImpl PAGE_SIZE_168_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 500f));

	/** Height of the page size B2. */
	public static final CSSValueImpl PAGE_SIZE_168_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 707f));

	/** Width of the page size B1. */
	public static final CSSValueImpl PAGE_SIZE_169_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 707f));

	/** Height of the page size B1. */
	public static final CSSValueImpl PAGE_SIZE_169_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1000f));

	/** Width of the page size C10. */
	public static final CSSValueImpl PAGE_SIZE_170_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 28f));

	/** Height of the page size C10. */
	public static final CSSValueImpl PAGE_SIZE_170_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 40f));

	/** Width of the page size C9. */
	public static final CSSValueImpl PAGE_SIZE_171_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 40f));

	/** Height of the page size C9. */
	public static final CSSValueImpl PAGE_SIZE_171_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 57f));

	/** Width of the page size C8. */
	public static final CSSValueImpl PAGE_SIZE_172_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 57f));

	/** Height of the page size C8. */
	public static final CSSValueImpl PAGE_SIZE_172_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 81f));

	/** Width of the page size C7. */
	public static final CSSValueImpl PAGE_SIZE_173_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 81f));

	/** Height of the page size C7. */
	public static final CSSValueImpl PAGE_SIZE_173_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 114f));

	/** Width of the page size C6. */
	public static final CSSValueImpl PAGE_SIZE_174_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 114f));

	/** Height of the page size C6. */
	public static final CSSValueImpl PAGE_SIZE_174_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 162f));

	/** Width of the page size C5. */
	public static final CSSValueImpl PAGE_SIZE_175_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 162f));

	/** Height of the page size C5. */
	public static final CSSValueImpl PAGE_SIZE_175_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 229f));

	/** Width of the page size C4. */
	public static final CSSValueImpl PAGE_SIZE_176_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 229f));

	/** Height of the page size C4. */
	public static final CSSValueImpl PAGE_SIZE_176_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 324f));

	/** Width of the page size C3. */
	public static final CSSValueImpl PAGE_SIZE_177_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 324f));

	/** Height of the page size C3. */
	public static final CSSValueImpl PAGE_SIZE_177_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 458f));

	/** Width of the page size C2. */
	public static final CSSValueImpl PAGE_SIZE_178_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 458f));

	/** Height of the page size C2. */
	public static final CSSValueImpl PAGE_SIZE_178_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 648f));

	/** Width of the page size C1. */
	public static final CSSValueImpl PAGE_SIZE_179_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 648f));

	/** Height of the page size C1. */
	public static final CSSValueImpl PAGE_SIZE_179_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 917f));

	/** Width of the page size letter. */
	public static final CSSValueImpl PAGE_SIZE_180_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 8.5f));

	/** Height of the page size letter. */
	public static final CSSValueImpl PAGE_SIZE_180_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 11f));

	/** Width of the page size legal. */
	public static final CSSValueImpl PAGE_SIZE_181_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 8.5f));

	/** Height of the page size legal. */
	public static final CSSValueImpl PAGE_SIZE_181_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 14f));

	/** Width of the page size ledger. */
	public static final CSSValueImpl PAGE_SIZE_182_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 11f));

	/** Height of the page size ledger. */
	public static final CSSValueImpl PAGE_SIZE_182_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 17f));

	/** Width of the page size invoice. */
	public static final CSSValueImpl PAGE_SIZE_183_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 5.5f));

	/** Height of the page size invoice. */
	public static final CSSValueImpl PAGE_SIZE_183_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 8.5f));

	/** Width of the page size executive. */
	public static final CSSValueImpl PAGE_SIZE_184_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 7.25f));

	/** Height of the page size executive. */
	public static final CSSValueImpl PAGE_SIZE_184_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 10.5f));

	/** Width of the page size broadsheet. */
	public static final CSSValueImpl PAGE_SIZE_185_WIDTH = new CSSValueImpl(LexicalUnitImpl.createInch(null, 18f));

	/** Height of the page size broadsheet. */
	public static final CSSValueImpl PAGE_SIZE_185_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createInch(null, 24f));

	/** Width of the page size RA8. */
	public static final CSSValueImpl PAGE_SIZE_239_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 53f));

	/** Height of the page size RA8. */
	public static final CSSValueImpl PAGE_SIZE_239_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 76f));

	/** Width of the page size RA7. */
	public static final CSSValueImpl PAGE_SIZE_240_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 76f));

	/** Height of the page size RA7. */
	public static final CSSValueImpl PAGE_SIZE_240_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 107f));

	/** Width of the page size RA6. */
	public static final CSSValueImpl PAGE_SIZE_241_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 107f));

	/** Height of the page size RA6. */
	public static final CSSValueImpl PAGE_SIZE_241_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 152f));

	/** Width of the page size RA5. */
	public static final CSSValueImpl PAGE_SIZE_242_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 152f));

	/** Height of the page size RA5. */
	public static final CSSValueImpl PAGE_SIZE_242_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 215f));

	/** Width of the page size RA4. */
	public static final CSSValueImpl PAGE_SIZE_243_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 215f));

	/** Height of the page size RA4. */
	public static final CSSValueImpl PAGE_SIZE_243_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 305f));

	/** Width of the page size RA3. */
	public static final CSSValueImpl PAGE_SIZE_244_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 305f));

	/** Height of the page size RA3. */
	public static final CSSValueImpl PAGE_SIZE_244_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 430f));

	/** Width of the page size RA2. */
	public static final CSSValueImpl PAGE_SIZE_245_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 430f));

	/** Height of the page size RA2. */
	public static final CSSValueImpl PAGE_SIZE_245_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 610f));

	/** Width of the page size RA1. */
	public static final CSSValueImpl PAGE_SIZE_246_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 610f));

	/** Height of the page size RA1. */
	public static final CSSValueImpl PAGE_SIZE_246_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 860f));

	/** Width of the page size RA0. */
	public static final CSSValueImpl PAGE_SIZE_247_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 860f));

	/** Height of the page size RA0. */
	public static final CSSValueImpl PAGE_SIZE_247_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1220f));

	/** Width of the page size SRA8. */
	public static final CSSValueImpl PAGE_SIZE_248_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 56f));

	/** Height of the page size SRA8. */
	public static final CSSValueImpl PAGE_SIZE_248_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 80f));

	/** Width of the page size SRA7. */
	public static final CSSValueImpl PAGE_SIZE_249_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 80f));

	/** Height of the page size SRA7. */
	public static final CSSValueImpl PAGE_SIZE_249_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 112f));

	/** Width of the page size SRA6. */
	public static final CSSValueImpl PAGE_SIZE_250_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 112f));

	/** Height of the page size SRA6. */
	public static final CSSValueImpl PAGE_SIZE_250_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 160f));

	/** Width of the page size SRA5. */
	public static final CSSValueImpl PAGE_SIZE_251_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 160f));

	/** Height of the page size SRA5. */
	public static final CSSValueImpl PAGE_SIZE_251_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 225f));

	/** Width of the page size SRA4. */
	public static final CSSValueImpl PAGE_SIZE_252_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 225f));

	/** Height of the page size SRA4. */
	public static final CSSValueImpl PAGE_SIZE_252_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 320f));

	/** Width of the page size SRA3. */
	public static final CSSValueImpl PAGE_SIZE_253_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 320f));

	/** Height of the page size SRA3. */
	public static final CSSValueImpl PAGE_SIZE_253_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 450f));

	/** Width of the page size SRA2. */
	public static final CSSValueImpl PAGE_SIZE_254_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 450f));

	/** Height of the page size SRA2. */
	public static final CSSValueImpl PAGE_SIZE_254_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 640f));

	/** Width of the page size SRA1. */
	public static final CSSValueImpl PAGE_SIZE_255_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 640f));

	/** Height of the page size SRA1. */
	public static final CSSValueImpl PAGE_SIZE_255_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 900f));

	/** Width of the page size SRA0. */
	public static final CSSValueImpl PAGE_SIZE_256_WIDTH = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 900f));

	/** Height of the page size SRA0. */
	public static final CSSValueImpl PAGE_SIZE_256_HEIGHT = new CSSValueImpl(LexicalUnitImpl.createMillimeter(null, 1280f));

	/** The default page size, A4: its width and height. */
	public static final CSSValueImpl SIZE_A4 = new CSSValueImpl(PAGE_SIZE_155_WIDTH,
			PAGE_SIZE_155_HEIGHT);

	private String pageName;

	private String pseudoPage;

	private CSSMarginOrDeclarationImpl style;

	/**
	 * @param parentStyleSheet
	 *            the style sheet of the rule
	 * @param parentRule
	 *            the rule holding this one, or <code>null</code>
	 * @param pageName
	 *            the page name, or <code>null</code>
	 * @param pseudoPage
	 *            "first", "left", "right" or <code>null</code>
	 */
	public CSSPageRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String pageName, String pseudoPage) {
		super(parentStyleSheet, parentRule);
		this.pageName = pageName;
		this.pseudoPage = pseudoPage != null ? pseudoPage.toLowerCase() : null;
		this.style = new CSSMarginOrDeclarationImpl(this);
	}

	public short getType() {
		return PAGE_RULE;
	}

	/**
	 * @return the page name, or <code>null</code>
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * @return "first", "left", "right" or <code>null</code>
	 */
	public String getPseudoPage() {
		return pseudoPage;
	}

	/**
	 * The page name followed by the page selector, e.g. "chapter:first" or ":left"; empty for a
	 * rule for all pages.
	 */
	public String getSelectorText() {
		StringBuffer sb = new StringBuffer();
		if (pageName != null) {
			sb.append(pageName);
		}
		if (pseudoPage != null) {
			sb.append(':').append(pseudoPage);
		}
		return sb.toString();
	}

	public void setSelectorText(String selectorText) throws DOMException {
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		String text = selectorText != null ? selectorText.trim() : "";
		int colon = text.indexOf(':');
		String name = colon >= 0 ? text.substring(0, colon).trim() : text;
		String pseudo = colon >= 0 ? text.substring(colon + 1).trim().toLowerCase() : null;
		if (pseudo != null && !FIRST_PAGE.equals(pseudo) && !LEFT_PAGE.equals(pseudo)
				&& !RIGHT_PAGE.equals(pseudo)) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, selectorText);
		}
		pageName = name.length() > 0 ? name : null;
		pseudoPage = pseudo;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	public CSSStyleDeclaration getStyle() {
		return style;
	}

	/**
	 * @return the margin rule of the margin box, or <code>null</code>
	 */
	public CSSMarginRuleImpl getMarginRule(String margin) {
		return style.getMarginRule(margin);
	}

	/**
	 * Adds a margin rule, replacing one of the same margin box.
	 */
	public void addMarginRule(CSSMarginRuleImpl rule) {
		rule.parentRule = this;
		style.addMarginRule(rule);
	}

	public void removeMarginRule(CSSMarginRuleImpl rule) {
		style.removeMarginRule(rule);
	}

	/**
	 * @return the style sheet of the rule
	 */
	public CSSStyleSheetImpl getStyleSheet() {
		return styleSheet;
	}

	public void setCssText(String cssText) throws DOMException {
		CSSPageRuleImpl parsed = (CSSPageRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_PAGE_RULE);
		pageName = parsed.pageName;
		pseudoPage = parsed.pseudoPage;
		style = parsed.style;
		style.setParentRule(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append("@page");
		String selector = getSelectorText();
		if (selector.length() > 0) {
			sb.append(' ').append(selector);
		}
		sb.append(" { ");
		int length = sb.length();
		style.appendCssText(sb);
		sb.append(sb.length() > length ? " }" : "}");
	}

	public AbstractCSSNode getFirstChild() {
		return style;
	}

	/**
	 * The specificity of the page selector.
	 */
	SpecificityImpl getPageSpecificity() {
		int value = 0;
		if (pageName != null) {
			value += SpecificityImpl.ID;
		}
		if (FIRST_PAGE.equals(pseudoPage)) {
			value += SpecificityImpl.CLASS;
		} else if (pseudoPage != null) {
			value += SpecificityImpl.ELEMENT;
		}
		return new SpecificityImpl(value);
	}

	// --- CSSObject ---

	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result,
			CSSConfiguration config, MediaAcceptor acceptor) {
		if (getDisabled()) {
			return result;
		}
		if (result == null) {
			result = new CSSNonOMRuleListImpl();
		}
		result.add(this);
		return result;
	}

	public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration result,
			Element element, PseudoClassCombination dynamicPseudoClasses,
			CSSConfiguration config, MediaAcceptor acceptor, String pseudoTag) {
		return result;
	}

	/**
	 * Merges the declaration into the page style of the rule's page name and page selector.
	 */
	public Map getPageStyles(Map result, CSSConfiguration config, MediaAcceptor acceptor) {
		if (getDisabled() || style.getDisabled()) {
			return result;
		}
		if (result == null) {
			result = new HashMap();
		}
		String name = pageName != null ? pageName : DEFAULT_PAGE_NAME;
		Map pages = (Map) result.get(name);
		if (pages == null) {
			pages = new LinkedHashMap();
			result.put(name, pages);
		}
		ComputedCSSMarginOrDeclarationImpl pageStyle = (ComputedCSSMarginOrDeclarationImpl) pages
				.get(pseudoPage);
		if (pageStyle == null) {
			pageStyle = new ComputedCSSMarginOrDeclarationImpl();
			pages.put(pseudoPage, pageStyle);
		}
		String href = styleSheet != null ? styleSheet.getHref() : null;
		pageStyle.mergePropertiesAndMargins(style, getPageSpecificity(),
				href != null && href.length() > 0 ? href : null);
		return result;
	}
}
