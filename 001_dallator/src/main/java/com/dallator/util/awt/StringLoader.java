package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Turns transfer data into a String, whatever representation the data
 * flavor delivers: a String, a Reader, a CharBuffer or char array, or bytes
 * (stream, ByteBuffer or byte array) in the flavor's charset.  Trailing NUL
 * characters, which native clipboard texts may end with, are cut off.
 */
public class StringLoader {

	public StringLoader() {
	}

	/**
	 * Return the text of the transfer data, or null if the data is null, of
	 * an unknown representation or cannot be read.
	 */
	public String load(Object data, DataFlavor flavor) {
		try {
			String text = null;
			if (data instanceof String) {
				text = (String) data;
			} else if (data instanceof Reader) {
				text = read((Reader) data);
			} else if (data instanceof CharBuffer) {
				text = data.toString();
			} else if (data instanceof char[]) {
				text = new String((char[]) data);
			} else if (data instanceof InputStream) {
				text = new String(read((InputStream) data), getCharset(flavor));
			} else if (data instanceof ByteBuffer) {
				ByteBuffer buffer = ((ByteBuffer) data).duplicate();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				text = new String(bytes, getCharset(flavor));
			} else if (data instanceof byte[]) {
				text = new String((byte[]) data, getCharset(flavor));
			}
			return text != null ? trimNul(text) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Return the charset named by the flavor's charset parameter, else the
	 * platform's default charset.
	 */
	static Charset getCharset(DataFlavor flavor) {
		String name = flavor != null ? flavor.getParameter("charset") : null;
		if (name != null) {
			try {
				return Charset.forName(name);
			} catch (IllegalArgumentException e) {
				// unknown charset: use the default
			}
		}
		return Charset.defaultCharset();
	}

	private static String trimNul(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\0') {
			end--;
		}
		return text.substring(0, end);
	}

	private static String read(Reader reader) throws IOException {
		try {
			StringBuffer text = new StringBuffer();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) >= 0) {
				text.append(buffer, 0, count);
			}
			return text.toString();
		} finally {
			reader.close();
		}
	}

	private static byte[] read(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = stream.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			stream.close();
		}
	}
}
