/*
 * The language condition ":lang(value)": the language of the element, declared by its own or
 * the nearest ancestor's language attribute and otherwise the default language, is the value or
 * starts with the value followed by a hyphen, compared without case ("en" covers "en-US").
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.LangCondition;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Language condition (<code>:lang(value)</code>).
 */
public final class LangConditionImpl extends ExtendedSelector implements LangCondition,
		Serializable {

	private static final long serialVersionUID = 1701599531953055387L;

	/** The namespace of the <code>xml:lang</code> attribute. */
	public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

	private final String lang;

	public LangConditionImpl(String lang) {
		this.lang = lang;
	}

	public short getConditionType() {
		return Condition.SAC_LANG_CONDITION;
	}

	public String getLang() {
		return lang;
	}

	public SpecificityImpl getSpecificity() {
		return new SpecificityImpl(SpecificityImpl.CLASS);
	}

	public boolean isAttributeSelector() {
		return true;
	}

	public boolean isContextDependentSelector() {
		return true;
	}

	/**
	 * Returns the language of an element: the language declared on the element or the nearest
	 * ancestor, or the fallback.
	 * 
	 * @param element
	 *            the element
	 * @param configuration
	 *            decides which attribute declares the language; without one the
	 *            <code>xml:lang</code> and <code>lang</code> attributes do
	 * @param fallBack
	 *            the default language
	 * @return the language
	 */
	public static String determineLanguage(Element element,
			CSSConfiguration configuration, String fallBack) {
		for (Node node = element; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node
				.getParentNode()) {
			String language = declaredLanguage((Element) node, configuration);
			if (language != null && language.length() > 0) {
				return language;
			}
		}
		return fallBack;
	}

	private static String declaredLanguage(Element element, CSSConfiguration configuration) {
		if (configuration != null) {
			return configuration.getLanguage(element, null);
		}
		String language = element.getAttributeNS(XML_NAMESPACE, "lang");
		if (language == null || language.length() == 0) {
			language = element.getAttribute("lang");
		}
		return language;
	}

	private boolean matchesLanguage(String language) {
		return language != null && lang != null
				&& BeginHyphenAttributeConditionImpl.isHyphenPrefix(lang, language, false);
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		return matchesLanguage(determineLanguage(scope, configuration, cssType));
	}

	/**
	 * A change of a language attribute flips the match of its element when the language the
	 * element gets before and after the change differ in matching.
	 */
	int changeMatchState(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		Attr attr = ModificationData.changedAttribute(event);
		if (attr == null || !isLanguageAttribute(attr, configuration)) {
			return MATCH_UNCHANGED;
		}
		Element owner = ModificationData.attributeOwnerElement(event);
		Node parent = owner.getParentNode();
		String inherited = parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? determineLanguage(
				(Element) parent, configuration, cssType)
				: cssType;
		String before = event.getPrevValue();
		String now = event.getNewValue();
		return toMatchState(matchesLanguage(before != null && before.length() > 0 ? before
				: inherited), matchesLanguage(now != null && now.length() > 0 ? now
				: inherited));
	}

	private static boolean isLanguageAttribute(Attr attr, CSSConfiguration configuration) {
		if (configuration != null) {
			return configuration.isLanguageAttribute(attr);
		}
		String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
		return "lang".equals(name) || "xml:lang".equals(name);
	}

	void appendSelectorText(StringBuffer buffer) {
		buffer.append(":lang(").append(lang).append(')');
	}
}
