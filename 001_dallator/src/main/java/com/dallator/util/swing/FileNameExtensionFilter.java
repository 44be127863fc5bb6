package com.dallator.util.swing;

/**
 * A file chooser filter by file name extensions; see ExtensionFileFilter.
 */
public class FileNameExtensionFilter extends ExtensionFileFilter {

	public FileNameExtensionFilter(String[] extensions, String description) {
		super(extensions, description);
	}
}
