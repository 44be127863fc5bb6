package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.dom.TextReplacement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Deletes the inline content of a range within one block: the parts of the text nodes at its
 * ends and the nodes in between. Read-only nodes, and nodes restricted against deletion unless
 * read-only restrictions are ignored, stay; then the content counts as not deletable.
 * <p>
 * The deletion mode {@link #DELETION_MODE_PROBE} only finds out whether the content can be
 * deleted; {@link #DELETION_MODE_DELETE}, the default, deletes it. With range normalization
 * inline elements that the deletion leaves empty are removed too; with space normalization two
 * spaces that meet at the deletion point are kept visible by turning the second into an NBSP.
 */
public class InlineDeletion extends EditOperation {

  /**
   * Only determines whether the content can be deleted.
   */
  public static final int DELETION_MODE_PROBE = 2;

  /**
   * Deletes the content.
   */
  public static final int DELETION_MODE_DELETE = 3;

  private Block block;
  private Range range;
  private List readOnlyNodes;
  private int deletionMode = DELETION_MODE_DELETE;
  private boolean normalizeRange = true;
  private boolean normalizeSpaces;
  private boolean contentCanBeDeleted;
  private boolean performed;

  private TextReplacement textReplacement;
  private NodeDeletion nodeDeletion;

  public InlineDeletion() {
    this(null);
  }

  public InlineDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Inline Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (textReplacement != null) {
      textReplacement.setEditorKit(editorKit);
    }
    if (nodeDeletion != null) {
      nodeDeletion.setEditorKit(editorKit);
    }
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  public void setRange(Range range) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  /**
   * Sets nodes that are never deleted.
   */
  public void setReadOnlyNodes(List readOnlyNodes) {
    this.readOnlyNodes = readOnlyNodes;
  }

  public List getReadOnlyNodes() {
    return readOnlyNodes;
  }

  public void setDeletionMode(int deletionMode) {
    this.deletionMode = deletionMode;
  }

  public int getDeletionMode() {
    return deletionMode;
  }

  public void setNormalizeRange(boolean normalizeRange) {
    this.normalizeRange = normalizeRange;
  }

  public boolean getNormalizeRange() {
    return normalizeRange;
  }

  public void setNormalizeSpaces(boolean normalizeSpaces) {
    this.normalizeSpaces = normalizeSpaces;
  }

  public boolean getNormalizeSpaces() {
    return normalizeSpaces;
  }

  /**
   * Returns true if the last run found no node in the range that may not be deleted.
   */
  public boolean getContentCanBeDeleted() {
    return contentCanBeDeleted;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    performed = false;
    contentCanBeDeleted = false;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || range == null) {
      return;
    }
    contentCanBeDeleted = true;
    if (range.getCollapsed()) {
      return;
    }
    Node startContainer = range.getStartContainer();
    int startOffset = range.getStartOffset();
    Node endContainer = range.getEndContainer();
    int endOffset = range.getEndOffset();

    // The whole nodes between the ends, collected before anything changes.
    BoundaryContainer inner = new BoundaryContainer(range);
    if (DOMToolkit.isTextOrCDATANode(startContainer)) {
      inner.setStartAfter(startContainer);
    }
    if (DOMToolkit.isTextOrCDATANode(endContainer)) {
      inner.setEndBefore(endContainer);
    }
    List nodes = new ArrayList();
    if (startContainer != endContainer || !DOMToolkit.isTextOrCDATANode(startContainer)) {
      List runs = InlineFormatting.collectRuns(inner);
      for (int i = 0; i < runs.size(); i++) {
        nodes.addAll((List) runs.get(i));
      }
    }
    for (int i = 0; i < nodes.size(); i++) {
      if (!isDeletable(editorKit, (Node) nodes.get(i))) {
        contentCanBeDeleted = false;
      }
    }
    if (DOMToolkit.isTextOrCDATANode(startContainer) && !isDeletable(editorKit, startContainer)
        || DOMToolkit.isTextOrCDATANode(endContainer) && !isDeletable(editorKit, endContainer)) {
      contentCanBeDeleted = false;
    }
    if (deletionMode != DELETION_MODE_DELETE) {
      return;
    }

    List emptied = new ArrayList();
    if (startContainer == endContainer && DOMToolkit.isTextOrCDATANode(startContainer)) {
      deleteText(editorKit, (CharacterData) startContainer, startOffset, endOffset - startOffset);
      emptied.add(startContainer.getParentNode());
    } else {
      if (DOMToolkit.isTextOrCDATANode(endContainer)) {
        deleteText(editorKit, (CharacterData) endContainer, 0, endOffset);
        emptied.add(endContainer.getParentNode());
      }
      for (int i = nodes.size() - 1; i >= 0; i--) {
        Node node = (Node) nodes.get(i);
        if (isDeletable(editorKit, node)) {
          Node parent = node.getParentNode();
          deleteNode(node);
          emptied.add(parent);
        }
      }
      if (DOMToolkit.isTextOrCDATANode(startContainer)) {
        CharacterData text = (CharacterData) startContainer;
        deleteText(editorKit, text, startOffset, text.getLength() - startOffset);
        emptied.add(startContainer.getParentNode());
      }
    }
    if (normalizeRange) {
      removeEmptyInlineElements(editorKit, emptied);
    }
    if (normalizeSpaces && DOMToolkit.isTextOrCDATANode(startContainer) && startContainer.getParentNode() != null) {
      normalizeSpaces(editorKit, (CharacterData) startContainer, startOffset);
    }
  }

  private boolean isDeletable(XMLEditorKit editorKit, Node node) {
    if (readOnlyNodes != null && readOnlyNodes.contains(node)) {
      return false;
    }
    return getIgnoreReadOnly() || !editorKit.isRestrictedNode(node, false, RestrictionSet.NO_DELETION);
  }

  private void deleteText(XMLEditorKit editorKit, CharacterData text, int offset, int count) {
    if (count <= 0 || !isDeletable(editorKit, text)) {
      return;
    }
    if (textReplacement == null) {
      textReplacement = new TextReplacement(editorKit);
    }
    textReplacement.setNode(text);
    textReplacement.setOffset(offset);
    textReplacement.setCount(count);
    textReplacement.setString("");
    textReplacement.setIgnoreReadOnly(getIgnoreReadOnly());
    textReplacement.setBoundaryContainerList(getBoundaryContainerList());
    textReplacement.performEditOperation();
    if (textReplacement.hasBeenPerformed()) {
      performed = true;
    }
  }

  private void deleteNode(Node node) {
    if (nodeDeletion == null) {
      nodeDeletion = new NodeDeletion(getEditorKit());
    }
    nodeDeletion.setNode(node);
    nodeDeletion.setIgnoreReadOnly(true);
    nodeDeletion.setBoundaryContainerList(getBoundaryContainerList());
    nodeDeletion.performEditOperation();
    if (nodeDeletion.hasBeenPerformed()) {
      performed = true;
    }
  }

  /**
   * Removes the inline elements that are left without content, from the given nodes upwards
   * below the paragraph container.
   */
  private void removeEmptyInlineElements(XMLEditorKit editorKit, List nodes) {
    Node container = (block != null) ? editorKit.getBlockToolkit().getParagraphContainer(block) : null;
    if (container == null) {
      return;
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node) nodes.get(i);
      while (node != null && node != container && node.getParentNode() != null
          && node.getNodeType() == Node.ELEMENT_NODE && !node.hasChildNodes() && editorKit.isInline(node)
          && !editorKit.isLineBreakElement(new BoundaryContainer(node)) && isDeletable(editorKit, node)) {
        Node parent = node.getParentNode();
        deleteNode(node);
        node = parent;
      }
    }
  }

  /**
   * Turns the second of two spaces that meet at the deletion point into an NBSP.
   */
  private void normalizeSpaces(XMLEditorKit editorKit, CharacterData text, int offset) {
    String data = text.getData();
    if (offset > 0 && offset < data.length() && data.charAt(offset - 1) == ' ' && data.charAt(offset) == ' ') {
      if (textReplacement == null) {
        textReplacement = new TextReplacement(editorKit);
      }
      textReplacement.setNode(text);
      textReplacement.setOffset(offset);
      textReplacement.setCount(1);
      textReplacement.setString(StringToolkit.STRING_NBSP);
      textReplacement.setIgnoreReadOnly(getIgnoreReadOnly());
      textReplacement.setBoundaryContainerList(getBoundaryContainerList());
      textReplacement.performEditOperation();
    }
  }
}
