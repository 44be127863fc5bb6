/*
 * Maps a text trait between its stored forms and StringTraitValue. Attribute text is quoted into a
 * CSS string value; CSS values are read back as plain text. A write goes to the style property or
 * to the attribute, chosen from preferStyle and which descriptors exist, and clears the other one.
 * Allowed values merge both descriptors' lists.
 */
package com.dallator.edf.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;

import java.util.ArrayList;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Handles a trait with a text value (an alternative text, a source, an alignment) of the
 * elements of one type, read from and written to an attribute or a style property.
 */
public class StringTraitHandler extends AbstractTraitHandler {

  public StringTraitHandler(XMLEditorKit kit, AttributeFormatDescriptor attrib, StyleFormatDescriptor style, short elementType) {
    super(kit, attrib, style, elementType);
  }

  public StringTraitHandler(XMLEditorKit kit, String attributeSpec, String styleSpec, short elementType) {
    super(kit, attributeSpec, styleSpec, elementType);
  }

  /**
   * An attribute value is any text: it is taken as a CSS string, not parsed.
   */
  protected CSSValueImpl getAttributeValueInternal(String value) {
    // Wraps the text in double quotes and escapes each quote and backslash, so a"b becomes "a\"b"
    // and parses back to the same text.
    StringBuffer quoted = new StringBuffer(value.length() + 2);
    quoted.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\') {
        quoted.append('\\');
      }
      quoted.append(c);
    }
    quoted.append('"');
    // If CSSValueImpl rejects the quoted text with a RuntimeException, the result is null.
    try {
      return new CSSValueImpl(quoted.toString());
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  protected AbstractTraitHandler.TraitValue createTraitValue(CSSValueImpl value) {
    // This is an identity check against the shared sentinel: an undefined CSS value gives a trait
    // value with null text.
    if (value == CSSVALUE_UNDEFINED) {
      return new StringTraitValue(null);
    }
    // CSS strings give their unquoted content ("a\"b" gives a"b). Other values, such as the
    // keyword left, give their CSS text.
    if (value.getCssValueType() == CSSPrimitiveValue.CSS_PRIMITIVE_VALUE && value.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING) {
      return new StringTraitValue(value.getStringValue());
    }
    return new StringTraitValue(value.getCssText());
  }

  public void setValue(TraitValue val) {
    // A null trait value removes both stored forms. An undefined value or a value of another trait
    // type is ignored.
    if (val == null) {
      removeStyleValue();
      removeAttributeValue();
    }
    else if (!val.isUndefined() && val instanceof StringTraitValue) {
      applyValue(((StringTraitValue) val).getValue());
    }
  }

  /**
   * Sets the value; null removes it.
   */
  public void setValue(String value) {
    applyValue(value);
  }

  private void applyValue(String value) {
    if (value == null) {
      removeStyleValue();
      removeAttributeValue();
    }
    else if (styleDescriptor != null && (preferStyle || attributeDescriptor == null)) {
      setStyleValue(value);
      removeAttributeValue();
    }
    else if (attributeDescriptor != null && (!preferStyle || styleDescriptor == null)) {
      setAttributeValue(value);
      removeStyleValue();
    }
  }

  protected void setAttributeValue(String value) {
    // The format is set on the shared formatting and performed at once, before applyValue removes
    // the other form.
    formatting.setFormat(attributeDescriptor.getFormat(value));
    performOperation();
  }

  protected void setStyleValue(String value) {
    formatting.setFormat(styleDescriptor.getFormat(value));
    performOperation();
  }

  /**
   * Returns the values the attribute and style descriptors allow, each once, or null if they
   * allow any value.
   */
  public String[] getAllowedValues() {
    // Attribute values come first, and contains keeps the first occurrence: {left,right} and
    // {right,center} give {left,right,center}.
    ArrayList values = new ArrayList();
    if (attributeDescriptor != null && attributeDescriptor.getAttributeValues() != null) {
      String[] attributeValues = attributeDescriptor.getAttributeValues();
      for (int i = 0; i < attributeValues.length; i++) {
        if (!values.contains(attributeValues[i])) {
          values.add(attributeValues[i]);
        }
      }
    }
    if (styleDescriptor != null && styleDescriptor.getPropertyValues() != null) {
      String[] styleValues = styleDescriptor.getPropertyValues();
      for (int i = 0; i < styleValues.length; i++) {
        if (!values.contains(styleValues[i])) {
          values.add(styleValues[i]);
        }
      }
    }
    // Empty lists give null too.
    return values.isEmpty() ? null : (String[]) values.toArray(new String[values.size()]);
  }

  /**
   * A null text marks the value as undefined.
   */
  public class StringTraitValue extends AbstractTraitHandler.TraitValue {

    private final String value;

    public StringTraitValue(String value) {
      this.value = value;
    }

    public boolean isUndefined() {
      return value == null;
    }

    public String getValue() {
      return value;
    }
  }
}
