/*
 * Holds one identifier chosen from a GenericFormatDescriptor and applies the matching property
 * tuple to DOM nodes. Setting the value text resolves it through the descriptor's identifier
 * index, records a type of undefined, empty or valid, and fires a change event only when type or
 * text really change. addFormat first strips the descriptor's other tuples from a node and then
 * adds the active tuple, so switching between identifiers replaces the old format.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

public class GenericFormat extends Format {

    final GenericFormatDescriptor descriptor;
    String valueText;
    NodePropertyTuple propertyTuple;
    int type = TYPE_UNDEFINED;

    public GenericFormat(GenericFormatDescriptor descriptor) {
        this(descriptor, "[Default]");
    }

    public GenericFormat(GenericFormatDescriptor descriptor,
                            String identifier) {
        this.descriptor = descriptor;
        // No event is fired while constructing. The object starts undefined with null text, so
        // passing a null identifier hits the early return in applyState and leaves that state as
        // it is.
        parseValue(identifier, false);
    }

    public GenericFormatDescriptor getDescriptor() {
        return descriptor;
    }

    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }

    public String getNodeName() {
        if (propertyTuple != null) {
            NameProperty nameProperty = propertyTuple.getNameProperty();
            if (nameProperty != null) {
                return nameProperty.getName();
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public boolean isFormatted(Node node) {
        if (propertyTuple != null && propertyTuple.isFormatted(node)) {
            return true;
        }
        return false;
    }


    public void addFormat(Node node) {
        // Empty and undefined formats have no tuple, so addFormat then leaves the node untouched,
        // without even removing other tuples.
        if (propertyTuple == null) {
            return;
        }
        // Remove all entries from other tuples
        NodePropertyTuple[] tuples = descriptor.tuples;
        NodePropertyTuple tp;
        for (int i = 0, length = tuples.length; i < length; i++) {
            tp = tuples[i];
            if (tp != propertyTuple) {
                tp.removeFormat(node);
            }
        }
        // Add format(s) for active tuple
        propertyTuple.addFormat(node);
    }

    public void setValueText(String identifier) {
        parseValue(identifier, true);
    }

    // Type 0 = undefined, 1 = empty, 2 = regular
    private void parseValue(String identifier, boolean fireEvent) {
        if (identifier == null) {
            applyState(TYPE_UNDEFINED, null, -1, fireEvent);
        } else if (identifier.equals("[Default]") ||
                   identifier.length() == 0) {
            applyState(TYPE_EMPTY, "[Default]", -1, fireEvent);
        } else {
            Object index = descriptor.identifierIndex.get(identifier);
            if (index != null) {
                applyState(TYPE_VALID, identifier, ((Integer)index).intValue(), fireEvent);
            } else {
                // An unknown identifier falls back to empty rather than undefined; for example
                // "foo", absent from the index, becomes TYPE_EMPTY with "[Default]".
                applyState(TYPE_EMPTY, "[Default]", -1, fireEvent);
            }
        }
    }

    private void applyState(int type, String identifier, int propertyTupleIndex, boolean fireEvent) {
        // Returning here when nothing differs is what keeps repeated calls with the same text from
        // firing duplicate change events.
        if (type == this.type && StringToolkit.objectEquals(identifier, valueText, false)) {
            return;
        }
        // Set new state
        this.type = type;
        valueText = identifier;
        // Set new attribute type if applicable
        if (propertyTupleIndex != -1) {
            // The index was stored against the descriptor's sorted tuples array, so it addresses
            // that same array here.
            this.propertyTuple = descriptor.tuples[propertyTupleIndex];
        } else {
            this.propertyTuple = null;
        }
        // Fire change event
        if (fireEvent) {
            FormatChangeEvent e = new FormatChangeEvent();
            fireChangeEvent(e);
        }
    }

    public String getValueText() {
        return valueText;
    }

    public boolean equals(Object o) {
        return (o == this ||
                    o instanceof GenericFormat && equals((GenericFormat)o));
    }

    public final boolean equals(GenericFormat format) {
        // Equality uses only the value text and the descriptor, since the type and the active
        // tuple both follow from those two.
        return (format == this ||
                    SystemToolkit.objectEquals(valueText, format.valueText) &&
                    SystemToolkit.objectEquals(descriptor, format.descriptor));
    }

}
