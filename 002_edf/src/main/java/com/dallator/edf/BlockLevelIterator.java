/*
 * Navigates the block-level structure of a styled XML document for an editor: it finds block-level
 * siblings, children, parents and ancestors, and walks ranges of them, passing each match to an
 * ElementHandler or ElementFragmentHandler until one returns true. A node counts as block level in
 * one of two ways: by its structural role (container, list, table part, empty block element,
 * document root), or through the Block that BlockToolkit determines around inline content. Results
 * are therefore BoundaryContainer ranges that may be whole elements or anonymous blocks.
 * Candidates are filtered by BlockLevelConfig flags, which are checked against computed CSS
 * display, float and position values. setEditorKit must first be called with a non-null kit,
 * because it caches the toolkits, styled document and root element name that most methods read;
 * two listeners keep the last two current.
 */
package com.dallator.edf;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementRange;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * One instance holds cached state for one kit. Its boundary and ElementRange fields are scratch
 * state that every fragment iteration on the instance overwrites.
 */
public final class BlockLevelIterator {

  /**
   * Source of all toolkits and document queries. It is null until setEditorKit runs, and most
   * methods dereference it without a check.
   */
  private XMLEditorKit editorKit;

  /**
   * Created on the first non-null kit and reused for any later kit, so removal from the old kit
   * and addition to the new one use the same object.
   */
  private MarkupLanguageListener markupLanguageListener;

  private StyledDocumentListener styledDocumentListener;

  /**
   * These three toolkits are copied from the kit in setEditorKit and reset to null with it.
   * isBlockLevelNode and isSpecifiedNode read them directly.
   */
  private ContainerToolkit containerToolkit;

  private ListToolkit listToolkit;

  private TableToolkit tableToolkit;

  /**
   * Refreshed by StyledDocumentListener. While it is null, isSpecifiedNode can only succeed
   * through the document-root test.
   */
  CSSStyledDocument styledDocument;

  /**
   * Compared case-insensitively with a node's local name in isSpecifiedNode. Refreshed by
   * MarkupLanguageListener.
   */
  String rootElementName;

  /**
   * Used only by iterateBlockFragments, to narrow a range to its first and last inline editable
   * positions.
   */
  private EditableElementIterator editableElementIterator;

  /**
   * Filled by the editable element iterator with the narrowed start of the range in
   * iterateBlockFragments, then read back from there. The same object is reused on every call.
   */
  private final BoundaryContainer startBoundary = new BoundaryContainer();

  /**
   * Counterpart of startBoundary for the narrowed end of the range.
   */
  private final BoundaryContainer endBoundary = new BoundaryContainer();

  /**
   * Holds the start and end blocks, fragments and elements computed by determineRange in
   * iterateAncestorPath. It is bound to the same kit in setEditorKit.
   */
  private final ElementRange elementRange = new ElementRange();

