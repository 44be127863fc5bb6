package com.dallator.util.imageloader;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * An SVG image rendered with Batik: built from an SVG document (made with Batik's SVG DOM) or
 * from SVG data; its size is the document size the SVG gives (width and height attributes).
 */
public class SVGImage implements LoadableImage {

  private GraphicsNode root;
  private int width = -1;
  private int height = -1;

  /**
   * Builds the image from the SVG document. The owner (the view root) is not needed for
   * building; an SVG that fails to build leaves the image unloaded.
   */
  public void setDocument(Document document, Object owner) {
    build(document);
  }

  public boolean load(URL url, byte[] data) {
    try {
      SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
      Document document = factory.createSVGDocument(url != null ? url.toString() : null, new ByteArrayInputStream(data));
      return build(document);
    }
    catch (IOException e) {
      return false;
    }
  }

  private boolean build(Document document) {
    root = null;
    width = -1;
    height = -1;
    try {
      UserAgentAdapter userAgent = new UserAgentAdapter();
      BridgeContext context = new BridgeContext(userAgent, new DocumentLoader(userAgent));
      context.setDynamicState(BridgeContext.STATIC);
      root = new GVTBuilder().build(context, document);
      Dimension2D size = context.getDocumentSize();
      if (size != null) {
        width = (int)Math.ceil(size.getWidth());
        height = (int)Math.ceil(size.getHeight());
      }
      return true;
    }
    catch (BridgeException e) {
      root = null;
      return false;
    }
    catch (RuntimeException e) {
      root = null;
      return false;
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public boolean isLoaded() {
    return root != null;
  }

  public void paint(Graphics2D g, int x, int y) {
    if (root != null) {
      AffineTransform saved = g.getTransform();
      g.translate(x, y);
      root.paint(g);
      g.setTransform(saved);
    }
  }

  public void draw(Graphics2D g, int x, int y, int width, int height) {
    if (root != null) {
      AffineTransform saved = g.getTransform();
      g.translate(x, y);
      if (this.width > 0 && this.height > 0) {
        g.scale((double)width / this.width, (double)height / this.height);
      }
      root.paint(g);
      g.setTransform(saved);
    }
  }
}
