/*
 * Base for triggers that hold the editor kit, the caret read from it at construction, and an
 * AutoCorrectToolkit built on the same kit. Subclasses supply enabling, hasListeners and
 * fireTrigger. When KeyTypedListener is registered as an ActionListener, it calls fireTrigger for
 * each typed command that starts with a character that is neither a letter nor a digit. It does
 * nothing while there are no listeners.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class Trigger {
  
  private XMLEditorKit editorKit;
  private Caret caret;
  private AutoCorrectToolkit autoCorrectToolkit;
  
  
  public Trigger(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
    // The caret is read once here, and getCaret returns this stored object.
    caret = editorKit.getCaret();
    autoCorrectToolkit = new AutoCorrectToolkit(editorKit);
  }
  
  public abstract void setEnabled(boolean newEnabled);
  
  public abstract boolean isEnabled();
  
  abstract void fireTrigger();
  
  abstract boolean hasListeners();

  XMLEditorKit getEditorKit() {
    return editorKit;
  }
  
  Caret getCaret() {
    return caret;
  }
  
  ViewCharSequence getViewCharSequence() {
    return editorKit.getComponent().getViewCharSequence();
  }
  
  ViewCharSequence getViewCharSequenceForPoint(BoundaryPoint p) {
    return getViewCharSequenceForBlock(new Block(p, editorKit));
  }
  
  ViewCharSequence getViewCharSequenceForBlock(Block aBlock) {
    return getViewCharSequence().viewSubSequence(aBlock);
  }
  
  AutoCorrectToolkit getAutoCorrectToolkit() {
    return autoCorrectToolkit;
  }
  
  class KeyTypedListener implements ActionListener {
    
    KeyTypedListener() {
    }
  
    /*
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      if(!hasListeners()) {
        return;
      }
      String actionCommand = e.getActionCommand();
      // An empty command is ignored. For example, "a" or "7" fires nothing, while " " or "." calls
      // fireTrigger.
      if(actionCommand.length() > 0) {
        if(!Character.isLetterOrDigit(actionCommand.charAt(0))) {
          fireTrigger();
        }
      }
    }
    
  }

}
