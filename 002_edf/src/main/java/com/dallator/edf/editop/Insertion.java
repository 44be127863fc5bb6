package com.dallator.edf.editop;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.inline.NBSPCleanup;
import com.dallator.edf.inline.TextCleanup;
import com.dallator.edf.inline.WordSeparatorAdjuster;
import com.dallator.edf.tables.TableCellInsertion;
import com.dallator.edf.tables.TableRowInsertion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Inserts a node (text, an element or a document fragment) at a position, or at the caret: a
 * selection at the caret is deleted first and the node goes where it was. Text and inline content
 * go into the block at the position (InlineInsertion), block-level content goes between or into
 * the blocks there (BlockInsertion), copied table rows and cells go into the table at the
 * position. After the insertion getNodeRange gives the inserted nodes and getInsertionRange the
 * part of the document the insertion changed.
 */
public class Insertion extends AbstractInsertion {

  /** No deanonymization: inline content is inserted into an anonymous block as it is. */
  public static final int DEANONYMIZATION_NONE = 0;

  /**
   * Inline content inserted into an anonymous block first turns the block into a paragraph, except
   * in list items, table cells and captions.
   */
  public static final int DEANONYMIZATION_PARAGRAPH = 1;

  private boolean adjustWordSeparators;
  private boolean normalizePosition = true;
  private int inlineDeanonymization = DEANONYMIZATION_NONE;
  private int tableComposeType;

  private BoundaryContainer insertionRange;

  public Insertion() {
    this(null);
  }

  public Insertion(XMLEditorKit editorKit) {
    super(editorKit, "Insertion");
  }

  // ---------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------

  /**
   * Sets a text node with the string as the node to insert.
   */
  public Node setNodeByString(String text) {
    XMLEditorKit editorKit = getEditorKit();
    Node node = editorKit != null && text != null ? editorKit.createTextNode(text) : null;
    setNode(node);
    return node;
  }

  /**
   * Sets an empty default paragraph as the node to insert.
   */
  public Node setNodeToEmptyDefaultParagraph() {
    XMLEditorKit editorKit = getEditorKit();
    Node node = editorKit != null ? editorKit.createEmptyDefaultParagraph() : null;
    setNode(node);
    return node;
  }

  /**
   * Sets the position by a character index of the component's text.
   */
  public void setPosition(int index) {
    XMLEditorKit editorKit = getEditorKit();
    JXMLComponent component = editorKit != null ? editorKit.getComponent() : null;
    ViewCharSequence text = component != null ? component.getViewCharSequence() : null;
    if (text != null) {
      BoundaryContainer range = text.getBoundaryContainer(index, index);
      if (range != null) {
        setPosition(new BoundaryPoint(range.getStartContainer(), range.getStartOffset()));
      }
    }
  }

  public void setAdjustWordSeparators(boolean adjustWordSeparators) {
    this.adjustWordSeparators = adjustWordSeparators;
  }

  public boolean getAdjustWordSeparators() {
    return adjustWordSeparators;
  }

  /**
   * Sets whether the position is first moved into the editable content next to it.
   */
  public void setNormalizePosition(boolean normalizePosition) {
    this.normalizePosition = normalizePosition;
  }

  public boolean isNormalizePosition() {
    return normalizePosition;
  }

  /**
   * Sets how inline content is inserted into an anonymous block: DEANONYMIZATION_NONE or
   * DEANONYMIZATION_PARAGRAPH.
   */
  public void setInlineDeanonymization(int inlineDeanonymization) {
    this.inlineDeanonymization = inlineDeanonymization;
  }

  public int getInlineDeanonymization() {
    return inlineDeanonymization;
  }

  /**
   * Sets how copied table content goes into a table: 1 the copied cells fill the cells at the
   * position, 2 the copied rows are inserted as rows behind the row at the position (0: as any
   * other content).
   */
  public void setTableComposeType(int tableComposeType) {
    this.tableComposeType = tableComposeType;
  }

  public int getTableComposeType() {
    return tableComposeType;
  }

  /**
   * Returns the part of the document the insertion changed, or null.
   */
  public BoundaryContainer getInsertionRange() {
    return insertionRange != null ? new BoundaryContainer(insertionRange) : null;
  }

  // ---------------------------------------------------------------------------
  // Operation
  // ---------------------------------------------------------------------------

