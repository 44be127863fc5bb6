package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Node-based Format for representing a (editor-level) node type of the format.
 */
public class NodeFormat extends Format {
	final NodeFormatDescriptor descriptor;

	// The node name on a specific node
	String nodeName;
	// 0: undefined, 1: default, 2: added
	int type = TYPE_UNDEFINED;

	public NodeFormat(NodeFormat source) {
		this(source, "[Default]");
	}

	/**
	 * Constructs a NodeFormat object based the given format descriptor and format value.
	 * 
	 * @param source
	 *            the NodeFormat object providing the format descriptor
	 * @param inValue
	 *            the value of a format type
	 */
	public NodeFormat(NodeFormat source, String inValue) {
		// The descriptor is shared with the source, not copied, so both formats compare equal on
		// it and accept the same node names.
		this.descriptor = source.descriptor;
		// Copy format state
		this.nodeName = source.nodeName;
		// State is copied before setState so the comparison there starts from the source's state,
		// though with fire false no event results either way.
		this.type = source.type;
		// Set the desired value
		setState(inValue, false);
	}

	/**
	 * Constructs a NodeFormat object based on the given node names. The initial format value will be the default
	 * value.
	 * 
	 * @param nodeNameText
	 *            a space separated list of node names
	 */
	public NodeFormat(String nodeNameText) {
		this(nodeNameText, "[Default]");
	}

	/**
	 * Constructs a NodeFormat object based on the given node names and format value.
	 * 
	 * @param nodeNameText
	 *            is a String describing the node type, e.g 'p' or 'leaf'
	 * @param inValue
	 *            the node name
	 */
	public NodeFormat(String nodeNameText, String inValue) {
		// The text is split on spaces, so "p div" yields two allowed node names.
		descriptor = new NodeFormatDescriptor(nodeNameText);
		// Set state
		setState(inValue, false);
	}

	/**
	 * Constructs a NodeFormat object based on the given node names.
	 * 
	 * @param nodeNameList
	 *            the list of node names
	 */
	public NodeFormat(String[] nodeNameList) {
		this(nodeNameList, "[Default]");
	}

	/**
	 * Constructs a NodeFormat object based on the given node names and format value. The format value is set as
	 * initial value, without firing a change event.
	 * 
	 * @param nodeNameList
	 *            the list of node names
	 * @param inValue
	 *            the value of a format type
	 */
	public NodeFormat(String[] nodeNameList, String inValue) {
		descriptor = new NodeFormatDescriptor(nodeNameList);
		// Set state
		setState(inValue, false);
	}

	/**
	 * Constructs a NodeFormat object based the given format descriptor. The initial format value will be the default
	 * value.
	 * 
	 * @param descriptor
	 *            the FormatDescriptor providing all node names
	 */
	public NodeFormat(NodeFormatDescriptor descriptor) {
		this(descriptor, "[Default]");
	}

	/**
	 * Constructs a NodeFormat object based the given format descriptor and format value. The format value is set as
	 * initial value, without firing a change event.
	 * 
	 * @param descriptor
	 *            the FormatDescriptor providing all node names
	 * @param inValue
	 *            the value of a format type
	 */
	public NodeFormat(NodeFormatDescriptor descriptor, String inValue) {
		this.descriptor = descriptor;
		// No change event is fired during construction because no listener can be registered yet.
		setState(inValue, false);
	}

	// -------------------------------------------------------------------------
	// Inheritance
	// -------------------------------------------------------------------------
	/**
	 * Returns a FormatDescriptor telling the values/behaviour of this format.
	 */
	@Override
	public FormatDescriptor getFormatDescriptor() {
		return descriptor;
	}

