/*
 * Reads and writes CSS style properties on DOM nodes through one of two contexts. InlineStyle
 * forwards each call to DOMToolkit's inline-style helpers, so it acts on the node's own style
 * declaration. ComputedStyle only reads, taking values from the computed style of a
 * CSSStyledDocument, and ignores every write. StyleFormat tests a node with hasStyle or getStyle
 * and changes it with setStyle, addStyle and removeStyle; isComputedStyleContext tells callers
 * whether those changes have any effect.
 */
package com.dallator.edf.format;

import com.dallator.xml.core.model.style.CSSStyledDocument;

import org.w3c.dom.Node;

/**
 * Encapsulates the access to the CSS styles of nodes.
 */
public interface StyleContext {

	public boolean hasStyle(Node node, String propertyName, String value, boolean ignoreCase);

	public String getStyle(Node node, String propertyName);

	public void setStyle(Node node, String propertyName, String value);

	/**
	 * StyleFormat calls this instead of setStyle when a property may hold several values, after
	 * first removing the other known values one by one with the three-argument removeStyle.
	 */
	public void addStyle(Node node, String propertyName, String value);

	public void removeStyle(Node node, String defaultPropertyName);

	public void removeStyle(Node node, String propertyName, String string);

	public void removeStyle(Node node, String propertyName, String[] values);

	/**
	 * Returns true if this styleContext is computed
	 */
	public boolean isComputedStyleContext();

	/**
	 * This InlineStyle accesses the inline styles of the nodes
	 */
	public static class InlineStyle implements StyleContext {
		@Override
		public boolean hasStyle(Node node, String propertyName, String value, boolean ignoreCase) {
			return com.dallator.util.dom.DOMToolkit.hasCSSInlinePropertyValue(node, propertyName, value, ignoreCase);
		}

		@Override
		public String getStyle(Node node, String propertyName) {
			return com.dallator.util.dom.DOMToolkit.getCSSInlinePropertyValue(node, propertyName);
		}

		@Override
		public void setStyle(Node node, String propertyName, String value) {
			com.dallator.util.dom.DOMToolkit.setCSSInlineProperty(node, propertyName, value, null);
		}

		@Override
		public void addStyle(Node node, String propertyName, String value) {
			com.dallator.util.dom.DOMToolkit.addCSSInlineProperty(node, propertyName, value);
		}

		@Override
		public void removeStyle(Node node, String propertyName) {
			com.dallator.util.dom.DOMToolkit.removeCSSInlineProperty(node, propertyName);
		}

		@Override
		public void removeStyle(Node node, String propertyName, String value) {
			com.dallator.util.dom.DOMToolkit.removeCSSInlineProperty(node, propertyName, value);
		}

		@Override
		public void removeStyle(Node node, String propertyName, String[] values) {
			com.dallator.util.dom.DOMToolkit.removeCSSInlineProperties(node, propertyName, values);
		}

		@Override
		public boolean isComputedStyleContext() {
			return false;
		}

		/**
		 * Inline styles hold no state: every inline style context is the same context, so
		 * descriptors of one property compare equal whichever instance they use.
		 */
		@Override
		public boolean equals(Object other) {
			return other instanceof InlineStyle;
		}

		/**
		 * Derived from the class alone, so every pair of InlineStyle instances that equals reports
		 * as equal also gets the same hash code.
		 */
		@Override
		public int hashCode() {
			return InlineStyle.class.hashCode();
		}
	}

	/**
	 * This ComputedStyle represents a read-only style context, that is the computed styles
	 */
	public static class ComputedStyle implements StyleContext {
		/**
		 * Stays null until setStyledDocument is called, and every read below goes through it, so
		 * the document must be set before hasStyle or getStyle is used.
		 */
		private CSSStyledDocument styledDocument;

		public ComputedStyle() {
			super();
		}

		/**
		 * Sets the styled document.
		 */
		public void setStyledDocument(CSSStyledDocument inStyledDocument) {
			this.styledDocument = inStyledDocument;
		}

		/**
		 * Returns the styled document.
		 */
		public CSSStyledDocument getStyledDocument() {
			return styledDocument;
		}

		@Override
		public boolean hasStyle(Node node, String propertyName, String value, boolean ignoreCase) {
			return com.dallator.util.css.CSSToolkit.hasStringValue(
					getStyledDocument().getComputedStyle(node).getPropertyCSSValue(propertyName), value, true);
		}

		@Override
		public String getStyle(Node node, String propertyName) {
			// An empty computed value is turned into null, so a property with no value reads the
			// same as an absent one; StyleFormat.isFormatted then returns false for it instead of
			// comparing against "".
			String result = getStyledDocument().getComputedStyle(node).getPropertyValue(propertyName);
			if (result != null && result.length() > 0)
				return result;
			else
				return null;
		}

		/**
		 * Computed styles are derived from the document and cannot be set here, so
		 * StyleFormat.addFormat leaves the node unchanged when given this context.
		 */
		@Override
		public void setStyle(Node node, String propertyName, String value) {
		}

		@Override
		public void addStyle(Node node, String propertyName, String value) {
		}

		@Override
		public void removeStyle(Node node, String propertyName) {
		}

		@Override
		public void removeStyle(Node node, String propertyName, String value) {
		}

		@Override
		public void removeStyle(Node node, String propertyName, String[] values) {
		}

		@Override
		public boolean isComputedStyleContext() {
			return true;
		}
	}

} // End of StyleContext
