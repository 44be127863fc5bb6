package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies formatting for inline elements to the element list of this
 * operation. An {@link InlineContextAdjuster} instance adjusts the element
 * list first, then an {@link InlineFormatting} instance applies the format to
 * each block fragment.
 */
public class InlineFormattingOperation extends FormattingOperation {

	/**
	 * The formatting instance used by this operation.
	 */
	private InlineFormatting formatting;

	/**
	 * The lists of boundary containers currently being formatted; shared with
	 * the formatting instance.
	 */
	private ArrayList openFragments;

	/**
	 * Used to adjust the element list before formatting.
	 */
	private InlineContextAdjuster contextAdjuster = new InlineContextAdjuster();

	/**
	 * The block and the fragment in it that applyFormatting formats.
	 */
	private Block range;
	private BoundaryContainer fragment;

	/**
	 * Creates a new inline formatting operation without an editor kit.
	 * 
	 * @see #setEditorKit(XMLEditorKit)
	 */
	public InlineFormattingOperation() {
		this(null);
	}

	/**
	 * Creates a new inline formatting operation for the specified editor kit.
	 * 
	 * @param editorKit
	 *            The editor kit to use.
	 */
	public InlineFormattingOperation(XMLEditorKit editorKit) {
		super(editorKit, "Inline Formatting");
	}

	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (formatting != null) {
			formatting.setEditorKit(editorKit);
		}
	}

	/**
	 * Returns the formatting instance used by this operation, creating it if
	 * necessary.
	 * 
	 * @return The formatting instance.
	 */
	public InlineFormatting getFormatting() {
		ensureFormatting();
		return formatting;
	}

	/**
	 * Sets the block that applyFormatting formats in.
	 */
	public void setRange(Block range) {
		this.range = range;
	}

	/**
	 * Sets the fragment of the block (e.g. text just inserted) that applyFormatting formats.
	 */
	public void setFragment(BoundaryContainer fragment) {
		this.fragment = fragment;
	}

	/**
	 * Applies the format to the fragment set in the block set, as one edit. The fragment is kept
	 * valid while the document changes, so it still holds the formatted content afterwards.
	 */
	public void applyFormatting() {
		if (range == null || fragment == null) {
			return;
		}
		List fragments = new ArrayList(1);
		fragments.add(fragment);
		List blocks = new ArrayList(1);
		blocks.add(new BlockFragmentList(fragments, range, fragment));
		setElementList(new DefaultElementList(blocks, null));
		setBoundaryContainerList(new ArrayList(fragments));
		perform();
	}

	@Override
	public void performEditOperation() {
		// The try/finally makes endEdit clear the open fragment lists even when formatting throws.
		beginEdit();
		try {
			ElementList list = getElementList();
			Format format = getFormat();
			if ((list != null) && (format != null)) {
				// The adjusted list may be null, in which case applyFormat returns without
				// formatting.
				list = adjustElementList(list, format);
				applyFormat(format, list);
			}
		} finally {
			endEdit();
		}
	}

	private ElementList adjustElementList(ElementList list, Format format) {
		ensureFormatting();

		// type 1: the formatting expands to the format's descriptor
		if (formatting.getType() == InlineFormatting.TYPE_ELEMENT) {
			contextAdjuster.setExpansionFormat(getFormat().getFormatDescriptor());
		} else {
			contextAdjuster.setExpansionFormat(null);
		}
		contextAdjuster.setEditorKit(getEditorKit());
		ElementList adjusted = contextAdjuster.adjustList(list);
		// A null result from the adjuster means nothing to format; the iterator step below then
		// advances the format's value and disables format updates on the editor kit.
		if (adjusted != null) {
			return adjusted;
		}

		FormatIterator iterator = getFormatIterator();
		if (iterator != null) {
			Format newFormat = iterator.next(format);
			if (newFormat != null) {
				// The value text is copied into the caller's format object, so the format passed
				// in is changed in place.
				format.setValueText(newFormat.getValueText());
			}
			getEditorKit().setFormatUpdateEnabled(false);
		}
		return null;
	}

	private void applyFormat(Format format, ElementList list) {
		if ((format == null) || (list == null)) {
			return;
		}

		// Set only in the iterator branch, where each fragment is formatted separately.
		int fragmentCount;
		int blockCount = list.getSize();
		if (blockCount <= 0) {
			return;
		}

		ensureFormatting();
		formatting.setRecorder(getRecorder());
		formatting.setIgnoreReadOnly(getIgnoreReadOnly());

		List boundaryContainerList = getBoundaryContainerList();
		if (boundaryContainerList != null) {
			ensureFragmentList();
			// This list stays registered until endEdit clears all open fragments.
			openFragments.add(boundaryContainerList);
		}

		FormatIterator iterator = getFormatIterator();
		BlockFragmentList fragments;
		Block block;
		BoundaryContainer bc;
		// Blocks and fragments are walked from last to first, so edits to a later part do not
		// shift the positions of earlier ones still to be formatted.
		for (int i = blockCount - 1; i >= 0; i--) {
			fragments = (BlockFragmentList) list.getElementAt(i);
			block = fragments.getBlock();
			formatting.setBlock(block);
			if (iterator != null) {
				fragmentCount = fragments.size();
				ensureFragmentList();
				// The fragment list is registered as open only while its fragments are formatted,
				// then removed.
				openFragments.add(fragments);
				for (int j = fragmentCount - 1; j >= 0; j--) {
					// A copy is passed so the formatting can move the range without altering the
					// stored fragment.
					bc = new BoundaryContainer((BoundaryContainer) fragments.get(j));
					formatting.setRange(bc);
					formatting.setFormat(formatForFragment(bc, block, format, iterator));
					formatting.performEditOperation();
				}
				openFragments.remove(fragments);
			} else {
				formatting.setRange(fragments.getFragment());
				formatting.setFormat(format);
				formatting.performEditOperation();
			}
		}
	}

	private Format formatForFragment(BoundaryContainer fragment, Block block, Format format, FormatIterator iterator) {
		// Without a format found for the fragment, the original format is used unchanged rather
		// than advanced by the iterator.
		Format newFormat = getInlineToolkit().getFormatForBlockFragment(fragment, block, format.getFormatDescriptor());
		if (newFormat != null) {
			return iterator.next(newFormat);
		}
		return format;
	}

	private void beginEdit() {
	}

	private void endEdit() {
		if (openFragments != null) {
			openFragments.clear();
		}
	}

	private void ensureFormatting() {
		if (formatting == null) {
			formatting = new InlineFormatting(getEditorKit());
		}
	}

	private void ensureFragmentList() {
		if (openFragments == null) {
			openFragments = new ArrayList();
			// The same list object is shared with the formatting instance, so later adds and
			// removes are seen there; it must be created after ensureFormatting.
			formatting.setBoundaryContainerList(openFragments);
		}
	}

}
