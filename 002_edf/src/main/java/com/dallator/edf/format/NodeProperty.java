package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

/**
 * A NodeProperty describes a node property, and how it can be formatted/decorated. This class is immutable.
 */
public abstract class NodeProperty {

	/** The UNDEFINED nodeproperty type. */
	public static final int TYPE_UNDEFINED = 0;

	/** The node name as NodeProperty. */
	public static final int TYPE_NAME = 1;

	/** An node attribute as NodeProperty, represents all types of attributes. */
	public static final int TYPE_ATTRIBUTE = 2;

	/** A style as NodeProperty. */
	public static final int TYPE_STYLE = 4;

	/** A class (CSS class) as NodeProperty. */
	public static final int TYPE_CLASS = 8;

	// The node property type, a single bit
	final int type;

	public NodeProperty(int type) {
		// Only a single-bit type is accepted, so a combined value such as 3 (name and attribute)
		// throws here.
		if (!SystemToolkit.isPowerOfTwo(type, 3))
			throw new RuntimeException("Invalid node property type");
		this.type = type;
	}

	/**
	 * Returns the node property type.
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Returns true if type is TYPE_NAME.
	 */
	public final boolean isNameProperty() {
		// Types are single bits, so this equality test is the same as testing the bit.
		return type == TYPE_NAME;
	}

	/**
	 * Returns true if type is TYPE_ATTRIBUTE.
	 */
	public final boolean isAttributeProperty() {
		return type == TYPE_ATTRIBUTE;
	}

	/**
	 * Returns true if type is TYPE_STYLE.
	 */
	public final boolean isStyleProperty() {
		return type == TYPE_STYLE;
	}

	/**
	 * Returns true if type is TYPE_CLASS.
	 */
	public final boolean isClassProperty() {
		return type == TYPE_CLASS;
	}

	/**
	 * Returns true of the property is applied to the node.
	 */
	public abstract boolean isFormatted(Node node);

	/**
	 * Adds a property to the node, if not already present
	 */
	public abstract void addFormat(Node node);

	/**
	 * Removes a property from the node
	 */
	public abstract void removeFormat(Node node);

} // End of NodeProperty
