/*
 * Inserts DOM nodes or text into the editor through an ElementEdit in insert mode. init creates
 * the edit and release drops it, so insertions work only in between. Each insert sets the content
 * and cursor name and then executes, and failures are printed.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementEdit;

import java.awt.event.KeyEvent;

import org.w3c.dom.Node;

public class InsertionAction extends DefaultXMLAction {

  private ElementEdit insertionOperation;



  public InsertionAction (String name,
                          boolean canUndo,
                          XMLEditorKit kit,
                          String actionCommandKey) {
    super(name, canUndo, kit, actionCommandKey, KeyEvent.VK_RIGHT);

  }

  protected ElementEdit getInsertionOperation() {
    return insertionOperation;
  }


  protected void init() {
    super.init();
    // Every init builds a new edit bound to the current editor kit.
    insertionOperation = new ElementEdit(getEditorKit());
    insertionOperation.setInsertMode(true);
  }

  protected void release() {
    insertionOperation = null;
    super.release();
  }


  public void insertNode(Node node) {
    // Uses "Insertion" as the default cursor name.
    insertNode(node, "Insertion");
  }
  
  public void insertNode(Node node, String cursorName) {
    insertNode(node, 0, cursorName);
  }

  /**
   * Nothing runs without an editor kit, and the elementType argument is not passed to the edit.
   */
  public void insertNode(Node node, int elementType, String cursorName) {
    if (getEditorKit() != null) {
  
      try {
        insertionOperation.setNode(node);
        insertionOperation.setCursorName(cursorName);
        insertionOperation.execute();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }



  public void insertString(String value) {
    insertString(value, "Insertion");
  }
  public void insertString(String value, String cursorName) {
    if (getEditorKit() != null) {
  
      try {
        // The same edit is reused, and each call sets its text and cursor name before executing.
        insertionOperation.setText(value);
        insertionOperation.setCursorName(cursorName);
        insertionOperation.execute();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

}
