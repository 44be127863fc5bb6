package com.dallator.util.beans;

import java.util.HashMap;

/**
 * A LookAndFeelConverter filled with put(className, name) pairs.
 */
public class LookAndFeelNameMap extends HashMap implements LookAndFeelConverter {

	public LookAndFeelNameMap() {
	}

	public String getName(String className) {
		return (String) get(className);
	}
}
