/*
 * The type selector: an element name, optionally with a namespace prefix, or "*" for any element.
 * The prefix is looked up in the namespace map of the style sheet when matching. Without a prefix
 * the element may be in any namespace, unless the sheet declares a default namespace, which it
 * must then be in. Whether the name compares with case is up to the CSS configuration.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Selector of an element by name (<code>name</code>, <code>prefix|name</code>,
 * <code>*</code>).
 */
public class ElementSelectorImpl extends ExtendedSimpleSelector implements
		ElementSelector, Serializable {

	private static final long serialVersionUID = -4733217924566593208L;

	/** The key of the default namespace in a namespace map. */
	public static final String DEFAULT_NAMESPACE_KEY = "";

	/**
	 * The namespace prefix: <code>null</code> when none was given, <code>"*"</code> for any and
	 * <code>""</code> for no namespace (<code>|name</code>).
	 */
	private final String namespacePrefix;

	/**
	 * Whether the selector was not written but stands for the any-element selector in front of
	 * a condition, as in ".note".
	 */
	private final boolean implicit;

	/**
	 * @param namespacePrefix
	 *            the prefix, see above
	 * @param localName
	 *            the element name, <code>null</code> for any element
	 */
	public ElementSelectorImpl(String namespacePrefix, String localName) {
		this(namespacePrefix, localName, false);
	}

	/**
	 * @param implicit
	 *            true for an any-element selector that was not written, whose
	 *            text is then empty
	 */
	public ElementSelectorImpl(String namespacePrefix, String localName, boolean implicit) {
		super(localName != null ? localName.intern() : null, null);
		this.namespacePrefix = namespacePrefix;
		this.implicit = implicit && localName == null && namespacePrefix == null;
	}

	public short getSelectorType() {
		return Selector.SAC_ELEMENT_NODE_SELECTOR;
	}

	/**
	 * @return the namespace prefix of the selector (see the constructor)
	 */
	public String getNamespaceURI() {
		return namespacePrefix;
	}

	public SpecificityImpl getSpecificity() {
		return new SpecificityImpl(getLocalName() != null ? SpecificityImpl.ELEMENT : 0);
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		return matchesNamespace(scope.getNamespaceURI(), namespaces)
				&& matchesName(localNameOf(scope), scope, configuration);
	}

	static String localNameOf(Element element) {
		String name = element.getLocalName();
		return name != null ? name : element.getNodeName();
	}

	private boolean matchesName(String name, Element scope, CSSConfiguration configuration) {
		String localName = getLocalName();
		if (localName == null) {
			return true;
		}
		if (name == null) {
			return false;
		}
		return AttributeConditionImpl.matchString(localName, name, AttributeConditionImpl
				.isCaseSensitive(scope, configuration));
	}

	private boolean matchesNamespace(String uri, Map namespaces) {
		if ("*".equals(namespacePrefix)) {
			return true;
		}
		String required;
		if (namespacePrefix == null) {
			if (namespaces == null || !namespaces.containsKey(DEFAULT_NAMESPACE_KEY)) {
				return true;
			}
			required = (String) namespaces.get(DEFAULT_NAMESPACE_KEY);
		} else if (namespacePrefix.length() == 0) {
			required = "";
		} else {
			if (namespaces == null) {
				return false;
			}
			required = (String) namespaces.get(namespacePrefix);
			if (required == null) {
				return false;
			}
		}
		if (required == null || required.length() == 0) {
			return uri == null || uri.length() == 0;
		}
		return required.equals(uri);
	}

	/**
	 * A rename flips the match when exactly one of the old and the new name is covered.
	 */
	int matchRenamedState(ElementNameChangedEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		Element element = ModificationData.renamedElement(event);
		boolean before = matchesNamespace(event.getPrevNamespaceURI(), namespaces)
				&& matchesName(localPart(event.getPrevNodeName()), element, configuration);
		boolean now = coversNode(element, null, configuration, namespaces, cssType);
		return toMatchState(before, now);
	}

	private static String localPart(String name) {
		if (name == null) {
			return null;
		}
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	void appendSelectorText(StringBuffer buffer) {
		if (implicit) {
			return;
		}
		if (namespacePrefix != null) {
			buffer.append(namespacePrefix).append('|');
		}
		buffer.append(getLocalName() != null ? getLocalName() : "*");
	}
}
