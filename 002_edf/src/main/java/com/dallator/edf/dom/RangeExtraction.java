package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Moves the content of a range into a document fragment, as Range.extractContents does, through
 * the split and node operations: the text nodes and elements at the ends of the range are split
 * so that the content of the range consists of whole children of the common ancestor, and these
 * are moved into the fragment. Points inside the moved nodes travel with them; the boundary
 * container list stays valid. The collapse transfer gives the points left at the place of the
 * extracted content a direction: 2 backwards, 3 forwards (0 leaves them as they are).
 */
public class RangeExtraction extends EditOperation {

  private BoundaryContainer range;
  private int collapseTransfer;
  private DocumentFragment extraction;

  private TextSplit textSplit;
  private NodeSplit nodeSplit;
  private ChildDeletion childDeletion;

  public RangeExtraction() {
    this(null);
  }

  public RangeExtraction(XMLEditorKit editorKit) {
    super(editorKit, "Range Extraction");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (textSplit != null) {
      textSplit.setEditorKit(editorKit);
    }
    if (nodeSplit != null) {
      nodeSplit.setEditorKit(editorKit);
    }
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
  }

  public void setRange(BoundaryContainer range) {
    this.range = range;
  }

  public BoundaryContainer getRange() {
    return range;
  }

  public void setCollapseTransfer(int collapseTransfer) {
    this.collapseTransfer = collapseTransfer;
  }

  public int getCollapseTransfer() {
    return collapseTransfer;
  }

  /**
   * Returns the fragment holding the extracted content of the last run.
   */
  public DocumentFragment getExtraction() {
    return extraction;
  }

  public void performEditOperation() {
    extraction = null;
    if (range == null || range.getStartContainer() == null) {
      return;
    }
    Node commonAncestor = range.getCommonAncestorContainer();
    Document document = commonAncestor.getNodeType() == Node.DOCUMENT_NODE ? (Document) commonAncestor : commonAncestor.getOwnerDocument();
    extraction = document.createDocumentFragment();
    if (range.getCollapsed()) {
      return;
    }
    BoundaryPoint start = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
    BoundaryPoint end = new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
    start.setForwards(true);
    end.setForwards(false);
    ArrayList updates = new ArrayList();
    List boundaryContainers = getBoundaryContainerList();
    if (boundaryContainers != null) {
      updates.add(boundaryContainers);
    }
    List updateList = super.getUpdateList();
    if (updateList != null && updateList != boundaryContainers) {
      updates.add(updateList);
    }
    updates.add(start);
    updates.add(end);

    // a range inside one text node is split out of that node's parent
    if (commonAncestor instanceof CharacterData) {
      commonAncestor = commonAncestor.getParentNode();
    }
    // the end first, so the splits at the end don't move the start
    raise(end, commonAncestor, updates);
    raise(start, commonAncestor, updates);

    // move the whole children between the two points
    int count = end.getOffset() - start.getOffset();
    Node child = DOMToolkit.getChild(commonAncestor, start.getOffset());
    for (int i = 0; i < count && child != null; i++) {
      Node next = child.getNextSibling();
      ensureChildDeletion();
      childDeletion.setBoundaryContainerList(updates);
      childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      childDeletion.setNode(child);
      childDeletion.setNewParent(extraction);
      childDeletion.setInsertAtStart(false);
      childDeletion.performEditOperation();
      child = next;
    }
    if (collapseTransfer == 2 || collapseTransfer == 3) {
      transferDirection(boundaryContainers, start.getContainer(), start.getOffset(), collapseTransfer == 3);
    }
    range.setAll(start.getContainer(), start.getOffset(), start.getContainer(), start.getOffset());
  }

  /**
   * Splits the ancestors of the point below the common ancestor, so that the point becomes a
   * position between two children of the common ancestor.
   */
  private void raise(BoundaryPoint point, Node commonAncestor, List updates) {
    while (point.getContainer() != null && point.getContainer() != commonAncestor) {
      Node container = point.getContainer();
      int offset = point.getOffset();
      int length = container instanceof CharacterData ? ((CharacterData) container).getLength() : DOMToolkit.getChildCount(container);
      if (offset <= 0) {
        point.setBefore(container);
      }
      else if (offset >= length) {
        point.setAfter(container);
      }
      else if (container instanceof CharacterData) {
        ensureTextSplit();
        textSplit.setBoundaryContainerList(updates);
        textSplit.setUpdateList(updates);
        textSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        textSplit.setPosition(new BoundaryPoint(container, offset));
        textSplit.performEditOperation();
        point.setAfter(container);
      }
      else {
        ensureNodeSplit();
        nodeSplit.setBoundaryContainerList(updates);
        nodeSplit.setUpdateList(updates);
        nodeSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        nodeSplit.setInsertAfter(true);
        nodeSplit.setPosition(new BoundaryPoint(container, offset));
        nodeSplit.performEditOperation();
        if (!nodeSplit.hasBeenPerformed()) {
          // an element that can't be split ends the extraction at its boundary
          point.setAfter(container);
        }
        else {
          point.setAfter(nodeSplit.getFirstNode());
        }
      }
    }
  }

  private static void transferDirection(List list, Node container, int offset, boolean forwards) {
    if (list == null) {
      return;
    }
    for (int i = 0; i < list.size(); i++) {
      Object entry = list.get(i);
      if (entry instanceof BoundaryPoint) {
        BoundaryPoint point = (BoundaryPoint) entry;
        if (point.getContainer() == container && point.getOffset() == offset) {
          point.setForwards(forwards);
        }
      }
      else if (entry instanceof BoundaryContainer) {
        BoundaryContainer range = (BoundaryContainer) entry;
        transferDirection(range.getStartBoundaryPoint(), container, offset, forwards);
        transferDirection(range.getEndBoundaryPoint(), container, offset, forwards);
      }
      else if (entry instanceof List && entry != list) {
        transferDirection((List) entry, container, offset, forwards);
      }
    }
  }

  private static void transferDirection(BoundaryPoint point, Node container, int offset, boolean forwards) {
    if (point.getContainer() == container && point.getOffset() == offset) {
      point.setForwards(forwards);
    }
  }

  private void ensureTextSplit() {
    if (textSplit == null) {
      textSplit = new TextSplit(getEditorKit());
      textSplit.setAllowEmptyElements(false);
    }
  }

  private void ensureNodeSplit() {
    if (nodeSplit == null) {
      nodeSplit = new NodeSplit(getEditorKit());
    }
  }

  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(getEditorKit());
    }
  }
}
