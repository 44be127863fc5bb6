/*
 * Pairs a format descriptor with an optional format iterator, and offers static factories for
 * name, attribute, style and class rules. Factories that pass no iterator leave it null.
 */
package com.dallator.edf.format;

public class FormatRule
{
  /**
   * Both stay null after the no-argument constructor until set.
   */
  private FormatDescriptor descriptor;
  private FormatIterator iterator;

  public FormatRule()
  {}

  public FormatRule(FormatDescriptor descriptor)
  {
    this.descriptor = descriptor;
  }

  public FormatRule(FormatDescriptor descriptor, FormatIterator iterator)
  {
    this.descriptor = descriptor;
    this.iterator = iterator;
  }

  public void setDescriptor(FormatDescriptor descriptor)
  {
    this.descriptor = descriptor;
  }

  public FormatDescriptor getDescriptor()
  {
    return descriptor;
  }

  public void setIterator(FormatIterator iterator)
  {
    this.iterator = iterator;
  }

  public FormatIterator getIterator()
  {
    return iterator;
  }

  public static FormatRule forName(String name)
  {
    return new FormatRule(new NameFormatDescriptor(name));
  }

  public static FormatRule forName(String[] names)
  {
    return new FormatRule(new NameFormatDescriptor(names));
  }

  /**
   * The iterator is seeded with the first name format of a second descriptor built from
   * nameRangeIdentifier, separate from the one listing the names.
   */
  public static FormatRule forName(String[] names, String nameRangeIdentifier)
  {
    return new FormatRule(new NameFormatDescriptor(names),
                          new DefaultIterator(new NameFormatDescriptor(nameRangeIdentifier).
                                              getFirstNameFormat()));
  }

  public static FormatRule forAttribute(String attributeName)
  {
    return new FormatRule(new AttributeFormatDescriptor(attributeName));
  }

  /**
   * The range identifier gets its own attribute descriptor, used only to build the iterator.
   */
  public static FormatRule forAttribute(String attributeName, String rangeIdentifier)
  {
    return new FormatRule(new AttributeFormatDescriptor(attributeName),
                          new DefaultIterator(new AttributeFormatDescriptor(rangeIdentifier)));
  }

  public static FormatRule forAttributeAndName(String nodeName,
                                               String attrName)
  {
    return new FormatRule(new AttributeFormatDescriptor(nodeName, attrName));
  }

  public static FormatRule forAttributeAndName(String nodeName, String attrName,
                                               String[] attrValues)
  {
    return new FormatRule(new AttributeFormatDescriptor(nodeName, attrName, attrValues));
  }

  /**
   * BREAK_ITERATOR turns a valid seed into that seed's empty format and yields null for a null or
   * invalid seed.
   */
  public static FormatRule forAttributeRemoval(String attrName)
  {
    return new FormatRule(new AttributeFormatDescriptor(attrName), FormatIterator.BREAK_ITERATOR);
  }

  public static FormatRule forStyle(String styleName)
  {
    return new FormatRule(new StyleFormatDescriptor(styleName));
  }

  /**
   * Passes null as the node name, unlike forStyleAndName.
   */
  public static FormatRule forStyle(String styleName, String[] attrValues, boolean tokenize)
  {
    return new FormatRule(new StyleFormatDescriptor(null, styleName, attrValues, tokenize));
  }

  public static FormatRule forStyleAndName(String nodeName, String styleName)
  {
    return new FormatRule(new StyleFormatDescriptor(nodeName, styleName));
  }

  public static FormatRule forStyleAndName(String nodeName, String styleName,
                                           String[] styleValues, boolean tokenize)
  {
    return new FormatRule(new StyleFormatDescriptor(nodeName, styleName, styleValues, tokenize));
  }

  /**
   * Same break iterator as forAttributeRemoval, applied to a style descriptor.
   */
  public static FormatRule forStyleRemoval(String styleName)
  {
    return new FormatRule(new StyleFormatDescriptor(styleName), FormatIterator.BREAK_ITERATOR);
  }

  public static FormatRule forClass(String className)
  {
    return new FormatRule(new ClassFormatDescriptor(className));
  }

  public static FormatRule forClassAndName(String nodeName, String className)
  {
    return new FormatRule(new ClassFormatDescriptor(nodeName, className));
  }
}
