package com.dallator.edf.lists;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;

/**
 * This edit operation removes lists.
 */
final class ListRemoval extends EditOperation {

  private ElementList elementList;

  private BoundaryContainer element;

  private XMLEditorKit editorKit;

  private ListToolkit listToolkit;

  private ListFormatting listFormatting;

  private ListLevelFormatting listLevelFormatting;

  /**
   * Creates and initializes a new instance of the
   * <code>ListRemoval</code> class.
   */
  public ListRemoval() {
    this(null);
  }

  /** Creates and initializes a new instance of the ListRemoval class. */
  public ListRemoval(XMLEditorKit editorKit) {
    super(editorKit, "List Removal");
  }

  /**
   * Sets the <code>ElementList</code> that contains the elements that are
   * members of the lists to be removed. Setting an <code>ElementList</code>
   * resets an already set element.
   */
  public void setElementList(ElementList listableElements) {
    // The element list and the single element exclude each other; setting one clears the other, so
    // performEditOperation only ever sees one source.
    this.elementList = listableElements;
    element = null;
  }

  /**
   * Returns the <code>ElementList</code> that provides the elements that are
   * members of the lists to be removed. If no <code>ElementList</code> has
   * been specified, then this property should return <code>null</code>.
   */
  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets the <code>Element</code> that is a member of the list that is
   * supposed to be removed. Setting an element resets an already set
   * <code>ElementList</code>.
   */
  public void setElement(BoundaryContainer element) {
    this.element = element;
    elementList = null;
  }

  /**
   * Returns the element that is to be removed from its list.
   */
  public BoundaryContainer getElement() {
    return element;
  }

  /**
   * Sets the <code>XMLEditorKit</code> for this edit operation and the
   * internal helpers. The ListFormatting and ListLevelFormatting operations
   * have to be informed about the editor kit.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (listFormatting != null) {
      listFormatting.setEditorKit(editorKit);
    }
    if (listLevelFormatting != null) {
      listLevelFormatting.setEditorKit(editorKit);
    }
  }

  /** A helper method that controls the workflow of the edit operation. */
  @Override
  public void performEditOperation() {
    beginEdit();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();

      if (elementList != null) {
        // All listed elements are locked before the first one is transformed. They are then
        // handled from the last index down to index 0.
        editorKit.lockElements(elementList);
        for (int i = elementList.getSize() - 1; i >= 0; --i) {
          // Every entry of the element list has to be a BoundaryContainer; any other type fails
          // here with a ClassCastException.
          BoundaryContainer current = (BoundaryContainer)elementList.getElementAt(i);
          removeListItem(current);
        }
      } else if (element != null) {
        element.lock(true);
        removeListItem(element);
      }
    } finally {
      endEdit();
    }
  }

  /**
   * Determines the list item that contains a given element and removes it by
   * applying a special DOM transformation.
   */
  private void removeListItem(BoundaryContainer element) {
    if (element != null) {
      // An element that is not inside a list item yields null and is left untouched.
      BoundaryContainer listItem = editorKit.getBlockLevelIterator()
          .getAncestorChild(
              element,
              BlockLevelConfig.LIST_ITEMS,
              true);
      if (listItem != null) {
        // Nesting is reduced before the format is cleared, and both steps work on the same list
        // item reference.
        listItem = decreaseListLevels(listItem);
        clearListFormat(listItem);
      }
    }
  }

  /**
   * Decreases the levels of a given sub-list until they have been properly
   * adjusted.
   */
  private BoundaryContainer decreaseListLevels(BoundaryContainer listItem) {
    if (listItem != null) {
      BlockLevelIterator iterator = editorKit.getBlockLevelIterator();
      Node listItemContainer = iterator.getAncestorNode(
          listItem,
          BlockLevelConfig.LIST_ITEMS);
      Node list = listToolkit.getListForListItem(listItemContainer);
      Node parentList = listToolkit.getListForListItem(iterator.getAncestorNode(
          list,
          BlockLevelConfig.LIST_ITEMS));
      Node rootNode = listToolkit.getRootList(list, true);
      // A top-level item has no parent list, so it is not decreased; only its format is cleared.
      if ((listItemContainer != null) && (list != null) && (parentList != null) && (rootNode != null)) {
        int level = listToolkit.getListDistance(list, rootNode, true);
        // Only a positive distance to the root list starts the decrease.
        if (level > 0) {
          ensureListLevelFormatting();
          listLevelFormatting.setElement(listItem);
          listLevelFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
          listLevelFormatting.setUpdateList(getUpdateList());
          // Keep decreasing as long as each step lowers the distance by one
          while (true) {
            listLevelFormatting.performEditOperation();
            Node followList = listToolkit.getListForElement(listItem);
            int followLevel = listToolkit.getListDistance(followList, rootNode, true);
            if ((followLevel == -1) || (level - followLevel != 1)) {
              break;
            }
            level = followLevel;
          }
        }
      }
    }
    return listItem;
  }

  /**
   * Removes all format elements from the contents of a list item.
   */
  private void clearListFormat(BoundaryContainer listItem) {
    if (listItem != null) {
      ensureListFormatting();
      listFormatting.setElement(listItem);
      // Requires an XHTMLEditorKit; any other kit type fails with a ClassCastException. The empty
      // format is applied so the item carries no list format.
      listFormatting.setListFormat(((XHTMLEditorKit)editorKit).getListFormat().getEmptyFormat());
      listFormatting.setUpdateList(getUpdateList());
      listFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      listFormatting.performEditOperation();
    }
  }

  /** @see EditOperation */
  @Override
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  /**
   * A helper method that is invoked at the beginning of an edit operation.
   * This initialization function can be used for all tasks that have to be
   * accomplished before performing the actual transformation.
   */
  private void beginEdit() {
    // nothing to be done yet
  }

  /**
   * A helper method that is invoked at the end of an edit operation. A
   * transformation will always call this method, even if the transformation
   * failed.
   */
  private void endEdit() {
    // Only per-run references are dropped. The helper operations are kept and reused by later
    // runs.
    editorKit = null;
    listToolkit = null;
  }

  /** Creates and configures a ListFormatting instance. */
  private void ensureListFormatting() {
    if (listFormatting == null) {
      // The helper is bound to the kit of the run that first needs it; later kit changes reach it
      // through setEditorKit.
      listFormatting = new ListFormatting(editorKit);
    }
  }

  /** Creates and configures a ListLevelFormatting instance. */
  private void ensureListLevelFormatting() {
    if (listLevelFormatting == null) {
      listLevelFormatting = new ListLevelFormatting(editorKit);
      // Configured once as a decreasing operation; every later use relies on this setting.
      listLevelFormatting.setIncrease(false);
    }
  }

}
