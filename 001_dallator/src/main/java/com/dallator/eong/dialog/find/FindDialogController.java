package com.dallator.eong.dialog.find;

/**
 * Holds what the find functions of the editor share beside the find bar: the formatter that marks
 * found spans in the document.
 */
public class FindDialogController {

	private SpanFormatter spanFormatter = null;

	public void setSpanFormatter(SpanFormatter spanFormatter) {
		this.spanFormatter = spanFormatter;
	}

}
