package com.dallator.edf.xhtml;

import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.dom.RangeExtractor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Export flavor that hands back the text of the selected ranges as a String: block elements
 * (paragraphs, headings, list items, table rows, ...) and br elements end a line, table cells of
 * a row are separated by tabs.
 */
public class PlainTextExportFlavor extends ExportFlavor {

  /** Elements that start and end a line. */
  private static final Set BLOCK_ELEMENTS = new HashSet(Arrays.asList(new String[] {
      "address", "blockquote", "caption", "center", "dd", "dir", "div", "dl", "dt", "h1", "h2", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
      "h3", "h4", "h5", "h6", "hr", "li", "menu", "ol", "p", "pre", "table", "tr", "ul" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
  }));

  private static final String LINE_SEPARATOR = "\n"; //$NON-NLS-1$

  public PlainTextExportFlavor(String name) {
    super(name, "text/plain; class=java.lang.String", "Plain Text", "exports the current selection as unformatted text"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Returns the text of the ranges, or null when there is no range to export.
   */
  @Override
  public Object transformDocumentRanges(ExportParam exportParam) {
    RangeExtractor extractor = new RangeExtractor();
    extractor.setFragmentOnly(true);
    DocumentFragment fragment = extractor.cloneContents(exportParam.getRanges());
    if (fragment == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer();
    appendText(fragment, buffer);
    // a line ended by the last block is no part of the text
    int end = buffer.length();
    while (end > 0 && buffer.charAt(end - 1) == '\n') {
      end--;
    }
    return buffer.substring(0, end);
  }

  private void appendText(Node node, StringBuffer buffer) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        // non-breaking spaces become plain spaces in text
        buffer.append(child.getNodeValue().replace('\u00a0', ' '));
        break;
      case Node.ELEMENT_NODE:
        String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
        name = name.toLowerCase();
        if ("br".equals(name)) { //$NON-NLS-1$
          buffer.append(LINE_SEPARATOR);
        } else if ("td".equals(name) || "th".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
          if (hasPreviousElement(child)) {
            buffer.append('\t');
          }
          appendText(child, buffer);
        } else if (BLOCK_ELEMENTS.contains(name)) {
          endLine(buffer);
          appendText(child, buffer);
          endLine(buffer);
        } else {
          appendText(child, buffer);
        }
        break;
      default:
        break;
      }
    }
  }

  private static boolean hasPreviousElement(Node node) {
    for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      if (sibling.getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
    }
    return false;
  }

  private static void endLine(StringBuffer buffer) {
    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n') {
      buffer.append(LINE_SEPARATOR);
    }
  }

}
