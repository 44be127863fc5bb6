/*
 * Merges two consecutive blocks by moving the content of one into the other and then removing what
 * is left of the emptied block. performEditOperation checks that the second block directly follows
 * the first, and it applies table-cell rules to decide whether to merge and in which direction.
 * merge then runs, in order: paragraph formatting, selection adjustment, content moving, removal
 * of leftovers and final formatting. Each DOM change is handed to a cached sub-operation, and all
 * of them share the updateTargets list, so the caller's update list and the merge boundary are
 * passed to every step. The results stay readable through the getters after a run, while the kit
 * reference is dropped when the run ends.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.edf.lists.ListCleanup;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Callers set both blocks and the direction before calling performEditOperation. The forwards flag
 * picks which block survives in the ordinary case and where mergeBoundary starts.
 */
public class BlockMerging extends EditOperation {

  /**
   * Inputs. If firstBlock does not directly precede secondBlock, performEditOperation changes
   * nothing.
   */
  private Block firstBlock;
  private Block secondBlock;
  /**
   * True keeps the second block and moves the first block's content into it, and false keeps the
   * first block. Table-cell rules can force the first block to be removed instead, but the initial
   * mergeBoundary always follows this flag.
   */
  private boolean forwards;

  /**
   * Results of the last run. resetState clears them when a run starts, and they are left in place
   * afterwards for the getters.
   */
  private BoundaryPoint mergeBoundary;
  private Block resultingBlock;
  private Block removedBlock;

  /**
   * Holds the kit for the current run only: it is set when performEditOperation starts and nulled
   * in releaseState.
   */
  private XMLEditorKit workingKit;
  /**
   * Sub-operations are created lazily by the ensure methods and reused across runs, and
   * setEditorKit keeps their kit in step with this operation's kit.
   */
  private ChildDeletion childDeletion;
  private RangeExtraction rangeExtraction;
  private ChildInsertion childInsertion;
  private SingleNBSPCleanup singleNbspCleanup;
  private InlineInsertion inlineInsertion;
  private NodeCutting nodeCutting;
  private ListCleanup listCleanup;
  private ListRootCleanup listRootCleanup;
  private BlockFormatting blockFormatting;
  private Adjustment adjustment;
  /**
   * Targets the sub-operations receive as their update list: the caller's update list, if any, and
   * mergeBoundary. The same instance is reused across runs because each sub-operation keeps the
   * list it was given when it was created.
   */
  ArrayList updateTargets;

  /**
   * performEditOperation reads the kit through getEditorKit, so a kit must be set with
   * setEditorKit before a run with both blocks given.
   */
  public BlockMerging() {
    this(null);
  }

  public BlockMerging(final XMLEditorKit kit) {
    super(kit, "Block Merging");
  }

  public void setFirstBlock(final Block block) {
    firstBlock = block;
  }

  public Block getFirstBlock() {
    return firstBlock;
  }

  public void setSecondBlock(final Block block) {
    secondBlock = block;
  }

  public Block getSecondBlock() {
    return secondBlock;
  }

  public void setForwards(final boolean forwards) {
    this.forwards = forwards;
  }

  public boolean getForwards() {
    return forwards;
  }

