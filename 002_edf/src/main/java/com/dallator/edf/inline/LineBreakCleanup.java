/*
 * Edit operation that tidies a block whose last editable element is a line break. In fill mode,
 * which the constructor sets, it inserts an NBSP text node at the block end so that the break is
 * followed by content. In normalize mode it deletes that trailing break. If no non-break element
 * comes before the break, it first inserts an NBSP after the break so the line keeps some text.
 * Insertion and deletion sub-operations are created on first use with the kit fetched for the
 * current run and reused afterwards. setEditorKit passes the new kit on to whichever of them
 * already exist.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;

public class LineBreakCleanup extends EditOperation {

	/**
	 * Any mode value other than FILL or NORMALIZE, including UNDEFINED, makes performEditOperation
	 * return without changes.
	 */
	public static final int MODE_UNDEFINED = 0;
	public static final int MODE_FILL = 1;
	public static final int MODE_NORMALIZE = 2;


	private Block block;
	private int mode;


	/**
	 * Set from getEditorKit at the start of performEditOperation and cleared in its finally block.
	 * The ensure methods build sub-operations from this field, so they are only meaningful during
	 * a run.
	 */
	private XMLEditorKit editorKit;
	private NodeInsertion nodeInsertion;
	private InlineInsertion inlineInsertion;
	private InlineDeletion inlineDeletion;


	public LineBreakCleanup() {
		this(null);
	}

	public LineBreakCleanup(XMLEditorKit kit) {
		super(kit, "Line Break Cleanup");
		mode = MODE_FILL;
	}


	public void setBlock(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}


	/**
	 * Forwarding keeps the lazily created sub-operations on the same kit as this operation,
	 * whether they were created before or after the change.
	 */
	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (nodeInsertion != null) {
			nodeInsertion.setEditorKit(editorKit);
		}
		if (inlineInsertion != null) {
			inlineInsertion.setEditorKit(editorKit);
		}
		if (inlineDeletion != null) {
			inlineDeletion.setEditorKit(editorKit);
		}
	}


	@Override
	public void performEditOperation() {
		prepareOperation();
		try {
			editorKit = getEditorKit();
			if (block != null) {
				switch (mode) {
				case MODE_FILL:
					insertNbspAfterLineBreak();
					break;
				case MODE_NORMALIZE:
					removeTrailingLineBreak();
					break;
				case MODE_UNDEFINED:
				default:
				}
			}
		} finally {
			releaseEditorKit();
		}
	}

	/**
	 * Acts only when the last editable element is a line break and, unless read-only is ignored,
	 * the container at the block end allows insertion. The NBSP is a fresh text node from the
	 * break's owner document, inserted at the block end point while the block is locked.
	 */
	private void insertNbspAfterLineBreak() {
		BoundaryContainer lastElement = block.getLastEditableElement();
		if (editorKit.isLineBreakElement(lastElement)) {
			BoundaryPoint position = block.getEndBoundaryPoint();
			if (getIgnoreReadOnly()
					|| !editorKit.isRestrictedNode(position.getContainer(), true, RestrictionSet.NO_INSERTION)) {
				block.lock(false);
				Document document = RangeToolkit.getOwnerDocument(lastElement);
				ensureNodeInsertion();
				nodeInsertion.setPosition(position);
				nodeInsertion.setNode(document.createTextNode(StringToolkit.STRING_NBSP));
				nodeInsertion.setBoundaryContainerList(getBoundaryContainerList());
				nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
				nodeInsertion.performEditOperation();
				block.unlock();
			}
		}
	}

	/**
	 * Looks up the element before the break from the break's start point. If a non-break element
	 * is there, as in "a<br>", the break alone is deleted. When there is nothing before it or only
	 * another break, an NBSP is inserted at the break's end before the break is removed. For
	 * example, a block holding only "<br>" ends up holding only the NBSP.
	 */
	private void removeTrailingLineBreak() {
		BoundaryContainer lastElement = block.getLastEditableElement();
		if (editorKit.isLineBreakElement(lastElement)) {
			BoundaryContainer previousElement =
					block.getPreviousEditableElement(lastElement.getStartContainer(), lastElement.getStartOffset());
			if (previousElement != null &&
					!editorKit.isLineBreakElement(previousElement)) {
				ensureInlineDeletion();
				inlineDeletion.setBlock(block);
				inlineDeletion.setRange(lastElement);
				inlineDeletion.setBoundaryContainerList(getBoundaryContainerList());
				inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
				inlineDeletion.performEditOperation();
			} else {
				// no other content before the line break - insert nbsp after it, then remove the line break
				Document document = RangeToolkit.getOwnerDocument(lastElement);
				// The break's range is locked before the NBSP goes in at its end point, and the
				// same range object is then passed to the deletion.
				lastElement.lock(true);
				ensureInlineInsertion();
				inlineInsertion.setBlock(block);
				inlineInsertion.setPosition(lastElement.getEndBoundaryPoint());
				inlineInsertion.setNode(document.createTextNode(StringToolkit.STRING_NBSP));
				inlineInsertion.setBoundaryContainerList(getBoundaryContainerList());
				inlineInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
				inlineInsertion.performEditOperation();
				ensureInlineDeletion();
				inlineDeletion.setBlock(block);
				inlineDeletion.setRange(lastElement);
				inlineDeletion.setBoundaryContainerList(getBoundaryContainerList());
				inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
				inlineDeletion.performEditOperation();
			}
		}
	}

	private void prepareOperation() {}

	private void releaseEditorKit() {
		editorKit = null;
	}

	/**
	 * All three ensure methods construct with the run's editorKit field once and reuse the
	 * instance on later calls.
	 */
	private void ensureNodeInsertion() {
		if (nodeInsertion == null) {
			nodeInsertion = new NodeInsertion(editorKit);
		}
	}

	private void ensureInlineInsertion() {
		if (inlineInsertion == null) {
			inlineInsertion = new InlineInsertion(editorKit);
		}
	}

	private void ensureInlineDeletion() {
		if (inlineDeletion == null) {
			inlineDeletion = new InlineDeletion(editorKit);
		}
	}

}
