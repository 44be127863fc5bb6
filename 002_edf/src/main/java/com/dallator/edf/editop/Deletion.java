package com.dallator.edf.editop;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockMerging;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.changes.ChangeCleanup;
import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.edf.inline.WordSeparatorAdjuster;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class represents an operation to delete a range from a structure.
 * <p>
 * There are two ways a deletion can work:
 * <ul>
 * <li>If a recorder is present, the range is marked as a deletion change
 * instead of being removed.
 * <li>Otherwise the range is actually removed.
 * </ul>
 * An actual removal is executed stepwise:
 * <ul>
 * <li>All inline data are deleted in start block and end block.
 * <li>The elements enclosed by the range are deleted.
 * <li>The remaining parts of the start and end block are merged.
 * <li>The collected changes are cleaned up.
 * </ul>
 */
public class Deletion extends AbstractDeletion {

  /*
   * ===========================================================================
   * Table of Contents
   * 
   * 1 Attributes 
   * 2 Properties 
   * 3 Operations 
   * 4 Helpers
   * 5 Sub Operation Handling
   * ===========================================================================
   */

  // ===========================================================================
  // 1 Attributes
  // ===========================================================================

  
  private boolean adjustWordSeparators = false;
  private boolean normalizeSpaces = true;
  private boolean preservePseudoContent = false;
  /**
   * Default preserve type 3 is promoted to 2 by resolveTablePreserveType when a whole table is
   * selected.
   */
  private int tablePreserveType = TableToolkit.PRESERVE_AS_SPECIFIED;
  
  /**
   * Collapse points only widen: the start keeps the earliest point recorded and the end the
   * latest.
   */
  private BoundaryPoint collapsedStartPosition, collapsedEndPosition;

  private XMLEditorKit editorKit;
  private BlockToolkit blockToolkit;
  private List readOnlyNodes;

  // working attributes
  private ArrayList boundaryContainers;

  // edit operations
  private InlineDeletion inlineDeletion;
  private ElementRangeDeletion elementRangeDeletion;
  private BlockMerging blockMerging;
  private ChangeInsertion changeInsertion;
  private ChangeCleanup changeCleanup;
  private WordSeparatorAdjuster wordSeparatorAdjuster;



  // ===========================================================================
  // 2 Properties
  // ===========================================================================


  /**
   * Constructs a new instance.
   */
  public Deletion( ) {
    this(null);
  }


  /**
   * Constructs a new instance.
   * 
   * @param editorKit
   * the editor kit
   */
  public Deletion(XMLEditorKit editorKit) {
    super(editorKit, "Deletion");
  }


  /**
   * Specifies whether word separators shall be adjusted.
   * 
   * @param newAdjustWordSeparators
   * an indication whether word separators shall be adjusted
   */
  public void setAdjustWordSeparators(boolean newAdjustWordSeparators) {
    adjustWordSeparators = newAdjustWordSeparators;
  }


  /**
   * Returns the indication whether word separators are adjusted.
   */
  public boolean getAdjustWordSeparators( ) {
    return adjustWordSeparators;
  }


  /**
   * Specifies whether space shall be normalized.
   * 
   * @param newNormalizeSpaces
   * an indication whether space shall be normalized
   */
  public void setNormalizeSpaces(boolean newNormalizeSpaces) {
    normalizeSpaces = newNormalizeSpaces;
  }


  /**
   * Returns the indication whether spaces are normalized.
   */
  public boolean getNormalizeSpaces( ) {
    return normalizeSpaces;
  }


  /**
   * Specifies whether pseudo content shall be preserved.
   * 
   * @param newPreservePseudoContent
   * an indication whether pseudo content shall be preserved
   */
  public void setPreservePseudoContent(boolean newPreservePseudoContent) {
    preservePseudoContent = newPreservePseudoContent;
  }


  /**
   * Returns the indication whether pseudo content shall be preserved.
   */
  public boolean getPreservePseudoContent( ) {
    return preservePseudoContent;
  }


