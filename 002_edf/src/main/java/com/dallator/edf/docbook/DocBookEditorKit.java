/*
 * An XMLEditorKit subclass that adds nothing beyond the inherited default construction.
 */
package com.dallator.edf.docbook;

import com.dallator.edf.XMLEditorKit;

public class DocBookEditorKit extends XMLEditorKit {

	public DocBookEditorKit() {

		super();
	}
	
}
