package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.dom.TextSplit;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.NodeProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Applies an inline format to a range within one block, or removes it.
 * <p>
 * A valid format whose descriptor uses the element name (such as <code>strong</code>) wraps each
 * run of sibling nodes of the range in a new element, unless the run already lies inside an
 * element with that format; elements with the same format inside the new element are unwrapped.
 * A valid format that uses attributes only (such as a style property) is added to the inline
 * element that the range covers completely, or to a new <code>span</code> around the run.
 * <p>
 * An empty format removes the format from the range: formatted elements that reach beyond the
 * range are split at its boundaries first, so that text outside the range keeps its format;
 * the formatted elements inside are then unwrapped, or lose the attribute or style.
 * <p>
 * After a valid or empty format the inline formatting rules of the toolkit's formatting manager
 * whose descriptor and transition match are applied as well.
 */
public class InlineFormatting extends AbstractFormatting {

  /**
   * The default type: the format is applied to the range as it is.
   */
  public static final int TYPE_DEFAULT = 0;

  /**
   * The element type: the formatting operation first expands the range to the whole elements of
   * the format's descriptor, so semantic elements are applied or removed as one.
   */
  public static final int TYPE_ELEMENT = 1;

  private static final String DEFAULT_INLINE_ELEMENT = "span";

  private Block block;
  private Range range;
  private int type = TYPE_DEFAULT;
  private boolean performed;

  private XMLEditorKit editorKit;
  private Node paragraphContainer;
  private Node firstTouched;
  private Node lastTouched;

  private TextSplit textSplit;
  private NodeSplit nodeSplit;
  private NodeInjection injection;
  private NodeCutting cutting;
  private ChangeInsertion changeInsertion;

  public InlineFormatting() {
    this(null);
  }

  public InlineFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Inline Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (textSplit != null) {
      textSplit.setEditorKit(editorKit);
    }
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
    if (injection != null) {
      injection.setEditorKit(editorKit);
    }
    if (cutting != null) {
      cutting.setEditorKit(editorKit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(editorKit);
    }
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  /**
   * Sets the range to format; it has to lie within the block.
   */
  public void setRange(Range range) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  /**
   * Sets block and range from a block fragment.
   */
  public void setBlockAndRange(BlockFragment fragment) {
    if (fragment != null) {
      setBlock(fragment.getBlock());
      setRange(fragment.getFragment());
    } else {
      setBlock(null);
      setRange(null);
    }
  }

  /**
   * Sets the type of this formatting, {@link #TYPE_DEFAULT} or {@link #TYPE_ELEMENT}.
   */
  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    performed = false;
    try {
      editorKit = getEditorKit();
      Format format = getFormat();
      if (editorKit == null || block == null || range == null || format == null || range.getCollapsed()) {
        return;
      }
      paragraphContainer = editorKit.getBlockToolkit().getParagraphContainer(block);
      if (paragraphContainer == null) {
        return;
      }
      firstTouched = null;
      lastTouched = null;
      Format before = editorKit.getInlineToolkit().getFormatForBlockFragment(range, block, format.getFormatDescriptor());
      BoundaryContainer working = new BoundaryContainer(range);
      if (format.isValid()) {
        applyFormat(format, working);
      } else if (format.isEmpty()) {
        removeFormat(format, working);
      } else {
        return;
      }
      if (performed) {
        applyRules(before, format);
        updateRange();
        recordChange();
      }
    } finally {
      editorKit = null;
      paragraphContainer = null;
    }
  }

  // Applying.

  private void applyFormat(Format format, BoundaryContainer working) {
    splitTextBoundaries(working);
    List runs = collectRuns(working);
    FormatDescriptor descriptor = format.getFormatDescriptor();
    for (int i = 0; i < runs.size(); i++) {
      List run = promote((List) runs.get(i));
      Node parent = ((Node) run.get(0)).getParentNode();
      if (!isFormattable(parent) || hasFormattedAncestor(parent, format)) {
        continue;
      }
      // Only a format that is the element name alone wraps the run in a new element; a format
      // bound to an element name (href or title on "a") is carried by such an element (below).
      if (descriptor.getNodePropertyTypes() == NodeProperty.TYPE_NAME) {
        Element element = wrap(run, format.getNodeName());
        if (element != null) {
          format.addFormat(element);
          unwrapSameFormat(element, descriptor, false);
          touched(element);
        }
      } else {
        Node carrier = null;
        // A format bound to an element name (such as href on "a") needs an element of that name.
        if (run.size() == 1 && isInlineElement((Node) run.get(0))
            && (format.getNodeName() == null || format.getNodeName().equalsIgnoreCase(DOMToolkit.getLocalName((Node) run.get(0))))) {
          carrier = (Node) run.get(0);
        } else {
          String name = format.getNodeName() != null ? format.getNodeName() : DEFAULT_INLINE_ELEMENT;
          carrier = wrap(run, name);
        }
        if (carrier != null) {
          removeFromDescendants(carrier, descriptor);
          format.addFormat(carrier);
          touched(carrier);
        }
      }
    }
  }

