package com.dallator.edf.block;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class Block extends BoundaryContainer {

	private XMLEditorKit editorKit;
	

	public Block(XMLEditorKit editorKit) {
		
		super();
		this.editorKit = editorKit;
	}
	
	public Block(BoundaryPoint boundaryPoint, XMLEditorKit editorKit) {
		
		super();
		this.editorKit = editorKit;
		determine(boundaryPoint);
	}

	public Block(Node container, int offset, XMLEditorKit editorKit) {
		
		super();
		this.editorKit = editorKit;
		determine(container, offset);
	}
	
	/**
	 * Creates a block for the given range.
	 */
	public Block(Range range, XMLEditorKit editorKit) {
		
		super(range);
		this.editorKit = editorKit;
	}
	

	public Block(Node startContainer, int startOffset, Node endContainer, int endOffset, XMLEditorKit editorKit) {

		super(startContainer, startOffset, endContainer, endOffset);
		this.editorKit = editorKit;
	}
	
	public XMLEditorKit getEditorKit() {
		
		return editorKit;
	}
	
	// Determination.

	public void determine(Node container, int offset) {
		
		editorKit.getBlockToolkit().determineBlock(this, container, offset);
	}
	
	public void determine(BoundaryPoint boundaryPoint) {
		
		editorKit.getBlockToolkit().determineBlock(this, boundaryPoint);
	}
	
	// Block containers.

	public boolean hasBlockElement() {

		return getBlockElement() != null;
	}

	public Node getBlockContainer() {

		return editorKit.getBlockToolkit().getParagraphContainer(this);
	}

	public Node getBlockParent() {

		return editorKit.getBlockLevelIterator().getParentNode(this);
	}
	
	public Element getBlockElement() {

		Node startContainer = getStartContainer();
		
		if (startContainer != null) {
		
			if (startContainer == getEndContainer() && startContainer.getNodeType() == Node.ELEMENT_NODE) {
				
				// Only a range spanning all children of a single element, from offset 0 to the
				// child count, counts as that element's block.
				if (getStartOffset() == 0 && getEndOffset() == DOMToolkit.getChildCount(startContainer)) {
					
					return (Element)startContainer;
				}
			}
		}
		
		return null;
	}

	public boolean isAnonymous() {

		Element blockElement = getBlockElement();
		
		// A block that is the whole edit root is treated as anonymous too, so it never reports the
		// edit root itself as its own element.
		return blockElement == null || blockElement == getEditRoot();
	}
	
	/**
	 * Returns the nearest edit root ancestor of this block.
	 */
	public Node getEditRoot() {
		
		return editorKit.getBlockLevelIterator().getAncestorNode(this, BlockLevelConfig.EDIT_ROOTS);
	}
	
	/**
	 * Returns the edit root if it is a container or null if it is not a container.
	 */
	public Node getContainer() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.isContainer(editRoot)) {
			
			return editRoot;
		}
		
		return null;
	}
	
	/**
	 * Returns the edit root if it is a container or the first parent node that is a container.
	 */
	public Node getContainingContainer() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.isContainer(editRoot)) {
			
			return editRoot;
		}
		
		return editorKit.getContainerToolkit().getContainerForElement(this, true);
	}
	
	/**
	 * Returns the edit root if it is a list item or null if it is not a list item.
	 */
	public Node getListItem() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.getListToolkit().isListItem(editRoot)) {
			
			return editRoot;
		}
		
		return null;
	}
	
	/**
	 * Returns the edit root if it is a list item or the first ancestor that is displayed as a list item.
	 */
	public Node getContainingListItem() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.getListToolkit().isListItem(editRoot)) {
			
			return editRoot;
		}

		return editorKit.getAncestorWithComputedStyle(editRoot, "display", CSSPropertyConstants.CSS_LIST_ITEM);		
	}
	
	/**
	 * Returns the list containing the list item that is the edit root.
	 */
	public Node getList() {
		
		return editorKit.getListToolkit().getListForListItem(getEditRoot());
	}
	
	/**
	 * Returns the list containing the list item returned by getContainingListItem().
	 */
	public Node getContainingList() {
		
		Node containingListItem = getContainingListItem();
		
		return editorKit.getListToolkit().getListForListItem(containingListItem);
	}
	
	public Node getTable() {
		
		// A caption is checked before a cell, so an edit root that is a caption yields the
		// caption's table.
		Node caption = getTableCaption();
		
		if (caption != null) {
			
			return editorKit.getTableToolkit().getTableForCaption(caption);
		}
		
		Node cell = getTableCell();
		
		if (cell != null) {
			
			return editorKit.getTableToolkit().getTableForCell(cell);
		}
		
		return null;
	}

	public Node getTableRow() {
		
		// Passes null on when the edit root is not a table cell; the result then depends on
		// getRowForCell.
		return editorKit.getTableToolkit().getRowForCell(getTableCell());
	}

	public Node getTableCell() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.getTableToolkit().isTableCell(editRoot)) {
			
			return editRoot;
		}
		
		return null;
	}

	public Node getTableCaption() {
		
		Node editRoot = getEditRoot();
		
		if (editorKit.getTableToolkit().isTableCaption(editRoot)) {
			
			return editRoot;
		}
		
		return null;
	}

	public Node getContainingTable() {
		
		// Starts from the common ancestor of the range, not the edit root, so this finds tables
		// that enclose the block at any depth.
		return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", CSSPropertyConstants.CSS_TABLE, true);
	}

	public Node getContainingTableRow() {
		
		return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", CSSPropertyConstants.CSS_TABLE_ROW, true);
	}

	public Node getContainingTableCell() {
		
		return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", CSSPropertyConstants.CSS_TABLE_CELL, true);
	}

	public Node getContainingTableCaption() {
		
		return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", CSSPropertyConstants.CSS_TABLE_CAPTION, true);
	}
	
	// Block iterators.

	public boolean hasNextBlock() {
		
		return getNextBlock() != null;
	}
	
	public Block getNextBlock() {

		return (Block)editorKit.getBlockToolkit().iterateNextParagraph(this, null, 0);
	}

	public boolean hasPreviousBlock() {
		
		return getPreviousBlock() != null;
	}
	
	public Block getPreviousBlock() {

		return (Block)editorKit.getBlockToolkit().iteratePreviousParagraph(this, null, 0);
	}

	public Block getNextEditRootBlock() {
		
		Block nextBlock = getNextBlock();
		
		if (nextBlock != null) {
			
			Node editRoot = getEditRoot();
			Node nextEditRoot = nextBlock.getEditRoot();
			
			// Both edit roots must be non-null and identical; neighbouring blocks under different
			// edit roots give null.
			if (editRoot != null && nextEditRoot != null && editRoot == nextEditRoot) {
				
				return nextBlock;
			}
		}
		
		return null;
	}
	
	public Block getPreviousEditRootBlock() {
		
		Block previousBlock = getPreviousBlock();
		
		if (previousBlock != null) {
			
			Node editRoot = getEditRoot();
			Node previousEditRoot = previousBlock.getEditRoot();
			
			if (editRoot != null && previousEditRoot != null && editRoot == previousEditRoot) {
				
				return previousBlock;
			}
		}
		
		return null;
	}
	
	// Content structure.

	/**
	 * Returns true if this block contains no content, i.e. no elements or empty
	 * elements and text nodes only without non empty text and no single NBSP.
	 */
	public boolean isEmpty() {

		return editorKit.getBlockToolkit().isEmpty(this);
	}
	
	/**
	 * Returns true if any text lies within the block or any inline object is contained within the block.
	 */
	public boolean hasInlineContent() {

		return editorKit.getBlockToolkit().hasInlineContent(this);
	}

	/**
	 * Returns true if the block consists only of a single non-break white space.
	 */
	public boolean isSpaceOnly() {

		return editorKit.getBlockToolkit().isSingleNBSP(this);
	}

	/**
	 * Returns the only NBSP of this block as a BoundaryContainer, if the
	 * block consists only of a single NBSP (see {@link #isSpaceOnly()}).
	 * Otherwise null is returned.
	 */
	public BoundaryContainer getSingleNBSP() {
		
		return editorKit.getBlockToolkit().getSingleNBSP(this);
	}
	
	
	public boolean hasLineBreakNBSP() {
		
		return getLineBreakNBSP() != null;
	}
	
	public BoundaryContainer getLineBreakNBSP() {

		return editorKit.getBlockToolkit().getLineBreakNBSP(this);
	}
	
	public boolean isFirstInEditRoot() {
		
		Node editRoot = getEditRoot();
		Block previousBlock = getPreviousBlock();
		
		if (previousBlock == null) {

			return true;
		}
		
		Node previousEditRoot = previousBlock.getEditRoot();
		
		// Blocks without an edit root count as sharing the same (missing) edit root.
		if (editRoot == null ? previousEditRoot == null : editRoot.equals(previousEditRoot)) {
			
			return false;
		}
		
		// A previous block whose edit root is nested inside this edit root still belongs to it, so
		// this block is not first.
		return !DOMToolkit.hasAncestorNode(previousEditRoot, editRoot);
	}
	
	public boolean isLastInEditRoot() {
		
		Node editRoot = getEditRoot();
		Block nextBlock = getNextBlock();
		
		if (nextBlock == null) {

			return true;
		}
		
		Node nextEditRoot = nextBlock.getEditRoot();
		
		if (editRoot == null ? nextEditRoot == null : editRoot.equals(nextEditRoot)) {
			
			return false;
		}
		
		// Mirrors isFirstInEditRoot: a following block inside a nested edit root keeps this block
		// from being last.
		return !DOMToolkit.hasAncestorNode(nextEditRoot, editRoot);
	}
	
	// Content positions.

	/**
	 * Returns the start position of this block. If the block is not anonymous
	 * and has a block element, the position before that element is returned,
	 * otherwise the start boundary point of this block.
	 */
	public BoundaryPoint getStartPosition() {

		// For a named block element the position lies outside the element, so inserting there
		// places content beside the element rather than inside it.
		if (!isAnonymous()) {

			Element blockContainerElement = getBlockElement();

			if (blockContainerElement != null) {

				return BoundaryPoint.createBefore(blockContainerElement);
			}
		}

		// A copy: callers lock and keep the position while the block itself is edited.
		return new BoundaryPoint(getStartBoundaryPoint());
	}

	/**
	 * Returns the end position of this block. If the block is not anonymous
	 * and has a block element, the position after that element is returned,
	 * otherwise the end boundary point of this block.
	 */
	public BoundaryPoint getEndPosition() {

		if (!isAnonymous()) {

			Element blockContainerElement = getBlockElement();

			if (blockContainerElement != null) {

				return BoundaryPoint.createAfter(blockContainerElement);
			}
		}

		// A copy (see getStartPosition).
		return new BoundaryPoint(getEndBoundaryPoint());
	}

	public BoundaryPoint getPosition(boolean start) {
		
		return start ? getStartPosition() : getEndPosition();
	}
	
	public BoundaryContainer getBlockRange() {
		
		// Spans the whole element, tags included, for non-anonymous blocks.
		return new BoundaryContainer(getStartPosition(), getEndPosition());
	}
	
	
	
	// Editable elements.

	/**
	 * Returns the first editable element that lies within the start container
	 * starting with the element at the start offset.
	 */
	public BoundaryContainer getFirstEditableElement() {

		return getNextEditableElement(getStartContainer(), getStartOffset());
	}
	
	/**
	 * Returns the last editable element that lies within the end container
	 * ending with the element at the end offset.
	 */
	public BoundaryContainer getLastEditableElement() {

		return getPreviousEditableElement(getEndContainer(), getEndOffset());
	}
	
	/**
	 * Returns the next editable element after the boundary point. 
	 */
	public BoundaryContainer getNextEditableElement(BoundaryPoint boundaryPoint) {
		
		// A null boundary point yields null instead of throwing.
		return boundaryPoint != null ? getNextEditableElement(boundaryPoint.getContainer(), boundaryPoint.getOffset()) : null;
	}
	
	/**
	 * Returns the next editable element starting at the given container
	 * and offset, limited by the end of this block.
	 */
	public BoundaryContainer getNextEditableElement(Node container, int offset) {

		// The search stops at this block's end, so elements of following blocks are never
		// returned.
		return editorKit.getEditableElementIterator().next(
		                 container, offset, EditableElementConfig.ALL,
		                 null, getEndContainer(), getEndOffset());
	}
	
	public BoundaryContainer getNextEditableElement(Node container, int offset, EditableElementConfig selector) {

		return editorKit.getEditableElementIterator().next(
		                 container, offset, selector, null, getEndContainer(), getEndOffset());
	}
	
	/**
	 * Returns the previous editable element starting at the given boundary point. 
	 */
	public BoundaryContainer getPreviousEditableElement(BoundaryPoint boundaryPoint) {
		
		return boundaryPoint != null ? getPreviousEditableElement(boundaryPoint.getContainer(), boundaryPoint.getOffset()) : null;
	}

	/**
	 * Returns the previous editable element starting at the given container
	 * and offset, limited by the start of this block.
	 */
	public BoundaryContainer getPreviousEditableElement(Node container, int offset) {

		return editorKit.getEditableElementIterator().previous(
		                 container, offset, EditableElementConfig.ALL,
		                 null, getStartContainer(), getStartOffset());
	}
	
	public BoundaryContainer getPreviousEditableElement(Node container, int offset, EditableElementConfig selector) {

		return editorKit.getEditableElementIterator().previous(
		                 container, offset, selector, null, getStartContainer(), getStartOffset());
	}
	
	/**
	 * Returns the editable element in the given direction (true for next, false for previous)
	 * starting at the given boundary point.
	 */
	public BoundaryContainer getEditableElement(BoundaryPoint boundaryPoint, boolean forward) {

		return forward ? getNextEditableElement(boundaryPoint) : getPreviousEditableElement(boundaryPoint);
	}
	
	public BoundaryContainer getEditableElement(BoundaryPoint boundaryPoint, boolean forward, EditableElementConfig selector) {

		if (forward) {

			// Unlike the two-argument overload, a null boundary point throws here.
			return getNextEditableElement(boundaryPoint.getContainer(), boundaryPoint.getOffset(), selector);
		}

		return getPreviousEditableElement(boundaryPoint.getContainer(), boundaryPoint.getOffset(), selector);
	}

	
	// Content positions.

	/**
	 * Returns the first insertion position for this block, which is its start boundary point.
	 */
	public BoundaryPoint getFirstInsertionPosition() {

		return getStartBoundaryPoint();
	}
	/**
	 * Returns the last insertion position for this block, which is its end boundary point.
	 */
	public BoundaryPoint getLastInsertionPosition() {

		return getEndBoundaryPoint();
	}

	
	// Content selection.
	
	/**
	 * Returns a BoundaryContainer that spans from the first to the last editable element
	 * of this block, or a copy of this block if there are none.
	 */
	public BoundaryContainer getContentRange() {

		BoundaryContainer firstEditable = getFirstEditableElement();
		BoundaryContainer lastEditable = getLastEditableElement();

		if (firstEditable != null && lastEditable != null) {

			return new BoundaryContainer(
			       firstEditable.getStartContainer(), firstEditable.getStartOffset(),
			       lastEditable.getEndContainer(), lastEditable.getEndOffset());
		}
		
		// Returns a copy, so changes to the result do not move this block.
		return new BoundaryContainer(this);
	}

	public boolean isFirstPosition(BoundaryPoint boundaryPoint) {
		
		return editorKit.getBlockToolkit().isFirstPosition(this, boundaryPoint);
	}
	
	public boolean isLastPosition(BoundaryPoint boundaryPoint) {
		
		return editorKit.getBlockToolkit().isLastPosition(this, boundaryPoint);
	}

	
	
	/**
	 * Returns true if a node is contained in this block.
	 */
	public boolean containsNode(Node node) {
		
		short related = RangeToolkit.nodeRelated(getStartContainer(), getStartOffset(), getEndContainer(), getEndOffset(), node);
		
		// Only relations 1 and 2 from nodeRelated count as contained.
		return related == RangeToolkit.NODE_INSIDE || related == RangeToolkit.NODE_INSIDE_AT_BOUNDARY;
	}

	// Content fragments.

	/**
	 * Returns a list of all Fragment instances that belong to the given range.
	 */
	public ArrayList getFragmentsFromRange(Range range) {
		
		ArrayList list = new ArrayList();
		
		editorKit.getInlineToolkit().collectFragments(this, range, list, false);
		
		return list;
	}
	

	// Object interface.
	
	@Override
	public boolean equals(Object object) {
		
		if (object == this) {
			
			return true;
		}
		
		if (object instanceof Block) {
			
			Block that = (Block)object;
			
			// Blocks are equal only when they share the same editor kit and the same boundaries.
			return that.editorKit == this.editorKit && super.equals(that);
		}
		
		return false;
	}
}
