package com.dallator.edf.format;

import com.dallator.util.ListenerList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Format is one value of a formatting property of an element, as described by its
 * FormatDescriptor: a node name, an attribute value, a CSS class or a style value. A format is
 * either undefined (type 0: the value is not known, for example for a selection of elements with
 * differing values), empty (type 1: the property is not set, the default) or valid (type 2: the
 * property has the value of the format). Formats are applied to nodes with addFormat and taken
 * from them with removeFormat; listeners learn about changes of the value.
 */
public abstract class Format {

  /** The type of an undefined format. */
  public static final int TYPE_UNDEFINED = 0;

  /** The type of an empty (default) format. */
  public static final int TYPE_EMPTY = 1;

  /** The type of a valid (set) format. */
  public static final int TYPE_VALID = 2;

  private ListenerList formatChangeListeners;

  // ---------------------------------------------------------------------------
  // Abstract interface
  // ---------------------------------------------------------------------------

  /**
   * Returns the descriptor that tells the values and the behaviour of this format.
   */
  public abstract FormatDescriptor getFormatDescriptor();

  /**
   * Returns the node name this format stands for, or null if the format does not name nodes.
   */
  public abstract String getNodeName();

  /**
   * Returns 0 for an undefined, 1 for an empty and 2 for a valid format.
   */
  public abstract int getType();

  /**
   * Returns true if this format is applied to the node.
   */
  public abstract boolean isFormatted(Node node);

  /**
   * Applies this format to the node.
   */
  public abstract void addFormat(Node node);

  /**
   * Sets the value of this format from its text form and fires a change event if it changes.
   */
  public abstract void setValueText(String valueText);

  /**
   * Returns the value of this format as text.
   */
  public abstract String getValueText();

  // ---------------------------------------------------------------------------
  // Derived properties
  // ---------------------------------------------------------------------------

  /**
   * Returns true if this format holds a value (type 2).
   */
  public boolean isValid() {
    return getType() == TYPE_VALID;
  }

  /**
   * Returns true if this format is the empty, default format (type 1).
   */
  public boolean isEmpty() {
    return getType() == TYPE_EMPTY;
  }

  /**
   * Returns true if the value of this format is not known (type 0).
   */
  public boolean isUndefined() {
    return getType() == TYPE_UNDEFINED;
  }

  /**
   * Returns true unless the format is undefined, i.e. for an empty or a valid format.
   */
  public boolean isSpecified() {
    return !isUndefined();
  }

  /**
   * Returns the value text; the same as getValueText.
   */
  public String getValue() {
    return getValueText();
  }

  /**
   * Returns true if the format changes the element itself (its node name), as a paragraph style
   * does; false if it decorates the element's content with attributes, classes or styles.
   */
  public boolean isBlockFormat() {
    FormatDescriptor descriptor = getFormatDescriptor();
    return descriptor != null && descriptor.usesNodeName();
  }

  /**
   * Returns true if the format decorates the element with attributes, classes or styles only.
   */
  public boolean isContentFormat() {
    FormatDescriptor descriptor = getFormatDescriptor();
    return descriptor != null && !descriptor.usesNodeName() && descriptor.getNodePropertyTypes() != 0;
  }

  /**
   * Returns the selector (the descriptor) of this format.
   */
  public FormatSelector getSelector() {
    return getFormatDescriptor();
  }

  /**
   * Returns a presentation name for undo entries and the user interface.
   */
  public String getPresentationName() {
    String valueText = getValueText();
    if (isValid() && valueText != null) {
      return "Format \"" + valueText + "\"";
    }
    return "Format";
  }

  // ---------------------------------------------------------------------------
  // Operations through the descriptor
  // ---------------------------------------------------------------------------

  /**
   * Applies this format to the element; the same as addFormat.
   */
  public void apply(Element element) {
    addFormat(element);
  }

  /**
   * Removes every value of this format's property from the node.
   */
  public void removeFormat(Node node) {
    getFormatDescriptor().removeFormat(node);
  }

  /**
   * Returns true if the node carries a value of this format's property, whichever.
   */
  public boolean isSameFormat(Node node) {
    return getFormatDescriptor().isSameFormat(node);
  }

  /**
   * Returns true if this format is applied to the node; the same as isFormatted.
   */
  public boolean matches(Node node) {
    return node != null && isFormatted(node);
  }

  /**
   * Returns the empty format of this format's descriptor.
   */
  public Format getEmptyFormat() {
    return getFormatDescriptor().getEmptyFormat();
  }

  /**
   * Returns the format of this format's descriptor that has the given value.
   */
  public Format getFormat(String valueText) {
    return getFormatDescriptor().getFormat(valueText);
  }

  /**
   * Returns a new format of this format's descriptor with the given value.
   */
  public Format withValue(String valueText) {
    return getFormat(valueText);
  }

  // ---------------------------------------------------------------------------
  // Events
  // ---------------------------------------------------------------------------

  public void addFormatChangeListener(FormatChangeListener listener) {
    if (listener != null) {
      if (formatChangeListeners == null) {
        formatChangeListeners = new ListenerList();
      }
      formatChangeListeners.add(listener);
    }
  }

  public void removeFormatChangeListener(FormatChangeListener listener) {
    if (listener != null && formatChangeListeners != null) {
      formatChangeListeners.remove(listener);
    }
  }

  /**
   * Hands the event to every registered listener, with this format as its source.
   */
  protected void fireChangeEvent(FormatChangeEvent event) {
    if (formatChangeListeners != null && !formatChangeListeners.isEmpty()) {
      event.setSource(this);
      formatChangeListeners.fireEvent(event, FORMAT_CHANGED_HANDLER);
    }
  }

  private static final ListenerList.SingleParamHandler FORMAT_CHANGED_HANDLER = new ListenerList.SingleParamHandler() {
    public void handleEvent(Object listener, Object event) {
      ((FormatChangeListener) listener).formatChanged((FormatChangeEvent) event);
    }
  };

  public String toString() {
    return getClass().getName() + "[" + getValueText() + "]";
  }
}
