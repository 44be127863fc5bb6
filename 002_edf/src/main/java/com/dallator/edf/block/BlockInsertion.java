/*
 * Inserts a node, or a fragment of nodes, into a block-structured document at a position, and then
 * tidies the blocks around it. performEditOperation first checks whether the node is made of list
 * items and inserts them into the surrounding list. Otherwise it splits the block at the position,
 * inserts the node between the halves, and works on the block-level siblings that the inserted
 * range spans: it turns anonymous blocks into paragraphs, cleans up spaces and line breaks, and
 * applies inline and root formats. It then merges or deletes the split halves. The sub-operations
 * are created lazily and reused, and they share one update list. Working fields are reset after
 * each run, while the inserted and insertion ranges stay readable through their getters.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.dom.TextSplit;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlinePostFormatter;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.rootblock.RootBlockFormatting;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class BlockInsertion extends AbstractInsertion {

	/**
	 * Appearance codes given to BlockSplitting for both halves of a split; splitBlockAt chooses
	 * between the default and the table-cell code.
	 */
	private static final int DEFAULT_APPEARANCE = 0;
	private static final int TABLE_CELL_APPEARANCE = 1;
	private static final int ALTERNATE_APPEARANCE = 2;

	/**
	 * Range covering the inserted content, or the caret range in the list-item cases; it is kept
	 * after a run and read through getNodeRange.
	 */
	private BoundaryContainer nodeRange;
	/**
	 * Range around the whole insertion: the split range when a block was split, otherwise a copy
	 * of nodeRange.
	 */
	private BoundaryContainer insertionRange;

	private XMLEditorKit editorKit;
	private BlockLevelIterator blockIterator;
	/**
	 * Shared update list given to every sub-operation. Each run adds the caller's update list as
	 * one entry, then the ranges this class must keep current as the DOM changes.
	 */
	private ArrayList<Object> updateList;

	/**
	 * The two halves produced by the block split; both stay null when the position lay in an empty
	 * block and nothing was split.
	 */
	private Block firstBlock;
	private Block secondBlock;
	/**
	 * True when the first half is space-only and may be deleted; it is then merged forwards into
	 * the inserted content.
	 */
	private boolean mergeForwards;
	/**
	 * True when the second half is not a deletable space-only block; it gives the direction of the
	 * second merge.
	 */
	private boolean secondNotSpaceOnly;

	/**
	 * Block-level elements at the start and the end of the inserted range. They are set only when
	 * both share one parent, and without them no formatting or merging is done.
	 */
	private BoundaryContainer startContainer;
	private Block mergeTarget;
	private BoundaryContainer endContainer;
	private Block secondMergeTarget;
	/**
	 * True when startContainer and endContainer are different siblings, so that the elements
	 * between them are handled too.
	 */
	private boolean spansMultipleSiblings;

	// 0: nothing to do, 1: merge the blocks, 2: delete the space-only block
	private int firstMergeAction = 0;
	private int secondMergeAction = 0;

	/**
	 * BlockFragment entries of the inserted range, collected again for each run of
	 * applyInlineFormats.
	 */
	private ArrayList fragments;

	private ChildInsertion childInsertion;
	private BlockSplitting blockSplitting;
	private BlockDeletion blockDeletion;
	private BlockMerging blockMerging;
	private BlockFormatting blockFormatting;
	private SingleNBSPCleanup singleNBSPCleanup;
	private LineBreakCleanup lineBreakCleanup;
	private InlineFormatting inlineFormatting;
	private RootBlockFormatting rootBlockFormatting;

	public BlockInsertion() {
		this(null);
		}

	public BlockInsertion(XMLEditorKit anEditorKit) {
		super(anEditorKit, "Block Insertion");
		}

	/**
	 * Passes the kit on to every sub-operation created so far; sub-operations created later take
	 * the kit from the field when they are made.
	 */
	public void setEditorKit(XMLEditorKit anEditorKit) {
		super.setEditorKit(anEditorKit);
		if (this.childInsertion != null) {
			this.childInsertion.setEditorKit(anEditorKit);
			}
		if (this.blockSplitting != null) {
			this.blockSplitting.setEditorKit(anEditorKit);
			}
		if (this.blockDeletion != null) {
			this.blockDeletion.setEditorKit(anEditorKit);
			}
		if (this.blockMerging != null) {
			this.blockMerging.setEditorKit(anEditorKit);
			}
		if (this.blockFormatting != null) {
			this.blockFormatting.setEditorKit(anEditorKit);
			}
		if (this.singleNBSPCleanup != null) {
			this.singleNBSPCleanup.setEditorKit(anEditorKit);
			}
		if (this.lineBreakCleanup != null) {
			this.lineBreakCleanup.setEditorKit(anEditorKit);
			}
		if (this.inlineFormatting != null) {
			this.inlineFormatting.setEditorKit(anEditorKit);
			}
		if (this.rootBlockFormatting != null) {
			this.rootBlockFormatting.setEditorKit(anEditorKit);
			}
		}

	/**
	 * Returns a clone, so callers cannot move the stored range.
	 */
	public BoundaryContainer getNodeRange() {
		if (this.nodeRange != null) {
			return (BoundaryContainer)this.nodeRange.cloneRange();
			}
		return null;
		}

	public BoundaryContainer getInsertionRange() {
		if (this.insertionRange != null) {
			return (BoundaryContainer)this.insertionRange.cloneRange();
			}
		return null;
		}

	/**
	 * clearResults runs before the work and resetFields in finally, so the two result ranges from
	 * the last run survive, even after a failure, while the per-run state does not.
	 */
	public void performEditOperation() {
		clearResults();
		try {
			this.editorKit = getEditorKit();
			this.blockIterator = this.editorKit.getBlockLevelIterator();

				// If the enclosing paragraph holds an empty block element, move the position to the paragraph's start or end.
			BoundaryPoint position = getPosition();
			normalizePosition(position);

			Node node = getNode();
			// List items go into the list: the list item around the position is split there.
			if ((position != null) && (node != null) && insertListItems(position, node)) {
				return;
				}
			// The list-item path returns earlier, so this path runs only for other content or when
			// the position lies in no list item.
			if ((position != null) && (node != null)) {
				ensureUpdateList();
				// If the split fails, splitBlockAt returns null, insertNodeAt does nothing and
				// nodeRange stays null, so every later step is skipped.
				insertNodeAt(splitBlockAt(position), node);

				if (this.nodeRange != null) {
					// Registered so that the cleanups and merges below keep the inserted range
					// current.
					this.updateList.add(this.nodeRange);
					resolveSiblingRange();

					if ((this.startContainer != null) && (this.endContainer != null)) {
						// The order matters: anonymous blocks become paragraphs before block
						// formats and merge decisions are made, and the merges come last because
						// they join or remove the split halves that the earlier steps still use.
						prepareMergeTargets();
						applyBlockFormats();
						determineMergeActions();
						applyInlineFormats();
						applyRootFormats();
						performMerges();
						}
					}
				}
			}
		finally {
			resetFields();
			}
		}

	// ===== List items ========================================================

	/**
	 * Inserts list items at a position inside a list item: that list item is split at the
	 * position (as deep as the position lies) and the items go between the two halves, so lists
	 * stay lists of items and never hold an item inside an item. A single item with no content
	 * but blanks (the list item break that Return inserts) is the split itself: in the middle of
	 * an item nothing more is inserted, at its start or end the empty item is. Returns false if
	 * the node holds anything but list items or the position lies in no list item.
	 */
	private boolean insertListItems(BoundaryPoint position, Node node) {
		// Builds the candidate item list. Element children of a fragment are taken, blank text
		// between them is skipped, and any other child rejects the whole insertion.
		ListToolkit listToolkit = this.editorKit.getListToolkit();
		List items = new ArrayList();
		if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					items.add(child);
					}
				else if (! DOMToolkit.isTextOrCDATANode(child) || child.getNodeValue().trim().length() > 0) {
					return false;
					}
				}
			}
		else {
			items.add(node);
			}
		// An empty fragment, or one with only blank text, is not a list-item insertion.
		if (items.isEmpty()) {
			return false;
			}
		for (int i = 0; i < items.size(); i++) {
			if (! listToolkit.hasListItemName((Node)items.get(i))) {
				return false;
				}
			}
		Node listItem = null;
		// Finds the nearest ancestor that is a list item directly inside a list; an item that is
		// not in a list does not count.
		for (Node n = position.getContainer(); n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && listToolkit.isListItem(n) && n.getParentNode() != null
					&& listToolkit.isList(n.getParentNode())) {
				listItem = n;
				break;
				}
			}
		if (listItem == null || (! getIgnoreReadOnly() && this.editorKit.isRestrictedNode(listItem.getParentNode(), true, RestrictionSet.NO_INSERTION))) {
			return false;
			}
		Node list = listItem.getParentNode();
		int itemIndex = DOMToolkit.indexOf(listItem);
		boolean atStart = isAtEdge(listItem, position, true);
		// Computed only when not at the start, so an item that is blank on both sides counts as
		// "at start" and the new content goes before it.
		boolean atEnd = ! atStart && isAtEdge(listItem, position, false);
		boolean isBreak = items.size() == 1 && isBlank((Node)items.get(0));
		int offset;
		// Offsets are child indexes in the list. For a caret in item 2 (index 1), the insertion
		// goes at 1 when the caret is at the start of the item and at 2 when it is at the end.
		if (atStart) {
			offset = itemIndex;
			}
		else if (atEnd) {
			offset = itemIndex + 1;
			}
		else {
			// In the middle, the item is split and offset becomes the index of its second half.
			BoundaryPoint split = splitUpTo(position, listItem);
			if (split == null) {
				return false;
				}
			offset = split.getOffset();
			if (isBreak) {
				// The split is the break; the caret goes to the start of the second half. A half
				// that starts with a sub-list gets a blank line of its own before it.
				ensureLeadingText(DOMToolkit.getChild(list, offset - 1), listToolkit);
				ensureLeadingText(DOMToolkit.getChild(list, offset), listToolkit);
				Node second = DOMToolkit.getChild(list, offset);
				// Collapsed caret at the start of the second half, with the insertion range
				// collapsed at the split point in the list; the break item itself is never
				// inserted.
				this.nodeRange = new BoundaryContainer(second, 0, second, 0);
				this.insertionRange = new BoundaryContainer(list, offset, list, offset);
				return true;
				}
			}
		ensureChildInsertion();
		this.childInsertion.setNode(node);
		this.childInsertion.setPosition(new BoundaryPoint(list, offset));
		// This path uses the boundary-container list, not the update list of the block path.
		this.childInsertion.setBoundaryContainerList(getBoundaryContainerList());
		this.childInsertion.performEditOperation();
		this.nodeRange = this.childInsertion.getNodeRange();
		if (this.nodeRange != null) {
			this.insertionRange = new BoundaryContainer(this.nodeRange);
			if (isBreak) {
				// The caret goes into the new empty item (before Return at the start of an
				// item, after it at the end).
				Node inserted = DOMToolkit.getChild(list, offset);
				// The inserted item sits at offset. For Return at the start of item index 1, it
				// becomes index 1 and the old item moves to index 2.
				if (inserted != null) {
					this.nodeRange = new BoundaryContainer(inserted, 0, inserted, 0);
					}
				}
			}
		return true;
		}

	/**
	 * True if no text other than blanks lies between the edge of the list item and the position.
	 */
	private static boolean isAtEdge(Node listItem, BoundaryPoint position, boolean start) {
		StringBuffer text = new StringBuffer();
		collectText(listItem, position, start, text);
		return text.toString().replace('\u00a0', ' ').trim().length() == 0;
		}

	/**
	 * Collects the text of the node's text nodes that lies before (start) or after the position.
	 */
	private static void collectText(Node node, BoundaryPoint position, boolean before, StringBuffer text) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (DOMToolkit.isTextOrCDATANode(child)) {
				String value = child.getNodeValue();
				if (child == position.getContainer()) {
					// In the position's own text node, the offset is clamped to 0..length and the
					// text is cut there.
					int offset = Math.max(0, Math.min(position.getOffset(), value.length()));
					text.append(before ? value.substring(0, offset) : value.substring(offset));
					}
				else {
					// Any other text node is compared by its own point (parent, index). An equal
					// result counts as "after", so with position (p, 1) the text child at index 1
					// lies after it.
					int order = BoundaryPoint.compareBoundaryPoints(child.getParentNode(), DOMToolkit.indexOf(child),
						position.getContainer(), position.getOffset());
					if (before ? order < 0 : order >= 0) {
						text.append(value);
						}
					}
				}
			else {
				// Non-text children are searched recursively, so text in nested inline elements
				// counts too.
				collectText(child, position, before, text);
				}
			}
		}

	/**
	 * Puts a non-breaking space at the start of the list item if no text comes before its first
	 * sub-list, so that the item keeps a line of its own.
	 */
	private void ensureLeadingText(Node item, ListToolkit listToolkit) {
		if (item == null) {
			return;
			}
		StringBuffer text = new StringBuffer();
		Node child = item.getFirstChild();
		// Gathers the text of the children before the first sub-list. When no sub-list exists,
		// child ends as null.
		while (child != null && ! (child.getNodeType() == Node.ELEMENT_NODE && listToolkit.isList(child))) {
			String value = child.getTextContent();
			if (value != null) {
				text.append(value);
				}
			child = child.getNextSibling();
			}
		// The space is added only when the leading text is blank and the item either has a
		// sub-list or no children at all. An item holding only blank text and no sub-list is left
		// alone.
		if (text.toString().replace('\u00a0', ' ').trim().length() == 0 && (child != null || item.getFirstChild() == null)) {
			Node space = this.editorKit.createTextNode(com.dallator.util.StringToolkit.STRING_NBSP);
			if (space != null) {
				ensureChildInsertion();
				this.childInsertion.setNode(space);
				this.childInsertion.setPosition(new BoundaryPoint(item, 0));
				this.childInsertion.setBoundaryContainerList(getBoundaryContainerList());
				this.childInsertion.performEditOperation();
				}
			}
		}

	/**
	 * An element is blank when all its element descendants are blank and its whole text is empty
	 * or only spaces and NBSPs, so an item holding just a line-break element is blank.
	 */
	private static boolean isBlank(Node item) {
		for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && ! isBlank(child)) {
				return false;
				}
			}
		String text = item.getTextContent();
		return text == null || text.replace('\u00a0', ' ').trim().length() == 0;
		}

	/**
	 * Splits the nodes from the position's container up to and including the ancestor; returns the
	 * point between the two halves in the ancestor's parent.
	 */
	private BoundaryPoint splitUpTo(BoundaryPoint position, Node ancestor) {
		Node container = position.getContainer();
		int offset = position.getOffset();
		List updates = getBoundaryContainerList();
		// A text container is split with TextSplit only in its middle. At offset 0 or at its end,
		// the position just moves to before or after the text node in its parent.
		if (DOMToolkit.isTextOrCDATANode(container)) {
			int length = BoundaryPoint.getMaxOffset(container);
			Node parent = container.getParentNode();
			int index = DOMToolkit.indexOf(container);
			if (offset <= 0) {
				offset = index;
				}
			else if (offset >= length) {
				offset = index + 1;
				}
			else {
				TextSplit textSplit = new TextSplit(this.editorKit);
				textSplit.setPosition(new BoundaryPoint(container, offset));
				textSplit.setBoundaryContainerList(updates);
				textSplit.performEditOperation();
				// The new offset lies just after the first half in the parent. For "abcd" split at
				// 2, that is the index of "ab" plus 1.
				offset = DOMToolkit.indexOf(textSplit.getFirstNode()) + 1;
				}
			container = parent;
			}
		Node stop = ancestor.getParentNode();
		// Climbs through each container up to and including the ancestor. At an edge, no split is
		// made and the offset moves to before or after the container; otherwise NodeSplit cuts
		// there.
		while (container != null && container != stop) {
			Node parent = container.getParentNode();
			int index = DOMToolkit.indexOf(container);
			if (offset <= 0) {
				offset = index;
				}
			else if (offset >= DOMToolkit.getChildCount(container)) {
				offset = index + 1;
				}
			else {
				NodeSplit nodeSplit = new NodeSplit(this.editorKit);
				nodeSplit.setPosition(new BoundaryPoint(container, offset));
				nodeSplit.setBoundaryContainerList(updates);
				nodeSplit.performEditOperation();
				// A refused split ends the whole list insertion, and insertListItems returns
				// false.
				if (! nodeSplit.hasBeenPerformed()) {
					return null;
					}
				offset = DOMToolkit.indexOf(nodeSplit.getFirstNode()) + 1;
				}
			container = parent;
			}
		// The returned point lies in the ancestor's parent, between the two halves.
		return container != null ? new BoundaryPoint(container, offset) : null;
		}

	/**
	 * Changes the given point in place, and later steps use the moved point.
	 */
	private void normalizePosition(BoundaryPoint position) {
		if (position != null) {
			Node container = findParagraph(position);
			if (container != null) {
				Block block = new Block(this.editorKit);
				block.selectNodeContents(container);
				Node emptyNode = findEmptyParagraph(block);
				if (emptyNode != null) {
					// An empty element at or after the position sends the position to the
					// paragraph's start; one before it sends the position to the end.
					if (BoundaryPoint.compareBoundaryPoints(emptyNode.getParentNode(), DOMToolkit.indexOf(emptyNode), position.getContainer(), position.getOffset()) >= 0) {
						position.setBoundaryPoint(block.getStartPosition());
						}
					else {
						position.setBoundaryPoint(block.getEndPosition());
						}
					}
				}
			}
		}

	private Node findParagraph(BoundaryPoint aPosition) {
		Node node = aPosition.getContainer();
		while (node != null) {
			if (this.editorKit.isParagraphElement(node)) {
				return node;
				}
			node = node.getParentNode();
			}
		return null;
		}

	private Node findEmptyParagraph(Block aBlock) {
		if (aBlock != null) {
			// Looks only at the first editable element from the block's start. It counts only if
			// it ends within the block and is an empty block element.
			BoundaryContainer element = this.editorKit.getEditableElementIterator().next(aBlock.getStartContainer(), aBlock.getStartOffset(), EditableElementConfig.ALL);
			if ((element != null) && (BoundaryPoint.compareBoundaryPoints(aBlock.getEndContainer(), aBlock.getEndOffset(), element.getEndContainer(), element.getEndOffset()) >= 0) && this.editorKit.isEmptyBlockElement(element)) {
				return element.getSingleNodeFragmentNode();
				}
			}
		return null;
		}

	private BoundaryPoint splitBlockAt(BoundaryPoint aPosition) {
		if (aPosition != null) {
			Block block = this.editorKit.getBlockToolkit().determineBlock(aPosition);

				// An empty block needs no splitting; insert at the position directly.
			if (block.isEmpty()) {
				return aPosition;
				}

			ensureBlockSplitting();
			this.blockSplitting.setBlock(block);
			this.blockSplitting.setPosition(aPosition);
			// Inserts after the split unless the position is the block's first position; a
			// space-only block always inserts after.
			this.blockSplitting.setInsertAfter((! block.isFirstPosition(aPosition)) || block.isSpaceOnly());
			this.blockSplitting.setIgnoreReadOnly(getIgnoreReadOnly());
			// Anonymous content of a table cell or a list item becomes paragraphs on both sides, so
			// the cell or item does not end up with text beside a paragraph.
			if (this.blockIterator.getParentNode(block, BlockLevelConfig.TABLE_CELLS) != null
					|| (block.isAnonymous() && block.getBlockContainer() != null
						&& this.editorKit.getListToolkit().hasListItemName(block.getBlockContainer()))) {
				this.blockSplitting.setBlockAppearance(TABLE_CELL_APPEARANCE);
				this.blockSplitting.setNewBlockAppearance(TABLE_CELL_APPEARANCE);
				}
			else {
				this.blockSplitting.setBlockAppearance(DEFAULT_APPEARANCE);
				this.blockSplitting.setNewBlockAppearance(DEFAULT_APPEARANCE);
				}
			this.blockSplitting.performEditOperation();

			BoundaryPoint splitBoundary = this.blockSplitting.getSplitBoundary();
			BoundaryContainer splitRange = this.blockSplitting.getSplitRange();
			if ((splitBoundary != null) && (splitRange != null)) {
				// The split range becomes the insertion range and is registered so that it follows
				// the later edits.
				this.insertionRange = splitRange;
				this.updateList.add(this.insertionRange);

				this.firstBlock = this.blockSplitting.getFirstBlock();
				this.secondBlock = this.blockSplitting.getSecondBlock();
				this.mergeForwards = isSpaceOnlyRemovable(this.firstBlock);
				this.secondNotSpaceOnly = ! isSpaceOnlyRemovable(this.secondBlock);

				return splitBoundary;
				}
			}
		return null;
		}

	private boolean isSpaceOnlyRemovable(Block aBlock) {
		return aBlock.isSpaceOnly() && (! this.editorKit.isRestrictedElement(aBlock, false, RestrictionSet.NO_DELETION));
		}

	private void insertNodeAt(BoundaryPoint aPosition, Node aNode) {
		// The NO_INSERTION check is made here, which is why the ChildInsertion itself runs with
		// read-only checks off.
		if ((aPosition != null) && (aNode != null) && (getIgnoreReadOnly() || (! this.editorKit.isRestrictedNode(aPosition.getContainer(), true, RestrictionSet.NO_INSERTION)))) {
			BoundaryContainer.lock(this.secondBlock, true);
			ensureChildInsertion();
			// Set again on every call, because the shared ChildInsertion may have been created by
			// the list-item path before updateList existed.
			this.childInsertion.setUpdateList(this.updateList);
			this.childInsertion.setNode(aNode);
			this.childInsertion.setPosition(aPosition);
			this.childInsertion.performEditOperation();
			BoundaryContainer.unlock(this.secondBlock);
			this.nodeRange = this.childInsertion.getNodeRange();
			// With no split, for example in an empty block, the insertion range is a copy of the
			// inserted range.
			if (this.insertionRange == null) {
				this.insertionRange = new BoundaryContainer(this.nodeRange);
				this.updateList.add(this.insertionRange);
				}
			}
		}

	private void resolveSiblingRange() {
		// A collapsed range yields no containers, so the formatting and merge steps are skipped.
		if (! this.nodeRange.getCollapsed()) {
			BoundaryContainer startElement = this.blockIterator.getElement(this.nodeRange.getStartBoundaryPoint(), false, false);
			BoundaryContainer endElement = this.blockIterator.getElement(this.nodeRange.getEndBoundaryPoint(), true, false);
			if ((startElement != null) && (endElement != null)) {
				// Accepted only when the end element is the start element or starts at or after
				// the start element's end, and both have the same parent; nested or overlapping
				// elements leave the containers null.
				if (startElement.equals(endElement) || (BoundaryPoint.compareBoundaryPoints(endElement.getStartContainer(), endElement.getStartOffset(), startElement.getEndContainer(), startElement.getEndOffset()) >= 0)) {
					BoundaryContainer startParent = this.blockIterator.getParent(startElement);
					BoundaryContainer endParent = this.blockIterator.getParent(endElement);
					if ((startParent != null) && (endParent != null) && ((Object)startParent).equals(endParent)) {
						this.startContainer = startElement;
						this.endContainer = endElement;
						}
					}
				}
			}
		}

	private void prepareMergeTargets() {
		// For a single element, both targets are the same Block. Its start is trimmed to the end
		// of the first half and its end to the start of the second half, wherever they overlap.
		if (this.startContainer.equals(this.endContainer)) {
			if ((this.startContainer instanceof Block) && (this.endContainer instanceof Block)) {
				this.mergeTarget = (Block)this.startContainer;
				this.secondMergeTarget = (Block)this.startContainer;

				if ((this.firstBlock != null) && RangeToolkit.intersects(this.firstBlock, this.mergeTarget)) {
					this.mergeTarget.setStartBoundaryPoint(this.firstBlock.getEndPosition());
					this.secondMergeTarget.setStartBoundaryPoint(this.firstBlock.getEndPosition());
					}
				if ((this.secondBlock != null) && RangeToolkit.intersects(this.secondMergeTarget, this.secondBlock)) {
					this.mergeTarget.setEndBoundaryPoint(this.secondBlock.getStartPosition());
					this.secondMergeTarget.setEndBoundaryPoint(this.secondBlock.getStartPosition());
					}

				// An anonymous target becomes a default paragraph while the second half is held
				// locked.
				if (this.mergeTarget.isAnonymous()) {
					BoundaryContainer.lock(this.secondBlock, true);
					applyDefaultParagraphFormat(this.mergeTarget);
					this.secondMergeTarget.setRange(this.mergeTarget);
					BoundaryContainer.unlock(this.secondBlock);
					}
				}
			}
		else {
			// For several siblings, the first is trimmed at its start against the first half and
			// the last at its end against the second half; each anonymous one becomes a default
			// paragraph.
			this.spansMultipleSiblings = true;
			if (this.startContainer instanceof Block) {
				this.mergeTarget = (Block)this.startContainer;

				if ((this.firstBlock != null) && RangeToolkit.intersects(this.firstBlock, this.mergeTarget)) {
					this.mergeTarget.setStartBoundaryPoint(this.firstBlock.getEndPosition());
					}

				if (this.mergeTarget.isAnonymous()) {
					BoundaryContainer.lock(this.secondBlock, true);
					BoundaryContainer.lock(this.endContainer, true);
					applyDefaultParagraphFormat(this.mergeTarget);
					BoundaryContainer.unlock(this.secondBlock);
					BoundaryContainer.unlock(this.endContainer);
					}
				}
			if (this.endContainer instanceof Block) {
				this.secondMergeTarget = (Block)this.endContainer;

				if ((this.secondBlock != null) && RangeToolkit.intersects(this.secondMergeTarget, this.secondBlock)) {
					this.secondMergeTarget.setEndBoundaryPoint(this.secondBlock.getStartPosition());
					}

				if (this.secondMergeTarget.isAnonymous()) {
					BoundaryContainer.lock(this.secondBlock, true);
					applyDefaultParagraphFormat(this.secondMergeTarget);
					BoundaryContainer.unlock(this.secondBlock);
					}
				}

			// Siblings strictly between start and end that are anonymous paragraphs also get the
			// default paragraph format.
			BoundaryContainer element = this.blockIterator.getSibling(this.startContainer, false);
			while ((element != null) && (! element.equals(this.endContainer))) {
				if (this.editorKit.isParagraph(element) && ((Block)element).isAnonymous()) {
					BoundaryContainer.lock(this.secondBlock, true);
					BoundaryContainer.lock(this.endContainer, true);
					applyDefaultParagraphFormat((Block)element);
					BoundaryContainer.unlock(this.secondBlock);
					BoundaryContainer.unlock(this.endContainer);
					}
				element = this.blockIterator.getSibling(element, false);
				}
			}
		}

	/**
	 * Formats each sibling from start to end, each with all of its block-level descendants.
	 */
	private void applyBlockFormats() {
		this.startContainer.lock(true);
		this.endContainer.lock(true);
		if (this.spansMultipleSiblings) {
			formatBlockTree(this.startContainer);
			BoundaryContainer element = this.blockIterator.getNextSibling(this.startContainer);
			while ((element != null) && (! element.equals(this.endContainer))) {
				formatBlockTree(element);
				element = this.blockIterator.getNextSibling(element);
				}
			formatBlockTree(this.endContainer);
			}
		else {
			formatBlockTree(this.startContainer);
			}
		}

	private void formatBlockTree(Range aRange) {
		if (aRange != null) {
			formatBlock(aRange);
			BoundaryContainer child = this.blockIterator.getFirstChild(aRange);
			while (child != null) {
				formatBlockTree(child);
				child = this.blockIterator.getNextSibling(child);
				}
			}
		}

	private void formatBlock(Range aRange) {
		if (aRange instanceof Block) {
			Block block = (Block)aRange;
			// A block without inline content gets the single-NBSP cleanup; one with inline content
			// gets the line-break cleanup.
			if (! block.hasInlineContent()) {
				ensureSingleNbspCleanup();
				this.singleNBSPCleanup.setBlock(block);
				this.singleNBSPCleanup.performEditOperation();
				}
			else {
				ensureLineBreakCleanup();
				this.lineBreakCleanup.setBlock(block);
				this.lineBreakCleanup.performEditOperation();
				}
			}
		// Non-root elements get the empty form of each root block format, one after another.
		if (! this.editorKit.isRootElement(aRange)) {
			int formats = this.editorKit.getRootBlockFormatCount();
			if (formats > 0) {
				ensureRootBlockFormatting();
				this.rootBlockFormatting.setElement((BoundaryContainer)aRange);
				for (int i = 0; i < formats; i++) {
					Format format = this.editorKit.getRootBlockFormat(i);
					this.rootBlockFormatting.setFormat(format.getEmptyFormat());
					this.rootBlockFormatting.performEditOperation();
					}
				}
			}
		}

	private void determineMergeActions() {
		if (this.firstBlock != null) {
			// The first half is merged into mergeTarget when merging is on; otherwise it is
			// deleted only if it is space-only.
			if (isMerge() && (this.mergeTarget != null)) {
				this.firstMergeAction = 1;
				}
			else if (this.firstBlock.isSpaceOnly()) {
				this.firstMergeAction = 2;
				}
			}
		if (this.secondBlock != null) {
			// For one element with merging on, the second action stays 0 even when the second half
			// is space-only, because the else-if belongs to the outer test.
			if (isMerge() && (this.secondMergeTarget != null)) {
				if (this.spansMultipleSiblings) {
					this.secondMergeAction = 1;
					}
				}
			else if (this.secondBlock.isSpaceOnly()) {
				this.secondMergeAction = 2;
				}
			}
		}

	private void applyInlineFormats() {
		if (getApplyInlineFormats() && (this.nodeRange != null)) {
			ensureFragments();
			this.fragments.clear();
			this.editorKit.collectBlockFragments(this.nodeRange, this.fragments);
			int fragmentCount = this.fragments.size();
			if (fragmentCount > 0) {
				InlinePostFormatter formatter = this.editorKit.getInlineToolkit().getInlinePostFormatter();
				if (formatter.hasAnyFormatListContent()) {
					BoundaryContainer.lock(this.startContainer, false);
					BoundaryContainer.lock(this.endContainer, false);
					int listCount = formatter.getFormatListCount();
					ensureInlineFormatting();
					this.inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
					// Walks the fragments from last to first. Each fragment that passes
					// shouldApplyInline gets every format of every format list of the
					// post-formatter.
					for (int f = fragmentCount - 1; f >= 0; f--) {
						BlockFragment fragment = (BlockFragment)this.fragments.get(f);
						Block block = fragment.getBlock();
						if (shouldApplyInline(block)) {
							this.inlineFormatting.setBlock(block);
							this.inlineFormatting.setRange(fragment.getFragment());
							for (int n = 0; n < listCount; n++) {
								applyFormatList(formatter.getFormatList(n));
								}
							}
						}
					BoundaryContainer.unlock(this.startContainer);
					BoundaryContainer.unlock(this.endContainer);
					}
				}
			}
		}

	private void applyFormatList(FormatList aFormatList) {
		int formatCount = aFormatList.getFormatCount();
		for (int i = 0; i < formatCount; i++) {
			this.inlineFormatting.setFormat(aFormatList.getFormat(i));
			this.inlineFormatting.performEditOperation();
			}
		}

	private void applyRootFormats() {
		// Root formats apply only when both containers are root elements.
		if ((this.startContainer != null) && (this.endContainer != null) && this.editorKit.isRootElement(this.startContainer) && this.editorKit.isRootElement(this.endContainer)) {
			this.startContainer.lock(true);
			this.endContainer.lock(true);
			if (this.spansMultipleSiblings) {
				applyRootFormat(this.startContainer);
				BoundaryContainer element = this.blockIterator.getNextSibling(this.startContainer);
				while ((element != null) && (! element.equals(this.endContainer))) {
					applyRootFormat(element);
					element = this.blockIterator.getNextSibling(element);
					}
				applyRootFormat(this.endContainer);
				}
			else {
				applyRootFormat(this.startContainer);
				}
			}
		}

	private void applyRootFormat(BoundaryContainer element) {
		int formats = this.editorKit.getRootBlockFormatCount();
		if (formats > 0) {
			ensureRootBlockFormatting();
			this.rootBlockFormatting.setElement(element);
			for (int i = 0; i < formats; i++) {
				Format format = this.editorKit.getRootBlockFormat(i);
				// A root format is applied only when it is valid and the element's own format for
				// it exists and is empty.
				if (format.isValid()) {
					Format elementFormat = this.editorKit.getFormatForElement(element, format);
					if ((elementFormat != null) && elementFormat.isEmpty()) {
						this.rootBlockFormatting.setFormat(format);
						this.rootBlockFormatting.performEditOperation();
						}
					}
				}
			}
		}

	private boolean shouldApplyInline(Block aBlock) {
		if (aBlock != null) {
			// The start block is skipped only when it will be merged, is not merged forwards and
			// is space-only. For example, action 1 with mergeForwards false on a blank block skips
			// it.
			if (aBlock.equals(this.startContainer)) {
				return (this.firstMergeAction != 1) || this.mergeForwards || (! aBlock.isSpaceOnly());
				}
			else if (aBlock.equals(this.endContainer)) {
				// The end block is skipped only when it will be merged, its merge runs forwards
				// and it is space-only.
				return (this.secondMergeAction != 1) || (! this.secondNotSpaceOnly) || (! aBlock.isSpaceOnly());
				}
			else {
				return true;
				}
			}
		else {
			return false;
			}
		}

	private void performMerges() {
		if (this.firstMergeAction != 0) {
			BoundaryContainer.lock(this.secondBlock, true);
			BoundaryContainer.lock(this.endContainer, true);
			switch (this.firstMergeAction) {
				case 1:
					// For one element merged backwards, with both halves anonymous, the second
					// half first becomes a default paragraph.
					if ((! this.spansMultipleSiblings) && (! this.mergeForwards) && this.firstBlock.isAnonymous() && ((this.secondBlock != null) && this.secondBlock.isAnonymous())) {
						applyDefaultParagraphFormat(this.secondBlock);
						}
					ensureBlockMerging();
					this.blockMerging.setFirstBlock(this.firstBlock);
					this.blockMerging.setSecondBlock(this.mergeTarget);
					// The merge direction follows mergeForwards, so a space-only first half is
					// merged forwards into the target.
					this.blockMerging.setForwards(this.mergeForwards);
					this.blockMerging.performEditOperation();
					break;
				case 2:
					// The start container is locked as well while the space-only first half is
					// deleted.
					BoundaryContainer.lock(this.startContainer, true);
					ensureBlockDeletion();
					this.blockDeletion.setBlock(this.firstBlock);
					this.blockDeletion.performEditOperation();
					BoundaryContainer.unlock(this.startContainer);
					break;
				}
			BoundaryContainer.unlock(this.secondBlock);
			BoundaryContainer.unlock(this.endContainer);
			}
		if (this.secondMergeAction != 0) {
			switch (this.secondMergeAction) {
				case 1:
					if ((! this.spansMultipleSiblings) && this.secondNotSpaceOnly && this.firstBlock.isAnonymous() && ((this.secondBlock != null) && this.secondBlock.isAnonymous())) {
						applyDefaultParagraphFormat(this.firstBlock);
						}
					ensureBlockMerging();
					this.blockMerging.setFirstBlock(this.secondMergeTarget);
					this.blockMerging.setSecondBlock(this.secondBlock);
					// The direction is forwards when the second half has real content.
					this.blockMerging.setForwards(this.secondNotSpaceOnly);
					this.blockMerging.performEditOperation();
					break;
				case 2:
					ensureBlockDeletion();
					this.blockDeletion.setBlock(this.secondBlock);
					this.blockDeletion.performEditOperation();
					break;
				}
			}
		}

	private void applyDefaultParagraphFormat(Block aBlock) {
		if (aBlock != null) {
			ensureBlockFormatting();
			this.blockFormatting.setBlock(aBlock);
			this.blockFormatting.setFormat(getBlockToolkit().getDefaultParagraphFormat());
			this.blockFormatting.setIgnoreCase(getIgnoreReadOnly());
			this.blockFormatting.performEditOperation();
			}
		}

	private void clearResults() {
		this.nodeRange = null;
		this.insertionRange = null;
		}

	/**
	 * updateList and fragments are cleared, not replaced, because the cached sub-operations keep
	 * references to the same updateList object.
	 */
	private void resetFields() {
		this.editorKit = null;
		this.blockIterator = null;

		this.firstBlock = null;
		this.secondBlock = null;
		this.mergeForwards = false;
		this.secondNotSpaceOnly = false;
		this.spansMultipleSiblings = false;

		this.firstMergeAction = 0;
		this.secondMergeAction = 0;

		this.startContainer = null;
		this.mergeTarget = null;
		this.endContainer = null;
		this.secondMergeTarget = null;

		if (this.updateList != null) {
			this.updateList.clear();
			}
		if (this.fragments != null) {
			this.fragments.clear();
			}
		}

	private void ensureUpdateList() {
		if (this.updateList == null) {
			this.updateList = new ArrayList<Object>();
			}
		// The caller's list is added as one entry, each run, after resetFields has cleared the
		// shared list.
		List list = getUpdateList();
		if (list != null) {
			this.updateList.add(list);
			}
		}

	private void ensureFragments() {
		if (this.fragments == null) {
			this.fragments = new ArrayList();
			}
		}

	private void ensureChildInsertion() {
		if (this.childInsertion == null) {
			// Read-only checks are turned off for this and most later helpers; the insertion
			// restriction is tested in insertNodeAt and insertListItems.
			this.childInsertion = new ChildInsertion(this.editorKit);
			this.childInsertion.setUpdateList(this.updateList);
			this.childInsertion.setIgnoreReadOnly(true);
			}
		}

	private void ensureBlockSplitting() {
		if (this.blockSplitting == null) {
			this.blockSplitting = new BlockSplitting(this.editorKit);
			this.blockSplitting.setUpdateList(this.updateList);
			}
		}

	private void ensureBlockDeletion() {
		if (this.blockDeletion == null) {
			this.blockDeletion = new BlockDeletion(this.editorKit);
			this.blockDeletion.setUpdateList(this.updateList);
			this.blockDeletion.setIgnoreReadOnly(true);
			}
		}

	private void ensureBlockMerging() {
		if (this.blockMerging == null) {
			this.blockMerging = new BlockMerging(this.editorKit);
			this.blockMerging.setUpdateList(this.updateList);
			this.blockMerging.setIgnoreReadOnly(true);
			}
		}

	private void ensureBlockFormatting() {
		if (this.blockFormatting == null) {
			this.blockFormatting = new BlockFormatting(this.editorKit);
			this.blockFormatting.setUpdateList(this.updateList);
			}
		}

	private void ensureSingleNbspCleanup() {
		if (this.singleNBSPCleanup == null) {
			this.singleNBSPCleanup = new SingleNBSPCleanup(this.editorKit);
			this.singleNBSPCleanup.setUpdateList(this.updateList);
			this.singleNBSPCleanup.setForwards(true);
			this.singleNBSPCleanup.setIgnoreReadOnly(true);
			}
		}

	private void ensureLineBreakCleanup() {
		if (this.lineBreakCleanup == null) {
			this.lineBreakCleanup = new LineBreakCleanup(this.editorKit);
			this.lineBreakCleanup.setUpdateList(this.updateList);
			this.lineBreakCleanup.setIgnoreReadOnly(true);
			}
		}

	private void ensureInlineFormatting() {
		if (this.inlineFormatting == null) {
			this.inlineFormatting = new InlineFormatting(this.editorKit);
			this.inlineFormatting.setUpdateList(this.updateList);
			}
		}

	private void ensureRootBlockFormatting() {
		if (this.rootBlockFormatting == null) {
			this.rootBlockFormatting = new RootBlockFormatting(this.editorKit);
			this.rootBlockFormatting.setUpdateList(this.updateList);
			this.rootBlockFormatting.setIgnoreReadOnly(true);
			}
		}

	}
