package com.dallator.util.textdraw;

/**
 * Transfers a text of a given MIME type; see TextTransferable.
 */
public class TextTransfer extends TextTransferable {

	public TextTransfer(String text, String mimeType) {
		super(text, mimeType);
	}
}