  void setEditorKit(XMLEditorKit editorKit) {
    // objectEquals makes setting the same kit again a no-op, so listeners are never registered
    // twice on one kit.
    if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
      if (this.editorKit != null) {
        // Detaches from the old kit first, so that its later property changes no longer overwrite
        // this instance's cached fields.
        this.editorKit.removePropertyChangeListener("markupLanguageConfig", this.markupLanguageListener);
        this.editorKit.removePropertyChangeListener("styledDocument", this.styledDocumentListener);
      }

      this.editorKit = editorKit;
      if (this.editorKit != null) {
        if (this.markupLanguageListener == null) {
          this.markupLanguageListener = new MarkupLanguageListener();
        }
        this.editorKit.addPropertyChangeListener("markupLanguageConfig", this.markupLanguageListener);

        if (this.styledDocumentListener == null) {
          this.styledDocumentListener = new StyledDocumentListener();
        }
        this.editorKit.addPropertyChangeListener("styledDocument", this.styledDocumentListener);

        // Toolkits are cached once per kit, so any toolkit the kit hands out later is not seen
        // until setEditorKit runs with another kit.
        this.containerToolkit = this.editorKit.getContainerToolkit();
        this.listToolkit = this.editorKit.getListToolkit();
        this.tableToolkit = this.editorKit.getTableToolkit();

        // getStyledDocument and getRootElementName read this.editorKit, so these calls must come
        // after the assignment above.
        this.styledDocument = getStyledDocument();
        this.rootElementName = getRootElementName();

        this.editableElementIterator = this.editorKit.getEditableElementIterator();

        this.elementRange.setEditorKit(this.editorKit);
      }
      else {
        // With no kit, all cached state is dropped. A later non-null kit creates fresh listeners,
        // because the null checks above then fail.
        this.markupLanguageListener = null;
        this.styledDocumentListener = null;

        this.containerToolkit = null;
        this.listToolkit = null;
        this.tableToolkit = null;

        this.styledDocument = null;
        this.rootElementName = null;

        this.editableElementIterator = null;

        this.elementRange.setEditorKit(null);
      }
    }
  }

  /**
   * The backwards flag picks the previous block-level sibling instead of the next. The result is
   * null when there is none.
   */
  public BoundaryContainer getSibling(Node node, boolean backwards) {
    if (backwards) {
      return getPreviousSibling(node);
    }
    return getNextSibling(node);
  }

  public BoundaryContainer getSibling(Range range, boolean backwards) {
    if (backwards) {
      return getPreviousSibling(range);
    }
    return getNextSibling(range);
  }

  /**
   * Walks the raw DOM siblings after node and returns the first one that resolves to a block-level
   * element. Comments, processing instructions, unsupported display values and inline nodes whose
   * surrounding block is empty all resolve to null and are skipped. A null node, or no match,
   * gives null.
   */
  public BoundaryContainer getNextSibling(Node node) {
    if (node != null) {
      Node nextNode = node.getNextSibling();
      while (nextNode != null) {
        // Forward resolution without the single-node-fragment flag: a block-display node yields
        // its block or itself, and an inline node yields the non-empty block at the point before
        // it.
        BoundaryContainer blockElement = getBlockBoundaryElement(nextNode, false, false);
        if (blockElement != null) {
          return blockElement;
        }
        nextNode = nextNode.getNextSibling();
      }
    }
    return null;
  }

  public BoundaryContainer getNextSibling(Range range) {
    if (range != null) {
      // Any range that is not a Block is taken as selecting exactly one node, and its siblings are
      // searched from that node.
      if (!(range instanceof Block)) {
        return getNextSibling(RangeToolkit.getSingleNodeFragmentNode(range));
      }
      Block block = (Block) range;
      if (!block.isAnonymous()) {
        // Standard element: Use default behaviour for DOM nodes.
        return getNextSibling(block.getBlockElement());
      }

      // Calculate the next sibling element of the last child element of an
      // anonymous block, as long as it falls into the end boundary point of the
      // anonymous block.
      BoundaryContainer nextSibling = getNextSibling(DOMToolkit.getChild(block.getEndContainer(), block.getEndOffset() - 1));
      // The index endOffset - 1 picks the last node inside the anonymous block. For a block ending
      // at offset 5 that is child 4, so the search begins at child 5. A candidate is accepted only
      // if it starts at or after the block's end boundary; otherwise null is returned.
      if ((nextSibling != null)
          && (BoundaryPoint.compareBoundaryPoints(nextSibling.getStartContainer(), nextSibling.getStartOffset(), range.getEndContainer(),
              range.getEndOffset()) >= 0)) {
        return nextSibling;
      }
    }
    return null;
  }

  /**
   * Mirror of getNextSibling(Node), walking previous DOM siblings and resolving each one
   * backwards.
   */
  public BoundaryContainer getPreviousSibling(Node node) {
    if (node != null) {
      Node previousNode = node.getPreviousSibling();
      while (previousNode != null) {
        // Backward resolution looks a block-display node up at its end, and an inline node at the
        // point just after it.
        BoundaryContainer blockElement = getBlockBoundaryElement(previousNode, true, false);
        if (blockElement != null) {
          return blockElement;
        }
        previousNode = previousNode.getPreviousSibling();
      }
    }
    return null;
  }

  public BoundaryContainer getPreviousSibling(Range range) {
    if (range != null) {
      // Non-Block ranges are reduced to their single node, exactly as in getNextSibling(Range).
      if (!(range instanceof Block)) {
        return getPreviousSibling(RangeToolkit.getSingleNodeFragmentNode(range));
      }
      Block block = (Block) range;
      if (!block.isAnonymous()) {
        // Standard element: Use default behaviour for DOM nodes.
        return getPreviousSibling(block.getBlockElement());
      }

      // Calculate the previous sibling element of the first child element of an
      // anonymous block, as long as it falls into the start boundary point of
      // the anonymous block.
      BoundaryContainer previousSibling = getPreviousSibling(DOMToolkit.getChild(block.getStartContainer(), block.getStartOffset()));
      // Here the search starts from the child at startOffset, the block's first node. The
      // candidate must end at or before the block's start boundary, or null is returned.
      if ((previousSibling != null)
          && (BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), previousSibling.getEndContainer(), previousSibling.getEndOffset()) >= 0)) {
        return previousSibling;
      }
    }
    return null;
  }

  /**
   * Resolves the range start forwards and its end backwards to block-level elements, so a block a
   * boundary falls inside is used itself. It then lifts both sides to a shared parent matching
   * ancestorConfig, and lets the handler visit the siblings between them that match siblingConfig.
   * Returns true only when the handler stopped the walk; a null range or handler gives false.
   */
  public boolean iterateSiblings(Range range, BlockLevelConfig ancestorConfig, BlockLevelConfig siblingConfig, ElementHandler handler, boolean iterateBackwards) {
    if ((range != null) && (handler != null)) {
      BoundaryContainer startElement = getElement(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()), false, false);
      BoundaryContainer endElement = getElement(new BoundaryPoint(range.getEndContainer(), range.getEndOffset()), true, false);
      // The argument order matches the callee's signature, with siblingConfig before
      // ancestorConfig.
      return iterateAncestorsToCommonDepth(startElement, getParentNode(startElement), endElement, getParentNode(endElement), siblingConfig, ancestorConfig,
          handler, iterateBackwards);
    }
    return false;
  }

  /**
   * Moves the start and end ranges up to ancestors until both share a parent
   * matching the ancestor config, then iterates the siblings between them.
   */
  private boolean iterateAncestorsToCommonDepth(Range startRange, Node startNode, Range endRange, Node endNode, BlockLevelConfig siblingConfig,
      BlockLevelConfig ancestorConfig, ElementHandler handler, boolean iterateBackwards) {
    if ((startRange != null) && (startNode != null) && (endRange != null) && (endNode != null)) {
      // The sibling walk only starts once both sides have the same parent node and that parent
      // matches ancestorConfig. A shared parent that fails the config falls through, and both
      // sides climb further.
      if (startNode == endNode) {
        if (isSpecifiedNode(startNode, ancestorConfig)) {
          return iterateSameParentSiblings(startRange, endRange, siblingConfig, handler, iterateBackwards);
        }
      }

      // Each recursive call lifts the deeper side by one matching ancestor, or both sides when
      // their depths are equal. For parent depths 5 and 3, only the start side climbs until both
      // sit at depth 3. When a side runs out of ancestors its node becomes null, and the first
      // check returns false.
      int startNodeDepth = DOMToolkit.getNodeDepth(startNode);
      int endNodeDepth = DOMToolkit.getNodeDepth(endNode);

      if (startNodeDepth > endNodeDepth) {
        // getAncestor tests the range's own parent first, so the new range is the nearest
        // NO_STRUCTURE_CHILDREN ancestor, which may be the current parent itself.
        startRange = getAncestor(startRange, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
        startNode = getParentNode(startRange);
        return iterateAncestorsToCommonDepth(startRange, startNode, endRange, endNode, siblingConfig, ancestorConfig, handler, iterateBackwards);
      }
      if (endNodeDepth > startNodeDepth) {
        endRange = getAncestor(endRange, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
        endNode = getParentNode(endRange);
        return iterateAncestorsToCommonDepth(startRange, startNode, endRange, endNode, siblingConfig, ancestorConfig, handler, iterateBackwards);
      }
      startRange = getAncestor(startRange, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
      startNode = getParentNode(startRange);
      endRange = getAncestor(endRange, BlockLevelConfig.NO_STRUCTURE_CHILDREN);
      endNode = getParentNode(endRange);
      return iterateAncestorsToCommonDepth(startRange, startNode, endRange, endNode, siblingConfig, ancestorConfig, handler, iterateBackwards);
    }
    return false;
  }

  /**
   * Walks siblings inclusively between startRange and endRange: forwards from startRange or
   * backwards from endRange. Each sibling matching siblingConfig goes to the handler. Nothing is
   * visited unless both ranges have equal parents and editorKit reports startRange as the earlier
   * one.
   */
  private boolean iterateSameParentSiblings(Range startRange, Range endRange, BlockLevelConfig siblingConfig, ElementHandler handler, boolean iterateBackwards) {
    if (startRange != null && endRange != null) {
      BoundaryContainer parent = getParent(startRange);
      BoundaryContainer endParent = getParent(endRange);
      if ((parent != null) && (parent.equals(endParent)) && (editorKit.isEarlierElement(startRange, endRange, true))) {
        // lowerRange is the element where the walk stops and higherRange is its current position.
        // Reaching the stop element after handling it ends the walk with false, and so does
        // running out of siblings.
        Range lowerRange = iterateBackwards ? startRange : endRange;
        Range higherRange = iterateBackwards ? endRange : startRange;
        do {
          if (isSpecifiedElement(higherRange, siblingConfig)) {
            if (handler.handleElement(higherRange)) {
              return true;
            }
          }
          // equals, not identity, recognises the stop element, because asBoundaryContainer builds
          // a new container on every sibling lookup.
          if (higherRange.equals(lowerRange)) {
            return false;
          }
          higherRange = getSibling(higherRange, iterateBackwards);
        } while (higherRange != null);
      }
    }
    return false;
  }

  /**
   * The backwards flag selects the last block-level child instead of the first.
   */
  public BoundaryContainer getChild(Node node, boolean backwards) {
    if (backwards) {
      return getLastChild(node);
    }
    return getFirstChild(node);
  }

  public BoundaryContainer getChild(Range range, boolean backwards) {
    if (backwards) {
      return getLastChild(range);
    }
    return getFirstChild(range);
  }

  /**
   * Blocks and empty block elements report no block-level children here and give null. Any other
   * range is treated as the single node it selects.
   */
  public BoundaryContainer getFirstChild(Range range) {
    if ((range != null) && !(range instanceof Block) && !editorKit.isEmptyBlockElement(range)) {
      return getFirstChild(RangeToolkit.getSingleNodeFragmentNode(range));
    }
    return null;
  }

  /**
   * Scans DOM children from the first one. It returns the first child that resolves to a
   * block-level element matching BlockLevelConfig.ALL; everything else is skipped.
   */
  public BoundaryContainer getFirstChild(Node node) {
    if (node != null) {
      Node firstChild = node.getFirstChild();
      // Children resolve forwards without the single-node-fragment flag, so inline runs only count
      // when their block is non-empty.
      while (firstChild != null) {
        BoundaryContainer firstBlockElement = getBlockBoundaryElement(firstChild, false, false);
        if (firstBlockElement != null && isSpecifiedElement(firstBlockElement, BlockLevelConfig.ALL)) {
          return firstBlockElement;
        }
        firstChild = firstChild.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Same preconditions as getFirstChild(Range), searching from the other end.
   */
  public BoundaryContainer getLastChild(Range range) {
    if ((range != null) && !(range instanceof Block) && !editorKit.isEmptyBlockElement(range)) {
      return getLastChild(RangeToolkit.getSingleNodeFragmentNode(range));
    }
    return null;
  }

  /**
   * Scans DOM children from the last one, resolving each backwards, and returns the last
   * block-level child that matches BlockLevelConfig.ALL.
   */
  public BoundaryContainer getLastChild(Node node) {
    if (node != null) {
      Node lastChild = node.getLastChild();
      while (lastChild != null) {
        BoundaryContainer lastBlockElement = getBlockBoundaryElement(lastChild, true, false);
        if (lastBlockElement != null && isSpecifiedElement(lastBlockElement, BlockLevelConfig.ALL)) {
          return lastBlockElement;
        }
        lastChild = lastChild.getPreviousSibling();
      }
    }
    return null;
  }

  /**
   * Checks whether range is the first (firstChild true) or last block-level child of its parent.
   * The flag is inverted into getChild's backwards argument, so false asks for the last child. The
   * child found is compared with range through equals.
   */
  public boolean isChild(Range range, boolean firstChild) {
    Node parent = getParentNode(range);
    if (parent != null) {
      BoundaryContainer child = getChild(parent, !firstChild);
      return (child != null && child.equals(range));
    }
    return false;
  }

  /**
   * Same test as isChild, but only when the range's parent is the given node by identity; any
   * other parent gives false.
   */
  public boolean isChildOf(Range range, Node parent, boolean firstChild) {
    Node rangeParent = getParentNode(range);
    if (rangeParent != null && rangeParent == parent) {
      BoundaryContainer child = getChild(rangeParent, !firstChild);
      return (child != null && child.equals(range));
    }
    return false;
  }

  /**
   * With both configs set to ALL, any block-level parent and any block-level child count.
   */
  public boolean isOnlyChild(Range range) {
    return isOnlyChild(range, BlockLevelConfig.ALL, BlockLevelConfig.ALL);
  }

  public boolean isOnlyChild(Range range, BlockLevelConfig parentConfig) {
    return isOnlyChild(range, parentConfig, BlockLevelConfig.ALL);
  }

  /**
   * Determines if a node range is the only child of a parent node that matches
   * the given config.
   * 
   * @param range
   *          the block range in question
   * @param parentConfig
   *          the config that the parent range has to match
   * @param childConfig
   *          the config that the child ranges have to match
   */
  public boolean isOnlyChild(Range range, BlockLevelConfig parentConfig, BlockLevelConfig childConfig) {
    if (range != null) {
      Node parent = getParentNode(range, parentConfig);
      if (parent != null) {
        // Counts the parent's children that match childConfig, stepping with getNextSibling, and
        // returns false as soon as a second one appears. Zero matches also give false, as do a
        // null range and a parent that fails parentConfig.
        boolean childFound = false;
        BoundaryContainer child = getFirstChild(parent);
        while (child != null) {
          if (isSpecifiedElement(child, childConfig)) {
            if (childFound) {
              return false;
            }
            childFound = true;
          }
          child = getNextSibling(child);
        }
        return childFound;
      }
    }
    return false;
  }

  /**
   * The document root range has no parent and gives null; this ends the upward climbs that rely on
   * this method.
   */
  public Node getParentNode(Range range) {
    if ((range != null) && !editorKit.isDocumentRoot(range)) {
      BlockToolkit blockToolkit = editorKit.getBlockToolkit();

      // Paragraph ranges need special treatment.
      if (blockToolkit.isParagraph(range)) {
        // A paragraph range reports its paragraph element's parent, unless isSpecifiedNode accepts
        // that element under NO_PARAGRAPHS. In that case, or when no element is found, it falls
        // through to the common ancestor.
        Element paragraphElement = blockToolkit.getParagraphElement(range);
        if (paragraphElement != null) {
          if (!isSpecifiedNode(paragraphElement, BlockLevelConfig.NO_PARAGRAPHS)) {
            return paragraphElement.getParentNode();
          }
        }
      }

      // Default for all block elements.
      return range.getCommonAncestorContainer();
    }
    return null;
  }

  /**
   * Returns the direct parent only when it matches parentConfig. Unlike getAncestorNode, it never
   * searches further up.
   */
  public Node getParentNode(Range range, BlockLevelConfig parentConfig) {
    Node parent = getParentNode(range);
    if (isSpecifiedNode(parent, parentConfig)) {
      return parent;
    }
    return null;
  }

  /**
   * Stops at a node that carries the document root name, so the parent of that node is never
   * returned.
   */
  public Node getParentNode(Node node) {
    if ((node != null) && !this.editorKit.hasDocumentRootName(node)) {
      return node.getParentNode();
    }
    return null;
  }

  public Node getParentNode(Node node, BlockLevelConfig parentConfig) {
    Node parent = getParentNode(node);
    if (isSpecifiedNode(parent, parentConfig)) {
      return parent;
    }
    return null;
  }

  /**
   * Wraps the parent node in a new BoundaryContainer on each call, so results must be compared
   * with equals.
   */
  public BoundaryContainer getParent(Range range) {
    return asBoundaryContainer(getParentNode(range));
  }

  public BoundaryContainer getParent(Range range, BlockLevelConfig parentConfig) {
    return asBoundaryContainer(getParentNode(range, parentConfig));
  }

  /**
   * Descends one level at a time until a level has no block-level child, and returns the deepest
   * child reached, or null if ancestor has no child. The first flag is passed on as getChild's
   * backwards argument, so true follows last children and false follows first children. Descent
   * stops at any Block, because blocks report no children.
   */
  public BoundaryContainer getDescendant(Range ancestor, boolean first) {
    BoundaryContainer child = getChild(ancestor, first);
    while (child != null) {
      BoundaryContainer grandChild = getChild(child, first);
      if (grandChild != null) {
        child = grandChild;
      }
      else {
        break;
      }
    }
    return child;
  }

  /**
   * True only when range equals the deepest descendant found along that one chain.
   */
  public boolean isDescendantOf(Range range, Range ancestor, boolean first) {
    BoundaryContainer descendant = getDescendant(ancestor, first);
    return descendant != null && descendant.equals(range);
  }

  /**
   * Tests the range's parent first, then each raw DOM parent above it, and returns the first one
   * matching parentConfig. The document-root node is tested but never passed, so null means one of
   * three things: no match up to the root, a null config, or a range without a parent.
   */
  public Node getAncestorNode(Range range, BlockLevelConfig parentConfig) {
    if (parentConfig != null) {
      Node parent = getParentNode(range);
      while (parent != null) {
        if (isSpecifiedNode(parent, parentConfig)) {
          return parent;
        }

        // Stop at the document root.
        if (this.editorKit.hasDocumentRootName(parent)) {
          break;
        }

        parent = parent.getParentNode();
      }
    }
    return null;
  }

  /**
   * Same climb, starting from the given node's parent, so the node itself is never tested.
   */
  public Node getAncestorNode(Node ancestorChild, BlockLevelConfig ancestorConfig) {
    if (ancestorConfig != null) {
      Node parent = getParentNode(ancestorChild);
      while (parent != null) {
        if (isSpecifiedNode(parent, ancestorConfig)) {
          return parent;
        }

        // Stop at the document root.
        if (this.editorKit.hasDocumentRootName(parent)) {
          break;
        }

        parent = parent.getParentNode();
      }
    }
    return null;
  }

  public BoundaryContainer getAncestor(Range range, BlockLevelConfig parentConfig) {
    return asBoundaryContainer(getAncestorNode(range, parentConfig));
  }

  public BoundaryContainer getAncestor(Node ancestorChild, BlockLevelConfig ancestorConfig) {
    return asBoundaryContainer(getAncestorNode(ancestorChild, ancestorConfig));
  }

  /**
   * Returns the child of ancestor that lies on the path up from range; for range R inside P inside
   * A, that is P. When range is already a direct child of ancestor, it is returned only if
   * rangeIntoAncestor is set. A range equal to ancestor, or an ancestor never met before the root,
   * gives null.
   */
  public BoundaryContainer getAncestorChild(BoundaryContainer range, BoundaryContainer ancestor, boolean rangeIntoAncestor) {
    if ((range != null) && (ancestor != null) && !range.equals(ancestor)) {
      BoundaryContainer parent = getParent(range);
      if (parent != null) {
        if (parent.equals(ancestor)) {
          if (rangeIntoAncestor) {
            return range;
          }
          return null;
        }

        BoundaryContainer grandParent;
        // Climbs one parent per pass, keeping the previous level so that it can be returned once
        // its parent equals the ancestor.
        do {
          grandParent = getParent(parent);
          if ((grandParent != null) && grandParent.equals(ancestor)) {
            return parent;
          }
          parent = grandParent;
        } while (parent != null);
      }
    }
    return null;
  }

  /**
   * Same walk, but the ancestor is the first parent that matches ancestorConfig. If the range's
   * own parent matches, includeAncestor decides whether the range itself or null comes back, and
   * no higher match is sought.
   */
  public BoundaryContainer getAncestorChild(BoundaryContainer ancestorChild, BlockLevelConfig ancestorConfig, boolean includeAncestor) {
    if ((ancestorChild != null) && (ancestorConfig != null)) {
      BoundaryContainer parent = getParent(ancestorChild);
      if (parent != null) {
        if (isSpecifiedElement(parent, ancestorConfig)) {
          if (includeAncestor) {
            return ancestorChild;
          }
          return null;
        }

        BoundaryContainer grandParent;
        do {
          grandParent = getParent(parent);
          if ((grandParent != null) && isSpecifiedElement(grandParent, ancestorConfig)) {
            return parent;
          }
          parent = grandParent;
        } while (parent != null);
      }
    }
    return null;
  }

  /**
   * First passes the range itself to the handler, when rangeIsAncestor is set and the range
   * matches parentConfig. Then it passes every ancestor matching parentConfig, from the nearest
   * outwards, each wrapped in a new BoundaryContainer. The walk ends at rangeAncestor, compared by
   * identity, which is handled only when rangeAncestorAsElement is set; it also ends at the
   * document root. Returns true as soon as a handler call does, and parentHandler must be
   * non-null.
   */
  public boolean iterateAncestors(Range range, boolean rangeIsAncestor, Node rangeAncestor, boolean rangeAncestorAsElement, BlockLevelConfig parentConfig,
      ElementHandler parentHandler, boolean iterateBackwards) {
    if (range != null) {
      if (rangeIsAncestor) {
        if (isSpecifiedElement(range, parentConfig)) {
          if (parentHandler.handleElement(range)) {
            return true;
          }
        }
      }

      Node ancestor = getAncestorNode(range, parentConfig);
      if (ancestor != null) {
        // Reaching rangeAncestor always ends the walk; when rangeAncestorAsElement is false, it
        // ends with false without handling that node.
        if (ancestor == rangeAncestor) {
          if (rangeAncestorAsElement && parentHandler.handleElement(new BoundaryContainer(ancestor))) {
            return true;
          }
          return false;
        }
        else {
          if (parentHandler.handleElement(new BoundaryContainer(ancestor))) {
            return true;
          }
        }

        // Later steps climb from the ancestor node itself, whose parent is tested first, so no
        // node is passed to the handler twice.
        ancestor = getAncestorNode(ancestor, parentConfig);
        while (ancestor != null) {
          if (ancestor == rangeAncestor) {
            if (rangeAncestorAsElement && parentHandler.handleElement(new BoundaryContainer(ancestor))) {
              return true;
            }
            return false;
          }
          else {
            if (parentHandler.handleElement(new BoundaryContainer(ancestor))) {
              return true;
            }
          }

          ancestor = getAncestorNode(ancestor, parentConfig);
        }
      }
    }
    return false;
  }

  /**
   * Maps a boundary point to the block-level element it belongs to, looking in one direction. The
   * block around the point is returned when it includes the point for that direction. Otherwise
   * the element just outside the block is resolved: the child before the block's start when going
   * backwards, or the child at its end offset when going forwards. The last flag makes empty
   * inline blocks be skipped rather than yield null.
   */
  public BoundaryContainer getElement(BoundaryPoint boundaryPoint, boolean returnPreviousBoundaryElement, boolean getSingleNodeFragmentBoundary) {
    if (boundaryPoint != null) {
      Block block = editorKit.getBlockToolkit().determineBlock(boundaryPoint);
      if (returnPreviousBoundaryElement) {
        // Backwards
        if (includesStartBlock(block, boundaryPoint, getSingleNodeFragmentBoundary)) {
          // Return anonymous block.
          return block;
        }
        // Else: Return the previous sibling element, as the start boundary is
        // exclusive.
        BoundaryPoint startBoundary = block.getStartPosition();
        // For a block starting at offset 3 of its container, startOffset - 1 picks child 2. It is
        // resolved backwards, so the element ending at the block's start is found.
        return getBlockBoundaryElement(DOMToolkit.getChild(startBoundary.getContainer(), startBoundary.getOffset() - 1),
            true, true);
      }
      // Forwards
      if (includesEndBlock(block, boundaryPoint, getSingleNodeFragmentBoundary)) {
        // Return anonymous block.
        return block;
      }
      // Else: Return the next sibling element, as the end boundary is exclusive.
      BoundaryPoint endBoundary = block.getEndPosition();
      // The end offset indexes the first node after the block, which is resolved forwards.
      return getBlockBoundaryElement(DOMToolkit.getChild(endBoundary.getContainer(), endBoundary.getOffset()), false, true);
    }
    return null;
  }

  /**
   * When the element found does not match elementConfig, this keeps stepping to siblings in the
   * same direction until one matches or the siblings run out.
   */
  public BoundaryContainer getElement(BoundaryPoint boundaryPoint, boolean returnPreviousBoundaryElement, boolean getSingleNodeFragmentBoundary,
      BlockLevelConfig elementConfig) {
    BoundaryContainer element = getElement(boundaryPoint, returnPreviousBoundaryElement, getSingleNodeFragmentBoundary);
    if (isSpecifiedElement(element, elementConfig)) {
      return element;
    }
    else {
      while (element != null) {
        element = getSibling(element, returnPreviousBoundaryElement);
        if (isSpecifiedElement(element, elementConfig)) {
          return element;
        }
      }
    }
    return null;
  }

  /**
   * Decides whether a backwards lookup keeps the block at the point. Empty blocks never count, and
   * named blocks always do. An anonymous block counts whenever the point is not exactly at its
   * start. At its start, it counts only with getSingleNodeFragmentBoundary: always for a point
   * whose isForwards is true, and otherwise unless the preceding block-level sibling is an empty
   * block element.
   */
  private boolean includesStartBlock(Block block, BoundaryPoint boundaryPoint, boolean getSingleNodeFragmentBoundary) {
    if (!block.isEmpty()) {
      if (block.isAnonymous()) {
        if (!boundaryPoint.equals(block.getStartBoundaryPoint())) {
          return true;
        }
        if (getSingleNodeFragmentBoundary) {
          if (boundaryPoint.isForwards()) {
            return true;
          }
          else {
            BoundaryContainer previousSibling = getPreviousSibling(block);
            // When the previous sibling is an empty block element, false lets getElement return
            // that sibling instead of this block.
            return previousSibling == null || !this.editorKit.isEmptyBlockElement(previousSibling);
          }
        }
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Mirror of includesStartBlock for forward lookups at the block's end. The point direction and
   * the neighbouring side are reversed.
   */
  private boolean includesEndBlock(Block block, BoundaryPoint boundaryPoint, boolean getSingleNodeFragmentBoundary) {
    if (!block.isEmpty()) {
      if (block.isAnonymous()) {
        if (!boundaryPoint.equals(block.getEndBoundaryPoint())) {
          return true;
        }
        if (getSingleNodeFragmentBoundary) {
          if (!boundaryPoint.isForwards()) {
            return true;
          }
          else {
            BoundaryContainer nextSibling = getNextSibling(block);
            return nextSibling == null || !this.editorKit.isEmptyBlockElement(nextSibling);
          }
        }
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Splits a non-collapsed range into per-block fragments and passes each one to the handler
   * together with its block and bounds. It stops with true at the first handler call that returns
   * true. The range edges are first narrowed to the first and last inline editable positions
   * inside the range; if either cannot be found, nothing is handled and false is returned.
   */
  public boolean iterateBlockFragments(Range range, ElementFragmentHandler elementFragmentHandler, boolean iterateBackwards) {
    if ((range != null) && !range.getCollapsed() && (this.editorKit != null)) {
      // The narrowed edges are written into startBoundary and endBoundary, which are read below.
      // These fields are shared, so a call on the same instance made from inside the handler
      // replaces them.
      if (this.editableElementIterator.next(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.INLINE_ONLY, this.startBoundary,
          range.getEndContainer(), range.getEndOffset()) != null
          && this.editableElementIterator.previous(range.getEndContainer(), range.getEndOffset(), EditableElementConfig.INLINE_ONLY, this.endBoundary,
              range.getStartContainer(), range.getStartOffset()) != null) {
        // The blocks are determined at the narrowed edges, not at the raw range boundaries.
        Block startBlock = this.editorKit.getBlockToolkit().determineBlock(this.startBoundary.getStartContainer(), this.startBoundary.getStartOffset());
        Block endBlock = this.editorKit.getBlockToolkit().determineBlock(this.endBoundary.getEndContainer(), this.endBoundary.getEndOffset());
        if (startBlock.equals(endBlock)) {
          // Single or same block range.
          return elementFragmentHandler.handleElementFragment(startBlock, this.startBoundary.getStartContainer(), this.startBoundary.getStartOffset(),
              this.endBoundary.getEndContainer(), this.endBoundary.getEndOffset());
        }

        if (iterateBackwards) {
          // Backwards order: first the end fragment, from its block's start to the narrowed end;
          // then whole blocks reached through getPreviousBlock; then the start fragment.
          if (elementFragmentHandler.handleElementFragment(endBlock, endBlock.getStartContainer(), endBlock.getStartOffset(), this.endBoundary.getEndContainer(),
              this.endBoundary.getEndOffset())) {
            return true;
          }
          Block currentBlock = endBlock.getPreviousBlock();
          while (currentBlock != null && !currentBlock.equals(startBlock)) {
            if (elementFragmentHandler.handleElementFragment(currentBlock, currentBlock.getStartContainer(), currentBlock.getStartOffset(),
                currentBlock.getEndContainer(), currentBlock.getEndOffset())) {
              return true;
            }
            currentBlock = currentBlock.getPreviousBlock();
          }
          // currentBlock is non-null here only when the chain reached startBlock. If
          // getPreviousBlock ran out first, the start fragment is not handled.
          if (currentBlock != null) {
            // Start block fragment.
            if (elementFragmentHandler.handleElementFragment(startBlock, this.startBoundary.getStartContainer(), this.startBoundary.getStartOffset(),
                startBlock.getEndContainer(), startBlock.getEndOffset())) {
              return true;
            }
          }
        }
        else {
          // Start block fragment.
          if (elementFragmentHandler.handleElementFragment(startBlock, this.startBoundary.getStartContainer(), this.startBoundary.getStartOffset(),
              startBlock.getEndContainer(), startBlock.getEndOffset())) {
            return true;
          }
          Block currentBlock = startBlock.getNextBlock();
          while (currentBlock != null && !currentBlock.equals(endBlock)) {
            if (elementFragmentHandler.handleElementFragment(currentBlock, currentBlock.getStartContainer(), currentBlock.getStartOffset(),
                currentBlock.getEndContainer(), currentBlock.getEndOffset())) {
              return true;
            }
            currentBlock = currentBlock.getNextBlock();
          }
          // Reached with a non-null block only if the getNextBlock chain met endBlock; otherwise
          // the end fragment is skipped.
          if (currentBlock != null) {
            if (elementFragmentHandler.handleElementFragment(endBlock, endBlock.getStartContainer(), endBlock.getStartOffset(), this.endBoundary.getEndContainer(),
                this.endBoundary.getEndOffset())) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Applies the single-range version to each array entry, from last to first when iterating
   * backwards, and stops at the first entry that returns true. Null entries yield false there, and
   * a null array gives false.
   */
  public boolean iterateBlockFragments(Range[] ranges, ElementFragmentHandler elementHandler, boolean iterateBackwards) {
    if (ranges != null) {
      int rangeCount = ranges.length;
      if (iterateBackwards) {
        for (int i = rangeCount - 1; i >= 0; i--) {
          if (iterateBlockFragments(ranges[i], elementHandler, iterateBackwards)) {
            return true;
          }
        }
      }
      else {
        for (int i = 0; i < rangeCount; i++) {
          if (iterateBlockFragments(ranges[i], elementHandler, iterateBackwards)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Passes a range to the handler as the parts it covers: the partial fragment of its start block,
   * the whole block-level elements between its start and end elements, and the partial fragment of
   * its end block. The order is document order, or reversed when iterating backwards. Edge
   * fragments are passed only when their block matches ancestorConfig, which for a Block means
   * useParagraphs is set.
   */
  public boolean iterateAncestorPath(Range range, BlockLevelConfig ancestorConfig, ElementFragmentHandler elementHandler, boolean iterateBackwards) {
    if ((range != null) && (elementHandler != null)) {
      // determineRange fills the shared elementRange; every getter below reads what it computed
      // for this range.
      this.elementRange.determineRange(range);

      if (iterateBackwards) {
        // Innermost range fragment: End fragment of end block.
        Block endBlock = this.elementRange.getEndBlock(false);
        if (endBlock != null) {
          if (isSpecifiedElement(endBlock, ancestorConfig)) {
            BoundaryContainer endFragment = this.elementRange.getEndFragment(false);
            if (endFragment != null) {
              if (elementHandler.handleElementFragment(endBlock, endFragment.getStartContainer(), endFragment.getStartOffset(), endFragment.getEndContainer(),
                  endFragment.getEndOffset())) {
                return true;
              }
            }
          }
        }

        // Then fragment range from start element to end element.
        if (iterateFragmentRange(this.elementRange.getStartElement(true), this.elementRange.getEndElement(true), ancestorConfig, elementHandler, iterateBackwards)) {
          return true;
        }

        // Outermost range fragment: Start fragment of start block.
        Block startBlock = this.elementRange.getStartBlock(true);
        if (startBlock != null) {
          if (isSpecifiedElement(startBlock, ancestorConfig)) {
            BoundaryContainer startFragment = this.elementRange.getStartFragment(true);
            if (startFragment != null) {
              if (elementHandler.handleElementFragment(startBlock, startFragment.getStartContainer(), startFragment.getStartOffset(), startFragment.getEndContainer(),
                  startFragment.getEndOffset())) {
                return true;
              }
            }
          }
        }
      }
      else {
        // Outermost range fragment: Start fragment of start block.
        Block startBlock = this.elementRange.getStartBlock(true);
        if (startBlock != null) {
          if (isSpecifiedElement(startBlock, ancestorConfig)) {
            BoundaryContainer startFragment = this.elementRange.getStartFragment(true);
            if (startFragment != null) {
              if (elementHandler.handleElementFragment(startBlock, startFragment.getStartContainer(), startFragment.getStartOffset(), startFragment.getEndContainer(),
                  startFragment.getEndOffset())) {
                return true;
              }
            }
          }
        }

        // Then fragment range from start element to end element.
        if (iterateFragmentRange(this.elementRange.getStartElement(true), this.elementRange.getEndElement(true), ancestorConfig, elementHandler, iterateBackwards)) {
          return true;
        }

        // Innermost range fragment: End fragment of end block.
        Block endBlock = this.elementRange.getEndBlock(false);
        if (endBlock != null) {
          if (isSpecifiedElement(endBlock, ancestorConfig)) {
            BoundaryContainer endFragment = this.elementRange.getEndFragment(false);
            if (endFragment != null) {
              if (elementHandler.handleElementFragment(endBlock, endFragment.getStartContainer(), endFragment.getStartOffset(), endFragment.getEndContainer(),
                  endFragment.getEndOffset())) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Iterates ancestor path ranges from startElement to endElement.
   */
  private boolean iterateFragmentRange(BoundaryContainer startElement, BoundaryContainer endElement, BlockLevelConfig ancestorConfig, ElementFragmentHandler elementHandler,
      boolean iterateBackwards) {
    // Whole elements reach the handler through iterateContainerRange, with null containers and
    // zero offsets, which sets them apart from the partial edge fragments.
    if ((startElement != null) && (endElement != null)) {
      BoundaryContainer startParent = getParent(startElement);
      BoundaryContainer endParent = getParent(endElement);

      if ((startParent != null) && (endParent != null)) {
        if (startParent.equals(endParent)) {
          // Same parent: Simple iteration between sibling ranges.
          return iterateContainerRange(startElement, endElement, ancestorConfig, elementHandler, iterateBackwards);
        }

        // Find the child of startParent that contains endElement.
        BoundaryContainer startParentChild = getAncestorChild(endElement, startParent, false);
        // getAncestorChild returns null here when endElement is a direct child of startParent, but
        // the equal-parent test above already covers that case.
        if (startParentChild != null) {
          // For startElement S under P, and endElement E inside a later child C of P, this visits
          // S up to C's previous sibling, then C's leading descendants down to E.
          if (iterateBackwards) {
            // Process later leading ranges of startParentChild first.
            if (iterateLeadingChildren(startParentChild, endElement, ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Then iterate normal range from startElement to startParentChild's
            // previous sibling.
            return iterateContainerRange(startElement, getPreviousSibling(startParentChild), ancestorConfig, elementHandler, iterateBackwards);
          }
          else {
            // Iterate normal range from startElement to startParentChild's
            // previous sibling first.
            if (iterateContainerRange(startElement, getPreviousSibling(startParentChild), ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Then process leading ranges of startParentChild.
            return iterateLeadingChildren(startParentChild, endElement, ancestorConfig, elementHandler, iterateBackwards);
          }
        }

        // Find the child of endParent that contains startElement.
        BoundaryContainer endParentChild = getAncestorChild(startElement, endParent, false);
        // Mirror case: startElement lies inside a child of endParent, so that child's trailing
        // descendants pair with the plain sibling run that ends at endElement.
        if (endParentChild != null) {
          if (iterateBackwards) {
            // Process later range from next sibling to endElement first.
            if (iterateContainerRange(getNextSibling(endParentChild), endElement, ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Then trailing children ranges.
            return iterateTrailingChildren(endParentChild, startElement, ancestorConfig, elementHandler, iterateBackwards);
          }
          else {
            // Process earlier trailing ranges of endParentChild first.
            if (iterateTrailingChildren(endParentChild, startElement, ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Then iterate normal range from next sibling to endElement.
            return iterateContainerRange(getNextSibling(endParentChild), endElement, ancestorConfig, elementHandler, iterateBackwards);
          }
        }

        // Neither of parents is ancestor of the other:
        // Find common ancestor for element ranges
        BoundaryContainer caElement = this.editorKit.getCAElement(startElement, endElement);
        if (caElement != null) {
          // Find ancestors of start and end element that are children of the
          // common ancestor element.
          BoundaryContainer startAncestorChild = getAncestorChild(startElement, caElement, false);
          BoundaryContainer endAncestorChild = getAncestorChild(endElement, caElement, false);

          // If either ancestor child is null, no case applies and false is returned without
          // handling anything.
          if ((startAncestorChild != null) && (endAncestorChild != null)) {
            if (iterateBackwards) {
              // Process leading ranges of endAncestorChild first.
              if (iterateLeadingChildren(endAncestorChild, endElement, ancestorConfig, elementHandler, iterateBackwards)) {
                return true;
              }
              // Iterate normal range from startAncestorChild's next sibling to
              // endAncestorChild's previous sibling.
              if (iterateContainerRange(getNextSibling(startAncestorChild), getPreviousSibling(endAncestorChild), ancestorConfig, elementHandler, iterateBackwards)) {
                return true;
              }
              // Process trailing ranges of startAncestorChild.
              return iterateTrailingChildren(startAncestorChild, startElement, ancestorConfig, elementHandler, iterateBackwards);
            }
            // Process trailing ranges of startAncestorChild first.
            if (iterateTrailingChildren(startAncestorChild, startElement, ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Iterate normal range from startAncestorChild's next sibling to
            // endAncestorChild's previous sibling.
            if (iterateContainerRange(getNextSibling(startAncestorChild), getPreviousSibling(endAncestorChild), ancestorConfig, elementHandler, iterateBackwards)) {
              return true;
            }
            // Then iterate leading ranges of endAncestorChild.
            return iterateLeadingChildren(endAncestorChild, endElement, ancestorConfig, elementHandler, iterateBackwards);
          }
        }
      }
    }
    return false;
  }

  /**
   * Visits, level by level up to ancestorChild, the block-level siblings from descendantChild to
   * the last child of its parent. It then recurses with that parent's next sibling as the new
   * descendant. Forwards handles the inner level before recursing; backwards recurses first and
   * handles the inner level last, giving reverse document order. A null next sibling ends the
   * recursion with false.
   */
  private boolean iterateTrailingChildren(BoundaryContainer ancestorChild, BoundaryContainer descendantChild, BlockLevelConfig ancestorConfig,
      ElementFragmentHandler ancestorHandler, boolean iterateBackwards) {
    if ((ancestorChild != null) && (descendantChild != null)) {
      BoundaryContainer descendantParent = getParent(descendantChild);
      if (descendantParent != null) {

        if (!iterateBackwards && iterateContainerRange(descendantChild, getLastChild(descendantParent), ancestorConfig, ancestorHandler, iterateBackwards)) {
          return true;
        }

        // The climb stops once the current parent is ancestorChild itself, so ancestorChild's own
        // later siblings are never visited.
        if (!descendantParent.equals(ancestorChild)) {
          if (iterateTrailingChildren(ancestorChild, getNextSibling(descendantParent), ancestorConfig, ancestorHandler, iterateBackwards)) {
            return true;
          }
        }

        if (iterateBackwards && iterateContainerRange(descendantChild, getLastChild(descendantParent), ancestorConfig, ancestorHandler, iterateBackwards)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirror of iterateTrailingChildren: it visits from the first block-level child of each parent
   * down to descendantChild, climbing through the parent's previous sibling. Backwards handles the
   * inner level before recursing. Forwards recurses first, so the outer, earlier levels come
   * before the inner one.
   */
  private boolean iterateLeadingChildren(BoundaryContainer ancestorChild, BoundaryContainer descendantChild, BlockLevelConfig ancestorConfig,
      ElementFragmentHandler ancestorHandler, boolean iterateBackwards) {
    if ((ancestorChild != null) && (descendantChild != null)) {
      BoundaryContainer descendantParent = getParent(descendantChild);
      if (descendantParent != null) {

        if (iterateBackwards && iterateContainerRange(getFirstChild(descendantParent), descendantChild, ancestorConfig, ancestorHandler, iterateBackwards)) {
          return true;
        }

        // Stops climbing at ancestorChild, so only its leading descendants are covered and not its
        // earlier siblings.
        if (!descendantParent.equals(ancestorChild)) {
          if (iterateLeadingChildren(ancestorChild, getPreviousSibling(descendantParent), ancestorConfig, ancestorHandler, iterateBackwards)) {
            return true;
          }
        }

        if (!iterateBackwards && iterateContainerRange(getFirstChild(descendantParent), descendantChild, ancestorConfig, ancestorHandler, iterateBackwards)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Visits siblings from startElement to endElement inclusive, reversed when iterating backwards,
   * and passes each one that matches ancestorConfig to the handler as a whole element. Nothing is
   * visited unless editorKit reports startElement as the earlier one. Running out of siblings
   * before the stop element ends with false.
   */
  private boolean iterateContainerRange(BoundaryContainer startElement, BoundaryContainer endElement, BlockLevelConfig ancestorConfig,
      ElementFragmentHandler ancestorHandler, boolean iterateBackwards) {
    if (editorKit.isEarlierElement(startElement, endElement, true)) {
      BoundaryContainer lowerBound = iterateBackwards ? startElement : endElement;
      BoundaryContainer currentRange = iterateBackwards ? endElement : startElement;
      while (currentRange != null) {
        if (isSpecifiedElement(currentRange, ancestorConfig)) {
          if (ancestorHandler.handleElementFragment(currentRange, null, 0, null, 0)) {
            return true;
          }
        }
        // The stop element is handled before this check, so both ends of the run are included.
        if (currentRange.equals(lowerBound)) {
          return false;
        }
        currentRange = getSibling(currentRange, iterateBackwards);
      }
    }
    return false;
  }

  /**
   * Determines if the node range matches the criteria of the given config,
   * including all configs enabled that also implicitly match the range element.
   * 
   * @param nodeRange
   *          the node range to be checked
   * @param nodeConfig
   *          the config to check for
   * @return true if the node range matches the config, false otherwise
   */
  public boolean isSpecifiedElement(Range nodeRange, BlockLevelConfig nodeConfig) {
    // A Block range matches only through the paragraph flag; no other flag applies to it.
    if (nodeRange instanceof Block) {
      // Paragraphs
      return nodeConfig.useParagraphs;
    }
    else {
      return isSpecifiedNode(RangeToolkit.getSingleNodeFragmentNode(nodeRange), nodeConfig);
    }
  }

  /**
   * Determines if the node matches the criteria of the given config, including
   * all configs enabled that also implicitly match the range element.
   * 
   * @param node
   *          the node to be checked
   * @param nodeConfig
   *          the config to check for
   * @return true if the node matches the config, false otherwise
   */
  public boolean isSpecifiedNode(Node node, BlockLevelConfig nodeConfig) {
    // The root test needs no style information. It succeeds whenever useDocumentRoot is set and
    // the local name equals the configured root name, ignoring case.
    if (nodeConfig.useDocumentRoot && (this.rootElementName != null) && this.rootElementName.equalsIgnoreCase(DOMToolkit.getLocalName(node))) {
      return true;
    }
    else if (this.styledDocument != null) {
      // Flags are tried in order, and the first one that applies returns true, so a config
      // enabling several flags accepts a node that matches any one of them.
      CSSStyleDeclarationImpl style = this.styledDocument.getComputedStyle(node);
      short displayValue = style.getPropertyDeclarationSimple("display").getNumericalStringValue();
      if (nodeConfig.useListItems && (displayValue == CSSPropertyConstants.CSS_LIST_ITEM)) {
        return true;
      }
      // Lists are recognised by listToolkit, not by a display value.
      if (nodeConfig.useLists && this.listToolkit.isList(node)) {
        return true;
      }
      if (nodeConfig.useTableCells && (displayValue == CSSPropertyConstants.CSS_TABLE_CELL)) {
        return true;
      }
      if (nodeConfig.useTableRows && (displayValue == CSSPropertyConstants.CSS_TABLE_ROW)) {
        return true;
      }
      if (nodeConfig.useTableRowGroups && (displayValue == CSSPropertyConstants.CSS_TABLE_ROW_GROUP)) {
        return true;
      }
      if (nodeConfig.useTables && (displayValue == CSSPropertyConstants.CSS_TABLE)) {
        return true;
      }
      if (nodeConfig.useTableCaptions && (displayValue == CSSPropertyConstants.CSS_TABLE_CAPTION)) {
        return true;
      }
      // Paragraphs and containers count only when they also compute to display block.
      if (displayValue == CSSPropertyConstants.CSS_BLOCK) {
        if (nodeConfig.useParagraphs && this.editorKit.isParagraphElement(node)) {
          return true;
        }
        if (nodeConfig.useContainers && this.containerToolkit.isContainer(node)) {
          return true;
        }
      }
      // Empty block elements, floats and positioned elements are tested whatever the display
      // value.
      if (nodeConfig.useEmptyBlockElements && this.editorKit.isEmptyBlockElement(node)) {
        return true;
      }
      // Only left and right floats count.
      if (nodeConfig.useFloats) {
        short floatValue = style.getPropertyDeclarationSimple("float").getNumericalStringValue();
        if ((floatValue == CSSPropertyConstants.CSS_LEFT_NUM) || (floatValue == CSSPropertyConstants.CSS_RIGHT_NUM)) {
          return true;
        }
      }
      // Only absolute and fixed positioning count; other position values do not.
      if (nodeConfig.usePositionedElements) {
        short positionValue = style.getPropertyDeclarationSimple("position").getNumericalStringValue();
        if ((positionValue == CSSPropertyConstants.CSS_ABSOLUTE) || (positionValue == CSSPropertyConstants.CSS_FIXED)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determines the block level element (a structure node or a block) that
   * starts or ends at the given node.
   */
  private BoundaryContainer getBlockBoundaryElement(Node node, boolean backwards, boolean getSingleNodeFragmentBoundary) {
    if (node != null) {
      short nodeType = node.getNodeType();
      // Only elements, text and CDATA sections can be block level; any other node type gives null.
      if ((nodeType == Node.ELEMENT_NODE) || (nodeType == Node.TEXT_NODE) || (nodeType == Node.CDATA_SECTION_NODE)) {
        // Structural nodes stand for themselves, whatever their display value.
        if (isBlockLevelNode(node)) {
          return asBoundaryContainer(node);
        }

        // Otherwise the computed display decides. Values other than block, inline, inline-block
        // and inline-table give null.
        short displayValue = this.editorKit.getComputedNumericalPropertyValue(node, "display");
        if (backwards) {
          if (displayValue == CSSPropertyConstants.CSS_BLOCK) {
            // Backwards, a block-display node is looked up at its maximum offset, its end. A named
            // block there is returned, while an anonymous one is replaced by the node itself.
            Block block = this.editorKit.getBlockToolkit().determineBlock(node, BoundaryPoint.getMaxOffset(node));
            if (!block.isAnonymous()) {
              return block;
            }
            // Anonymous block: Return block element.
            return asBoundaryContainer(node);
          }
          if ((displayValue == CSSPropertyConstants.CSS_INLINE) || (displayValue == CSSPropertyConstants.CSS_INLINE_BLOCK) || (displayValue == CSSPropertyConstants.CSS_INLINE_TABLE)) {
            // An inline node at index 3 of its parent is looked up at parent offset 4, the point
            // just after it.
            Block block = this.editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.indexOf(node) + 1);
            // With getSingleNodeFragmentBoundary, empty blocks are skipped towards earlier ones,
            // possibly down to null. Without it, an empty block gives null, so sibling walks move
            // on.
            if (getSingleNodeFragmentBoundary) {
              while ((block != null) && (block.isEmpty())) {
                block = block.getPreviousBlock();
              }
              return block;
            }
            if ((block != null) && !block.isEmpty()) {
              return block;
            }
          }
        }
        else {
          if (displayValue == CSSPropertyConstants.CSS_BLOCK) {
            // Forwards, a block-display node is looked up at offset 0, its start.
            Block block = this.editorKit.getBlockToolkit().determineBlock(node, 0);
            if (block.isAnonymous()) {
              // Anonymous block: Return block element.
              return asBoundaryContainer(node);
            }
            return block;
          }
          if ((displayValue == CSSPropertyConstants.CSS_INLINE) || (displayValue == CSSPropertyConstants.CSS_INLINE_BLOCK) || (displayValue == CSSPropertyConstants.CSS_INLINE_TABLE)) {
            // Forwards uses the point just before the inline node, offset 3 for index 3, and empty
            // blocks are skipped towards later ones.
            Block block = this.editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DOMToolkit.indexOf(node));
            if (getSingleNodeFragmentBoundary) {
              while ((block != null) && (block.isEmpty())) {
                block = block.getNextBlock();
              }
              return block;
            }
            if ((block != null) && !block.isEmpty()) {
              return block;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * A structural test by role, independent of CSS display: containers, lists and list items,
   * tables and their parts, empty block elements and the document root. Containers are checked
   * through editorKit here, not through containerToolkit.
   */
  private boolean isBlockLevelNode(Node node) {
    if (this.editorKit.isContainer(node)) {
      return true;
    }
    if (this.listToolkit.isList(node)) {
      return true;
    }
    if (this.listToolkit.isListItem(node)) {
      return true;
    }
    if (this.tableToolkit.isTable(node)) {
      return true;
    }
    if (this.tableToolkit.isTableCell(node)) {
      return true;
    }
    if (this.tableToolkit.isTableRow(node)) {
      return true;
    }
    if (this.tableToolkit.isTableGroup(node)) {
      return true;
    }
    if (this.tableToolkit.isTableCaption(node)) {
      return true;
    }
    if (this.editorKit.isEmptyBlockElement(node)) {
      return true;
    }
    if (this.editorKit.hasDocumentRootName(node)) {
      return true;
    }
    return false;
  }

  /**
   * Keeps null as null so lookups can chain; any other node is wrapped in a new container.
   */
  private BoundaryContainer asBoundaryContainer(Node node) {
    if (node != null) {
      return new BoundaryContainer(node);
    }
    return null;
  }

  /**
   * Null when there is no kit, or when the kit has no markup language config.
   */
  String getRootElementName() {
    if (this.editorKit != null) {
      MarkupLanguageConfig markupLanguageConfig = this.editorKit.getMarkupLanguageConfig();
      if (markupLanguageConfig != null) {
        return markupLanguageConfig.getRootElement();
      }
    }
    return null;
  }

  /**
   * Null when there is no kit; otherwise whatever the kit currently holds.
   */
  CSSStyledDocument getStyledDocument() {
    if (this.editorKit != null) {
      return this.editorKit.getStyledDocument();
    }
    return null;
  }

  /**
   * Registered for markupLanguageConfig changes. It ignores the event contents and re-reads the
   * root name from the current kit.
   */
  final class MarkupLanguageListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      rootElementName = getRootElementName();
    }
  }

  /**
   * Registered for styledDocument changes. It re-reads the styled document from the kit, so
   * isSpecifiedNode computes styles against the current one.
   */
  final class StyledDocumentListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      styledDocument = getStyledDocument();
    }
  }
}
