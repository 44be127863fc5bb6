package com.dallator.eong.thesaurus;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Replacement;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * The thesaurus of one XML component: it is enabled once a thesaurus source is loaded, answers
 * whether the thesaurus applies to an element (the computed <code>-ro-thesaurus</code> style;
 * <code>none</code> switches it off, as <code>-ro-spellcheck</code> does for the spell checker),
 * and finds the word boundaries around a position of the component's text.
 */
public class Thesaurus {

	/**
	 * The style property that switches the thesaurus off for an element.
	 */
	public static final String THESAURUS_PROPERTY = "-ro-thesaurus";

	private final JXMLComponentExt component;
	private boolean enabled = false;
	private WordBoundaryResolver resolver = null;

	public Thesaurus(JXMLComponentExt component) {
		this.component = component;
	}

	/**
	 * Prepares the word boundaries for the component's text; called once the component shows its
	 * document.
	 */
	public void init() {
		resolver = new WordBoundaryResolver(this);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public XMLEditorKit getEditorKit() {
		return component.getEditorKit();
	}

	public ViewCharSequence getViewCharSequence() {
		return component.getViewCharSequence();
	}

	public ThesaurusMenuItemBuilder getMenuItemBuilder() {
		return new ThesaurusMenuItemBuilder(this);
	}

	/**
	 * The loaded thesaurus source, or null.
	 */
	ThesaurusProvider getProvider() {
		return component.getThesaurusHandler() != null ? component.getThesaurusHandler().getThesaurusSource() : null;
	}

	/**
	 * Replaces the selection, or else the word at the caret, by the given text as one undoable
	 * edit.
	 */
	void replaceCurrentWord(String text) {
		XMLEditorKit editorKit = getEditorKit();
		Caret caret = editorKit.getCaret();
		ViewCharSequence view = getViewCharSequence();
		int start;
		int end;
		if (caret.hasSelection()) {
			BoundaryContainer selection = caret.getSelection();
			start = view.getFirstIndexForBoundaryPoint(selection.getStartBoundaryPoint());
			end = view.getFirstIndexForBoundaryPoint(selection.getEndBoundaryPoint());
		} else {
			BoundaryPoint dot = caret.getDot();
			start = getWordBoundaryResolver().getWordStartIndex(dot);
			String word = getWordBoundaryResolver().getWordText(dot);
			end = word == null ? start : start + word.length();
		}
		if (start < 0 || end <= start) {
			return;
		}
		Replacement replacement = new Replacement(editorKit);
		replacement.setPresentationName("Replace by \"" + text + "\"");
		replacement.setRange(start, end - start);
		replacement.setNodeByString(text);
		replacement.perform();
	}

	WordBoundaryResolver getWordBoundaryResolver() {
		if (resolver == null) {
			init();
		}
		return resolver;
	}

	/**
	 * Returns the computed thesaurus setting of the element, or null if it has none.
	 */
	public String getThesaurusSetting(Element element) {
		XMLEditorKit editorKit = getEditorKit();
		if (element != null && editorKit != null && editorKit.getStyledDocument() != null) {
			CSSStyleDeclaration style = editorKit.getStyledDocument().getComputedStyle(element);
			if (style != null) {
				CSSValue value = style.getPropertyCSSValue(THESAURUS_PROPERTY);
				return value != null ? value.getCssText() : null;
			}
		}
		return null;
	}

	/**
	 * Returns the thesaurus setting of a node: that of an element, null for other nodes.
	 */
	public String getNodeThesaurusSetting(Node node) {
		return node != null && node.getNodeType() == Node.ELEMENT_NODE ? getThesaurusSetting((Element) node) : null;
	}
}
