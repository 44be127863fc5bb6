package com.dallator.edf.styletemplates;

import com.dallator.css.SelectorToolkit;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.ClassConditionImpl;

import java.util.HashSet;
import java.util.Set;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleRule;

public class CSSStyleTemplateCreator
{
	public CSSStyleTemplateCreator() {}
	
    //~ Methods ////////////////////////////////////////////////////////////////
	
	/**
	 * Creates a new StyleTemplate. Returns null if any instance details prevent
	 * a valid StyleTemplate from being created.
	 * 
	 * @return new StyleTempate or null if any details are invalid.
	 */
	public StyleTemplate create(CSSStyleRule rule, Selector selector) {
		// get template name
		final String styleTemplateName = getTemplateName(rule);
		// Without a -ro-style-template property, or with a first value that is neither the
		// identifier default nor a string, the rule yields no template.
		if (styleTemplateName == null) return null;
		
		final boolean isDefaultAction = isDefaultAction(styleTemplateName);
		
		// check if priority is valid (0 means invalid)
		final short priority = getTemplatePriority(rule);
		// A priority of 0 rejects the rule unless it is the default action, which may carry no
		// priority at all.
		if (priority == 0 && !isDefaultAction) {
			return null;
		}

		// get group name:
		String groupName = getGroupName(rule);
		// A rule without its own group forms a group named after the template.
		if (groupName == null) groupName = styleTemplateName;

		// check selector:
		final TransformationSteps steps = buildSteps(selector);

		// A null result means the selector or one of its conditions cannot be expressed as steps;
		// only the default action may have an empty step list.
		if (steps == null || !isDefaultAction && !steps.hasSteps()) return null;
		
		final StyleTemplate template = new StyleTemplate(styleTemplateName, priority, groupName, steps);
		
		// Context, toggle and setter settings are applied after construction and only when
		// present, so absent properties leave the template's own defaults.
		applyRuleSettings(template, rule);
		
		return template;
	}

	private void applyRuleSettings(StyleTemplate template, CSSStyleRule rule) {
		final Set contextSet = getContextSet(rule);
		if (contextSet != null) template.setContextSet(contextSet);
				
		// Toggle and setter IDs are read from separate properties and may both be set on one
		// template.
		final String toggleId = getToggleOrSetterId(rule, true);
		if (toggleId != null) template.setToggleOrSetterId(toggleId, true);

		final String setterId = getToggleOrSetterId(rule, false);
		if (setterId != null) template.setToggleOrSetterId(setterId, false);
	}
	
	private TransformationSteps buildSteps(Selector selector)
	{
		if (selector != null) {
			final TransformationSteps steps = new TransformationSteps();
			final short type = selector.getSelectorType();
			// The selector's own type is passed along; descendant, child and sibling selectors
			// recurse with the type of their inner part.
			return collectSelectorSteps(selector, type, steps);
		}
		else {
			return null;
		}
	}
	
	// ((elementNameSpace, elementName) - simpleSelector | (selector - conditionOperator)*)
	private TransformationSteps collectSelectorSteps(Selector selector, short selectorType, TransformationSteps steps) 
	{
		if (steps != null) {
			// A conditional selector is handled first: its simple selector sets the element name,
			// then its condition adds attribute steps to the same steps object.
			if (SelectorToolkit.isConditionalSelector(selector)) {
				final ConditionalSelector conditionalSelector = (ConditionalSelector)selector;
				final Selector simpleSelector = conditionalSelector.getSimpleSelector();
				final short simpleType = simpleSelector.getSelectorType();
				final TransformationSteps conditionSteps = collectSelectorSteps(simpleSelector, simpleType, steps);
				return collectConditionSteps(conditionalSelector.getCondition(), conditionSteps);
			}
			
			else if (selectorType == Selector.SAC_ELEMENT_NODE_SELECTOR || selectorType == Selector.SAC_ANY_NODE_SELECTOR) {
				final ElementSelector elementSelector = (ElementSelector)selector;
				steps.setElementName(elementSelector.getLocalName());
				steps.setElementNameSpace(elementSelector.getNamespaceURI());
			}
			
			else if (SelectorToolkit.isDescendentSelector(selector) || SelectorToolkit.isChildSelector(selector)) {
			    final DescendantSelector descendantSelector = (DescendantSelector)selector;
			    return collectSelectorSteps(descendantSelector.getSimpleSelector(), descendantSelector.getSimpleSelector().getSelectorType(), steps);
			}
			
			else if (SelectorToolkit.isAdjacentSelector(selector)) {
				// Only the sibling's own selector contributes; the preceding-sibling part is
				// ignored.
				final SiblingSelector siblingSelector = (SiblingSelector)selector;
			    return collectSelectorSteps(siblingSelector.getSiblingSelector(), siblingSelector.getSiblingSelector().getSelectorType(), steps);
			}
		}
			
		// Any other selector type leaves the steps unchanged and is not rejected.
		return steps;
	}
	
