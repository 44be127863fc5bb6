/*
 * Represents the choice of an element name, checked against a NameFormatDescriptor's optional list
 * of allowed names. Value text resolves to undefined for null, to empty for "" or "[Default]" or a
 * name outside the list, and otherwise to valid with the given name. A node is formatted when the
 * format is valid and the node's local name matches, ignoring case as the descriptor says. The
 * presentation name describes a valid format as added and an empty one as removed.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NameFormat extends Format {

    final NameFormatDescriptor descriptor;
    String nodeName;
    int type = TYPE_UNDEFINED;

    public NameFormat(NameFormat descriptor) {
        this(descriptor, "[Default]");
    }

    public NameFormat(NameFormat descriptor, String name) {
        // Descriptor, name and type are copied from the given format first, so applying a name
        // equal to the copied one returns early and keeps that state.
        this.descriptor = descriptor.descriptor;
        nodeName = descriptor.nodeName;
        type = descriptor.type;
        applyValueText(name, false);
    }

    public NameFormat(String nodeName) {
        this(nodeName, "[Default]");
    }

    public NameFormat(String nodeName, String name) {
        descriptor = new NameFormatDescriptor(nodeName);
        applyValueText(name, false);
    }

    public NameFormat(String[] nodeNameList) {
        this(nodeNameList, "[Default]");
    }

    public NameFormat(String[] nodeNameList, String name) {
        descriptor = new NameFormatDescriptor(nodeNameList);
        applyValueText(name, false);
    }

    public NameFormat(NameFormatDescriptor descriptor) {
        this(descriptor, "[Default]");
    }

    public NameFormat(NameFormatDescriptor descriptor, String name) {
        this.descriptor = descriptor;
        applyValueText(name, false);
    }

    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }

    public NameFormatDescriptor getDescriptor() {
        return descriptor;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getType() {
        return type;
    }

    /**
     * Only a valid format matches a node; empty and undefined formats match none.
     */
    public boolean isFormatted(Node node) {
        return (type == TYPE_VALID &&
                StringToolkit.stringEquals(DOMToolkit.getLocalName(node),
                                nodeName,
                                descriptor.ignoreCase));
    }

    public void addFormat(Node node) {
    }

    public void setValueText(String name) {
        applyValueText(name, true);
    }

    // Type 0 = undefined, 1 = empty, 2 = regular
    private void applyValueText(String name, boolean fireEvent) {
        if (name == null) {
            applyState(TYPE_UNDEFINED, null, fireEvent);
        } else if (name.equals("[Default]") || name.length() == 0) {
            applyState(TYPE_EMPTY, "[Default]", fireEvent);
        } else {
            String[] list = descriptor.nodeNameList;
            if (list != null) {
                int count = list.length;
                final boolean ignoreCase = descriptor.ignoreCase;
                for (int i = 0; i < count; i++) {
                    // A match keeps the caller's spelling, so with case ignored "DIV" against a
                    // listed "div" stores "DIV".
                    if (StringToolkit.stringEquals(name, list[i], ignoreCase)) {
                        applyState(TYPE_VALID, name, fireEvent);
                        return;
                    }
                }
                applyState(TYPE_EMPTY, "[Default]", fireEvent);
            } else {
                // A null list puts no limit on names, so any non-empty text other than "[Default]"
                // is valid.
                applyState(TYPE_VALID, name, fireEvent);
            }
        }
    }

    private void applyState(int type, String nodeName, boolean fireEvent) {
        // Names are compared with the descriptor's case rule, so changing only the case of a name
        // fires no event and keeps the old spelling.
        if (type == this.type
                && StringToolkit.objectEquals(nodeName,
                                    this.nodeName,
                                    descriptor.ignoreCase)) {
            return;
        }
        // Set new state
        this.type = type;
        this.nodeName = nodeName;
        // Fire change event
        if (fireEvent) {
            FormatChangeEvent e = new FormatChangeEvent();
            fireChangeEvent(e);
        }
    }

    public String getValueText() {
        return nodeName;
    }

    public String getPresentationName() {
        if (isValid()) {
            // A valid format with name "p" gives Added Format "p", and an empty format gives
            // Removed Format followed by the display name.
            return describeWithName("Added Format");
        } else if (isEmpty()) {
            return describeWithName("Removed Format");
        } else {
            return super.getPresentationName();
        }
    }

    private String describeWithName(String prefix) {
        String name = getDisplayName();
        if (StringToolkit.hasContent(name)) {
            StringBuffer presentationName = new StringBuffer(prefix);
            presentationName.append(" \"");
            presentationName.append(name);
            presentationName.append("\"");

            return presentationName.toString();
        } else {
            return prefix;
        }
    }

    private String getDisplayName() {
        // Check for single value descriptor
        String[] list = descriptor.nodeNameList;
        // A one-entry list names the format even when it is empty, so an empty format over the
        // list {"b"} still shows "b".
        if (list != null && list.length == 1) {
            return list[0];
        } else if (nodeName != null) {
            return nodeName;
        }
        return null;
    }

    public boolean equals(Object o) {
        return (o == this ||
                    o instanceof NameFormat && equals((NameFormat)o));
    }

    public final boolean equals(NameFormat format) {
        return (format == this ||
                    StringToolkit.objectEquals(nodeName,
                                    format.nodeName,
                                    descriptor.ignoreCase) &&
                    SystemToolkit.objectEquals(descriptor, format.descriptor));
    }

}
