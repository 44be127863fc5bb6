/*
 * Fixed DocBook naming settings: the root, paragraph and section element names, and a newline line
 * separator; the title and subtitle names are null.
 */
package com.dallator.edf.docbook;

public class DocBookConfig {

	/**
	 * Every getSectionNames call returns this same array instance; its first entry matches the
	 * paragraph name.
	 */
	private final static String[] sectionNames = {"para", "sect1", "sect2", "sect3", "sect4"};
	
	public DocBookConfig() {

		super();
	}
	
	public String getRootName() {
		
		return "book";
	}
	
	public String getTitleName() {
		
		return null;
	}
	
	public String getLineSeparator() {
		
		return "\n";
	}

	public String getParagraphName() {
		
		return "para";
	}
	
	public String getSubtitleName() {
		
		return null;
	}
	
	public String[] getSectionNames() {
		
		return sectionNames;
	}
}
