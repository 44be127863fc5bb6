/*
 * Specializes SourceView for XML tokenized by XMLTokenizer, and adds moving the caret to a
 * DomPosition.
 */
package com.dallator.edf.sourceview;

import com.dallator.util.dom.DomPosition;

import javax.swing.SwingUtilities;

public class XMLSourceView extends SourceView {

  /**
   * Creates a new XMLSourceView.
   */
  public XMLSourceView() {
    super(new XMLTokenizer());
    textArea.setSyntaxHighlighter( new SyntaxHighlighter() );
  }

  /**
   * Sets the caret at the given position.
   * @param position DomPosition
   */
  public void setCaretPosition( DomPosition position ) {
    if (position != null) {
      // The position is converted to a character offset in the current text. Focus is requested
      // through invokeLater so it runs after pending events.
      int offset = DomPosition.getOffset( textArea.getText(), position );
      textArea.setCaretPosition(offset);

      // request focus once pending events have been processed
      SwingUtilities.invokeLater(
        new Runnable(){
          public void run(){
            textArea.requestFocus();
          }
        }
      );
    }
  }

}
