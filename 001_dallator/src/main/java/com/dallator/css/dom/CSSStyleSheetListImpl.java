/*
 * An ordered list of style sheets, e.g. the user agent sheets or the sheets of a document. The
 * order is the cascade order: the styles of a later sheet win over those of an earlier one at
 * equal importance and specificity. Adding and removing sheets fires change events, and the
 * events of the sheets themselves reach the listeners of every list holding them.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Implementation of the DOM <code>StyleSheetList</code>.
 */
public class CSSStyleSheetListImpl extends AbstractCSSObjectList implements StyleSheetList,
		Serializable {

	private static final long serialVersionUID = -8226398580728316919L;

	private final List sheets = new ArrayList();

	public int getLength() {
		return sheets.size();
	}

	public StyleSheet item(int index) {
		return (index >= 0 && index < sheets.size()) ? (StyleSheet) sheets.get(index) : null;
	}

	public AbstractCSSNode getItem(int index) {
		StyleSheet sheet = item(index);
		return sheet instanceof AbstractCSSNode ? (AbstractCSSNode) sheet : null;
	}

	/**
	 * Appends a sheet.
	 */
	public void add(StyleSheet sheet) {
		insert(sheet, sheets.size());
	}

	/**
	 * Appends the sheets of another list.
	 */
	public void add(StyleSheetList list) {
		insert(list, sheets.size());
	}

	/**
	 * Inserts a sheet at the index; an index beyond the end appends.
	 */
	public void insert(StyleSheet sheet, int index) {
		if (sheet == null) {
			return;
		}
		sheets.add(Math.max(0, Math.min(index, sheets.size())), sheet);
		if (sheet instanceof CSSStyleSheetImpl) {
			((CSSStyleSheetImpl) sheet).addOwnerList(this);
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.STYLESHEET_ADDED,
				sheet instanceof AbstractCSSNode ? (AbstractCSSNode) sheet : null));
	}

	/**
	 * Inserts the sheets of another list at the index, keeping their order.
	 */
	public void insert(StyleSheetList list, int index) {
		if (list == null || list == this) {
			return;
		}
		int position = Math.max(0, Math.min(index, sheets.size()));
		for (int i = 0; i < list.getLength(); i++) {
			insert(list.item(i), position++);
		}
	}

	/**
	 * Removes a sheet; a sheet that is not in the list is ignored.
	 */
	public void delete(StyleSheet sheet) {
		int index = positionOf(sheet);
		if (index >= 0) {
			sheets.remove(index);
			if (sheet instanceof CSSStyleSheetImpl && positionOf(sheet) < 0) {
				((CSSStyleSheetImpl) sheet).removeOwnerList(this);
			}
			fireEvent(new StyleChangeEvent(this, StyleChangeEvent.STYLESHEET_REMOVED,
					sheet instanceof AbstractCSSNode ? (AbstractCSSNode) sheet : null));
		}
	}

	/**
	 * Removes all sheets.
	 */
	public void clear() {
		if (!sheets.isEmpty()) {
			for (int i = 0; i < sheets.size(); i++) {
				if (sheets.get(i) instanceof CSSStyleSheetImpl) {
					((CSSStyleSheetImpl) sheets.get(i)).removeOwnerList(this);
				}
			}
			sheets.clear();
			fireEvent(new StyleChangeEvent(this, StyleChangeEvent.STYLESHEET_REMOVED, null));
		}
	}

	private int positionOf(Object sheet) {
		for (int i = 0; i < sheets.size(); i++) {
			if (sheets.get(i) == sheet) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the position of the sheet in the list, or -1 if it is not in the
	 *         list
	 */
	public int indexOf(AbstractCSSNode sheet) {
		return positionOf(sheet);
	}

	public AbstractCSSNode getParent() {
		return null;
	}

	/**
	 * The sheets stay children of no list in particular, so this list reaches them by position
	 * only.
	 */
	public AbstractCSSNode getFirstChild() {
		return getItem(0);
	}

	public AbstractCSSNode getChild(int childNumber) {
		return getItem(childNumber);
	}

	public int getChildCount() {
		return sheets.size();
	}

	void appendCssText(StringBuffer sb) {
		for (int i = 0; i < sheets.size(); i++) {
			if (sheets.get(i) instanceof AbstractCSSNode) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				((AbstractCSSNode) sheets.get(i)).appendCssText(sb);
			}
		}
	}
}
