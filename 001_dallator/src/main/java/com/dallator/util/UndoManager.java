/*
 * Extends the Swing undo manager so that every call that changes its edit list (addEdit,
 * undoableEditHappened, undo, redo, discardAllEdits) first runs the superclass method and then
 * updateStates, which fires "canUndo" and "canRedo" property changes. UndoAction and RedoAction
 * subscribe to a given manager when constructed and switch their enabled state whenever those
 * properties change.
 */
package com.dallator.util;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * A Swing undo manager that reports its canUndo and canRedo states as bound properties, with
 * undo and redo actions that follow them.
 */
public class UndoManager extends javax.swing.undo.UndoManager {

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  /**
   * Cached states that give listeners their old values; both start false, which matches a manager
   * with no edits.
   */
  private boolean canUndo;
  private boolean canRedo;

  public UndoManager() {
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Returns the live canUndo() result rather than the cached field.
   */
  public boolean getCanUndo() {
    return canUndo();
  }

  public boolean getCanRedo() {
    return canRedo();
  }

  public synchronized boolean addEdit(UndoableEdit edit) {
    boolean added = super.addEdit(edit);
    updateStates();
    return added;
  }

  public void undoableEditHappened(UndoableEditEvent e) {
    // The superclass passes the edit on to addEdit, so updateStates may run twice; the second run
    // fires nothing.
    super.undoableEditHappened(e);
    updateStates();
  }

  public synchronized void undo() throws CannotUndoException {
    super.undo();
    updateStates();
  }

  public synchronized void redo() throws CannotRedoException {
    super.redo();
    updateStates();
  }

  public synchronized void discardAllEdits() {
    super.discardAllEdits();
    updateStates();
  }

  /**
   * Must run after the superclass call so that canUndo() and canRedo() see the new edit list.
   * PropertyChangeSupport skips equal values, so adding a second edit leaves canUndo true and
   * fires no event.
   */
  private void updateStates() {
    boolean oldUndo = canUndo;
    boolean oldRedo = canRedo;
    canUndo = canUndo();
    canRedo = canRedo();
    changeSupport.firePropertyChange("canUndo", oldUndo, canUndo);
    changeSupport.firePropertyChange("canRedo", oldRedo, canRedo);
  }

  private static int shortcutMask() {
    // Uses the Meta (Cmd) key when os.name starts with "mac", and Ctrl otherwise.
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac") ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
  }

  /**
   * Undoes the last edit; enabled while there is one. Accelerator: Ctrl+Z (Cmd+Z on Mac).
   */
  public static class UndoAction extends AbstractAction {

    private final UndoManager undoManager;

    public UndoAction(UndoManager undoManager) {
      super("Undo");
      this.undoManager = undoManager;
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask()));
      // Sets the initial state here, because the listener only hears of later changes.
      setEnabled(undoManager.getCanUndo());
      undoManager.addPropertyChangeListener(e -> {
        if ("canUndo".equals(e.getPropertyName())) {
          setEnabled(undoManager.getCanUndo());
        }
      });
    }

    public KeyStroke getAccelerator() {
      return (KeyStroke)getValue(Action.ACCELERATOR_KEY);
    }

    public void actionPerformed(ActionEvent e) {
      // actionPerformed can still be called while the action is disabled; this check keeps undo
      // from throwing CannotUndoException.
      if (undoManager.canUndo()) {
        undoManager.undo();
      }
    }
  }

  /**
   * Redoes the last undone edit; enabled while there is one. Accelerator: Ctrl+Y (Cmd+Y on
   * Mac).
   */
  public static class RedoAction extends AbstractAction {

    private final UndoManager undoManager;

    public RedoAction(UndoManager undoManager) {
      super("Redo");
      this.undoManager = undoManager;
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutMask()));
      setEnabled(undoManager.getCanRedo());
      undoManager.addPropertyChangeListener(e -> {
        if ("canRedo".equals(e.getPropertyName())) {
          setEnabled(undoManager.getCanRedo());
        }
      });
    }

    public KeyStroke getAccelerator() {
      return (KeyStroke)getValue(Action.ACCELERATOR_KEY);
    }

    public void actionPerformed(ActionEvent e) {
      // This guard keeps redo from throwing CannotRedoException when there is nothing to redo.
      if (undoManager.canRedo()) {
        undoManager.redo();
      }
    }
  }
}
