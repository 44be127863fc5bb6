/*
 * Gathers the text and CDATA nodes each range touches, joins their data into one TextContext so a
 * converter can see neighbouring characters and each text's language, and then converts only the
 * part of each node that lies inside the range. Changed slices are written through a
 * TextReplacement that is created once and reused; if a range yields any change and a recorder is
 * set, a reused ChangeInsertion records that range. A type and a range or range list must be set
 * before performEditOperation; an unknown type or a missing editor kit makes it do nothing.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.TextReplacement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Converts the characters of the text within a range, or a list of ranges: to upper case (type
 * 1), lower case (2), toggled case (3), title case (4), sentence case (5), or, in text set in a
 * symbol font, into the symbol code area (6). Text that the type leaves as it is stays untouched;
 * each changed text node is rewritten as one edit.
 */
public class CharacterConversion extends EditOperation {

  /**
   * Values for setType; any other value, including the default 0, makes createConverter return
   * null.
   */
  public static final int TYPE_UPPER_CASE = 1;
  public static final int TYPE_LOWER_CASE = 2;
  public static final int TYPE_TOGGLE_CASE = 3;
  public static final int TYPE_TITLE_CASE = 4;
  public static final int TYPE_SENTENCE_CASE = 5;
  public static final int TYPE_SYMBOL = 6;

  /**
   * Only one of range and rangeList is set at a time, because each setter clears the other.
   */
  private Range range;
  private Range[] rangeList;
  private int type;

  /**
   * Both helpers are created lazily and reused across texts and ranges.
   */
  private TextReplacement textReplacement;
  private ChangeInsertion changeInsertion;

  public CharacterConversion() {
    this(null);
  }

  public CharacterConversion(XMLEditorKit editorKit) {
    super(editorKit, "Character Conversion");
  }

  /**
   * Passes the new kit on to helpers that already exist, so a reused helper never keeps working on
   * an old kit.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (textReplacement != null) {
      textReplacement.setEditorKit(editorKit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the range to convert; a single range replaces a range list.
   */
  public void setRange(Range range) {
    this.range = range;
    this.rangeList = null;
  }

  public Range getRange() {
    return range;
  }

  /**
   * Sets the ranges to convert; a range list replaces a single range.
   */
  public void setRangeList(Range[] rangeList) {
    this.rangeList = rangeList;
    this.range = null;
  }

  public Range[] getRangeList() {
    return rangeList;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    CharConverter converter = createConverter(editorKit);
    if (converter == null || editorKit == null) {
      return;
    }
    // A single range takes precedence, and null entries of a range list are skipped.
    if (range != null) {
      convert(editorKit, converter, range);
    } else if (rangeList != null) {
      for (int i = 0; i < rangeList.length; i++) {
        if (rangeList[i] != null) {
          convert(editorKit, converter, rangeList[i]);
        }
      }
    }
  }

  private CharConverter createConverter(XMLEditorKit editorKit) {
    switch (type) {
      case TYPE_UPPER_CASE:
        return new CharConverter.UpperCaseConverter();
      case TYPE_LOWER_CASE:
        return new CharConverter.LowerCaseConverter();
      case TYPE_TOGGLE_CASE:
        return new CharConverter.ToggleCaseConverter();
      case TYPE_TITLE_CASE:
        return new CharConverter.TitleCaseConverter();
      case TYPE_SENTENCE_CASE:
        return new CharConverter.SentenceCaseConverter();
      case TYPE_SYMBOL:
        // The symbol converter needs the editor kit, so without one there is no converter and the
        // operation returns early.
        return editorKit != null ? new CharConverter.SymbolConverter(editorKit) : null;
      default:
        return null;
    }
  }

