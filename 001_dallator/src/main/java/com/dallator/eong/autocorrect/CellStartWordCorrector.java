package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Node;

/**
 * Capitalizes a word written in small letters at the start of a table cell: the first word of a
 * cell, with only blanks between the start of the cell and the word.
 */
public class CellStartWordCorrector extends WordFinishedTriggerListener {

	public CellStartWordCorrector(XMLEditorKit editorKit) {
		super(editorKit);
	}

	public boolean isConsuming() {
		return false;
	}

	public void handleEvent(WordFinishedEvent event) {
		String word = getWord(event);
		if (word == null || !Character.isLowerCase(word.charAt(0))) {
			return;
		}
		Node cell = findCell(event.getStart().getContainer());
		if (cell == null) {
			return;
		}
		ViewCharSequence view = getViewCharSequence();
		int cellStart = view.getFirstIndexForBoundaryPoint(new BoundaryPoint(cell, 0));
		Span span = event.getSpan();
		if (cellStart >= 0 && isBlank(view, cellStart, span.index)) {
			replaceText(event, span.index, 1, String.valueOf(Character.toUpperCase(word.charAt(0))));
		}
	}

	/**
	 * Returns the table cell (td or th element) that holds the node, or null.
	 */
	private static Node findCell(Node node) {
		for (; node != null; node = node.getParentNode()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
				if ("td".equalsIgnoreCase(name) || "th".equalsIgnoreCase(name)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if only blanks lie between the two indexes of the text.
	 */
	static boolean isBlank(CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
