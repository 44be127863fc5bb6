/*
 * Supplies SVG content for a replaced box. The content comes either from an external source named
 * by the -ro-source CSS property or from the element's own inline markup. updateStyle picks the
 * source and stores it as a LayoutBox in image. The size getters read that field and return -1
 * while it is null. paintContent also falls back to the superclass while image is null. Inline
 * markup is first copied into a new standalone SVG document.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.url.ImportHandler;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.imageloader.SVGImage;
import com.dallator.util.imageloader.ExternalImage;
import com.dallator.util.imageloader.LayoutBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGReplacedElement extends AbstractReplacedElement {

  public final static String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
  public final static String SVG_ROOT_NAME = "svg";

  public final static String PROPERTY_RO_SOURCE = "-ro-source";

  private LayoutBox image = null;
  private String[] imageClassNames = {"com.dallator.util.imageloader.SVGImage", "com.dallator.util.imageloader.RasterImage", "com.dallator.util.image.PDFImg"};

  public void release() {
    super.release();
  }

  public void updateStyle() {
    BoxView box = ((DefaultBoxFormatter)getReplacedElementView()).getBoxView();
    ViewRoot viewRoot = box.getViewRoot();
    String src = getReplacedElementView().getComputedStyle().getPropertyValue(PROPERTY_RO_SOURCE);
    // A non-empty -ro-source is resolved against the element's base URI.
    if ((src != null) && (src.length() > 0)) {     // import svg from external file
      String baseUri = DomUtils.getBaseUri(getReplacedElementView().getDOMElement());
      try {
        // Returning here skips the inline path once the external image is built.
        image = new ExternalImage(ImportHandler.resolveUrl(baseUri, src), new com.dallator.util.ResourceLoader(), imageClassNames, viewRoot.getImageCache().getStorage(), null);
        return;
      }
      catch (MalformedURLException ignore) {}
    }
    // Reached when there is no source, the source is empty, or its URL was malformed.
    image = new SVGImage();
    ((SVGImage)image).setDocument(toSvgDocument(getReplacedElementView().getDOMElement()), viewRoot);
  }

  /**
   * Builds a new document whose root is an svg element in the SVG namespace. The source node's
   * attributes and deep copies of its children are placed under that root.
   */
  private Document toSvgDocument(Node node) {
    Document document = SVGDOMImplementation.getDOMImplementation().createDocument(SVG_NAMESPACE, SVG_ROOT_NAME, null);
    // Sets the document URL from the node's base URI. Any failure, including a missing base URI or
    // a non-Batik document, is ignored and leaves the document without a URL.
    try {
      ((SVGOMDocument)document).setURLObject(new URL(DomUtils.getBaseUri(node)));
    }
    catch (Exception ignore) {
    }
    Element root = document.getDocumentElement();
    NamedNodeMap attributes = node.getAttributes();
    int length = attributes.getLength();
    for (int i = 0; i < length; i++) {
      // Attributes are set by local name with no namespace, so two attributes sharing a local name
      // end up with the later one's value.
      root.setAttribute(attributes.item(i).getLocalName(), attributes.item(i).getNodeValue());
    }
    NodeList childNodes = node.getChildNodes();
    length = childNodes.getLength();
    for (int i = 0; i < length; i++) {
      // importNode copies each child into the new document, leaving the source DOM unchanged.
      root.appendChild(document.importNode(childNodes.item(i), true));
    }
    return document;
  }

  public int getIntrinsicHeight() {
    return (image != null) ? image.getHeight() : -1;
  }

  public int getIntrinsicWidth() {
    return (image != null) ? image.getWidth() : -1;
  }

  public void paintContent(Graphics2D g2d) {
    if (image != null) {
      image.paint(g2d, 0, 0);
    }
    else {
      super.paintContent(g2d);
    }
  }
}
