/*
 * A style rule: a list of selectors and a declaration, e.g. "h1, p.note { color: red }". Its
 * single child in the object model is the declaration. As a contributor of styles it applies to
 * an element once for every selector covering it: the properties of the declaration enter the
 * element's style with the specificity of that selector, so that the cascade can settle between
 * rules by importance, specificity and order.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleRule;

/**
 * Implementation of the DOM <code>CSSStyleRule</code>.
 */
public class CSSStyleRuleImpl extends AbstractCSSRule implements CSSStyleRule, CSSObject,
		Serializable {

	private static final long serialVersionUID = -697009251364657426L;

	private SelectorListImpl selectors;

	private CSSStyleDeclarationImpl style;

	/**
	 * @param parentStyleSheet
	 *            the style sheet of the rule
	 * @param parentRule
	 *            the rule holding this one (a media rule), or <code>null</code>
	 * @param selectors
	 *            the selectors of the rule
	 */
	public CSSStyleRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			SelectorList selectors) {
		super(parentStyleSheet, parentRule);
		setSelectors(selectors);
		this.style = new CSSStyleDeclarationImpl(this);
	}

	private void setSelectors(SelectorList list) {
		SelectorListImpl impl;
		if (list instanceof SelectorListImpl) {
			impl = (SelectorListImpl) list;
		} else {
			impl = new SelectorListImpl();
			for (int i = 0; list != null && i < list.getLength(); i++) {
				impl.add(list.item(i));
			}
		}
		impl.setParentStyleRule(this);
		this.selectors = impl;
	}

	public short getType() {
		return STYLE_RULE;
	}

	public String getSelectorText() {
		return selectors.toString();
	}

	/**
	 * Replaces the selectors by those of the text.
	 * 
	 * @throws DOMException
	 *             SYNTAX_ERR if the text does not parse
	 */
	public void setSelectorText(String selectorText) throws DOMException {
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		try {
			SelectorList list = getParser().parseSelectors(
					new InputSource(new StringReader(selectorText)));
			if (list == null || list.getLength() == 0) {
				throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
						DOMExceptionImpl.SYNTAX_ERROR, selectorText);
			}
			setSelectors(list);
		} catch (CSSException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	/**
	 * @return the selectors of the rule
	 */
	public SelectorList getSelectorList() {
		return selectors;
	}

	public CSSStyleDeclarationImpl getStyle() {
		return style;
	}

	public void setCssText(String cssText) throws DOMException {
		CSSStyleRuleImpl parsed = (CSSStyleRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_STYLE_RULE);
		setSelectors(parsed.selectors);
		style = parsed.style;
		style.setParentRule(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append(getSelectorText()).append(" { ");
		int length = sb.length();
		style.appendCssText(sb);
		sb.append(sb.length() > length ? " }" : "}");
	}

	public AbstractCSSNode getFirstChild() {
		return style;
	}

	/**
	 * Whether one of the selectors covers the element, asked for without pseudo-classes.
	 * 
	 * @param node
	 *            the node; only elements can be covered
	 * @param language
	 *            the default language
	 */
	public boolean coversNode(Node node, CSSConfiguration configuration, String language) {
		if (!(node instanceof Element)) {
			return false;
		}
		Map namespaces = getNamespaces();
		for (int i = 0; i < selectors.getLength(); i++) {
			ExtendedSimpleSelector selector = (ExtendedSimpleSelector) selectors.item(i);
			if (selector.coversPseudoClasses(null)
					&& selector.coversNode((Element) node, configuration, namespaces,
							language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the rule covers the element or one of its descendants.
	 * 
	 * @param language
	 *            the default language
	 */
	public boolean coversTree(Element element, CSSConfiguration configuration,
			String language) {
		if (coversNode(element, configuration, language)) {
			return true;
		}
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& coversTree((Element) child, configuration, language)) {
				return true;
			}
		}
		return false;
	}

	private Map getNamespaces() {
		return styleSheet != null ? styleSheet.getNamespaces() : null;
	}

	/**
	 * Adds the declaration of a rule to a style if the selector, one of the rule's selectors,
	 * covers the element and fits the requested pseudo-classes. The properties enter with the
	 * specificity of the selector; URLs are resolved against the location of the rule's style
	 * sheet.
	 * 
	 * @param dst
	 *            the style gathered so far, or <code>null</code>
	 * @param language
	 *            the default language
	 * @return the style, created if <code>null</code> was given and the selector
	 *         covers the element
	 */
	public static ComputedCSSStyleDeclaration determineStyleFromStyleRule(
			ComputedCSSStyleDeclaration dst, Element element,
			PseudoClassCombination pseudoClasses, CSSStyleRuleImpl rule,
			ExtendedSimpleSelector selector, CSSConfiguration config, String language) {
		if (rule == null || rule.getDisabled() || rule.style.getDisabled()) {
			return dst;
		}
		if (!selector.coversPseudoClasses(pseudoClasses)
				|| !selector.coversNode(element, config, rule.getNamespaces(), language)) {
			return dst;
		}
		if (dst == null) {
			dst = new ComputedCSSStyleDeclaration();
		}
		String baseURI = rule.styleSheet != null ? rule.styleSheet.getHref() : null;
		if (baseURI != null && baseURI.length() == 0) {
			baseURI = null;
		}
		dst.addStyleFromSpecificity(rule.style, selector.getSpecificity(), baseURI, null);
		return dst;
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
		for (int i = 0; i < selectors.getLength(); i++) {
			result = determineStyleFromStyleRule(result, element, dynamicPseudoClasses,
					this, (ExtendedSimpleSelector) selectors.item(i), config, pseudoTag);
		}
		return result;
	}

	public Map getPageStyles(Map result, CSSConfiguration config, MediaAcceptor acceptor) {
		return result;
	}
}
