/*
 * Walks the entries of a map that holds both properties and margin rules, the latter under keys
 * that start with '@', and yields only one of the two kinds, either as map entries or as their
 * values.
 */
package com.dallator.css.dom.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterator over the properties or the margin rules of a mixed declaration.
 */
public class MarginPropertyIterator implements Iterator {

	private final Iterator entries;

	private final boolean properties;

	private final boolean returnEntries;

	private Map.Entry next;

	private boolean lookedAhead;

	/**
	 * @param entryIterator
	 *            an iterator over the map entries
	 * @param properties
	 *            true to yield the properties, false to yield the margin rules
	 * @param returnEntries
	 *            true to yield the map entries, false to yield their values
	 */
	public MarginPropertyIterator(Iterator entryIterator, boolean properties,
			boolean returnEntries) {
		this.entries = entryIterator;
		this.properties = properties;
		this.returnEntries = returnEntries;
	}

	private boolean isMarginKey(Object key) {
		return key instanceof String && ((String) key).startsWith("@");
	}

	public boolean hasNext() {
		if (next != null) {
			return true;
		}
		while (entries.hasNext()) {
			lookedAhead = true;
			Map.Entry entry = (Map.Entry) entries.next();
			if (isMarginKey(entry.getKey()) != properties) {
				next = entry;
				return true;
			}
		}
		return false;
	}

	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Map.Entry entry = next;
		next = null;
		lookedAhead = false;
		return returnEntries ? entry : entry.getValue();
	}

	/**
	 * Removes the last element returned, as long as hasNext was not called since.
	 */
	public void remove() {
		if (lookedAhead) {
			throw new IllegalStateException("remove() after hasNext()");
		}
		entries.remove();
	}
}
