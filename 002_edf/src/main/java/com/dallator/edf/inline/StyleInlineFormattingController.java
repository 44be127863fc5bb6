package com.dallator.edf.inline;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Default implementation of a style related inline formatting controller.
 */
public final class StyleInlineFormattingController extends InlineFormattingController {


	@Override
	public boolean isFormatted(Node root, Node node, Format format) {
		if (node != null) {
			if (DOMToolkit.isTextOrCDATANode(node)) {
				// need to access parent node of character data to fetch style information
				node = node.getParentNode();
			}
			FormatDescriptor fd = format.getFormatDescriptor();
			Format consensus = fd.getFormat(getEditorKit().getComputedStyle(node).getPropertyValue(
							((StyleFormatDescriptor) fd).getPropertyName()));
            // Null-safe: a value that maps to no format never counts as formatted.
            return consensus != null && consensus.equals(format);
		}
		return false;
	}

}
