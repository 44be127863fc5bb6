/*
 * Edit operation that puts a single NBSP text node into a block with no inline content. It goes at
 * the block start when forwards is set and at the block end otherwise. The work is done by an
 * InlineInsertion created once and reused. hasBeenPerformed reports whether the last run actually
 * inserted. It is false when the block is null or already has inline content.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;

/**
 * Inserts a non-breaking space into a block <b>without</b> inline content.
 */
public class SingleNBSPCleanup extends EditOperation {


	private Block block;
	/**
	 * False by default, so the NBSP goes at the block end unless set otherwise.
	 */
	private boolean forwards; // if not, then backwards
	private boolean applyInlineFormats;
	private boolean performed;


	private InlineInsertion insertion;


	public SingleNBSPCleanup() {
		this(null);
	}

	public SingleNBSPCleanup(XMLEditorKit kit) {
		super(kit, "Single NBSP Cleanup");
		forwards = false;
	}


	public void setBlock(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public void setForwards(boolean forwards) {
		this.forwards = forwards;
	}

	public boolean getForwards() {
		return forwards;
	}

	public void setApplyInlineFormats(boolean applyInlineFormats) {
		this.applyInlineFormats = applyInlineFormats;
	}

	public boolean getApplyInlineFormats() {
		return applyInlineFormats;
	}


	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (insertion != null) {
			insertion.setEditorKit(editorKit);
		}
	}


	public boolean hasBeenPerformed() {
		return performed;
	}

	@Override
	public void performEditOperation() {
		performed = false;
		if (block != null && !block.hasInlineContent()) {
			Document doc = RangeToolkit.getOwnerDocument(block);
			if (insertion == null) {
				// Created with position normalization turned off, so the insertion is given the
				// exact block boundary point chosen below.
				insertion = new InlineInsertion(getEditorKit());
				insertion.setNormalizePosition(false);
			}
			insertion.setBlock(block);
			insertion.setNode(doc.createTextNode(StringToolkit.STRING_NBSP));
			if (forwards) {
				insertion.setPosition(block.getStartBoundaryPoint());
			} else {
				insertion.setPosition(block.getEndBoundaryPoint());
			}
			insertion.setApplyInlineFormats(applyInlineFormats);
			// Block, node, position and flags are reset on every run, so the reused insertion
			// carries no target over from an earlier call.
			insertion.setBoundaryContainerList(getBoundaryContainerList());
			insertion.setIgnoreReadOnly(getIgnoreReadOnly());
			insertion.performEditOperation();
			// Performed only mirrors the inner insertion's own result.
			if (insertion.hasBeenPerformed()) {
				performed = true;
			}
		}
	}


}
