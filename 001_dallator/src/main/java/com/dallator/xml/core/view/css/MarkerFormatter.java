/*
 * The formatter of generated marker text, such as the marker of a footnote. The text belongs to
 * no DOM position, so boxes with this formatter are left out when positions are searched.
 */
package com.dallator.xml.core.view.css;

public class MarkerFormatter extends TextFormatter {

  public MarkerFormatter(final ComputedStyle view) {
    super(view);
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new MarkerFormatter(forStyle);
    return forStyle.formatter;
  }
}