	/**
	 * Returns a FormatDescriptor telling the values/behaviour of this format.
	 */
	public NodeFormatDescriptor getDescriptor() {
		return descriptor;
	}

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------
	/**
	 * Return the node name this format represents.
	 */
	@Override
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Returns the state of this format: <BR>
	 * <CODE>0</CODE> if this format is undefined <BR>
	 * <CODE>1</CODE> if this format is the default (empty) format <BR>
	 * <CODE>2</CODE> if this format is added.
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
		// Only an added format (type 2) matches a node; the default and undefined states never do.
		if (type == TYPE_VALID) {
			String nn = DOMToolkit.getLocalName(node);
			// Matching ignores case because the descriptor's ignoreCase is always true.
			if (StringToolkit.stringEquals(nn, nodeName, descriptor.ignoreCase))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing; the node name is not changed by this format.
	 */
	@Override
	public void addFormat(Node node) {
		// Not used
	}

	/**
	 * Sets the node name, if one of the known/allowed node names, and fires a change event.
	 */
	@Override
	public void setValueText(String inValue) {
		// Unlike the constructors, this path fires a change event, but only if the type or name
		// actually changed.
		setState(inValue, true);
	}

	/**
	 * Sets the format state
	 */
	private void setState(String inValue, boolean fire) {
		// Parse the inValue
		if (inValue == null)
			setState(TYPE_UNDEFINED, null, fire);
		else if (inValue.equals("[Default]") || inValue.length() == 0)
			setState(TYPE_EMPTY, "[Default]", fire);
		else {
			// Check if the inValue is an accepted node name
			String[] nns = descriptor.nodeNames;
			// A null name list means any non-empty value is accepted as an added node name.
			if (nns != null) {
				int l = nns.length;
				for (int i = 0; i < l; i++) {
					if (StringToolkit.stringEquals(inValue, nns[i], descriptor.ignoreCase)) {
						// The caller's spelling is stored, not the listed one, so "P" stays "P"
						// even when the list holds "p".
						setState(TYPE_VALID, inValue, fire);
						return;
					}
				}
				// Ignored, use default instead
				setState(TYPE_EMPTY, "[Default]", fire);
			} else {
				// Use this inValue too - no control given
				setState(TYPE_VALID, inValue, fire);
			}
		}
	}

	/**
	 * Sets the format state
	 */
	private void setState(int type, String nodeName, boolean fire) {
		// Both type and name are compared so that reassigning an equal value fires no event; names
		// differing only in case also count as equal.
		if (type != this.type || !StringToolkit.objectEquals(nodeName, this.nodeName, descriptor.ignoreCase)) {
			this.type = type;
			this.nodeName = nodeName;
			if (fire)
				fireChangeEvent(new FormatChangeEvent());
		}
	}

	/**
	 * Returns the format value as a string.
	 */
	@Override
	public String getValueText() {
		return nodeName;
	}

	/**
	 * Returns the presentation name of the format.
	 */
	@Override
	public String getPresentationName() {
		// An added format is described as added and a default one as removed; the undefined state
		// falls back to the superclass.
		if (isValid())
			return describeFormat("Added Format");
		else if (isEmpty())
			return describeFormat("Removed Format");
		else
			return super.getPresentationName();
	}

	/**
	 * Returns a String describing/representing this NodeFormat. Returns the given prefix and one node name, if present.
	 */
	private String describeFormat(String prefix) {
		String rpl = getSingleName();
		// With no usable name, only the prefix is returned, for example "Removed Format".
		if (StringToolkit.hasContent(rpl)) {
			StringBuffer sb = new StringBuffer(prefix);
			sb.append(" \"");
			sb.append(rpl);
			sb.append("\"");
			return sb.toString();
		}
		return prefix;
	}

	/**
	 * Returns the format description.
	 */
	private String getSingleName() {
		// Show at least a single replacement
		String[] repl = descriptor.nodeNames;
		// A descriptor with exactly one allowed name shows that name even in the default state,
		// where nodeName is "[Default]".
		if (repl != null && repl.length == 1)
			return repl[0];
		else if (nodeName != null)
			return nodeName;
		return null;
	}

	// -------------------------------------------------------------------------
	// Object interface
	// -------------------------------------------------------------------------
	@Override
	public boolean equals(Object from) {
		return (from == this || (from instanceof NodeFormat && equals((NodeFormat) from)));
	}

	/**
	 * The type is not compared; the name and descriptor are, with the name ignoring case.
	 */
	public final boolean equals(NodeFormat from) {
		if (from != this) {
			if (!StringToolkit.objectEquals(nodeName, from.nodeName, descriptor.ignoreCase))
				return false;
			if (!SystemToolkit.objectEquals(descriptor, from.descriptor))
				return false;
		}
		return true;
	}

} // end of NodeFormat
