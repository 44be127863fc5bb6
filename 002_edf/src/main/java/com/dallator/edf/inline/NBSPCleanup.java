/*
 * Edit operation that gathers the run of space and NBSP elements around a position in a block and
 * rewrites them with the shared AbstractNBSPCleanup rules. It walks backward from the position,
 * then forward, and collects consecutive editable elements the inline toolkit reports as a space
 * or NBSP. It stops at a restricted element unless read-only is ignored. The inner NBSPNodeCleanup
 * reads that list by index and replaces one character per element in its text or CDATA node. The
 * block and position must be set, and the editor kit must provide an inline toolkit.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Cleans up the sequence of spaces and NBSPs around a position.
 */
public class NBSPCleanup extends EditOperation {


	private Block block;
	private BoundaryPoint position;
	/**
	 * Reused across runs and cleared at the start of each one. After collection, index 0 is the
	 * earliest element in document order.
	 */
	ArrayList elements;


	private NBSPNodeCleanup nodeCleanup;


	public NBSPCleanup() {
		this(null);
	}

	public NBSPCleanup(XMLEditorKit kit) {
		super(kit, "NBSP Cleanup");
	}


	public void setBlock(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public void setPosition(BoundaryPoint position) {
		this.position = position;
	}

	public BoundaryPoint setPosition(Node node, int offset) {
		setPosition(new BoundaryPoint(node, offset));
		return position;
	}

	public BoundaryPoint getPosition() {
		return position;
	}


	/**
	 * Needs an editor kit because the block is looked up through its block toolkit. If no block is
	 * found, performEditOperation does nothing.
	 */
	public Block setPositionAndBlock(BoundaryPoint position) {
		setPosition(position);
		setBlock(getEditorKit().getBlockToolkit().determineBlock(position));
		return block;
	}


	@Override
	public void performEditOperation() {
		InlineToolkit tk = getInlineToolkit();
		if (block != null && position != null && !block.getCollapsed() && tk != null) {
			if (elements != null) {
				elements.clear();
			}
			BoundaryContainer element;
			for (element = block.getPreviousEditableElement(position); tk.isSpaceOrNBSP(element) &&
					(getIgnoreReadOnly()
							|| !tk.isRestrictedElement(element, RestrictionSet.NOT_EDITABLE));) {
				if (elements == null) {
					elements = new ArrayList();
				}
				elements.add(element);
				element = block.getPreviousEditableElement(element.getStartContainer(), element.getStartOffset());
			}
			if (elements != null) {
				Collections.reverse(elements);
			}
			for (element = block.getNextEditableElement(position); tk.isSpaceOrNBSP(element) &&
					(getIgnoreReadOnly()
							|| !tk.isRestrictedElement(element, RestrictionSet.NOT_EDITABLE));) {
				if (elements == null) {
					elements = new ArrayList();
				}
				elements.add(element);
				element = block.getNextEditableElement(element.getEndContainer(), element.getEndOffset());
			}
			if (elements != null && !elements.isEmpty()) {
				block.lock(false);
				if (nodeCleanup == null) {
					nodeCleanup = new NBSPNodeCleanup();
				}
				// The whole collected run, from index 0 to its size, is cleaned in one call under
				// a block lock.
				nodeCleanup.cleanup(0, elements.size(), isAtLineStart());
				block.unlock();
			}
		}
	}

	/**
	 * Checks the element just before the first collected one. A null element (the run starts the
	 * block), a line break, or a space counts as a line start. An empty list counts as not a line
	 * start.
	 */
	private boolean isAtLineStart() {
		if (!elements.isEmpty()) {
			BoundaryContainer element = (BoundaryContainer) elements.get(0);
			element = block.getPreviousEditableElement(element.getStartContainer(), element.getStartOffset());
			return element == null ||
					getEditorKit().isLineBreakElement(element) ||
					getInlineToolkit().isSpace(element);
		} else {
			return false;
		}
	}



	// ---------------

	final class NBSPNodeCleanup extends AbstractNBSPCleanup {

		@Override
		public boolean isNBSP(int index) {
			return NBSPCleanup.this.getInlineToolkit().isNBSP((BoundaryContainer) NBSPCleanup.this.elements.get(index));
		}

		@Override
		public boolean isSpace(int index) {
			return NBSPCleanup.this.getInlineToolkit().isSpace((BoundaryContainer) NBSPCleanup.this.elements.get(index));
		}

		/**
		 * Overwrites exactly one character, at the element's start offset, in its text or CDATA
		 * node. Elements without such a node are left unchanged.
		 */
		@Override
		public void replace(int index, char c) {
			BoundaryContainer element = (BoundaryContainer) NBSPCleanup.this.elements.get(index);
			if (element != null) {
				CharacterData node = element.getTextOrCDATAFragmentNode();
				if (node != null) {
					node.replaceData(element.getStartOffset(), 1, StringToolkit.createString(c));
				}
			}
		}

	}

}
