package com.dallator.edf.format;

import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentCollector;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Clears formatting as a format rule list says: for each kind of element (inline content, inline
 * elements, paragraphs, empty blocks, containers, lists, list items, tables, rows, cells,
 * captions, the document root) the rules of that kind name the formats to take off the elements
 * of the element list's ranges; a rule with an iterator gives the element the format the iterator
 * makes of its current one instead. The mode of a kind decides whether it is processed:
 * MODE_KEEP leaves the elements alone, MODE_RETAIN and MODE_REMOVE take the formats off.
 * <p>
 * The element list holds the ranges to clean, as block fragment lists (the inline content at the
 * caret or in the selection) or as plain ranges. Block-level elements are processed when the
 * ranges cover them completely, or always when paragraphs are always to be processed.
 */
public class FormatRuleCleanup extends FormattingOperation {

  private static final BlockLevelConfig EMPTY_BLOCKS =
      new BlockLevelConfig(false, false, false, true, false, false, false, false, false, false, false, false, false);

  private static final BlockLevelConfig TABLE_CAPTIONS =
      new BlockLevelConfig(false, false, false, false, false, false, false, false, false, false, true, false, false);

  private FormatRuleList formatRuleList;
  private boolean alwaysProcessParagraphs;

  private InlineFormattingOperation inlineFormatting;

  public FormatRuleCleanup() {
    this(null);
  }

  public FormatRuleCleanup(XMLEditorKit editorKit) {
    super(editorKit, "Format Rule Cleanup");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
  }

  public void setFormatRuleList(FormatRuleList formatRuleList) {
    this.formatRuleList = formatRuleList;
  }

  public FormatRuleList getFormatRuleList() {
    return formatRuleList;
  }

  /**
   * Sets whether block-level elements are processed even if the ranges cover them only in part.
   */
  public void setAlwaysProcessParagraphs(boolean alwaysProcessParagraphs) {
    this.alwaysProcessParagraphs = alwaysProcessParagraphs;
  }

  public boolean isAlwaysProcessParagraphs() {
    return alwaysProcessParagraphs;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    ElementList elementList = getElementList();
    if (editorKit == null || elementList == null || formatRuleList == null) {
      return;
    }
    ArrayList fragmentLists = new ArrayList();
    ArrayList ranges = new ArrayList();
    int size = elementList.getSize();
    for (int i = 0; i < size; i++) {
      Object element = elementList.getElementAt(i);
      if (element instanceof BlockFragmentList) {
        BlockFragmentList fragments = (BlockFragmentList) element;
        fragmentLists.add(fragments);
        Range range = fragments.getFragment() != null ? fragments.getFragment() : fragments.getBlock();
        if (range != null) {
          ranges.add(new BoundaryContainer(range));
        }
      }
      else if (element instanceof Range) {
        ranges.add(new BoundaryContainer((Range) element));
      }
      else if (element instanceof Node) {
        ranges.add(new BoundaryContainer((Node) element));
      }
    }
    if (fragmentLists.isEmpty() && !ranges.isEmpty()) {
      BlockFragmentCollector collector = new BlockFragmentCollector(editorKit);
      collector.setReturnType(BlockFragmentCollector.RETURN_TYPE_BLOCK_FRAGMENT_LIST);
      Range[] rangeArray = (Range[]) ranges.toArray(new Range[ranges.size()]);
      java.util.Collection collected = collector.collect(rangeArray, null, false);
      if (collected != null) {
        fragmentLists.addAll(collected);
      }
    }
    // the ranges and the fragments of the fragment lists follow the edits of the cleanup
    ArrayList updates = new ArrayList();
    if (getBoundaryContainerList() != null) {
      updates.add(getBoundaryContainerList());
    }
    updates.add(ranges);
    updates.add(fragmentLists);

    cleanElements(FormatRuleList.TYPE_PARAGRAPH, BlockLevelConfig.PARAGRAPHS, ranges);
    cleanElements(FormatRuleList.TYPE_EMPTY_BLOCK, EMPTY_BLOCKS, ranges);
    cleanElements(FormatRuleList.TYPE_CONTAINER, BlockLevelConfig.CONTAINERS, ranges);
    cleanElements(FormatRuleList.TYPE_LIST, BlockLevelConfig.LISTS, ranges);
    cleanElements(FormatRuleList.TYPE_LIST_ITEM, BlockLevelConfig.LIST_ITEMS, ranges);
    cleanElements(FormatRuleList.TYPE_TABLE, BlockLevelConfig.TABLES, ranges);
    cleanElements(FormatRuleList.TYPE_TABLE_ROW, BlockLevelConfig.TABLE_ROWS, ranges);
    cleanElements(FormatRuleList.TYPE_TABLE_CELL, BlockLevelConfig.TABLE_CELLS, ranges);
    cleanElements(FormatRuleList.TYPE_TABLE_CAPTION, TABLE_CAPTIONS, ranges);
    cleanDocumentRoot(ranges);
    cleanInlineElements(ranges);
    cleanInline(fragmentLists, elementList, updates);
  }

  private boolean isProcessed(int type) {
    return formatRuleList.getFormatRuleCount(type) > 0 && formatRuleList.determineMode(type) != FormatRuleList.MODE_KEEP;
  }

