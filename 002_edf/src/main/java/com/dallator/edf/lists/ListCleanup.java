package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.Node;

/**
 * Cleans up a list item after its content was moved away, for example when two blocks were
 * merged: a list item without content is removed, and so is a list that is left without items.
 */
public class ListCleanup extends EditOperation {

  private Node listItem;
  private NodeDeletion nodeDeletion;

  public ListCleanup() {
    this(null);
  }

  public ListCleanup(XMLEditorKit editorKit) {
    super(editorKit, "List Cleanup");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeDeletion != null) {
      nodeDeletion.setEditorKit(editorKit);
    }
  }

  public void setListItem(Node listItem) {
    this.listItem = listItem;
  }

  public Node getListItem() {
    return listItem;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || listItem == null || listItem.getParentNode() == null) {
      return;
    }
    ListToolkit listToolkit = editorKit.getListToolkit();
    Node list = listToolkit.isListItem(listItem) ? listItem.getParentNode() : null;
    if (!hasContent(listItem)) {
      delete(listItem);
      if (list != null && listToolkit.isList(list) && listToolkit.getListItemCount(list) == 0 && !hasContent(list)) {
        delete(list);
      }
    }
  }

  /**
   * Returns true if the node holds an element or non-blank text.
   */
  private static boolean hasContent(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
      if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
          && child.getNodeValue().trim().length() > 0) {
        return true;
      }
    }
    return false;
  }

  private void delete(Node node) {
    if (nodeDeletion == null) {
      nodeDeletion = new NodeDeletion(getEditorKit());
    }
    nodeDeletion.setNode(node);
    nodeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    nodeDeletion.setBoundaryContainerList(getBoundaryContainerList());
    nodeDeletion.setUpdateList(getUpdateList());
    nodeDeletion.performEditOperation();
  }
}
