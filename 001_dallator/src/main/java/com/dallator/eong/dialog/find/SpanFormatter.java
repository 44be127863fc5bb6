package com.dallator.eong.dialog.find;

import com.dallator.util.text.Span;

import java.util.Collection;
import java.util.Map;

/**
 * Formats a span of the searched text, for instance to highlight the matches of a search.
 */
public interface SpanFormatter {

	/**
	 * Formats the characters of the given span with the given styles (style property names mapped
	 * to their values).
	 */
	void formatSpan(Span span, Map styles);

	/**
	 * Returns what the view shows of the text between the given index and length characters on.
	 */
	Collection getViewInfo(int start, int length);

}
