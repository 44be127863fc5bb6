package com.dallator.eong;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.inline.CharacterConversion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A class to translate old "name" anchors to new "id" anchors and to convert the characters of the body.
 */
public class AnchorNameConverter {

	/** Indicates if the nodes should be recursed for anchor replacement. */
	private boolean walkNodes = false;

	/** Indicates if character conversion should be performed. */
	private boolean convertCharacters = true;

	/**
	 * Converts old anchor name attributes to node ids.
	 *
	 * @param document the document to convert
	 * @param kit the associated editor kit
	 */
	public void convert(Document document, XMLEditorKit kit) {

		// Anchor renaming runs before character conversion and is off by default; character
		// conversion is on by default.
		if (walkNodes) {
			convertTree(document);
		}
		if (convertCharacters) {
			CharacterConversion cc = new CharacterConversion(kit);
			cc.setRange(BoundaryContainer
					.fromNodeContents(XHTMLToolkit.getBody(document)));
			// Conversion type 6 is passed as is; only the body contents are converted, read-only
			// content included.
			cc.setType(CharacterConversion.TYPE_SYMBOL);
			cc.setIgnoreReadOnly(true);
			cc.performEditOperation();
		}
	}

	/**
	 * Recursivly walks the document tree.
	 *
	 * @param node the node to replace attributes on
	 */
	private void convertTree(Node node) {

		// Replace anchor attribute on current node if necessary
		renameAnchorAttribute(node);

		// Recurse for each child
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is read after the recursion; renaming attributes does not change
			// child structure, so the walk stays valid.
			convertTree(child);
			child = child.getNextSibling();
		}
	}

	/**
	 * Replaces a specific 'name' attribute with an 'id' attribute on anchors.
	 *
	 * @param node the node to check and replace attributes on
	 */
	private void renameAnchorAttribute(Node node) {

		// Replace only on anchors
		if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getNodeName().equals("a")) {

			Attr attr = DOMToolkit.getAttribute(
					node, "name", true);
			// Only anchors with a name attribute change: its value moves to id, overwriting any
			// existing id, and name is removed.
			if (attr != null) {
				// Extract value from anchor and remove 'name' attribute
				String value = attr.getValue();
				DOMToolkit.setAttribute(
						node, "id", value, true);
				DOMToolkit.removeAttribute(
						node, "name", true);
			}
		}
	}

	/**
	 * Sets walkNodes.
	 *
	 * @param walkNodes The walkNodes to set.
	 */
	public void setWalkNodes(boolean walkNodes) {
		this.walkNodes = walkNodes;
	}

	/**
	 * Sets convertCharacters.
	 *
	 * @param convertCharacters The convertCharacters to set.
	 */
	public void setConvertCharacters(boolean convertCharacters) {
		this.convertCharacters = convertCharacters;
	}

	/**
	 * Queries walkNodes.
	 *
	 * @return walkNodes.
	 */
	public boolean isWalkNodes() {
		return walkNodes;
	}
}
