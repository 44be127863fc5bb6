/*
 * A SAC input source that can also be given the CSS text itself.
 */
package com.dallator.css.parser;

import java.io.Reader;
import java.io.StringReader;

import org.w3c.css.sac.InputSource;

/**
 * Input source with a text setter.
 */
public class InputSourceExt extends InputSource {

	public InputSourceExt() {
		super();
	}

	public InputSourceExt(String uri) {
		super(uri);
	}

	public InputSourceExt(Reader characterStream) {
		super(characterStream);
	}

	/**
	 * Makes the text the content of this source.
	 */
	public void setCharacterStream(String text) {
		setCharacterStream(new StringReader(text != null ? text : ""));
	}
}
