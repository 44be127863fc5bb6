package com.dallator.edf.xhtml;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Import flavor for files dropped or pasted from the file manager: each image file becomes an
 * img element, any other file a hyperlink to it named by the file name, one paragraph per file.
 */
public class FileListImportFlavor extends ImportFlavor {

  /** File name extensions of the images an img element can show. */
  private static final String[] IMAGE_EXTENSIONS = {".png", ".gif", ".jpg", ".jpeg", ".bmp"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  public FileListImportFlavor(String name) {
    super(name, DataFlavor.javaFileListFlavor.getMimeType(), "Files", "Inserts the files of the clipboard into your document as images or links."); //$NON-NLS-1$ //$NON-NLS-2$
    addDataFlavor(DataFlavor.javaFileListFlavor);
  }

  /**
   * Builds the document from the file list. Returns true when an error is thrown.
   */
  @Override
  protected boolean createDocument(ImportParam importParam, ImportResult importResult) {
    try {
      Object data = importResult.getTransferData();
      if (data instanceof List && importParam != null) {
        importResult.setDocument(createFileDocument((List) data));
      }
    } catch (Throwable exc) {
      exc.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * The body contents are the range; returns true when there is no body or it is empty.
   */
  @Override
  protected boolean determineRanges(ImportParam importParam, ImportResult importResult) {
    Node body = XHTMLToolkit.getBody(importResult.getDocument());
    if (body != null && body.hasChildNodes()) {
      BoundaryContainer range = new BoundaryContainer();
      range.setStart(body, 0);
      range.setEnd(body, BoundaryPoint.getMaxOffset(body));
      importResult.setRanges(new BoundaryContainer[] {range});
      return false;
    }
    return true;
  }

  private Document createFileDocument(List files) {
    Document doc = XMLEditorKit.createNewDocument(null, "html", null); //$NON-NLS-1$
    Element html = doc.getDocumentElement();
    Element body = doc.createElement("body"); //$NON-NLS-1$
    html.appendChild(body);
    for (Iterator i = files.iterator(); i.hasNext();) {
      Object item = i.next();
      if (!(item instanceof File)) {
        continue;
      }
      File file = (File) item;
      String uri = file.toURI().toString();
      Element paragraph = doc.createElement("p"); //$NON-NLS-1$
      if (isImage(file)) {
        Element img = doc.createElement("img"); //$NON-NLS-1$
        img.setAttribute("src", uri); //$NON-NLS-1$
        img.setAttribute("alt", file.getName()); //$NON-NLS-1$
        paragraph.appendChild(img);
      } else {
        Element link = doc.createElement("a"); //$NON-NLS-1$
        link.setAttribute("href", uri); //$NON-NLS-1$
        link.appendChild(doc.createTextNode(file.getName()));
        paragraph.appendChild(link);
      }
      body.appendChild(paragraph);
    }
    return doc;
  }

  private static boolean isImage(File file) {
    String name = file.getName().toLowerCase();
    for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
      if (name.endsWith(IMAGE_EXTENSIONS[i])) {
        return true;
      }
    }
    return false;
  }

}
