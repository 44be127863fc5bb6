/*
 * Represents one attribute value that can be checked on a node and written to it, under the rules
 * of an AttributeFormatDescriptor. applyValue maps a given value to a state: UNDEFINED for null,
 * EMPTY holding the [Default] marker, or VALID holding the value, after checking the descriptor's
 * value list and negation. Only a VALID format matches nodes in isFormatted or writes to them in
 * addFormat. setValueText reruns the mapping and fires a change event whenever the state moves.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class AttributeFormat extends Format {

  final AttributeFormatDescriptor descriptor;

  /**
   * Holds the accepted value, the [Default] marker when EMPTY, or null when UNDEFINED.
   */
  String attributeValue;

  int formatType = TYPE_UNDEFINED;

  /**
   * Without a value, the format starts EMPTY.
   */
  public AttributeFormat(String attributeName) {
    this(attributeName, "[Default]");
  }

  public AttributeFormat(String attributeName, String value) {
    this(new AttributeFormatDescriptor(attributeName), value);
  }

  public AttributeFormat(String attributeName, String value, String nodeName) {
    this(new AttributeFormatDescriptor(nodeName, attributeName), value);
  }

  public AttributeFormat(AttributeFormatDescriptor descriptor) {
    this(descriptor, "[Default]");
  }

  public AttributeFormat(AttributeFormatDescriptor descriptor, String value) {
    this.descriptor= descriptor;
    // No change event is fired while constructing.
    applyValue(value, false);
  }

  @Override
  public FormatDescriptor getFormatDescriptor() {
    return descriptor;
  }

  public AttributeFormatDescriptor getDescriptor() {
    return descriptor;
  }

  public String getAttributeName() {
    return descriptor.attributeName;
  }

  @Override
  public String getNodeName() {
    return descriptor.nodeName;
  }

  @Override
  public int getType() {
    return formatType;
  }

  @Override
  public boolean isFormatted(Node node) {
    // When the descriptor names an element, the node's local name must match. The attribute value
    // is compared ignoring case whatever the descriptor's flags say.
    if (formatType == TYPE_VALID) {
      if (descriptor.nodeName != null) {
        String localName= DOMToolkit.getLocalName(node);
        if (!StringToolkit.stringEquals(localName, descriptor.nodeName, descriptor.ignoreNodeCase)) {
          return false;
        }
      }
      String value= DOMToolkit.getAttribute(node, descriptor.attributeName, null, descriptor.ignoreAttributeCase);
      return (value != null && value.equalsIgnoreCase(attributeValue));
    }
    return false;
  }

  @Override
  public void addFormat(Node node) {
    if (formatType == TYPE_VALID) {
      DOMToolkit.setAttribute(node, descriptor.attributeName, attributeValue, descriptor.ignoreAttributeCase);
    }
  }

  @Override
  public void setValueText(String value) {
    applyValue(value, true);
  }

  /**
   * Example with listed values {bold}, not negated: Bold matches because case is ignored and
   * becomes VALID holding Bold, while italic matches nothing and becomes EMPTY. Negation swaps
   * both outcomes, and a null list accepts any non-null value.
   */
  private void applyValue(String value, boolean fireEvent) {
    if (value == null) {
      setTypeAndValue(TYPE_UNDEFINED, null, fireEvent);
    } else if (value.equals("[Default]")) {
      setTypeAndValue(TYPE_EMPTY, "[Default]", fireEvent);
    } else {
      String[] values= descriptor.attributeValues;
      if (values != null) {
        int length= values.length;
        boolean ignoreCase= descriptor.ignoreValueCase;
        for (int i= 0; i < length; i++) {
          if (StringToolkit.stringEquals(value, values[i], ignoreCase)) {
            if (descriptor.negated) {
              setTypeAndValue(TYPE_EMPTY, "[Default]", fireEvent);
            } else {
              setTypeAndValue(TYPE_VALID, value, fireEvent);
            }
            return;
          }
        }
        if (descriptor.negated) {
          setTypeAndValue(TYPE_VALID, value, fireEvent);
        } else {
          setTypeAndValue(TYPE_EMPTY, "[Default]", fireEvent);
        }
      } else {
        // no restrictions for values
        setTypeAndValue(TYPE_VALID, value, fireEvent);
      }
    }
  }

  private void setTypeAndValue(int type, String value, boolean fireEvent) {
    // An unchanged type and value, with the value compared under ignoreValueCase, leave the state
    // alone and fire no event.
    if (type != formatType ||
        !StringToolkit.objectEquals(value, attributeValue, descriptor.ignoreValueCase)) {
      formatType= type;
      attributeValue= value;
      if (fireEvent) {
        fireChangeEvent(new FormatChangeEvent());
      }
    }
  }

  @Override
  public String getValueText() {
    return attributeValue;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  @Override
  public String getPresentationName() {
    if (isValid()) {
      return "Added Format \"" + descriptor.attributeName + ": " + attributeValue + "\"";
    }
    if (isEmpty()) {
      return "Removed Format \"" + descriptor.attributeName + "\"";
    }
    return super.getPresentationName();
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof AttributeFormat && equals((AttributeFormat)obj));
  }

  /**
   * Values are compared under this descriptor's case rule, then the descriptors must be equal.
   */
  public final boolean equals(AttributeFormat obj) {
    return obj == this ||
           (StringToolkit.objectEquals(attributeValue, obj.attributeValue, descriptor.ignoreValueCase) &&
            SystemToolkit.objectEquals(this.descriptor, obj.descriptor));
  }
}
