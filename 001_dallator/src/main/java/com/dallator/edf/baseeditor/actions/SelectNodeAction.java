package com.dallator.edf.baseeditor.actions;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;

import org.w3c.dom.Node;

/**
 * Selects a node (such as an ancestor of the caret found by name) in the editor.
 */
public class SelectNodeAction {

  private final XMLEditorKit editorKit;
  private Node selectedNode;

  public SelectNodeAction(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public void setSelectedNode(Node selectedNode) {
    this.selectedNode = selectedNode;
  }

  /**
   * Selects the node; without a node the selection stays as it is.
   */
  public void perform() {
    Caret caret = editorKit.getCaret();
    if (caret != null && selectedNode != null) {
      caret.selectNode(selectedNode);
    }
  }
}
