package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;

import java.util.Collection;

/**
 * Gives each element of a collection the format that follows its own current format, as the
 * format iterator tells (for example a larger indent); see ElementFormattingOperation. The
 * elements are nodes or ranges that select them; a block or a fragment of text stands for its
 * block element.
 */
public class ElementIterationFormatting extends ElementFormattingOperation {

  public ElementIterationFormatting() {
    this(null);
  }

  public ElementIterationFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Element Iteration Formatting");
  }

  /**
   * Sets the elements to format.
   */
  public void setElementCollection(Collection elements) {
    setElementList(elements != null ? new DefaultElementList(elements, null) : null);
  }
}
