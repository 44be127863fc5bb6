/*
 * Merges a pull box's leading content back into the box it was split from, using a
 * MergeAnalysisResult that supplies both boxes. handleChildren picks the case and stores the
 * merged node in the inherited result field; mergeBox cleans that node up and doPostProcessing
 * returns it, so both read what handleChildren left there. When the pull box starts with block or
 * column content, a run of its first children is pulled into the box. Otherwise the box is merged
 * by a BasicMergeOperation, or the pull box is detached if the box is an undividable container.
 * Table row groups and rows are left alone.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

public class ViewTreeMergeOperation extends AdvancedMergeOperation {

	/**
	 * Source of the box and pull box for every override; setAnalysisResult must be called before
	 * performing, because each override dereferences this field.
	 */
	private MergeAnalysisResult analysisResult;
	
	public ViewTreeMergeOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}
	
	@Override
	protected void handleChildren(BoxViewNode parent) {
		BoxViewNode box = analysisResult.getBoxChecked();
		BoxViewNode pullBox = analysisResult.getPullBox();
		
		if (pullBox == null) {
			// nothing to do
			return;
		}

		if (box == null || box.isTableRowGroupBoxView() || box.isTableRowBoxView()) {
			// table row groups and rows are skipped
		} else {
			BoxViewNode firstChild = pullBox.getFirstChild();
			// Parses as null OR (not block AND not column box), so only a pull box that begins
			// with block or column content is pulled child by child.
			if (firstChild == null || firstChild.isBlock() == false && firstChild.isColumnBox() == false) {
				// A null result makes mergeBox skip cleanup and doPostProcessing return null.
				result = null;
				
				if (box.isUndividableContainerBox()) {
					pullBox.detachSingle();
				} else {
					BasicMergeOperation bmop = new BasicMergeOperation(getViewRoot());
					bmop.setBox(box);
					bmop.perform();
				}
			} else {
				BoxViewNode lastChild = box.getLastChild();
				result = mergePullBox(box, pullBox, lastChild, firstChild);
			}
		}
	}
	
	@Override
	protected void mergeBox(BoxViewNode parent) {
		BoxViewNode box = analysisResult.getBoxChecked();
		BoxViewNode pullBox = analysisResult.getPullBox();
		
		if (pullBox == null) {
			// nothing more to do
			return;
		}

		if (box == null || box.isTableRowGroupBoxView() || box.isTableRowBoxView()) {
			// table row groups and rows are skipped
		} else {
			if (result != null) {
				cleanUpMergedNode(result);
			}
		}
	}

	@Override
	protected BoxViewNode doPostProcessing() {
		if (analysisResult.getPullBox() == null) {
			// nothing more to do
			return null;
		}
		return result;
	}

	private final BoxViewNode mergePullBox(BoxViewNode parent, BoxViewNode pullBox, BoxViewNode lastChild, BoxViewNode firstChild) {
		PaginationToolkit toolkit = getPaginationToolkit();
		
		if (lastChild != null && toolkit.isBreakRequiredByProperties(lastChild, false, true)) {
			return null;
		}

		if (firstChild == null || toolkit.isBreakRequiredByProperties(firstChild, true, true)) {
			return null;
		}
		
		BoxViewNode secondSibling = firstChild.getNextSibling();
		BoxViewNode lastSibling = firstChild;
		
		// Extends the pulled run over consecutive block siblings, stopping wherever a break is
		// required between two neighbours: for children A and B as blocks followed by inline C,
		// the run is A..B and both get layout state 1.
		while (secondSibling != null && secondSibling.isBlock()) {
			if (toolkit.isBreakRequiredByProperties(lastSibling, false, true)) {
				break;
			}
			if (toolkit.isBreakRequiredByProperties(secondSibling, true, true)) {
				break;
			}
			
			lastSibling.setLayoutStateInSubtree((short) 1);
			lastSibling = secondSibling;
			secondSibling = secondSibling.getNextSibling();
		}
		
		lastSibling.setLayoutStateInSubtree((short) 1);
		
		BoxViewNode resultNode = firstChild;
		
		if (firstChild.hasPreviousTwin()) {
			resultNode = firstChild.getPreviousTwin();
		}
		
		PullOperation pullOperation = new PullOperation(parent, firstChild, lastSibling);
		pullOperation.perform();
		
		cleanUpMergedNode(pullBox);
		
		// The previous twin is read before the pull; if firstChild has left the view tree, that
		// twin, or firstChild itself when there was none, stands for the merged node.
		return firstChild.getViewRoot() == null ? resultNode : firstChild;
	}

	private void cleanUpMergedNode(BoxViewNode node) {
		if (node.isTableCellBoxView() && !node.hasChildren() && node.hasPreviousTwin()) {
			// empty cell continuation: merge it back into its previous twin
			MasterMergeOperation master = new MasterMergeOperation(getViewRoot());
			master.setAnalysisResult(new MergeAnalysisResult(node.getPreviousTwin()));
			master.perform();
			return;
		}
		
		if (!node.isUndividableContainerBox() && node.getViewRoot() != null) {
			((BoxView) node).changeFormatter(null);
		}
	}

	public void setAnalysisResult(MergeAnalysisResult mergeAnalysisResult) {
		analysisResult = mergeAnalysisResult;
		this.box = analysisResult.getBoxChecked();
	}
	
	public MergeAnalysisResult getAnalysisResult() {
		return analysisResult;
	}
}
