package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * The NodePropertyTuple combines all node properties of the FormatDescriptor. All formats of a descriptor/tuple will
 * represent a set of node property states, derived from the NodePropertyTuple.
 * 
 * Note: This class is immutable, e.g all attributes are accessible and fixed after construction.
 */
public final class NodePropertyTuple {

	// The identifier represents a unique name, if null, no unique identifier is set
	final String identifier;

	// The nameProperty used for identifying the formats. Null if not set
	final NameProperty nameProperty;

	// All (not the name) node properties, if any (null there are not). An array
	final NodeProperty[] attrBasedProperties;

	// The sum of all included property types. Obtained by OR'ing the TYPE for each node property
	private final int nodePropertyTypes;

	// Cached hash code
	private int cachedHash;

	/**
	 * Constructs a NodePropertyTuple object with a single node property.
	 * 
	 * @param identifier
	 *            a String to be used for identification, or null
	 * @param nodeProperty
	 *            the single node property, either the name property or an attribute-based property
	 */
	public NodePropertyTuple(String identifier, NodeProperty nodeProperty) {

		// A tuple always holds at least one property, so getPropertyCount never reaches zero in
		// practice.
		if (nodeProperty == null)
			throw new RuntimeException("nodeProperty must be specified");

		this.identifier = identifier;
		if (nodeProperty.isNameProperty()) {
			// Assumes every name-type property is a NameProperty; any other class with that type
			// throws ClassCastException.
			this.nameProperty = (NameProperty) nodeProperty;
			attrBasedProperties = null;
		} else {
			nameProperty = null;
			// A non-name property becomes the one-element array, keeping nameProperty and the
			// array mutually exclusive here.
			attrBasedProperties = new NodeProperty[] { nodeProperty };
		}
		nodePropertyTypes = nodeProperty.getType();

	}

	/**
	 * Constructs a NodePropertyTuple object from a list of node properties.
	 * 
	 * @param identifier
	 *            a String to be used for identification, or null
	 * @param nodeProperties
	 *            a non-empty list of node properties containing at most one NameProperty; the rest are attr-based
	 *            properties.
	 */
	public NodePropertyTuple(String identifier, NodeProperty[] nodeProperties) {

		// Empty input throws, so every tuple has at least one property.
		if (nodeProperties == null || nodeProperties.length == 0)
			throw new RuntimeException("nodeProperties must be specified");

		this.identifier = identifier;

		NameProperty nameProperty = null;
		ArrayList<NodeProperty> l = null;
		int npt = 0;

		// Loop through array
		for (int i = 0; i < nodeProperties.length; i++) {
			NodeProperty np = nodeProperties[i];

			// Check if we got the name property
			if (np.isNameProperty()) {
				if (nameProperty != null) {
					// A second name property is rejected, since a node can match only one name
					// check.
					throw new RuntimeException("Multiple node name properties are not allowed");
				} else
					nameProperty = (NameProperty) np;
			}
			// Use l (create first time) to add property to the List
			else {
				if (l == null)
					l = new ArrayList<NodeProperty>();
				// The list is created lazily so that a tuple with only a name property keeps a
				// null array.
				l.add(np);
			}
			// Keep track of the node property type
			npt |= np.getType();
		}

		// Set name property
		this.nameProperty = nameProperty;
		// Set the remaining properties
		if (l != null) {
			int l2 = l.size();
			attrBasedProperties = new NodeProperty[l2];
			for (int i = 0; i < l2; i++) {
				attrBasedProperties[i] = l.get(i);
			}
		} else
			attrBasedProperties = null;

		// Set the node property types
		nodePropertyTypes = npt;

	}

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------
	/**
	 * Returns the identifier of the tuple/format descriptor. Can be used to distinctly specify the format descriptor.
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the name property, null if not set
	 */
	public NameProperty getNameProperty() {
		return nameProperty;
	}

	/**
	 * Returns the number of attribute-based node properties.
	 */
	public int getAttrBasedPropertyCount() {
		return attrBasedProperties != null ? attrBasedProperties.length : 0;
	}

