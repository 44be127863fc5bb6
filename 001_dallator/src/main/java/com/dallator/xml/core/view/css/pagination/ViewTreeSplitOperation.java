/*
 * Splits a box at a pagination break by finding or creating a next twin for the box and for each
 * ancestor it needs, then moving the following children into that twin. getOrCreateTwin calls
 * resolveTwin, which picks a strategy by box kind. splitBlock and splitTable climb to the parent:
 * when the box is its parent's last child, the parent's twin is resolved recursively; otherwise
 * the parent is broken after the box through breakAtParent. breakAtParent passes table row groups,
 * rows and cells to their own break operations and any other parent to a nested split, whose
 * result becomes the parent of the new twin.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

class ViewTreeSplitOperation extends AdvancedBreakOperation {

	private ViewTreeSplitOperation nestedSplit;
	
	public ViewTreeSplitOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}
	
	@Override
	protected BoxViewNode getParentTwin(BoxViewNode parent) {
		assert parent.isTableRowGroupBoxView() == false;
		assert parent.isTableRowBoxView() == false;
		assert parent.isTableCellBoxView() == false;
		
		// getOrCreateTwin ignores the parentTwin this yields and resolves parent twins itself
		// through resolveTwin.
		return null;
	}

	@Override
	protected BoxViewNode getOrCreateTwin(BoxViewNode boxNode, BoxViewNode parentTwin) {
		return resolveTwin(boxNode, getContainerType());
	}

	@Override
	protected void doPostProcessing(BoxViewNode boxNode, BoxViewNode movedChild, BoxViewNode parentTwin) {
		// resolveTwin returns the node unchanged for the view root and for some multi-column
		// cases, leaving no separate twin to move children into.
		if (boxNode == parentTwin) {
			// nothing to do
			return;
		}

		if (boxNode.isPageBox()) {
			// page boxes keep their children
		} else {
			moveChildren(boxNode, movedChild, parentTwin);
		}
	}

	private BoxViewNode resolveTwin(BoxViewNode boxNode, short containerType) {
		assert boxNode.isTableRowGroupBoxView() == false;
		assert boxNode.isTableRowBoxView() == false;
		assert boxNode.isTableCellBoxView() == false || (boxNode.isTableCellBoxView() && ((BoxView) boxNode).isMultiColumnElement());
		
		// The upward recursion ends here, since the view root serves as its own twin.
		if (boxNode.isViewRoot()) {
			// nothing to do
		} else if (((BoxView) boxNode).isMultiColumnElement()) {
			boxNode = handleMultiColumn(boxNode, containerType);
		} else if (boxNode.isUndividableContainerBox()) {
			boxNode = splitUndividable((UndividableContainerBox) boxNode, containerType);
		} else {
			if (boxNode.isTableBoxSemantic()) {
				boxNode = splitTable(boxNode, containerType);
			} else {
				boxNode = splitBlock(boxNode, containerType);
			}
		}
		
		return boxNode;
	}
	
	private BoxViewNode handleMultiColumn(BoxViewNode boxNode, short containerType) {
		// Container types 3 and 0 leave the multi-column box unsplit; type 5 is broken as type 0,
		// and any other type reaches breakAtParent unchanged.
		switch (containerType) {
			case 3:
			case 0:
				return boxNode;
			case 5:
				containerType = 0;
		}
		
		BoxViewNode parentTwin = breakAtParent(boxNode, containerType);
		return insertNextTwin(boxNode, parentTwin);
	}
	
	private UndividableContainerBox splitUndividable(UndividableContainerBox undivBox, short containerType) {
		UndividableContainerBox undivTwin = (UndividableContainerBox) undivBox.getNextSibling();
		// The next sibling is reused as twin only when the analysis carries no column spaces or
		// page name and the sibling matches the box in both; otherwise a clone is inserted
		// directly after the box.
		if (undivTwin == null 
				|| analysisResult != null && (analysisResult.hasColumnSpaces() || analysisResult.hasPageName())
				|| isDifferentColumnSpaces(undivBox, undivTwin)
				|| isDifferentPageName(undivBox, undivTwin)) {
			undivTwin = (UndividableContainerBox) undivBox.cloneBoxViewNode();
			undivBox.getParent().insertBefore(undivTwin, undivBox.getNextSibling());
			
			if (analysisResult != null && undivTwin.isColumnBox() && analysisResult.hasColumnSpaces()) {
				((ColumnBox) undivTwin).setColumnSpaces(analysisResult.getColumnSpaces());
			}
		}
		// Runs for a reused sibling as well as for a fresh clone, so either path returns a twin
		// whose subtree has layout state 1.
		undivTwin.setLayoutStateInSubtree((short) 1);
		
		return undivTwin;
	}

	private BoxViewNode splitTable(BoxViewNode tableBox, short containerType) {
		if (getPaginationToolkit().isLastChildOfParent(tableBox)) {
			BoxViewNode tableParent = tableBox.getParent();
			// Unlike splitBlock, the table's parent is twinned directly with insertNextTwin and
			// placed inside the recursively resolved twin of the grandparent.
			tableParent = insertNextTwin(tableParent, resolveTwin(tableParent.getParent(), containerType));
			tableBox = insertNextTwin(tableBox, tableParent);
		} else {
			BoxViewNode parentTwin = breakAtParent(tableBox, containerType);
			tableBox = insertNextTwin(tableBox, parentTwin);
		}
		
		return tableBox;
	}

	private BoxViewNode splitBlock(BoxViewNode boxNode, short containerType) {
		BoxViewNode parentTwin = null;
		if (getPaginationToolkit().isLastChildOfParent(boxNode)) {
			parentTwin = resolveTwin(boxNode.getParent(), containerType);
			boxNode = insertNextTwin(boxNode, parentTwin);
		} else {
			parentTwin = breakAtParent(boxNode, containerType);
			boxNode = insertNextTwin(boxNode, parentTwin);
		}
		return boxNode;
	}
	
	private final BoxViewNode insertNextTwin(BoxViewNode boxNode, BoxViewNode parentTwin) {
		BoxViewNode boxTwin = boxNode.getNextTwin();
		// With no twin yet, a non-fraternal BasicBreakOperation creates one; an existing twin is
		// reinserted into parentTwin unless it already sits in the next undividable container.
		if (boxTwin == null) {
			BasicBreakOperation breakOp = new BasicBreakOperation(getViewRoot());
			breakOp.setBox(boxNode);
			breakOp.setFraternal(false);
			breakOp.setAnalysisResult(analysisResult);
			breakOp.perform();
			boxTwin = breakOp.getTwin();
			parentTwin.insertInDomOrder(boxTwin, false);
		} else {
			if (isInNextUndivContainer(boxNode, boxTwin) == false) {
				parentTwin.insertInDomOrder(boxTwin, false);
			}
		}
		return boxTwin;
	}
	
	private BoxViewNode breakAtParent(BoxViewNode boxNode, short containerType) {
		BoxViewNode parentTwin = null;
		
		// Each branch breaks the parent so that the box's next sibling and the children after it
		// go to the parent's twin, which is returned.
		if (boxNode.getParent().isTableRowGroupBoxView()) {
			TableRowGroupBreak op = new TableRowGroupBreak(getViewRoot());
			op.setRowGroup((TableRowGroupBoxView) boxNode.getParent());
			op.setMovedRow((TableRowBoxView) boxNode.getNextSibling());
			op.setContainerType(containerType);
			op.setSplitSpanningCells(false);
			op.setAnalysisResult(analysisResult);
			op.perform();
			parentTwin = op.getResult();
		} else if (boxNode.getParent().isTableRowBoxView()) {
			TableRowBreak op = new TableRowBreak(getViewRoot());
			op.setRow((TableRowBoxView) boxNode.getParent());
			op.setContainerType(containerType);
			op.setAnalysisResult(analysisResult);
			op.perform();
			parentTwin = op.getResult();
		} else if (boxNode.getParent().isTableCellBoxView()) {
			TableCellBreak op = new TableCellBreak(getViewRoot());
			op.setCell((TableCellBoxView) boxNode.getParent());
			op.setMovedChild(boxNode.getNextSibling());
			op.setContainerType(containerType);
			op.setAnalysisResult(analysisResult);
			op.perform();
			parentTwin = op.getResult();
		} else {
			// nested
			if (nestedSplit == null) {
				// Created on first use and reused for later calls; the nested instance keeps its
				// own nestedSplit for the level above.
				nestedSplit = new ViewTreeSplitOperation(getViewRoot());
			}
			nestedSplit.setBox(boxNode.getParent());
			nestedSplit.setFirstMovedChild(boxNode.getNextSibling());
			nestedSplit.setContainerType(containerType);
			nestedSplit.setAnalysisResult(analysisResult);
			nestedSplit.perform();
			parentTwin = nestedSplit.getResult();
		}
		return parentTwin;
	}

	/**
	 * returns the box that will be split
	 */
	public BoxViewNode getBox() {
		return box;
	}
	
	/**
	 * @param box - the new box to split
	 */
	public void setBox(BoxViewNode box) {
		this.box = box;
	}
	
	/**
	 * The first child to move into the twin; breakAtParent sets it to the next sibling of the box
	 * being broken after.
	 */
	public BoxViewNode getFirstMovedChild() {
		return movedChild;
	}
	
	public void setFirstMovedChild(BoxViewNode movedChild) {
		this.movedChild = movedChild;
	}
}
