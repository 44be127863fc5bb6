/*
 * An @import rule: the location of another style sheet and the media it is imported for. The
 * sheet is read and parsed when it is first asked for, with its location resolved against the
 * location of the importing sheet; a sheet that cannot be read imports nothing, and a sheet that
 * imports itself through a chain of imports is not read again.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Implementation of the DOM <code>CSSImportRule</code>.
 */
public class CSSImportRuleImpl extends AbstractEmbeddedCSSRule implements CSSImportRule,
		Serializable {

	private static final long serialVersionUID = -3917409453785316155L;

	private String href;

	private transient CSSStyleSheetImpl importedSheet;

	private transient boolean loaded;

	public CSSImportRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String href, MediaListImpl media) {
		super(parentStyleSheet, parentRule, media != null ? media : new MediaListImpl());
		this.href = href;
	}

	public short getType() {
		return IMPORT_RULE;
	}

	public String getHref() {
		return href;
	}

	/**
	 * The location of the imported sheet, resolved against the importing sheet.
	 */
	String getResolvedHref() {
		String base = styleSheet != null ? styleSheet.getHref() : null;
		if (base != null && base.length() > 0) {
			try {
				return new URL(new URL(base), href).toExternalForm();
			} catch (MalformedURLException ex) {
				return href;
			}
		}
		return href;
	}

	/**
	 * Reads the imported sheet on first use.
	 */
	public CSSStyleSheet getStyleSheet() {
		if (!loaded) {
			loaded = true;
			String location = getResolvedHref();
			if (location != null && !isImportedBy(location)) {
				try {
					CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) getParser()
							.parseStyleSheet(new InputSource(location), null);
					sheet.setOwnerRule(this);
					sheet.setParentStyleSheet(styleSheet);
					importedSheet = sheet;
				} catch (IOException ex) {
					importedSheet = null;
				} catch (CSSException ex) {
					importedSheet = null;
				}
			}
		}
		return importedSheet;
	}

	private boolean isImportedBy(String location) {
		for (StyleSheet sheet = styleSheet; sheet != null; sheet = sheet
				.getParentStyleSheet()) {
			if (location.equals(sheet.getHref())) {
				return true;
			}
		}
		return false;
	}

	CSSObject getCSSObject() {
		return (CSSObject) getStyleSheet();
	}

	public void setCssText(String cssText) throws DOMException {
		CSSImportRuleImpl parsed = (CSSImportRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_IMPORT_RULE);
		href = parsed.href;
		importedSheet = null;
		loaded = false;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append("@import url(\"").append(href).append("\")");
		if (mediaList.getLength() > 0) {
			sb.append(' ').append(mediaList.getMediaText());
		}
		sb.append(';');
	}
}
