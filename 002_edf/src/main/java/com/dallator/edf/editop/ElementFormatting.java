package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;

/**
 * Applies a format to one element (setElement) or to the elements of an element list; see
 * ElementFormattingOperation.
 */
public class ElementFormatting extends ElementFormattingOperation {

  public ElementFormatting() {
    this(null);
  }

  public ElementFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Element Formatting");
  }
}
