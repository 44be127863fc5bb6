package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomFragment;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Inserts a node (or a text) at a position, or at the caret. A selection at the caret is deleted
 * first when the selection is to be replaced. With splitting allowed the node goes exactly to the
 * position, a text node there being split (markers, for example, go into the middle of a text);
 * otherwise it is inserted as content (see Insertion). Tracked ranges are kept valid while the
 * document changes. getInsertedFragment gives the inserted nodes afterwards.
 */
public class ElementEdit extends EditOperation {

  private BoundaryPoint position;
  private Node insertNode;
  private String text;
  private boolean replaceSelection;
  private boolean splitAllowed;
  private List trackedRanges;
  private DomFragment insertedFragment;

  private NodeInsertion nodeInsertion;
  private Insertion insertion;

  public ElementEdit() {
    this(null);
  }

  public ElementEdit(XMLEditorKit editorKit) {
    super(editorKit, "Element Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeInsertion != null) {
      nodeInsertion.setEditorKit(editorKit);
    }
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the position to insert at; without one the caret's position is used.
   */
  public void setPosition(BoundaryPoint position) {
    this.position = position;
  }

  public BoundaryPoint getPosition() {
    return position;
  }

  /**
   * Sets the node (an element, a text or a document fragment) to insert.
   */
  public void setInsertNode(Node insertNode) {
    this.insertNode = insertNode;
  }

  public Node getInsertNode() {
    return insertNode;
  }

  /**
   * Sets a text to insert; it is used when no node is set.
   */
  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Sets whether a selection at the caret is deleted and replaced by the insertion.
   */
  public void setReplaceSelection(boolean replaceSelection) {
    this.replaceSelection = replaceSelection;
  }

  public boolean getReplaceSelection() {
    return replaceSelection;
  }

  /**
   * Sets whether the node is inserted exactly at the position, splitting a text node there.
   */
  public void setSplitAllowed(boolean splitAllowed) {
    this.splitAllowed = splitAllowed;
  }

  public boolean getSplitAllowed() {
    return splitAllowed;
  }

  /**
   * Sets ranges and points that are kept valid while the document changes.
   */
  public void setTrackedRanges(List trackedRanges) {
    this.trackedRanges = trackedRanges;
  }

  public List getTrackedRanges() {
    return trackedRanges;
  }

  /**
   * Returns the range of the nodes inserted by the last run, or null.
   */
  public DomFragment getInsertedFragment() {
    return insertedFragment;
  }

  /**
   * Inserts as a user edit; the same as perform.
   */
  public void insert() {
    perform();
  }

  public void performEditOperation() {
    insertedFragment = null;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return;
    }
    Node node = insertNode;
    if (node == null && text != null && text.length() > 0) {
      node = editorKit.createTextNode(text);
    }
    if (node == null) {
      return;
    }
    ArrayList updates = new ArrayList();
    if (getBoundaryContainerList() != null) {
      updates.add(getBoundaryContainerList());
    }
    if (trackedRanges != null) {
      updates.add(trackedRanges);
    }
    BoundaryPoint at = position != null ? new BoundaryPoint(position) : takeCaretPosition(updates);
    if (at == null || at.getContainer() == null) {
      return;
    }
    BoundaryContainer nodeRange;
    if (splitAllowed) {
      if (nodeInsertion == null) {
        nodeInsertion = new NodeInsertion(editorKit);
      }
      nodeInsertion.setPosition(at);
      nodeInsertion.setNode(node);
      nodeInsertion.setUpdateList(updates);
      nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      nodeInsertion.performEditOperation();
      nodeRange = nodeInsertion.getNodeRange();
    }
    else {
      if (insertion == null) {
        insertion = new Insertion(editorKit);
      }
      insertion.setPosition(at);
      insertion.setNode(node);
      insertion.setApplyInlineFormats(true);
      insertion.setUpdateList(updates);
      insertion.setIgnoreReadOnly(getIgnoreReadOnly());
      insertion.setRecorder(getRecorder());
      insertion.performEditOperation();
      nodeRange = insertion.getNodeRange();
    }
    if (nodeRange != null) {
      insertedFragment = new DomFragment(nodeRange);
    }
  }

  /**
   * Returns the caret's position; a selection to be replaced is deleted first and its place is
   * returned.
   */
  private BoundaryPoint takeCaretPosition(List updates) {
    Caret caret = getCaret();
    if (caret == null) {
      return null;
    }
    if (caret.hasSelection()) {
      if (replaceSelection) {
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setRangeList(caret.getSelectionList());
        deletion.setBoundaryContainerList(updates);
        deletion.setIgnoreReadOnly(getIgnoreReadOnly());
        deletion.setRecorder(getRecorder());
        deletion.performEditOperation();
        BoundaryPoint collapsed = deletion.getCollapsedStartPosition();
        return collapsed != null ? new BoundaryPoint(collapsed) : null;
      }
      BoundaryContainer selection = caret.getSelection();
      return selection != null ? new BoundaryPoint(selection.getStartBoundaryPoint()) : null;
    }
    if (caret.hasDot()) {
      return new BoundaryPoint(caret.getDot());
    }
    return null;
  }
}
