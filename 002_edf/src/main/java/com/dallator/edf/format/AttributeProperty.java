/*
 * Node property for a single attribute: isFormatted checks it on a node, addFormat writes it and
 * removeFormat deletes it. A null value means any present value matches. Case handling for the
 * name and the value is set per instance, and the two-argument constructor ignores case for both.
 * Instances are immutable apart from the cached hash code.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public final class AttributeProperty extends NodeProperty {

  private final String attributeName;
  private final String attributeValue;
  private final boolean ignoreNameCase;
  private final boolean ignoreValueCase;

  private int hashCodeCache;

  public AttributeProperty(String attributeName, String attributeValue) {
    this(attributeName, attributeValue, true, true);
  }

  public AttributeProperty(String attributeName, String attributeValue, boolean ignoreNameCase, boolean ignoreValueCase) {
    super(TYPE_ATTRIBUTE);
    // A null or empty name is refused with a RuntimeException.
    if (StringToolkit.isEmpty(attributeName)) {
      throw new RuntimeException("attribute name must be specified");
    }
    this.attributeName= attributeName;
    this.attributeValue= attributeValue;
    this.ignoreNameCase= ignoreNameCase;
    this.ignoreValueCase= ignoreValueCase;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  public boolean isIgnoreNameCase() {
    return ignoreNameCase;
  }

  public boolean isIgnoreValueCase() {
    return ignoreValueCase;
  }

  @Override
  public boolean isFormatted(Node node) {
    // A missing attribute gives false. A present one gives true when no value is required, and
    // otherwise must equal the value under ignoreValueCase.
    String value= DOMToolkit.getAttribute(node, attributeName, null, ignoreNameCase);
    if (value != null) {
      if (attributeValue != null) {
        if (ignoreValueCase) {
          return value.equalsIgnoreCase(attributeValue);
        } else {
          return value.equals(attributeValue);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void addFormat(Node node) {
    DOMToolkit.setAttribute(node, attributeName, attributeValue, ignoreNameCase);
  }

  @Override
  public void removeFormat(Node node) {
    DOMToolkit.removeAttribute(node, attributeName, ignoreNameCase);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof AttributeProperty) {
      AttributeProperty attr= (AttributeProperty)obj;
      // String comparison must use same ignoreValueCase settings
      return (attr.ignoreValueCase == ignoreValueCase &&
              StringToolkit.objectEquals(attributeValue, attr.attributeValue, ignoreValueCase) &&
              attr.ignoreNameCase == ignoreNameCase &&
              StringToolkit.objectEquals(attributeName, attr.attributeName, ignoreNameCase));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Cached with 0 meaning not yet computed, so a result of 0 is stored as 1. In the value step +
    // binds tighter than ^, so the case-ignoring branch computes (result * 2011 + value hash) ^
    // 0x02.
    if (hashCodeCache == 0) {
      int result= 0;
      if (ignoreNameCase) {
        result= attributeName.toLowerCase().hashCode() ^ 0x01;
      } else {
        result= attributeName.hashCode();
      }
      if (attributeValue != null) {
        if (ignoreValueCase) {
          result= result * 2011 + attributeValue.toLowerCase().hashCode() ^ 0x02;
        } else {
          result= result * 2011 + attributeValue.hashCode();
        }
      }
      hashCodeCache= result != 0 ? result : 1;
    }
    return hashCodeCache;
  }

  @Override
  public String toString() {
    StringBuffer result= new StringBuffer();
    result.append("[attr=\"");
    result.append(attributeName);
    result.append("\",value=\"");
    result.append(attributeValue);
    result.append("\",");
    result.append(ignoreNameCase);
    result.append(",");
    result.append(ignoreValueCase);
    result.append("]");
    return result.toString();
  }
}
