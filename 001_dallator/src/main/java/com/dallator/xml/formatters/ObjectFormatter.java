/*
 * Decides how an object element is rendered by checking, in this order, its type attribute, an
 * embed child, the -ro-source style value, a movie parameter and finally alternative text, and
 * returns the first match. The textBuffer field is shared between createReplacedElement and the
 * recursive collectText. It is replaced with an empty buffer before each collection, so
 * collectText must only run after that reset.
 */
package com.dallator.xml.formatters;

import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the replaced element for &lt;object&gt; elements.
 */
public class ObjectFormatter extends DefaultBoxFormatter {
  /**
   * Buffer to collect the inner text of object tags that
   * can't handle themselves.
   */
  private StringBuffer textBuffer = null;

  public ObjectFormatter(BoxView boxView) {
    super(boxView);
  }


  /**
   * Creates an image replaced element if the type of the object element
   * is one of the image types currently supported. Otherwise an HTML,
   * embed or alternative text replaced element is chosen from the
   * source, the child elements or the inner text of the object element.
   *
   * @return appropriate replaced element
   */
  protected ReplacedElement createReplacedElement() {
    Element object = getDOMElement();
    // In DOM a missing type attribute reads as an empty string, so none of the type branches match
    // and the later checks take over.
    String type = object.getAttribute("type");
    // Type comparison ignores case, so "IMAGE/PNG" also yields an image element.
    if (
        type.equalsIgnoreCase("image/svg+xml")
            || type.equalsIgnoreCase("image/tiff")
            || type.equalsIgnoreCase("image/gif")
            || type.equalsIgnoreCase("image/png")
            || type.equalsIgnoreCase("image/jpeg")
        ) {
      return new ImageReplacedElement();
    } else if (type.equalsIgnoreCase("text/html")) {
      return new InnerXHTMLURLReplacedElement(this);
    } else {
      NodeList nl = object.getChildNodes();

      // PLEASE NOTE:
      // If someone wants other embedded types to be handled by specific replaced element
      // handlers like e.g. a Flash plug-in, here's the point to put the corresponding code.
      //
      if (nl != null) {
        for (int i = 0; i < nl.getLength(); i++) {
          String nodeName = nl.item(i).getNodeName();
          // Only direct children are searched. The first one named embed, in any case, wins, and
          // that node is passed to the element.
          if (nodeName.equalsIgnoreCase("embed")) {
            return new EmbedReplacedElement(nl.item(i));
          }
        }
      }
      String src = getView().getComputedStyle().getPropertyValueSimple("-ro-source");
      if (src != null && src.length() > 0) {
        // Extension checks are case-sensitive and only these suffixes count, so "logo.PNG" or
        // "photo.jpeg" reach the embed branch. Any non-empty source always produces one of these
        // three elements.
        if (src.endsWith(".tiff") || src.endsWith(".tif") || src.endsWith(".svg") || src.endsWith(".gif") || src.endsWith(".png") || src.endsWith(".jpg")) {
          return new ImageReplacedElement();
        } else if (src.endsWith(".html") || src.endsWith(".xhtml") || src.endsWith(".htm")) {
          return new InnerXHTMLURLReplacedElement(this);
        } else {
          return new EmbedReplacedElement();
        }
      }

      // No source found, check whether a param element supplies a
      // non-empty movie reference, then embed it
      //
      if (nl != null) {
        Element param;
        Node node;
        NodeList nodeList = nl;
        Object obj = null;
        Object obj1 = null;
        for (int i = 0; i < nodeList.getLength(); i++) {
          node = nodeList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            param = (Element) node;
            // Any element child whose name attribute equals movie, ignoring case, qualifies, not
            // only param elements. A child with an empty value is passed over.
            if (param.getAttribute("name").equalsIgnoreCase("movie")) {
              if (param.getAttribute("value") != null && param.getAttribute("value").length() > 0) {
                return new EmbedReplacedElement();
              }
            }
          }
        }
      }

      // Processing the alternative content if appropriate
      // (the content of the alt attribute
      // or the inner text of an object tag).
      //
      String altText = object.getAttribute("alt");
      // With a non-empty alt attribute, the no-argument element reads alt itself, so the text is
      // not copied here.
      if (altText != null && altText.length() > 0) {
        return new AltTextReplacedElement();
      } else {
        textBuffer = new StringBuffer();
        collectText(object);
        if (textBuffer.length() > 0) {
          // collectText leaves one trailing space, which is cut here. For example, "  Hello "
          // followed by <b>World</b> becomes "Hello World " and then "Hello World".
          String alt = textBuffer.substring(0, textBuffer.length() - 1);
          if (alt != null && alt.length() > 0) {
            return new AltTextReplacedElement(alt, false);
          } else {
            return new AbstractReplacedElement();
          }
        } else {
          // An object with no usable type, embed, source, movie or text gets the default 16 by 16
          // placeholder element.
          return new AbstractReplacedElement();
        }
      }
    }
  }


  /**
   * Collects the inner text of a given DOM node.
   *
   * @param parentNode the node the inner text of which shall be collected
   */
  private void collectText(Node parentNode) {
    NodeList nodeList = parentNode.getChildNodes();
    if (nodeList == null) {
      return;
    }
    String text;
    Node currentNode;
    Object obj = null;
    Object obj1 = null;
    for (int i = 0; i < nodeList.getLength(); i++) {
      currentNode = nodeList.item(i);
      // Text and CDATA nodes add their trimmed value plus one space, and blank ones add nothing.
      // Other nodes are descended into, so nested text is gathered in document order.
      if (DomUtils.isTextOrCDATA(currentNode)) {
        text = currentNode.getNodeValue();
        if (text == null || text.trim().length() <= 0) {
          continue;
        }
        textBuffer.append(text.trim());
        textBuffer.append(' ');
      } else {
        collectText(currentNode);
      }
    }
  }
}