  /**
   * Returns true if the node or an element above it, below the paragraph container, already
   * carries the format, as the formatting controller of the format's descriptor sees it.
   */
  private boolean hasFormattedAncestor(Node node, Format format) {
    if (format.isFormatted(node)) {
      return true;
    }
    InlineFormattingController controller = getController(format.getFormatDescriptor());
    if (controller != null) {
      return controller.isFormatted(paragraphContainer, node, format);
    }
    return false;
  }

  private InlineFormattingController getController(FormatDescriptor descriptor) {
    InlineFormattingManager manager = editorKit.getInlineToolkit().getInlineFormattingManager();
    InlineFormattingController controller = manager.getFormattingController(descriptor);
    return controller != null ? controller : manager.getDefaultFormattingController();
  }

  /**
   * Wraps the run of sibling nodes in a new element with the given name.
   */
  private Element wrap(List run, String name) {
    Node first = (Node) run.get(0);
    Node last = (Node) run.get(run.size() - 1);
    Node parent = first.getParentNode();
    Element element = editorKit.createElement(parent, name);
    if (element == null) {
      return null;
    }
    ensureInjection();
    injection.setParent(parent);
    injection.setNewParent(element);
    injection.setStartChild(first);
    injection.setEndChild(last);
    injection.setBoundaryContainerList(getBoundaryContainerList());
    injection.setUpdateList(getUpdateList());
    injection.performEditOperation();
    if (element.getParentNode() == null) {
      return null;
    }
    performed = true;
    return element;
  }

  /**
   * Unwraps the elements below the given node that carry a format of the descriptor; with
   * includeSelf the node itself too.
   */
  private void unwrapSameFormat(Node node, FormatDescriptor descriptor, boolean includeSelf) {
    List found = new ArrayList();
    collectSameFormat(node, descriptor, includeSelf, found);
    for (int i = 0; i < found.size(); i++) {
      unwrap((Node) found.get(i));
    }
  }

  /**
   * Removes the formats of the descriptor from the elements below the carrier; elements left
   * without any attribute that only served as carriers are unwrapped.
   */
  private void removeFromDescendants(Node carrier, FormatDescriptor descriptor) {
    List found = new ArrayList();
    collectSameFormat(carrier, descriptor, false, found);
    Format empty = descriptor.getEmptyFormat();
    for (int i = 0; i < found.size(); i++) {
      Node element = (Node) found.get(i);
      empty.removeFormat(element);
      unwrapIfBareCarrier(element);
    }
  }

  private static void collectSameFormat(Node node, FormatDescriptor descriptor, boolean includeSelf, List found) {
    if (includeSelf && node.getNodeType() == Node.ELEMENT_NODE && descriptor.isSameFormat(node)) {
      found.add(node);
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collectSameFormat(child, descriptor, true, found);
    }
  }

  // Removing.

