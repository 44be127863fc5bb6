package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import org.w3c.dom.Node;

/**
 * Merges two lists into one: the items of the second list are appended to the first list, which
 * stays (preserve first, the default), or the items of the first are put in front of the second,
 * which stays. The emptied list is removed, so the numbering continues over all items.
 */
public class ListMerging extends EditOperation {

  private Node firstList;
  private Node secondList;
  private boolean preserveFirst = true;
  private NodeMerging merging;

  public ListMerging() {
    this(null);
  }

  public ListMerging(XMLEditorKit editorKit) {
    super(editorKit, "List Merging");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (merging != null) {
      merging.setEditorKit(editorKit);
    }
  }

  public void setFirstList(Node firstList) {
    this.firstList = firstList;
  }

  public Node getFirstList() {
    return firstList;
  }

  public void setSecondList(Node secondList) {
    this.secondList = secondList;
  }

  public Node getSecondList() {
    return secondList;
  }

  public void setPreserveFirst(boolean preserveFirst) {
    this.preserveFirst = preserveFirst;
  }

  public boolean getPreserveFirst() {
    return preserveFirst;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || firstList == null || secondList == null || firstList == secondList
        || firstList.getParentNode() == null || secondList.getParentNode() == null) {
      return;
    }
    if (!getIgnoreReadOnly() && (editorKit.isRestrictedNode(firstList, true, RestrictionSet.NOT_EDITABLE)
        || editorKit.isRestrictedNode(secondList, true, RestrictionSet.NOT_EDITABLE))) {
      return;
    }
    // Blank text between the lists does not separate them.
    Node between = firstList.getNextSibling();
    while (between != null && between != secondList && between.getNodeType() == Node.TEXT_NODE
        && between.getNodeValue().trim().length() == 0) {
      Node next = between.getNextSibling();
      NodeDeletion deletion = new NodeDeletion(editorKit);
      deletion.setNode(between);
      deletion.setIgnoreReadOnly(true);
      deletion.setBoundaryContainerList(getBoundaryContainerList());
      deletion.performEditOperation();
      between = next;
    }
    if (merging == null) {
      merging = new NodeMerging(editorKit);
    }
    merging.setFirstNode(firstList);
    merging.setSecondNode(secondList);
    merging.setPreserveFirst(preserveFirst);
    merging.setIgnoreReadOnly(true);
    merging.setBoundaryContainerList(getBoundaryContainerList());
    merging.setUpdateList(getUpdateList());
    merging.performEditOperation();
  }
}
