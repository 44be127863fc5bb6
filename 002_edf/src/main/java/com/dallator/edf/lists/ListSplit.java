package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * The ListSplit operation splits a list at the list item that denotes a given
 * position into two separate lists.
 */
public class ListSplit extends AbstractSplit {

  /**
   * Configures if the <tt>start</tt> attribute should be set on the
   * second resulting list. The default value is <code>false</code>.
   */
  public static final boolean ADJUST_LIST_LEVEL_DEFAULT_VALUE = false;

  private boolean adjustListLevel = ADJUST_LIST_LEVEL_DEFAULT_VALUE;

  private Node firstList;

  private Node secondList;

  private boolean performed;

  private ListToolkit listToolkit;

  private NodeSplit nodeSplit;

  /**
   * Creates and initializes a new instance of the <code>ListSplit</code>
   * class.
   */
  public ListSplit() {
    this(null);
  }

  /** Creates and initializes a new instance of the ListSplit class */
  public ListSplit(XMLEditorKit editorKit) {
    super(editorKit, "List Split");
  }

  /**
   * Configures if the <tt>start</tt> attribute should be set on the
   * second resulting list. The default value is <code>false</code>.
   * 
   * @param adjustListLevel
   *          If this flag is set to <code>true</code> the <tt>start</tt>
   *          attribute of the second list will be set to the number of list
   *          items of the first list.
   */
  public void setAdjustListLevel(boolean adjustListLevel) {
    this.adjustListLevel = adjustListLevel;
  }

  /**
   * Returns if the level of the list should be adjusted by setting the
   * <tt>start</tt> attribute.
   * 
   * @return If this flag is set to <code>true</code> the <tt>start</tt>
   *          attribute of the second list will be set to the number of list
   *          items of the first list.
   */
  public boolean getAdjustListLevel() {
    return adjustListLevel;
  }

  public Node getFirstList() {
    return firstList;
  }

  public Node getSecondList() {
    return secondList;
  }

  /**
   * The method is not supported in this operation.
   * 
   * @exception UnsupportedOperationException
   *              This method is not supported.
   */
  @Override
  public BoundaryPoint getSplitBoundary() {
    // Always throws; callers read the results through getFirstList and getSecondList.
    throw new UnsupportedOperationException("Method not implemented.");
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Propagates the editor kit to the underlying edit operations.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
  }

  /**
   * Splits the list at a given split position. This operation will not perform
   * merging transformations between the neighbor nodes.
   */
  @Override
  public void performEditOperation() {
    beginEdit();
    try {
      BoundaryPoint position = getPosition();
      if (position != null) {
        listToolkit = getListToolkit();
        // The container itself must be a list. A position inside a list item leaves the operation
        // unperformed.
        Node list = position.getContainer();
        if (listToolkit.isList(list)) {
          boolean after = isInsertAfter();
          // Picks the list item at the offset, on the side given by the insert-after flag.
          Node listItem = listToolkit.getListItem(
              list,
              position.getOffset(),
              after);
          if (listItem != null) {
            ensureNodeSplit();
            // The second argument is the inverse of the insert-after flag.
            nodeSplit.setPosition(
                listItem,
                !after);
            nodeSplit.setInsertAfter(after);
            nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
            nodeSplit.setIgnoreReadOnly(getIgnoreReadOnly());
            nodeSplit.performEditOperation();
            // Results are taken only when the node split reports success; otherwise firstList and
            // secondList stay null from beginEdit.
            if (nodeSplit.hasBeenPerformed()) {
              firstList = nodeSplit.getFirstNode();
              secondList = nodeSplit.getSecondNode();
              if (adjustListLevel) {
                setStartAttribute();
              }
              performed = true;
            }
          }
        }
      }
    } finally {
      endEdit();
    }
  }

  private void setStartAttribute() {
    // Example: a first list with 3 items gives start="3" on the second list.
    int itemCount = listToolkit.getListItemCount(firstList);
    DOMToolkit.setAttribute(
        secondList,
        "start",
        itemCount + "",
        true);
  }

  /**
   * A helper method that is invoked at the beginning of an edit operation.
   * This initialization function can be used for all tasks that have to be
   * accomplished before performing the actual transformation.
   */
  private final void beginEdit() {
    // Resetting here means a run that splits nothing leaves no results from an earlier run.
    performed = false;
    firstList = null;
    secondList = null;
  }

  /**
   * A helper method that is invoked at the end of an edit operation. A
   * transformation will always call this method, even if the transformation
   * failed.
   */
  private final void endEdit() {
    listToolkit = null;
  }

  /**
   * Ensures that the node split operation is available.
   */
  private final void ensureNodeSplit() {
    if (nodeSplit == null) {
      // Created with the kit current at first use; later kits reach it through setEditorKit.
      nodeSplit = new NodeSplit(getEditorKit());
    }
  }

}
