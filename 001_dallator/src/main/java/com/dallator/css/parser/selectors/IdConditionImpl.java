/*
 * The id condition "#value": some attribute of the element that the CSS configuration declares
 * an id attribute (the "id" attribute without a configuration) has exactly the value.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.events.MutationEvent;

/**
 * Id condition (<code>#value</code>).
 */
public final class IdConditionImpl extends ExtendedSelector implements
		AttributeCondition, Serializable {

	private static final long serialVersionUID = -4337291098385939085L;

	/** The attribute name used when there is no configuration. */
	public static final String DEFAULT_ID_ATTRIBUTE_NAME = "id";

	private final String value;

	public IdConditionImpl(String value) {
		this.value = value;
	}

	public short getConditionType() {
		return Condition.SAC_ID_CONDITION;
	}

	public String getNamespaceURI() {
		return null;
	}

	public String getLocalName() {
		return DEFAULT_ID_ATTRIBUTE_NAME;
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return value;
	}

	public SpecificityImpl getSpecificity() {
		return new SpecificityImpl(SpecificityImpl.ID);
	}

	public boolean isAttributeSelector() {
		return true;
	}

	/**
	 * With a configuration, it alone decides which attributes are ids; without one, only an
	 * attribute whose local name, or whose name when it has no local name, is "id" counts.
	 */
	private static boolean isIdAttribute(Attr attr, CSSConfiguration configuration) {
		if (configuration != null) {
			return configuration.isIdAttribute(attr);
		}
		String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
		return DEFAULT_ID_ATTRIBUTE_NAME.equals(name);
	}

	/**
	 * A missing attribute value or a null condition value never matches, so an id that is absent
	 * before or after a change counts as no match; the configuration decides whether case matters.
	 */
	private boolean matchesValue(String attributeValue, Attr attr,
			CSSConfiguration configuration) {
		return attributeValue != null
				&& value != null
				&& AttributeConditionImpl.matchString(value, attributeValue,
						AttributeConditionImpl.isCaseSensitive(attr, configuration));
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		if (scope.hasAttributes()) {
			NamedNodeMap map = scope.getAttributes();
			// Under a configuration more than one attribute may be an id, so every attribute is
			// checked and the first id attribute holding the value is enough.
			for (int n = map.getLength() - 1; n >= 0; --n) {
				Attr attr = (Attr) map.item(n);
				if (isIdAttribute(attr, configuration)
						&& matchesValue(attr.getValue(), attr, configuration)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the changed attribute is judged, by its value before and after the event.
	 */
	int changeMatchState(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		Attr attr = ModificationData.changedAttribute(event);
		if (attr != null && isIdAttribute(attr, configuration)) {
			// For "#b", changing an id from "a" to "b" gives before false and now true, so
			// MATCH_ADDED; changing it back from "b" to "a" gives MATCH_REMOVED.
			return toMatchState(matchesValue(event.getPrevValue(), attr, configuration),
					matchesValue(event.getNewValue(), attr, configuration));
		}
		return MATCH_UNCHANGED;
	}

	void appendSelectorText(StringBuffer buffer) {
		buffer.append('#').append(value);
	}
}
