/*
 * Edit operation that merges runs of adjacent text or CDATA siblings into one node, using
 * TextMerge. It works around a single node, or around both ends of a range. Setting the node
 * clears the range and setting the range clears the node, so only the last target set is used. The
 * scope is the cleanup range if one is given, else the block. Only siblings inside the scope are
 * joined, and a null scope joins any adjacent text siblings. The block's start and end lock types
 * are saved, the block is locked while merging, and the saved types are put back afterwards.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.TextMerge;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Merges adjacent text nodes.
 */
public class TextCleanup extends EditOperation {


	private Block block;
	/**
	 * Node and range are mutually exclusive targets; each setter nulls the other.
	 */
	private CharacterData node;
	private Range range;
	private BoundaryContainer cleanupRange;


	/**
	 * Valid only during performEditOperation: chosen at the start and cleared in the finally
	 * block.
	 */
	private BoundaryContainer scope;


	private TextMerge textMerge;


	public TextCleanup() {
		this(null);
	}

	public TextCleanup(XMLEditorKit kit) {
		super(kit, "Text Cleanup");
	}


	public void setBlock(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public void setNode(CharacterData node) {
		this.node = node;
		range = null;
	}

	public CharacterData getNode() {
		return node;
	}

	public void setRange(Range range) {
		this.range = range;
		node = null;
	}

	public Range getRange() {
		return range;
	}

	public void setCleanupRange(BoundaryContainer range) {
		cleanupRange = range;
	}

	public BoundaryContainer getCleanupRange() {
		return cleanupRange;
	}


	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (textMerge != null) {
			textMerge.setEditorKit(editorKit);
		}
	}


	@Override
	public void performEditOperation() {
		prepareOperation();
		try {
			if (cleanupRange != null) {
				scope = cleanupRange;
			} else {
				scope = block;
			}
			// The lock types are reset to 0 when there is no block. They are only read and
			// restored when a block exists.
			byte oldStartLock = 0;
			byte oldEndLock = 0;
			if (block != null) {
				oldStartLock = block.getStartLockType();
				oldEndLock = block.getEndLockType();
				block.lock(false);
			}
			if (range != null) {
				// Each range end is mapped to a text node touching that boundary point. Both ends
				// are cleaned in turn, because the range may span separate text runs.
				CharacterData startNode = textNodeAtOffset(range.getStartContainer(), range.getStartOffset());
				CharacterData endNode = textNodeAtOffset(range.getEndContainer(), range.getEndOffset());
				cleanupAround(startNode);
				cleanupAround(endNode);
			} else if (node != null) {
				cleanupAround(node);
			}
			if (block != null) {
				block.setStartLockType(oldStartLock);
				block.setEndLockType(oldEndLock);
			}
		} finally {
			clearScope();
		}
	}

	/**
	 * Does nothing when the node lies outside the scope. Otherwise it takes the earliest in-scope
	 * text sibling before the node and merges everything after it into that sibling. For T1 T2
	 * node T3, all of T2, node and T3 go into T1. With no preceding text sibling, the latest
	 * following sibling is kept instead and the siblings before it are merged into it.
	 */
	private void cleanupAround(CharacterData node) {
		if (scope == null
				|| RangeToolkit.containsNode(scope, node)) {
			CharacterData sibling = findEarliestTextSibling(node);
			if (sibling != null) {
				mergeSiblings(sibling, true);
			} else {
				sibling = findLatestTextSibling(node);
				if (sibling != null) {
					mergeSiblings(sibling, false);
				}
			}
		}
	}

	// finds the earliest preceding sibling in a sequence of text nodes in scope
	// may return null
	private CharacterData findEarliestTextSibling(CharacterData node) {
		if (node != null) {
			Node result = null;
			Node sibling = node.getPreviousSibling();
			while (isInScope(sibling)) {
				result = sibling;
				sibling = sibling.getPreviousSibling();
			}
			return (CharacterData) result;
		} else {
			return null;
		}
	}

	// finds the last following sibling in a sequence of text nodes in scope
	// may return null
	private CharacterData findLatestTextSibling(CharacterData node) {
		if (node != null) {
			Node result = null;
			Node sibling = node.getNextSibling();
			while (isInScope(sibling)) {
				result = sibling;
				sibling = sibling.getNextSibling();
			}
			return (CharacterData) result;
		} else {
			return null;
		}
	}

	// merges all siblings into subject, subject may not change
	private void mergeSiblings(CharacterData subject, boolean forward) {
		// Does nothing for a null or detached subject. The loop ends at the first non-text sibling
		// or one outside the scope.
		if (subject != null && subject.getParentNode() != null) {
			if (!forward) {
				Node sibling = subject.getPreviousSibling();
				while (isInScope(sibling)) {
					// store prev node since merge physically removes the merged node
					Node temp = sibling.getPreviousSibling();
					mergeIntoSecond((CharacterData) sibling, subject);
					sibling = temp;
				}
			} else {
				Node sibling = subject.getNextSibling();
				while (isInScope(sibling)) {
					// store next node since merge physically removes the second node
					Node temp = sibling.getNextSibling();
					mergeIntoFirst(subject, (CharacterData) sibling);
					sibling = temp;
				}
			}
		}
	}

	/**
	 * False for null and for non-text nodes, which is what ends every sibling walk.
	 */
	private boolean isInScope(Node node) {
		return DOMToolkit.isTextOrCDATANode(node)
				&& (scope == null || RangeToolkit.containsNode(scope, node));
	}


	/**
	 * preserveFirst false keeps the second node, so the subject passed as second survives the
	 * backward walk in mergeSiblings.
	 */
	private void mergeIntoSecond(CharacterData first, CharacterData second) {
		ensureTextMerge();
		textMerge.setBoundaryContainerList(getBoundaryContainerList());
		textMerge.setFirstNode(first);
		textMerge.setSecondNode(second);
		textMerge.setPreserveFirst(false);
		textMerge.performEditOperation();
	}

	private void mergeIntoFirst(CharacterData first, CharacterData second) {
		ensureTextMerge();
		textMerge.setBoundaryContainerList(getBoundaryContainerList());
		textMerge.setFirstNode(first);
		textMerge.setSecondNode(second);
		textMerge.setPreserveFirst(true);
		textMerge.performEditOperation();
	}

	/**
	 * The node after the point is preferred and the node before is tried next; null comes back
	 * when neither neighbour is text or CDATA.
	 */
	private CharacterData textNodeAtOffset(Node node, int offset) {
		Node target = BoundaryPoint.getFirstNodeAfter(node, offset);
		if (DOMToolkit.isTextOrCDATANode(target)) {
			return (CharacterData) target;
		} else {
			target = BoundaryPoint.getFirstNodeBefore(node, offset);
			if (DOMToolkit.isTextOrCDATANode(target)) {
				return (CharacterData) target;
			}
		}
		return null;
	}

	private void prepareOperation() {}

	private void clearScope() {
		scope = null;
	}

	/**
	 * Created once with read-only ignored, regardless of this operation's own ignoreReadOnly
	 * setting; the boundary container list is still reset before each merge.
	 */
	private void ensureTextMerge() {
		if (textMerge == null) {
			textMerge = new TextMerge(getEditorKit());
			textMerge.setIgnoreReadOnly(true);
		}
	}

}
