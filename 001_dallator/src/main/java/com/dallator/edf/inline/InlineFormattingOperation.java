/*
 * Applies or removes an inline formatting over a block's range by wrapping selected text and nodes
 * in formatting elements, or by stripping formatting from their ancestors. execute normalizes a
 * copy of the range into selection and puts the range, the selection and any tracked ranges into
 * collectedNodes, which every DOM sub-operation receives so its edits keep them current. It then
 * branches on the format's direction and the mode: apply per fragment, apply as one cohesive
 * wrapper, or remove per fragment. Each branch makes its DOM changes through lazily created,
 * reused sub-operations and finishes with cleanupNodes. The per-run state is set inside execute
 * and cleared in its finally block, so the private helpers are only meaningful during execute.
 */
package com.dallator.edf.inline;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.NodeFilter;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockSelection;
import com.dallator.edf.domop.RemoveNodeOperation;
import com.dallator.edf.domop.PositionOperation;
import com.dallator.edf.domop.RepositionOperation;
import com.dallator.edf.domop.ReplaceNodeOperation;
import com.dallator.edf.domop.SplitTextOperation;
import com.dallator.edf.domop.WrapElementOperation;
import com.dallator.edf.domop.WrapNodeOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.format.Format;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Tries to format the given <code>Range</code> with the given <code>Format</code>.
 */
public class InlineFormattingOperation extends EditOperation {

  /**
   * MODE_ALL_FRAGMENTS formats every collected fragment on its own, and MODE_MINIMAL tries to
   * cover the whole selection with one wrapper; removal ignores the mode, though
   * findWrapperElement and findWrapBoundary also branch on it.
   */
  public static final int MODE_ALL_FRAGMENTS = 0;
  public static final int MODE_MINIMAL = 1;

  public static final int MODE_DEFAULT = MODE_ALL_FRAGMENTS;

  private BlockRange block;
  private Range range;
  /**
   * With a value other than the two constants, an applying format changes nothing in execute, yet
   * changed is still set.
   */
  private int mode = MODE_DEFAULT;

  /**
   * Reset at the start of every execute and set only when a valid block, range and format went
   * through without an exception.
   */
  private boolean changed;

  /**
   * Taken from the operation at the start of execute and nulled by clearState, so they are null
   * outside a run.
   */
  private XMLEditorKit kit;
  private InlineToolkit toolkit;

  /**
   * Created on first use with the kit of the current run and kept across runs; setEditorKit
   * forwards a new kit to those already created.
   */
  private ElementRemovalOperation elementRemover;
  private TextRemovalOperation textRemover;
  private WrapNodeOperation wrapOperation;
  private RemoveNodeOperation removeOperation;
  private SplitTextOperation splitOperation;
  private PositionOperation positionOperation;
  private WrapElementOperation elementWrapOperation;
  private ReplaceNodeOperation replaceOperation;
  private RepositionOperation repositionOperation;

  /**
   * Root of the block; upward searches stop here, so formatting never climbs out of the block.
   */
  private Node rootNode;
  /**
   * Tag name for newly created wrappers: the format's own element name, or the markup
   * configuration's inline element name when the format has none.
   */
  private String elementName;

  /**
   * Handed to every sub-operation as its tracked ranges, so DOM edits keep these objects pointing
   * at the right places; holds the range, the selection, the tracked ranges list when present, and
   * during removal the fragment being processed.
   */
  private ArrayList collectedNodes;
  /**
   * Copy of the range, normalized in execute; its start, end and common ancestor drive the minimal
   * wrapping and the compareNode checks.
   */
  private DomFragment selection;
  /**
   * Cohesive ancestors, nearest first, because collectCohesiveAncestors walks upward; it stays
   * null until the first cohesive node is found.
   */
  private ArrayList cohesionNodes;
  /**
   * Refilled by the toolkit on each run and cleared by clearState.
   */
  private ArrayList fragments;


  /**
   * Leaves the kit null; execute dereferences the kit, so one must be set with setEditorKit before
   * it runs.
   */
  public InlineFormattingOperation() {
    this(null);
  }


