package com.dallator.edf.sourceview;

/**
 * The model of a source text area: the document, the key bindings and the look that a text area
 * takes on when it is created with this model.
 *
 * @see TextAreaDefaults
 */
public interface SourceModel {

  /**
   * Gives the text area its document, input handler, syntax styles, colours and caret settings.
   * @param textArea the text area to set up
   */
  public void configure(JEditTextArea textArea);

}
