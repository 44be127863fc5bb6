package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.dom.TextReplacement;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;

/**
 * Inserts an inline node, or the children of a fragment, at a position within a block. With
 * position normalization (the default) the position is first moved the way the inline toolkit
 * places a caret: behind a single NBSP placeholder and out of inline elements at the block's
 * edges. Text positions are split; the node range covers the inserted nodes afterwards and the
 * position lies where the insertion direction left it.
 */
public class InlineInsertion extends AbstractInsertion {

  private Block block;
  private boolean normalizePosition = true;
  private boolean performed;
  private BoundaryContainer nodeRange;
  private NodeInsertion nodeInsertion;

  public InlineInsertion() {
    this(null);
  }

  public InlineInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Inline Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeInsertion != null) {
      nodeInsertion.setEditorKit(editorKit);
    }
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  public void setNormalizePosition(boolean normalizePosition) {
    this.normalizePosition = normalizePosition;
  }

  public boolean isNormalizePosition() {
    return normalizePosition;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public BoundaryContainer getNodeRange() {
    return nodeRange != null ? new BoundaryContainer(nodeRange) : null;
  }

  public void performEditOperation() {
    performed = false;
    nodeRange = null;
    XMLEditorKit editorKit = getEditorKit();
    BoundaryPoint position = getPosition();
    if (editorKit == null || position == null || getNode() == null) {
      return;
    }
    boolean placeholder = false;
    if (normalizePosition && block != null) {
      placeholder = block.getSingleNBSP() != null;
      editorKit.getInlineToolkit().normalizePosition(position, block, false);
    }
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(editorKit);
    }
    nodeInsertion.setPosition(position);
    nodeInsertion.setNode(getNode());
    nodeInsertion.setAdjustmentDirection(getAdjustmentDirection());
    nodeInsertion.setApplyInlineFormats(getApplyInlineFormats());
    nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
    nodeInsertion.setBoundaryContainerList(getBoundaryContainerList());
    nodeInsertion.setUpdateList(getUpdateList());
    nodeInsertion.performEditOperation();
    if (nodeInsertion.hasBeenPerformed()) {
      performed = true;
      nodeRange = nodeInsertion.getNodeRange();
      BoundaryPoint after = nodeInsertion.getPosition();
      if (after != null) {
        setPosition(after);
      }
      if (placeholder && nodeRange != null && !nodeRange.getCollapsed()) {
        removePlaceholder();
      }
    }
  }

  /**
   * The single NBSP that held an empty block open goes once content is inserted behind it, so
   * typing into a new paragraph gives "New", not " New".
   */
  private void removePlaceholder() {
    BoundaryContainer nbsp = block.getPreviousEditableElement(nodeRange.getStartContainer(), nodeRange.getStartOffset());
    CharacterData text = nbsp != null ? nbsp.getTextOrCDATAFragmentNode() : null;
    if (text != null && getEditorKit().getInlineToolkit().isNBSP(nbsp)) {
      List updates = new ArrayList();
      if (getBoundaryContainerList() != null) {
        updates.add(getBoundaryContainerList());
      }
      updates.add(nodeRange);
      BoundaryPoint position = getPosition();
      if (position != null) {
        updates.add(position);
      }
      TextReplacement replacement = new TextReplacement(getEditorKit());
      replacement.setNode(text);
      replacement.setOffset(nbsp.getStartOffset());
      replacement.setCount(1);
      replacement.setString("");
      replacement.setIgnoreReadOnly(getIgnoreReadOnly());
      replacement.setBoundaryContainerList(updates);
      replacement.performEditOperation();
    }
  }
}
