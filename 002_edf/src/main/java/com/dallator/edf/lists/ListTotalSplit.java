package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.dom.RangeMovement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * This operation rearranges a list and its contained elements. This essentially
 * means that the list items before and after a given list item are taken into
 * separate lists, creating up to two lists from the original list element.
 * Additionally, the contents of the given list item are placed between these
 * lists.
 * 
 */
public class ListTotalSplit extends EditOperation {

  private Node listItem;

  private Node[] resultingElements;

  private ListToolkit listToolkit;

  /** Creates a new instance of ListTotalSplit */
  public ListTotalSplit(XMLEditorKit editorKit) {
    super(editorKit, "List Total Split");
    // The toolkit is taken once from the constructor argument. A null kit fails here with a
    // NullPointerException, and a later kit change does not replace it.
    listToolkit = editorKit.getListToolkit();
    listItem = null;
  }

  /**
   * Sets the position at which the total split will be performed.
   * 
   * @param position
   *          The position at which the two resulting lists and then intermediate
   *          nodes are split.
   */
  public void setPoint(BoundaryPoint position) {
    // determineBlock must return a block for the position; a null block fails here.
    listItem = getEditorKit().getBlockToolkit().determineBlock(position).getListItem();
  }

  /**
   * Sets the reference block for the split.
   * 
   * @param block
   *          The block to be split.
   */
  public void setBlock(Block block) {
    listItem = block.getListItem();
  }

  /**
   * Sets the list item for the operation.
   * 
   * @param listItem
   *          The list item that shall be split.
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
  }

  /**
   * Returns the array of resulting elements. After execution of the operation,
   * the array will contain the resulting elements that were contained in the
   * target list item.
   * 
   * @return The array of resulting elements, if the operation has been performed
   *         successfully; otherwise, <tt>null</tt>.
   */
  public Node[] getResultingElements() {
    return resultingElements;
  }

  /**
   * Executes the list total split operation. As a result, the list of the list
   * item is being split and the contained elements are inserted where the list
   * was.
   */
  @Override
  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();

