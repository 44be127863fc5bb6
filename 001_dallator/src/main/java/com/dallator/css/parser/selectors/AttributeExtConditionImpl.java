/*
 * The substring attribute conditions of CSS 3: [name^="value"] (the attribute value starts with
 * the value), [name$="value"] (ends with it) and [name*="value"] (contains it). An empty value
 * matches nothing. They report the SAC attribute condition type, since SAC has none of its own
 * for them.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.dom.Attr;

/**
 * Base of the substring attribute conditions.
 */
public abstract class AttributeExtConditionImpl extends AttributeConditionImpl implements
		AttributeCondition, Serializable {

	private static final long serialVersionUID = -5413604224893011372L;

	protected AttributeExtConditionImpl(String namespaceName, String localValue,
			String rValue) {
		super(namespaceName, localValue, rValue);
	}

	boolean matchesValue(String value, Attr attr, CSSConfiguration configuration) {
		String part = getValue();
		if (value == null || part == null || part.length() == 0
				|| value.length() < part.length()) {
			return false;
		}
		return matchesPart(value, part, isCaseSensitive(attr, configuration));
	}

	/**
	 * Compares the attribute value with the value of the condition.
	 */
	abstract boolean matchesPart(String value, String part, boolean caseSensitive);

	/**
	 * The operator of the condition, e.g. "^=".
	 */
	abstract String getOperator();

	void appendSelectorText(StringBuffer buffer) {
		buffer.append('[').append(getLocalName()).append(getOperator()).append('"')
				.append(getValue()).append("\"]");
	}

	/**
	 * <code>[name^="value"]</code>
	 */
	public static final class AttributeStartsConditionImpl extends AttributeExtConditionImpl {

		private static final long serialVersionUID = 8061587409536406446L;

		public AttributeStartsConditionImpl(String namespaceName, String localValue,
				String rValue) {
			super(namespaceName, localValue, rValue);
		}

		boolean matchesPart(String value, String part, boolean caseSensitive) {
			return value.regionMatches(!caseSensitive, 0, part, 0, part.length());
		}

		String getOperator() {
			return "^=";
		}
	}

	/**
	 * <code>[name$="value"]</code>
	 */
	public static final class AttributeEndsConditionImpl extends AttributeExtConditionImpl {

		private static final long serialVersionUID = 3930553707633582549L;

		public AttributeEndsConditionImpl(String namespaceName, String localValue,
				String rValue) {
			super(namespaceName, localValue, rValue);
		}

		boolean matchesPart(String value, String part, boolean caseSensitive) {
			return value.regionMatches(!caseSensitive, value.length() - part.length(),
					part, 0, part.length());
		}

		String getOperator() {
			return "$=";
		}
	}

	/**
	 * <code>[name*="value"]</code>
	 */
	public static final class AttributeContainsConditionImpl extends AttributeExtConditionImpl {

		private static final long serialVersionUID = -1862244549590863380L;

		public AttributeContainsConditionImpl(String namespaceName, String localValue,
				String rValue) {
			super(namespaceName, localValue, rValue);
		}

		boolean matchesPart(String value, String part, boolean caseSensitive) {
			for (int i = 0; i + part.length() <= value.length(); i++) {
				if (value.regionMatches(!caseSensitive, i, part, 0, part.length())) {
					return true;
				}
			}
			return false;
		}

		String getOperator() {
			return "*=";
		}
	}
}
