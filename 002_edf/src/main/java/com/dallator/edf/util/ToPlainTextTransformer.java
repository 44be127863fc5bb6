package com.dallator.edf.util;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Turns the content of a range into plain text: the text of the range with each run of white
 * space taken as one space, a line end between blocks, and no white space at the start and end.
 * Lists nested in the range's content are left out unless sub lists are included.
 */
public class ToPlainTextTransformer {

  private final XMLEditorKit editorKit;
  private boolean subListIncluded = true;

  public ToPlainTextTransformer(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public void setSubListIncluded(boolean subListIncluded) {
    this.subListIncluded = subListIncluded;
  }

  public boolean isSubListIncluded() {
    return subListIncluded;
  }

  /**
   * Returns the plain text of the range, or null for no range.
   */
  public String transform(Range range) {
    if (range == null || range.getStartContainer() == null) {
      return null;
    }
    StringBuffer text = new StringBuffer();
    Node root = range.getCommonAncestorContainer();
    append(root, range, text, false);
    return text.toString().trim();
  }

  private void append(Node node, Range range, StringBuffer text, boolean inList) {
    if (node instanceof CharacterData) {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        String value = ((CharacterData) node).getData();
        int start = 0;
        int end = value.length();
        if (node == range.getStartContainer()) {
          start = range.getStartOffset();
        }
        if (node == range.getEndContainer()) {
          end = range.getEndOffset();
        }
        if (start < end) {
          appendCollapsed(text, value.substring(start, end));
        }
      }
      return;
    }
    boolean list = node.getNodeType() == Node.ELEMENT_NODE && editorKit.getListToolkit().hasListName(node);
    if (list && inList && !subListIncluded) {
      return;
    }
    boolean block = node.getNodeType() == Node.ELEMENT_NODE && editorKit.isBlock(node);
    if (block) {
      endLine(text);
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (intersects(child, range)) {
        append(child, range, text, inList || list);
      }
    }
    if (block) {
      endLine(text);
    }
  }

  private static boolean intersects(Node node, Range range) {
    BoundaryPoint before = BoundaryPoint.createBefore(node);
    BoundaryPoint after = BoundaryPoint.createAfter(node);
    return BoundaryPoint.compareBoundaryPoints(after.getContainer(), after.getOffset(), range.getStartContainer(), range.getStartOffset()) > 0
        && BoundaryPoint.compareBoundaryPoints(before.getContainer(), before.getOffset(), range.getEndContainer(), range.getEndOffset()) < 0;
  }

  /**
   * Appends the text with each run of white space as one space, none at a line start.
   */
  public static void appendCollapsed(StringBuffer text, String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isWhitespace(c)) {
        int length = text.length();
        if (length > 0 && text.charAt(length - 1) != ' ' && text.charAt(length - 1) != '\n') {
          text.append(' ');
        }
      }
      else {
        text.append(c);
      }
    }
  }

  /**
   * Ends the line: drops a trailing space and adds a line break unless the text is empty or ends one.
   */
  public static void endLine(StringBuffer text) {
    int length = text.length();
    if (length > 0 && text.charAt(length - 1) == ' ') {
      text.setLength(--length);
    }
    if (length > 0 && text.charAt(length - 1) != '\n') {
      text.append('\n');
    }
  }
}
