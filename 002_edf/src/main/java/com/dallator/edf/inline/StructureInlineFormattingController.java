package com.dallator.edf.inline;

import com.dallator.edf.format.Format;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Treats a node as formatted when one of its ancestors below the root node carries the format.
 */
final class StructureInlineFormattingController extends InlineFormattingController {

	@Override
	public boolean isFormatted(Node root, Node node, Format format) {
		if (node != null) {
			Node ancestor = node.getParentNode();
			// accept parent nodes up to the root (exclusive)
			while (ancestor != null && ancestor != root) {
				if (format.isFormatted(ancestor)) {
					// check if the formatted ancestor lies below the root
					return DOMToolkit.hasAncestorNode(ancestor, root);
				} else {
					ancestor = ancestor.getParentNode();
				}
			}
		}
		return false;
	}

}
