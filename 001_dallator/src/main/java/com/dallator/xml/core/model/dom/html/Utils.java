package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.model.dom.parser.DOMParserExt;

import java.net.URI;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Value helpers of the HTML element classes.
 */
final class Utils {

  private Utils() {
  }

  /**
   * Normalizes an enumerated or case-insensitive attribute value for reading: surrounding white
   * space is removed and the value is lower-cased, so " Center" reads as "center". Null stays
   * null.
   */
  static String normalizeValue(String value) {
    if (value == null) {
      return null;
    }
    return value.trim().toLowerCase(Locale.ENGLISH);
  }

  /**
   * Parses an integer attribute value. A missing, empty or unparsable value gives defaultValue;
   * a parsed value is bounded to min..max. Unless strict is set, leading white space is skipped
   * and parsing stops at the first character that is not a digit, so "300px" gives 300; with
   * strict set the whole trimmed value must be a number.
   */
  static int parseIntAttribute(String value, int min, int max, int defaultValue, boolean strict) {
    if (value == null) {
      return defaultValue;
    }
    String text = value.trim();
    if (!strict) {
      int end = 0;
      if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+')) {
        end++;
      }
      while (end < text.length() && Character.isDigit(text.charAt(end))) {
        end++;
      }
      text = text.substring(0, end);
    }
    long result;
    try {
      result = Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
    if (result < min) {
      return min;
    }
    if (result > max) {
      return max;
    }
    return (int) result;
  }

  /**
   * @return the local name of the node, or its node name when it has none
   */
  static String localNameOf(Node node) {
    return((node.getLocalName() != null) ? node.getLocalName() : node.getNodeName());
  }

  /**
   * @return the nearest form element enclosing the node, or null
   */
  static HTMLFormElement findForm(Node node) {
    for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (parent instanceof HTMLFormElement) {
        return((HTMLFormElement) parent);
      }
    }
    return(null);
  }

  /**
   * Sends a bubbling, cancelable event of the given type, such as "focus", to the element.
   */
  static void dispatchSimpleEvent(Element element, String type) {
    Document document = element.getOwnerDocument();
    if (document instanceof DocumentEvent) {
      Event event = ((DocumentEvent) document).createEvent("Events");
      event.initEvent(type, true, true);
      ((EventTarget) element).dispatchEvent(event);
    }
  }

  /**
   * Checks the radio button and unchecks the other radio buttons of the same name in the same
   * form, or in the document when it is in no form.
   */
  static void checkRadio(HTMLInputElement radio) {
    String name = radio.getName();
    Node scope = radio.getForm();
    if (scope == null) {
      scope = radio.getOwnerDocument();
    }
    if (name != null && name.length() > 0 && scope != null) {
      uncheckRadios(scope, name, radio);
    }
    radio.setChecked(true);
  }

  private static void uncheckRadios(Node node, String name, HTMLInputElement checked) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof HTMLInputElement && child != checked) {
        HTMLInputElement input = (HTMLInputElement) child;
        if ("radio".equals(input.getType()) && name.equals(input.getName()) && input.getChecked()
            && input.getForm() == checked.getForm()) {
          input.setChecked(false);
        }
      }
      uncheckRadios(child, name, checked);
    }
  }

  /**
   * Parses the document at the URI, resolved against the element's base URI, as an XHTML
   * document. Returns null for an empty URI or a document that cannot be read.
   */
  static Document loadDocument(Element element, String uri) {
    if (uri == null || uri.trim().length() == 0) {
      return(null);
    }
    try {
      String base = element.getBaseURI();
      String resolved = (base != null) ? new URI(base).resolve(uri.trim()).toString() : uri.trim();
      DOMParserExt parser = new DOMParserExt();
      parser.parse(resolved);
      return(parser.getDocument());
    } catch (Exception e) {
      return(null);
    }
  }

}
