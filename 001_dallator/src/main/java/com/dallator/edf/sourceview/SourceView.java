/*
 * Combines a syntax-highlighted SourceTextArea with an initially hidden FindPanel docked below it,
 * an undo manager and a change flag. Every document edit feeds the undo manager and sets changed.
 * init loads text and then discards the undo history and clears the flag, and release empties the
 * view the same way. Keyboard shortcuts on the text area show or hide the find bar and trigger
 * undo and redo. Color and font accessors act on the text area's content component instead of on
 * this panel.
 */
package com.dallator.edf.sourceview;

import com.dallator.util.UndoManager;
import com.dallator.util.TextSearch;
import com.dallator.util.textdraw.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SourceView extends JPanel {

  /**
   * The property for editable
   */
  public static final String EDITABLE_PROPERTY = "editable";

  /**
   * True between a successful init and the next release; init with a null source leaves it false.
   */
  private boolean initialized;
  private Map iconPool;

  // Visuals
  SourceTextArea textArea;
  private FindPanel findPanel;
  private UndoManager undoManager;
  private UndoManager.UndoAction undoAction;
  private UndoManager.RedoAction redoAction;

  // flag if something has changed.
  private boolean changed;

  /**
   * Creates a new SourceView.
   * @param tokenMarker Token marker to use for the source
   */
  public SourceView(SourceModel tokenMarker) {
    super(new BorderLayout());

    JPanel textAreaPanel = new JPanel();
    textAreaPanel.setLayout(new BorderLayout());
    add(textAreaPanel, BorderLayout.CENTER);

    // Initialize undo manager
    undoManager = new UndoManager();
    undoAction = new UndoManager.UndoAction(undoManager);
    redoAction = new UndoManager.RedoAction(undoManager);

    // Initialize text area
    textArea = new SourceTextArea(tokenMarker);
    textArea.setSyntaxHighlighter( new SyntaxHighlighter() );
    textArea.setVisible(true);
    textArea.setEditable(true);
    textArea.addKeyListener( new KeyShortcutListener() );

    // Attach listeners
    textArea.getDocument().addUndoableEditListener(undoManager);
    textArea.getDocument().addDocumentListener( new ModificationTracker() );
    textAreaPanel.add(textArea, BorderLayout.CENTER);

    findPanel = new FindPanel();
    // The find bar starts hidden and KeyShortcutListener shows it on Ctrl+F. It receives the text
    // area here because opening it reads the caret.
    findPanel.setVisible(false);
    textAreaPanel.add(findPanel, BorderLayout.SOUTH);

    findPanel.setTextArea(textArea);
  }

  /**
   * Initializes this SourceView.
   * @param source Source code text to display
   */
  public void init(String source) {
    // Reloading a view first releases it. Since release clears initialized, the following check
    // depends only on the source, so a null source leaves the view empty and released.
    if (isInitialized()) {
      release();
    }
    if (!isInitialized() && source != null) {
      textArea.setText( TextSearch.prepareText(source, TextSearch.DEFAULT_MODE) );
      textArea.setCaretPosition(0);
      textArea.setVisible(true);
      // Discarding edits and clearing changed must come after setText. setText fires document
      // events that the undo manager records and that ModificationTracker turns into changed =
      // true.
      undoManager.discardAllEdits();
      changed = false;
      initialized = true;
    }
  }

  /**
   * Releases this source view.
   */
  public void release() {
    if (isInitialized()) {
      undoManager.discardAllEdits();
      textArea.setVisible(false);
      textArea.setText("");
      // As in init, the flag is cleared after emptying the text, because setText("") fires
      // document events that set it.
      changed = false;
      initialized = false;
    }
  }
  
  /**
   * is initialized property
   * @return The property initialized.
   */
  public final boolean isInitialized() {
    return initialized;
  }

  /**
   * Adds a caret listener.
   * @param listener a reference to the caret listener.
   */
  public void addCaretListener(CaretListener listener) {
    textArea.addCaretListener(listener);
  }

  /**
   * Removes a caret listener.
   * @param listener a reference to the caret listener.
   */
  public void removeCaretListener(CaretListener listener) {
    textArea.removeCaretListener(listener);
  }

  /**
   * Sets the caret position.
   * @param position offset to the caret position
   */
  public void setCaretPosition(int position) {
    textArea.setCaretPosition(position);
  }

  /**
   * Gets the caret position.
   * @return the caret position.
   */
  public int getCaretPosition() {
    return textArea.getCaretPosition();
  }

  public int getCaretRow() {
    return textArea.getCaretLine();
  }

  public int getCaretColumn() {
    // The column is the caret offset minus the start offset of its line, counting from zero; a
    // caret at offset 47 on a line starting at 40 gives column 7.
    return textArea.getCaretPosition() - textArea.getLineStartOffset( textArea.getCaretLine() );
  }

  /**
   * gets the text area
   * @return the text area
   */
  public SourceTextArea getTextArea(){
    return textArea;
  }
  
  /**
   * Sets the editable attribute.
   * @param b editable
   */
  public void setEditable(boolean b) {
    textArea.setEditable(b);
  }

  /**
   * Returns true if editable.
   * @return true if editable
   */
  public boolean isEditable() {
    return textArea.isEditable();
  }

  /**
   * Gets the source text.
   * @return source text
   */
  public String getText() {
    return textArea.getText();
  }
  
  /**
   * Gets the findPanel
   * @return the findPanel
   */
  public FindPanel getFindPanel() {
    return findPanel;
  }

  
  /**
   * Colors and fonts apply to the content component, not to this panel. The textArea null check
   * matters because the JPanel constructor can call these overrides before the field is assigned;
   * the getters then return null.
   */
  public void setForeground( Color color ) {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        contentComponent.setForeground(color);
      }
    }
  }

  public Color getForeground() {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        return contentComponent.getForeground();
      }
    }
    return null;
  }

  public void setBackground( Color color ) {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        contentComponent.setBackground(color);
      }
    }
  }

  public Color getBackground() {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        return contentComponent.getBackground();
      }
    }
    return null;
  }

  public void setFont( Font font ) {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        contentComponent.setFont(font);
      }
    }
  }

  public Font getFont() {
    if (textArea != null) {
      SourceComponent contentComponent = textArea.getContentComponent();
      if (contentComponent != null) {
        return contentComponent.getFont();
      }
    }
    return null;
  }

  /**
   * Sets this SourceView's icon pool.
   * @param iconPool the new Icon pool.
   */
  public void setIconPool( Map iconPool ) {
    // Only a different reference triggers an update. Failures while applying icons are printed, so
    // the property change still fires with the old and new pools.
    if (iconPool != this.iconPool ) {
      Map oldValue = this.iconPool;
      this.iconPool = iconPool;

      try {
        findPanel.setIconPool(this.iconPool);
      } catch ( Throwable th ) {
        th.printStackTrace();
      }

      firePropertyChange("iconPool", oldValue, this.iconPool);
    }
  }

  /**
   * Gets the icon pool.
   * @return icon pool
   */
  public Map getIconPool() {
    return iconPool;
  }

  /**
   * Marks this source view as unchanged.
   */
  public void markAsUnchanged() {
    changed = false;
  }

  /**
   * Returns true if this source view has changed.
   * @return true if changed
   */
  public boolean hasChanged() {
    return changed;
  }

  /*
   * KeyListener instance ties keystrokes to actions.
   */
  private class KeyShortcutListener implements KeyListener {

    /**
     * Creates a new KeyShortcutListener.
     */
    public KeyShortcutListener() {}

    public void keyPressed( KeyEvent event ) {
      // The modifier test only requires Ctrl to be among the pressed modifiers, so Ctrl+Shift+F
      // also opens the find bar.
      if ( event.getKeyCode() == KeyEvent.VK_F &&
          (event.getModifiers() & KeyEvent.CTRL_MASK) != 0 ) {
        findPanel.setVisible(true);
        // Consuming the event keeps the text area from also acting on the keystroke.
        event.consume();
      } else if ( event.getKeyCode() == KeyEvent.VK_ESCAPE ) {
        findPanel.setVisible(false);
        event.consume();
      } else {
        // Other keys are converted to a KeyStroke and compared with the accelerators of the undo
        // and redo actions, so the shortcuts follow whatever those actions declare.
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
        if (keyStroke != null) {
          if ( keyStroke.equals( undoAction.getAccelerator() ) ) {
            undoAction.actionPerformed( GuiUtils.createActionEvent(this, null) );
            event.consume();
          } else if ( keyStroke.equals( redoAction.getAccelerator() ) ) {
            redoAction.actionPerformed( GuiUtils.createActionEvent(this, null) );
            event.consume();
          }
        }
      }
    }

    public void keyReleased( KeyEvent evt ) {}
    public void keyTyped( KeyEvent evt ) {}
  }

  /*
   * Tracks changes to the Document model.
   */
  private class ModificationTracker implements DocumentListener {

    /**
     * Creates a new ModificationTracker.
     */
    public ModificationTracker() {}

    public void changedUpdate( DocumentEvent event ) {
      // Any document event marks the view changed; only init, release and markAsUnchanged clear
      // the flag.
      changed = true;
    }

    public void insertUpdate( DocumentEvent event ) {
      changed = true;
    }

    public void removeUpdate( DocumentEvent event ) {
      changed = true;
    }
  }
}
