package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValue;

/**
 * A StyleFormat has a property and a value. In order for a node to be
 * affected, the style
 * property must be found with the same value (if present).
 */
public class StyleFormat extends Format {
    final StyleFormatDescriptor descriptor;
    
    // The textual property value, e.g. bold, "[Default]" for the default
    // format, or null if undefined
    String valueText;
    // 0: undefined, 1: default, 2: added
    int type = TYPE_UNDEFINED;
    
    /**
     * Constructs a StyleFormat object for the given style property with the
     * default value.
     * 
     * @param propertyName
     *            the name of the style property
     */
    public StyleFormat(String propertyName) {
        this(propertyName, "[Default]");
    }
    
    /**
     * @param inPropertyName
     *            the name of the style property
     * @param inValue
     *            the value of a style property name
     */
    public StyleFormat(String inPropertyName, String inValue) {
        this(new StyleFormatDescriptor(inPropertyName), inValue);
    }
    
    /**
     * @param inDefineAttrName
     *            the name of the defining attribute
     * @param inDefineAttrValue
     *            the value of the defining attribute
     * @param inPropertyName
     *            the name of the style property
     */
    public StyleFormat(String inDefineAttrName, String inDefineAttrValue, String inPropertyName) {
        // The defining attribute value is passed as the format value, and the defining attribute
        // name is the second descriptor argument.
        this(new StyleFormatDescriptor(inPropertyName, inDefineAttrName), inDefineAttrValue);
    }
    
    /**
     * @param descriptor
     *            the StyleFormatDescriptor containing all property values
     */
    public StyleFormat(StyleFormatDescriptor descriptor) {
        this(descriptor, "[Default]");
    }
    
    /**
     * @param descriptor
     *            the StyleFormatDescriptor containing all property values
     * @param inValue
     *            the value of a style property name
     */
    public StyleFormat(StyleFormatDescriptor descriptor, String inValue) {
        this.descriptor = descriptor;
        // Parse the inValue
        setValue(inValue, false);
    }
    