  /**
   * Specifies the table level preservation type.
   * 
   * @param newTablePreserveType
   * the table level preservation type
   */
  public void setTablePreserveType(int newTablePreserveType) {
    tablePreserveType = newTablePreserveType;
  }


  /**
   * Returns the table level preservation type.
   * 
   * @see ElementRangeDeletion
   * 
   * @return the table level preservation type
   */
  public int getTablePreserveType( ) {
    return tablePreserveType;
  }


  @Override
  public void setEditorKit(XMLEditorKit newEditorKit) {
    super.setEditorKit(newEditorKit);
    if (inlineDeletion != null) {
      inlineDeletion.setEditorKit(newEditorKit);
    }
    if (elementRangeDeletion != null) {
      elementRangeDeletion.setEditorKit(newEditorKit);
    }
    if (blockMerging != null) {
      blockMerging.setEditorKit(newEditorKit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(newEditorKit);
    }
    if (changeCleanup != null) {
      changeCleanup.setEditorKit(newEditorKit);
    }
    if (wordSeparatorAdjuster != null) {
      wordSeparatorAdjuster.setEditorKit(newEditorKit);
    }
  }


  /**
   * Returns the boundary point to collapse to after deletion.
   * 
   * @return the boundary point to collapse to
   */
  @Override
  public BoundaryPoint getCollapsedStartPosition( ) {
    return collapsedStartPosition;
  }


  /**
   * Returns the boundary point to collapse to after deletion.
   * 
   * @return the boundary point to collapse to
   */
  @Override
  public BoundaryPoint getCollapsedEndPosition( ) {
    return collapsedEndPosition;
  }


  // ===========================================================================
  // 3 Operations
  // ===========================================================================


  /**
   * Performs the edit operation to delete a range instance.
   */
  @Override
  public void performEditOperation( ) {
    // just clear collapse points
    resetCollapsedPositions();

    try {
      // initialize context attributes
      editorKit = getEditorKit();
      blockToolkit = getBlockToolkit();

      if (editorKit != null && blockToolkit != null) {
        Range range = getRange();
        if (range != null) {
          // collect all readonly nodes
          RangeSet rangeSet = new RangeSet(range);
          // Read-only comment nodes are gathered once for all ranges and handed to the inline and
          // element deletions.
          readOnlyNodes = (List) editorKit.getCommentToolkit().collectReadOnlyCommentNodes(rangeSet, readOnlyNodes, true);
          // now delete the range
          deleteRange(range, resolveTablePreserveType(rangeSet));
        }
        else {
          Range[] rangeList = getRangeList();
          if (rangeList != null) {
            // collect all readonly nodes
            RangeSet rangeSet = new RangeSet(rangeList);
            readOnlyNodes = (List) editorKit.getCommentToolkit().collectReadOnlyCommentNodes(rangeSet, readOnlyNodes, true);
            // The preserve type is resolved against the full range set once, so every range sees
            // the same table decision.
            int tablePreserveType = resolveTablePreserveType(rangeSet);
            // now work backwards and delete
            for (int i = rangeList.length - 1; i >= 0; i--) {
              // Deleting from the last range backwards keeps earlier ranges' boundary points valid
              // while later content is removed.
              deleteRange(rangeList[i], tablePreserveType);
            }
          }
        }
      }
    }
    finally {
      // clean up context attributes
      clearState();
    }
  }

  private void deleteRange(Range range, int preserveType) {
    if (range != null) {
      // A collapsed range deletes nothing and only records the caret position.
      if (range.getCollapsed()) {
        // simply remember caret pos
        recordCollapsedStart(BoundaryPoint.create(range, true));
        recordCollapsedEnd(BoundaryPoint.create(range, false));
      }
      else {
        // make sure the boundary point nodes are kept
        prepareBoundaryContainers();
        // The range is registered as a boundary container so sub-operations update its points as
        // nodes change.
        boundaryContainers.add(range);
        // split the range into its block level parts
        ElementRange elementRange = new ElementRange(editorKit, range);
        // adjust word separators
        adjustBoundarySeparators(elementRange, range);
        Recorder recorder = determineRecorder();
        if (recorder != null) {
          // mark the deletion as a change on a copy of the range
          ensureChangeInsertion();
          // With a recorder the range is marked as a deletion change instead of removed; a copy is
          // passed so the marking does not alter this range.
          changeInsertion.setRange(new BoundaryContainer(range));
          changeInsertion.setRecorder(recorder);
          changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
          changeInsertion.performEditOperation();
          recordCollapsedStart(BoundaryPoint.create(range, true));
          recordCollapsedEnd(BoundaryPoint.create(range, false));
        }
        else {
          // The element range is locked before any removal so its block split stays fixed while
          // the document changes.
          elementRange.lock();
          Block startBlock = elementRange.getStartBlock(true);
          Block endBlock = elementRange.getEndBlock(false);
          Node startBlockNode = getBlockNode(startBlock);
          Node endBlockNode = getBlockNode(endBlock);
          // collect all existing changes before deleting
          ArrayList changes = collectChanges(range);
          // delete inline start and end block
          deleteInline(startBlock, elementRange.getStartFragment(true));
          deleteInline(endBlock, elementRange.getEndFragment(false));
          // delete all enclosed elements
          deleteElements(elementRange.getStartElement(true), elementRange.getEndElement(true), preserveType);
          // merge remaining parts of start and end block
          mergeBlocks(range, startBlock, endBlock);
          // clean up the collected changes
          cleanupChanges(changes);
          // if no position have been recorded then record collapse points
          if (collapsedStartPosition == null) {
            recordCollapsedStart(findCollapsePoint(range, false));
          }
          if (collapsedEndPosition == null) {
            recordCollapsedEnd(findCollapsePoint(range, true));
          }
          keepBlockOpen(startBlockNode, true);
          if (endBlockNode != startBlockNode) {
            keepBlockOpen(endBlockNode, false);
          }
        }
      }
    }
  }

  private static Node getBlockNode(Block block) {
    return block == null ? null : block.isAnonymous() ? block.getBlockContainer() : block.getBlockElement();
  }

  /**
   * A block left in the document without inline content gets the NBSP placeholder
   * (SingleNBSPCleanup), as a split leaves one in an empty half: an empty element has no line to
   * put the caret on. The caret goes into the block the deletion started in.
   */
  private void keepBlockOpen(Node blockNode, boolean caretThere) {
    if (blockNode != null && blockNode.getParentNode() != null) {
      Block block = new Block(editorKit);
      block.selectNodeContents(blockNode);
      if (!block.hasInlineContent()) {
        SingleNBSPCleanup cleanup = new SingleNBSPCleanup(editorKit);
        cleanup.setBlock(block);
        cleanup.setBoundaryContainerList(boundaryContainers);
        cleanup.setIgnoreReadOnly(getIgnoreReadOnly());
        cleanup.performEditOperation();
        if (caretThere) {
          collapsedStartPosition = new BoundaryPoint(blockNode, 0);
          collapsedEndPosition = new BoundaryPoint(blockNode, 0);
        }
      }
    }
  }

  private void adjustBoundarySeparators(ElementRange elementRange, Range range) {
    if (adjustWordSeparators && editorKit.getInlineToolkit().getAdjustWordSeparators()) {
      // This is the same Range object, so setEnd below changes the caller's range.
      Range adjustedRange = range;
      switch (elementRange.getType( )) {
        // Type 1 adjusts separators within the start block; types 3, 6 and 7 adjust the end
        // fragment and copy its new end into the range.
        case ElementRange.START_FRAGMENT:
          ensureWordSeparatorAdjuster();
          wordSeparatorAdjuster.adjust(elementRange.getStartBlock(true), adjustedRange);
          elementRange.getStartFragment(true).setRange(adjustedRange);
          break;
        case 3:
        case 6:
        case 7:
          BoundaryContainer endBoundaryFragment = elementRange.getEndFragment(true);
          ensureWordSeparatorAdjuster();
          wordSeparatorAdjuster.adjust(elementRange.getEndBlock(true), endBoundaryFragment);
          adjustedRange.setEnd(endBoundaryFragment.getEndContainer(), endBoundaryFragment.getEndOffset());
          break;
      }
    }
  }


  /**
   * Deletes inline content.
   * 
   * @param block
   * the block containing the range to delete
   * @param blockRange
   * the block range holding the range to delete
   */
  private void deleteInline(Block block, Range blockRange) {
    if (block != null && blockRange != null) {
      ensureInlineDeletion();
      inlineDeletion.setBlock(block);
      inlineDeletion.setRange(blockRange);
      inlineDeletion.setReadOnlyNodes(readOnlyNodes);
      inlineDeletion.setNormalizeRange(getNormalizeRange());
      inlineDeletion.setNormalizeSpaces(normalizeSpaces);
      inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      inlineDeletion.performEditOperation();
      // make sure these nodes are never removed again
      BoundaryContainer.lock(block, true);
    }
  }


  private void deleteElements(BoundaryContainer startElement, BoundaryContainer endElement, int preserveType) {
    if (startElement != null && endElement != null) {
      ensureElementRangeDeletion();
      elementRangeDeletion.setStartElement(startElement);
      elementRangeDeletion.setEndElement(endElement);
      elementRangeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      elementRangeDeletion.setTablePreserveType(preserveType);
      elementRangeDeletion.setReadOnlyNodes(readOnlyNodes);
      elementRangeDeletion.performEditOperation();
    }
  }


  /**
   * Merges two blocks.
   * 
   * @param range
   * the deleted range
   * @param startBlock
   * the block containing the range's start point
   * @param endBlock
   * the block containing the range's end point
   */
  private void mergeBlocks(Range range, Block startBlock, Block endBlock) {
    if (startBlock != null && endBlock != null) {
      // merge start and end block
      ensureBlockMerging();
      blockMerging.setFirstBlock(startBlock);
      blockMerging.setSecondBlock(endBlock);
      // inverse blocks if first one is deletable and contains only space
      blockMerging.setForwards(canDeleteBlock(startBlock));
      blockMerging.setIgnoreReadOnly(getIgnoreReadOnly());
      blockMerging.performEditOperation();

      // remember merging position
      recordCollapsedStart(blockMerging.getMergeBoundary());
      recordCollapsedEnd(blockMerging.getMergeBoundary());
    }
  }


  /**
   * Collects all changes within the normalized range.
   * 
   * @param range
   * the range
   * 
   * @return the changes
   */
  private ArrayList collectChanges(Range range) {
    ChangeToolkit changeToolkit = editorKit.getChangeToolkit();
    ChangeCollector changeCollector = changeToolkit.getChangeCollector();
    if (changeCollector != null && range != null) {
      return (ArrayList) changeCollector.collect(changeToolkit.getNormalizedRange(range));
    }
    return null;
  }


  private void cleanupChanges(List changeList) {
    if (collapsedStartPosition != null) {
      // The collapse points are added so change cleanup keeps them current while it alters the
      // document.
      boundaryContainers.add(collapsedStartPosition);
    }
    if (collapsedEndPosition != null) {
      boundaryContainers.add(collapsedEndPosition);
    }
    ensureChangeCleanup();
    changeCleanup.setChangeList(changeList);
    changeCleanup.performEditOperation();
  }


  private int resolveTablePreserveType(RangeSet rangeSet) {
    // Only the default type 3 is upgraded; an explicitly set type is used as is.
    if (tablePreserveType == TableToolkit.PRESERVE_AS_SPECIFIED && isFullTableSelection(rangeSet)) {
      return TableToolkit.PRESERVE_NOTHING;
    }
    return tablePreserveType;
  }


  /**
   * True only when first and last range lie in the same table and every row is fully covered; a
   * table without rows counts as not full.
   */
  private boolean isFullTableSelection(RangeSet rangeSet) {
    if (rangeSet != null && !rangeSet.isEmpty()) {
      Range firstRange = rangeSet.getFirstRange();
      Range lastRange = rangeSet.getLastRange();
      if (firstRange != null && lastRange != null) {
        TableToolkit toolkit = editorKit.getTableToolkit();
        Node startTable = toolkit.getTableForTableItem(firstRange.getStartContainer());
        Node endTable = toolkit.getTableForTableItem(lastRange.getEndContainer());
        if (startTable != null && startTable == endTable) {
          Node row = toolkit.getFirstRow(startTable);
          if (row != null) {
            while (row != null) {
              if (!isFullRowSelected(row, rangeSet, toolkit)) {
                return false;
              }
              row = toolkit.getNextRow(row);
            }
            return true;
          }
        }
      }
    }
    return false;
  }


  private boolean isFullRowSelected(Node row, RangeSet rangeSet, TableToolkit toolkit) {
    if (row != null) {
      Node startCell = toolkit.getFirstCell(row);
      if (startCell != null) {
        Node endCell = toolkit.getLastCell(row);
        if (endCell != null) {
          // The end offset is one past the last cell's index so the whole last cell is included.
          return rangeSet.contains(startCell.getParentNode(), DOMToolkit.indexOf(startCell), endCell.getParentNode(), DOMToolkit.indexOf(endCell) + 1);
        }
      }
    }
    return false;
  }


  private boolean canDeleteBlock(Block block) {
    // The start block may be removed only when it holds nothing but space, is not protected pseudo
    // content and allows deletion.
    return block != null && block.isSpaceOnly() && !(preservePseudoContent && isProtectedBlock(block)) && !editorKit.isRestrictedElement(block, false, RestrictionSet.NO_DELETION);
  }
  
  
  private boolean isProtectedBlock(Block block) {
    if (block != null) {
      ListToolkit listToolkit = editorKit.getListToolkit();
      // List items and blocks with generated content before them count as protected.
      return (listToolkit != null && listToolkit.isListItem(block.getEditRoot())) || 
        (!block.isAnonymous() && editorKit.isGeneratedContentBefore(block.getBlockElement()));
    }
    return false;
  }


  // ---------------------------------------------------------------------------
  // 4 Helpers
  // ---------------------------------------------------------------------------

  
  private void recordCollapsedStart(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      if (collapsedStartPosition == null) {
        collapsedStartPosition = boundaryPoint;
      }
      else if (collapsedStartPosition.compareTo(boundaryPoint) > 0) {
        collapsedStartPosition = boundaryPoint;
      }
    }
  }
  
  
  private void recordCollapsedEnd(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      if (collapsedEndPosition == null) {
        collapsedEndPosition = boundaryPoint;
      }
      else if (boundaryPoint.compareTo(collapsedEndPosition) > 0) {
        collapsedEndPosition = boundaryPoint;
      }
    }
  }
  
  
  /**
   * Searches block-level neighbours first in one direction, then the other, then any editable
   * element, and falls back to the range's own boundary point.
   */
  private BoundaryPoint findCollapsePoint(Range range, boolean withEnd) {
    BoundaryPoint bp = BoundaryPoint.create(range, !withEnd);
    
    // try one direction at first
    BoundaryContainer bc = editorKit.getBlockLevelIterator().getElement(bp, withEnd, false);
    if (bc instanceof Block) {
      bc = ((Block)bc).getEditableElement(bp, !withEnd);
      if (bc != null) {
        return bc.getBoundaryPoint(!withEnd);
      }
      else {
        // no editable element found at all
        return bp;
      }
    }
    else if (bc != null) {
      // found a non-editable unit
      BoundaryPoint emptyPoint = emptyBlockBoundary(bc, withEnd);
      if (emptyPoint != null) {
        return emptyPoint;
      }
    }
    
    // try the other direction
    bc = editorKit.getBlockLevelIterator().getElement(bp, !withEnd, false);
    if (bc instanceof Block) {
      bc = ((Block)bc).getEditableElement(bp, withEnd);
      if (bc != null) {
        return bc.getBoundaryPoint(withEnd);
      }
      else {
        // no editable element found at all
        return bp;
      }
    }
    else if (bc != null) {
      // found a non-editable unit
      BoundaryPoint emptyPoint = emptyBlockBoundary(bc, !withEnd);
      if (emptyPoint != null) {
        return emptyPoint;
      }
    }
    
    // nothing found yet, try deep search
    if (withEnd) {
      bc = editorKit.getEditableElementIterator().previous(range.getEndContainer(), range.getEndOffset(), EditableElementConfig.ALL);
      if (bc != null) {
        return bc.getEndBoundaryPoint();
      }
      else {
        // try the other direction
        bc = editorKit.getEditableElementIterator().next(range.getEndContainer(), range.getEndOffset(), EditableElementConfig.ALL);
        if (bc != null) {
          return bc.getStartBoundaryPoint();
        }
      }
    }
    else {
      bc = editorKit.getEditableElementIterator().next(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.ALL);
      if (bc != null) {
        return bc.getStartBoundaryPoint();
      }
      else {
        // try the other direction
        bc = editorKit.getEditableElementIterator().previous(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.ALL);
        if (bc != null) {
          return bc.getEndBoundaryPoint();
        }
      }
    }
    
    // still nothing found, use original boundary point
    return bp;
  }
  
  
  private BoundaryPoint emptyBlockBoundary(BoundaryContainer bc, boolean start) {
    if (editorKit.isEmptyBlockElement(bc)) {
      // An empty non-editable block gives a point at its opposite side, so the caret stays next to
      // it.
      return bc.getBoundaryPoint(!start);
    }
    return null;
  }
  
  
  private void resetCollapsedPositions() {
    collapsedStartPosition = collapsedEndPosition = null;
  }


  private void clearState( ) {
    editorKit = null;
    blockToolkit = null;
    if (readOnlyNodes != null) {
      readOnlyNodes.clear( );
    }
    if (boundaryContainers != null) {
      boundaryContainers.clear();
    }
  }

  
  // ---------------------------------------------------------------------------
  // 5 Sub Operation Handling
  // ---------------------------------------------------------------------------

  
  private void prepareBoundaryContainers() {
    if (boundaryContainers == null) {
      boundaryContainers = new ArrayList( );
    }
    else {
      // The list is reused across ranges and cleared so one range's containers do not carry over.
      boundaryContainers.clear( );
    }
    List containerList = getBoundaryContainerList();
    if (containerList != null) {
      // The caller's container list is nested as one entry so its points are also kept current.
      boundaryContainers.add(containerList);
    }
  }
  

  private void ensureInlineDeletion( ) {
    if (inlineDeletion == null) {
      inlineDeletion = new InlineDeletion(editorKit);
      // Sub-operations share this list object, so later additions to it reach them without
      // resetting.
      inlineDeletion.setBoundaryContainerList(boundaryContainers);
    }
  }

  
  private void ensureElementRangeDeletion( ) {
    if (elementRangeDeletion == null) {
      elementRangeDeletion = new ElementRangeDeletion(editorKit);
      elementRangeDeletion.setBoundaryContainerList(boundaryContainers);
    }
  }
  

  private void ensureBlockMerging( ) {
    if (blockMerging == null) {
      blockMerging = new BlockMerging(editorKit);
      blockMerging.setBoundaryContainerList(boundaryContainers);
    }
  }


  private void ensureChangeInsertion( ) {
    if (changeInsertion == null) {
      changeInsertion = new ChangeInsertion(editorKit);
      changeInsertion.setBoundaryContainerList(boundaryContainers);
      // Marks recorded deletions with this change type.
      changeInsertion.setType("ro-edf-deletion");
    }
  }


  private void ensureChangeCleanup( ) {
    if (changeCleanup == null) {
      changeCleanup = new ChangeCleanup(editorKit);
      changeCleanup.setBoundaryContainerList(boundaryContainers);
    }
  }


  private void ensureWordSeparatorAdjuster( ) {
    if (wordSeparatorAdjuster == null) {
      wordSeparatorAdjuster = new WordSeparatorAdjuster(editorKit);
    }
  }


  
}
