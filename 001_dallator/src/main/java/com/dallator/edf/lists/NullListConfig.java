/*
 * A ListConfig returning null for every name, which ListToolkit turns into empty name arrays.
 */
package com.dallator.edf.lists;

public class NullListConfig
    implements ListConfig
{
  public String[] getListNames()
  {
    return null;
  }

  public String getListName()
  {
    return null;
  }

  public String[] getListItemNames()
  {
    return null;
  }

  public String getListItemName()
  {
    return null;
  }

  public String[] getListRootElements()
  {
    return getListNames();
  }

  public String getDefaultListElement()
  {
    return getListName();
  }

  public String[] getListItemElements()
  {
    return getListItemNames();
  }

  public String getDefaultListItemElement()
  {
    return getListItemName();
  }
}
