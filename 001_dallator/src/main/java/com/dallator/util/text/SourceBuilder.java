package com.dallator.util.text;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the text of an XML document (see XMLLoader) and checks that it is well-formed.
 */
public class SourceBuilder {

  private boolean namespaceAware;

  public SourceBuilder() {
  }

  /**
   * Sets whether the well-formedness check also checks namespace prefixes.
   */
  public void setNamespaceAware(boolean namespaceAware) {
    this.namespaceAware = namespaceAware;
  }

  /**
   * Returns the source of the input.
   *
   * @throws SAXException if the text is not well-formed XML
   */
  public XMLSource build(InputSource input) throws IOException, SAXException {
    XMLLoader loader = new XMLLoader();
    XMLSource source = loader.load(input);
    checkWellFormed(source, namespaceAware);
    return source;
  }

  static void checkWellFormed(XMLSource source, boolean namespaceAware) throws IOException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    factory.setValidating(false);
    InputSource text = new InputSource(new StringReader(source.getDocument()));
    text.setSystemId(source.getSystemId());
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e) {
      // the parser loads external DTDs: the check still works
    }
    catch (SAXException e) {
      // as above
    }
    try {
      factory.newSAXParser().parse(text, new DefaultHandler());
    }
    catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }
}
