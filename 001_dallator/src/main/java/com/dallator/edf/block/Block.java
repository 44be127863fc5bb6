/*
 * A DOM range marking one block of content (a paragraph-like unit) inside the editor's document.
 * The range is either filled in by the editor kit's block toolkit from a point, or given directly.
 * Almost every query delegates to the editor kit's toolkits and iterators. Each passes either this
 * block's boundaries or its edit root, the ancestor found for BlockLevelConfig.EDIT_ROOTS. The
 * edit root drives the list, table, container and first/last checks, and neighbouring blocks come
 * from the block toolkit's paragraph iteration. Equality requires the same editor kit instance as
 * well as equal boundaries.
 */
package com.dallator.edf.block;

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

    /**
     * Sets no boundaries; call determine before any query that reads them.
     */
    public Block(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    public Block(BoundaryPoint point, XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        determine(point);
    }

    public Block(Node node, int offset, XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        determine(node, offset);
    }

    /**
     * Takes the range as given, without the block toolkit, so it need not match a real block.
     */
    public Block(Range range, XMLEditorKit editorKit) {
        super(range);
        this.editorKit = editorKit;
    }

    public Block(Node node1, int offset1, Node node2, int offset2, XMLEditorKit editorKit) {
        super(node1, offset1, node2, offset2);
        this.editorKit = editorKit;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }

    /**
     * The block toolkit rewrites this block's own boundaries to the block that holds the node and
     * offset.
     */
    public void determine(Node node, int offset) {
        editorKit.getBlockToolkit().determineBlock(this, node, offset);
    }

    public void determine(BoundaryPoint point) {
        editorKit.getBlockToolkit().determineBlock(this, point);
    }

    public boolean hasBlockElement() {
        return getBlockElement() != null;
    }

    public Node getBlockContainer() {
        return editorKit.getBlockToolkit().getParagraphContainer(this);
    }

    public Node getBlockParent() {
        return editorKit.getBlockLevelIterator().getParentNode(this);
    }

    /**
     * An element counts as the block element only when the start and end containers are the same
     * element and the range runs from offset 0 to its child count. For a <p> with three children,
     * (p,0)-(p,3) returns the p, but (p,0)-(p,2) or a range in a text node returns null.
     */
    public Element getBlockElement() {
        Node node = getStartContainer();
        if (node != null && node == getEndContainer()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (getStartOffset() == 0 && getEndOffset() == DOMToolkit.getChildCount(node)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /**
     * A block is anonymous when no element spans it exactly, or when the element that does is its
     * own edit root, as with text placed directly in an edit root.
     */
    public boolean isAnonymous() {
        Element blockElement = getBlockElement();
        return blockElement == null || blockElement == getEditRoot();
    }

    public Node getEditRoot() {
        return editorKit.getBlockLevelIterator().getAncestorNode(this, BlockLevelConfig.EDIT_ROOTS);
    }

    /**
     * Returns the edit root only if it is itself a container. getContainingContainer below also
     * searches through the container toolkit.
     */
    public Node getContainer() {
        Node editRoot = getEditRoot();
        if (editorKit.isContainer(editRoot)) return editRoot;
        return null;
    }

    public Node getContainingContainer() {
        Node editRoot = getEditRoot();
        if (editorKit.isContainer(editRoot)) return editRoot;
        return editorKit.getContainerToolkit().getContainerForElement(this, true);
    }

    public Node getListItem() {
        Node editRoot = getEditRoot();
        if (editorKit.getListToolkit().isListItem(editRoot)) return editRoot;
        return null;
    }

    public Node getContainingListItem() {
        Node editRoot = getEditRoot();
        if (editorKit.getListToolkit().isListItem(editRoot)) return editRoot;
        // If the edit root is not a list item, asks the editor kit for an ancestor of the edit
        // root matched by computed display style.
        return editorKit.getAncestorWithComputedStyle(editRoot, "display", 208);
    }

    public Node getList() {
        return editorKit.getListToolkit().getListForListItem(getEditRoot());
    }

    public Node getContainingList() {
        Node containingListItem = getContainingListItem();
        return editorKit.getListToolkit().getListForListItem(containingListItem);
    }

    /**
     * The caption is checked first; if the edit root is neither caption nor cell, there is no
     * table.
     */
    public Node getTable() {
        Node tableCaption = getTableCaption();
        if (tableCaption != null) return editorKit.getTableToolkit().getTableForCaption(tableCaption);
        Node tableCell = getTableCell();
        if (tableCell != null) return editorKit.getTableToolkit().getTableForCell(tableCell);
        return null;
    }

    public Node getTableRow() {
        // getTableCell returns null when the edit root is not a cell, and that null is passed on
        // to the table toolkit.
        return editorKit.getTableToolkit().getRowForCell(getTableCell());
    }

    public Node getTableCell() {
        Node editRoot = getEditRoot();
        if (editorKit.getTableToolkit().isTableCell(editRoot)) return editRoot;
        return null;
    }

    public Node getTableCaption() {
        Node editRoot = getEditRoot();
        if (editorKit.getTableToolkit().isTableCaption(editRoot)) return editRoot;
        return null;
    }

    public Node getContainingTable() {
        // Unlike getTable, these search from the range's common ancestor by computed display
        // style, so they work even when the edit root is not a table part.
        return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", 211, true);
    }

    public Node getContainingTableRow() {
        return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", 215, true);
    }

    public Node getContainingTableCell() {
        return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", 219, true);
    }

    public Node getContainingTableCaption() {
        return editorKit.getAncestorWithComputedStyle(getCommonAncestorContainer(), "display", 220, true);
    }

    public boolean hasNextBlock() {
        return getNextBlock() != null;
    }

    public Block getNextBlock() {
        // The block toolkit iterates from this block's range with null and 0 as its extra
        // arguments; the result is cast to Block. hasNextBlock builds the whole next block just to
        // test it for null.
        return (Block) editorKit.getBlockToolkit().iterateNextParagraph(this, null, 0);
    }

    public boolean hasPreviousBlock() {
        return getPreviousBlock() != null;
    }

    public Block getPreviousBlock() {
        return (Block) editorKit.getBlockToolkit().iteratePreviousParagraph(this, null, 0);
    }

    /**
     * The next block counts only if both blocks have a non-null edit root and they are the same
     * node; a block in a different cell or list item gives null.
     */
    public Block getNextEditRootBlock() {
        Block nextBlock = getNextBlock();
        if (nextBlock != null) {
            Node editRoot = getEditRoot();
            Node nextEditRoot = nextBlock.getEditRoot();
            if (editRoot != null && nextEditRoot != null) {
                if (editRoot == nextEditRoot) return nextBlock;
            }
        }
        return null;
    }

    public Block getPreviousEditRootBlock() {
        Block previousBlock = getPreviousBlock();
        if (previousBlock != null) {
            Node editRoot = getEditRoot();
            Node previousEditRoot = previousBlock.getEditRoot();
            if (editRoot != null && previousEditRoot != null) {
                if (editRoot == previousEditRoot) return previousBlock;
            }
        }
        return null;
    }


    public boolean isEmpty() {
        return editorKit.getBlockToolkit().isEmpty(this);
    }

    public boolean hasInlineContent() {
        return editorKit.getBlockToolkit().hasInlineContent(this);
    }

    public boolean isSpaceOnly() {
        return editorKit.getBlockToolkit().isSingleNBSP(this);
    }

    public BoundaryContainer getSingleNBSP() {
        return editorKit.getBlockToolkit().getSingleNBSP(this);
    }

    public boolean hasLineBreakNBSP() {
        return getLineBreakNBSP() != null;
    }

    public BoundaryContainer getLineBreakNBSP() {
        return editorKit.getBlockToolkit().getLineBreakNBSP(this);
    }


    /**
     * Blocks without an edit root count as sharing the same (missing) edit root.
     */
    public boolean isFirstInEditRoot() {
        // With a previous block, the result is true only when its edit root differs from this
        // one's and DOMToolkit.hasAncestorNode(previousEditRoot, editRoot) is false. So a previous
        // block whose edit root hasAncestorNode places under this edit root still leaves this
        // block not first.
        boolean result = false;
        Node editRoot = getEditRoot();
        Block previousBlock = getPreviousBlock();
        if (previousBlock == null) return true;
        Node previousEditRoot = previousBlock.getEditRoot();
        if (editRoot == null ? previousEditRoot != null : !editRoot.equals(previousEditRoot)) {
            if (!DOMToolkit.hasAncestorNode(previousEditRoot, editRoot)) result = true;
        }
        return result;
    }

    public boolean isLastInEditRoot() {
        boolean result = false;
        Node editRoot = getEditRoot();
        Block nextBlock = getNextBlock();
        if (nextBlock == null) return true;
        Node nextEditRoot = nextBlock.getEditRoot();
        if (editRoot == null ? nextEditRoot != null : !editRoot.equals(nextEditRoot)) {
            if (!DOMToolkit.hasAncestorNode(nextEditRoot, editRoot)) result = true;
        }
        return result;
    }

    public BoundaryPoint getStartPosition() {
        // Anonymous blocks start at their raw boundary. A block with an element starts just before
        // that element, in its parent, so the element itself falls inside the span.
        if (isAnonymous()) return getStartBoundaryPoint();
        Element blockElement = getBlockElement();
        return (blockElement != null) ? BoundaryPoint.createBefore(blockElement) : getStartBoundaryPoint();
    }

    public BoundaryPoint getEndPosition() {
        if (isAnonymous()) return getEndBoundaryPoint();
        Element blockElement = getBlockElement();
        return (blockElement != null) ? BoundaryPoint.createAfter(blockElement) : getEndBoundaryPoint();
    }

    public BoundaryPoint getPosition(boolean start) {
        return (start) ? getStartPosition() : getEndPosition();
    }

    /**
     * Spans the whole block element for element blocks, or the raw range for anonymous ones.
     */
    public BoundaryContainer getBlockRange() {
        return new BoundaryContainer(getStartPosition(), getEndPosition());
    }

    /**
     * The first editable element is searched forward from the block start and the last backward
     * from the block end. Each search is bounded by the opposite boundary, so neither leaves the
     * block.
     */
    public BoundaryContainer getFirstEditableElement() {
        return getNextEditableElement(getStartContainer(), getStartOffset());
    }

    public BoundaryContainer getLastEditableElement() {
        return getPreviousEditableElement(getEndContainer(), getEndOffset());
    }

    public BoundaryContainer getNextEditableElement(BoundaryPoint start) {
        return (start != null) ? getNextEditableElement(start.getContainer(), start.getOffset()) : null;
    }

    public BoundaryContainer getNextEditableElement(Node node, int offset) {
        // Matches every editable kind (EditableElementConfig.ALL) and stops at this block's end
        // boundary.
        return editorKit.getEditableElementIterator().next(node, offset, EditableElementConfig.ALL, null, getEndContainer(), getEndOffset());
    }

    public BoundaryContainer getNextEditableElement(Node node, int offset, EditableElementConfig config) {
        return editorKit.getEditableElementIterator().next(node, offset, config, null, getEndContainer(), getEndOffset());
    }

    public BoundaryContainer getPreviousEditableElement(BoundaryPoint start) {
        return (start != null) ? getPreviousEditableElement(start.getContainer(), start.getOffset()) : null;
    }

    public BoundaryContainer getPreviousEditableElement(Node node, int offset) {
        return editorKit.getEditableElementIterator().previous(node, offset, EditableElementConfig.ALL, null, getStartContainer(), getStartOffset());
    }

    public BoundaryContainer getPreviousEditableElement(Node node, int offset, EditableElementConfig config) {
        return editorKit.getEditableElementIterator().previous(node, offset, config, null, getStartContainer(), getStartOffset());
    }

    public BoundaryContainer getEditableElement(BoundaryPoint start, boolean forward) {
        return (forward) ? getNextEditableElement(start) : getPreviousEditableElement(start);
    }

    /**
     * Unlike the two-argument variant, start is dereferenced without a null check.
     */
    public BoundaryContainer getEditableElement(BoundaryPoint start, boolean forward, EditableElementConfig config) {
        return (forward) ? getNextEditableElement(start.getContainer(), start.getOffset(), config) : getPreviousEditableElement(start.getContainer(), start.getOffset(), config);
    }

    /**
     * Insertion positions are always the raw range boundaries, even when getStartPosition or
     * getEndPosition would step outside the block element.
     */
    public BoundaryPoint getFirstInsertionPosition() {
        return getStartBoundaryPoint();
    }

    public BoundaryPoint getLastInsertionPosition() {
        return getEndBoundaryPoint();
    }

    public BoundaryContainer getContentRange() {
        BoundaryContainer start = getFirstEditableElement();
        BoundaryContainer end = getLastEditableElement();
        // If either end has no editable element, the content range falls back to a copy of the
        // whole block range.
        return ((start == null) || (end == null)) ? new BoundaryContainer(this) : new BoundaryContainer(start.getStartContainer(), start.getStartOffset(), end.getEndContainer(), end.getEndOffset());
    }

    public boolean isFirstPosition(BoundaryPoint point) {
        return editorKit.getBlockToolkit().isFirstPosition(this, point);
    }

    public boolean isLastPosition(BoundaryPoint point) {
        return editorKit.getBlockToolkit().isLastPosition(this, point);
    }

    public boolean containsNode(Node node) {
        // The node counts as contained when RangeToolkit.nodeRelated returns 1 or 2; any other
        // result means it is not.
        short nodeRelated = RangeToolkit.nodeRelated(getStartContainer(), getStartOffset(), getEndContainer(), getEndOffset(), node);
        return nodeRelated == 1 || nodeRelated == 2;
    }

    public ArrayList getFragmentsFromRange(Range range) {
        ArrayList list = new ArrayList();
        // The inline toolkit fills a new list with the fragments of this block that the range
        // covers, passing false as its flag.
        editorKit.getInlineToolkit().collectFragments(this, range, list, false);
        return list;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        // Two blocks are equal only when they share the same editor kit instance and
        // BoundaryContainer.equals holds.
        if (object instanceof Block) return ((Block)object).editorKit == editorKit && super.equals(object);
        return false;
    }
}
