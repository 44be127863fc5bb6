package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

/**
 * A task on the document of an editor kit that subclasses implement in perform, for example an
 * insertion followed by a formatting of the inserted content. execute runs the task and logs what
 * fails; the description names the task (it becomes the presentation name of the undo step that
 * is open or opened next).
 */
public abstract class EditorKitOperation {

  private XMLEditorKit editorKit;
  private String description;

  public EditorKitOperation(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Sets the description of the task.
   */
  public void setDescription(String description) {
    this.description = description;
    UndoableEditManager undoManager = editorKit != null ? editorKit.getUndoableEditManager() : null;
    if (undoManager != null && description != null) {
      undoManager.setPresentationName(description);
    }
  }

  public String getDescription() {
    return description;
  }

  /**
   * Does the task.
   */
  public abstract void perform();

  /**
   * Does the task; a failure is written to the kit's log.
   */
  public void execute() {
    try {
      perform();
    }
    catch (RuntimeException e) {
      if (editorKit != null) {
        editorKit.getLog().throwable(e);
      }
      else {
        throw e;
      }
    }
  }
}
