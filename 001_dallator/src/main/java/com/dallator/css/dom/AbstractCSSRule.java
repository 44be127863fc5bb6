/*
 * Shared base for style sheet rule nodes. It keeps the owning style sheet, the parent rule and the
 * rule list that holds the rule, and builds tree navigation from that list. The list acts as the
 * rule's parent node, and siblings are found from the rule's position in it. Replacing a rule's
 * text goes through setCssText, which parses the text into a fresh rule with the sheet's parser
 * and checks its type; subclasses then take what they need from the returned rule.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

public abstract class AbstractCSSRule extends AbstractCSSNode implements
		CSSRule, Serializable {
	
	// Start :::::::::::::::::::::::::: ATTRIBUTES - MEMBERS
	CSSStyleSheetImpl styleSheet = null;

	CSSRule parentRule = null;

	/**
	 * Set through setParentList. While it is null the rule has no parent and no siblings, and
	 * events fired on the rule go no further than its own listeners.
	 */
	protected CSSRuleListImpl parentList = null;
	// End   :::::::::::::::::::::::::: ATTRIBUTES - MEMBERS
	
	// Start :::::::::::::::::::::::::: CONSTRUCTORS
	public AbstractCSSRule(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule) {
		this.styleSheet = parentStyleSheet;
		this.parentRule = parentRule;
	}
	// End   :::::::::::::::::::::::::: CONSTRUCTORS

	// Start :::::::::::::::::::::::::: RULE INTERFACE IMPLEMENTATION
	public CSSStyleSheet getParentStyleSheet() {
		return styleSheet;
	}

	public CSSRule getParentRule() {
		return parentRule;
	}
	// End   :::::::::::::::::::::::::: RULE INTERFACE IMPLEMENTATION

	// Start :::::::::::::::::::::::::: METHODS

	/**
	 * Returns the proper CSSOMParser for this rule. If this rule is in a
	 * stylesheet (styleSheet!=null) then this styleSheet's parser is returned,
	 * otherwise a new parser is created and returned.
	 * 
	 * @return the parser
	 */
	CSSOMParser getParser() {
		// A rule without a style sheet gets a new parser on every call, so nothing is shared
		// between such calls.
		return (styleSheet != null) ? styleSheet.getCSSOMParser()
				: new CSSOMParser();
	}

	/**
	 * Parses the specified text into a new cssRule representing a rule of this
	 * type.
	 * 
	 * @param is
	 *            the input source.
	 * @return the new cssRule.
	 */
	CSSRule parseRule2(InputSource is) throws IOException {
		return getParser().parseRule(is, styleSheet, this);
	}

	/**
	 * Used to implement the <code>setCssText</code> methods of the individual
	 * rule types.
	 * 
	 * @param cssText
	 *            the new cssText of the rule.
	 * @param expectedRuleType
	 *            the rule type to match
	 * @return the new rule parsed from the css text
	 * @throws DOMException
	 */
	CSSRule setCssText(String cssText, int expectedRuleType)
			throws DOMException {
		// Checked before parsing, so text meant for a read-only sheet is never parsed.
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(
					DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		try {
			InputSourceExt is = new InputSourceExt();
			is.setCharacterStream(cssText);
			// The parsed rule is a separate object tied to the same style sheet. This rule itself
			// is not changed here, so copying state over is left to the caller.
			AbstractCSSRule newRule = (AbstractCSSRule) parseRule2(is);
			// Compared with this rule's own type; on a mismatch the error carries
			// expectedRuleType.
			if (newRule.getType() != getType()) {
				throw new DOMExceptionImpl(
						DOMException.INVALID_MODIFICATION_ERR,
						expectedRuleType);
			}
			return newRule;
		} catch (CSSException pre) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, pre.getMessage());
		} catch (java.io.IOException e) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, e.getMessage());
		}
	}

	public void setParentList(CSSRuleListImpl list) {
		parentList = list;
	}

	// End   :::::::::::::::::::::::::: METHODS	
	
	// Start :::::::::::::::::::::::::: NODE METHODS
	
	/**
	 * Returns the parent node of this node.
	 *
	 * @return the parent
	 */
	public AbstractCSSNode getParent() {
		return parentList;
	}
	public AbstractCSSNode getFirstChild() {
		// Rules have no child nodes. Returning null also ends the default getChild/getFirstChild
		// chain, so getChild(0) gives null and getChildCount gives 0.
		return null;
	}
	
	/**
	 * @return {@link #getFirstChild()}
	 * @see
	 * com.dallator.css.dom.AbstractCSSNode#getLastChild()
	 */
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}
	
	/**
	 * Return the node immediately following the current node
	 * on this same tree level in this nodes parent.
	 * If there is no such node, this method returns <code>null</code>.
	 *
	 * @return the next sibling of this node or <code>null</code> if there is none.
	 */
	public AbstractCSSNode getNextSibling() {
		if (parentList != null) {
			// Example: for the rule at position 2 in a list of length 3, pos is 3, which is not
			// below the length, so null is returned.
			int pos = parentList.indexOf(this) + 1;
			if (pos < parentList.getLength()) {
				return (AbstractCSSNode) parentList.item(pos);
			}
		}
		return null;
	}
	
	/**
	 * Return the node immediately preceding the current node
	 * on this same tree level in this nodes parent.
	 * If there is no such node, this method returns <code>null</code>.
	 *
	 * @return the previous sibling of this node or <code>null</code> if there is none.
	 */
	public AbstractCSSNode getPreviousSibling() {
		if (parentList != null) {
			// At position 0, pos becomes -1 and null is returned.
			int pos = parentList.indexOf(this) - 1;
			if (pos >= 0) {
				return (AbstractCSSNode) parentList.item(pos);
			}
		}
		return null;
	}
	
	/**
	 * The type of node returned by this method is always of type {@link #RULE_NODE}.
	 */
	public int getCSSOMType() {
		return RULE_NODE;
	}
	
	// End   :::::::::::::::::::::::::: NODE METHODS	
}
