package com.dallator.edf.docbook;

/**
 * DocBook editor configuration.
 */
public class DocBookConfig {

  /**
   * Index 0 is "para" and the sect1 to sect4 names follow it. The array itself is returned, so a
   * caller that writes into it changes it for every instance.
   */
  private static final String sectionNames[] = new String[] {"para", "sect1", "sect2", "sect3", "sect4"};

  public String getRootElementName() {
    return "book";
  }

  /**
   * Null here, and in getListElementName, means this configuration names no such element.
   */
  public String getTitleElementName() {
    return null;
  }

  public String getLineBreak() {
    return "\n";
  }

  public String getParagraphElementName() {
    return "para";
  }

  public String getListElementName() {
    return null;
  }

  public String[] getSectionElementNames() {
    return sectionNames;
  }

}
