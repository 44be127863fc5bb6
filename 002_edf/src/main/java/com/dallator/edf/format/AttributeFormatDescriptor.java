/*
 * Describes one attribute, optionally limited to elements with a given local name, and which of
 * its values count as a valid format. Names and values are always compared ignoring case because
 * all three case flags are fixed to true. It builds AttributeFormat objects from a string or from
 * a node's attribute, tests nodes with isSameFormat and removes the attribute. A value list with
 * negated false accepts only the listed values, one with negated true accepts only unlisted ones,
 * and a null list accepts every value.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class AttributeFormatDescriptor extends FormatDescriptor {

  /**
   * Used with negation by the two-argument constructor, so only the empty string is rejected and
   * every other value is valid.
   */
  private static final String[] DEFAULT_VALUES = new String[] {""};

  final String nodeName;
  final boolean ignoreAttributeCase= true;
  final String attributeName;
  final String[] attributeValues;
  final boolean negated;
  final boolean ignoreValueCase= true;
  final boolean ignoreNodeCase= true;
  /**
   * Set in the constructor from whether a node name was given.
   */
  final int nodePropertyTypes;

  /**
   * A value of 0 means the hash code has not been computed yet.
   */
  private int hashCodeCache;

  public AttributeFormatDescriptor(String attributeName) {
    this(null, attributeName);
  }

  public AttributeFormatDescriptor(String nodeName, String attributeName) {
    this(nodeName, attributeName, DEFAULT_VALUES, true);
  }

  public AttributeFormatDescriptor(String nodeName, String attributeName, String[] attributeValues) {
    this(nodeName, attributeName, attributeValues, false);
  }

  public AttributeFormatDescriptor(String nodeName, String attributeName, String[] attributeValues, boolean negated) {
    // A null or empty attribute name is refused.
    if (StringToolkit.isEmpty(attributeName)) {
      throw new IllegalArgumentException("attribute name must be specified");
    }
    this.nodeName= nodeName;
    this.attributeName= attributeName;
    if (attributeValues != null) {
      // The caller's array is cloned, so later changes to it do not alter this descriptor.
      this.attributeValues= attributeValues.clone();
    } else {
      this.attributeValues= null;
    }
    this.negated= negated;
    if (nodeName != null) {
      nodePropertyTypes= 3;
    } else {
      nodePropertyTypes= NodeProperty.TYPE_ATTRIBUTE;
    }
  }

  public String getNodeName() {
    return nodeName;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String[] getAttributeValues() {
    return attributeValues;
  }

  /**
   * Null gives the UNDEFINED format, a rejected value gives an EMPTY format holding [Default], and
   * an accepted value gives a VALID format holding the value as passed.
   */
  public AttributeFormat getAttributeFormat(String value) {
    if (value == null) {
      return (AttributeFormat)getUndefinedFormat();
    } else if (attributeValues != null) {
      int length= attributeValues.length;
      for (int i= 0; i < length; i++) {
        if (StringToolkit.stringEquals(value, attributeValues[i], ignoreValueCase)) {
          if (negated) {
            return (AttributeFormat)getEmptyFormat();
          }
          return new AttributeFormat(this, value);
        }
      }
      if (negated) {
        return new AttributeFormat(this, value);
      }
      return (AttributeFormat)getEmptyFormat();
    } else {
      return new AttributeFormat(this, value);
    }
  }

  @Override
  public int getNodePropertyTypes() {
    return nodePropertyTypes;
  }

  @Override
  public Format getEmptyFormat() {
    // Returns a new EMPTY instance on every call.
    return new AttributeFormat(this);
  }

  @Override
  public Format getUndefinedFormat() {
    return new AttributeFormat(this, null);
  }

  @Override
  public Format getFormat(Node node) {
    // Unlike getAttributeFormat, a node without the attribute or with a non-matching element name
    // gives the EMPTY format, never UNDEFINED.
    if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, ignoreNodeCase)) {
      String value= DOMToolkit.getAttribute(node, attributeName, null, ignoreAttributeCase);
      if (value != null) {
        if (attributeValues == null) {
          return new AttributeFormat(this, value);
        } else {
          int length= attributeValues.length;
          boolean ignoreCase= ignoreValueCase;
          for (int i= 0; i < length; i++) {
            if (StringToolkit.stringEquals(value, attributeValues[i], ignoreCase)) {
              if (negated) {
                return getEmptyFormat();
              }
              return new AttributeFormat(this, value);
            }
          }
          if (negated) {
            return new AttributeFormat(this, value);
          }
        }
      }
    }
    return getEmptyFormat();
  }

  @Override
  public Format getFormat(String value) {
    return getAttributeFormat(value);
  }

  @Override
  public boolean isSameFormat(Node node) {
    // Example with the default negated list {""}: an empty attribute value gives false, the value
    // x gives true, and a missing attribute gives false.
    if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, ignoreNodeCase)) {
      String value= DOMToolkit.getAttribute(node, attributeName, null, ignoreAttributeCase);
      if (value != null) {
        if (attributeValues == null) {
          return true;
        } else {
          int length= attributeValues.length;
          boolean ignoreCase= ignoreValueCase;
          for (int i= 0; i < length; i++) {
            if (StringToolkit.stringEquals(value, attributeValues[i], ignoreCase)) {
              return !negated;
            }
          }
          return negated;
        }
      }
    }
    return false;
  }

  @Override
  public void removeFormat(Node node) {
    DOMToolkit.removeAttribute(node, attributeName, ignoreAttributeCase);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof AttributeFormatDescriptor) {
      AttributeFormatDescriptor format= (AttributeFormatDescriptor)obj;
      // All flags are compared first, so names and values are compared under the same case rules
      // on both sides.
      return (format.ignoreAttributeCase == ignoreAttributeCase &&
              format.ignoreValueCase == ignoreValueCase &&
              format.ignoreNodeCase == ignoreNodeCase &&
              format.negated == negated &&
              StringToolkit.objectEquals(attributeName, format.attributeName, ignoreAttributeCase) &&
              StringToolkit.objectEquals(nodeName, format.nodeName, ignoreNodeCase) &&
              StringToolkit.arrayEquals(attributeValues, format.attributeValues, ignoreValueCase));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Names and values are lowercased when their case is ignored, which keeps the hash in line
    // with the case-insensitive equals. Values are folded in with factor 31, while the node name
    // and each flag mask are folded in by XOR. A result of 0 is stored as 1.
    if (hashCodeCache == 0) {
      int result;
      if (ignoreAttributeCase) {
        result= attributeName.toLowerCase().hashCode();
      } else {
        result= attributeName.hashCode();
      }
      if (attributeValues != null) {
        if (ignoreValueCase) {
          for (int i= 0; i < attributeValues.length; i++) {
            result= result * 31 + attributeValues[i].toLowerCase().hashCode();
          }
        } else {
          for (int i= 0; i < attributeValues.length; i++) {
            result= result * 31 + attributeValues[i].hashCode();
          }
        }
      }
      if (nodeName != null) {
        if (ignoreNodeCase) {
          result= result ^ nodeName.toLowerCase().hashCode();
        } else {
          result= result ^ nodeName.hashCode();
        }
      }
      result= result ^ (ignoreAttributeCase ? 0xFF : 0x00);
      result= result ^ (ignoreValueCase ? 0xFF00 : 0x00);
      result= result ^ (ignoreNodeCase ? 0xFF0000 : 0x00);
      result= result ^ (negated ? 0xFF000000 : 0x00);
      hashCodeCache= result != 0 ? result : 1; // 0 marks a hash code not yet computed
    }
    return hashCodeCache;
  }

  @Override
  public String toString() {
    // Example: node span, attribute class and values a and b give the simple class name followed
    // by [nodeName=span,attributeName=class,attributeValues=[a,b]]. A null list prints null inside
    // the brackets.
    StringBuffer result= new StringBuffer();
    result.append(SystemToolkit.getSimpleClassName(getClass()));
    result.append("[");
    if (nodeName != null) {
      result.append("nodeName=");
      result.append(nodeName);
      result.append(",");
    }
    result.append("attributeName=");
    result.append(attributeName);
    result.append(",");
    result.append("attributeValues=[");
    if (attributeValues != null) {
      int length= attributeValues.length;
      if (length > 0) {
        result.append(attributeValues[0]);
        for (int i= 1; i < length; i++) {
          result.append(",");
          result.append(attributeValues[i]);
        }
      }
    } else {
      result.append("null");
    }
    result.append("]]");
    return result.toString();
  }
}
