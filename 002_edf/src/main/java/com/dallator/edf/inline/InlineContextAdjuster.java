package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementListAdjuster;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.IntegerSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Adjusts a list of block fragment lists to the context an inline operation works on.
 * <ul>
 * <li>A caret without selection (a collapsed fragment) is expanded to the element of the
 * expansion format that holds it, else to the word it touches (word expansion 0); without such
 * a context it is dropped, unless the dot fallback keeps it as it is. A caret within an element
 * of the word exclusion format (e.g. the text of a hyperlink) is not expanded to a word.</li>
 * <li>With an expansion format, a selection is widened to the whole elements of that format at
 * its ends.</li>
 * <li>Empty paragraphs and line break elements can be left out.</li>
 * <li>If the number of resulting block fragment lists is not in the element list size set, the
 * result is null.</li>
 * </ul>
 * The result is null if nothing is left to work on.
 */
public class InlineContextAdjuster implements ElementListAdjuster {

  /**
   * No word expansion: a caret stays where it is.
   */
  public static final int WORD_EXPANSION_NONE = 1;

  /**
   * A caret within or at the edge of a word is expanded to the word (hyperlinks and bookmarks).
   */
  public static final int WORD_EXPANSION_WORD = 0;

  private XMLEditorKit editorKit;
  private FormatDescriptor expansionFormat;
  private FormatDescriptor wordExclusionFormat;
  private boolean useEmptyParagraphs = true;
  private boolean useLineBreaks = true;
  private boolean dotFallbackEnabled;
  private int wordExpansion = WORD_EXPANSION_WORD;
  private IntegerSet elementListSizeSet;

  public InlineContextAdjuster() {
    this(null);
  }

