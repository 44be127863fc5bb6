package com.dallator.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter accepting directories and the files whose name ends
 * with one of the given extensions, compared without regard to case.
 */
public class ExtensionFileFilter extends FileFilter {

	private final String[] extensions;
	private final String description;

	/**
	 * @param extensions the extensions without dot, such as "html"
	 * @param description the description shown in the file chooser
	 */
	public ExtensionFileFilter(String[] extensions, String description) {
		this.extensions = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			this.extensions[i] = extensions[i].toLowerCase();
		}
		this.description = description;
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			String extension = name.substring(dot + 1).toLowerCase();
			for (int i = 0; i < extensions.length; i++) {
				if (extensions[i].equals(extension)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