  public InlineFormattingOperation(XMLEditorKit kit) {
    super(kit, "Inline Formatting");

    // The selection and fragments objects are built once and reused by every run, so a single
    // instance must not run two executions at once.
    selection = new DomFragment();
    fragments = new ArrayList();
  }

  public void setBlock(BlockRange block) {
    this.block = block;
  }


  public BlockRange getBlock() {
    return block;
  }


  public void setRange(Range range) {
    this.range = range;
  }


  public Range getRange() {
    return range;
  }


  /**
   * A null selection is ignored, which keeps the block and range from an earlier call.
   */
  public void setSelection(BlockSelection selection) {
    if (selection != null) {
      setBlock(selection.getBlock());
      setRange(selection.getRange());
    }
  }


  public void setMode(int mode) {
    this.mode = mode;
  }


  public int getMode() {
    return mode;
  }


  /**
   * Sub-operations not yet created are built later with the kit of the run that first needs them.
   */
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if (elementRemover != null) {
      elementRemover.setEditorKit(kit);
    }
    if (textRemover != null) {
      textRemover.setEditorKit(kit);
    }
    if (wrapOperation != null) {
      wrapOperation.setEditorKit(kit);
    }
    if (removeOperation != null) {
      removeOperation.setEditorKit(kit);
    }
    if (splitOperation != null) {
      splitOperation.setEditorKit(kit);
    }
    if (positionOperation != null) {
      positionOperation.setEditorKit(kit);
    }
    if (elementWrapOperation != null) {
      elementWrapOperation.setEditorKit(kit);
    }
    if (replaceOperation != null) {
      replaceOperation.setEditorKit(kit);
    }
    if (repositionOperation != null) {
      repositionOperation.setEditorKit(kit);
    }
  }


  public boolean isChanged() {
    return changed;
  }


  /**
   * Does nothing, and leaves changed false, unless block, range and format are all non-null and
   * the block is valid.
   */
  public void execute() {
    resetChanged();

    try {
      Format format = getFormat();
      if (block != null && range != null && format != null) {
        if (block.isValid()) {
          kit = getEditorKit();
          toolkit = getInlineToolkit();

          rootNode = block.getRootNode();
          elementName = getElementName(format);

          // The selection is copied from the range before the range is minimized, so the two are
          // adjusted independently and the selection keeps the normalized extent.
          selection.setRange(range);
          kit.normalizeRange(selection, block, true);
          kit.minimizeRange(range, block);

          // The list is emptied first because it may still hold objects from a run that ended
          // abnormally.
          ensureNodeList();
          collectedNodes.clear();
          List readOnlyFragments = getTrackedRanges();
          if (readOnlyFragments != null) {
            collectedNodes.add(readOnlyFragments);
          }
          collectedNodes.add(range);
          collectedNodes.add(selection);

          // Automatic updates stay off during the many small DOM edits; the finally block
          // refreshes the block once, even when formatting throws.
          block.setAutoUpdate(false);
          try {
            if (format.isApplying()) {
              if (mode == MODE_ALL_FRAGMENTS) {
                formatAllFragments(format);
              } else if (mode == MODE_MINIMAL) {
                wrapCohesiveRange(format);
              }
            } else if (format.isRemoving()) {
              formatFragments(format, block);
            }
          } finally {
            block.update();
          }

          // Reached only when no exception escaped the formatting above.
          changed = true;
        }
      }
    } finally {
      // Runs on every exit path so that the kit, the root and the lists do not outlive the call;
      // the sub-operations and selection are kept for reuse.
      clearState();
    }
  }


  /**
   * Collects the selection's fragments, drops read-only ones and locks the elements before each
   * fragment is formatted separately.
   */
  private void formatAllFragments(Format format) {
    toolkit.collectFragments(block, selection, fragments, true);
    toolkit.removeReadOnlyFragments(fragments);
    kit.lockElements(fragments);

    formatFragmentList(format);
  }


  private void formatFragmentList(Format format) {
    DomFragment fragment;
    // The size is read once; formatting edits the DOM but never this list.
    for (int cnt = fragments.size(), i = 0; i < cnt; i++) {
      fragment = (DomFragment) fragments.get(i);
      if (fragment.isText()) {
        formatTextFragment(fragment, format);
      } else if (fragment.isNode()) {
        formatNodeFragment(fragment, format);
      }
    }
  }


  /**
   * Skips empty or out-of-bounds fragments and text already under a formatted ancestor; for
   * example, "abcdef" with offsets 2..4 passes the test, is split down to "cd", and only that node
   * is formatted.
   */
  private void formatTextFragment(DomFragment fragment, Format format) {
    CharacterData textNode = fragment.getCharacterData();
    if (textNode != null) {
      int length = textNode.getData().length();
      int start = fragment.getStartOffset();
      int end = fragment.getEndOffset();

      if (start < end && start < length && end > 0 && !hasFormattedAncestor(textNode, format)) {
        textNode = splitTextNode(textNode, start, end, length);
        formatNode(textNode, format);
      }
    }
  }


  private void formatNodeFragment(DomFragment fragment, Format format) {
    Node node = fragment.getNode();
    if (node != null && !hasFormattedAncestor(node, format)) {
      formatNode(node, format);
    }
  }


  /**
   * Three outcomes: a matching ancestor is reused (optionally wrapped by a fresh element and
   * formatted); otherwise, with reuse enabled, a wrapper element of elementName that encloses only
   * this node is formatted; otherwise the node is wrapped in a new formatted element.
   */
  private void formatNode(Node node, Format format) {
    Node target = findFormatTarget(node, format, true, true);
    if (target != null) {
      target = wrapRange(node, target, format);
      // The extra wrap happens only when the option asks for it and the target really matches the
      // format, not just by element name.
      if (format.getOptions().isWrapTarget() && format.matches(target)) {
        ensureElementWrapOperation();
        elementWrapOperation.setNode(target);
        elementWrapOperation.setElementName(elementName);
        elementWrapOperation.setTrackedRanges(collectedNodes);
        elementWrapOperation.execute();

        target = elementWrapOperation.getElement();
      }

      format.apply(target);

      cleanupNodes(target, node, block);
    } else if (format.getOptions().isReuseWrapper()) {
      target = findWrapperElement(node, format);
      if (target != null) {
        format.apply(target);

        cleanupNodes(target, node, block);
      } else {
        wrapNodeInElement(node, format);
      }
    } else {
      wrapNodeInElement(node, format);
    }
  }


  /**
   * Does nothing when no fragments were found or the toolkit reports -ro-editable or
   * -ro-editable-inside among them; unlike formatAllFragments, read-only fragments are not removed
   * here.
   */
  private void wrapCohesiveRange(Format format) {
    toolkit.collectFragments(block, selection, fragments, true);
    if (!fragments.isEmpty() &&
        !toolkit.contains(block, fragments, "-ro-editable", "-ro-editable-inside")) {
      kit.lockElements(fragments);

      Node target = findCommonRefNode(format); // checks containment of all fragments in this element

      // The cohesive path runs when no single shared target exists, or when the shared target
      // matches the format and an editable element lies after the selection start or before the
      // selection end inside it; otherwise the shared target is formatted in place.
      if (target == null ||
          (format.matches(target) &&
              (isInsideEditable(target, selection.getStart(), true) ||
              isInsideEditable(target, selection.getEnd(), false)))) {

        // First strips existing formatting from every fragment, so the single new wrapper does not
        // nest inside or around old formatted elements.
        formatFragmentsList(format, true, selection);
        Node dna = findCommonAncestor();

        // Both ends are lifted out of cohesive ancestors until they are positions directly in dna,
        // giving a sibling range that one element can wrap.
        DomPosition startPos = wrapWithAncestors(selection.getStart(), true, dna);
        DomPosition endPos = wrapWithAncestors(selection.getEnd(), false, dna);
        if (startPos != null && endPos != null) {
          Node startParent = startPos.getContainer();
          Node endParent = endPos.getContainer();
          // dna needs to be the common parent of start and end positions and they need to be in the right order
          if (startParent == dna && startParent == endParent && startPos.getOffset() < endPos.getOffset()) {
            ensureReplaceOperation();
            replaceOperation.setParent(dna);
            replaceOperation.setStartNode(DomPosition.getNodeAfter(startPos));
            replaceOperation.setEndNode(DomPosition.getNodeBefore(endPos));

            // The wrapper is created and formatted while detached, then handed to the replace
            // operation that moves the nodes between the two positions into it.
            Element target2 = dna.getOwnerDocument().createElement(elementName);
            format.apply(target2);
            replaceOperation.setWrapper(target2);
            replaceOperation.setTrackedRanges(collectedNodes);
            replaceOperation.execute();
          }
        }
      } else {
        format.apply(target);
        cleanupNodes(target, null, block);
      }
    }
  }


  /**
   * Returns the one format target shared by all fragments, or null when a fragment has none or two
   * fragments differ; forward is false, so a fragment's reference node can be its own target.
   */
  private Node findCommonRefNode(Format format) {
    Node lastTarget = null;

    DomFragment fragment;
    Node entity;
    for (int cnt = fragments.size(), i = 0; i < cnt; i++) {
      fragment = (DomFragment) fragments.get(i);
      entity = toolkit.determineRefNode(fragment);
      entity = findFormatTarget(entity, format, true, false);
      if (entity == null) {
        return null;
      }
      if (lastTarget == null) {
        lastTarget = entity;
      } else if (entity != lastTarget) {
        return null;
      }
    }

    return lastTarget;
  }


  /**
   * Searches inside root, excluding root itself, for an editable element after the position when
   * forward, or before it otherwise, ending at root's bounds; true when one is found.
   */
  private boolean isInsideEditable(Node root, DomPosition position, boolean forward) {
    if (root != null && position != null) {
      if (forward) {
        return kit.getEditableElementIterator().findNext(position.getContainer(), position.getOffset(), NodeFilter.WITHOUT_ROOT, null, root, 0) != null;
      } else {
        return kit.getEditableElementIterator().findPrevious(position.getContainer(), position.getOffset(), NodeFilter.WITHOUT_ROOT, null, root, DomPosition.getMaxOffset(root)) != null;
      }
    }
    return false;
  }


  /**
   * A text or CDATA container is replaced by its parent, because the wrap needs an ancestor that
   * holds element children.
   */
  private Node findCommonAncestor() {
    Node parent = selection.getCommonAncestorContainer();
    if (DomUtils.isTextOrCDATA(parent)) {
      parent = parent.getParentNode();
    }
    return parent;
  }


  /**
   * Moves the position outward: for each cohesive ancestor, nearest first, a position relative to
   * that ancestor is computed and passed through the reposition operation, and the result feeds
   * the next step; a last position operation against targetAnchor gives the returned position.
   */
  private DomPosition wrapWithAncestors(DomPosition position, boolean addBeforeTarget, Node targetAnchor) {
    collectCohesiveAncestors(position.getContainer(), targetAnchor);

    if (cohesionNodes != null && !cohesionNodes.isEmpty()) {
      Node ancestor;
      DomPosition ancestorPos;
      for (int cnt = cohesionNodes.size(), i = 0; i < cnt; i++) {
        ancestor = (Node) cohesionNodes.get(i);

        ensurePositionOperation();
        positionOperation.setAncestor(ancestor);
        positionOperation.setPosition(position);
        positionOperation.setStart(addBeforeTarget);
        positionOperation.setTrackedRanges(collectedNodes);
        positionOperation.execute();
        ancestorPos = positionOperation.getPosition();

        ensureRepositionOperation();
        repositionOperation.setPosition(ancestorPos);
        repositionOperation.setStart(addBeforeTarget);
        repositionOperation.setTrackedRanges(collectedNodes);
        repositionOperation.execute();

        position = repositionOperation.getPosition();
      }
    }

    ensurePositionOperation();
    positionOperation.setAncestor(targetAnchor);
    positionOperation.setPosition(position);
    positionOperation.setStart(addBeforeTarget);
    positionOperation.setTrackedRanges(collectedNodes);
    positionOperation.execute();

    return positionOperation.getPosition();
  }


  /**
   * The parameter selection shadows the field and only reaches cleanup; each fragment is tracked
   * while its runs are processed and then removed by identity, so later fragments do not keep
   * updating it.
   */
  private void formatFragmentsList(Format format, boolean skipNormalization, DomFragment selection) {
    DomFragment fragment;
    for (int cnt = fragments.size(), i = 0; i < cnt; i++) {
      fragment = (DomFragment) fragments.get(i);
      collectedNodes.add(fragment);

      if (fragment.isText()) {
        formatTextRun(fragment, format, skipNormalization, selection);
      } else if (fragment.isNode()) {
        formatNodeRun(fragment, format, skipNormalization, selection);
      }

      ObjectUtils.removeIdentical(collectedNodes, fragment);
    }
  }


  /**
   * Loops because text can sit under several nested formatted ancestors; each pass re-reads the
   * fragment, which the tracked sub-operations have updated, and stops on an empty or
   * out-of-bounds fragment, when no target is left, or when the same target comes back, which
   * means no progress.
   */
  private void formatTextRun(DomFragment fragment, Format format, boolean skipNormalization, DomFragment selection) {
    Node lastStart = null;
    CharacterData textNode;
    int length;
    int start;
    int end;

    while (true) {
      textNode = fragment.getCharacterData();
      if (textNode == null) {
        return;
      }
      length = textNode.getData().length();
      start = fragment.getStartOffset();
      end = fragment.getEndOffset();
      if (start < end && start < length && end > 0) {
        Node newStart = findFormatTarget(textNode, format, skipNormalization, true);
        if (newStart == null || newStart == lastStart) {
          return;
        }
        textNode = splitTextNode(textNode, start, end, length);
        formatNodePair(textNode, newStart, format, skipNormalization, selection);
        lastStart = newStart;
      } else {
        return;
      }
    }
  }


  /**
   * Same loop as formatTextRun for a node fragment, ending when the node or a new format target is
   * gone or the target repeats.
   */
  private void formatNodeRun(DomFragment fragment, Format format, boolean skipNormalization, DomFragment selection) {
    Node lastStart = null;
    Node node;
    while (true) {
      node = fragment.getNode();
      if (node != null) {
        Node newStart = findFormatTarget(node, format, skipNormalization, true);
        if (newStart == null || newStart == lastStart) {
          return;
        }
        formatNodePair(node, newStart, format, skipNormalization, selection);
        lastStart = newStart;
      } else {
        return;
      }
    }
  }


  /**
   * After unapplying, the target is removed when normalization is skipped, it has no attributes
   * left, or the options allow removal with attributes; otherwise it stays and is cleaned up.
   */
  private void formatNodePair(Node start, Node end, Format format, boolean skipNormalization, DomFragment selection) {
    Node target = wrapRange(start, end, format);
    format.unapply(target);

    if (skipNormalization || !target.hasAttributes() || format.getOptions().isRemoveWithAttributes()) {
      // The sibling is taken before removal so cleanup starts from a node still in the tree; the
      // next sibling is preferred, the previous one is the fallback, and null is possible.
      Node sibling = findSiblingNode(target);

      ensureRemoveOperation();
      removeOperation.setNode(target);
      removeOperation.setTrackedRanges(collectedNodes);
      removeOperation.execute();

      cleanupNodes(sibling, start, selection);
    } else {
      cleanupNodes(target, start, selection);
    }
  }


  /**
   * Fragments come from this.selection because the parameter, which execute fills with the block,
   * shadows the field.
   */
  private void formatFragments(Format format, DomFragment selection) {
    toolkit.collectFragments(block, this.selection, fragments, true);
    toolkit.removeReadOnlyFragments(fragments);
    kit.lockElements(fragments);

    formatFragmentsList(format, false, selection);
  }


  /**
   * Returns the node holding exactly start..end; for "abcdef" with 2..4 it splits at 4 and then at
   * 2, and returns the new text "cd". Splitting at end first keeps offset 2 valid in the original
   * node.
   */
  private CharacterData splitTextNode(CharacterData textNode, int start, int end, int length) {
    if (start > 0 && end < length) {
      ensureSplitOperation();
      splitOperation.setSplit(textNode, end);
      splitOperation.setTrackedRanges(collectedNodes);
      splitOperation.execute();

      // The second split reuses the tracked ranges set just above.
      splitOperation.setSplit(textNode, start);
      splitOperation.execute();

      return splitOperation.getNewText();
    } else if (start > 0) {
      ensureSplitOperation();
      splitOperation.setSplit(textNode, start);
      splitOperation.setTrackedRanges(collectedNodes);
      splitOperation.execute();

      return splitOperation.getNewText();
    } else if (end < length) {
      ensureSplitOperation();
      splitOperation.setSplit(textNode, end);
      splitOperation.setTrackedRanges(collectedNodes);
      splitOperation.execute();

      // With start at 0 only the tail is split off, so the original node already holds the wanted
      // text.
      return textNode;
    } else {
      return textNode;
    }
  }


  /**
   * Walks parents strictly below rootNode; the first formatted one decides, and counts only when
   * it lies inside rootNode.
   */
  private boolean hasFormattedAncestor(Node node, Format format) {
    if (node != null) {
      Node ancestor = node.getParentNode();
      while (ancestor != null && ancestor != rootNode) {
        if (format.isFormatted(ancestor)) {
          return DomUtils.isDescendantOf(ancestor, rootNode);
        }
        ancestor = ancestor.getParentNode();
      }
    }
    return false;
  }


  /**
   * forward starts at the parent and so excludes the node itself; when normalization is skipped,
   * an element whose local name equals the format's element name, ignoring case, also counts. The
   * first hit decides even when it lies outside rootNode, in which case null is returned.
   */
  private Node findFormatTarget(Node node, Format format, boolean skipNormalization, boolean forward) {
    if (node != null) {
      Node target;
      if (forward) {
        target = node.getParentNode();
      } else {
        target = node;
      }
      String elementName = (skipNormalization ? format.getElementName() : null);
      while (target != null && target != rootNode) {
        if (format.matches(target) || elementName != null && target.getLocalName().equalsIgnoreCase(elementName)) {
          if (DomUtils.isDescendantOf(target, rootNode)) {
            return target; // target is within the allowed area
          } else {
            return null; // target is outside of the allowed area
          }
        }
        target = target.getParentNode();
      }
    }
    return null;
  }


  /**
   * Either argument may fail its type test, and then that remover does not run; the selection is
   * handed to the element remover only.
   */
  private void cleanupNodes(Node newTarget, Node oldTarget, DomFragment selection) {
    if (DomUtils.isElement(newTarget)) {
      ensureElementRemover();
      elementRemover.setBlock(block);
      elementRemover.setElement((Element) newTarget);
      elementRemover.setSelection(selection);
      elementRemover.setTrackedRanges(collectedNodes);
      elementRemover.execute();
    }
    if (DomUtils.isTextOrCDATA(oldTarget)) {
      ensureTextRemover();
      textRemover.setBlock(block);
      textRemover.setText((CharacterData) oldTarget);
      textRemover.setTrackedRanges(collectedNodes);
      textRemover.execute();
    }
  }


  /**
   * Prefers the next sibling and falls back to the previous one, so null only for a node without
   * siblings or a null node.
   */
  private Node findSiblingNode(Node node) {
    if (node != null) {
      Node sibling = node.getNextSibling();
      if (sibling != null) {
        return sibling;
      } else {
        return node.getPreviousSibling();
      }
    }
    return null;
  }


  /**
   * In the default mode it climbs only through parents where the node is an only child; in minimal
   * mode siblings are allowed while compareNode gives 1 or 2. It returns the first such ancestor
   * named elementName, ignoring case.
   */
  private Node findWrapperElement(Node node, Format format) {
    Node wrapper;
    while (node != rootNode) {
      wrapper = node.getParentNode();
      if (mode == MODE_MINIMAL) {
        if (wrapper == null) {
          return null;
        } else if (node.getPreviousSibling() == null && node.getNextSibling() == null) {
          if (wrapper.getLocalName().equalsIgnoreCase(elementName)) {
            return wrapper;
          }
        } else {
          // only relation codes 1 and 2 allow searching further up
          short rel = DomRanges.compareNode(selection, wrapper);
          if (rel != 1 && rel != 2) {
            return null;
          }
          if (wrapper.getLocalName().equalsIgnoreCase(elementName)) {
            return wrapper;
          }
        }
      } else {
        if (node.getPreviousSibling() != null ||
            node.getNextSibling() != null ||
            wrapper == null) {
          return null;
        }
        if (wrapper.getLocalName().equalsIgnoreCase(elementName)) {
          return wrapper;
        }
      }
      node = wrapper;
    }

    return null;
  }


  /**
   * The new element replaces just the boundary node, since start and end are the same node, and so
   * wraps it.
   */
  private void wrapNodeInElement(Node node, Format format) {
    Element element = node.getOwnerDocument().createElement(elementName);
    format.apply(element);

    Node boundary = findWrapBoundary(node, rootNode, format);
    Node parent = boundary.getParentNode();

    ensureReplaceOperation();
    replaceOperation.setParent(parent);
    replaceOperation.setStartNode(boundary);
    replaceOperation.setEndNode(boundary);
    replaceOperation.setWrapper(element);
    replaceOperation.setTrackedRanges(collectedNodes);
    replaceOperation.execute();

    cleanupNodes(element, node, block);
  }


  /**
   * Climbs from the node and returns the current node as soon as a neighbour is formatted, so the
   * wrapper lands beside existing formatting; otherwise it climbs through only-child chains, or
   * compareNode codes 1 and 2 in minimal mode, and returns the highest node reached below
   * rootNode.
   */
  private Node findWrapBoundary(Node node, Node rootNode, Format format) {
    if (node != null && rootNode != null) {
      Node lastNode = node;

      while (node != null && node != rootNode) {
        Node sibling = node.getPreviousSibling();
        if (sibling == null || !format.isFormatted(sibling)) {
          sibling = node.getNextSibling();
          if (sibling == null || !format.isFormatted(sibling)) {
            // Recorded before climbing, so a break returns the last node that passed the sibling
            // test rather than its parent.
            lastNode = node;

            if (mode == MODE_MINIMAL) {
              node = node.getParentNode();
              // only relation codes 1 and 2 allow climbing further up
              short rel = DomRanges.compareNode(selection, node);
              if (rel == 1 || rel == 2) {
                continue;
              } else {
                break;
              }
            } else {
              if (DomUtils.isOnlyChild(node)) {
                node = node.getParentNode();
              } else {
                break;
              }
            }
          } else {
            return node; // next sibling matches
          }
        } else {
          return node; // prev sibling matches
        }
      }

      return lastNode;
    } else {
      return node;
    }
  }


  /**
   * When the selection already contains end, end is returned unchanged; otherwise cohesive
   * ancestors between start and end are processed outermost first, each step replacing end with
   * the operation's result, and a final wrap around start gives the returned node.
   */
  private Node wrapRange(Node start, Node end, Format format) {
    if (!DomRanges.containsNode(selection, end)) {
      collectCohesiveAncestors(start, end);
      if (cohesionNodes != null && !cohesionNodes.isEmpty()) {
        Node parent;
        // Iterates backwards because cohesionNodes is ordered nearest first.
        for (int i = cohesionNodes.size() - 1; i >= 0; i--) {
          parent = (Node) cohesionNodes.get(i);

          ensureWrapOperation();
          wrapOperation.setElement(end);
          wrapOperation.setNode(parent);
          wrapOperation.setMode(1);
          wrapOperation.setTrackedRanges(collectedNodes);
          wrapOperation.execute();
          end = wrapOperation.getResult();

          ensureRemoveOperation();
          removeOperation.setNode(end);
          removeOperation.setTrackedRanges(collectedNodes);
          removeOperation.execute();

          ensureReplaceOperation();
          replaceOperation.setParent(parent);
          replaceOperation.setStartNode(null);
          replaceOperation.setEndNode(null);
          replaceOperation.setWrapper(end);
          replaceOperation.setTrackedRanges(collectedNodes);
          replaceOperation.execute();
        }
      }

      ensureWrapOperation();
      wrapOperation.setElement(end);
      wrapOperation.setNode(start);
      wrapOperation.setMode(1);
      wrapOperation.setTrackedRanges(collectedNodes);
      wrapOperation.execute();

      end = wrapOperation.getResult();
    }
    return end;
  }


  /**
   * Includes start itself and stops below dna; if dna is not an ancestor, the walk runs up to the
   * top of the tree.
   */
  private void collectCohesiveAncestors(Node start, Node dna) {
    if (cohesionNodes != null) {
      cohesionNodes.clear();
    }

    while (start != null && start != dna) {
      if (isCohesive(start)) {
        ensureCohesionList();
        cohesionNodes.add(start);
      }
      start = start.getParentNode();
    }
  }


  /**
   * True only when the computed -ro-formatting-cohesion text is exactly "high", case-sensitive; a
   * missing style, value or text yields false.
   */
  private boolean isCohesive(Node node) {
    CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) kit.getComputedStyle(node);
    if (style != null) {
      org.w3c.dom.css.CSSValue cssValue = style.getPropertyCSSValueSimple("-ro-formatting-cohesion");
      if (cssValue != null) {
        String value = cssValue.getCssText();
        if (value != null) {
          return value.equals("high");
        }
      }
    }
    return false;
  }


  /**
   * The format's own element name wins; the configured inline element name is the fallback.
   */
  private String getElementName(Format format) {
    String name = format.getElementName();
    if (name != null) {
      return name;
    } else {
      return kit.getMarkupLanguageConfig().getInlineElementName();
    }
  }


  private final void resetChanged() {
    changed = false;
  }


  /**
   * The lists are cleared instead of nulled so the next run reuses them; the selection and
   * sub-operations are left as they are.
   */
  private final void clearState() {
    kit = null;
    toolkit = null;
    rootNode = null;
    elementName = null;

    if (collectedNodes != null) {
      collectedNodes.clear();
    }
    if (cohesionNodes != null) {
      cohesionNodes.clear();
    }
    if (fragments != null) {
      fragments.clear();
    }
  }


  /**
   * Creates an instance of the internally needed <code>ElementRemovalOperation</code>
   * when necessary.
   */
  private final void ensureElementRemover() {
    if (elementRemover == null) {
      // The remover keeps the kit from this moment; setEditorKit updates it afterwards.
      elementRemover = new ElementRemovalOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>TextRemovalOperation</code>
   * when necessary.
   */
  private final void ensureTextRemover() {
    if (textRemover == null) {
      textRemover = new TextRemovalOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>WrapNodeOperation</code>
   * when necessary.
   */
  private final void ensureWrapOperation() {
    if (wrapOperation == null) {
      wrapOperation = new WrapNodeOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>RemoveNodeOperation</code>
   * when necessary.
   */
  private final void ensureRemoveOperation() {
    if (removeOperation == null) {
      removeOperation = new RemoveNodeOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>SplitTextOperation</code>
   * when necessary.
   */
  private final void ensureSplitOperation() {
    if (splitOperation == null) {
      splitOperation = new SplitTextOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>PositionOperation</code>
   * when necessary.
   */
  private final void ensurePositionOperation() {
    if (positionOperation == null) {
      positionOperation = new PositionOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>WrapElementOperation</code>
   * when necessary.
   */
  private final void ensureElementWrapOperation() {
    if (elementWrapOperation == null) {
      elementWrapOperation = new WrapElementOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>ReplaceNodeOperation</code>
   * when necessary.
   */
  private final void ensureReplaceOperation() {
    if (replaceOperation == null) {
      replaceOperation = new ReplaceNodeOperation(kit);
    }
  }


  /**
   * Creates an instance of the internally needed <code>RepositionOperation</code>
   * when necessary.
   */
  private final void ensureRepositionOperation() {
    if (repositionOperation == null) {
      repositionOperation = new RepositionOperation(kit);
    }
  }


  /**
   * Creates the list of objects handed to the internal operations when necessary.
   */
  private final void ensureNodeList() {
    if (collectedNodes == null) {
      // Created lazily, but execute creates it before any sub-operation runs, so the helpers can
      // use it without a null check.
      collectedNodes = new ArrayList();
    }
  }


  /**
   * Creates the list of cohesive ancestors when necessary.
   */
  private final void ensureCohesionList() {
    if (cohesionNodes == null) {
      // Until this runs cohesionNodes stays null, which is why its readers check for null before
      // using it.
      cohesionNodes = new ArrayList();
    }
  }
}
