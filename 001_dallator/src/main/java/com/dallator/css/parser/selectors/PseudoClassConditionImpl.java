/*
 * A pseudo-class or pseudo-element condition ":name". The structural pseudo-classes
 * (first-child, last-child, only-child, empty, root) are checked against the document, with an
 * inserted or removed node counted as absent when an event is given. All other names are dynamic
 * states (link, hover, ...) or pseudo-elements (before, after, ...): they cover every element and
 * are instead carried in the selector's pseudo-class combination, which must fit the combination
 * a style is asked for. White space only text counts as no content, for :empty and for the
 * content state of character data.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Pseudo-class condition (<code>:name</code>).
 */
public final class PseudoClassConditionImpl extends ExtendedSelector implements
		AttributeCondition, Serializable {

	private static final long serialVersionUID = -2400312914106917400L;

	/** The content state of text without any character but white space. */
	public static final int NO_CONTENT = 0;

	/** The content state of text with a character other than white space. */
	public static final int HAS_CONTENT = 1;

	private static final String FIRST_CHILD = "first-child";

	private static final String LAST_CHILD = "last-child";

	private static final String ONLY_CHILD = "only-child";

	private static final String EMPTY = "empty";

	private static final String ROOT = "root";

	private final String value;

	/**
	 * Creates a condition whose name is compared without case.
	 */
	public PseudoClassConditionImpl(String value) {
		this(value, false);
	}

	/**
	 * @param value
	 *            the name of the pseudo-class
	 * @param caseSensitive
	 *            whether the name keeps its case
	 */
	public PseudoClassConditionImpl(String value, boolean caseSensitive) {
		String name = value;
		while (name.startsWith(":")) {
			name = name.substring(1);
		}
		this.value = caseSensitive ? name : name.toLowerCase();
	}

	public short getConditionType() {
		return Condition.SAC_PSEUDO_CLASS_CONDITION;
	}

	public String getNamespaceURI() {
		return null;
	}

	public String getLocalName() {
		return null;
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Whether the condition is checked against the document.
	 */
	public boolean isStructural() {
		return FIRST_CHILD.equals(value) || LAST_CHILD.equals(value)
				|| ONLY_CHILD.equals(value) || EMPTY.equals(value) || ROOT.equals(value);
	}

	/**
	 * The combination of a dynamic pseudo-class or pseudo-element, <code>null</code> for a
	 * structural pseudo-class.
	 */
	public PseudoClassCombination getPseudoClass() {
		return isStructural() ? null : new PseudoClassCombination(value);
	}

	public SpecificityImpl getSpecificity() {
		return new SpecificityImpl(PseudoClassCombination.isPseudoElement(value) ? SpecificityImpl.ELEMENT
				: SpecificityImpl.CLASS);
	}

	public boolean isContextDependentSelector() {
		return isStructural();
	}

	public boolean isCharacterDataDependentSelector() {
		return EMPTY.equals(value);
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		if (FIRST_CHILD.equals(value)) {
			return hasParentElement(removal, scope)
					&& ModificationData.previousElementSibling(removal, scope) == null;
		}
		if (LAST_CHILD.equals(value)) {
			return hasParentElement(removal, scope)
					&& ModificationData.nextElementSibling(removal, scope) == null;
		}
		if (ONLY_CHILD.equals(value)) {
			return hasParentElement(removal, scope)
					&& ModificationData.previousElementSibling(removal, scope) == null
					&& ModificationData.nextElementSibling(removal, scope) == null;
		}
		if (EMPTY.equals(value)) {
			return isEmpty(removal, scope);
		}
		if (ROOT.equals(value)) {
			Node parent = ModificationData.getParentNode(removal, scope);
			return parent != null && parent.getNodeType() == Node.DOCUMENT_NODE;
		}
		return true;
	}

	private static boolean hasParentElement(MutationEvent removal, Element scope) {
		Node parent = ModificationData.getParentNode(removal, scope);
		return parent != null && parent.getNodeType() == Node.ELEMENT_NODE;
	}

	private static boolean isEmpty(MutationEvent removal, Element scope) {
		for (Node child = scope.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (ModificationData.isAbsent(removal, child)) {
				continue;
			}
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				return false;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				if (!isEmptyWhiteSpace(child)) {
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Whether a node is a text node with nothing but white space.
	 */
	public static boolean isEmptyWhiteSpace(Node node) {
		if (node == null
				|| (node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.CDATA_SECTION_NODE)) {
			return false;
		}
		return pseudoClassContentState(node.getNodeValue()) == NO_CONTENT;
	}

	/**
	 * The content state of a text: {@link #NO_CONTENT} for no text or white space only,
	 * {@link #HAS_CONTENT} otherwise.
	 */
	public static int pseudoClassContentState(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (!Character.isWhitespace(text.charAt(i))) {
					return HAS_CONTENT;
				}
			}
		}
		return NO_CONTENT;
	}

	void appendSelectorText(StringBuffer buffer) {
		buffer.append(':').append(value);
	}
}
