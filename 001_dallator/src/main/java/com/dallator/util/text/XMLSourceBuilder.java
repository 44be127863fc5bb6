package com.dallator.util.text;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the text of an XML or HTML document (see XMLLoader, with HTML meta charsets); unless it
 * is lenient it also checks that the text is well-formed.
 */
public class XMLSourceBuilder {

  private boolean lenient;

  public XMLSourceBuilder() {
  }

  /**
   * Sets whether loosely formed markup (HTML) is accepted without a check.
   */
  public void setLenient(boolean lenient) {
    this.lenient = lenient;
  }

  /**
   * Returns the source of the input.
   *
   * @throws SAXException if the builder is not lenient and the text is not well-formed
   */
  public XMLSource parse(InputSource input) throws IOException, SAXException {
    XMLLoader loader = new XMLLoader();
    loader.setXHTML(true);
    XMLSource source = loader.load(input);
    if (!lenient) {
      SourceBuilder.checkWellFormed(source, true);
    }
    return source;
  }
}
