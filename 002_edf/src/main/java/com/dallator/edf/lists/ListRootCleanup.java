package com.dallator.edf.lists;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * The list root cleanup merges similar lists that are adjacent to a given
 * list or position.
 */
public class ListRootCleanup extends EditOperation {

  private Node list;

  private BoundaryPoint position;

  private boolean preserveList;

  private XMLEditorKit editorKit;

  private ListToolkit listToolkit;

  private ListMerging listMerging;

  /** Creates and initializes a new instance of the ListRootCleanup class. */
  public ListRootCleanup(XMLEditorKit editorKit) {
    super(editorKit, "List Root Cleanup");
  }

  /**
   * Sets the list that is misconfigured and needs to be repaired. Specifying a
   * list reference resets the list position.
   * 
   * @param list
   *          The list for which a root repair transformation needs to be
   *          performed.
   */
  public void setList(Node list) {
    // List and position exclude each other; setting one clears the other.
    this.list = list;
    position = null;
  }

  /**
   * Returns the list reference.
   * 
   * @return The list reference that denotes the list for which a root repair
   *         operation will be executed.
   */
  public Node getList() {
    return list;
  }

  /**
   * Sets the list position. The cleanup will merge lists adjacent to the
   * position. Specifying a position resets the list reference.
   * 
   * @param position
   *          The position from which the adjacent lists should be merged.
   */
  public void setPosition(BoundaryPoint position) {
    this.position = position;
    list = null;
  }

  /**
   * Returns the list position.
   * 
   * @return The position from which the adjacent list merging will be
   *         performed.
   */
  public BoundaryPoint getPosition() {
    return position;
  }

  /**
   * Sets the preserveList property. This value determines if the first list or
   * second list should be preserved. This setting will be propagated to the
   * ListMerging instance.
   * 
   * @param preserveList
   *          The preserveFirst property for the ListMerging instance.
   */
  public void setPreserveList(boolean preserveList) {
    this.preserveList = preserveList;
  }

  /**
   * Returns the preserveList property value.
   * 
   * @return The value of the preserveList property that determines, if the
   *         first or second list is to be preserved.
   */
  public boolean getPreserveList() {
    return preserveList;
  }

  /** Sets the editor kit for this edit operation instance. */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (listMerging != null) {
      listMerging.setEditorKit(editorKit);
    }
  }

  /**
   * This method contains the repair algorithm.
   */
  @Override
  public void performEditOperation() {
    beginEdit();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();
      if (position != null) {
        // May be null when no list touches the position; mergeAdjacentLists then does nothing.
        Node adjacentList = findAdjacentList();
        mergeAdjacentLists(adjacentList);
      } else if (list != null) {
        mergeAdjacentLists(list);
      }
    } finally {
      endEdit();
    }
  }

  /**
   * Find a list that is adjacent to the position property.
   */
  private Node findAdjacentList() {
    Node rightList = position.getFirstNodeAfter();
    Node leftList = null;
    // When both nodes are lists, the node after the position wins over the node before it.
    if (listToolkit.isList(rightList)) {
      return rightList;
    }
    leftList = position.getFirstNodeBefore();
    if (listToolkit.isList(leftList)) {
      return leftList;
    }
    return null;
  }

  /**
   * Merges list in the neighborhood of a given list.
   */
  private void mergeAdjacentLists(Node list) {
    if (list != null) {
      ensureListMerging();
      listMerging.setBoundaryContainerList(getBoundaryContainerList());
      listMerging.setIgnoreReadOnly(getIgnoreReadOnly());
      // Both neighbours are looked up before any merge, so the second pass starts from the sibling
      // found in the original layout.
      Node neighbour = findSiblingList(list, true);
      Node invertedNeighbour = findSiblingList(list, false);
      if (isSimilarList(neighbour, list)) {
        listMerging.setFirstList(neighbour);
        listMerging.setSecondList(list);
        // preserveFirst is the inverse of preserveList here because the given list is the second
        // of the pair.
        listMerging.setPreserveFirst(!preserveList);
        listMerging.performEditOperation();
      }
      // Looking back from the opposite neighbour normally yields the given list or its merge
      // result, which is now the first of the pair. preserveFirst therefore takes preserveList
      // directly, so preserveList refers to the same side in both merges.
      neighbour = findSiblingList(invertedNeighbour, true);
      if (isSimilarList(neighbour, invertedNeighbour)) {
        listMerging.setFirstList(neighbour);
        listMerging.setSecondList(invertedNeighbour);
        listMerging.setPreserveFirst(preserveList);
        listMerging.performEditOperation();
      }
    }
  }

  private Node findSiblingList(Node referenceList, boolean reverse) {
    BlockLevelIterator blockIterator = editorKit.getBlockLevelIterator();
    Node neighbour = null;
    BoundaryContainer neighbourIterator = blockIterator.getSibling(referenceList, reverse);
    if (neighbourIterator != null) {
      // Only a sibling made of exactly one node counts, and that node must itself be a list.
      neighbour = neighbourIterator.getSingleNodeFragmentNode();
      if (listToolkit.isList(neighbour)) {
        return neighbour;
      }
    }
    return null;
  }

  private boolean isSimilarList(Node list1, Node list2) {
    // Similarity follows the operation's ignore-case setting.
    return DOMToolkit.isSimilarNode(
        list1,
        list2,
        isIgnoreCase());
  }

  /**
   * A helper method that is invoked at the beginning of an edit operation.
   * This initialization function can be used for all tasks that have to be
   * accomplished before performing the actual transformation.
   */
  private final void beginEdit() {
    // nothing to be done yet
  }

  /**
   * A helper method that is invoked at the end of an edit operation. A
   * transformation will always call this method, even if the transformation
   * failed.
   */
  private final void endEdit() {
    editorKit = null;
    listToolkit = null;
  }

  private final void ensureListMerging() {
    if (listMerging == null) {
      listMerging = new ListMerging(editorKit);
    }
  }

}