	private TransformationSteps collectConditionSteps(Condition condition, TransformationSteps steps) {
		if (steps != null) {
			// A null returned anywhere in the tree propagates up, because each call with null
			// steps returns null unchanged.
			switch (condition.getConditionType()) {
				case Condition.SAC_AND_CONDITION :
					// An AND condition is flattened left to right, so a selector like p.a.b adds
					// the class a before b.
					final TransformationSteps localSteps = collectConditionSteps(((CombinatorCondition)condition).getFirstCondition(), steps);
					return collectConditionSteps(((CombinatorCondition)condition).getSecondCondition(), localSteps);
					
				case Condition.SAC_CLASS_CONDITION :
					// Class conditions add to the class attribute value, while attribute
					// conditions below replace it.
					steps.addAddAttributeValue("-ro-class-attribute-identifier", ((ClassConditionImpl)condition).getValue());
					break;
					
				case Condition.SAC_ATTRIBUTE_CONDITION : 
					final String value = ((AttributeCondition)condition).getValue();
					// An attribute selector without a value, as in [title], sets the attribute to
					// an empty string.
					steps.addSetAttributeValue(((AttributeCondition)condition).getLocalName(), value != null ? value : "");
					break;
					
				case Condition.SAC_LANG_CONDITION :
				// Returning null discards the whole template, not just this condition.
				case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION :
					// these conditions cannot be expressed as transformation steps
					return null;
			} 
		}
		
		return steps;
	}
	
	private String getTemplateName(CSSStyleRule rule) {
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)rule.getStyle();
		Property property = (Property)style.getPropertyDeclaration( "-ro-style-template" );
		if (property != null) {
			final CSSValueImpl propertyValue = property.getValue();
			// A list value takes its first item; the default identifier is recognised both alone
			// and as the first item followed by a priority.
			if (propertyValue.getLength() > 1) {
				final CSSValueImpl firstValue = (CSSValueImpl)propertyValue.item(0);
				if( firstValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT ) {
					// default is mapped to the reserved name that isDefaultAction tests for.
					if (firstValue.getStringValue().equals("default")) {
						return "ro-style-template-default-action";
					}
				} else if ( firstValue.isString() ) {
					return firstValue.getStringValue();
				}
			} else {
				if (propertyValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT && propertyValue.getStringValue().equals("default")) {
					return "ro-style-template-default-action";
				}
			}
		}
		return null;
	}
	
	private short getTemplatePriority(CSSStyleRule rule) {
		// The priority comes from the second value of -ro-style-template, for example "Heading"
		// "2"; a missing second value is passed to parsePriority as null.
		return StyleTemplateTools.parsePriority(getTemplateSubName(rule));
	}
	
	private String getGroupName(CSSStyleRule rule) {
		return getPropertyString(rule, "-ro-style-template-group");
	}


	/**
	 * Returns the set of context names given in the rule.
	 * 
	 * @param rule a CSS rule
	 * @return new context set or null if the rule defines no context.
	 */
	private Set getContextSet(CSSStyleRule rule) {
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)rule.getStyle();
		final Property property = (Property)style.getPropertyDeclaration("-ro-style-template-context");
		if (property != null) {
			final CSSValueImpl propertyValue = property.getValue();
			final int length = propertyValue.getLength();
			// With several values, only string items are collected and non-string items are
			// skipped; if none is a string, null is returned.
			if (length > 1) {
				Set result = null;
				for (int index = 0; index < length; index++) {
					final CSSValueImpl item = (CSSValueImpl)propertyValue.item(index);
					if (item != null && item.isString()) {
						// The set is created lazily so that a list without any string yields null
						// rather than an empty set.
						if (result == null) result = new HashSet();
						result.add(item.getStringValue());
					}
				}
				return result;
			}
			else {
				// A single non-string value also yields null, meaning no context restriction.
				if (propertyValue.isString()) {
					final Set result = new HashSet();
					result.add(propertyValue.getStringValue());
					return result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get the toggle or setter ID of a rule.
	 * 
	 * @param toggleStart if set to true, this method reads the
	 * -ro-style-template-toggle-id property of <code>rule</code>.
	 * If set to false, it reads the -ro-style-template-setter-id
	 * property of <code>rule</code>.
	 * @return the ID to use.
	 */
	private String getToggleOrSetterId(CSSStyleRule rule, boolean toggleStart) {
		if (toggleStart) {
			return getPropertyString(rule, "-ro-style-template-toggle-id");
	    }
	    else {
	    	return getPropertyString(rule, "-ro-style-template-setter-id");
	    }
	}

	/**
	 * Returns the second value of the -ro-style-template property,
	 * from which the template priority is derived.
	 */
	private String getTemplateSubName(CSSStyleRule rule) {
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)rule.getStyle();
		final Property property = (Property)style.getPropertyDeclaration("-ro-style-template");
		if (property != null) {
			final CSSValueImpl propertyValue = property.getValue();
			if (propertyValue.getLength() > 1) {
				final CSSValueImpl secondValue = (CSSValueImpl)propertyValue.item(1);
				if (secondValue != null && secondValue.isString()) {
					return secondValue.getStringValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns a style property as String value.
	 * If any errors occur, null is returned.
	 * 
	 * @param rule a CSSStyleRule
	 * @param propertyName the Name of the property to get the value for.
	 * @return property value or null if any errors occur.
	 */
	private String getPropertyString(CSSStyleRule rule, String propertyName) {
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)rule.getStyle();
		final Property property = (Property)style.getPropertyDeclaration(propertyName);
		if (property != null) {
			final CSSValueImpl propertyValue = property.getValue();
			// From a list only the first item is used; later items are ignored.
			if (propertyValue.getLength() > 1) {
				final CSSValueImpl firstValue = (CSSValueImpl)propertyValue.item(0);
				if (firstValue != null && firstValue.isString()) {
					return firstValue.getStringValue();
				}
			}
			else {
				if (propertyValue.isString()) {
					return propertyValue.getStringValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Determines if a given template name is the one of a 
	 * default action.
	 * 
	 * @param templateName the StyleTemplate name to test
	 * @return true if templateName is the default action 
	 * name and false if not.
	 */
	private boolean isDefaultAction(String templateName) {
		return templateName.equals("ro-style-template-default-action");
	}
}
