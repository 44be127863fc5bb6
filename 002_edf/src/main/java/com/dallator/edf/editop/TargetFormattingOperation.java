package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;

/**
 * Base of the operations that apply one format to one target (a block, an element) given by the
 * subclass. Subclasses do the work in apply, which performEditOperation runs.
 */
public abstract class TargetFormattingOperation extends AbstractFormatting {

  public TargetFormattingOperation() {
    this(null, null);
  }

  public TargetFormattingOperation(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  /**
   * Applies the format to the target.
   */
  public abstract void apply();

  /**
   * Applies the format to the target; the same as apply.
   */
  public void performEditOperation() {
    apply();
  }
}