  /**
   * Only sub-operations that already exist get the new kit, and ones created later take workingKit
   * at that time. Adjustment has no kit and is skipped.
   */
  @Override
  public void setEditorKit(final XMLEditorKit kit) {
    super.setEditorKit(kit);
    if (childDeletion != null) {
      childDeletion.setEditorKit(kit);
    }
    if (rangeExtraction != null) {
      rangeExtraction.setEditorKit(kit);
    }
    if (childInsertion != null) {
      childInsertion.setEditorKit(kit);
    }
    if (singleNbspCleanup != null) {
      singleNbspCleanup.setEditorKit(kit);
    }
    if (inlineInsertion != null) {
      inlineInsertion.setEditorKit(kit);
    }
    if (nodeCutting != null) {
      nodeCutting.setEditorKit(kit);
    }
    if (listCleanup != null) {
      listCleanup.setEditorKit(kit);
    }
    if (listRootCleanup != null) {
      listRootCleanup.setEditorKit(kit);
    }
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(kit);
    }
  }

  /**
   * Returns a new BoundaryPoint built from the stored one, or null when the last run never reached
   * merge. The value is set in merge before the restriction check, so it can be non-null even when
   * no content moved.
   */
  public BoundaryPoint getMergeBoundary() {
    if (mergeBoundary != null) {
      return new BoundaryPoint(mergeBoundary);
    } else {
      return null;
    }
  }

  public Block getResultingBlock() {
    if (resultingBlock != null) {
      return new Block(resultingBlock, resultingBlock.getEditorKit());
    } else {
      return null;
    }
  }

  /**
   * Blocks that are both outside any table cell, or both in the same cell, merge in the requested
   * direction. When only one block is in a cell, or the cells are nested, the merge goes ahead
   * only if the other block is space-only, and that block is the one removed. When the space-only
   * block is the second one, the direction must also be backwards. Two unrelated cells never
   * merge. Example: the first block is in a cell, the second is not, secondEmpty is true and
   * forwards is false, so merge(false) keeps the cell's block.
   */
  @Override
  public void performEditOperation() {
    resetState();
    try {
      workingKit = getEditorKit();
      if (firstBlock != null && secondBlock != null && isFollowedBy(firstBlock, secondBlock)) {
        BlockLevelIterator blockIterator = workingKit.getBlockLevelIterator();
        boolean firstEmpty = firstBlock.isSpaceOnly();
        Node firstCellRoot = blockIterator.getAncestorNode(firstBlock, BlockLevelConfig.TABLE_CELLS);
        boolean secondEmpty = secondBlock.isSpaceOnly();
        Node secondCellRoot = blockIterator.getAncestorNode(secondBlock, BlockLevelConfig.TABLE_CELLS);
        if (firstCellRoot != null && secondCellRoot == null) {
          if (secondEmpty && !forwards) {
            merge(forwards);
          }
        } else if (firstCellRoot == null && secondCellRoot != null) {
          if (firstEmpty) {
            merge(true);
          }
        } else if (firstCellRoot != secondCellRoot) {
          if (DOMToolkit.hasAncestorNode(firstCellRoot, secondCellRoot)) {
            if (secondEmpty && !forwards) {
              merge(forwards);
            }
          } else if (DOMToolkit.hasAncestorNode(secondCellRoot, firstCellRoot)) {
            if (firstEmpty) {
              merge(true);
            }
          }
        } else {
          merge(forwards);
        }
      }
    } finally {
      // Runs even if a step throws, so the kit and the tracked positions are not held between
      // runs.
      releaseState();
    }
  }

  /**
   * The parameter decides which block survives, while the field this.forwards decides where
   * mergeBoundary starts. The two differ only when performEditOperation forces merge(true) for a
   * space-only first block while forwards is false.
   */
  private void merge(final boolean forwards) {
    if (forwards) {
      resultingBlock = secondBlock;
      removedBlock = firstBlock;
    } else {
      resultingBlock = firstBlock;
      removedBlock = secondBlock;
    }
    if (this.forwards) {
      mergeBoundary = secondBlock.getStartBoundaryPoint();
    } else {
      mergeBoundary = firstBlock.getEndBoundaryPoint();
    }
    // Restrictions are checked once here, and every sub-operation is told to ignore read-only. The
    // merge proceeds when neither block is restricted. It also proceeds when only the surviving
    // block refuses insertion and the removed block is space-only.
    boolean insRO = !getIgnoreReadOnly() && workingKit.isRestrictedElement(resultingBlock, true, RestrictionSet.NO_INSERTION);
    boolean delRO = !getIgnoreReadOnly() && workingKit.isRestrictedElement(removedBlock, false, RestrictionSet.NO_DELETION);
    if (!(insRO || delRO)
        || (insRO && !delRO && removedBlock.isSpaceOnly())) {
      // The shared list must be created or cleared before any ensure method runs, because the
      // ensure methods hand this instance to the sub-operations.
      initUpdateTargets();
      updateTargets.add(mergeBoundary);
      applyParagraphFormat(forwards);
      adjustSelection(forwards);
      // Taken before moveContent, while removedBlock still describes its element. An anonymous
      // block has no element to reselect.
      Element removedElement = removedBlock.isAnonymous() ? null : removedBlock.getBlockElement();
      moveContent(forwards);
      // Emptying and refilling the element can leave the block's points out of order (its end
      // was anchored to the moved content): the block is the element's content again.
      if (removedElement != null && removedElement.getParentNode() != null) {
        removedBlock.selectNodeContents(removedElement);
      }
      moveRemainingContent(forwards);
      formatEmptyBlock(forwards);
    }
  }

  /**
   * When the surviving block has no element and the block-level sibling of the removed block on
   * the forwards side is also anonymous, the surviving block gets the default paragraph format
   * before any content moves into it.
   */
  private void applyParagraphFormat(final boolean forwards) {
    if (resultingBlock.isAnonymous()) {
      if (hasAnonymousSibling(removedBlock, forwards)) {
        removedBlock.lock(true);
        ensureBlockFormatting();
        blockFormatting.setBlock(resultingBlock);
        blockFormatting.setFormat(getBlockToolkit().getDefaultParagraphFormat());
        blockFormatting.performEditOperation();
        removedBlock.unlock();
      }
    }
  }

  /**
   * Sets the adjustment range over the removed block. Forwards, it runs from the first block's
   * start to the second block's start. Backwards, it runs from the first block's end to the second
   * block's end. Any target inside the range is moved to the far end, on the surviving block's
   * edge. Example: forwards, a point in the middle of the first block moves to the second block's
   * start. This runs before any content moves.
   */
  private void adjustSelection(final boolean forwards) {
    ensureAdjustment();
    if (forwards) {
      adjustment.setStart(firstBlock.getStartContainer(), firstBlock.getStartOffset());
      adjustment.setEnd(secondBlock.getStartContainer(), secondBlock.getStartOffset());
    } else {
      adjustment.setStart(firstBlock.getEndContainer(), firstBlock.getEndOffset());
      adjustment.setEnd(secondBlock.getEndContainer(), secondBlock.getEndOffset());
    }
    adjustment.setForwards2(forwards);
    adjustment.check(updateTargets);
  }

  /**
   * Moves the removed block's content to the surviving block's boundary point on the forwards
   * side. If there is a lone non-breaking-space node, it is deleted first so the extraction does
   * not carry it, then put back into the emptied block. Without such a node, SingleNBSPCleanup
   * runs on the removed block in the opposite direction instead. Lock and unlock pairs bracket
   * each sub-operation.
   */
  private void moveContent(final boolean forwards) {
    BoundaryContainer singleNbspRange = removedBlock.getSingleNBSP();
    Node singleNbsp = null;
    if (singleNbspRange != null) {
      singleNbsp = findNbspNode(singleNbspRange.getFragmentNode(), removedBlock.getBlockContainer());
      if (singleNbsp != null) {
        resultingBlock.lock(true);
        removedBlock.lock(false);
        ensureChildDeletion();
        childDeletion.setNode(singleNbsp);
        childDeletion.performEditOperation();
        resultingBlock.unlock();
        removedBlock.unlock();
      }
    }
    resultingBlock.lock(true);
    removedBlock.lock(false);
    ensureRangeExtraction();
    // The extraction result is read back below as the node to insert.
    rangeExtraction.setRange(new BoundaryContainer(removedBlock));
    rangeExtraction.performEditOperation();
    resultingBlock.unlock();
    removedBlock.unlock();
    resultingBlock.lock(true);
    if (singleNbsp != null) {
      removedBlock.lock(false);
      ensureChildInsertion();
      childInsertion.setPosition(removedBlock.getBoundaryPoint(forwards));
      childInsertion.setNode(singleNbsp);
      childInsertion.performEditOperation();
      removedBlock.unlock();
    } else {
      ensureSingleNbspCleanup();
      singleNbspCleanup.setBlock(removedBlock);
      singleNbspCleanup.setForwards(!forwards);
      singleNbspCleanup.performEditOperation();
    }
    resultingBlock.unlock();
    removedBlock.lock(true);
    ensureInlineInsertion();
    inlineInsertion.setBlock(resultingBlock);
    inlineInsertion.setPosition(resultingBlock.getBoundaryPoint(forwards));
    inlineInsertion.setNode(rangeExtraction.getExtraction());
    inlineInsertion.setAdjustmentDirection(forwards ? 1 : 2);
    inlineInsertion.performEditOperation();
    removedBlock.unlock();
    // The insertion position replaces the boundary that merge set, so it marks where the moved
    // content landed.
    mergeBoundary.setBoundaryPoint(inlineInsertion.getPosition());
  }

  /**
   * Removes what remains of the removed block. When findRemovableRange returns the block itself,
   * the restored non-breaking-space node is deleted again and the block element, if any, is cut.
   * When it returns an ancestor, that whole node is deleted. Null means nothing is removed and no
   * list cleanup runs.
   */
  private void moveRemainingContent(final boolean forwards) {
    Range removableRange = findRemovableRange();
    if (removableRange != null) {
      // Taken before any removal, while the block is still in place.
      Node list = removedBlock.getListItem();
      if (removableRange instanceof Block) {
        BoundaryContainer singleNbspRange = removedBlock.getSingleNBSP();
        if (singleNbspRange != null) {
          Node singleNbsp = findNbspNode(singleNbspRange.getFragmentNode(), removedBlock.getBlockContainer());
          if (singleNbsp != null) {
            resultingBlock.lock(true);
            removedBlock.lock(false);
            ensureChildDeletion();
            childDeletion.setNode(singleNbsp);
            childDeletion.performEditOperation();
            resultingBlock.unlock();
            removedBlock.unlock();
          }
        }
        if (!removedBlock.isAnonymous()) {
          Element blockElement = removedBlock.getBlockElement();
          resultingBlock.lock(true);
          // The block is reselected to span its element node, rather than the element's content,
          // before the element is cut.
          removedBlock.selectNode(blockElement);
          removedBlock.lock(false);
          ensureNodeCutting();
          nodeCutting.setNode(blockElement);
          nodeCutting.performEditOperation();
          resultingBlock.unlock();
          removedBlock.unlock();
        }
      } else {
        resultingBlock.lock(true);
        ensureChildDeletion();
        childDeletion.setNode(RangeToolkit.getSingleNodeFragmentNode(removableRange));
        childDeletion.performEditOperation();
        resultingBlock.unlock();
      }
      if (list != null) {
        ensureListCleanup();
        listCleanup.setListItem(list);
        // Unlike the other sub-operations, which always ignore read-only, the two list cleanups
        // get this operation's setting on each run.
        listCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
        listCleanup.performEditOperation();
      }
      ensureListRootCleanup();
      listRootCleanup.setPosition(removedBlock.getStartPosition());
      listRootCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
      listRootCleanup.performEditOperation();
    }
  }

  /**
   * Applies the empty-paragraph format to the surviving block when isDefaultParagraph holds for it
   * with true, and when it is the only block child within the table-cell scope.
   */
  private void formatEmptyBlock(final boolean forwards) {
    if (isEmptyDefaultParagraph()) {
      removedBlock.lock(true);
      ensureBlockFormatting();
      blockFormatting.setBlock(resultingBlock);
      blockFormatting.setFormat(getBlockToolkit().getEmptyParagraphFormat());
      blockFormatting.performEditOperation();
      removedBlock.unlock();
    }
  }

  /**
   * True when the next editable element after block1's end lies inside block2. Otherwise block2
   * follows only if it is empty, starts at or after block1's end, and any next editable element
   * starts at or after block2's end.
   */
  private boolean isFollowedBy(final Block block1, final Block block2) {
    if (block1 == null || block2 == null) {
      return false;
    }
    BoundaryContainer next = workingKit.getEditableElementIterator().next(block1.getEndPosition(), EditableElementConfig.ALL);
    if (RangeToolkit.contains(block2, next)) {
      return true;
    }
    // A second block whose content was all deleted has no element of its own: it follows when
    // nothing editable lies between the two.
    return block2.isEmpty()
        && BoundaryPoint.compareBoundaryPoints(block1.getEndContainer(), block1.getEndOffset(), block2.getStartContainer(), block2.getStartOffset()) <= 0
        && (next == null || BoundaryPoint.compareBoundaryPoints(next.getStartContainer(), next.getStartOffset(), block2.getEndContainer(), block2.getEndOffset()) >= 0);
  }

  /**
   * Looks at the block-level sibling on the forwards side. No sibling, or a sibling that is not a
   * Block, yields false.
   */
  private boolean hasAnonymousSibling(final Block block, final boolean forwards) {
    if (block != null) {
      BoundaryContainer sibling = workingKit.getBlockLevelIterator().getSibling(block, forwards);
      if (sibling instanceof Block) {
        return ((Block)sibling).isAnonymous();
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private boolean isEmptyDefaultParagraph() {
    return getBlockToolkit().isDefaultParagraph(resultingBlock, true)
      && workingKit.getBlockLevelIterator().isOnlyChild(resultingBlock, BlockLevelConfig.TABLE_CELLS);
  }

  /**
   * Returns null unless node is a childless leaf that differs from a non-null container. Otherwise
   * it climbs while the current node is its parent's only child, stops below container, and
   * returns the highest node reached. Example: with container > span > text, each an only child,
   * text climbs to span, whose parent is container, so span is returned.
   */
  private Node findNbspNode(final Node node, final Node container) {
    if (node != null && !node.hasChildNodes() && node != container && container != null) {
      Node current = node;
      while (DOMToolkit.isOnlyChild(current)) {
        Node parent = current.getParentNode();
        if (parent == container) {
          break;
        } else {
          current = parent;
        }
      }
      return current;
    } else {
      return null;
    }
  }

  /**
   * A block with siblings is itself removable. For an only child, the method climbs block-level
   * parents while each is an only child and returns the first ancestor that has siblings. Reaching
   * the document root, a parent restricted for deletion, or no parent yields null. This check
   * ignores getIgnoreReadOnly. Example: with body > div > p, where p and div are only children and
   * body is the root, the climb reaches body and returns null.
   */
  private Range findRemovableRange() {
    BlockLevelIterator blockIterator = workingKit.getBlockLevelIterator();
    if (blockIterator.isOnlyChild(removedBlock)) {
      BoundaryContainer parent = blockIterator.getParent(removedBlock);
      while (parent != null
          && !workingKit.isDocumentRoot(parent)
          && !workingKit.isRestrictedElement(parent, false, RestrictionSet.NO_DELETION)) {
        if (blockIterator.isOnlyChild(parent)) {
          parent = blockIterator.getParent(parent);
        } else {
          return parent;
        }
      }
      return null;
    } else {
      return removedBlock;
    }
  }

  /**
   * Clears only the results, leaving the inputs set so the operation can be run again.
   */
  private void resetState() {
    mergeBoundary = null;
    resultingBlock = null;
    removedBlock = null;
  }

  /**
   * The list is cleared but kept, because the sub-operations hold a reference to it.
   */
  private void releaseState() {
    workingKit = null;
    if (updateTargets != null) {
      updateTargets.clear();
    }
  }

  /**
   * The caller's update list is added as one element, not copied item by item.
   */
  private void initUpdateTargets() {
    if (updateTargets == null) {
      updateTargets = new ArrayList<>();
    } else {
      updateTargets.clear();
    }
    List updateList = getUpdateList();
    if (updateList != null) {
      updateTargets.add(updateList);
    }
  }

  /**
   * Each ensure method builds its sub-operation once, with the current kit and the shared target
   * list, and later runs reuse it.
   */
  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(workingKit);
      childDeletion.setUpdateList(updateTargets);
      childDeletion.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  private void ensureRangeExtraction() {
    if (rangeExtraction == null) {
      rangeExtraction = new RangeExtraction(workingKit);
      rangeExtraction.setUpdateList(updateTargets);
      rangeExtraction.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  private void ensureChildInsertion() {
    if (childInsertion == null) {
      childInsertion = new ChildInsertion(workingKit);
      childInsertion.setUpdateList(updateTargets);
      childInsertion.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  private void ensureSingleNbspCleanup() {
    if (singleNbspCleanup == null) {
      singleNbspCleanup = new SingleNBSPCleanup(workingKit);
      singleNbspCleanup.setUpdateList(updateTargets);
      singleNbspCleanup.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  private void ensureInlineInsertion() {
    if (inlineInsertion == null) {
      inlineInsertion = new InlineInsertion(workingKit);
      inlineInsertion.setUpdateList(updateTargets);
      inlineInsertion.setNormalizePosition(false);
      inlineInsertion.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  private void ensureNodeCutting() {
    if (nodeCutting == null) {
      nodeCutting = new NodeCutting(workingKit);
      nodeCutting.setUpdateList(updateTargets);
      nodeCutting.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  /**
   * No read-only setting here, because moveRemainingContent sets it on every run.
   */
  private void ensureListCleanup() {
    if (listCleanup == null) {
      listCleanup = new ListCleanup(workingKit);
      listCleanup.setUpdateList(updateTargets);
    }
  }

  private void ensureListRootCleanup() {
    if (listRootCleanup == null) {
      listRootCleanup = new ListRootCleanup(workingKit);
      listRootCleanup.setUpdateList(updateTargets);
    }
  }

  private void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(workingKit);
      blockFormatting.setUpdateList(updateTargets);
      blockFormatting.setIgnoreReadOnly(true); // differentiation made in here
    }
  }

  /**
   * Built without a kit, which is why setEditorKit leaves it out.
   */
  private void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  /**
   * Moves a target that lies inside range to the range's end when forwards is true, and to its
   * start otherwise. Targets outside the range are left as they are.
   */
  final static class Adjustment extends AbstractAdjustment {

    public final BoundaryContainer range = new BoundaryContainer();
    public boolean forwards;

    @Override
    protected void adjust() {
      if (RangeToolkit.contains(range, getContainer(), getOffset())) {
        if (forwards) {
          setValues(range.getEndContainer(), range.getEndOffset());
        } else {
          setValues(range.getStartContainer(), range.getStartOffset());
        }
      }
    }

    void setStart(final Node container, final int offset) {
      range.setStart(container, offset);
    }

    void setEnd(final Node container, final int offset) {
      range.setEnd(container, offset);
    }

    void setForwards2(final boolean forwards) {
      this.forwards = forwards;
    }

  }

}
