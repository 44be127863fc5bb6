package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.Node;

/**
 * Unwraps a list into the list before it: when the list's previous sibling element is a list of
 * the same name, the items of the list are appended to it and the list goes (see ListMerging),
 * so the numbering runs on over both.
 */
public class ListItemUnwrapCommand extends EditOperation {

  private Node target;

  public ListItemUnwrapCommand(XMLEditorKit editorKit) {
    super(editorKit, "List Unwrap");
  }

  /**
   * Sets the (later) list to unwrap.
   */
  public void setTarget(Node target) {
    this.target = target;
  }

  @Override
  public void performEditOperation() {
    if (target == null || target.getParentNode() == null) {
      return;
    }
    Node previous = target.getPreviousSibling();
    while (previous != null && previous.getNodeType() != Node.ELEMENT_NODE) {
      previous = previous.getPreviousSibling();
    }
    if (previous == null || !previous.getNodeName().equals(target.getNodeName()) || !getListToolkit().isList(previous)) {
      return;
    }
    ListMerging merging = new ListMerging(getEditorKit());
    merging.setFirstList(previous);
    merging.setSecondList(target);
    merging.setPreserveFirst(true);
    merging.setIgnoreReadOnly(getIgnoreReadOnly());
    merging.setRecorder(getRecorder());
    merging.performEditOperation();
  }
}
