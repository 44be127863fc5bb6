package com.dallator.util.textdraw;

import com.dallator.util.awt.StringLoader;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Turns transfer data into readable text for display: texts as they are
 * (bytes decoded in the flavor's charset), DOM nodes as markup, file lists
 * one path a line and images by their size.
 */
public class TransferDataFormatter {

	private final StringLoader stringLoader = new StringLoader();

	public TransferDataFormatter() {
	}

	/**
	 * Return the text of the data, or null if the data is null.
	 */
	public String toText(Object data, DataFlavor flavor) throws TransformerException {
		if (data == null) {
			return null;
		}
		if (data instanceof String || data instanceof Reader || data instanceof InputStream
			|| data instanceof CharBuffer || data instanceof ByteBuffer
			|| data instanceof char[] || data instanceof byte[]) {
			return stringLoader.load(data, flavor);
		}
		if (data instanceof Node) {
			return serialize((Node) data);
		}
		if (data instanceof List) {
			StringBuffer text = new StringBuffer();
			for (Iterator it = ((List) data).iterator(); it.hasNext();) {
				Object element = it.next();
				text.append(element instanceof File ? ((File) element).getPath() : String.valueOf(element));
				text.append('\n');
			}
			return text.toString();
		}
		if (data instanceof Image) {
			Image image = (Image) data;
			return "[Image " + image.getWidth(null) + " x " + image.getHeight(null) + "]";
		}
		return data.toString();
	}

	private static String serialize(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
