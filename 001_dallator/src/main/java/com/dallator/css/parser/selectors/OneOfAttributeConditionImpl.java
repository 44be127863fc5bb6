/*
 * The attribute condition [name~="value"]: the attribute holds a list of words separated by white
 * space, one of which must equal the value. The class condition builds on it.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;

/**
 * Attribute condition matching one word of a word list
 * (<code>[name~="value"]</code>).
 */
public class OneOfAttributeConditionImpl extends AttributeConditionImpl implements
		AttributeCondition, Serializable {

	private static final long serialVersionUID = 5166380226722633516L;

	public OneOfAttributeConditionImpl(String namespaceName, String localValue,
			String rValue) {
		super(namespaceName, localValue, rValue);
	}

	public short getConditionType() {
		return Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION;
	}

	/**
	 * Matches if one of the white space separated words of the attribute value equals the
	 * value of this condition.
	 */
	boolean matchesValue(String value, Attr attr, CSSConfiguration configuration) {
		String word = getValue();
		if (value == null || word == null || word.length() == 0) {
			return false;
		}
		return containsWord(value, word, isCaseSensitive(attr, configuration));
	}

	static boolean containsWord(String list, String word, boolean caseSensitive) {
		final int wordLength = word.length();
		final int length = list.length();
		int start = 0;
		while (start < length) {
			while (start < length && Character.isWhitespace(list.charAt(start))) {
				start++;
			}
			int end = start;
			while (end < length && !Character.isWhitespace(list.charAt(end))) {
				end++;
			}
			if (end - start == wordLength
					&& list.regionMatches(!caseSensitive, start, word, 0, wordLength)) {
				return true;
			}
			start = end;
		}
		return false;
	}

	void appendSelectorText(StringBuffer buffer) {
		buffer.append('[').append(getLocalName()).append("~=\"").append(getValue())
				.append("\"]");
	}
}