	/**
	 * Returns the NodeProperty at a specific index in the array of node properties excluding a possible name property.
	 */
	public NodeProperty getAttrBasedProperty(int index) {
		return attrBasedProperties != null ? attrBasedProperties[index] : null;
	}

	/**
	 * Returns the number of total properties, e.g attr-based + optional name.
	 */
	public int getPropertyCount() {
		if (attrBasedProperties != null) {
			// One is added for the name property, which is kept outside the array.
			return nameProperty != null ? attrBasedProperties.length + 1 : attrBasedProperties.length;
		} else
			return 1;
	}

	/**
	 * Returns the sum of all the included property types.
	 */
	public int getNodePropertyTypes() {
		return nodePropertyTypes;
	}

	// -------------------------------------------------------------------------
	// Common FormatDescriptor methods, priviledged operations
	// -------------------------------------------------------------------------
	/**
	 * Returns true if object is described by the descriptor/tuple.
	 */
	public boolean isFormatted(Node element) {

		// Check name if needed
		if (nameProperty != null && !nameProperty.isFormatted(element))
			return false;
		// Check remaining attrBasedProperties, if any
		if (attrBasedProperties != null) {
			int l = attrBasedProperties.length;
			for (int i = 0; i < l; i++) {
				if (!attrBasedProperties[i].isFormatted(element))
					return false;
			}
		}
		// Well, looks good!
		return true;
	}

	/**
	 * Adds all properties except the node name property.
	 */
	public void addFormat(Node object) {
		// The name property is never added here; a node's name is not changed by the tuple.
		if (attrBasedProperties != null) {
			for (int i = 0; i < attrBasedProperties.length; i++) {
				attrBasedProperties[i].addFormat(object);
			}
		}
	}

	/**
	 * Removes a all not node name properties from the specified element
	 */
	public void removeFormat(Node object) {
		if (attrBasedProperties != null) {
			for (int i = 0; i < attrBasedProperties.length; i++) {
				attrBasedProperties[i].removeFormat(object);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Object interface
	// -------------------------------------------------------------------------
	/**
	 * Returns true if the Object from equals this instance.
	 */
	@Override
	public boolean equals(Object from) {
		if (from == this)
			return true;
		if (from instanceof NodePropertyTuple) {
			// Check all attributes
			NodePropertyTuple f = (NodePropertyTuple) from;
			boolean eq = true;
			// Identifiers compare ignoring case, matching the lowercasing in hashCode.
			eq = eq && StringToolkit.objectEquals(identifier, f.identifier, true);
			eq = eq && SystemToolkit.objectEquals(nameProperty, f.nameProperty);
			eq = eq && SystemToolkit.arrayEquals(attrBasedProperties, f.attrBasedProperties);
			return eq;
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (cachedHash == 0) {
			int h = 0;
			if (identifier != null)
				h = identifier.toLowerCase().hashCode();
			if (nameProperty != null)
				h = 2011 * h + nameProperty.hashCode();
			if (attrBasedProperties != null) {
				int l = attrBasedProperties.length;
				for (int i = 0; i < l; i++) {
					h = 2011 * h + attrBasedProperties[i].hashCode();
				}
			}
			if (cachedHash == 0)
				cachedHash = 1;
			// The result is stored directly, so a computed 0 is recomputed on every call.
			cachedHash = h;
		}
		return cachedHash;
	}

	// -------------------------------------------------------------------------
	// Debugging
	// -------------------------------------------------------------------------
	/**
	 * Returns the properties as a String.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		// Add identifier
		sb.append(identifier);
		sb.append("=");
		if (nameProperty != null)
			sb.append(nameProperty);
		if (attrBasedProperties != null) {
			if (nameProperty != null)
				sb.append(",");
			int l = attrBasedProperties.length;
			// Do not start with ","
			sb.append(attrBasedProperties[0]);
			for (int i = 1; i < l; i++) {
				sb.append(",");
				sb.append(attrBasedProperties[i]);
			}
		}
		sb.append("]");
		return sb.toString();
	}

} // End of NodePropertyTuple
