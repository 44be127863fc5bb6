package com.dallator.edf.sourceview;

/**
 * The text area of the source view: a {@link JEditTextArea} set up by a {@link SourceModel} and
 * painted in syntax colours by a {@link SyntaxHighlighter} with the tokens of a
 * {@link TokenMarker}.
 */
public class SourceTextArea extends JEditTextArea {

  private SyntaxHighlighter syntaxHighlighter;

  /**
   * Creates a new SourceTextArea.
   * @param model the model that gives the text area its document and look
   */
  public SourceTextArea(SourceModel model) {
    super();
    if (model != null) {
      model.configure(this);
    }
  }

  /**
   * Sets the highlighter that paints the text; the document stays the same.
   */
  public void setSyntaxHighlighter(SyntaxHighlighter syntaxHighlighter) {
    this.syntaxHighlighter = syntaxHighlighter;
    SourceComponent component = getContentComponent();
    SyntaxDocument document = getDocument();
    int caret = component.getCaretPosition();
    component.setEditorKit(syntaxHighlighter != null ? syntaxHighlighter : new SyntaxHighlighter());
    component.setDocument(document);
    component.setCaretPosition(Math.min(caret, document.getLength()));
  }

  public SyntaxHighlighter getSyntaxHighlighter() {
    return syntaxHighlighter;
  }

  /**
   * Sets the token marker that splits the text into tokens, and repaints.
   */
  public void setTokenMarker(TokenMarker tokenMarker) {
    getDocument().setTokenMarker(tokenMarker);
    getContentComponent().repaint();
  }

  public TokenMarker getTokenMarker() {
    return getDocument().getTokenMarker();
  }
}
