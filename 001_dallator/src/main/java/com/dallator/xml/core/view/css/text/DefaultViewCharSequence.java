/*
 * The text of a whole view, built from its box tree: the shown text of every text box in
 * document order, U+FFFC for each replaced element, a line feed for each line break element and
 * one between the content of two blocks, and an empty place for each empty block, so the caret can
 * stand in it. An entry per box keeps where its characters start, so an index maps to a box and a
 * DOM position and back. The text is built again on first use after the view was laid out.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Boundary;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.ContentBox;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

/**
 * Walks the box tree under its box once per layout, appending each contributing box's characters
 * to text and recording an Entry with the box, its kind, its character count and its start index.
 * Every query calls ensure first, so a cleared valid flag makes the next query rebuild. The
 * generation counter rises with each build; the sequences of single boxes compare it with the
 * value they last saw and call findRange again when it differs. Index lookups scan the entries
 * linearly. DOM lookups first look for the text node holding the point, then fall back to document
 * order. Part is a fixed window onto this text that reads through to the root.
 */
public class DefaultViewCharSequence extends ViewCharSequenceHolder {

  /**
   * One character per replaced box, so each of its indexes maps to exactly one entry;
   * ViewCharSequenceTools also stops extending a word at it.
   */
  static final char OBJECT = '\uFFFC';
  static final char SEPARATOR = '\n';

  /**
   * Entry kinds: EMPTY entries have length 0; each of the others counts its characters, and
   * BLOCK_END is the separator put before a new block's content, owned by the box of the entry
   * before it.
   */
  private static final short TEXT = 0;
  private static final short ATOM = 1;
  private static final short BREAK = 2;
  private static final short EMPTY = 3;
  private static final short BLOCK_END = 4;

  /**
   * text and entries are filled together; entry starts never decrease and each matches the text
   * length at the moment the entry was added.
   */
  private final StringBuffer text = new StringBuffer();
  private final List entries = new ArrayList();
  private boolean valid = false;
  /**
   * Starts at 0 and is raised by every build, so after any build it is at least 1 and never equals
   * the -1 the box sequences use to mean "not looked up yet".
   */
  private int generation = 0;

  public DefaultViewCharSequence(final BoxView root) {
    super(root);
  }

  protected DefaultViewCharSequence getRootSequence() {
    return this;
  }

  protected int getStart() {
    return 0;
  }

  /**
   * Counts the builds, so the sequences of the boxes know when to look up their range again.
   */
  final int getGeneration() {
    // The build must run before the counter is read, or a caller would record the generation of
    // text that is about to be replaced.
    ensure();
    return generation;
  }

  /**
   * Keeps the old text and entries until the next query rebuilds them; reset drops them at once.
   */
  public void invalidate() {
    valid = false;
  }

  public void reset() {
    valid = false;
    text.setLength(0);
    entries.clear();
  }

  private void ensure() {
    if (!valid) {
      build();
    }
  }

  public int length() {
    ensure();
    return text.length();
  }

  public char charAt(final int index) {
    ensure();
    return text.charAt(index);
  }

  public String substring(final int beginIndex, final int endIndex) {
    ensure();
    return text.substring(beginIndex, endIndex);
  }

  public String toString() {
    ensure();
    return text.toString();
  }

  // ------------------------------------------------------------------ building

  private void build() {
    text.setLength(0);
    entries.clear();
    BoxView lastBlock = null;
    // Box iteration runs in document order past the end of the subtree, so the isDescendantOf test
    // is what ends the walk. next defaults to descending into the children; the branches below
    // replace it to skip a whole subtree.
    for (BoxView b = box.getFirstChild(); b != null && b.isDescendantOf(box); ) {
      BoxView next = b.iterateNextBoxViewNode();
      // Generated content, and boxes out of normal flow that are not inline, add nothing, and
      // neither do their descendants.
      if (b.isGeneratedContent() || !b.isNormalFlow() && !b.isInline()) {
        next = b.iterateNextBoxViewNodeSkipSubtree();
      } else if (b instanceof ContentBox && b.isEditable()) {
        // The separator must be appended before this box's own characters, so it lands between the
        // previous block's content and this one's.
        lastBlock = separate(lastBlock, enclosingBlock(b));
        final TextFormatter formatter = b.getFormatter().isTextFormatter() ? (TextFormatter) b.getFormatter() : null;
        if (formatter != null) {
          add(new Entry((ContentBox) b, TEXT, formatter.getText().length()));
          text.append(formatter.getText());
        } else {
          add(new Entry((ComputedStyle) b, ATOM, 1));
          text.append(OBJECT);
        }
        // A content box's characters already cover what it shows, so its children are skipped to
        // avoid counting them twice.
        next = b.iterateNextBoxViewNodeSkipSubtree();
      } else if (b instanceof InlineBoxView && ((InlineBoxView) b).isForcesNewLine()) {
        lastBlock = separate(lastBlock, enclosingBlock(b));
        add(new Entry((ComputedStyle) b, BREAK, 1));
        text.append(SEPARATOR);
      } else if (isEmptyBlock(b)) {
        lastBlock = separate(lastBlock, b);
        add(new Entry((ComputedStyle) b, EMPTY, 0));
        next = b.iterateNextBoxViewNodeSkipSubtree();
      }
      b = next;
    }
    valid = true;
    generation++;
  }

