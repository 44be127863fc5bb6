/*
 * Lists the XHTML elements treated as containers: div, center, blockquote, form and fieldset, with
 * div as the default.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.container.ContainerConfig;

import java.util.Collection;

/**
 * The default implementation of <code>ContainerConfig</code> for XHTML.
 */
public class XHTMLContainerConfig extends ContainerConfig {

  private static final String containerElements[] = {"div", "center", "blockquote", "form", "fieldset"};

  private static final String defaultContainerElement = "div";

  public XHTMLContainerConfig() {
    super();
  }

  public String[] getContainerElements() {
    return containerElements;
  }

  /**
   * Appends the five names in array order without clearing the collection, so existing entries and
   * duplicates stay. A null collection is ignored. It reads the field directly, so an overriding
   * getContainerElements() does not change what it adds.
   */
  public final void getContainerElements(Collection result) {
    if (result != null) {
      for (int i = 0, leni = containerElements.length; i < leni; i++) {
        result.add(containerElements[i]);
      }
    }
  }

  public String getDefaultContainerElement() {
    return defaultContainerElement;
  }

}
