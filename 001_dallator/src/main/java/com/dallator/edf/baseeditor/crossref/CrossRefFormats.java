package com.dallator.edf.baseeditor.crossref;

import com.dallator.edf.format.ClassFormatDescriptor;

/**
 * This class contains class format descriptors used for cross references.
 */
public class CrossRefFormats {
	/**
	 * The class names are listed with spaces between them. CrossReferenceSettings looks up class
	 * formats from this descriptor by content type indices 1 to 3.
	 */
	public final static ClassFormatDescriptor crossRefDescriptor = new ClassFormatDescriptor("crElementNumber crElementText crPageNumber");
}
