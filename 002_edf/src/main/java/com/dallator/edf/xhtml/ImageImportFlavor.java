/*
 * Imports a clipboard image as a small XHTML document. createDocument reads the transfer data and
 * redraws the image into an RGB buffer. The buffer is encoded as PNG and embedded in a data URI,
 * and an html document is built whose body holds one img element. determineRanges then marks the
 * body's contents as the single range to insert.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImageImportFlavor extends ImportFlavor {

  public ImageImportFlavor(String displayName) {
    super(
        displayName,
        DataFlavor.imageFlavor.getMimeType(),
        "Image", "Inserts the contents of the clipboard into your document as a bitmap." //$NON-NLS-1$ //$NON-NLS-2$
        );
    addDataFlavor(DataFlavor.imageFlavor);
  }

  /**
   * Returns true only when reading the transfer data throws. A non-image payload, a null
   * importParam, or a failure while converting (which is printed) returns false and sets no
   * document.
   */
  @Override
  protected boolean createDocument(ImportParam importParam,
      ImportResult importResult) {
    try {
      Object obj = importResult.getTransferData();
      if (obj instanceof Image && importParam != null) {
        Image img = (Image) obj;
        try {
          XMLContainer container = toXMLContainer(img);
          importResult.setDocument(container.getDocument());
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
      return true;
    }
    return false;
  }

  @Override
  protected boolean determineRanges(ImportParam importParam,
      ImportResult importResult) {
    // Relies on the document set by createDocument. With no body it returns true and sets no
    // ranges; otherwise it sets one range spanning all of the body's children.
    Node body = XHTMLToolkit.getBody(importResult.getDocument());
    if (body != null) {
      BoundaryContainer range = BoundaryContainer.fromNodeContents(body);
      importResult.setRanges(new BoundaryContainer[] { range });
    } else {
      return true;
    }

    return false;
  }

  /**
   * A null image yields a fresh container with no document or document type set.
   */
  private XMLContainer toXMLContainer(Image image) {

    XMLContainer container = new XMLContainer();

    if (image != null) {
      byte[] imageBytes = encodePng(image);
      String dataUri = URLToolkit.makeDataURI(imageBytes, "image/png"); //$NON-NLS-1$
      container =
          buildImageDocument(
              container,
              dataUri,
              image.getWidth(null),
              image.getHeight(null)
              );
    }

    return container;
  }

  private byte[] encodePng(Image image) {
    // TYPE_INT_RGB has no alpha channel, so transparency is not carried into the PNG. A width or
    // height of zero, or -1 while still unknown, makes this constructor throw
    // IllegalArgumentException, which the catch in createDocument handles.
    BufferedImage bufImg =
        new BufferedImage(image.getWidth(null), image.getHeight(null),
            BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bufImg.createGraphics();
    g.drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null),
        null);
    g.dispose();

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // On an IOException the error is printed and null is returned, and that null is passed on to
    // makeDataURI.
    try {
      ImageIO.write(bufImg, "png", buffer); //$NON-NLS-1$
    } catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
    return buffer.toByteArray();
  }

  private XMLContainer buildImageDocument(XMLContainer container,
      String imageUri, int width, int height) {
    PSVIDocumentImplExt doc = XMLEditorKit.createNewDocument(null, "html", null); //$NON-NLS-1$
    // The document type DOCUMENT_TYPE_HTML is stored as given.
    container.setDocumentType(XMLContainer.DOCUMENT_TYPE_HTML);
    container.setDocument(doc);

    Element html = doc.getDocumentElement();
    // The newline text nodes before and after body only lay out the serialized markup.
    html.appendChild(doc.createTextNode("\n")); //$NON-NLS-1$
    Element body = doc.createElement("body"); //$NON-NLS-1$
    html.appendChild(body);

    Element img = doc.createElement("img"); //$NON-NLS-1$
    if (imageUri != null && imageUri.length() > 0) {
      img.setAttribute("src", imageUri); //$NON-NLS-1$
    }
    // Size attributes are written only when positive; e.g. a 120x80 image gives width="120" and
    // height="80". alt is always set, to an empty value.
    if (width > 0) {
      img.setAttribute("width", "" + width); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (height > 0) {
      img.setAttribute("height", "" + height); //$NON-NLS-1$ //$NON-NLS-2$
    }
    img.setAttribute("alt", ""); //$NON-NLS-1$ //$NON-NLS-2$
    body.appendChild(img);
    html.appendChild(doc.createTextNode("\n")); //$NON-NLS-1$
    return container;
  }
}
