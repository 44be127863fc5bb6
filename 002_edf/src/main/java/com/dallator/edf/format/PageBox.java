package com.dallator.edf.format;

/**
 * An attribute format with a given value, as the change tracker uses for the class that marks
 * inserted content.
 */
public class PageBox extends AttributeFormat {

  public PageBox(String attributeName, String value) {
    super(attributeName, value);
  }
}
