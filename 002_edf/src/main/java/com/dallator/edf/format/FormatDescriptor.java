package com.dallator.edf.format;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A FormatDescriptor describes one formatting property of elements (a set of node names, an
 * attribute, CSS classes or style properties): which formats exist, how a node's format is read
 * and how a property is removed from a node. Formats refer to their descriptor; two formats of
 * equal descriptors describe the same property.
 */
public abstract class FormatDescriptor implements FormatSelector {

  /**
   * Returns the kinds of node properties the formats of this descriptor use, as a bit set of
   * NodeProperty.TYPE_NAME, TYPE_ATTRIBUTE, TYPE_STYLE and TYPE_CLASS.
   */
  public abstract int getNodePropertyTypes();

  /**
   * Returns a new empty (default) format.
   */
  public abstract Format getEmptyFormat();

  /**
   * Returns a new undefined format.
   */
  public abstract Format getUndefinedFormat();

  /**
   * Returns the format the node carries, or null if the node carries none of this descriptor.
   */
  public abstract Format getFormat(Node node);

  /**
   * Returns the format with the given value text.
   */
  public abstract Format getFormat(String valueText);

  /**
   * Returns true if the node carries a format of this descriptor.
   */
  public abstract boolean isSameFormat(Node node);

  /**
   * Removes every format of this descriptor from the node.
   */
  public abstract void removeFormat(Node node);

  /**
   * Returns the format the element carries, or null.
   */
  public Format getFormat(Element element) {
    return getFormat((Node) element);
  }

  /**
   * Returns true if the element carries a format of this descriptor.
   */
  public boolean isSameFormat(Element element) {
    return isSameFormat((Node) element);
  }

  /**
   * Returns true if the formats of this descriptor set the node name.
   */
  public boolean usesNodeName() {
    return (getNodePropertyTypes() & NodeProperty.TYPE_NAME) != 0;
  }

  /**
   * Returns true if the formats of this descriptor live in attributes only (plain attributes, the
   * style attribute's properties or the class attribute's names), not in the node name.
   */
  public boolean usesAttributesOnly() {
    int types = getNodePropertyTypes();
    return types != NodeProperty.TYPE_UNDEFINED && (types & NodeProperty.TYPE_NAME) == 0;
  }

  /**
   * Returns the set of the empty formats of this descriptor.
   */
  public FormatSet getEmptySet() {
    return new FormatSet.EmptySet(this);
  }

  /**
   * Returns the set of the valid formats of this descriptor.
   */
  public FormatSet getValidSet() {
    return new FormatSet.ValidSet(this);
  }

  /**
   * Returns a matcher that finds the formats of this descriptor on nodes.
   */
  public FormatMatcher getMatcher() {
    return new FormatMatcher(this);
  }

  /**
   * A descriptor selects its own formats.
   */
  public FormatDescriptor getFormatDescriptor() {
    return this;
  }
}
