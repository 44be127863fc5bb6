/*
 * Computes the shared value of one style property over a block fragment list. getFormat answers
 * only for a BlockFragmentList with a StyleFormatDescriptor and returns null for anything else.
 * The first fragment that yields a non-null format sets the consensus. Every later fragment must
 * match it, and any mismatch returns the descriptor's undefined format. A fragment's format comes
 * from the computed style of its format reference node, with a text node replaced by its parent. A
 * fragment with no such node counts as the empty format.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * General style related format provider.
 */
public final class StyleInlineFormatProvider implements FormatProvider {


	private final XMLEditorKit editorKit;
	private final InlineToolkit inlineToolkit;


	public StyleInlineFormatProvider(XMLEditorKit editorKit) {
		super();
		// A null kit is rejected here; the inline toolkit is fetched once and kept.
		if (editorKit == null) {
			throw new IllegalArgumentException("editor kit may not be null");
		}
		this.editorKit = editorKit;
		this.inlineToolkit = editorKit.getInlineToolkit();
	}


	@Override
	public Format getFormat(Object source, FormatDescriptor fd) {
		Format consensus = null;
		if (source instanceof BlockFragmentList && fd instanceof StyleFormatDescriptor) {
			BlockFragmentList fragmentList = (BlockFragmentList) source;
			Block block = fragmentList.getBlock();
			BoundaryContainer container;
			int count = fragmentList.size();
			// Fragments bold, bold, normal return undefined at the third one; an empty list, or
			// one where every format came out null, also returns undefined.
			for (int i = 0; i < count; i++) {
				container = (BoundaryContainer) fragmentList.get(i);
				if (consensus == null) {
					consensus = formatForRange(container, block, fd);
				} else if (!matchesFormat(container, block, consensus, fd)) {
					// found unequal formats
					return fd.getUndefinedFormat();
				}
			}
			if (consensus != null) {
				return consensus;
			} else {
				return fd.getUndefinedFormat();
			}
		}
		return null;
	}

	private Format formatForRange(Range range, Block block, FormatDescriptor fd) {
		Node node = inlineToolkit.determineFormatRefNode(range);
		if (node != null) {
			return formatOfNode(node, fd);
		} else {
			return fd.getEmptyFormat();
		}
	}

	/**
	 * Equality goes through SystemToolkit.objectEquals against the computed format of the
	 * fragment's reference node.
	 */
	private boolean matchesFormat(BoundaryContainer container, Block block, Format format, FormatDescriptor fd) {
		Node node = inlineToolkit.determineFormatRefNode(container);
		if (node != null) {
			return SystemToolkit.objectEquals(format, formatOfNode(node, fd));
		} else {
			// only empty format equals empty range
			return format.isEmpty();
		}
	}

	/**
	 * The computed style is looked up with the property name of the StyleFormatDescriptor, and the
	 * descriptor maps the resulting value to a Format.
	 */
	private Format formatOfNode(Node node, FormatDescriptor fd) {
		if (DOMToolkit.isTextOrCDATANode(node)) {
			// fetch format from parent in this case (not from text node)
			node = node.getParentNode();
		}
		return fd.getFormat(editorKit.getComputedStyle(node)
				.getPropertyValue(((StyleFormatDescriptor) fd).getPropertyName()));
	}

}