  public void performEditOperation() {
    setNodeRange(null);
    insertionRange = null;
    XMLEditorKit editorKit = getEditorKit();
    Node node = getNode();
    if (editorKit == null || node == null) {
      return;
    }
    BoundaryPoint position = getPosition();
    if (position == null) {
      position = takeCaretPosition();
    }
    if (position == null || position.getContainer() == null) {
      return;
    }
    position = new BoundaryPoint(position);
    ArrayList updates = new ArrayList();
    List boundaryContainers = getBoundaryContainerList();
    if (boundaryContainers != null) {
      updates.add(boundaryContainers);
    }
    List updateList = getUpdateList();
    if (updateList != null && updateList != boundaryContainers) {
      updates.add(updateList);
    }
    updates.add(position);

    if (insertIntoTable(position, node, updates) || insertCaption(position, node, updates)) {
      return;
    }

    int type = new ElementInfo(editorKit).getElementType(node);
    if (type == ElementInfo.TYPE_NONE) {
      return;
    }
    Block block = editorKit.getBlockToolkit().determineBlock(position);
    if (type == ElementInfo.TYPE_BLOCK) {
      BlockInsertion blockInsertion = new BlockInsertion(editorKit);
      initSubOperation(blockInsertion, position, node, updates);
      blockInsertion.performEditOperation();
      setNodeRange(blockInsertion.getNodeRange());
      insertionRange = blockInsertion.getInsertionRange();
    }
    else {
      if (inlineDeanonymization == DEANONYMIZATION_PARAGRAPH && block.isAnonymous() && holdsOnlyBlocks(block)) {
        block = deanonymize(block, position, updates);
      }
      InlineInsertion inlineInsertion = new InlineInsertion(editorKit);
      initSubOperation(inlineInsertion, position, node, updates);
      inlineInsertion.setBlock(block);
      inlineInsertion.setNormalizePosition(normalizePosition);
      inlineInsertion.performEditOperation();
      BoundaryContainer nodeRange = inlineInsertion.getNodeRange();
      if (nodeRange != null && adjustWordSeparators && editorKit.getInlineToolkit().getAdjustWordSeparators()) {
        new WordSeparatorAdjuster(editorKit).adjust(block, nodeRange);
      }
      if (nodeRange != null) {
        cleanupSpaces(nodeRange, updates);
      }
      setNodeRange(nodeRange);
      insertionRange = nodeRange;
    }
    recordChange(updates);
  }

  /**
   * Spaces at both ends of inserted inline content are made to survive rendering (NBSPCleanup):
   * a space typed next to another one becomes a non-breaking space, one typed between two words
   * stays a plain space. Then inserted text joins the text next to it (TextCleanup), so typing
   * does not leave a text node per character.
   */
  private void cleanupSpaces(BoundaryContainer nodeRange, List updates) {
    updates.add(nodeRange);
    BoundaryPoint[] ends = {nodeRange.getStartBoundaryPoint(), nodeRange.getEndBoundaryPoint()};
    for (int i = 0; i < ends.length; i++) {
      NBSPCleanup cleanup = new NBSPCleanup(getEditorKit());
      cleanup.setPositionAndBlock(ends[i]);
      cleanup.setBoundaryContainerList(updates);
      cleanup.setIgnoreReadOnly(getIgnoreReadOnly());
      cleanup.performEditOperation();
    }
    TextCleanup textCleanup = new TextCleanup(getEditorKit());
    textCleanup.setRange(nodeRange);
    textCleanup.setBoundaryContainerList(updates);
    textCleanup.performEditOperation();
    updates.remove(nodeRange);
  }

  /**
   * With a recording change recorder, marks the inserted nodes as an insertion change, as
   * Deletion marks what it deletes.
   */
  private void recordChange(List updates) {
    Recorder recorder = determineRecorder();
    BoundaryContainer nodeRange = getNodeRange();
    if (recorder != null && nodeRange != null && !nodeRange.getCollapsed()) {
      ChangeInsertion changeInsertion = new ChangeInsertion(getEditorKit());
      changeInsertion.setType("ro-edf-insertion");
      changeInsertion.setRange(new BoundaryContainer(nodeRange));
      changeInsertion.setRecorder(recorder);
      changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      List changeUpdates = new ArrayList(updates);
      changeUpdates.add(nodeRange);
      changeInsertion.setBoundaryContainerList(changeUpdates);
      changeInsertion.performEditOperation();
      // the marks split the inserted text: the ranges follow it
      setNodeRange(nodeRange);
      insertionRange = new BoundaryContainer(nodeRange);
    }
  }

  /**
   * Returns the caret's dot, after deleting a selection at the caret.
   */
  private BoundaryPoint takeCaretPosition() {
    Caret caret = getCaret();
    if (caret == null) {
      return null;
    }
    if (caret.hasSelection()) {
      Deletion deletion = new Deletion(getEditorKit());
      deletion.setRangeList(caret.getSelectionList());
      deletion.setBoundaryContainerList(getBoundaryContainerList());
      deletion.setIgnoreReadOnly(getIgnoreReadOnly());
      deletion.setRecorder(getRecorder());
      deletion.performEditOperation();
      return deletion.getCollapsedStartPosition();
    }
    if (caret.hasDot()) {
      return new BoundaryPoint(caret.getDot());
    }
    return null;
  }