  private void add(final Entry entry) {
    // start must be taken before the caller appends, so it is the index of the entry's first
    // character.
    entry.start = text.length();
    entries.add(entry);
  }

  /**
   * Puts a line feed between the content of two blocks.
   */
  private BoxView separate(final BoxView lastBlock, final BoxView block) {
    // No separator before the first entry, none within one block, and none right after a line
    // break. Example: blocks "ab" and "cd" give "ab\ncd" with entries TEXT at 0 (length 2),
    // BLOCK_END at 2 and TEXT at 3.
    if (lastBlock != null && lastBlock != block && !entries.isEmpty()
        && ((Entry) entries.get(entries.size() - 1)).kind != BREAK) {
      final Entry previous = (Entry) entries.get(entries.size() - 1);
      final Entry end = new Entry(previous.box, BLOCK_END, 1);
      add(end);
      text.append(SEPARATOR);
    }
    return block;
  }

  /**
   * The nearest non-inline ancestor, or null when all ancestors are inline.
   */
  private static BoxView enclosingBlock(final BoxView b) {
    BoxView block = b.getParent();
    while (block != null && block.isInline()) {
      block = block.getParent();
    }
    return block;
  }

  private static boolean isEmptyBlock(final BoxView b) {
    return b.isBlock() && !b.isAnonymous() && b.getFormatter() != null && b.getFormatter().isInlineFormatter()
        && (!b.hasChildren() || !b.hasEditableContent()) && b.getNode() != null;
  }

  /**
   * The entry of the character at index, or the last entry for the end of the text.
   */
  private Entry entryAt(final int index) {
    // Returns the entry holding index, or a zero-length entry starting at index, or else the last
    // entry starting before index. In "ab\ncd", index 2 gives BLOCK_END and index 5 (the end)
    // gives the second TEXT. It returns null for an empty entry list or a negative index.
    ensure();
    Entry result = null;
    for (int i = 0; i < entries.size(); i++) {
      final Entry entry = (Entry) entries.get(i);
      if (entry.start > index) {
        break;
      }
      if (entry.start + entry.length > index || entry.length == 0 && entry.start == index) {
        return entry;
      }
      result = entry;
    }
    return result;
  }

  /**
   * The first and the end index of the characters of the boxes in the subtree of the box.
   */
  final int[] findRange(final BoxView subtree) {
    ensure();
    int first = -1;
    int end = -1;
    for (int i = 0; i < entries.size(); i++) {
      final Entry entry = (Entry) entries.get(i);
      // BLOCK_END entries are owned by the previous block's last box; counting them would stretch
      // that box's range over the line feed.
      if (entry.kind != BLOCK_END && (entry.box == subtree || entry.box.isDescendantOf(subtree))) {
        if (first < 0) {
          first = entry.start;
        }
        end = entry.start + entry.length;
      }
    }
    if (first < 0) {
      // a box without characters stands where the next box after it starts
      for (int i = 0; i < entries.size(); i++) {
        final Entry entry = (Entry) entries.get(i);
        // The first entry whose box compares greater than the subtree gives the place; with none,
        // the box stands at the end of the text.
        if (entry.box.compareTo(subtree) > 0) {
          return new int[] {entry.start, entry.start};
        }
      }
      return new int[] {text.length(), text.length()};
    }
    return new int[] {first, end};
  }

  // ------------------------------------------------------------------ positions

