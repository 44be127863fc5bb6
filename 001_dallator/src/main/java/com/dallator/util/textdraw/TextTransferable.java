package com.dallator.util.textdraw;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.StringReader;

/**
 * Transfers a text of a given MIME type, such as "text/html" or
 * "text/plain".  The text is offered as String and as Reader of that type;
 * plain text is offered as Java string as well.
 */
public class TextTransferable implements Transferable {

	private final String text;
	private final DataFlavor[] flavors;

	public TextTransferable(String text, String mimeType) {
		this.text = text;
		String type = mimeType != null ? mimeType : "text/plain";
		DataFlavor stringFlavor = createFlavor(type + "; class=java.lang.String");
		DataFlavor readerFlavor = createFlavor(type + "; class=java.io.Reader");
		if (stringFlavor.isMimeTypeEqual("text/plain")) {
			flavors = new DataFlavor[] { stringFlavor, readerFlavor, DataFlavor.stringFlavor };
		} else {
			flavors = new DataFlavor[] { stringFlavor, readerFlavor };
		}
	}

	private static DataFlavor createFlavor(String mimeType) {
		try {
			return new DataFlavor(mimeType);
		} catch (ClassNotFoundException e) {
			// String and Reader are always loadable
			throw new IllegalStateException(e.toString());
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		if (flavor.getRepresentationClass() == java.io.Reader.class) {
			return new StringReader(text);
		}
		return text;
	}
}
