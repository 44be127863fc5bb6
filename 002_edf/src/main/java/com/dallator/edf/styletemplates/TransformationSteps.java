package com.dallator.edf.styletemplates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What applying a style template does to an element, as read from the selector of its rule: the
 * element name (and namespace) it gets, attributes set to a value ([title="x"]) and values added
 * to a space separated attribute (.note adds "note" to the class attribute, named by
 * "-ro-class-attribute-identifier").
 */
public class TransformationSteps {

  /**
   * Stands for the attribute that holds the classes of an element.
   */
  public static final String CLASS_ATTRIBUTE_IDENTIFIER = "-ro-class-attribute-identifier"; //$NON-NLS-1$

  private String elementName;
  private String elementNameSpace;
  private final Map setAttributes = new LinkedHashMap();
  private final Map addedAttributeValues = new LinkedHashMap();

  public TransformationSteps() {
  }

  public void setElementName(String elementName) {
    this.elementName = elementName;
  }

  public String getElementName() {
    return elementName;
  }

  public void setElementNameSpace(String elementNameSpace) {
    this.elementNameSpace = elementNameSpace;
  }

  /**
   * Sets the attribute to the value (replacing a value set before).
   */
  public void addSetAttributeValue(String attributeName, String value) {
    setAttributes.put(attributeName, value);
  }

  /**
   * Adds the value to the space separated values of the attribute.
   */
  public void addAddAttributeValue(String attributeName, String value) {
    List values = (List) addedAttributeValues.get(attributeName);
    if (values == null) {
      values = new ArrayList();
      addedAttributeValues.put(attributeName, values);
    }
    if (!values.contains(value)) {
      values.add(value);
    }
  }

  /**
   * @return the attributes set, name to value, in the order of the selector
   */
  public Map getSetAttributes() {
    return setAttributes;
  }

  /**
   * @return the values added to attributes, name to list of values
   */
  public Map getAddedAttributeValues() {
    return addedAttributeValues;
  }

  /**
   * @return whether applying the template changes anything: an element name or an attribute
   */
  public boolean hasSteps() {
    return elementName != null || !setAttributes.isEmpty() || !addedAttributeValues.isEmpty();
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (elementNameSpace != null) {
      buffer.append('{').append(elementNameSpace).append('}');
    }
    buffer.append(elementName != null ? elementName : "*"); //$NON-NLS-1$
    buffer.append(setAttributes).append(addedAttributeValues);
    return buffer.toString();
  }
}
