/*
 * Collects node properties into tuples and turns all collected tuples into one format descriptor.
 * Callers open each format value with newFormatValue, add properties, and finish with
 * createDescriptor; each newFormatValue call first flushes the properties gathered so far into one
 * tuple. createDescriptor tries the name, attribute, style and class inspectors in that order.
 * Each inspector reads the shared tuple list and returns a specialised descriptor only if every
 * tuple fits its pattern; if none fits, a generic descriptor wraps all tuples.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Helper object that collects format properties and creates the most-specific possible
 * descriptor for them.
 */
public class FormatDescriptorBuilder
{
  /**
   * Created lazily by the ensure methods and kept for later calls; being inner classes, the
   * inspectors read this builder's tuples list directly.
   */
  private NameInspector nameInspector;
  private AttributeInspector attributeInspector;
  private StyleInspector styleInspector;
  private ClassInspector classInspector;
 
  /**
   * Identifier for the tuple that the next flush creates; each flush clears it, so it applies only
   * to properties added after newFormatValue(name).
   */
  String formatName;
  /**
   * Properties of the format value being collected; null until the first property is added.
   */
  ArrayList nodeProperties;

  /**
   * Finished tuples, one per flushed format value that had at least one property; the inspectors
   * examine these.
   */
  ArrayList tuples;

  public FormatDescriptorBuilder()
  {
  }

  /**
   * Closes the current format value without giving the next one an identifier, since the flush
   * resets formatName to null.
   */
  public void newFormatValue()
  {
    flushNodeProperties();
  }

  public void newFormatValue(String name)
  {
    // Flushing must come first: it clears formatName, so assigning before it would tag the
    // previous value's tuple with the new name and then lose the name.
    flushNodeProperties();

    formatName = name;
  }

  public void addNameProperty(String name)
  {
    addNodeProperty(new NameProperty(name));
  }

  public void addNameProperty(String name, boolean ignoreCase)
  {
    addNodeProperty(new NameProperty(name, ignoreCase));
  }

  public void addAttributeProperty(String attributeName, String attributeValue)
  {
    addNodeProperty(new AttributeProperty(attributeName, attributeValue));
  }

  public void addAttributeProperty(String attributeName, String attributeValue,
                                   boolean ignoreNameCase, boolean ignoreValueCase)
  {
    addNodeProperty(new AttributeProperty(attributeName, attributeValue,
                                          ignoreNameCase, ignoreValueCase));
  }

  public void addStyleProperty(String propertyName, String propertyValue)
  {
    addNodeProperty(new StyleProperty(propertyName, propertyValue));
  }

  public void addStyleProperty(String propertyName, String propertyValue, boolean tokenize)
  {
    addNodeProperty(new StyleProperty(propertyName, propertyValue, tokenize));
  }

  public void addStyleProperty(String propertyName, String propertyValue,
                               boolean tokenize, boolean ignoreValueCase)
  {
    addNodeProperty(new StyleProperty(propertyName, propertyValue, tokenize, ignoreValueCase));
  }

  public void addClassProperty(String classValue)
  {
    addNodeProperty(new ClassProperty(classValue));
  }

  public void addClassProperty(String classValue, boolean ignoreCase)
  {
    addNodeProperty(new ClassProperty(classValue, ignoreCase));
  }

  public void addNodeProperty(NodeProperty property)
  {
    // Null properties are ignored and never reach a tuple.
    if (property != null)
    {
      ensureNodePropertyList();
      nodeProperties.add(property);
    }
  }

  public int getNodePropertyCount()
  {
    if (nodeProperties != null)
    {
      return nodeProperties.size();
    }

    return 0;
  }

  /**
   * Returns null only before any property was ever added; otherwise an index out of range throws
   * from ArrayList.get.
   */
  public NodeProperty getNodeProperty(int index)
  {
    if (nodeProperties != null)
    {
      return (NodeProperty) nodeProperties.get(index);
    }

    return null;
  }

  public final void clearNodeProperties()
  {
    // Resets the identifier too, so a later value added without a name gets none.
    formatName = null;

    if (nodeProperties != null)
    {
      nodeProperties.clear();
    }
  }

