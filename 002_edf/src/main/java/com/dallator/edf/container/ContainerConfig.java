package com.dallator.edf.container;

/**
 * Describes the container elements of a markup language, i.e. block-level elements that hold
 * other blocks (for example <code>div</code> in XHTML). This base configuration configures no
 * container elements: both methods return null, which the <code>ContainerToolkit</code> treats as
 * an empty name list. Markup languages override both methods.
 *
 * @see ContainerToolkit#setConfig(ContainerConfig)
 */
public class ContainerConfig {

  public ContainerConfig() {
    super();
  }

  /**
   * Returns the names of all container elements; null here.
   */
  public String[] getContainerElements() {
    return null;
  }

  /**
   * Returns the element name used when a new container is created; null here.
   */
  public String getDefaultContainerElement() {
    return null;
  }

}
