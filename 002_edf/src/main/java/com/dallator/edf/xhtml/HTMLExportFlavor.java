package com.dallator.edf.xhtml;

import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.xml.sourceloader.XMLSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Export flavor that hands back the selected ranges as HTML markup. By default the copy is a
 * whole document: the ranges keep the elements that hold them (the list or table they come
 * from) and the style elements of the source document go into its head, so the copy looks the
 * same when pasted back. With fragment only set, just the markup of the ranges is written.
 */
public class HTMLExportFlavor extends ExportFlavor {

  private boolean fragmentOnly = false;

  public HTMLExportFlavor(String name, String mimeType, String presentationName) {
    super(name, mimeType, presentationName, "exports the current selection as HTML"); //$NON-NLS-1$
  }

  public void setFragmentOnly(boolean fragmentOnly) {
    this.fragmentOnly = fragmentOnly;
  }

  /**
   * Returns the markup of the ranges as a String, or null when there is no range to export.
   */
  @Override
  public Object transformDocumentRanges(ExportParam exportParam) {
    BoundaryContainer[] ranges = exportParam.getRanges();
    RangeExtractor extractor = new RangeExtractor();
    extractor.setFragmentOnly(fragmentOnly);
    DocumentFragment fragment = extractor.cloneContents(ranges);
    if (fragment == null) {
      return null;
    }
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    String markup = serializer.serialize(fragment);
    if (fragmentOnly) {
      return markup;
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"); //$NON-NLS-1$
    Document document = DOMToolkit.getOwnerDocument(ranges[0].getStartContainer());
    Element head = findChild(document.getDocumentElement(), "head"); //$NON-NLS-1$
    if (head != null) {
      for (Node child = head.getFirstChild(); child != null; child = child.getNextSibling()) {
        if ("style".equalsIgnoreCase(child.getNodeName())) { //$NON-NLS-1$
          buffer.append(serializer.serialize(child));
        }
      }
    }
    buffer.append("</head>"); //$NON-NLS-1$
    buffer.append(markup); // the ranges in their context, the body included
    buffer.append("</html>"); //$NON-NLS-1$
    return buffer.toString();
  }

  private static Element findChild(Node parent, String name) {
    if (parent != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(child.getLocalName() != null ? child.getLocalName() : child.getNodeName())) {
          return (Element) child;
        }
      }
    }
    return null;
  }

}
