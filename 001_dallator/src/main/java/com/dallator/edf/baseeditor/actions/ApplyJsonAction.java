package com.dallator.edf.baseeditor.actions;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.operations.SetAttributesOperation;
import com.dallator.edf.editop.EditOperation;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sets the attributes of a JSON object (name to value; null removes) on one element, as one edit.
 */
public class ApplyJsonAction extends EditOperation {

  private Node targetNode;
  private JSONObject json;

  public ApplyJsonAction(XMLEditorKit editorKit) {
    super(editorKit, "Set Attributes"); //$NON-NLS-1$
  }

  public void setTargetNode(Node targetNode) {
    this.targetNode = targetNode;
  }

  public void setJson(JSONObject json) {
    this.json = json;
  }

  @Override
  public void performEditOperation() {
    if (targetNode != null && targetNode.getNodeType() == Node.ELEMENT_NODE && json != null) {
      SetAttributesOperation.applyAttributes((Element) targetNode, json);
    }
  }
}
