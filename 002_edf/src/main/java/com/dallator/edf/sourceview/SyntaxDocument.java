package com.dallator.edf.sourceview;

import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The document of the source view: plain text that knows its tokens. The token marker splits the
 * text into tokens; the syntax styles give each token type its colour. The tokens are marked again
 * after each change, the first time they are asked for.
 */
public class SyntaxDocument extends PlainDocument {

  private TokenMarker tokenMarker;
  private SyntaxStyle[] styles;
  private List<int[]> tokens;

  public SyntaxDocument() {
    super();
  }

  public TokenMarker getTokenMarker() {
    return tokenMarker;
  }

  public void setTokenMarker(TokenMarker tokenMarker) {
    this.tokenMarker = tokenMarker;
    tokens = null;
  }

  public SyntaxStyle[] getStyles() {
    return styles;
  }

  public void setStyles(SyntaxStyle[] styles) {
    this.styles = styles;
  }

  /**
   * Returns the tokens of the whole text, as triples of start offset, length and token type in
   * text order, or null without a token marker.
   */
  public synchronized List<int[]> getTokens() {
    if (tokens == null && tokenMarker != null) {
      try {
        tokens = tokenMarker.markText(getText(0, getLength()));
      } catch (BadLocationException exc) {
        return null;
      }
    }
    return tokens;
  }

  /**
   * Returns the style of a token type, or null for plain text.
   */
  public SyntaxStyle getStyle(int tokenType) {
    if (styles != null && tokenType >= 0 && tokenType < styles.length) {
      return styles[tokenType];
    }
    return null;
  }

  protected void fireInsertUpdate(DocumentEvent event) {
    invalidateTokens();
    super.fireInsertUpdate(event);
  }

  protected void fireRemoveUpdate(DocumentEvent event) {
    invalidateTokens();
    super.fireRemoveUpdate(event);
  }

  private synchronized void invalidateTokens() {
    tokens = null;
  }
}