  /**
   * The boundary of the caret before the character at index + 1, that is after the character at
   * index; index -1 gives the start of the text.
   */
  public BoxViewBoundary getCaret(final int index) {
    final int position = index + 1;
    final Entry entry = entryAt(position);
    if (entry == null) {
      return null;
    }
    // A position at or past the entry's end gives its end boundary; Math.max(1, ...) keeps a
    // zero-length TEXT entry at its own start. EMPTY is excluded so the caret stays at the start
    // of an empty block. In "ab" with no separator, index 1 gives position 2, past TEXT at 0 of
    // length 2, so the end of that text.
    if (position >= entry.start + Math.max(1, entry.length) && entry.kind != EMPTY) {
      return entry.endBoundary();
    }
    switch (entry.kind) {
      case TEXT:
        return ((TextFormatter) entry.box.getFormatter()).getTextBoundary(position - entry.start);
      case BLOCK_END:
        return entry.endBoundary();
      default:
        return entry.box.getStartBoundary();
    }
  }

  /**
   * The DOM position of the caret at index.
   */
  private BoundaryPoint pointAt(final int index) {
    final Entry entry = entryAt(index);
    if (entry == null) {
      return null;
    }
    // BLOCK_END always maps to the end of its box's end boundary, as the line feed has no DOM
    // position of its own.
    if (index >= entry.start + Math.max(1, entry.length) && entry.kind != EMPTY || entry.kind == BLOCK_END) {
      return entry.endPoint();
    }
    return entry.pointAt(index - entry.start);
  }

  public BoundaryPoint getBoundaryPointBefore(final int index) {
    return pointAt(index);
  }

  public BoundaryPoint getBoundaryPointAfter(final int index) {
    return pointAt(index + 1);
  }

  public BoundaryContainer getBoundaryContainer(final int beginIndex, final int endIndex) {
    final BoundaryPoint start = pointAt(beginIndex);
    // endIndex not above beginIndex gives a collapsed container at the begin point; a null point
    // on either side gives null.
    final BoundaryPoint end = endIndex > beginIndex ? pointAt(endIndex) : start;
    return start != null && end != null ? new BoundaryContainer(start, end) : null;
  }

  public int getFirstIndexForBoundaryPoint(final BoundaryPoint point) {
    if (point == null) {
      return -1;
    }
    ensure();
    final Node container = point.getContainer();
    for (int i = 0; i < entries.size(); i++) {
      final Entry entry = (Entry) entries.get(i);
      // Only text entries can hold a point inside a text node; the first entry backed by that node
      // wins.
      if (entry.kind == TEXT && ((TextFormatter) entry.box.getFormatter()).getNode() == container) {
        return entry.start + ((TextFormatter) entry.box.getFormatter()).toTextPosition(point.getOffset());
      }
    }
    for (int i = 0; i < entries.size(); i++) {
      final Entry entry = (Entry) entries.get(i);
      if (entry.kind == BLOCK_END) {
        continue;
      }
      // Otherwise the first entry whose start or end lies at or after the point in document order
      // gives the index; a point after all entries maps to the end of the text.
      final BoundaryPoint start = entry.startPoint();
      if (start != null && BoundaryPoint.compareBoundaryPoints(start.getContainer(), start.getOffset(),
                                                               container, point.getOffset()) >= 0) {
        return entry.start;
      }
      final BoundaryPoint end = entry.endPoint();
      if (end != null && BoundaryPoint.compareBoundaryPoints(end.getContainer(), end.getOffset(),
                                                             container, point.getOffset()) >= 0) {
        return entry.start + entry.length;
      }
    }
    return text.length();
  }

  public int indexOf(final Boundary boundary) {
    if (boundary == null) {
      return -1;
    }
    ensure();
    final BoxView view = boundary.getView();
    for (int i = 0; i < entries.size(); i++) {
      final Entry entry = (Entry) entries.get(i);
      // Matching the view too picks this box's entry when several entries are backed by the same
      // text node.
      if (entry.box == view && entry.kind == TEXT
          && ((TextFormatter) entry.box.getFormatter()).getNode() == boundary.getContainer()) {
        return entry.start + ((TextFormatter) entry.box.getFormatter()).toTextPosition(boundary.getOffset());
      }
    }
    return getFirstIndexForBoundaryPoint(new BoundaryPoint(boundary.getContainer(), boundary.getOffset()));
  }

