package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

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
    if (normalizePosition && block != null) {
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
    }
  }
}