  public InlineContextAdjuster(XMLEditorKit editorKit) {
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
   * Sets the descriptor whose elements a caret or selection is expanded to, or null.
   */
  public void setExpansionFormat(FormatDescriptor expansionFormat) {
    this.expansionFormat = expansionFormat;
  }

  public FormatDescriptor getExpansionFormat() {
    return expansionFormat;
  }

  /**
   * Sets the descriptor of the elements whose text a caret is not expanded to a word in.
   */
  public void setWordExclusionFormat(FormatDescriptor wordExclusionFormat) {
    this.wordExclusionFormat = wordExclusionFormat;
  }

  public void setUseEmptyParagraphs(boolean useEmptyParagraphs) {
    this.useEmptyParagraphs = useEmptyParagraphs;
  }

  public boolean isUseEmptyParagraphs() {
    return useEmptyParagraphs;
  }

  public void setUseLineBreaks(boolean useLineBreaks) {
    this.useLineBreaks = useLineBreaks;
  }

  public boolean isUseLineBreaks() {
    return useLineBreaks;
  }

  /**
   * With the dot fallback a caret that cannot be expanded is kept as a collapsed fragment.
   */
  public void setDotFallbackEnabled(boolean dotFallbackEnabled) {
    this.dotFallbackEnabled = dotFallbackEnabled;
  }

  public boolean isDotFallbackEnabled() {
    return dotFallbackEnabled;
  }

  /**
   * Sets the word expansion, {@link #WORD_EXPANSION_NONE} or {@link #WORD_EXPANSION_WORD}.
   */
  public void setWordExpansion(int wordExpansion) {
    this.wordExpansion = wordExpansion;
  }

  public int getWordExpansion() {
    return wordExpansion;
  }

  /**
   * Sets the allowed numbers of resulting block fragment lists, or null for any number.
   */
  public void setElementListSizeSet(IntegerSet elementListSizeSet) {
    this.elementListSizeSet = elementListSizeSet;
  }

  public IntegerSet getElementListSizeSet() {
    return elementListSizeSet;
  }

  public ElementList adjustList(ElementList list) {
    if (list == null || editorKit == null) {
      return null;
    }
    List results = new ArrayList();
    int size = list.getSize();
    for (int i = 0; i < size; i++) {
      Object element = list.getElementAt(i);
      if (!(element instanceof BlockFragmentList)) {
        continue;
      }
      BlockFragmentList fragments = (BlockFragmentList) element;
      Block block = fragments.getBlock();
      if (block == null || (!useEmptyParagraphs && (block.isEmpty() || block.isSpaceOnly()))) {
        continue;
      }
      BlockFragmentList adjusted = isCollapsed(fragments) ? adjustDot(fragments, block) : adjustSelection(fragments, block);
      if (adjusted != null) {
        results.add(adjusted);
      }
    }
    if (results.isEmpty()) {
      return null;
    }
    if (elementListSizeSet != null && !elementListSizeSet.contains(results.size())) {
      return null;
    }
    return new DefaultElementList(results, list.getSelectionDescriptor());
  }

  private static boolean isCollapsed(BlockFragmentList fragments) {
    for (int i = 0; i < fragments.size(); i++) {
      if (!((Range) fragments.get(i)).getCollapsed()) {
        return false;
      }
    }
    return true;
  }

  private BlockFragmentList adjustDot(BlockFragmentList fragments, Block block) {
    Range dot = fragments.getFragment();
    if (dot == null && fragments.size() > 0) {
      dot = (Range) fragments.get(0);
    }
    if (dot == null) {
      return null;
    }
    BoundaryContainer expanded = null;
    if (expansionFormat != null) {
      Node element = findFormattedElement(dot.getStartContainer(), block, expansionFormat);
      if (element != null) {
        expanded = BoundaryContainer.fromNodeContents(element);
      }
    }
    if (expanded == null && wordExpansion == WORD_EXPANSION_WORD
        && (wordExclusionFormat == null || findFormattedElement(dot.getStartContainer(), block, wordExclusionFormat) == null)) {
      expanded = getWordRange(dot.getStartContainer(), dot.getStartOffset());
    }
    if (expanded != null) {
      return createList(expanded, block);
    }
    return dotFallbackEnabled ? fragments : null;
  }

  private BlockFragmentList adjustSelection(BlockFragmentList fragments, Block block) {
    List kept = new ArrayList();
    for (int i = 0; i < fragments.size(); i++) {
      Range fragment = (Range) fragments.get(i);
      if (fragment.getCollapsed()) {
        continue;
      }
      if (!useLineBreaks && editorKit.getInlineToolkit().isLineBreakElement(fragment)) {
        continue;
      }
      kept.add(fragment);
    }
    if (kept.isEmpty()) {
      return null;
    }
    BoundaryContainer overall = new BoundaryContainer();
    Range first = (Range) kept.get(0);
    Range last = (Range) kept.get(kept.size() - 1);
    overall.setStart(first.getStartContainer(), first.getStartOffset());
    overall.setEnd(last.getEndContainer(), last.getEndOffset());
    if (expansionFormat != null) {
      Node startElement = findFormattedElement(overall.getStartContainer(), block, expansionFormat);
      if (startElement != null) {
        overall.setStartBefore(startElement.getFirstChild() != null ? startElement.getFirstChild() : startElement);
      }
      Node endElement = findFormattedElement(overall.getEndContainer(), block, expansionFormat);
      if (endElement != null) {
        overall.setEndAfter(endElement.getLastChild() != null ? endElement.getLastChild() : endElement);
      }
      return createList(overall, block);
    }
    return new BlockFragmentList(kept, block, overall);
  }

  private static BlockFragmentList createList(BoundaryContainer range, Block block) {
    List list = new ArrayList(1);
    list.add(range);
    return new BlockFragmentList(list, block, new BoundaryContainer(range));
  }

  /**
   * Returns the nearest element from the node up to the paragraph container that carries a
   * format of the descriptor.
   */
  private Node findFormattedElement(Node node, Block block, FormatDescriptor descriptor) {
    Node container = editorKit.getBlockToolkit().getParagraphContainer(block);
    for (Node n = node; n != null && n != container; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && descriptor.isSameFormat(n)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Returns the range of the word that the point lies within or touches, in the point's text
   * node, or null.
   */
  static BoundaryContainer getWordRange(Node container, int offset) {
    if (container == null || (container.getNodeType() != Node.TEXT_NODE && container.getNodeType() != Node.CDATA_SECTION_NODE)) {
      return null;
    }
    String text = container.getNodeValue();
    int start = offset;
    while (start > 0 && isWordCharacter(text.charAt(start - 1))) {
      start--;
    }
    int end = offset;
    while (end < text.length() && isWordCharacter(text.charAt(end))) {
      end++;
    }
    if (start == end) {
      return null;
    }
    return new BoundaryContainer(new BoundaryPoint(container, start), new BoundaryPoint(container, end));
  }

  private static boolean isWordCharacter(char c) {
    return Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || Character.getType(c) == Character.NON_SPACING_MARK;
  }
}