  private void initSubOperation(AbstractInsertion insertion, BoundaryPoint position, Node node, List updates) {
    insertion.setPosition(position);
    insertion.setNode(node);
    insertion.setApplyInlineFormats(getApplyInlineFormats());
    insertion.setMerge(isMerge());
    insertion.setAdjustmentDirection(getAdjustmentDirection());
    insertion.setNodeProvider(getNodeProvider());
    insertion.setBoundaryContainerList(updates);
    insertion.setUpdateList(updates);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.setRecorder(getRecorder());
  }

  /**
   * Returns false for the anonymous content of a list item, table cell or caption: these take
   * inline content themselves (new ones are made with a bare NBSP), so typing there wraps nothing.
   */
  private static boolean holdsOnlyBlocks(Block block) {
    return block.getListItem() == null && block.getTableCell() == null && block.getTableCaption() == null;
  }

  /**
   * Turns the anonymous block at the position into a default paragraph: its content moves into a
   * new paragraph, or an empty paragraph is inserted at the position.
   */
  private Block deanonymize(Block block, BoundaryPoint position, List updates) {
    XMLEditorKit editorKit = getEditorKit();
    Node container = block.getBlockContainer();
    Node paragraph = editorKit.createEmptyDefaultParagraph(container);
    if (paragraph == null) {
      return block;
    }
    if (!block.isEmpty() && block.getStartContainer() == block.getEndContainer()) {
      NodeInjection injection = new NodeInjection(editorKit);
      injection.setParentAndChildren(block);
      injection.setNewParent(paragraph);
      injection.setBoundaryContainerList(updates);
      injection.setIgnoreReadOnly(getIgnoreReadOnly());
      injection.performEditOperation();
      if (!injection.hasBeenPerformed()) {
        return block;
      }
    }
    else {
      ChildInsertion childInsertion = new ChildInsertion(editorKit);
      childInsertion.setPosition(new BoundaryPoint(position));
      childInsertion.setNode(paragraph);
      childInsertion.setUpdateList(updates);
      childInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      childInsertion.performEditOperation();
      if (!childInsertion.hasBeenPerformed()) {
        return block;
      }
      position.setValues(paragraph, 0);
    }
    return editorKit.getBlockToolkit().determineBlock(position);
  }

  /**
   * Inserts copied table rows or cells into the table at the position, as the table compose type
   * says; returns false if the content or the position are no table content.
   */
  private boolean insertIntoTable(BoundaryPoint position, Node node, List updates) {
    if (tableComposeType != TableToolkit.COMPOSE_OVERWRITE && tableComposeType != TableToolkit.COMPOSE_INSERT) {
      return false;
    }
    if (!(node instanceof DocumentFragment)) {
      return false;
    }
    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    Node cell = position.getContainer();
    while (cell != null && !tableToolkit.hasTableCellName(cell)) {
      cell = cell.getParentNode();
    }
    if (cell == null || !containsTableContent(node, tableToolkit)) {
      return false;
    }
    AbstractInsertion insertion;
    if (tableComposeType == TableToolkit.COMPOSE_INSERT) {
      Node row = cell.getParentNode();
      TableRowInsertion rowInsertion = new TableRowInsertion(getEditorKit());
      rowInsertion.setPosition(row, true);
      insertion = rowInsertion;
    }
    else {
      insertion = new TableCellInsertion(getEditorKit());
      insertion.setPosition(position);
    }
    insertion.setNode(node);
    insertion.setNodeProvider(getNodeProvider());
    insertion.setBoundaryContainerList(updates);
    insertion.setUpdateList(updates);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.setRecorder(getRecorder());
    insertion.performEditOperation();
    setNodeRange(insertion.getNodeRange());
    insertionRange = insertion.getNodeRange();
    recordChange(updates);
    return true;
  }

  /**
   * A table caption goes into the table at the position, as its first child; a table that has a
   * caption gets none. Returns false if the node is no caption or the position is in no table.
   */
  private boolean insertCaption(BoundaryPoint position, Node node, List updates) {
    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    if (!tableToolkit.hasTableCaptionName(node)) {
      return false;
    }
    Node table = tableToolkit.getTable(position, TableToolkit.DEPTH_DOCUMENT_ROOT);
    if (table == null) {
      return false;
    }
    for (Node child = table.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (tableToolkit.hasTableCaptionName(child)) {
        return true;
      }
    }
    ChildInsertion insertion = new ChildInsertion(getEditorKit());
    insertion.setPosition(new BoundaryPoint(table, 0));
    insertion.setNode(node);
    insertion.setBoundaryContainerList(updates);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.performEditOperation();
    setNodeRange(insertion.getNodeRange());
    insertionRange = insertion.getNodeRange();
    recordChange(updates);
    return true;
  }

  private static boolean containsTableContent(Node fragment, TableToolkit tableToolkit) {
    for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (tableToolkit.hasTableRowName(child) || tableToolkit.hasTableCellName(child) || tableToolkit.hasTableGroupName(child)) {
        return true;
      }
    }
    return false;
  }
}
