/*
 * A CSS style sheet: its rules, the namespace prefixes its selectors use, its location, title and
 * media, the node or rule that owns it, and whether it is read only. Its single child in the
 * object model is the rule list. A sheet may stand in several style sheet lists at once; change
 * events from the sheet and its rules reach the listeners of the sheet and of every list holding
 * it. As a contributor of styles it passes the questions on to its rules when it is enabled and
 * its media cover the current medium.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Implementation of the DOM <code>CSSStyleSheet</code>.
 */
public class CSSStyleSheetImpl extends AbstractCSSObjectList implements CSSStyleSheet,
		Serializable {

	private static final long serialVersionUID = -6195567834474960218L;

	private CSSRuleListImpl cssRules = new CSSRuleListImpl(this);

	private final Map namespaces = new HashMap();

	private String href;

	private String title;

	private MediaListImpl media = new MediaListImpl();

	private transient Node ownerNode;

	private CSSRule ownerRule;

	private StyleSheet parentStyleSheet;

	private boolean readOnly;

	private transient CSSOMParser parser;

	private transient List ownerLists = new ArrayList(2);

	/** Creates an empty style sheet. */
	public CSSStyleSheetImpl() {
	}

	/**
	 * Creates an empty style sheet.
	 * 
	 * @param href
	 *            its location, or <code>null</code>
	 * @param title
	 *            its title, or <code>null</code>
	 */
	public CSSStyleSheetImpl(String href, String title) {
		this.href = href;
		this.title = title;
	}

	// --- StyleSheet ---

	public String getType() {
		return "text/css";
	}

	public Node getOwnerNode() {
		return ownerNode;
	}

	public void setOwnerNode(Node ownerNode) {
		this.ownerNode = ownerNode;
	}

	public StyleSheet getParentStyleSheet() {
		return parentStyleSheet;
	}

	public void setParentStyleSheet(StyleSheet parentStyleSheet) {
		this.parentStyleSheet = parentStyleSheet;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.DESCRIPTION_CHANGED, null));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.DESCRIPTION_CHANGED, null));
	}

	public MediaList getMedia() {
		return media;
	}

	/**
	 * Sets the media from their text, e.g. "screen, print".
	 */
	public void setMedia(String mediaText) {
		this.media = new MediaListImpl(mediaText);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.MEDIA_CHANGED, null));
	}

	// --- CSSStyleSheet ---

	public CSSRule getOwnerRule() {
		return ownerRule;
	}

	public void setOwnerRule(CSSRule ownerRule) {
		this.ownerRule = ownerRule;
	}

	public CSSRuleList getCssRules() {
		return cssRules;
	}

	/**
	 * Parses a rule and inserts it at the index.
	 * 
	 * @return the index of the inserted rule
	 * @throws DOMException
	 *             NO_MODIFICATION_ALLOWED_ERR for a read-only sheet, INDEX_SIZE_ERR
	 *             for an index beyond the end, SYNTAX_ERR for text that does not
	 *             parse, HIERARCHY_REQUEST_ERR for a charset or import rule after
	 *             other rules
	 */
	public int insertRule(String rule, int index) throws DOMException {
		checkWritable();
		if (index < 0 || index > cssRules.getLength()) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
					DOMExceptionImpl.INDEX_OUT_OF_BOUNDS, Integer.toString(index));
		}
		CSSRule parsed;
		try {
			parsed = getCSSOMParser().parseRuleIn(new InputSource(new StringReader(rule)),
					this, null);
		} catch (CSSException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		}
		if (parsed == null) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, rule);
		}
		for (int i = 0; i < index; i++) {
			short type = cssRules.item(i).getType();
			if (parsed.getType() == CSSRule.CHARSET_RULE
					|| (parsed.getType() == CSSRule.IMPORT_RULE && type != CSSRule.CHARSET_RULE && type != CSSRule.IMPORT_RULE)) {
				throw new DOMExceptionImpl(DOMException.HIERARCHY_REQUEST_ERR,
						parsed.getType() == CSSRule.CHARSET_RULE ? DOMExceptionImpl.CHARSET_NOT_FIRST
								: DOMExceptionImpl.IMPORT_NOT_FIRST);
			}
		}
		if (parsed instanceof CSSNamespaceRuleImpl) {
			CSSNamespaceRuleImpl namespaceRule = (CSSNamespaceRuleImpl) parsed;
			addNamespace(namespaceRule.getPrefix(), namespaceRule.getNamespaceURI());
		}
		cssRules.insert(parsed, index);
		return index;
	}

	public void deleteRule(int index) throws DOMException {
		checkWritable();
		CSSRule rule = cssRules.item(index);
		cssRules.delete(index);
		if (rule instanceof CSSNamespaceRuleImpl) {
			removeNamespace(((CSSNamespaceRuleImpl) rule).getPrefix());
		}
	}

	// --- extensions ---

	/**
	 * Replaces all rules by those of the text.
	 */
	public void setCssText(String cssText) throws DOMException {
		checkWritable();
		CSSRuleListImpl oldRules = cssRules;
		Map oldNamespaces = new HashMap(namespaces);
		cssRules = new CSSRuleListImpl(this);
		namespaces.clear();
		try {
			getCSSOMParser().parseStyleSheetInto(this,
					new InputSource(new StringReader(cssText != null ? cssText : "")));
		} catch (IOException ex) {
			cssRules = oldRules;
			namespaces.clear();
			namespaces.putAll(oldNamespaces);
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (CSSException ex) {
			cssRules = oldRules;
			namespaces.clear();
			namespaces.putAll(oldNamespaces);
			throw ex;
		}
		oldRules.setOwner(null);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.CONTENT_REPLACED, null));
	}

	private void checkWritable() throws DOMException {
		if (readOnly) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return the parser the sheet parses rule texts with
	 */
	public CSSOMParser getCSSOMParser() {
		if (parser == null) {
			parser = new CSSOMParser();
		}
		return parser;
	}

	public void setCSSOMParser(CSSOMParser parser) {
		this.parser = parser;
	}

	/**
	 * @return the namespace prefixes declared by the sheet, mapped to their URIs;
	 *         the default namespace stands under the empty prefix
	 */
	public Map getNamespaces() {
		return namespaces;
	}

	/**
	 * Binds a prefix, or the default namespace for <code>null</code>, to a URI.
	 */
	public void addNamespace(String prefix, String namespaceURI) {
		namespaces.put(prefix != null ? prefix : "", namespaceURI);
	}

	/**
	 * Removes the binding of a prefix, or of the default namespace for <code>null</code>.
	 */
	public void removeNamespace(String prefix) {
		namespaces.remove(prefix != null ? prefix : "");
	}

	void addOwnerList(CSSStyleSheetListImpl list) {
		if (ownerLists == null) {
			ownerLists = new ArrayList(2);
		}
		if (!ownerLists.contains(list)) {
			ownerLists.add(list);
		}
	}

	void removeOwnerList(CSSStyleSheetListImpl list) {
		if (ownerLists != null) {
			ownerLists.remove(list);
		}
	}

	/**
	 * Delivers the event to the listeners of the sheet and of every list holding it.
	 */
	protected void fireEvent(StyleChangeEvent evt) {
		super.fireEvent(evt);
		if (ownerLists != null) {
			Object[] lists = ownerLists.toArray();
			for (int i = 0; i < lists.length; i++) {
				((CSSStyleSheetListImpl) lists[i]).fireEvent(evt);
			}
		}
	}

	// --- CSSObject ---

	int getLength() {
		return 1;
	}

	AbstractCSSNode getItem(int childNo) {
		return childNo == 0 ? cssRules : null;
	}

	private boolean applies(CSSConfiguration config, MediaAcceptor acceptor) {
		return !getDisabled() && media.isCoveredMediaType(config, acceptor);
	}

	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result,
			CSSConfiguration config, MediaAcceptor acceptor) {
		return applies(config, acceptor) ? super.getApplyingRules(result, config, acceptor)
				: result;
	}

	public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration result,
			Element element, PseudoClassCombination dynamicPseudoClasses,
			CSSConfiguration config, MediaAcceptor acceptor, String pseudoTag) {
		return applies(config, acceptor) ? super.getStyle(result, element,
				dynamicPseudoClasses, config, acceptor, pseudoTag) : result;
	}

	public Map getPageStyles(Map result, CSSConfiguration config, MediaAcceptor acceptor) {
		return applies(config, acceptor) ? super.getPageStyles(result, config, acceptor)
				: result;
	}

	// --- node ---

	public AbstractCSSNode getParent() {
		return null;
	}

	public AbstractCSSNode getFirstChild() {
		return cssRules;
	}

	public int getCSSOMType() {
		return STYLESHEET_NODE;
	}

	void appendCssText(StringBuffer sb) {
		cssRules.appendCssText(sb);
	}
}