  private void removeFormat(Format format, BoundaryContainer working) {
    FormatDescriptor descriptor = format.getFormatDescriptor();
    splitTextBoundaries(working);
    // Split the formatted elements that reach beyond the range at its boundaries, end first so
    // the start position stays valid.
    Node outerEnd = getOutermostFormatted(working.getEndContainer(), descriptor);
    if (outerEnd != null) {
      BoundaryPoint end = splitUpTo(normalize(working.getEndBoundaryPoint(), false), outerEnd);
      if (end != null) {
        working.setEnd(end.getContainer(), end.getOffset());
      }
    }
    // The split at the start adds a node before the end: remember the node after the end so the
    // end can be found again.
    Node endParent = working.getEndContainer();
    Node afterEnd = DOMToolkit.isTextOrCDATANode(endParent) ? null : DOMToolkit.getChild(endParent, working.getEndOffset());
    Node outerStart = getOutermostFormatted(working.getStartContainer(), descriptor);
    if (outerStart != null) {
      BoundaryPoint start = splitUpTo(normalize(working.getStartBoundaryPoint(), true), outerStart);
      if (start != null) {
        working.setStart(start.getContainer(), start.getOffset());
        if (!DOMToolkit.isTextOrCDATANode(endParent)) {
          int endOffset = (afterEnd != null && afterEnd.getParentNode() == endParent)
              ? DOMToolkit.indexOf(afterEnd) : DOMToolkit.getChildCount(endParent);
          working.setEnd(endParent, endOffset);
        }
      }
    }
    List runs = collectRuns(working);
    for (int i = 0; i < runs.size(); i++) {
      List run = promote((List) runs.get(i));
      Node parent = ((Node) run.get(0)).getParentNode();
      if (!isFormattable(parent)) {
        continue;
      }
      for (int j = 0; j < run.size(); j++) {
        Node node = (Node) run.get(j);
        touched(node);
        List found = new ArrayList();
        collectSameFormat(node, descriptor, true, found);
        for (int k = 0; k < found.size(); k++) {
          removeFromElement((Node) found.get(k), format);
        }
      }
    }
  }

  private void removeFromElement(Node element, Format format) {
    FormatDescriptor descriptor = format.getFormatDescriptor();
    if (descriptor.usesNodeName()) {
      unwrap(element);
    } else {
      format.removeFormat(element);
      performed = true;
      unwrapIfBareCarrier(element);
    }
  }

