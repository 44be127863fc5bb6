/*
 * Finds block-level boundaries, neighbouring blocks and matching ancestors in an edited DOM, and
 * runs EditFilter or EditVisitor callbacks over the blocks a range or selection covers, in either
 * direction. Nodes are classified in two ways: matchesNodeStyle tests ElementCriteria flags
 * against computed CSS values and toolkit predicates, and findBlockEdgeFromNode turns a node into
 * a positioned BoundaryContainer or BlockRange. setEditorKit must be called with a non-null kit before
 * any navigation method, because most methods use the kit and its cached toolkits without a null
 * check. Two property listeners keep the cached style engine and markup language name in step with
 * the kit. The selection helper and the two reusable fragments are overwritten on each call that
 * uses them.
 */
package com.dallator.edf;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.EditVisitor;
import com.dallator.edf.editop.SelectionHelper;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.StyleEngine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * One instance serves one editor kit at a time and holds per-kit cached collaborators, so every
 * public method depends on the state set by setEditorKit.
 */
public final class SelectionNavigator {
  /**
   * Source of every structural predicate used here; null until setEditorKit is called, and most
   * methods dereference it without checking.
   */
  private XMLEditorKit editorKit;

  /**
   * Created lazily and kept between kits, so the same object that was added to a kit is the one
   * later removed from it.
   */
  private MarkupConfigListener markupListener;

  /**
   * Same lifetime as markupListener; it refreshes styledDocument whenever the kit reports a new
   * styled document.
   */
  private StyledDocumentListener styledDocListener;

  // local copies
  private ContainerToolkit containerToolkit;
  /**
   * Copied from the kit only in setEditorKit; the property listeners never refresh it, so it
   * reflects the kit's toolkit at the time the kit was attached.
   */
  private ListToolkit listToolkit;
  /**
   * Used only by findBlockEdgeFromNode to recognise table, row, cell, group and caption nodes.
   */
  private TableToolkit tableToolkit;
  /**
   * Supplies the computed style that matchesNodeStyle reads; kept current by
   * StyledDocumentListener rather than by re-querying the kit on each call.
   */
  StyleEngine styledDocument;
  /**
   * Compared case-insensitively with node names in matchesNodeStyle to recognise root elements;
   * null when the kit has no markup configuration.
   */
  String markupLanguage;
  /**
   * Used only by applyVisitorToRange, whose findNext and findPrevious calls write into the shared
   * startSelection and endSelection fragments, so overlapping calls on one instance would share
   * those results.
   */
  private EditableElementIterator editableIterator;
  /** Used for the editVisitor navigation methods. */
  private final BoundaryContainer startSelection = new DomFragment();
  /** Used for the editVisitor navigation methods. */
  private final BoundaryContainer endSelection = new DomFragment();
  /** Used for the editVisitor navigation methods. */
  private final SelectionHelper selectionHelper = new SelectionHelper();

  /**
   * Cascades a change in the editorKit to the other components.
   *
   * @param newEditorKit The new kit to use.
   */
  void setEditorKit(final XMLEditorKit newEditorKit) {
    // Setting the kit that is already attached does nothing, so listeners are never registered
    // twice on the same kit.
    if (!ObjectUtils.areEqual(newEditorKit, editorKit)) {
      // The old kit is detached first so it stops pushing property changes into this navigator
      // after the switch.
      if (editorKit != null) {
        // toss the current listeners
        editorKit.removePropertyChangeListener("markupLanguageConfig",
                                               markupListener);
        editorKit.removePropertyChangeListener("styledDocument",
                                               styledDocListener);
      }
      // The field is assigned before the helper getters below run, because
      // getStyledDocumentFromKit and getMarkupLanguageName read editorKit rather than a parameter.
      editorKit = newEditorKit;
      if (editorKit != null) {
        // The listener is reused if one already exists, keeping a single listener instance per
        // property.
        if (markupListener == null) {
          markupListener = new MarkupConfigListener();
        }
        // Registered per property name, so only changes to the markup configuration reach this
        // listener.
        editorKit.addPropertyChangeListener("markupLanguageConfig",
                                            markupListener);
        if (styledDocListener == null) {
          styledDocListener = new StyledDocumentListener();
        }
        editorKit.addPropertyChangeListener("styledDocument", styledDocListener);
        // Grab the components to save time
        containerToolkit = editorKit.getContainerToolkit();
        // List and table toolkits are cached here because findBlockEdgeFromNode and
        // matchesNodeStyle call them for every sibling they examine.
        listToolkit = editorKit.getListToolkit();
        tableToolkit = editorKit.getTableToolkit();
        // Read after the listeners are registered and after editorKit is assigned, so both values
        // come from the new kit.
        styledDocument = getStyledDocumentFromKit();
        markupLanguage = getMarkupLanguageName();
        // Must be set before applyVisitorToRange is called, since that method calls it without a
        // null check.
        editableIterator = editorKit.getEditableElementIterator();
        // The helper keeps its own kit reference; applyVisitorToSelection relies on it being in
        // step with this one.
        selectionHelper.setEditorKit(editorKit);
      }
      else {
        // Detaching drops the listeners and every cached collaborator, so a later non-null kit
        // gets fresh listener objects and a full reload of the caches.
        markupListener = null;
        styledDocListener = null;
        containerToolkit = null;
        listToolkit = null;
        tableToolkit = null;
        styledDocument = null;
        markupLanguage = null;
        editableIterator = null;
        // Clearing the helper's kit as well keeps it from holding onto the previous kit.
        selectionHelper.setEditorKit(null);
      }
    }
  }

  /**
   * Returns the immediately adjacent range to this node in the given direction, by examining the siblings of the given
   * node.
   *
   * @param node
   * @param forward
   * @return
   */
  public BoundaryContainer findAdjacentRangeFromNode(final Node node,
                                               final boolean forward) {
    // The search goes through the node's siblings only, never its children or its parent; true
    // scans following siblings and false scans preceding ones.
    return forward ? findNextSiblingRange(node) : findPreviousSiblingRange(node);
  }

  /**
   * Returns the immediately adjacent range to this range in the given direction, by examining the siblings of the
   * <code>DomRanges.getNode(range)</code>.
   *
   * @param range
   * @param forward
   * @return
   */
  public BoundaryContainer findAdjacentRangeFromRange(final Range range,
                                                final boolean forward) {
    // Works on a range instead of a node, so a static BlockRange can be stepped past its own end
    // or start offset rather than past a whole node.
    return forward ? findNextRangeInContainer(range) : findPreviousRangeInContainer(range);
  }

  /**
   * Returns the first block-level peer node or range that follows the supplied node.
   *
   * @param node
   * @return The first following block, or null.
   */
  public BoundaryContainer findNextSiblingRange(final Node node) {
    // A null node yields null; otherwise siblings are tried in document order and the first one
    // findBlockEdgeFromNode can classify wins, while comments and other node types return null
    // from it and are skipped.
    if (node != null) {
      // advance to the next peer
      for (Node sibling = node.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
        // false asks for the start edge of the sibling, which is where a forward step should land.
        final BoundaryContainer result = findBlockEdgeFromNode(sibling, false);
        if (result != null) { // did we find something?
          return result; // yes, so return it
        }
      }
    }
    // otherwise, return null
    return null;
  }

  /**
   * Returns the first block-level peer node or range that follows the supplied range.
   *
   * @param range
   * @return The first following block, or null.
   */
  public BoundaryContainer findNextRangeInContainer(final Range range) {
    // A null range returns null; a static BlockRange is stepped by offset, a non-static one by its
    // block element, and any other range by its DomRanges node.
    if (range != null) {
      // Can we progress with this range?
      if (range instanceof BlockRange) {
        final BlockRange blockRange = (BlockRange)range;
        if (blockRange.isStatic()) {
          // childAt(endContainer, endOffset - 1) is the last child inside the range, so the scan
          // begins with the child at endOffset; for example an end of (P, 3) makes child 2 the
          // anchor and starts testing at child 3.
          final BoundaryContainer result = findNextSiblingRange(DomUtils.childAt(blockRange.getEndContainer(),
                                                                           blockRange.getEndOffset() - 1));
          // A null result from the sibling scan falls through to the final return null.
          if (result != null) {
            // Make sure we aren't overlapping the targeted end
            if (DomPosition.compare(result.getStartContainer(), result.getStartOffset(),
                                 range.getEndContainer(), range.getEndOffset()) >= 0) {
              return result;
            }
          }
        }
        else {
          // seek its next peer
          return findNextSiblingRange(blockRange.getBlockElement());
        }
      }
      else {
        // seek its next peer
        return findNextSiblingRange(DomRanges.getNode(range));
      }
    }
    // otherwise, return null
    return null;
  }

