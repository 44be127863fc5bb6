/*
 * Base for rules that wrap other style content behind a media list. Each CSSObject lookup is
 * passed to the wrapped object only when the rule is enabled and its media list covers the current
 * configuration and media acceptor. Otherwise the incoming result is returned untouched, so a
 * disabled or non-matching rule drops its whole content from style computation. Subclasses supply
 * the wrapped object through getCSSObject.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.MediaList;

/**
 * A helper class to share code between DOM CSS rule classes that include a
 * MediaList. 
 * 
 */
public abstract class AbstractEmbeddedCSSRule extends AbstractCSSRule implements CSSObject, Serializable {


	/**
	 * Must be non-null whenever getCSSObject returns an object, because the lookup methods call
	 * isCoveredMediaType on it without a null check.
	 */
	MediaListImpl mediaList;
	
	/**
	 * Creates a new instance of AbstractEmbeddedCSSRule
	 */
	public AbstractEmbeddedCSSRule(CSSStyleSheetImpl parentStyleSheet,
			CSSRule parentRule, MediaListImpl mediaList) {
		super(parentStyleSheet, parentRule);
		this.mediaList = mediaList;
	}
		
	// Start :::::::::::::::::::::::::: RULE METHODS
	abstract CSSObject getCSSObject();
	// End   :::::::::::::::::::::::::: RULE METHODS
	
	// Start :::::::::::::::::::::::::: ExtendedCSSRule METHODS
	public MediaList getMedia() {
		// Returns the field itself, so a later setCssText on this rule changes which list getMedia
		// returns.
		return mediaList;
	}
	
	CSSRule setCssText(String cssText, int expectedRuleType)
	throws DOMException {
		AbstractEmbeddedCSSRule newRule = 
				(AbstractEmbeddedCSSRule) super.setCssText(cssText, expectedRuleType);
		// Only the media list is copied into this rule; the rest of the new rule's state is left
		// for subclasses to take from the returned object.
		mediaList = newRule.mediaList;
		return newRule;		
	}
	// End   :::::::::::::::::::::::::: ExtendedCSSRule	

	// Start :::::::::::::::::::::::::: CSSObject METHODS
	
	public CSSNonOMRuleListImpl getApplyingRules(
			CSSNonOMRuleListImpl result,
			CSSConfiguration config, MediaAcceptor acceptor) {
		// A disabled rule contributes nothing, whatever its media list says.
		if (getDisabled()) {
			return result;
		}
		CSSObject cssObject = getCSSObject();
		// The null test runs first, so the media list is consulted only when there is content to
		// pass on.
		if ((cssObject != null)
				&& mediaList.isCoveredMediaType(config, acceptor)) {
			return cssObject.getApplyingRules(result, config, acceptor);
		}
		return result;
	}
	
	public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration result,
			Element element, PseudoClassCombination dynamicPseudoClasses,
			CSSConfiguration config, MediaAcceptor acceptor, String pseudoTag) {
		if (getDisabled()) {
			return result;
		}
		CSSObject cssObject = getCSSObject();
		if ((cssObject != null)
				&& mediaList.isCoveredMediaType(config, acceptor)) {
			return cssObject.getStyle(result, element, dynamicPseudoClasses,
					config, acceptor,pseudoTag);
		}
		return result;
	}	
	
	public Map getPageStyles(Map result, CSSConfiguration config,
			MediaAcceptor acceptor) {
		if (getDisabled()) {
			return result;
		}
		CSSObject cssObject = getCSSObject();
		if ((cssObject != null)
				&& mediaList.isCoveredMediaType(config, acceptor)) {
			return cssObject.getPageStyles(result, config, acceptor);
		}
		return result;
	}
	// End   :::::::::::::::::::::::::: CSSObject METHODS
	
}
