/*
 * Callback interface for adding, updating and selecting PageScrollEvent entries, and for clearing
 * and resetting them.
 */
package com.dallator.util.swing;

public interface ViewportListener {

	void selectEntry(PageScrollEvent e);

	void clearAll();

	void updateEntry(PageScrollEvent e);

	void reset();

	void addEntry(PageScrollEvent e);
}