  /**
   * Turns the pending properties into one tuple tagged with formatName: one property uses the
   * single-property constructor, several are copied into an array, none adds nothing. The finally
   * block clears pending state even if tuple creation throws, so a failed value never leaks into
   * the next one.
   */
  private final void flushNodeProperties()
  {
    try
    {
      if (nodeProperties != null)
      {
        int nodeCount = nodeProperties.size();

        if (nodeCount == 1)
        {
          ensureTupleList();
          tuples.add(new NodePropertyTuple(formatName, (NodeProperty) nodeProperties.get(0)));
        }
        else
            if (nodeCount > 1)
        {
          NodeProperty[] properties = new NodeProperty[nodeCount];

          for (int cn = 0; cn < nodeCount; cn++)
          {
            properties[cn] = (NodeProperty) nodeProperties.get(cn);
          }

          ensureTupleList();
          tuples.add(new NodePropertyTuple(formatName, properties));
        }
      }
    }
    finally
    {
      clearNodeProperties();
    }
  }

  public FormatDescriptor createDescriptor()
  {
    return createDescriptor(true);
  }

  /**
   * Flushes the last value, then returns the first non-null descriptor from the inspectors, so an
   * earlier kind wins over a later one; only when all four refuse is a GenericFormatDescriptor
   * built from every tuple. Returns null when no tuple exists. With clearAfterGeneration false the
   * tuples stay for further calls, though pending properties are still flushed.
   */
  public FormatDescriptor createDescriptor(boolean clearAfterGeneration)
  {
    try
    {
      flushNodeProperties();

      if (tuples == null)
      {
        return null;
      }

      int tupleCount = tuples.size();

      if (tupleCount <= 0)
      {
        return null;
      }

      ensureNameInspector();

      FormatDescriptor descriptor = nameInspector.createDescriptor();

      if (descriptor != null)
      {
        return descriptor;
      }

      ensureAttributeInspector();

      descriptor = attributeInspector.createDescriptor();

      if (descriptor != null)
      {
        return descriptor;
      }

      ensureStyleInspector();

      descriptor = styleInspector.createDescriptor();

      if (descriptor != null)
      {
        return descriptor;
      }

      ensureClassInspector();

      descriptor = classInspector.createDescriptor();

      if (descriptor != null)
      {
        return descriptor;
      }

      NodePropertyTuple[] theTuples = new NodePropertyTuple[tupleCount];

      for (int cn = 0; cn < tupleCount; cn++)
      {
        theTuples[cn] = (NodePropertyTuple) tuples.get(cn);
      }

      descriptor = new GenericFormatDescriptor(theTuples);

      return descriptor;
    }

    finally
    {
      // Runs on every exit, including the early null returns.
      if (clearAfterGeneration)
      {
        clearAll();
      }
    }
  }

  public final void clearAll()
  {
    clearNodeProperties();

    if (tuples != null)
    {
      tuples.clear();
    }
  }

  private final void ensureTupleList()
  {
    if (tuples == null)
    {
      tuples = new ArrayList();
    }
  }

  private final void ensureNodePropertyList()
  {
    if (nodeProperties == null)
    {
      nodeProperties = new ArrayList();
    }
  }

  private final void ensureNameInspector()
  {
    if (nameInspector == null)
    {
      nameInspector = new NameInspector();
    }
  }

  private final void ensureAttributeInspector()
  {
    if (attributeInspector == null)
    {
      attributeInspector = new AttributeInspector();
    }
  }

  private final void ensureStyleInspector()
  {
    if (styleInspector == null)
    {
      styleInspector = new StyleInspector();
    }
  }

  private final void ensureClassInspector()
  {
    if (classInspector == null)
    {
      classInspector = new ClassInspector();
    }
  }

  /**
   * Lets inspectors compare tuples without a name property; such tuples yield a null node name.
   */
  final static String nameOf(NameProperty property)
  {
    if (property != null)
    {
      return property.getName();
    }

    return null;
  }

  /**
   * NameInspector checks and generates NameFormatDescriptors.
   */
  final class NameInspector
      extends ValueListInspector
  {
    NameInspector()
    {}

    /**
     * Accepts only tuples with no identifier and no attribute-based properties, whose name
     * property ignores case, and builds the descriptor from the distinct names. For names "p",
     * "div" the count grows 1 then 2 and a descriptor is returned; for "p", "p" the second put
     * leaves the count at 1 and the inspector refuses.
     */
    public FormatDescriptor createDescriptorImpl()
    {
      int tupleCount = tuples.size();

      for (int cn = 0; cn < tupleCount; cn++)
      {
        NodePropertyTuple currTuple = (NodePropertyTuple) tuples.get(cn);

        if ( (currTuple.getIdentifier() != null) ||
            (currTuple.getAttrBasedPropertyCount() != 0))
        {
          return null;
        }

        NameProperty propertyName = currTuple.getNameProperty();

        if (!propertyName.isIgnoreCase())
        {
          return null;
        }

        // The first tuple only seeds the value set; every later one must add exactly one new
        // value.
        if (cn == 0)
        {
          putValue(propertyName.getName());
        }
        else
        {
          int valueCount = getValueCount();
          putValue(propertyName.getName());

          if (!isValidValueChange(valueCount))
          {
            return null;
          }
        }
      }

      return new NameFormatDescriptor(getValues());
    }
  }