  /**
   * Returns the first block-level peer node or range that precedes the supplied node.
   *
   * @param node
   * @return The first preceding block, or null.
   */
  public BoundaryContainer findPreviousSiblingRange(final Node node) {
    // Mirror of findNextSiblingRange: siblings are tried from nearest to farthest going backwards,
    // and the first classifiable one wins.
    if (node != null) {
      // regress to the previous peer
      for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
        // Is this a block-level element?
        final BoundaryContainer result = findBlockEdgeFromNode(sibling, true);
        // Uses true so the preceding block is positioned at its end edge, which is where a
        // backward step should land.
        if (result != null) { // did we find something?
          return result; // yes, so return it
        }
      }
    }
    // otherwise, return null
    return null;
  }

  /**
   * Returns the first block-level peer node or range that precedes the supplied range.
   *
   * @param range
   * @return The first preceding block, or null.
   */
  public BoundaryContainer findPreviousRangeInContainer(final Range range) {
    // Same three cases as findNextRangeInContainer, stepping backwards instead.
    if (range != null) {
      // Can we progress with this range?
      if (range instanceof BlockRange) {
        final BlockRange blockRange = (BlockRange)range;
        if (blockRange.isStatic()) {
          // childAt(startContainer, startOffset) is the first child inside the range, so the scan
          // starts at the child just before it; a start of (P, 2) anchors on child 2 and tests
          // child 1 first.
          final BoundaryContainer result
            = findPreviousSiblingRange(DomUtils.childAt(blockRange.getStartContainer(), blockRange.getStartOffset()));
          // The result is accepted only when its end is at or before the range's start, so an
          // overlapping block makes this return null.
          if (result != null) {
            // Make sure we aren't overlapping the targeted start
            if (DomPosition.compare(range.getStartContainer(),
                range.getStartOffset(), result.getEndContainer(), result.getEndOffset()) >= 0) {
              return result;
            }
          }
        }
        else {
          // seek its previous peer
          return findPreviousSiblingRange(blockRange.getBlockElement());
        }
      }
      else {
        // seek its previous peer
        return findPreviousSiblingRange(DomRanges.getNode(range));
      }
    }
    // otherwise, return null
    return null;
  }

  /**
   * Applies the edit to single blocks or an aggregate of several blocks.
   *
   * @param range
   * @param common The criteria the common ancestor of both ends has to match.
   * @param style The criteria each block has to match before it is passed to the edit filter.
   * @param edit An edit, such as <code>attributeDD</code>.
   * @param forward
   * @return
   */
  public boolean applyEditToRange(final Range range,
                                  ElementCriteria common,
                                  ElementCriteria style,
                                  final EditFilter edit,
                                  final boolean forward) {
    // A null range or edit returns false without running the edit.
    if ((range != null) && (edit != null)) {
      // Null criteria are replaced with DEFAULT so the style checks further down never receive
      // null.
      if (common == null) {
        common = ElementCriteria.DEFAULT;
      }
      if (style == null) {
        style = ElementCriteria.DEFAULT;
      }
      // The start position is mapped to the block that follows it (advance false) and the end
      // position to the block before it (advance true); ignoreEmpty is false, so empty blocks
      // count as boundaries.
      final BoundaryContainer startRange
        = findBlockBoundaryPosition(new DomPosition(range.getStartContainer(),
                                                    range.getStartOffset()),
                                    false,
                                    false);
      // If either end has no block, walkAncestorsForEdit gets null and returns false at once.
      final BoundaryContainer endRange
        = findBlockBoundaryPosition(new DomPosition(range.getEndContainer(),
                                                    range.getEndOffset()),
                                    true,
                                    false);
      // Walk up the ancestors of both ends, looking for a match
      return walkAncestorsForEdit(startRange, getRangeAncestor(startRange),
                                  endRange, getRangeAncestor(endRange), style, common,
                                  edit, forward);
    }
    return false;
  }

  /**
   * Climbs from both ends until they share one ancestor node that matches the common criteria,
   * then hands the pair of block ranges to applyWithinCommonBlock; it gives up as soon as either
   * side's range or ancestor becomes null.
   */
  private boolean walkAncestorsForEdit(Range startRange, Node startAncestor,
                                   Range endRange, Node endAncestor,
                                   final ElementCriteria editCriteria,
                                   final ElementCriteria commonCriteria,
                                   final EditFilter edit,
                                   final boolean forward) {
    while (startRange != null && startAncestor != null &&
           endRange != null && endAncestor != null) {
      // Nodes are compared by identity; a shared ancestor that fails the common criteria does not
      // stop the loop, which then climbs as in the unequal case.
      if (startAncestor == endAncestor) {
        // Is it a common match?
        if (matchesNodeStyle(startAncestor, commonCriteria)) {
          // Now we can process the block range(s)
          return applyWithinCommonBlock(startRange, endRange,
                                        editCriteria, edit, forward);
        }
        // Nope...so move up a level
      }
      // Which set is at the greatest level of nesting?
      final int startDepth = DomUtils.getDepth(startAncestor);
      // Only the deeper side climbs, so both ends reach the same depth before they are compared
      // again; with depths 5 and 3, the start climbs two levels while the end stays put, and at
      // equal depth both climb together.
      final int endDepth = DomUtils.getDepth(endAncestor);
      if (startDepth > endDepth) {
        // ElementCriteria.ANCESTORS decides which ancestors count for climbing, independently of
        // the commonCriteria that decides where to stop.
        startRange = findBlockAncestorMatching(startRange, ElementCriteria.ANCESTORS);
        startAncestor = getRangeAncestor(startRange);
      }
      else if (endDepth > startDepth) {
        // Climbing replaces the range as well as its ancestor, so the next pass compares ancestors
        // of the new block ranges.
        endRange = findBlockAncestorMatching(endRange, ElementCriteria.ANCESTORS);
        endAncestor = getRangeAncestor(endRange);
      }
      else {
        // At equal depth with different ancestors, neither can contain the other, so both sides
        // move up one matching level.
        startRange = findBlockAncestorMatching(startRange, ElementCriteria.ANCESTORS);
        startAncestor = getRangeAncestor(startRange);
        endRange = findBlockAncestorMatching(endRange, ElementCriteria.ANCESTORS);
        endAncestor = getRangeAncestor(endRange);
      }
    }
    // No match succeeded, so return false
    return false;
  }

  /**
   * Applies the edit to the first qualifying block between the two ranges; both must wrap to the
   * same ancestor block, and the edit is only tried when the start comes before the end.
   */
  private boolean applyWithinCommonBlock(Range startRange, Range endRange,
                                         final ElementCriteria styleCriteria,
                                         final EditFilter edit,
                                         final boolean forward) {
    // Add each of the edit blocks that match into the result
    if (startRange != null && endRange != null) {
      // findBlockOfRange wraps each range's ancestor, and BoundaryContainer equality decides whether
      // they share a block.
      final BoundaryContainer firstRange = findBlockOfRange(startRange);
      final BoundaryContainer lastRange = findBlockOfRange(endRange);
      // Both ranges need to share the same block
      if (firstRange != null && firstRange.equals(lastRange)) {
        // Make sure they are in the right sequence
        if (editorKit.isEarlierElement(startRange, endRange, true)) {
          // With forward true the walk starts at endRange and moves backward toward startRange;
          // with forward false it starts at startRange and moves forward toward endRange.
          Range terminal = forward ? startRange : endRange;
          Range current = forward ? endRange : startRange;
          // Ends when the terminal range is reached or when no adjacent range exists; a terminal
          // that never compares equal lets the walk run until null.
          while (current != null) {
            // Only ranges that pass the style criteria are offered, and an edit that returns false
            // lets the walk continue to the next range.
            if (matchesBlockRange(current, styleCriteria)) {
              // We found a match, so apply the edit to it
              if (edit.apply(current)) {
                // The first edit that succeeds ends the whole operation, so at most one block is
                // changed per call.
                return true;
              }
            }
            // Check for our exit condition
            if (current.equals(terminal)) {
              // The terminal is still tested for a match before the loop breaks, so both endpoints
              // are candidates.
              break;
            }
            // Advance to the next range
            current = findAdjacentRangeFromRange(current, !forward);
          }
        }
      }
    }
    // No match, so return false
    return false;
  }

  /**
   * Returns the first or last block-level child of the supplied node, depending on the direction.
   *
   * @param node
   * @param forward
   * @return A positioned block instance. Can return null.
   */
  public BoundaryContainer findAdjacentBlockFromNode(final Node node, final boolean forward) {
    // Looks at the node's children rather than its siblings: true returns the first block child
    // and false returns the last.
    return forward ? findFirstBlockInNode(node) : findLastBlockInNode(node);
  }

  /**
   * Returns the first or last block within this range, depending on the direction, by examining the children of the
   * <code>DomRanges.getNode(range)</code>.
   *
   * @param range
   * @param forward
   * @return
   */
  public BoundaryContainer findAdjacentBlockFromRange(final BoundaryContainer range, final boolean forward) {
    // Delegates to the range variants, which return null for BlockRange inputs and for empty
    // blocks.
    return forward ? findFirstBlockInRange(range) : findLastBlockInRange(range);
  }

  /**
   * Returns the first block-level node within the specified range.
   *
   * @param range
   * @return A positioned block instance. Can return null.
   */
  public BoundaryContainer findFirstBlockInRange(final Range range) {
    // make sure its not already a block range
    if ((range != null) && !(range instanceof BlockRange) &&
        !editorKit.isEmptyBlockElement(range)) {
      // Reached only for a non-null range that is neither a BlockRange nor an empty block element;
      // the children of the range's node are searched.
      return findFirstBlockInNode(DomRanges.getNode(range));
    }
    // Otherwise, return null
    return null;
  }

  /**
   * Returns the first block-level node that is a child of the specified node.
   *
   * @param node
   * @return A positioned block instance. Can return null.
   */
  public BoundaryContainer findFirstBlockInNode(final Node node) {
    // Children are tried first to last, and the first one findBlockEdgeFromNode can classify is
    // returned at its start edge.
    if (node != null) {
      // Advance to the next peer
      for (Node sibling = node.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
        // Does this qualify as a block?
        final BoundaryContainer result = findBlockEdgeFromNode(sibling, false);
        if (result != null) { // did we find something?
          return result; // so return it
        }
      }
    }
    // Otherwise, return null
    return null;
  }

  /**
   * Returns the last block-level node within the specified range.
   *
   * @param range
   * @return A positioned block instance. Can return null.
   */
  public BoundaryContainer findLastBlockInRange(final Range range) {
    // Same guards as findFirstBlockInRange: a BlockRange or an empty block yields null.
    if ((range != null) && !(range instanceof BlockRange) &&
        !editorKit.isEmptyBlockElement(range)) {
      return findLastBlockInNode(DomRanges.getNode(range));
    }
    return null;
  }

  /**
   * Returns the last block-level node that is a child of the specified node.
   *
   * @param node
   * @return A positioned block instance. Can return null.
   */
  public BoundaryContainer findLastBlockInNode(final Node node) {
    // Children are tried last to first, each positioned at its end edge, so the nearest block to
    // the node's end is returned.
    if (node != null) {
      // Advance to the last peer
      for (Node sibling = node.getLastChild(); sibling != null; sibling = sibling.getPreviousSibling()) {
        // Does this qualify as a block?
        final BoundaryContainer result = findBlockEdgeFromNode(sibling, true);
        if (result != null) { // did we find something?
          return result; // so return it
        }
      }
    }
    // Otherwise, return null
    return null;
  }

  /**
   * Returns the ancestor of a node.
   *
   * @param node
   * @return the parent of the node unless the node is the document root, otherwise null
   */
  public Node getParentIfNotRoot(final Node node) {
    // A node the kit recognises as the document root returns null even though the DOM gives it a
    // parent, so ancestor walks never go above the root.
    if ((node != null) && !editorKit.hasDocumentRootName(node)) {
      return node.getParentNode();
    }
    return null;
  }

  /**
   * Returns the common container of this range.  <p> NOTE: To identify the immediate ancestor, use {@link
   * #getParentIfNotRoot(Node)} supplying the node returned by this method.
   *
   * @param range
   * @return the common ancestor in the document
   */
  public Node getRangeAncestor(final Range range) {
    // First check if the range is in the document - if not, return null.
    if ((range != null) && !editorKit.isDocumentRoot(range)) {
      // Block ranges are a special case, since the DOM ranges point at the static parent
      if (range instanceof BlockRange) {
        // For a BlockRange the DOM boundaries may point at a static parent, so the block element
        // itself is examined first.
        final Element node = ((BlockRange)range).getBlockElement();
        // A block element that fails the SELF criteria is skipped in favour of its parent; one
        // that passes, or a missing block element, falls through to the range's common ancestor
        // container.
        if ((node != null) && !matchesNodeStyle(node, ElementCriteria.SELF)) {
          return node.getParentNode();
        }
      }
      // For all other ranges, retrieve the common ancestor valid for this range
      return range.getCommonAncestorContainer();
    }
    // Null ranges and ranges the kit reports as the document root have no ancestor here.
    return null;
  }

  /**
   * Returns the ancestor of this range that matches the supplied DOM type.
   *
   * @param range
   * @param commonCriteria
   * @return
   */
  public Node findRangeAncestorMatching(final Range range, final ElementCriteria commonCriteria) {
    // Only the immediate range ancestor is tested; unlike findAncestorOfRangeMatching, this method
    // never climbs further.
    final Node result = getRangeAncestor(range);
    if (matchesNodeStyle(result, commonCriteria)) {
      return result;
    }
    return null;
  }

  /**
   * Returns the parent of the supplied node if it matches the supplied type, or null if it doesn't.
   *
   * @param node
   * @param commonCriteria
   * @return
   */
  public Node findParentMatching(final Node node, final ElementCriteria commonCriteria) {
    // Only the direct parent is tested, and the root node never has one here because
    // getParentIfNotRoot stops at it.
    final Node parent = getParentIfNotRoot(node);
    if (matchesNodeStyle(parent, commonCriteria)) {
      return parent;
    }
    return null;
  }

  /**
   * Walks the ancestors of the supplied range to find a match, if any. Stops at the document root.
   *
   * @param range
   * @param commonCriteria If null, no match is sought.
   * @return the first matching ancestor
   */
  public Node findAncestorOfRangeMatching(final Range range, final ElementCriteria commonCriteria) {
    // Null criteria return null without walking at all.
    if (commonCriteria != null) {
      // The walk starts at the range's own ancestor, so that node itself can be the match.
      Node current = getRangeAncestor(range);
      while (current != null) {
        if (matchesNodeStyle(current, commonCriteria)) {
          return current;
        }
        // Check if we have reached the top
        if (editorKit.hasDocumentRootName(current)) {
          // The root is tested against the criteria before this check, so it can match, but the
          // walk never goes past it.
          return null;
        }
        // A DOM parent of null, for example above a detached node, also ends the loop with null.
        current = current.getParentNode();
      }
    }
    // No match found
    return null;
  }

  /**
   * Walks the ancestors of the supplied node to find a match, if any. Stops at the document root.
   *
   * @param node
   * @param commonCriteria If null, no match is sought.
   * @return the first matching ancestor
   */
  public Node findAncestorOfNodeMatching(final Node node, final ElementCriteria commonCriteria) {
    if (commonCriteria != null) {
      // Starts from the parent, so the node passed in is never returned, and a root node yields
      // null at once.
      Node current = getParentIfNotRoot(node);
      while (current != null) {
        if (matchesNodeStyle(current, commonCriteria)) {
          return current;
        }
        // Check if we have reached the top
        if (editorKit.hasDocumentRootName(current)) {
          return null;
        }
        current = current.getParentNode();
      }
    }
    // No match found
    return null;
  }

  /**
   * Walks the ancestors of the supplied range to find a match, if any, and converts it to a BoundaryContainer. Stops at the
   * document root.
   *
   * @param range
   * @param commonCriteria If null, no match is sought.
   * @return the first matching ancestor
   */
  public BoundaryContainer findBlockAncestorMatching(final Range range, final ElementCriteria commonCriteria) {
    // Null from the ancestor walk stays null after wrapNode.
    return wrapNode(findAncestorOfRangeMatching(range, commonCriteria));
  }

  /**
   * Walks the ancestors of the supplied node to find a match, if any, and converts it to a BoundaryContainer. Stops at the
   * document root.
   *
   * @param node
   * @param commonCriteria If null, no match is sought.
   * @return the first matching ancestor
   */
  public BoundaryContainer findBlockAncestorFromNode(final Node node, final ElementCriteria commonCriteria) {
    // Node-based twin of findBlockAncestorMatching; the starting node itself is excluded because
    // the walk starts from its parent.
    return wrapNode(findAncestorOfNodeMatching(node, commonCriteria));
  }

  /**
   * Returns the block DOM range for the ancestor of the specified range.
   *
   * @param range
   * @return
   */
  public BoundaryContainer findBlockOfRange(final Range range) {
    // No criteria are applied, so the nearest range ancestor is always wrapped when there is one.
    return wrapNode(getRangeAncestor(range));
  }

  /**
   * Returns the block DOM range for the ancestor of the specified range, if that ancestor matches the criteria.
   *
   * @param range
   * @param commonCriteria
   * @return
   */
  public BoundaryContainer findBlockOfRangeMatching(final Range range, final ElementCriteria commonCriteria) {
    // Wraps the ancestor only if it matches; there is no climbing, so a non-matching ancestor
    // gives null.
    final Node node = getRangeAncestor(range);
    if (matchesNodeStyle(node, commonCriteria)) {
      return wrapNode(node);
    }
    return null;
  }

  /**
   * Applies the edit to the range and to its matching ancestors, up to the supplied stop node.
   *
   * @param range
   * @param includeRange If true, the range itself is tried first.
   * @param stopNode The ancestor at which to stop.
   * @param includeStop If true, the edit is also tried on the stop node.
   * @param criteria
   * @param edit
   * @return true if the edit was applied, otherwise false.
   */
  public boolean applyEditToAncestors(final Range range,
                                      final boolean includeRange,
                                      final Node stopNode,
                                      final boolean includeStop,
                                      final ElementCriteria criteria,
                                      final EditFilter edit) {
    // Order of attempts: the range itself when includeRange is set, then the nearest matching
    // ancestor, then each further matching ancestor, until an edit succeeds or stopNode is
    // reached.
    if (range != null) {
      // Try the range itself first
      if (includeRange && matchesBlockRange(range, criteria) && edit.apply(range)) {
        return true;
      }
      // This search includes the range's own ancestor, so the first node tried can be the range's
      // immediate container.
      final Node ancestor = findAncestorOfRangeMatching(range, criteria);
      if (ancestor != null) {
        // Have we already reached the stop node?
        if (ancestor == stopNode) {
          // Whether or not the stop node is tried, the walk ends here, so ancestors above stopNode
          // are never edited.
          if (includeStop && edit.apply(new DomFragment(ancestor))) {
            return true;
          }
          return false;
        }
        // Each ancestor is wrapped in a new BoundaryContainer before it is passed to the edit.
        if (edit.apply(new DomFragment(ancestor))) {
          return true;
        }
        // Walk up the matching ancestors
        for (Node current = findAncestorOfNodeMatching(ancestor, criteria); current != null;
             current = findAncestorOfNodeMatching(current, criteria)) {
          // stopNode is compared by identity; a stopNode that is not one of the matching ancestors
          // is never hit, and the walk then runs up to the root.
          if (current == stopNode) {
            if (includeStop && edit.apply(new DomFragment(current))) {
              return true;
            }
            return false;
          }
          // Edits that return false only move the walk up one matching ancestor.
          if (edit.apply(new DomFragment(current))) {
            return true;
          }
        }
      }
    }
    // Reached for a null range, when no ancestor matches, or when every attempt up to the root
    // failed.
    return false;
  }

  /**
   * Shifts the DOM position to the next appropriate block level.
   *
   * @param position The position to slide down.
   * @param advance If true, the position is treated as the end of a range and the block before it is sought,
   * otherwise the block after it.
   * @param ignoreEmpty When this is true then we will skip empty block-level content.
   * @return The block position, if available, otherwise null.
   */
  public BoundaryContainer findBlockBoundaryPosition(final DomPosition position,
                                               final boolean advance,
                                               final boolean ignoreEmpty) {
    // A null position yields null; otherwise a BlockRange is built at the position and either kept
    // or replaced by the neighbouring child's edge, depending on the boundary test.
    if (position != null) {
      // Start from the position itself
      final BlockRange current
        = new BlockRange(position, editorKit);
      // Are we pointing at the start or end?
      if (advance) {
        // Are we at a boundary of the current block?
        if (isBlockStartBoundary(current, position, ignoreEmpty)) {
          // With advance, the test is isBlockStartBoundary; failing it, the child before the
          // offset is positioned at its end edge, so position (DIV, 2) tests child 1.
          return current;
        }
        else {
          // Nope, so we need to move to the previous block level
          return findBlockEdgeFromNode(DomUtils.childAt(position.getContainer(),
                                                        position.getOffset() - 1),
                                       true);
        }
      }
      else {
        // Are we at a boundary of the current block region?
        if (isBlockEndBoundary(current, position, ignoreEmpty)) {
          // Without advance, failing isBlockEndBoundary moves to the child at the offset itself at
          // its start edge, so position (DIV, 2) tests child 2.
          return current;
        }
        else {
          // Nope, so we need to move to the next block level
          return findBlockEdgeFromNode(DomUtils.childAt(position.getContainer(),
                                                        position.getOffset()),
                                       false);
        }
      }
    }
    return null;
  }

  /**
   * @param range
   * @param pt
   * @param ignoreEmpty
   * @return
   */
  private boolean isBlockStartBoundary(final BlockRange range,
                                       final DomPosition pt,
                                       final boolean ignoreEmpty) {
    // An empty BlockRange is never a boundary; a non-static one always is, and so is any position
    // other than the range's own start.
    if (!range.isEmpty()) {
      // Are we pointing at the parent container?
      if (!range.isStatic()) {
        return true;
      }
      // Are we at the beginning offset of a block region?
      if (!pt.equals(range.getStartPosition())) {
        // Only the case where the position equals the static range's start remains after this
        // line.
        return true;
      }
      // We are pointing at a static block, so are we at the start and not ignoring?
      if (ignoreEmpty) {
        // With ignoreEmpty false, the start of a static block returns false and
        // findBlockBoundaryPosition falls back to the neighbouring child.
        if (pt.isAtStart()) {
          return true;
        }
        else {
          // Are we ignoring, so peek ahead?
          final BoundaryContainer sibling = findPreviousRangeInContainer(range);
          // When the position is not at the container start, the previous block in the container
          // decides: no previous block, or one that is not an empty block, makes this a boundary.
          return (sibling == null) ||
              !editorKit.isEmptyBlockElement(sibling);
        }
      }
    }
    return false;
  }

  /**
   * @param range
   * @param pt
   * @param ignoreEmpty
   * @return
   */
  private boolean isBlockEndBoundary(final BlockRange range,
                                     final DomPosition pt,
                                     final boolean ignoreEmpty) {
    // Same structure as isBlockStartBoundary but compared against the range's end position.
    if (!range.isEmpty()) {
      // Are we pointing at the parent container?
      if (!range.isStatic()) {
        return true;
      }
      // Are we at the ending offset of a block region?
      if (!pt.equals(range.getEndPosition())) {
        // Only a position equal to the static range's end continues past this line.
        return true;
      }
      // We are pointing at a static block, so are we at the end and not ignoring?
      if (ignoreEmpty) {
        // Here a position that is not at the start of its container counts as a boundary without
        // looking at siblings.
        if (!pt.isAtStart()) {
          return true;
        }
        else {
          // Are we ignoring, so peek ahead?
          final BoundaryContainer sibling = findNextRangeInContainer(range);
          // At a container start, the next block decides: a missing block or a non-empty one makes
          // this a boundary, while an empty next block does not.
          return (sibling == null) ||
              !editorKit.isEmptyBlockElement(sibling);
        }
      }
    }
    return false;
  }

  /**
   * Visits each range in sequence, applying the supplied visitor until the visitor indicates it's time to exit.
   *
   * @param range
   * @param visitor
   * @param forward
   * @return
   */
  public boolean applyVisitorToRange(final Range range,
                                     final EditVisitor visitor,
                                     final boolean forward) {
    // Check for completeness
    if ((range != null) && !range.getCollapsed() && (editorKit != null)) {
      // We set a fragment for the start and end of the visitation
      if ((editableIterator.next(range.getStartContainer(),
                                       range.getStartOffset(),
                                       EditableElementConfig.ALL,
                                       startSelection,
                                       range.getEndContainer(),
                                       range.getEndOffset()) != null) &&
          (editableIterator.previous(range.getEndContainer(),
                                       range.getEndOffset(),
                                       EditableElementConfig.ALL,
                                       endSelection,
                                       range.getStartContainer(),
                                       range.getStartOffset()) != null)) {
        // Hook these up as BlockRanges to guarantee we get the right thing when we
        // advance them in content order
        final BlockRange startRange = new BlockRange(startSelection.getStartContainer(),
                                                        startSelection.getStartOffset(),
                                                        editorKit);
        // Only non-null, non-collapsed ranges with a kit get here, and only when findNext from the
        // range start and findPrevious from the range end, each bounded by the opposite end and
        // without the root, found editable content; the start block is built at startSelection's
        // start and the end block at endSelection's end.
        final BlockRange endRange = new BlockRange(endSelection.getEndContainer(),
                                                      endSelection.getEndOffset(),
                                                      editorKit);
        // If startRange intersects with endRange, then we can visit both endpoints with a
        // single operation
        if (RangeToolkit.intersects(startRange, endRange)) {
          // When both endpoint blocks overlap, one visit covers the span from startSelection's
          // start to endSelection's end, and its result is returned directly.
          return visitor.visit(startRange,
                                           startSelection.getStartContainer(),
                                           startSelection.getStartOffset(),
                                           endSelection.getEndContainer(),
                                           endSelection.getEndOffset());
        }
        // No intersection, so seek either the endpoint, than the range after and the startpoint, or the
        // startpoint, then the range between it and the endpoint, and then the endpoint
        if (forward) {
          // Visit the first endpoint
          if (visitor.visit(endRange,
                                           endRange.getStartContainer(),
                                           endRange.getStartOffset(),
                                           endSelection.getEndContainer(),
                                           endSelection.getEndOffset())) {
            // In the forward branch the end block is visited first, covering endRange's start up
            // to endSelection's end.
            return true;
          }
          // Try each sibling until we hit the startRange (exclusive)
          BlockRange visitRange = endRange.previous();
          // Each range returned by previous() is visited in turn; the loop stops when previous()
          // returns null or returns a range that intersects startRange.
          while ((visitRange != null) &&
                 !RangeToolkit.intersects(visitRange, startRange)) {
                // Intermediate blocks are visited with their full boundaries rather than with
                // selection offsets.
                if (visitor.visit(visitRange,
                                                 visitRange.getStartContainer(),
                                                 visitRange.getStartOffset(),
                                                 visitRange.getEndContainer(),
                                                 visitRange.getEndOffset())) {
                  return true;
                }
            // Stepping backward with previous() keeps the visit order from the end toward the
            // start.
            visitRange = visitRange.previous();
          }
          // If we arrive here with a non-null visitRange, then we walked through all the siblings
          // without a success, so now visit the startPoint
          if ((visitRange != null) &&
              visitor.visit(startRange,
                                     startSelection.getStartContainer(),
                                     startSelection.getStartOffset(),
                                     startRange.getEndContainer(),
                                     startRange.getEndOffset())) {
            // This visit happens only when the loop stopped on a non-null range, and its bounds
            // run from startSelection's start to startRange's end.
            return true;
          }
        }
        else {
          // Visit the first endpoint
          if (visitor.visit(startRange,
                                           startSelection.getStartContainer(),
                                           startSelection.getStartOffset(),
                                           startRange.getEndContainer(),
                                           startRange.getEndOffset())) {
            // In the backward branch the start block is visited first, from startSelection's start
            // to startRange's end.
            return true;
          }
          // Try each sibling until we hit the endRange (exclusive)
          BlockRange visitRange = startRange.next();
          // next() steps forward, and the loop ends on null or on a range that intersects
          // endRange.
          while ((visitRange != null) &&
                 !RangeToolkit.intersects(visitRange, endRange)) {
                // Intermediate blocks are again offered with their own full boundaries.
                if (visitor.visit(visitRange,
                                                 visitRange.getStartContainer(),
                                                 visitRange.getStartOffset(),
                                                 visitRange.getEndContainer(),
                                                 visitRange.getEndOffset())) {
                  return true;
                }
            // Stepping with next() keeps the order from the start toward the end.
            visitRange = visitRange.next();
          }
          // If we arrive here with a non-null visitRange, then we walked through all the siblings
          // without a success, so now visit the endpoint
          if ((visitRange != null) &&
              visitor.visit(endRange,
                                     endRange.getStartContainer(),
                                     endRange.getStartOffset(),
                                     endSelection.getEndContainer(),
                                     endSelection.getEndOffset())) {
            // The end block is visited last, from endRange's start to endSelection's end, but only
            // when the loop ended on a non-null range.
            return true;
          }
        }
      }
    }
    // No match was found, so return false
    return false;
  }

  /**
   * Visits each range in sequence, applying the supplied visitor until the visitor indicates it's time to exit.
   * @param ranges
   * @param visitor
   * @param forward
   * @return
   */
  public boolean applyVisitorToRanges(final Range[] ranges,
                                      final EditVisitor visitor,
                                      final boolean forward) {
    // A null array returns false; an empty array runs neither loop and also returns false.
    if (ranges != null) {
      int rangeCount = ranges.length;
      if (forward) {
        // With forward true the array is walked from its last element to its first; for three
        // ranges the order is 2, 1, 0.
        final int lastIndex = rangeCount - 1;
        for (int i = lastIndex; i >= 0; i--) {
          if (applyVisitorToRange(ranges[i], visitor, forward)) {
            return true;
          }
        }
      }
      else {
        // With forward false the ranges are visited in array order, and the first visitor success
        // ends the call.
        for (int i = 0; i < rangeCount; i++) {
          if (applyVisitorToRange(ranges[i], visitor, forward)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Visits the blocks of the selection in sequence, applying the supplied visitor until the visitor indicates it's
   * time to exit.
   *
   * @param selection
   * @param common
   * @param visitor
   * @param forward
   * @return
   */
  public boolean applyVisitorToSelection(final Range selection,
                                         ElementCriteria common,
                                         final EditVisitor visitor,
                                         final boolean forward) {
    // A null selection or visitor returns false without touching the selection helper.
    if ((selection != null) && (visitor != null)) {
      if (common == null) {
        // Missing common criteria fall back to DEFAULT so matchesBlockRange never receives null.
        common = ElementCriteria.DEFAULT;
      }
      // The helper must hold the selection before any of its getters below are called; it is
      // shared, so each call replaces the range left by the previous one.
      selectionHelper.setRange(selection);
      if (forward) {
        // Forward order is end block, then inner blocks, then start block; each endpoint is
        // visited only if it exists, passes the common criteria and has bounds.
        final BlockRange firstBlock = selectionHelper.getEndBlock(false);
        if ((firstBlock != null) && matchesBlockRange(firstBlock, common)) {
          final BoundaryContainer bounds = selectionHelper.getEndBounds(false);
          if ((bounds != null) &&
              visitor.visit(firstBlock,
                            bounds.getStartContainer(),
                            bounds.getStartOffset(),
                            bounds.getEndContainer(),
                            bounds.getEndOffset())) {
            // The visitor gets the endpoint block together with the exact bounds from the helper,
            // so only the selected part of that block is covered.
            return true;
          }
        }
        // Visit the blocks in between
        if (applyToBlockPair(selectionHelper.getInnerStart(true),
                             selectionHelper.getInnerEnd(true),
                             common,
                             visitor,
                             forward)) {
          // applyToBlockPair returns true as soon as any inner visit succeeds, which ends the
          // whole selection walk.
          return true;
        }
        // The start block is reached last in forward order and is visited with the helper's start
        // bounds.
        final BlockRange lastBlock = selectionHelper.getStartBlock(true);
        if ((lastBlock != null) && matchesBlockRange(lastBlock, common)) {
          final BoundaryContainer bounds = selectionHelper.getStartBounds(true);
          if ((bounds != null) &&
              visitor.visit(lastBlock,
                            bounds.getStartContainer(),
                            bounds.getStartOffset(),
                            bounds.getEndContainer(),
                            bounds.getEndOffset())) {
            return true;
          }
        }
      }
      else {
        // Backward order reverses the forward one: start block, then inner blocks, then end block.
        final BlockRange firstBlock = selectionHelper.getStartBlock(true);
        if ((firstBlock != null) && matchesBlockRange(firstBlock, common)) {
          final BoundaryContainer bounds = selectionHelper.getStartBounds(true);
          if ((bounds != null) &&
              visitor.visit(firstBlock,
                            bounds.getStartContainer(),
                            bounds.getStartOffset(),
                            bounds.getEndContainer(),
                            bounds.getEndOffset())) {
            return true;
          }
        }
        // Visit the blocks in between
        if (applyToBlockPair(selectionHelper.getInnerStart(true),
                             selectionHelper.getInnerEnd(true),
                             common,
                             visitor,
                             forward)) {
          return true;
        }
        // The end block comes last here and uses getEndBounds(false), as in the forward branch.
        final BlockRange lastBlock = selectionHelper.getEndBlock(false);
        if ((lastBlock != null) && matchesBlockRange(lastBlock, common)) {
          final BoundaryContainer bounds = selectionHelper.getEndBounds(false);
          if ((bounds != null) &&
              visitor.visit(lastBlock,
                            bounds.getStartContainer(),
                            bounds.getStartOffset(),
                            bounds.getEndContainer(),
                            bounds.getEndOffset())) {
            return true;
          }
        }
      }
    }
    // No match was found, so return false
    return false;
  }

  /**
   * Checks that exactly one of the given criteria exists in this tree structure.
   *
   * @param range
   * @param parentCriteria The criteria the ancestor of the range has to match.
   * @param childCriteria The criteria the blocks within that ancestor are checked against.
   * @return true if the range's ancestor matches the parent criteria and contains exactly one block matching the child
   * criteria.
   */
  public boolean hasSingleMatchingBlock(final Range range,
                                        final ElementCriteria parentCriteria,
                                        final ElementCriteria childCriteria) {
    // Holds the child block currently being tested while the container's blocks are enumerated.
    BoundaryContainer current;
    // Set to the range's ancestor only if that ancestor itself matches; further ancestors are not
    // considered.
    Node parent;
    // Records whether one matching block has already been seen.
    boolean match;

    // A null range, or an ancestor that fails parentCriteria, gives false.
    if (range != null) {
      // Examine the aggregate range of the current range
      parent = findRangeAncestorMatching(range, parentCriteria);
      // A non-matching ancestor yields null here rather than a search further up the tree.
      if (parent != null) {
        // Enumeration starts at the first block child and then steps with findNextRangeInContainer
        // until null.
        current = findFirstBlockInNode(parent);
        match = false;
        while (current != null) {
          // For blocks A (match), B (no match), C (match), the scan returns false on reaching C.
          if (matchesBlockRange(current, childCriteria)) {
            // A second match returns false immediately without scanning the remaining blocks.
            if (match) {
              // Found more than one, so return false
              return false;
            }
            match = true;
          }
          // Move to the next range
          current = findNextRangeInContainer(current);
        }
        // True only if exactly one block matched; zero matches give false.
        return match;
      }
    }
    // Default
    return false;
  }

  /**
   * Checks that exactly one block exists in the matching ancestor of this range.
   *
   * @param range
   * @param parentCriteria The criteria the ancestor of the range has to match.
   * @return true if the range's ancestor matches and contains exactly one block.
   */
  public boolean containsMatchingBlock(final Range range,
                                       final ElementCriteria parentCriteria) {
    // DEFAULT child criteria make this count the blocks under a matching ancestor and require
    // exactly one.
    return hasSingleMatchingBlock(range,
                                  parentCriteria,
                                  ElementCriteria.DEFAULT);
  }

  /**
   * Checks that exactly one block exists in the ancestor of this range.
   *
   * @return true if the range's ancestor contains exactly one block, otherwise false.
   */
  public boolean isAtBlockBoundary(final Range range) {
    // DEFAULT is used for both the ancestor and its blocks, so the result means the range's own
    // ancestor matches DEFAULT and holds exactly one DEFAULT block.
    return hasSingleMatchingBlock(range,
                                  ElementCriteria.DEFAULT,
                                  ElementCriteria.DEFAULT);
  }

  /**
   * Checks to see if the range matches the given criteria.<p/> NOTE: A BlockRange instance only matches if the criteria
   * accept paragraphs.
   *
   * @param range
   * @param criteria
   * @return true if the style matches, otherwise false.
   */
  private boolean matchesBlockRange(final Range range, final ElementCriteria criteria) {
    // A BlockRange is judged only by the paragraphs flag; its node's computed style is never
    // looked at.
    if (range instanceof BlockRange) {
      return criteria.paragraphs;
    }
    // Other ranges are judged by the node DomRanges associates with them.
    return matchesNodeStyle(DomRanges.getNode(range), criteria);
  }

  /**
   * Checks to see if the node matches the given criteria.
   *
   * @param node
   * @param criteria
   * @return true if the style matches, otherwise false.
   */
  private boolean matchesNodeStyle(final Node node, final ElementCriteria criteria) {
    // Try the simple case first
    if (criteria.rootElements &&
        markupLanguage.equalsIgnoreCase(DomUtils.getName(node))) {
      // Checking the root name first avoids looking up the computed style for root elements.
      return true;
    }
    // The computed style is fetched once per call, and its display value is tested against each
    // enabled flag in turn; any enabled flag that matches returns true.
    final CSSStyleDeclarationImpl stylesheet = styledDocument.getComputedStyle(node);
    // The display value is compared with fixed numeric codes below, and the same variable is
    // reused later for the float and position checks.
    short cssValue = stylesheet.getPropertyDeclarationSimple("display").getNumericalStringValue();
    if (criteria.listItems &&
        (cssValue == CSSPropertyConstants.CSS_LIST_ITEM)) {
      return true;
    }
    // Lists are recognised by the list toolkit rather than by display, so this flag can match
    // nodes of any display value.
    if (criteria.lists &&
        listToolkit.isList(node)) {
      return true;
    }
    if (criteria.tables &&
        (cssValue == 87)) {
      return true;
    }
    if (criteria.tableCells &&
        (cssValue == 83)) {
      return true;
    }
    if (criteria.tableRows &&
        (cssValue == 84)) {
      return true;
    }
    if (criteria.tableGroups &&
        (cssValue == 79)) {
      return true;
    }
    if (criteria.tableCaptions &&
        (cssValue == CSSPropertyConstants.CSS_TABLE_CAPTION)) {
      return true;
    }
    // Check the hierarchy - if the node functions like a block, special-case it
    if (cssValue == CSSPropertyConstants.CSS_BLOCK) {
      // Paragraph, container and block-context-format checks apply only to nodes with the block
      // display code; a node with any other display skips all three.
      if ((criteria.paragraphs &&
          editorKit.isParagraphElement(node)) ||
          (criteria.containers &&
           containerToolkit.isContainer(node)) ||
          isBlockContextFormatMatch(node)) {
        return true;
      }
    }
    // Empty blocks are checked regardless of display, so an empty element with an inline display
    // can still match.
    if (criteria.emptyBlocks &&
        editorKit.isEmptyBlockElement(node)) {
      return true;
    }
    // The float property is read only when floats are requested, overwriting the display value,
    // which no later check needs.
    if (criteria.floats) {
      cssValue = stylesheet.getPropertyDeclarationSimple("float").getNumericalStringValue();
      if ((cssValue == CSSPropertyConstants.CSS_LEFT_NUM) ||
          (cssValue == CSSPropertyConstants.CSS_RIGHT_NUM)) {
        return true;
      }
    }
    // The position property is read only for the positioned flag; two codes count as a match.
    if (criteria.positioned) {
      cssValue = stylesheet.getPropertyDeclarationSimple("position").getNumericalStringValue();
      if ((cssValue == CSSPropertyConstants.CSS_ABSOLUTE) ||
          (cssValue == CSSPropertyConstants.CSS_FIXED)) {
        return true;
      }
    }
    // Reached only when no enabled flag matched.
    return false;
  }

  /**
   * Apply the task to each block between the range points, including both endpoints.
   *
   * @param startRange
   * @param endRange
   * @param criteria
   * @param task
   * @param forward
   * @return true if the task was applied, otherwise false
   */
  private boolean applyToBlockPair(final BoundaryContainer startRange,
                                   final BoundaryContainer endRange,
                                   final ElementCriteria criteria,
                                   final EditVisitor task,
                                   final boolean forward) {
    // Visits every block from startRange to endRange, whose blocks may sit at different nesting
    // levels; null inputs or a missing block on either side give false.
    if ((startRange != null) && (endRange != null)) {
      // Find the block containers for both ranges
      final BoundaryContainer startBlock = findBlockOfRange(startRange);
      // Each range is wrapped by its ancestor block so the two nesting levels can be compared.
      final BoundaryContainer endBlock = findBlockOfRange(endRange);
      // Once both blocks exist, three layouts are tried in turn: blocks that intersect, an
      // ancestor of the end block that meets the start block, an ancestor of the start block that
      // meets the end block, and finally the kit's common ancestor element.
      if ((startBlock != null) && (endBlock != null)) {
        // Do both blocks intersect?
        if (RangeToolkit.intersects(startBlock, endBlock)) {
          // yes, so apply the task between both ranges
          return applyBetweenRanges(startRange, endRange, criteria, task, forward);
        }
        else {
          // seek for the most immediate common ancestor within both endpoints
          // walk upwards from endRange, looking for an intersection with startBlock
          BoundaryContainer ancestor = findCommonAncestorBlock(endRange, startBlock);
          // findCommonAncestorBlock climbs from endRange and stops below the first block that
          // intersects startBlock, so the span splits into the part inside that ancestor and the
          // part before it.
          if (ancestor != null) {
            // Forward visits the inner tail (ancestor up to endRange) before the blocks from
            // startRange to the ancestor's predecessor; backward does the reverse.
            if (forward) {
              // apply the task between the ancestor and the endpoint
              if (applyAfterBlock(ancestor,
                                                   endRange,
                                                   criteria,
                                                   task,
                                                   forward)) {
                // Success in the first part ends the call without visiting the second.
                return true;
              }
              // apply any tasks to blocks before the ancestor and after the startpoint
              return applyBetweenRanges(startRange,
                                                     findPreviousRangeInContainer(ancestor),
                                                     criteria,
                                                     task,
                                                     forward);
            }
            else {
              // apply whatever is in front first
              if (applyBetweenRanges(startRange,
                                                     findPreviousRangeInContainer(ancestor),
                                                     criteria,
                                                     task,
                                                     forward)) {
                // In backward order the earlier blocks come first, so the ancestor's subtree is
                // only visited if none of them succeeds.
                return true;
              }
              // now apply everything up to and including the endPoint
              return applyAfterBlock(ancestor,
                                                endRange,
                                                criteria,
                                                task,
                                                forward);
            }
          }
          // No intersection, so walk upwards from startRange, looking for an intersection with endBlock
          ancestor = findCommonAncestorBlock(startRange, endBlock);
          // This is the mirror case, where the start side is nested deeper than the end side.
          if (ancestor != null) {
            // Forward visits the blocks after the ancestor up to endRange first, then the nested
            // blocks before startRange; backward reverses that order.
            if (forward) {
              // apply all the tasks between the successor to ancestor and the endpoint
              if (applyBetweenRanges(findNextRangeInContainer(ancestor),
                                           endRange,
                                           criteria,
                                           task,
                                           forward)) {
                // Returning here means the blocks inside the start ancestor are never visited.
                return true;
              }
              // and then apply all the tasks before the startPoint
              return applyBeforeBlock(ancestor,
                                               startRange,
                                               criteria,
                                               task,
                                               forward);
            }
            else {
              // apply all the tasks before the start point
              if (applyBeforeBlock(ancestor,
                                                startRange,
                                                criteria,
                                                task,
                                                forward)) {
                // In backward order the nested start part runs first and the trailing blocks only
                // on failure.
                return true;
              }
              // then apply all the tasks between the successor to ancestor and the endpoint
              return applyBetweenRanges(findNextRangeInContainer(ancestor),
                                        endRange,
                                        criteria,
                                        task,
                                        forward);
            }
          }
          // No intersection, so walk upwards from both, looking for an intersection with each other
          ancestor = editorKit.getCAElement(startRange, endRange);
          // Neither side contains the other, so the kit's common ancestor element becomes the
          // pivot for climbing from both ends.
          if (ancestor != null) {
            // Sequence from the ancestor up to the startRange first, then proceed to the endRange.
            // Intersections should have been already caught, so we know two separate ranges apply
            final BoundaryContainer startAncestor = findCommonAncestorBlock(startRange, ancestor);
            // Each end climbs to the block just below the shared ancestor, which splits the span
            // into a start part, a middle run and an end part.
            final BoundaryContainer endAncestor = findCommonAncestorBlock(endRange, ancestor);
            // If either climb fails, every branch falls through to the final false.
            if ((startAncestor != null) && (endAncestor != null)) {
              // Forward order is end part, middle run, then start part; backward order is start
              // part, middle run, then end part.
              if (forward) {
                // apply after the endAncestor
                if (applyAfterBlock(endAncestor,
                                                   endRange,
                                                   criteria,
                                                   task,
                                                   forward)) {
                  // The middle run excludes both ancestors by starting after startAncestor and
                  // stopping before endAncestor.
                  return true;
                }
                // apply the tasks between the startAncestor and endAncestor
                if (applyBetweenRanges(findNextRangeInContainer(startAncestor),
                                       findPreviousRangeInContainer(endAncestor),
                                       criteria,
                                       task,
                                       forward)) {
                  return true;
                }
                // apply the tasks before the startAncestor
                return applyBeforeBlock(startAncestor,
                                        startRange,
                                        criteria,
                                        task,
                                        forward);
              }
              else {
                // apply before the startAncestor
                if (applyBeforeBlock(startAncestor,
                                                  startRange,
                                                  criteria,
                                                  task,
                                                  forward)) {
                  // A success in the start part skips the middle run and the end part entirely.
                  return true;
                }
                // apply the tasks between the startAncestor and endAncestor
                if (applyBetweenRanges(findNextRangeInContainer(startAncestor),
                                       findPreviousRangeInContainer(endAncestor),
                                       criteria,
                                       task,
                                       forward)) {
                  // Only when nothing before succeeds is the end part visited, last.
                  return true;
                }
                // apply the tasks after the endAncestor
                return applyAfterBlock(endAncestor,
                                                  endRange,
                                                  criteria,
                                                  task,
                                                  forward);
              }
            }
          }
          // No match, so return false
        }
      }
    }
    // Also reached when no common ancestor arrangement was found for the two ranges.
    return false;
  }

  /**
   * Traverses the sibling ranges after the end range and those of its block ancestors until arriving at the start
   * range.<br> <em>Does not apply the edit or ignore failures, in case this is being used for negative filters!</em>
   *
   * @param startRange
   * @param endRange
   * @param criteria
   * @param task
   * @param forward
   * @return true if the edit filter pass, otherwise false.
   */
  private boolean applyBeforeBlock(final BoundaryContainer startRange,
                                     final BoundaryContainer endRange,
                                     final ElementCriteria criteria,
                                     final EditVisitor task,
                                     final boolean forward) {
    // Recursive: at each level it visits endRange through the last block of its container, then
    // moves up a level using the block after the current container, and stops once the container
    // intersects startRange or a step returns null.
    if ((startRange != null) && (endRange != null)) {
      // Find the block containers for endRange
      final BoundaryContainer endBlock = findBlockOfRange(endRange);
      // Forward visits the outer levels (the recursive call) before the current level's siblings;
      // backward visits the current level first, so each direction sees blocks in a consistent
      // order.
      if (endBlock != null) {
        // Do any of endRange's siblings qualify?
        if (!forward) {
          // Apply a filter to the range between the first range and the last sibling
          if (applyBetweenRanges(endRange,
                                 findLastBlockInRange(endBlock),
                                 criteria,
                                 task,
                                 forward)) {
            return true;
          }
        }
        // If this ancestor is the common, then stop
        if (!RangeToolkit.intersects(endBlock, startRange)) {
          // The recursion passes the container's next sibling range as the new end; a null next
          // range ends that branch through the null check at the top.
          if (applyBeforeBlock(startRange,
                               findNextRangeInContainer(endBlock),
                               criteria,
                               task,
                               forward)) {
            return true;
          }
        }
        // Finally, apply the filter to any targets after the endRange
        if (forward) {
          // Apply a filter to the range between the first range and the last sibling
          if (applyBetweenRanges(endRange,
                                 findLastBlockInRange(endBlock),
                                 criteria,
                                 task,
                                 forward)) {
            // In forward order this level's siblings are tried only after every outer level has
            // failed.
            return true;
          }
        }
      }
    }
    // No match, so return false
    return false;
  }

  /**
   * Traverses the sibling ranges before the end range and those of its block ancestors until arriving at the start
   * range.<br> <em>Does not apply the edit or ignore failures, in case this is being used for negative filters!</em>
   *
   * @param startRange
   * @param endRange
   * @param criteria
   * @param task
   * @param forward
   * @return true if the edit filter pass, otherwise false.
   */
  private boolean applyAfterBlock(final BoundaryContainer startRange,
                                    final BoundaryContainer endRange,
                                    final ElementCriteria criteria,
                                    final EditVisitor task,
                                    final boolean forward) {
    // Mirror of applyBeforeBlock: at each level it visits from the first block of the container up
    // to endRange, then moves up through the block before the current container.
    if ((startRange != null) && (endRange != null)) {
      // Find the block containers for endRange
      final BoundaryContainer endBlock = findBlockOfRange(endRange);
      // Forward visits the current level before recursing; backward recurses first and visits the
      // current level afterwards.
      if (endBlock != null) {
        // Do any of endRange's siblings qualify?
        if (forward) {
          // Apply a filter to the range between the first sibling and the end range
          if (applyBetweenRanges(findFirstBlockInRange(endBlock),
                                       endRange,
                                       criteria,
                                       task,
                                       forward)) {
            return true;
          }
        }
        // If this ancestor is the common, then stop
        if (!RangeToolkit.intersects(endBlock, startRange)) {
          // Recursion stops when the container block intersects startRange, the ancestor the
          // caller treats as common, or when no previous range exists.
          if (applyAfterBlock(startRange,
                                        findPreviousRangeInContainer(endBlock),
                                        criteria,
                                        task,
                                        forward)) {
            return true;
          }
        }
        // Finally, apply the filter to any targets before the endRange
        if (!forward) {
          // Apply a filter to the range between the first sibling and the end range
          if (applyBetweenRanges(findFirstBlockInRange(endBlock),
                                 endRange,
                                 criteria,
                                 task,
                                 forward)) {
            // In backward order the current level's leading blocks are reached last.
            return true;
          }
        }
      }
    }
    // No match, so return false
    return false;
  }

  /**
   * Apply the supplied task to all the ranges between the supplied points. Includes both endpoints in the test.
   *
   * @param startRange
   * @param endRange
   * @param criteria
   * @param task
   * @param forward
   * @return true if the task was matched and applied, otherwise false.
   */
  private boolean applyBetweenRanges(final BoundaryContainer startRange,
                                     final BoundaryContainer endRange,
                                     final ElementCriteria criteria,
                                     final EditVisitor task,
                                     final boolean forward) {
    // The ranges must be in document order according to the kit; otherwise nothing is visited and
    // false is returned.
    if (editorKit.isEarlierElement(startRange, endRange, true)) {
      // Forward starts at endRange and walks backward to startRange, so the terminal is the start.
      BoundaryContainer terminal = forward ? startRange : endRange;
      // Start at the appropriate point in the document sequence
      BoundaryContainer current = forward ? endRange : startRange;
      // The walk also ends when no adjacent range exists, which stops the loop even if the
      // terminal is never reached.
      while (current != null) {
        // Does this range match what we need?
        if (matchesBlockRange(current, criteria)) {
          // We found a match, so apply the filter to it
          if (task.visit(current, null, 0, null, 0)) {
            // Matching ranges are visited with null containers and zero offsets, not with
            // sub-range bounds.
            return true;
          }
        }
        // Check for our exit condition
        if (current.equals(terminal)) {
          // The terminal has already been offered to the task before the loop breaks, so both
          // endpoints are included.
          break;
        }
        // Advance to the next range
        current = findAdjacentRangeFromRange(current, !forward);
      }
    }
    // No match, so return false
    return false;
  }


  /**
   * Walks the block ancestors of the supplied range and returns the first one whose own block intersects the end
   * range.
   *
   * @param startRange
   * @param endRange
   * @return the first matching ancestor
   */
  private BoundaryContainer findCommonAncestorBlock(BoundaryContainer startRange,
                                              final BoundaryContainer endRange) {
    // Returns the block one level below the first enclosing block that intersects endRange, so the
    // caller gets the child of the meeting point rather than the shared block.
    BoundaryContainer result = findBlockOfRange(startRange);
    while (result != null) {
      // startRange is reused to hold the parent block of the current candidate.
      startRange = findBlockOfRange(result);
      if ((startRange != null) &&
          RangeToolkit.intersects(startRange, endRange)) {
        // The candidate is returned, not its intersecting parent.
        return result;
      }
      // Climbs one block level; the loop ends when wrapping yields null at the top.
      result = startRange;
    }
    return null;
  }

  /**
   * Returns the block range or block node that represents the supplied node, if the node is block-level or inline
   * content.
   *
   * @param node
   * @param forFinish
   * @return A position along the node boundary, or null if no candidate was found.
   */
  private BoundaryContainer findBlockEdgeFromNode(Node node,
                                            final boolean forFinish) {
    // Null nodes give null; text, CDATA and element nodes are classified, and all other node types
    // fall to the default case and give null.
    if (node != null) {
      // Which type of node is it?
      switch (node.getNodeType()) {
        // Text and CDATA nodes go through the same checks as elements, so they can produce an
        // inline position within their parent.
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.ELEMENT_NODE:
          // Is it a container?
          if (editorKit.isContainer(node)) {
                   // The structural kinds (containers, lists, list items, table parts, empty
                   // blocks, the root) are wrapped whole whatever the direction, and the first
                   // check that matches decides the result.
                   return wrapNode(node);
          }
          // Is it a list?
          if (listToolkit.isList(node)) {
                   return wrapNode(node);
          }
          // Is it a list item?
          if (listToolkit.isListItem(node)) {
                   return wrapNode(node);
          }
          // Is it a table?
          if (tableToolkit.isTable(node)) {
                   // Table parts are tested from the table down to captions; the order only
                   // matters for a node that more than one predicate accepts.
                   return wrapNode(node);
          }
          // Is it a table cell?
          if (tableToolkit.isTableCell(node)) {
            return wrapNode(node);
          }
          // Is it a table row?
          if (tableToolkit.isTableRow(node)) {
            return wrapNode(node);
          }
          // Is it a table group?
          if (tableToolkit.isTableGroup(node)) {
               return wrapNode(node);
          }
          // Is it a table caption?
          if (tableToolkit.isTableCaption(node)) {
                   return wrapNode(node);
          }
          // Is it an empty block element?
          if (editorKit.isEmptyBlockElement(node)) {
                   // Empty blocks are wrapped whole because they have no inner position to land
                   // on.
                   return wrapNode(node);
          }
          // If we're hit the document root, we're done
          if (editorKit.hasDocumentRootName(node)) {
            // The root is wrapped whole, so a scan that reaches it returns the root instead of
            // stepping past it.
            return wrapNode(node);
          }
          // Get the display of the element
          final short display = editorKit.getComputedNumericalPropertyValue(node, "display");
          // The display code picks the edge; forFinish selects the end of the node and false
          // selects its start.
          if (forFinish) {
            // Is it a block element?
            if (display == CSSPropertyConstants.CSS_BLOCK) {
              // A block element gets a BlockRange at its maximum offset, so the position sits at
              // the end of its content.
              final BlockRange result = new BlockRange(node,
                                                          DomPosition.maxOffset(node),
                                                          editorKit);
              // Use the block range unless it is static
              if (!result.isStatic()) {
                // A static BlockRange cannot stand for the element, so the whole node is wrapped
                // instead.
                return result;
              }
              // Didn't match, so return the entire node
              return wrapNode(node);
            }
            // Try for in-line and internal block
            else if ((display == CSSPropertyConstants.CSS_INLINE) || (display == CSSPropertyConstants.CSS_INLINE_BLOCK) || (display == CSSPropertyConstants.CSS_INLINE_TABLE)) {
              // The three listed non-block display codes yield a position just after the node in
              // its parent; a node that is child 2 gives (parent, 3).
              return new BlockRange(node.getParentNode(),
                                          DomUtils.indexOf(node) + 1,
                                          editorKit);
            }
          }
          else {
            // Is it a block element?
            if (display == CSSPropertyConstants.CSS_BLOCK) {
              // Offset 0 places a forward step at the start of the block element's content.
              final BlockRange result = new BlockRange(node,
                                                          0,
                                                          editorKit);
              // Use the block range unless it is static
              if (!result.isStatic()) {
                return result;
              }
              // Didn't match, so return the entire node
              return wrapNode(node);
            }
            // Try for in-line and internal block
            else if ((display == CSSPropertyConstants.CSS_INLINE) || (display == CSSPropertyConstants.CSS_INLINE_BLOCK) || (display == CSSPropertyConstants.CSS_INLINE_TABLE)) {
              // The same display codes yield the position just before the node; child 2 gives
              // (parent, 2).
              return new BlockRange(node.getParentNode(),
                                          DomUtils.indexOf(node),
                                          editorKit);
            }
          }
          // Any other display value yields null, so sibling scans skip the node and try the next
          // one.
          break;
        default:
          break;
      }
    }
    // Otherwise, no match so return null
    return null;
  }

  /**
   * Checks to see if the node matches any of the editor kit's block context formats.
   *
   * @param node
   * @return true if the style matches, otherwise false.
   */
  private boolean isBlockContextFormatMatch(Node node) {
    // The formats are read from the kit on every call; a count of zero returns false, and the
    // first format that matches ends the loop.
    final int contextSize = editorKit.getBlockContextFormatCount();
    for (int i = 0; i < contextSize; i++) {
      if (editorKit.getBlockContextFormat(i).matches(node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts a DOM node into a BoundaryContainer instance.
   *
   * @param node
   * @return
   */
  private BoundaryContainer wrapNode(Node node) {
    // Null passes through as null, which lets each find-and-wrap chain report a miss without extra
    // checks.
    return (node != null) ? new DomFragment(node) : null;
  }

  /**
   * Convenience method for finding the current markup language.
   *
   * @return
   */
  String getMarkupLanguageName() {
    // A missing kit or a missing markup configuration both give null, and that null is then cached
    // in markupLanguage.
    if (editorKit != null) {
      // The name of the markup language is the name of its root element ("html").
      final MarkupLanguageConfig schema = editorKit.getMarkupLanguageConfig();
      if (schema != null) {
        return schema.getRootElement();
      }
    }
    // Default
    return null;
  }

  /**
   * Convenience method for finding the current styled document.
   *
   * @return
   */
  StyleEngine getStyledDocumentFromKit() {
    // Returns null when no kit is attached; setEditorKit and the listener store this result in
    // styledDocument.
    if (editorKit != null) {
      return (StyleEngine) editorKit.getStyledDocument();
    }
    // Default
    return null;
  }

  /**
   * Reset the local markup language name when the listener detects a change from the {@link XMLEditorKit}.
   */
  final class MarkupConfigListener
      implements PropertyChangeListener {
    /**
     * The event's new value is ignored; the name is re-read from the kit so it always matches the
     * kit's current configuration.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
      markupLanguage = getMarkupLanguageName();
    }
  }

  /**
   * Track the styled document when the listener detects a change from the {@link XMLEditorKit}.
   */
  final class StyledDocumentListener
      implements PropertyChangeListener {
    /**
     * The document is re-read from the kit instead of taken from the event, for the same reason as
     * the markup listener.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
      styledDocument = getStyledDocumentFromKit();
    }
  }
}
