package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Adjusts a deletion range so that deleting whole words leaves one word separator between the
 * neighbouring words: when the range starts after a space (or at the block start) and ends before
 * a space, it is extended over the space that follows; at the end of the block, over the space
 * that precedes it. Deleting "b" from "a b c" thus leaves "a c", not "a  c".
 */
public class WordSeparatorAdjuster {

  private XMLEditorKit editorKit;

  public WordSeparatorAdjuster() {
    this(null);
  }

  public WordSeparatorAdjuster(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Adjusts the range, which lies within the block; only ranges whose ends lie in text nodes are
   * changed.
   */
  public void adjust(Block block, Range range) {
    if (range == null || range.getCollapsed()) {
      return;
    }
    Node start = range.getStartContainer();
    Node end = range.getEndContainer();
    if (!DOMToolkit.isTextOrCDATANode(start) || !DOMToolkit.isTextOrCDATANode(end)) {
      return;
    }
    String startText = start.getNodeValue();
    String endText = end.getNodeValue();
    int startOffset = range.getStartOffset();
    int endOffset = range.getEndOffset();
    // Only whole words are adjusted.
    if (startOffset > 0 && !isSeparator(startText.charAt(startOffset - 1))
        || endOffset < endText.length() && !isSeparator(endText.charAt(endOffset))) {
      return;
    }
    if (startOffset >= startText.length() || endOffset == 0
        || isSeparator(startText.charAt(startOffset)) || isSeparator(endText.charAt(endOffset - 1))) {
      return;
    }
    boolean spaceBefore = startOffset > 0 && startText.charAt(startOffset - 1) == ' ';
    boolean spaceAfter = endOffset < endText.length() && endText.charAt(endOffset) == ' ';
    if (spaceAfter && (spaceBefore || startOffset == 0 && isAtBlockStart(block, start))) {
      range.setEnd(end, endOffset + 1);
    } else if (spaceBefore && endOffset == endText.length() && isAtBlockEnd(block, end)) {
      range.setStart(start, startOffset - 1);
    }
  }

  private static boolean isSeparator(char c) {
    return Character.isWhitespace(c) || c == '\u00a0';
  }

  private static boolean isAtBlockStart(Block block, Node text) {
    return block == null || block.getPreviousEditableElement(text, 0) == null;
  }

  private static boolean isAtBlockEnd(Block block, Node text) {
    return block == null || block.getNextEditableElement(text, text.getNodeValue().length()) == null;
  }
}