  /**
   * AttributeInspector checks and generates AttributeFormatDescriptors.
   */
  final class AttributeInspector
      extends ValueListInspector
  {
    AttributeInspector()
    {}

    /**
     * Accepts tuples that each hold exactly one attribute-based property, an AttributeProperty
     * ignoring both name and value case, and that share the first tuple's node and attribute name
     * as judged by StringToolkit.objectEquals; the descriptor carries that pair and the distinct
     * values.
     */
    public FormatDescriptor createDescriptorImpl()
    {
      int tupleCount = tuples.size();

      String nodeName = null;
      String attrName = null;

      for (int cn = 0; cn < tupleCount; cn++)
      {
        NodePropertyTuple currTuple = (NodePropertyTuple) tuples.get(cn);

        if ( (currTuple.getIdentifier() != null) ||
            (currTuple.getAttrBasedPropertyCount() != 1))
        {
          return null;
        }

        NodeProperty attrBasedProperty = currTuple.getAttrBasedProperty(0);

        if (!attrBasedProperty.isAttributeProperty())
        {
          return null;
        }

        AttributeProperty attrProperty = (AttributeProperty) attrBasedProperty;

        if (!attrProperty.isIgnoreNameCase() || !attrProperty.isIgnoreValueCase())
        {
          return null;
        }

        String propertyNodeName = FormatDescriptorBuilder.nameOf(currTuple.getNameProperty());

        if (cn == 0)
        {
          nodeName = propertyNodeName;
          attrName = attrProperty.getAttributeName();

          putValue(attrProperty.getAttributeValue());
        }
        else
        {
          if (!StringToolkit.objectEquals(nodeName, propertyNodeName, true) ||
              !StringToolkit.objectEquals(attrName, attrProperty.getAttributeName(), true))
          {
            return null;
          }

          int valueCount = getValueCount();
          putValue(attrProperty.getAttributeValue());

          if (!isValidValueChange(valueCount))
          {
            return null;
          }
        }
      }

      return new AttributeFormatDescriptor(nodeName, attrName, getValues());
    }
  }

  /**
   * StyleInspector checks and generates StyleFormatDescriptors.
   */
  final class StyleInspector
      extends ValueListInspector
  {
    StyleInspector()
    {}

    /**
     * Same pattern for StyleProperty entries, which need only ignore value case; every tuple must
     * also share the first tuple's tokenize flag, which passes on to the descriptor.
     */
    public FormatDescriptor createDescriptorImpl()
    {
      int tupleCount = tuples.size();

      String nodeName = null;
      String styleName = null;
      boolean tokenize = false;

      for (int cn = 0; cn < tupleCount; cn++)
      {
        NodePropertyTuple currTuple = (NodePropertyTuple) tuples.get(cn);

        if ( (currTuple.getIdentifier() != null) ||
            (currTuple.getAttrBasedPropertyCount() != 1))
        {
          return null;
        }

        NodeProperty attrBasedProperty = currTuple.getAttrBasedProperty(0);

        if (!attrBasedProperty.isStyleProperty())
        {
          return null;
        }

        StyleProperty styleProperty = (StyleProperty) attrBasedProperty;

        if (!styleProperty.isIgnoreValueCase())
        {
          return null;
        }

        String propertyNodeName = FormatDescriptorBuilder.nameOf(currTuple.getNameProperty());

        if (cn == 0)
        {
          nodeName = propertyNodeName;
          styleName = styleProperty.getPropertyName();
          tokenize = styleProperty.getTokenize();

          putValue(styleProperty.getPropertyValue());
        }
        else
        {
          if (!StringToolkit.objectEquals(nodeName, propertyNodeName, true) ||
              !StringToolkit.objectEquals(styleName, styleProperty.getPropertyName(), true) ||
              (tokenize != styleProperty.getTokenize()))
          {
            return null;
          }

          int valueCount = getValueCount();
          putValue(styleProperty.getPropertyValue());

          if (!isValidValueChange(valueCount))
          {
            return null;
          }
        }
      }

      return new StyleFormatDescriptor(nodeName, styleName, getValues(), tokenize);
    }
  }