  public Range createRange(final int start, final int end) {
    // Ends are ordered first; null comes back when a point is missing or the view root's node does
    // not offer DOM ranges.
    final BoundaryPoint startPoint = pointAt(Math.min(start, end));
    final BoundaryPoint endPoint = pointAt(Math.max(start, end));
    final Node document = box.getViewRoot().getNode();
    if (startPoint == null || endPoint == null || !(document instanceof DocumentRange)) {
      return null;
    }
    final Range range = ((DocumentRange) document).createRange();
    range.setStart(startPoint.getContainer(), startPoint.getOffset());
    range.setEnd(endPoint.getContainer(), endPoint.getOffset());
    return range;
  }

  public ViewCharSequence viewSubSequence(final BoundaryContainer container) {
    final int start = getFirstIndexForBoundaryPoint(
        new BoundaryPoint(container.getStartContainer(), container.getStartOffset()));
    final int end = getFirstIndexForBoundaryPoint(
        new BoundaryPoint(container.getEndContainer(), container.getEndOffset()));
    // A null point is the only case that gives -1, so Math.max only clamps; an end before the
    // start gives length 0. Example: start 3 and end 5 give the part at 3 of length 2.
    return new Part(this, Math.max(0, start), Math.max(0, end - Math.max(0, start)));
  }

  /**
   * The characters of one box: where they start, how many there are, and what kind of box shows
   * them.
   */
  private static final class Entry {
    final ComputedStyle box;
    final short kind;
    final int length;
    int start;

    Entry(final ComputedStyle box, final short kind, final int length) {
      this.box = box;
      this.kind = kind;
      this.length = length;
    }

    /**
     * TEXT offsets go through the formatter's mapping to DOM offsets; EMPTY maps to the node's
     * start. Atoms, breaks and separators sit in the parent, just before the node at offset 0 and
     * just after it otherwise.
     */
    BoundaryPoint pointAt(final int offset) {
      switch (kind) {
        case TEXT:
          final TextFormatter formatter = (TextFormatter) box.getFormatter();
          return new BoundaryPoint(formatter.getNode(), formatter.toDomOffset(offset));
        case EMPTY:
          return new BoundaryPoint(box.getNode(), 0);
        default:
          return beside(box.getNode(), offset > 0);
      }
    }

    BoundaryPoint startPoint() {
      return pointAt(0);
    }

    BoundaryPoint endPoint() {
      switch (kind) {
        case TEXT:
          return pointAt(length);
        case EMPTY:
          // The end of an empty block is the node's largest offset, while its caret boundary stays
          // at the start.
          return new BoundaryPoint(box.getNode(), BoundaryPoint.getMaxOffset(box.getNode()));
        case BLOCK_END:
          return endOf(box);
        default:
          return beside(box.getNode(), true);
      }
    }

    BoxViewBoundary endBoundary() {
      if (kind == TEXT) {
        final TextFormatter formatter = (TextFormatter) box.getFormatter();
        return formatter.getTextBoundary(formatter.getText().length());
      }
      if (kind == BLOCK_END) {
        return box.getEndBoundary();
      }
      return kind == EMPTY ? box.getStartBoundary() : box.getEndBoundary();
    }

    private static BoundaryPoint endOf(final ComputedStyle box) {
      final BoxViewBoundary end = box.getEndBoundary();
      // A box without an end boundary gives null, which callers pass on as null.
      return end != null ? new BoundaryPoint(end.getContainer(), end.getOffset()) : null;
    }

    private static BoundaryPoint beside(final Node node, final boolean after) {
      final Node parent = node.getParentNode();
      int index = 0;
      // The child index is the number of earlier siblings; a third child gives (parent, 2) before
      // and (parent, 3) after.
      for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
        index++;
      }
      return new BoundaryPoint(parent, index + (after ? 1 : 0));
    }
  }

  /**
   * A fixed part of the text, from start for length characters.
   */
  private static final class Part extends AbstractViewCharSequence {
    /**
     * Unlike the box sequences, a part keeps the root it was made from instead of asking the view
     * root each time.
     */
    private final DefaultViewCharSequence root;
    private final int start;
    private final int length;

    Part(final DefaultViewCharSequence root, final int start, final int length) {
      this.root = root;
      this.start = start;
      this.length = length;
    }

    protected DefaultViewCharSequence getRootSequence() {
      return root;
    }

    protected int getStart() {
      return start;
    }

    public int length() {
      // Clamps when a rebuild shortened the root: start 10 and length 5 give 2 for a root of 12
      // and 0 for a root of 8.
      return Math.max(0, Math.min(length, root.length() - start));
    }
  }
}
