package com.dallator.util.text;

/**
 * The text of an XML or HTML document (see TextSource), as loaded by an XMLLoader.
 */
public class XMLSource extends TextSource {

  public XMLSource() {
  }
}
