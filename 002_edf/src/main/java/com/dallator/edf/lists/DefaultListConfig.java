package com.dallator.edf.lists;

/**
 * Default implementation of the <code>ListConfig</code> interface. It configures no list
 * elements: all element methods return null, which the <code>ListToolkit</code> turns into empty
 * name arrays, so no node is a list until a markup language sets its own configuration.
 */
public class DefaultListConfig implements ListConfig {

  public DefaultListConfig() {
    super();
  }

  /**
   * return null.
   */
  public String[] getListRootElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultListElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getListItemElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultListItemElement() {
    return null;
  }

}