  private void convert(XMLEditorKit editorKit, CharConverter converter, Range target) {
    List texts = new ArrayList();
    collectTexts(target.getCommonAncestorContainer(), target, texts);
    if (texts.isEmpty()) {
      return;
    }
    TextContext context = new TextContext(editorKit, texts);
    boolean changed = false;
    // Holds the index of the current text's first character within the context content. With texts
    // "ab" and "cde" and a range from offset 1 of the first to offset 2 of the second, the first
    // text converts its j = 1 at index 1, base becomes 2, and the second converts j = 0 and 1 at
    // indices 2 and 3.
    int base = 0;
    for (int i = 0; i < texts.size(); i++) {
      CharacterData text = (CharacterData) texts.get(i);
      int length = text.getLength();
      // Only the texts that hold the range's boundaries are trimmed to its offsets; texts in
      // between are taken whole.
      int from = (text == target.getStartContainer()) ? target.getStartOffset() : 0;
      int to = (text == target.getEndContainer()) ? target.getEndOffset() : length;
      Node element = text.getParentNode();
      // Skips texts the converter filters out, and texts in non-editable elements unless read-only
      // is ignored.
      if (from < to && element != null && !converter.filterNode(context, element)
          && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(element, true, RestrictionSet.NOT_EDITABLE))) {
        StringBuffer converted = new StringBuffer(to - from);
        for (int j = from; j < to; j++) {
          converted.append(converter.convertChar(context, base + j));
        }
        String original = text.getData().substring(from, to);
        // Unchanged slices are not rewritten, so text the type leaves as it is produces no edit.
        if (!original.equals(converted.toString())) {
          replace(editorKit, text, from, to - from, converted.toString());
          changed = true;
        }
      }
      // Base grows by the length read before the replacement, even for skipped texts, so indices
      // stay aligned with the context content built at the start.
      base += length;
    }
    // One change is recorded for the whole target range, not for each text.
    if (changed) {
      recordChange(editorKit, target);
    }
  }

  /**
   * Collects the text and CDATA nodes that the range touches, in document order.
   */
  private static void collectTexts(Node node, Range target, List texts) {
    // Text and CDATA nodes are leaves; any other node is searched through its children.
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (intersects(node, target)) {
        texts.add(node);
      }
      return;
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collectTexts(child, target, texts);
    }
  }

  /**
   * Returns true if the text node ends after the range start and starts before the range end.
   */
  private static boolean intersects(Node text, Range target) {
    // A text that ends exactly at the range start, or starts exactly at its end, is not collected.
    return BoundaryPoint.compareBoundaryPoints(text, BoundaryPoint.getMaxOffset(text), target.getStartContainer(), target.getStartOffset()) > 0
        && BoundaryPoint.compareBoundaryPoints(text, 0, target.getEndContainer(), target.getEndOffset()) < 0;
  }

  private void replace(XMLEditorKit editorKit, CharacterData text, int offset, int count, String string) {
    if (textReplacement == null) {
      textReplacement = new TextReplacement(editorKit);
    }
    textReplacement.setNode(text);
    textReplacement.setOffset(offset);
    textReplacement.setCount(count);
    textReplacement.setString(string);
    // Read-only rules were already checked in convert, so the replacement itself does not check
    // them again.
    textReplacement.setIgnoreReadOnly(true);
    // Tracked ranges and boundaries are updated by the replacement's edit.
    textReplacement.setBoundaryContainerList(getBoundaryContainerList());
    textReplacement.performEditOperation();
  }

  private void recordChange(XMLEditorKit editorKit, Range target) {
    Recorder recorder = getRecorder();
    if (recorder != null) {
      if (changeInsertion == null) {
        changeInsertion = new ChangeInsertion(editorKit);
        changeInsertion.setType("ro-edf-change");
        changeInsertion.setIgnoreReadOnly(true);
      }
      changeInsertion.setBoundaryContainerList(getBoundaryContainerList());
      // The recorded change covers the converted range as given, including any texts that were
      // skipped.
      changeInsertion.setRange(new BoundaryContainer(target));
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();
    }
  }

  /**
   * The text of the touched text nodes as one sequence, with the language of each text's
   * element.
   */
  private static final class TextContext implements CharConverterContext {

    private final XMLEditorKit editorKit;
    private final List texts;
    private final String content;

    TextContext(XMLEditorKit editorKit, List texts) {
      this.editorKit = editorKit;
      this.texts = texts;
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < texts.size(); i++) {
        buffer.append(((CharacterData) texts.get(i)).getData());
      }
      content = buffer.toString();
    }

    public int length() {
      return content.length();
    }

    public char charAt(int index) {
      return content.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
      return content.subSequence(start, end);
    }

    public String toString() {
      return content;
    }

    /**
     * Finds the text that holds the offset by adding up text lengths: with lengths 2 and 3, offset
     * 3 falls in the second text. It returns null past the end, for a parent that is not an
     * element, or when there is no styled document.
     */
    public String languageAt(int offset) {
      int base = 0;
      for (int i = 0; i < texts.size(); i++) {
        CharacterData text = (CharacterData) texts.get(i);
        if (offset < base + text.getLength()) {
          Node parent = text.getParentNode();
          if (parent instanceof Element && editorKit.getStyledDocument() != null) {
            return editorKit.getStyledDocument().getLanguage((Element) parent);
          }
          return null;
        }
        base += text.getLength();
      }
      return null;
    }
  }
}
