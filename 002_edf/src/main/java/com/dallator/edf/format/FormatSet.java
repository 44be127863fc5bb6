/*
 * Tests Format values for membership: each implementation decides contains() by its own rule and,
 * where it holds a FormatDescriptor, also requires the format's descriptor to equal it. A null
 * descriptor in EmptySet, ValidSet, StringValueSet or CSSValueFormatSet lets formats of any
 * descriptor match, while Value takes its descriptor from the wrapped format. EMPTY_SET and
 * VALID_SET are shared instances for the empty and valid checks without a descriptor filter.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;
import com.dallator.util.css.CSSValueSet;

import java.util.HashSet;

public interface FormatSet {
  public FormatDescriptor getFormatDescriptor();
  
  public boolean contains(Format format);

  /**
   * Shared instance with a null descriptor, so it matches any empty format whatever its
   * descriptor.
   */
  public static FormatSet EMPTY_SET = new EmptySet();

  public static final class EmptySet implements FormatSet {
    private final FormatDescriptor formatDescriptor;
    
    public EmptySet() {
      this.formatDescriptor = null;
    }
    
    public EmptySet(FormatDescriptor formatDescriptor) {
      this.formatDescriptor = formatDescriptor;
    }
    
    public FormatDescriptor getFormatDescriptor() {
      return formatDescriptor;
    }
    
    /**
     * A null format never matches; otherwise the format must report isEmpty and, if a descriptor
     * is set, carry an equal one.
     */
    public boolean contains(Format format) {
      return format != null && format.isEmpty() && (formatDescriptor == null || formatDescriptor.equals(format.getFormatDescriptor()));
    }
    
    public String toString() {
      return "Empty Set";
    }
  }
  
  public static FormatSet VALID_SET = new ValidSet();

  public static final class ValidSet implements FormatSet {
    private final FormatDescriptor formatDescriptor;
    
    public ValidSet() {
      this.formatDescriptor = null;
    }
    
    public ValidSet(FormatDescriptor formatDescriptor) {
      this.formatDescriptor = formatDescriptor;
    }
    
    public FormatDescriptor getFormatDescriptor() {
      return formatDescriptor;
    }
    
    /**
     * Same shape as EmptySet.contains, but the format must report isValid instead of isEmpty.
     */
    public boolean contains(Format format) {
      return format != null && format.isValid() && (formatDescriptor == null || formatDescriptor.equals(format.getFormatDescriptor()));
    }
    
    public String toString() {
      return "Valid Set";
    }
  }
  
  /**
   * Matches exactly one format through that format's equals; the wrapped format must be non-null,
   * since getFormatDescriptor and contains both call methods on it.
   */
  public static final class Value implements FormatSet {
    private final Format format;
    
    public Value(Format format) {
      this.format = format;
    }
    
    /**
     * Parses the text through the descriptor's getFormat, so the descriptor must be non-null.
     */
    public Value(String valueText, FormatDescriptor formatDescriptor) {
      this.format = formatDescriptor.getFormat(valueText);
    }
    
    public FormatDescriptor getFormatDescriptor() {
      return format.getFormatDescriptor();
    }
    
    public boolean contains(Format format) {
      return this.format.equals(format);
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(SystemToolkit.getSimpleClassName(getClass()));
      buf.append("["); //$NON-NLS-1$
      buf.append("format="); //$NON-NLS-1$
      buf.append(format);
      buf.append("]"); //$NON-NLS-1$
      return buf.toString();
    }
  }

  public static final class StringValueSet implements FormatSet {
    private final HashSet values;
    private final FormatDescriptor formatDescriptor;
    private final boolean ignoreCase;

    public StringValueSet(String[] values) {
      this(values, null);
    }
    
    public StringValueSet(String[] values, FormatDescriptor formatDescriptor) {
      this(values, formatDescriptor, false);
    }
    
    /**
     * When ignoreCase is true, values are lowercased once here, so contains only has to lowercase
     * the query: a set built from "Bold" then matches "BOLD", since both become "bold".
     */
    public StringValueSet(String[] values, FormatDescriptor formatDescriptor, boolean ignoreCase) {
      int length = values.length;
      this.values = new HashSet(length);
      for (int i = 0; i < length; i++) {
        if (ignoreCase) {
          this.values.add(values[i].toLowerCase());
        }
        else {
          this.values.add(values[i]);
        }
      }
      this.formatDescriptor = formatDescriptor;
      this.ignoreCase = ignoreCase;
    }
    
    public FormatDescriptor getFormatDescriptor() {
      return formatDescriptor;
    }
    
    public boolean isIgnoreCase() {
      return ignoreCase;
    }
    
    /**
     * Formats whose value text is null never match, even when the descriptor check passes.
     */
    public boolean contains(Format format) {
      if (format != null && (formatDescriptor == null || formatDescriptor.equals(format.getFormatDescriptor()))) {
        String text = format.getValueText();
        if (text != null) {
          return values.contains(ignoreCase ? text.toLowerCase() : text);
        }
      }
      return false;
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(SystemToolkit.getSimpleClassName(getClass()));
      buf.append("["); //$NON-NLS-1$
      buf.append("valueSet="); //$NON-NLS-1$
      buf.append(values);
      buf.append(",formatDescriptor="); //$NON-NLS-1$
      buf.append(formatDescriptor);
      buf.append(",ignoreCase="); //$NON-NLS-1$
      buf.append(ignoreCase);
      buf.append("]"); //$NON-NLS-1$
      return buf.toString();
    }
  }
  
  public static final class CSSValueFormatSet implements FormatSet {
    private final CSSValueSet cssValueSet;
    private final FormatDescriptor formatDescriptor;
    
    public CSSValueFormatSet(CSSValueSet cssValueSet) {
      this.cssValueSet = cssValueSet;
      this.formatDescriptor = null;
    }
    
    /**
     * Accepts only a StyleFormatDescriptor but keeps it as a plain FormatDescriptor for the
     * equality check in contains.
     */
    public CSSValueFormatSet(CSSValueSet cssValueSet, StyleFormatDescriptor formatDescriptor) {
      this.cssValueSet = cssValueSet;
      this.formatDescriptor = formatDescriptor;
    }
    
    public FormatDescriptor getFormatDescriptor() {
      return formatDescriptor;
    }
    
    /**
     * Only StyleFormat instances can match; after the descriptor check, membership is decided by
     * CSSValueSet.contains on the format's CSS value.
     */
    public boolean contains(Format format) {
      return format instanceof StyleFormat && (formatDescriptor == null || formatDescriptor.equals(format.getFormatDescriptor())) && cssValueSet.contains(((StyleFormat) format).getCSSValue());
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(SystemToolkit.getSimpleClassName(getClass()));
      buf.append("["); //$NON-NLS-1$
      buf.append("cssValueSet="); //$NON-NLS-1$
      buf.append(cssValueSet);
      buf.append(",formatDescriptor="); //$NON-NLS-1$
      buf.append(formatDescriptor);
      buf.append("]"); //$NON-NLS-1$
      return buf.toString();
    }
  }
}
