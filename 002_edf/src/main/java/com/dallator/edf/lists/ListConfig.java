package com.dallator.edf.lists;

/**
 * Describes the elements a markup language uses for lists: the names of the list roots and list
 * items and the names used when a new list or list item is created.
 *
 * @see DefaultListConfig
 * @see ListToolkit#setListConfig(ListConfig)
 */
public interface ListConfig {

  /**
   * Returns the names of all list root elements.
   */
  public String[] getListRootElements();

  /**
   * Returns the element name used when a new list is created.
   */
  public String getDefaultListElement();

  /**
   * Returns the names of all list item elements.
   */
  public String[] getListItemElements();

  /**
   * Returns the element name used when a new list item is created.
   */
  public String getDefaultListItemElement();

}