  /**
   * Returns the outermost element between the node and the paragraph container that carries a
   * format of the descriptor.
   */
  private Node getOutermostFormatted(Node node, FormatDescriptor descriptor) {
    Node result = null;
    for (Node n = node; n != null && n != paragraphContainer; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && descriptor.isSameFormat(n)) {
        result = n;
      }
    }
    return result;
  }

  /**
   * Splits the elements from the point's container up to and including the ancestor, so that
   * the point falls between two elements in the ancestor's parent; returns that point. A point
   * at the very start or end of an element needs no split there.
   */
  private BoundaryPoint splitUpTo(BoundaryPoint point, Node ancestor) {
    Node container = point.getContainer();
    int offset = point.getOffset();
    Node stop = ancestor.getParentNode();
    while (container != null && container != stop) {
      Node parent = container.getParentNode();
      int index = DOMToolkit.indexOf(container);
      if (offset <= 0) {
        offset = index;
      } else if (offset >= DOMToolkit.getChildCount(container)) {
        offset = index + 1;
      } else {
        ensureNodeSplit();
        nodeSplit.setPosition(new BoundaryPoint(container, offset));
        nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
        nodeSplit.setUpdateList(getUpdateList());
        nodeSplit.performEditOperation();
        if (!nodeSplit.hasBeenPerformed()) {
          return null;
        }
        performed = true;
        offset = DOMToolkit.indexOf(nodeSplit.getFirstNode()) + 1;
      }
      container = parent;
    }
    return new BoundaryPoint(container, offset);
  }

  // Helpers.

  /**
   * Splits text nodes at the range boundaries, so the range starts and ends between nodes.
   */
  private void splitTextBoundaries(BoundaryContainer working) {
    // The splits move the range's points with the text: a start at a split goes into the second
    // half, an end at a split stays at the end of the first half.
    working.setDirections(true, false);
    Node endContainer = working.getEndContainer();
    int endOffset = working.getEndOffset();
    if (DOMToolkit.isTextOrCDATANode(endContainer) && endOffset > 0 && endOffset < BoundaryPoint.getMaxOffset(endContainer)) {
      splitText(endContainer, endOffset, working);
    }
    Node startContainer = working.getStartContainer();
    int startOffset = working.getStartOffset();
    if (DOMToolkit.isTextOrCDATANode(startContainer) && startOffset > 0 && startOffset < BoundaryPoint.getMaxOffset(startContainer)) {
      splitText(startContainer, startOffset, working);
    }
  }

  private void splitText(Node text, int offset, BoundaryContainer working) {
    ensureTextSplit();
    textSplit.setPosition(new BoundaryPoint(text, offset));
    textSplit.setBoundaryContainerList(getBoundaryContainerList());
    List updates = new ArrayList(2);
    updates.add(working);
    if (getUpdateList() != null) {
      updates.add(getUpdateList());
    }
    textSplit.setUpdateList(updates);
    textSplit.performEditOperation();
    if (textSplit.hasBeenPerformed()) {
      performed = true;
    }
  }

  /**
   * Moves a point at the start or end of a text node to the element level.
   */
  private static BoundaryPoint normalize(BoundaryPoint point, boolean start) {
    Node container = point.getContainer();
    if (DOMToolkit.isTextOrCDATANode(container) && container.getParentNode() != null) {
      int index = DOMToolkit.indexOf(container);
      if (point.getOffset() <= 0) {
        return new BoundaryPoint(container.getParentNode(), index);
      }
      return new BoundaryPoint(container.getParentNode(), index + 1);
    }
    return point;
  }

  /**
   * Splits the range into runs of consecutive sibling nodes that together cover it.
   */
  static List collectRuns(BoundaryContainer working) {
    List runs = new ArrayList();
    BoundaryPoint start = normalize(working.getStartBoundaryPoint(), true);
    BoundaryPoint end = normalize(working.getEndBoundaryPoint(), false);
    Node startContainer = start.getContainer();
    Node endContainer = end.getContainer();
    if (startContainer == endContainer) {
      addRun(runs, startContainer, start.getOffset(), end.getOffset());
      return runs;
    }
    Node common = getCommonAncestor(startContainer, endContainer);
    if (common == null) {
      return runs;
    }
    // Left side: from the start up to the common ancestor.
    Node container = startContainer;
    int offset = start.getOffset();
    Node startBranch = null;
    while (container != common) {
      addRun(runs, container, offset, DOMToolkit.getChildCount(container));
      startBranch = container;
      offset = DOMToolkit.indexOf(container) + 1;
      container = container.getParentNode();
    }
    int middleStart = (startBranch != null) ? offset : start.getOffset();
    // Right side: collected from the end upwards, added after the middle.
    List rightRuns = new ArrayList();
    container = endContainer;
    offset = end.getOffset();
    Node endBranch = null;
    while (container != common) {
      List right = new ArrayList();
      addRun(right, container, 0, offset);
      rightRuns.addAll(0, right);
      endBranch = container;
      offset = DOMToolkit.indexOf(container);
      container = container.getParentNode();
    }
    int middleEnd = (endBranch != null) ? offset : end.getOffset();
    addRun(runs, common, middleStart, middleEnd);
    runs.addAll(rightRuns);
    return runs;
  }

  private static void addRun(List runs, Node container, int from, int to) {
    if (container.getNodeType() != Node.ELEMENT_NODE && container.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
      return;
    }
    List run = new ArrayList();
    for (int i = from; i < to; i++) {
      Node child = DOMToolkit.getChild(container, i);
      if (child != null) {
        run.add(child);
      }
    }
    if (!run.isEmpty()) {
      runs.add(run);
    }
  }

  private static Node getCommonAncestor(Node a, Node b) {
    for (Node n = a; n != null; n = n.getParentNode()) {
      for (Node m = b; m != null; m = m.getParentNode()) {
        if (n == m) {
          return n;
        }
      }
    }
    return null;
  }

  /**
   * Replaces a run that covers all children of an inline element by that element, as often as
   * possible below the paragraph container.
   */
  private List promote(List run) {
    Node parent = ((Node) run.get(0)).getParentNode();
    while (parent != null && parent != paragraphContainer && isInlineElement(parent)
        && run.size() == DOMToolkit.getChildCount(parent)) {
      List promoted = new ArrayList(1);
      promoted.add(parent);
      run = promoted;
      parent = parent.getParentNode();
    }
    return run;
  }

  private boolean isInlineElement(Node node) {
    return node.getNodeType() == Node.ELEMENT_NODE && node != paragraphContainer
        && editorKit.isInline(node);
  }

  private boolean isFormattable(Node parent) {
    return parent != null && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent, true, RestrictionSet.NO_FORMATTING));
  }

  /**
   * Unwraps a carrier element of the default inline element name that has no attributes left.
   */
  private void unwrapIfBareCarrier(Node element) {
    if (element.getParentNode() != null && DEFAULT_INLINE_ELEMENT.equalsIgnoreCase(DOMToolkit.getLocalName(element))
        && !element.hasAttributes()) {
      unwrap(element);
    }
  }

  /**
   * Replaces an element by its children.
   */
  private void unwrap(Node element) {
    if (element.getParentNode() == null) {
      return;
    }
    Node first = element.getFirstChild();
    Node last = element.getLastChild();
    Node parent = element.getParentNode();
    Node next = element.getNextSibling();
    Node previous = element.getPreviousSibling();
    ensureCutting();
    cutting.setNode(element);
    cutting.setBoundaryContainerList(getBoundaryContainerList());
    cutting.setUpdateList(getUpdateList());
    cutting.performEditOperation();
    if (cutting.hasBeenPerformed()) {
      performed = true;
      if (firstTouched == element) {
        firstTouched = first != null ? first : (previous != null ? previous : parent);
      }
      if (lastTouched == element) {
        lastTouched = last != null ? last : (next != null ? next : parent);
      }
    }
  }

  private void touched(Node node) {
    if (firstTouched == null || isBefore(node, firstTouched)) {
      firstTouched = node;
    }
    if (lastTouched == null || isBefore(lastTouched, node)) {
      lastTouched = node;
    }
  }

  private static boolean isBefore(Node a, Node b) {
    if (a == b || a.getParentNode() == null || b.getParentNode() == null) {
      return false;
    }
    BoundaryPoint pa = new BoundaryPoint(a.getParentNode(), DOMToolkit.indexOf(a));
    BoundaryPoint pb = new BoundaryPoint(b.getParentNode(), DOMToolkit.indexOf(b));
    return pa.compareTo(pb) < 0;
  }

  /**
   * Sets the range to the formatted nodes.
   */
  private void updateRange() {
    if (firstTouched != null && lastTouched != null && firstTouched.getParentNode() != null
        && lastTouched.getParentNode() != null) {
      range.setStartBefore(firstTouched);
      range.setEndAfter(lastTouched);
    }
  }

  /**
   * Applies the formats of the matching inline formatting rules to the range.
   */
  private void applyRules(Format before, Format format) {
    InlineFormattingManager manager = editorKit.getInlineToolkit().getInlineFormattingManager();
    int count = manager.getFormattingRuleCount();
    if (count == 0 || firstTouched == null) {
      return;
    }
    FormatDescriptor descriptor = format.getFormatDescriptor();
    for (int i = 0; i < count; i++) {
      InlineFormattingRule rule = manager.getFormattingRule(i);
      if (!descriptor.equals(rule.getFormatDescriptor()) || rule.getFormatCount() == 0) {
        continue;
      }
      if (rule.getFormatTransition() != null && !rule.getFormatTransition().accept(before, format)) {
        continue;
      }
      BoundaryContainer ruleRange = new BoundaryContainer();
      ruleRange.setStartBefore(firstTouched);
      ruleRange.setEndAfter(lastTouched);
      InlineFragmentHandler condition = rule.getInlineFragmentCondition();
      if (condition != null && !condition.handleInlineFragment(block, ruleRange)) {
        continue;
      }
      for (int j = 0; j < rule.getFormatCount(); j++) {
        Format ruleFormat = rule.getFormat(j);
        if (ruleFormat != null && !ruleFormat.getFormatDescriptor().equals(descriptor)) {
          InlineFormatting nested = new InlineFormatting(editorKit);
          nested.setBlock(block);
          nested.setRange(ruleRange);
          nested.setFormat(ruleFormat);
          nested.setIgnoreReadOnly(getIgnoreReadOnly());
          nested.setBoundaryContainerList(getBoundaryContainerList());
          nested.setUpdateList(getUpdateList());
          nested.performEditOperation();
        }
      }
    }
  }

  /**
   * Records the formatting as a tracked change when changes are recorded.
   */
  private void recordChange() {
    Recorder recorder = determineRecorder();
    if (recorder != null && firstTouched != null && firstTouched.getParentNode() != null) {
      if (changeInsertion == null) {
        changeInsertion = new ChangeInsertion(editorKit);
        changeInsertion.setType("ro-edf-change");
        changeInsertion.setIgnoreReadOnly(true);
      }
      changeInsertion.setUpdateList(getUpdateList());
      changeInsertion.setRange(new BoundaryContainer(range));
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();
    }
  }

  private void ensureTextSplit() {
    if (textSplit == null) {
      textSplit = new TextSplit(editorKit);
      textSplit.setIgnoreReadOnly(true);
    }
  }

  private void ensureNodeSplit() {
    if (nodeSplit == null) {
      nodeSplit = new NodeSplit(editorKit);
      nodeSplit.setIgnoreReadOnly(true);
    }
  }

  private void ensureInjection() {
    if (injection == null) {
      injection = new NodeInjection(editorKit);
      injection.setIgnoreReadOnly(true);
    }
  }

  private void ensureCutting() {
    if (cutting == null) {
      cutting = new NodeCutting(editorKit);
      cutting.setIgnoreReadOnly(true);
    }
  }
}
