/*
 * Watches editor actions through an ActionObserver and fires a WordFinishedEvent when a word has
 * just ended. A word ends on typed text whose last character is not a letter or digit, a tab, the
 * return key, or a move to the next or previous table cell. performed sets state and typedText,
 * calls analyzeAndTrigger, then resets state to none. filter stores the caret dot whenever it sees
 * a table-cell move, and the table-cell analysis uses that stored dot. setEnabled adds or removes
 * the observer on the editor kit, and the constructor turns it on.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.text.BreakIterator;

import org.w3c.dom.Node;

public class WordFinishedTrigger extends AbstractTrigger {
  
  /**
   * state is assigned only inside performed and is reset to STATE_NONE at its end. So a call to
   * analyzeAndTrigger from outside falls to the default case and does nothing.
   */
  private static final short STATE_NONE = 0;
  private static final short STATE_KEY_TYPED = 1;
  private static final short STATE_RETURN_KEY = 2;
  private static final short STATE_EDIT = 3;
  private static final short STATE_TABLE_CELL = 4;
  
  private boolean enabled = false;
  
  private BreakIterator wordBreaker;
  
  private EditorKitActionObserver actionObserver = null;
  
  private short state = STATE_NONE;
  /**
   * Holds the last typed action command, or four spaces for a tab. It is null after the return
   * key.
   */
  private String typedText = null;
  
  /**
   * Caret dot stored by filter for table-cell moves, and null for other actions.
   */
  private BoundaryPoint tableNavigationDot = null;
  
  
  public WordFinishedTrigger(XMLEditorKit editorKit) {
    super(editorKit);
    setEnabled(true);
  }
  
  /*
   * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#setEnabled(boolean)
   */
  public void setEnabled(boolean newEnabled) {
    // Setting the same value again does nothing, so the observer is never added twice or removed
    // when it is absent.
    if(newEnabled != enabled) {
      enabled = newEnabled;
      if(enabled) {
        actionObserver = new EditorKitActionObserver();
        getEditorKit().addActionObserver(actionObserver);
      } else {
        getEditorKit().removeActionObserver(actionObserver);
        actionObserver = null;
      }
    }
  }

  /*
   * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#isEnabled()
   */
  public boolean isEnabled() {
    return enabled;
  }

  /*
   * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#analyzeAndTrigger()
   */
  public void analyzeAndTrigger() {
    switch(state) {
    case STATE_KEY_TYPED:
    case STATE_RETURN_KEY:
    case STATE_EDIT:
      if(getCaret().getDotElement() != null) {
        analyzeBlock(getCaret().getDotBlock());
      }
      break;
    case STATE_TABLE_CELL:
      analyzeTableCell(tableNavigationDot);
      break;
    default:
      break;
    }
  }
  
  /**
   * Works on the whole view sequence rather than one block. If no word lies at the dot's index, it
   * steps back to the previous word. The same span is passed as both the word and the trigger
   * span.
   */
  private void analyzeTableCell(BoundaryPoint cp) {
    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    Node cell = null;
    if(cp != null) {
      cell = tableToolkit.getCell(cp, TableToolkit.DEPTH_EDIT_ROOT); 
    }
    if(cell != null) {
      AbstractViewCharSequence vcs = (AbstractViewCharSequence) getViewCharSequence();
      int caretIdx = vcs.getFirstIndexForBoundaryPoint(cp);
      Span s = StringToolkit.getCurrentWord(vcs, caretIdx, getWordBreaker());
      if(s == null) {
        caretIdx = StringToolkit.getPreviousWord(vcs, caretIdx, getWordBreaker());
        s = StringToolkit.getCurrentWord(vcs, caretIdx, getWordBreaker());
      }
      if(s != null) {
        BoundaryPoint sStart = vcs.getBoundaryPointBefore(s.index);
        fireWordFinished(sStart, s);
      }
    }
  }
  
  private void analyzeBlock(Block block) {
    if(block != null) {
      BoundaryPoint caretPoint = getCaret().getDot();
      // Typed text is analysed in the caret's block, up to the caret. The return key, with no
      // typed text, analyses the block before the caret's block, up to that block's end.
      if(typedText != null && typedText.length() > 0) {
        analyzeBlockBeforePoint(block, caretPoint, false);
      } else if(state == STATE_RETURN_KEY){
        Block previousBlock = block.getPreviousBlock();
        if(previousBlock != null) {
          analyzeBlockBeforePoint(previousBlock, previousBlock.getEndBoundaryPoint(), true);
        }
      }
    }
  }
  
  /**
   * Indices here are local to the block sequence. Example: block "a teh " with the caret after the
   * space gives pointIdx 6 and typed " " of length 1, so calcIdx is 6-1-1=4, inside "teh" (2..4).
   * For the return key, calcIdx is simply the block's last character.
   */
  private void analyzeBlockBeforePoint(Block block, BoundaryPoint endPoint, boolean handleReturnKeyState) {
    ViewCharSequence vcs = getViewCharSequenceForBlock(block);
    int blockStartIndex = getSequenceOffset(vcs);
    int pointIdx = vcs.getFirstIndexForBoundaryPoint(endPoint);
    int calcIdx = pointIdx;
    calcIdx--;
    if(!handleReturnKeyState) {
      calcIdx = calcIdx - typedText.length();
    }
    Span s = StringToolkit.getCurrentWord(vcs, calcIdx, getWordBreaker());
    if(s != null) {
      Span realSpan = s;
      if(!handleReturnKeyState) {
        // realSpan starts at the word start in full-sequence indices and runs up to the caret.
        // With s.index 2, pointIdx 6 and blockStartIndex 100, it becomes index 102, count 4,
        // covering "teh ".
        realSpan = new Span(s.index+blockStartIndex, pointIdx-s.index); 
      }
      // This shifts s in place to full-sequence indices. On the return-key path realSpan is the
      // same object, so it is shifted too.
      s.index += blockStartIndex;
      // Subtracts the block offset again because the block sequence maps only local indices to
      // boundary points.
      BoundaryPoint sStart = vcs.getBoundaryPointAfter(s.index - blockStartIndex);
      fireWordFinished(sStart, s, realSpan);
    }
  }
  
  private void fireWordFinished(BoundaryPoint start, Span s) {
    fireWordFinished(start, s, s);
  }

  private void fireWordFinished(BoundaryPoint start, Span s, Span realSpan) {
    WordFinishedEvent e = new WordFinishedEvent(getEditorKit(), start, s, realSpan);
    Caret caret = getCaret();
    // The caret dot and selection are read now, after the action that caused the event has run.
    e.setInitialCaretDot(caret.getDot());
    e.setInitialSelection(caret.getSelectionList());
    fireEvent(e);
  }
  
  private BreakIterator getWordBreaker() {
    if(wordBreaker == null) {
      wordBreaker = BreakIteratorFactory.getWordInstance();
    }
    return wordBreaker;
  }
  
  /**
   * The block's offset in the full sequence is the full-sequence index of the point before the
   * block's local index 0.
   */
  private int getSequenceOffset(ViewCharSequence vcs) {
    return getViewCharSequence().getFirstIndexForBoundaryPoint(vcs.getBoundaryPointBefore(0));
  }
  
  
  private class EditorKitActionObserver implements ActionObserver {
    /*
     * @see com.dallator.edf.action.ActionObserver#performed(com.dallator.edf.action.ActionPerformedEvent)
     */
    public void performed(ActionPerformedEvent actionPerformedEvent) {
      // With no listeners, the action is not inspected at all and state stays STATE_NONE.
      if(!hasRegisteredListener()) {
        return;
      }
      XMLAction action = actionPerformedEvent.getAction();
      if((action instanceof InlineToolkit.DefaultKeyTypedAction) || (action instanceof InlineToolkit.InsertTabAction)) {
        state = STATE_KEY_TYPED;
        ActionEvent e = actionPerformedEvent.getActionEvent();
        if(e != null && hasRegisteredListener()) {
          typedText = e.getActionCommand();
          if(action instanceof InlineToolkit.InsertTabAction) {
            // A tab is stored as four spaces, so the block analysis steps back four characters
            // before the caret, and the last character counts as a word end.
            typedText = "    ";
          }
          // Fires only when the last typed character ends a word. For example, "." or " " fires,
          // while "a" does not.
          if(typedText.length() > 0 && !Character.isLetterOrDigit(typedText.charAt(typedText.length()-1))) {
            analyzeAndTrigger();
          }
        }
      } else if(action instanceof XMLEditorKit.ReturnKeyAction) {
        state = STATE_RETURN_KEY;
        typedText = null;
        analyzeAndTrigger();
      } else if(action instanceof XMLEditorKit.MoveNextTableCellAction || action instanceof XMLEditorKit.MovePreviousTableCellAction) {
        state = STATE_TABLE_CELL;
        analyzeAndTrigger();
      }
      // Reset after every action, so state never carries over into the next action.
      state = STATE_NONE;
    }
    /*
     * @see com.dallator.edf.action.ActionObserver#filter(com.dallator.edf.XMLAction, java.awt.event.ActionEvent)
     */
    public boolean filter(XMLAction action, ActionEvent e) {
      // Always returns false. The stored dot is kept only while listeners exist.
      if(hasRegisteredListener()) {
        if(action instanceof XMLEditorKit.MoveNextTableCellAction || action instanceof XMLEditorKit.MovePreviousTableCellAction) {
          tableNavigationDot = getCaret().getDot();
        } else {
          tableNavigationDot = null;
        }
      }
      return false;
    }
  }
  
}
