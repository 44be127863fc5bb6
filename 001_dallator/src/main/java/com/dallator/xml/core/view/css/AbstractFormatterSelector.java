/*
 * Chooses the formatter class for a box and makes the formatter: the view root asks it whenever
 * a box gets a formatter or needs a new one.
 */
package com.dallator.xml.core.view.css;

public abstract class AbstractFormatterSelector {

  public abstract Class selectFormatterClass(ComputedStyle style);

  public abstract BoxFormatter instantiateFormatter(ComputedStyle style, Class formatterClass);

  public final BoxFormatter createFormatter(final ComputedStyle style) {
    return instantiateFormatter(style, selectFormatterClass(style));
  }
}
