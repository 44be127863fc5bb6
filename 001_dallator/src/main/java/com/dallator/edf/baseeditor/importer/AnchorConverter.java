/*
 * Post-processes an imported document in two steps, each switched by a flag set before convert
 * runs. When enabled, it walks the whole tree and turns the name attribute of every "a" element
 * into an id. By default, it also runs a symbol character conversion over the body's contents
 * through CharacterConversion.
 */
package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.inline.CharacterConversion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class converts anchor nodes
 */
public class AnchorConverter {

	/**
	 * Off by default, so convert only performs the character conversion unless this is enabled.
	 */
	private boolean convertAnchorNames = false;
	private boolean convertCharacters = true;

	public AnchorConverter() {
	}

	public void convert(Document doc, XMLEditorKit editorKit) {

		if (convertAnchorNames)
			convertSubtree(doc);

		if (convertCharacters) {

			CharacterConversion characterConversion =
				new CharacterConversion(editorKit);
			// The range covers only the body's contents, so the head is never converted.
			BoundaryContainer range =
				BoundaryContainer.fromNodeContents(
					XHTMLToolkit.getBody(doc));

			characterConversion.setRange(range);
			characterConversion.setType(CharacterConversion.TYPE_SYMBOL);
			// Read-only content is converted as well.
			characterConversion.setIgnoreReadOnly(true);
			characterConversion.performEditOperation();
		}
	}

	/**
	 * Depth-first, pre-order recursion over every node, starting from the document itself.
	 */
	private void convertSubtree(Node node) {
		convertAnchor(node);
		for (Node child = node.getFirstChild();
			child != null;
			child = child.getNextSibling()) {
			convertSubtree(child);
		}
	}

	private void convertAnchor(Node node) {

		// The name match is case-sensitive, so "A" elements are skipped.
		if (node.getNodeType() == Node.ELEMENT_NODE
			&& node.getNodeName().equals("a")) {

			Attr name = DOMToolkit.getAttribute(node, "name", true);
			if (name != null) {

				// For example, <a name="top"> becomes <a id="top">: the id takes the name's value
				// and the name attribute is then removed.
				DOMToolkit.setAttribute(
					node,
					"id",
					name.getValue(),
					true);

				DOMToolkit.removeAttribute(node, "name", true);
			}
		}
	}

	public void setConvertAnchorNames(boolean convertAnchorNames) {
		this.convertAnchorNames = convertAnchorNames;
	}

	public void setConvertCharacters(boolean convertCharacters) {
		this.convertCharacters = convertCharacters;
	}

	public boolean isConvertAnchorNames() {
		return convertAnchorNames;
	}
}
