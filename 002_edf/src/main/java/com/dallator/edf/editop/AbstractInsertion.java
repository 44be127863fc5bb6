package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Base of the operations that insert a node (a text, an element or a document fragment) at a
 * position. After the insertion, getNodeRange returns the range of the inserted nodes, which the
 * caret update uses to place the caret.
 */
public abstract class AbstractInsertion extends EditOperation {

  private BoundaryPoint position;
  private Node node;
  private boolean applyInlineFormats;
  private boolean merge = true;
  private int adjustmentDirection;
  private NodeProvider nodeProvider;
  private BoundaryContainer nodeRange;
  private InsertionCaretUpdate insertionCaretUpdate;

  public AbstractInsertion() {
    this(null, null);
  }

  public AbstractInsertion(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  // ---------------------------------------------------------------------------
  // Position and node
  // ---------------------------------------------------------------------------

  public void setPosition(BoundaryPoint position) {
    this.position = position;
  }

  public void setPosition(Node container, int offset) {
    setPosition(new BoundaryPoint(container, offset));
  }

  /**
   * Sets the position before (after is false) or behind the node.
   */
  public void setPosition(Node node, boolean after) {
    setPosition(after ? BoundaryPoint.createAfter(node) : BoundaryPoint.createBefore(node));
  }

  public BoundaryPoint getPosition() {
    return position;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }

  // ---------------------------------------------------------------------------
  // Options
  // ---------------------------------------------------------------------------

  /**
   * Sets whether inserted text takes the inline formats that apply at the position.
   */
  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  /**
   * Sets whether inserted blocks are merged with the blocks at the position (the default; a new
   * paragraph inserted into a paragraph takes over the half before the position).
   */
  public void setMerge(boolean merge) {
    this.merge = merge;
  }

  public boolean isMerge() {
    return merge;
  }

  /**
   * Sets how points at the position move: 0 as each point leans, 1 behind the inserted nodes,
   * 2 in front of them.
   */
  public void setAdjustmentDirection(int adjustmentDirection) {
    this.adjustmentDirection = adjustmentDirection;
  }

  public int getAdjustmentDirection() {
    return adjustmentDirection;
  }

  /**
   * Sets the provider of the list and table structure the inserted nodes need.
   */
  public void setNodeProvider(NodeProvider nodeProvider) {
    this.nodeProvider = nodeProvider;
  }

  public NodeProvider getNodeProvider() {
    return nodeProvider;
  }

  // ---------------------------------------------------------------------------
  // Result and caret
  // ---------------------------------------------------------------------------

  /**
   * Records the range of the inserted nodes.
   */
  protected void setNodeRange(BoundaryContainer nodeRange) {
    this.nodeRange = nodeRange;
  }

  /**
   * Returns the range of the inserted nodes as recorded by the operation, or null.
   */
  public BoundaryContainer getNodeRange() {
    return nodeRange != null ? new BoundaryContainer(nodeRange) : null;
  }

  /**
   * Sets where the caret goes after the insertion; see InsertionCaretUpdate.
   */
  public void setCaretUpdate(int caretUpdate) {
    if (insertionCaretUpdate == null) {
      insertionCaretUpdate = new InsertionCaretUpdate();
    }
    insertionCaretUpdate.setCaretUpdate(caretUpdate);
    setCaretUpdate(insertionCaretUpdate);
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    if (insertionCaretUpdate == null) {
      insertionCaretUpdate = new InsertionCaretUpdate();
    }
    return insertionCaretUpdate;
  }
}
