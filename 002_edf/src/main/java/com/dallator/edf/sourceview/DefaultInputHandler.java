package com.dallator.edf.sourceview;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * The key bindings of the source text area, on top of the standard text editing keys: Return
 * starts the new line with the indentation of the line it breaks, and Home goes to the first
 * non-blank character of the line, or to the line start when the caret is already there.
 */
public class DefaultInputHandler {

  private final Map<KeyStroke, Action> bindings = new LinkedHashMap<KeyStroke, Action>();

  public DefaultInputHandler() {
  }

  /**
   * Adds the default key bindings.
   */
  public void addDefaultKeyBindings() {
    addKeyBinding(KeyStroke.getKeyStroke("ENTER"), new IndentingNewLineAction());
    addKeyBinding(KeyStroke.getKeyStroke("HOME"), new SmartHomeAction(false));
    addKeyBinding(KeyStroke.getKeyStroke("shift HOME"), new SmartHomeAction(true));
  }

  /**
   * Binds an action to a key stroke, replacing an earlier binding of the same key stroke.
   */
  public void addKeyBinding(KeyStroke keyStroke, Action action) {
    bindings.put(keyStroke, action);
  }

  /**
   * Installs the bindings on a text component.
   */
  public void install(JTextComponent component) {
    InputMap inputMap = component.getInputMap(JComponent.WHEN_FOCUSED);
    for (Map.Entry<KeyStroke, Action> entry : bindings.entrySet()) {
      Object key = entry.getValue().getValue(Action.NAME);
      inputMap.put(entry.getKey(), key);
      component.getActionMap().put(key, entry.getValue());
    }
  }

  private static Element getLine(JTextComponent component, int offset) {
    Element root = component.getDocument().getDefaultRootElement();
    return root.getElement(root.getElementIndex(offset));
  }

  /**
   * Inserts a line separator followed by the leading blanks of the current line.
   */
  static class IndentingNewLineAction extends AbstractAction {

    IndentingNewLineAction() {
      super("source-indenting-new-line");
    }

    public void actionPerformed(ActionEvent event) {
      JTextComponent component = (JTextComponent) event.getSource();
      if (!component.isEditable()) {
        return;
      }
      Document document = component.getDocument();
      try {
        Element line = getLine(component, component.getSelectionStart());
        int start = line.getStartOffset();
        String text = document.getText(start, line.getEndOffset() - start);
        int blanks = 0;
        while (blanks < text.length() && (text.charAt(blanks) == ' ' || text.charAt(blanks) == '\t')) {
          blanks++;
        }
        // The indentation is limited to the part of the line before the caret.
        blanks = Math.min(blanks, component.getSelectionStart() - start);
        component.replaceSelection("\n" + text.substring(0, blanks));
      } catch (BadLocationException exc) {
        component.replaceSelection("\n");
      }
    }
  }

  /**
   * Moves the caret to the first non-blank character of its line, or to the line start.
   */
  static class SmartHomeAction extends AbstractAction {

    private final boolean select;

    SmartHomeAction(boolean select) {
      super(select ? "source-smart-home-select" : "source-smart-home");
      this.select = select;
    }

    public void actionPerformed(ActionEvent event) {
      JTextComponent component = (JTextComponent) event.getSource();
      int caret = component.getCaretPosition();
      Element line = getLine(component, caret);
      int start = line.getStartOffset();
      int target = start;
      try {
        String text = component.getDocument().getText(start, line.getEndOffset() - start);
        int blanks = 0;
        while (blanks < text.length() && (text.charAt(blanks) == ' ' || text.charAt(blanks) == '\t')) {
          blanks++;
        }
        if (caret != start + blanks) {
          target = start + blanks;
        }
      } catch (BadLocationException exc) {
        target = start;
      }
      if (select) {
        component.moveCaretPosition(target);
      } else {
        component.setCaretPosition(target);
      }
    }
  }
}
