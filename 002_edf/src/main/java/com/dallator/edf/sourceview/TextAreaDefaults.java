package com.dallator.edf.sourceview;

import java.awt.Color;

/**
 * The settings a source text area starts with. Subclasses such as <code>XMLDefaults</code> fill
 * the fields in their constructor; {@link #configure(JEditTextArea)} applies them.
 */
public class TextAreaDefaults implements SourceModel {

  public DefaultInputHandler inputHandler;
  public SyntaxDocument document;
  public boolean editable;

  public boolean caretVisible;
  public boolean caretBlinks;
  public boolean blockCaret;

  /**
   * The preferred size in characters; zero leaves the size to the layout.
   */
  public int cols;
  public int rows;

  /**
   * The syntax styles, indexed by token type.
   */
  public SyntaxStyle[] styles;
  public Color caretColor;
  public Color selectionColor;
  public Color lineHighlightColor;
  public boolean lineHighlight;
  public Color bracketHighlightColor;
  public boolean bracketHighlight;

  public TextAreaDefaults() {
    super();
  }

  public void configure(JEditTextArea textArea) {
    SyntaxDocument syntaxDocument = (document != null) ? document : new SyntaxDocument();
    syntaxDocument.setStyles(styles);
    textArea.setDocument(syntaxDocument);
    if (inputHandler != null) {
      inputHandler.install(textArea.getContentComponent());
    }
    textArea.setEditable(editable);
    textArea.setCaretSettings(caretVisible, caretBlinks, blockCaret, caretColor);
    textArea.setSelectionColor(selectionColor);
    textArea.setLineHighlight(lineHighlight ? lineHighlightColor : null);
    textArea.setBracketHighlight(bracketHighlight ? bracketHighlightColor : null);
    textArea.setPreferredCharacterSize(cols, rows);
  }
}
