/*
 * Names XHTML list markup: ol and ul are list roots and li is the only item element. The start and
 * value attribute names are kept as constants, but no method here returns them.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.lists.DefaultListConfig;

/**
 * The default implementation of <code>ListConfig</code> for XHTML.
 */
public class XHTMLListConfig extends DefaultListConfig {

  public final static String ORDERED_LIST_NAME = "ol";
  public final static String UNORDERED_LIST_NAME = "ul";
  public final static String LIST_START_ATTRIBUTE = "start";

  public final static String LIST_ITEM_NAME = "li";
  public final static String LIST_ITEM_VALUE_ATTRIBUTE = "value";

  private final static String listRootElements[] = new String[]{
      ORDERED_LIST_NAME, UNORDERED_LIST_NAME
  };
  private final static String listItemElements[] = new String[]{
      LIST_ITEM_NAME
  };

  public XHTMLListConfig() {
    super();
  }

  public String[] getListRootElements() {
    return listRootElements;
  }

  /**
   * New lists are unordered, even though ol is also accepted as a list root.
   */
  public String getDefaultListElement() {
    return UNORDERED_LIST_NAME;
  }

  public String[] getListItemElements() {
    return listItemElements;
  }

  public String getDefaultListItemElement() {
    return LIST_ITEM_NAME;
  }

}