    if (listItem != null) {
      Node previousSublist = null;
      Node parentNode = listItem.getParentNode();
      // The outermost list, not the item's direct parent, is what gets split.
      Node list = findOutermostList(
          listItem,
          editorKit);
      if (list != null) {
        // firstRange runs from the start of the outer list to just before the item in its own
        // parent; secondRange runs from just after the item to the end of the outer list. Example:
        // an item at index 2 of its parent ends the first range at offset 2 and starts the second
        // at offset 3.
        BoundaryPoint beforeStartPoint = new BoundaryPoint(
            list,
            0);
        BoundaryPoint beforeEndPoint = new BoundaryPoint(
            listItem.getParentNode(),
            DOMToolkit.indexOf(listItem));
        BoundaryContainer firstRange = new BoundaryContainer(
            beforeStartPoint,
            beforeEndPoint);

        BoundaryPoint afterStartPoint = new BoundaryPoint(
            listItem.getParentNode(),
            DOMToolkit.indexOf(listItem) + 1);
        BoundaryPoint afterEndPoint = new BoundaryPoint(
            list,
            BoundaryPoint.getMaxOffset(list));
        BoundaryContainer secondRange = new BoundaryContainer(
            afterStartPoint,
            afterEndPoint);

        // These blocks cover the same two ranges and are used only to test whether each side has
        // content.
        Block beforeBlock = new Block(
            list,
            0,
            listItem.getParentNode(),
            DOMToolkit.indexOf(listItem),
            getEditorKit());
        Block afterBlock = new Block(
            listItem.getParentNode(),
            DOMToolkit.indexOf(listItem) + 1,
            list,
            BoundaryPoint.getMaxOffset(list),
            getEditorKit());

        // Handling of the second list (if any)
        if (!afterBlock.isEmpty()) {
          // The content after the item is moved first. Moving the content before it would remove
          // earlier siblings of the item and shift its index, leaving the offsets captured in
          // secondRange stale. A shallow clone keeps the list element and its attributes, and
          // applyCloneRules adjusts the copy.
          previousSublist = list.cloneNode(false);
          editorKit.applyCloneRules(previousSublist);
          NodeInsertion nodeInsertion = new NodeInsertion(getEditorKit());
          nodeInsertion.setNode(previousSublist);
          nodeInsertion.setPosition(new BoundaryPoint(
              list.getParentNode(),
              DOMToolkit.indexOf(list) + 1));
          nodeInsertion.performEditOperation();
          RangeMovement nodeMovement = new RangeMovement(getEditorKit());
          nodeMovement.setRange(secondRange);
          nodeMovement.setPosition(new BoundaryPoint(
              previousSublist,
              0));
          nodeMovement.performEditOperation();

          Node tmpFirst = previousSublist.getFirstChild();
          // Only the first-child chain of the moved content is cleaned.
          removeEmptyNodes(tmpFirst);
        }

        // Handling of the first list (if any)
        if (!beforeBlock.isEmpty()) {
          Node firstSublist = list.cloneNode(false);
          editorKit.applyCloneRules(firstSublist);
          NodeInsertion nodeInsertion = new NodeInsertion(getEditorKit());
          nodeInsertion.setNode(firstSublist);
          // Inserted at the outer list's own index, so it ends up directly before that list.
          nodeInsertion.setPosition(new BoundaryPoint(
              list.getParentNode(),
              DOMToolkit.indexOf(list)));
          nodeInsertion.performEditOperation();
          RangeMovement nodeMovement = new RangeMovement(getEditorKit());
          nodeMovement.setRange(firstRange);
          nodeMovement.setPosition(new BoundaryPoint(
              firstSublist,
              0));
          nodeMovement.performEditOperation();
        }

        // Cleaning up my child elements
        ListItemUncasement listItemUncasement = new ListItemUncasement(
            getEditorKit(),
            listItem);
        ArrayList boundaryContainerList = new ArrayList();
        // Only the caret selection is passed along, so it is kept up to date while the item is
        // unwrapped.
        boundaryContainerList.add(getCaret().getSelection());
        listItemUncasement.setBoundaryContainerList(boundaryContainerList);
        listItemUncasement.performEditOperation();
        resultingElements = listItemUncasement.getResultingElements();

        // parentNode was captured before anything moved. All its remaining children, the unwrapped
        // content, go just before the outer list, which is then removed. Resulting order: first
        // sublist, content, second sublist.
        RangeMovement nodeMovement = new RangeMovement(getEditorKit());
        nodeMovement.setRange(new BoundaryContainer(
            parentNode,
            0,
            parentNode,
            BoundaryPoint.getMaxOffset(parentNode)));
        nodeMovement.setPosition(new BoundaryPoint(
            list.getParentNode(),
            DOMToolkit.indexOf(list)));
        nodeMovement.performEditOperation();
        DOMToolkit.remove(list);

        // When the moved content ends with a list, that list now directly precedes the second
        // sublist and is merged with it.
        if ((previousSublist != null) && (listToolkit.isList(previousSublist.getPreviousSibling()))) {
          ListRootCleanup listRootCleanup = new ListRootCleanup(getEditorKit());
          listRootCleanup.setBoundaryContainerList(getBoundaryContainerList());
          listRootCleanup.setList(previousSublist);
          listRootCleanup.setPreserveList(false);
          listRootCleanup.performEditOperation();
        }
      }
    }
  }

  /**
   * Removes empty list items and lists along the chain of first children and
   * inserts a non-breaking space before a list that starts a list item or list.
   */
  private void removeEmptyNodes(Node root) {
    if (root != null) {
      // Children are handled before their parent, so a list item or list emptied by removing its
      // only child is removed in turn.
      removeEmptyNodes(root.getFirstChild());
      if (listToolkit.isListItem(root) || listToolkit.isList(root)) {
        if (root.hasChildNodes()) {
          // A leading nested list gets a non-breaking space text node in front of it.
          if (listToolkit.isList(root.getFirstChild())) {
            DOMToolkit.insertChild(
                root,
                0,
                getEditorKit().createTextNode(StringToolkit.STRING_NBSP));
          }
        } else {
          DOMToolkit.remove(root);
        }
      }
    }
  }

  /**
   * Returns the outermost list, where a given list item denotes an ending.
   * E.g. both list items (the third one being the list item) point to the
   * identical node:
   * <ul>
   * <li>List 1</li>
   * <ul>
   * <li>Sublist</li>
   * <li>Sublist</li>
   * <li>Sublist (list item)</li>
   * </ul>
   * <li>List 2</li>
   * <ul>
   * <li>Sublist</li>
   * </ul>
   * <li>List 3</li>
   * </ul>
   */
  private Node findOutermostList(Node listItem, XMLEditorKit editorKit) {
    Node result = listItem.getParentNode();
    Node parent = result.getParentNode();
    while (parent != null) {
      // Climbing stops at the document root, a table or an absolutely positioned element, so lists
      // outside these are never part of the split.
      if (editorKit.hasDocumentRootName(parent) || editorKit.getTableToolkit().isTable(parent) || editorKit
          .isAbsolutePositioned(parent)) {
        break;
      }
      if (editorKit.getListToolkit().isList(parent)) {
        result = parent;
      }
      parent = parent.getParentNode();
    }
    return result;
  }

}
