package com.dallator.edf;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns plain text into an XHTML document: every line becomes a paragraph of the body. White
 * space is kept as it is shown in plain text: a space at the start of a line or after another
 * space becomes a no-break space, and an empty line an empty paragraph holding one no-break space.
 */
public class PlainTextToHTMLTransformer {

  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  private static final char NBSP = '\u00a0';

  /**
   * Returns a new XHTML document with the text as its body.
   */
  public Document transform(String text) throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element html = document.createElementNS(XHTML_NAMESPACE, "html");
    document.appendChild(html);
    html.appendChild(document.createElementNS(XHTML_NAMESPACE, "head"));
    Element body = document.createElementNS(XHTML_NAMESPACE, "body");
    html.appendChild(body);
    if (text != null) {
      String[] lines = text.split("\r\n|\r|\n", -1);
      int count = lines.length;
      // a line end at the very end of the text ends the last line, it starts no new one
      if (count > 1 && lines[count - 1].length() == 0) {
        count--;
      }
      for (int i = 0; i < count; i++) {
        Element paragraph = document.createElementNS(XHTML_NAMESPACE, "p");
        paragraph.appendChild(document.createTextNode(keepSpaces(lines[i])));
        body.appendChild(paragraph);
      }
    }
    return document;
  }

  private static String keepSpaces(String line) {
    if (line.length() == 0) {
      return String.valueOf(NBSP);
    }
    StringBuffer buffer = new StringBuffer(line.length());
    char previous = ' ';
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == ' ' && previous == ' ') {
        buffer.append(NBSP);
        previous = NBSP;
      }
      else {
        buffer.append(c);
        previous = c;
      }
    }
    return buffer.toString();
  }
}