  /**
   * Applies the rules of the kind to the block-level elements of the config the ranges touch.
   */
  private void cleanElements(int type, BlockLevelConfig config, ArrayList ranges) {
    if (!isProcessed(type) || ranges.isEmpty()) {
      return;
    }
    BlockLevelCollector collector = new BlockLevelCollector(getEditorKit());
    collector.setElementConfig(config);
    collector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
    ArrayList nodes = new ArrayList();
    collector.collect((Range[]) ranges.toArray(new Range[ranges.size()]), nodes, false);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node) nodes.get(i);
      if (alwaysProcessParagraphs || isCovered(node, ranges)) {
        applyRules(type, node);
      }
    }
  }

  private void cleanDocumentRoot(ArrayList ranges) {
    if (!isProcessed(FormatRuleList.TYPE_DOCUMENT_ROOT)) {
      return;
    }
    Node root = getEditorKit().getDocumentRoot();
    if (root != null && (alwaysProcessParagraphs || isCovered(root, ranges))) {
      applyRules(FormatRuleList.TYPE_DOCUMENT_ROOT, root);
    }
  }

  /**
   * Applies the inline element rules to the inline elements within the ranges.
   */
  private void cleanInlineElements(ArrayList ranges) {
    if (!isProcessed(FormatRuleList.TYPE_INLINE_ELEMENT)) {
      return;
    }
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < ranges.size(); i++) {
      collectInlineElements((BoundaryContainer) ranges.get(i), nodes);
    }
    for (int i = 0; i < nodes.size(); i++) {
      if (isCovered((Node) nodes.get(i), ranges)) {
        applyRules(FormatRuleList.TYPE_INLINE_ELEMENT, (Node) nodes.get(i));
      }
    }
  }

  private void collectInlineElements(BoundaryContainer range, ArrayList nodes) {
    Node ancestor = range.getCommonAncestorContainer();
    if (ancestor == null) {
      return;
    }
    collectInlineElements(ancestor, range, nodes);
  }

  private void collectInlineElements(Node parent, BoundaryContainer range, ArrayList nodes) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && touches(child, range)) {
        if (getEditorKit().isInline(child) && !nodes.contains(child)) {
          nodes.add(child);
        }
        collectInlineElements(child, range, nodes);
      }
    }
  }

  /**
   * Takes the inline formats of the rules off the inline content.
   */
  private void cleanInline(ArrayList fragmentLists, ElementList elementList, ArrayList updates) {
    int type = FormatRuleList.TYPE_INLINE;
    if (!isProcessed(type) || fragmentLists.isEmpty()) {
      return;
    }
    if (inlineFormatting == null) {
      inlineFormatting = new InlineFormattingOperation(getEditorKit());
    }
    DefaultElementList fragments = new DefaultElementList(fragmentLists, elementList.getSelectionDescriptor());
    int count = formatRuleList.getFormatRuleCount(type);
    for (int i = 0; i < count; i++) {
      FormatRule rule = formatRuleList.getFormatRule(i, type);
      FormatDescriptor descriptor = rule.getDescriptor();
      if (descriptor != null) {
        inlineFormatting.setElementList(fragments);
        inlineFormatting.setFormat(descriptor.getEmptyFormat());
        inlineFormatting.setFormatIterator(rule.getIterator());
        inlineFormatting.setBoundaryContainerList(updates);
        inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
        inlineFormatting.setRecorder(getRecorder());
        inlineFormatting.performEditOperation();
      }
    }
  }

  /**
   * Takes the formats of the rules of the kind off the element, or gives it the format the rule's
   * iterator makes of the current one.
   */
  private void applyRules(int type, Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE
        || (!getIgnoreReadOnly() && getEditorKit().isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING))) {
      return;
    }
    int count = formatRuleList.getFormatRuleCount(type);
    for (int i = 0; i < count; i++) {
      FormatRule rule = formatRuleList.getFormatRule(i, type);
      FormatDescriptor descriptor = rule.getDescriptor();
      if (descriptor == null || descriptor.usesNodeName() || !descriptor.isSameFormat(node)) {
        continue;
      }
      FormatIterator iterator = rule.getIterator();
      if (iterator != null) {
        Format next = iterator.next(descriptor.getFormat(node));
        if (next != null && next.isValid()) {
          next.addFormat(node);
          continue;
        }
      }
      descriptor.removeFormat(node);
    }
  }

  private static boolean isCovered(Node node, ArrayList ranges) {
    BoundaryContainer nodeRange = new BoundaryContainer(node);
    for (int i = 0; i < ranges.size(); i++) {
      BoundaryContainer range = (BoundaryContainer) ranges.get(i);
      if (isAtOrBefore(range.getStartBoundaryPoint(), nodeRange.getStartBoundaryPoint())
          && isAtOrBefore(nodeRange.getEndBoundaryPoint(), range.getEndBoundaryPoint())) {
        return true;
      }
      // a range over the whole content of the node covers it as well
      BoundaryContainer content = BoundaryContainer.fromNodeContents(node);
      if (isAtOrBefore(range.getStartBoundaryPoint(), content.getStartBoundaryPoint())
          && isAtOrBefore(content.getEndBoundaryPoint(), range.getEndBoundaryPoint())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if the first point is at or before the second; points of different trees (another
   * document) are in no order.
   */
  private static boolean isAtOrBefore(BoundaryPoint first, BoundaryPoint second) {
    short order = BoundaryPoint.compareBoundaryPoints(first, second);
    return order != BoundaryPoint.UNRELATED && order <= 0;
  }

  private static boolean touches(Node node, BoundaryContainer range) {
    BoundaryContainer nodeRange = new BoundaryContainer(node);
    return BoundaryPoint.compareBoundaryPoints(nodeRange.getEndBoundaryPoint(), range.getStartBoundaryPoint()) > 0
        && BoundaryPoint.compareBoundaryPoints(nodeRange.getStartBoundaryPoint(), range.getEndBoundaryPoint()) < 0;
  }
}