  /**
   * ClassInspector checks and generates ClassFormatDescriptors.
   */
  final class ClassInspector
      extends ValueListInspector
  {
    ClassInspector()
    {}

    /**
     * Each tuple must hold one case-ignoring ClassProperty and share the first tuple's node name;
     * class names are the collected values, so they are not compared.
     */
    public FormatDescriptor createDescriptorImpl()
    {
      int tupleCount = tuples.size();

      String nodeName = null;

      for (int cn = 0; cn < tupleCount; cn++)
      {
        NodePropertyTuple currTuple = (NodePropertyTuple) tuples.get(cn);

        if ( (currTuple.getIdentifier() != null) ||
            (currTuple.getAttrBasedPropertyCount() != 1))
        {
          return null;
        }

        NodeProperty attrBasedProperty = currTuple.getAttrBasedProperty(0);

        if (!attrBasedProperty.isClassProperty())
        {
          return null;
        }

        ClassProperty classProperty = (ClassProperty) attrBasedProperty;

        if (!classProperty.isIgnoreCase())
        {
          return null;
        }

        String propertyNodeName = FormatDescriptorBuilder.nameOf(currTuple.getNameProperty());

        if (cn == 0)
        {
          nodeName = propertyNodeName;

          putValue(classProperty.getValue());
        }
        else
        {
          if (!StringToolkit.objectEquals(nodeName, propertyNodeName, true))
          {
            return null;
          }

          int valueCount = getValueCount();
          putValue(classProperty.getValue());

          if (!isValidValueChange(valueCount))
          {
            return null;
          }
        }
      }

      return new ClassFormatDescriptor(nodeName, getValues());
    }
  }

  /**
   * ValueListInspector checks and generates FormatDescriptors based on a set of
   * values.
   */
  static abstract class ValueListInspector
  {
    /**
     * Distinct values of one run; created on the first non-empty value and emptied by reset.
     */
    private HashSet valueSet;

    public ValueListInspector()
    {}

    /**
     * Values without content per StringToolkit.hasContent are skipped and repeats leave the set
     * unchanged; isValidValueChange relies on both.
     */
    public final void putValue(String value)
    {
      if (StringToolkit.hasContent(value))
      {
        if (valueSet == null)
        {
          valueSet = new HashSet();
        }

        valueSet.add(value);
      }
    }

    public final int getValueCount()
    {
      if (valueSet != null)
      {
        return valueSet.size();
      }

      return 0;
    }

    /**
     * Returns null when nothing was collected; order follows HashSet iteration, not insertion.
     */
    public final String[] getValues()
    {
      if (valueSet != null)
      {
        int valueCount = valueSet.size();

        if (valueCount > 0)
        {
          String[] values = new String[valueCount];

          int cn = 0;

          for (Iterator it = valueSet.iterator(); it.hasNext(); )
          {
            values[cn++] = (String) it.next();
          }

          return values;
        }
      }

      return null;
    }

    /**
     * If the set was empty before the last putValue it must still be empty; otherwise it must have
     * grown by exactly one. Old 2, new 3 is valid; old 2, new 2 (duplicate or empty value) fails;
     * old 0, new 1 fails, so an empty first value cannot be followed by a real one.
     */
    public final boolean isValidValueChange(int oldValueCount)
    {
      if (oldValueCount == 0)
      {
        if (getValueCount() == 0)
        {
          return true;
        }
      }
      else
      {
        if (getValueCount() == (oldValueCount + 1))
        {
          return true;
        }
      }

      return false;
    }

    public void reset()
    {
      if (valueSet != null)
      {
        valueSet.clear();
      }
    }

    /**
     * Resetting before drops values from an earlier run, and resetting after keeps none beyond the
     * call, even when createDescriptorImpl returns early or throws.
     */
    public final FormatDescriptor createDescriptor()
    {
      reset();

      try
      {
        return createDescriptorImpl();
      }

      finally
      {
        reset();
      }
    }

    public abstract FormatDescriptor createDescriptorImpl();
  }
}