    // -------------------------------------------------------------------------
    // Inheritance
    // -------------------------------------------------------------------------
    /**
     * Returns a FormatDescriptor telling the values/behaviour of this
     * format.
     */
    @Override
    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }
    
    /**
     * Returns a FormatDescriptor telling the values/behaviour of this
     * format.
     */
    public StyleFormatDescriptor getDescriptor() {
        return descriptor;
    }
    
    // -------------------------------------------------------------------------
    // Properties
    // -------------------------------------------------------------------------
    /**
     * Returns the style property name.
     */
    public String getPropertyName() {
        return descriptor.propertyName;
    }
    
    /**
     * Returns the defining node name, or null.
     */
    @Override
    public String getNodeName() {
        return descriptor.nodeName;
    }
    
    /**
     * Returns the state of this format: 0 if undefined, 1 for the default
     * format, 2 for an added format.
     */
    @Override
    public int getType() {
        return type;
    }
    
    // -------------------------------------------------------------------------
    // Operations
    // -------------------------------------------------------------------------
    /**
     * Returns true if the given format is applied to the node
     */
    @Override
    public boolean isFormatted(Node node) {
        // Only an added format (type 2) can match a node.
        if (type == TYPE_VALID) {
            // Check node name
            if (descriptor.nodeName != null) {
                String n = DOMToolkit.getLocalName(node);
                // When the descriptor has a defining node name, a node with another local name
                // never matches.
                if (!StringToolkit.stringEquals(n, descriptor.nodeName, descriptor.ignoreCase))
                    return false;
            }
            // Check the property value
            if (descriptor.matchAnyValue)
                return descriptor.styleContext.hasStyle(node, descriptor.propertyName, valueText, true);
            else {
                // Without matchAnyValue the whole computed or inline value must equal valueText,
                // ignoring case.
                String v = descriptor.styleContext.getStyle(node, descriptor.propertyName);
                if (v != null)
                    return v.equalsIgnoreCase(valueText);
            }
        }
        return false;
    }
    
    /**
     * Applies the format by setting the property value via the value
     * text
     */
    @Override
    public void addFormat(Node node) {
        if (type == TYPE_VALID) {
            if (descriptor.matchAnyValue) {
                // This assumes matchAnyValue comes with a non-null value list; a null list throws
                // here.
                String[] l = descriptor.propertyValues;
                int l2 = l.length;
                for (int i = 0; i < l2; i++) {
                    // Other known values are removed first so the property ends up holding only
                    // this one, for example removing "italic" before adding "bold".
                    if (!l[i].equals(valueText)) {
                        // Remove the other known values
                        descriptor.styleContext.removeStyle(node, descriptor.propertyName, l[i]);
                    }
                }
                descriptor.styleContext.addStyle(node, descriptor.propertyName, valueText);
            } else
                descriptor.styleContext.setStyle(node, descriptor.propertyName, valueText);
        }
    }
    
    /**
     * Sets the format and fires an event.
     */
    @Override
    public void setValueText(String inValue) {
        setValue(inValue, true);
    }
    
    /**
     * Sets the format value
     */
    private void setValue(String inValue, boolean fire) {
        // Parse the inValue
        if (inValue == null)
            setState(TYPE_UNDEFINED, null, fire);
        else if (inValue.equals("[Default]") || inValue.length() == 0)
            setState(TYPE_EMPTY, "[Default]", fire);
        else {
            // Check if the inValue is an accepted property value
            String[] from = descriptor.propertyValues;
            // A null value list accepts any non-empty text as an added value.
            if (from != null) {
                int l = from.length;
                for (int i = 0; i < l; i++) {
                    if (StringToolkit.stringEquals(inValue, from[i], descriptor.ignoreCase)) {
                        // The caller's spelling is stored, not the listed spelling.
                        setState(TYPE_VALID, inValue, fire);
                        return;
                    }
                }
                // Ignored, use default instead
                setState(TYPE_EMPTY, "[Default]", fire);
            } else
                setState(TYPE_VALID, inValue, fire);
        }
    }
    
    /**
     * Sets the format state
     */
    private void setState(int type, String inValue, boolean fire) {
        // Equal type and value, ignoring case, leave the state unchanged and fire no event.
        if (type != this.type || !StringToolkit.objectEquals(inValue, valueText, descriptor.ignoreCase)) {
            this.type = type;
            // Ensure to set the parsed inValue
            valueText = inValue;
            if (fire)
                fireChangeEvent(new FormatChangeEvent());
        }
    }
    
    /**
     * Returns the format value as a string.
     */
    @Override
    public String getValueText() {
        return valueText;
    }
    
    /**
     * Returns a CSSValue representing the format value, or null if not
     * representing a CSS Value.
     */
    public CSSValue getCSSValue() {
        // Only an added format yields a CSS value; the default "[Default]" text is not converted.
        if (valueText != null && isValid())
            return new CSSValueImpl(valueText);
        else
            return null;
    }
    
    /**
     * Returns the state value defining the format state.
     */
    public String getPropertyValue() {
        return valueText;
    }
    
    /**
     * Returns the presentation name of the format.
     */
    @Override
    public String getPresentationName() {
        if (isValid())
            return "Added Format \"" + descriptor.propertyName + ": " + valueText + "\"";
        else if (isEmpty())
            return "Removed Format \"" + descriptor.propertyName + "\"";
        else
            // Undefined(!)
            return super.getPresentationName();
    }
    
    // -------------------------------------------------------------------------
    // Object interface
    // -------------------------------------------------------------------------
    /**
     * Returns true if the Object from equals this instance.
     */
    @Override
    public boolean equals(Object from) {
        return (from == this || (from instanceof StyleFormat && equals((StyleFormat) from)));
    }
    
    public final boolean equals(StyleFormat from) {
        if (from != this) {
            // The type is not compared; the value and descriptor are.
            if (!StringToolkit.objectEquals(valueText, from.valueText, descriptor.ignoreCase))
                return false;
            if (!SystemToolkit.objectEquals(descriptor, from.descriptor))
                return false;
        }
        return true;
    }
    
} // End of StyleFormat
