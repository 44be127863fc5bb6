/*
 * Inserts table caption elements. It first moves the caption elements out of the node being
 * inserted and into a new fragment, and any other children of that node are left behind. The block
 * at the insert position then chooses the path. Inside a caption, the captions' contents go in at
 * the position. Inside a table cell, the contents go into the table's first caption, or, if the
 * table has none, into a single merged caption placed at the table's start. Anywhere else, the
 * contents are inserted at the point. The work is delegated to a lazily created Insertion or
 * BlockInsertion, and the delegate's result ranges are kept. The kit, the toolkit and the shared
 * boundary container list only last for one call to performEditOperation.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.Insertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Operation for inserting a table caption.
 */
public class TableCaptionInsertion extends AbstractInsertion {

  /**
   * Result ranges taken from whichever delegate ran; both stay null when nothing was inserted.
   */
  private BoundaryContainer nodeRange;
  private BoundaryContainer insertionRange;
  private XMLEditorKit editorKit;
  private TableToolkit tableToolkit;
  /**
   * Collects the boundary container lists pushed before each delegated insertion; the delegates
   * receive this same list object when they are created, and it is cleared after every run.
   */
  private ArrayList boundaryContainerList;
  /**
   * Created on first use and reused across runs.
   */
  private Insertion insertion;
  private BlockInsertion blockInsertion;

  /**
   * Create a <code>TableCaptionInsertion</code>.
   */
  public TableCaptionInsertion() {
    this(null);
  }

  /**
   * Create a <code>TableCaptionInsertion</code> with the specified
   * <code>XMLEditorKit</code>.
   * 
   * @param editorKit
   *          the current <code>XMLEditorKit</code>
   */
  public TableCaptionInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Table Caption Insertion");
  }

  // Inherited from AbstractInsertion:

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    // Delegates that already exist are given the new kit too, because they keep their own
    // reference to it.
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
    if (blockInsertion != null) {
      blockInsertion.setEditorKit(editorKit);
    }
  }

  public BoundaryContainer getNodeRange() {
    // Stays null until a run has completed one of the insertion paths.
    if (nodeRange != null) {
      return (BoundaryContainer) nodeRange.cloneRange();
    }
    return null;
  }

  public BoundaryContainer getInsertionRange() {
    if (insertionRange != null) {
      return (BoundaryContainer) insertionRange.cloneRange();
    }
    return null;
  }

  /**
   * Perform the edit operation according to the current properties.
   */
  public void performEditOperation() {
    // Cleared first, so a run that inserts nothing reports no ranges left over from an earlier
    // run.
    resetRanges();
    try {
      editorKit = getEditorKit();
      tableToolkit = editorKit.getTableToolkit();

      BoundaryPoint pos = getPosition();
      Node node = getNode();
      if (pos != null && node != null) {
        // Caption nodes are moved out of node at this point; if there are none, nothing at all is
        // inserted.
        DocumentFragment captions = extractCaptions(node);
        if (captions != null) {
          Block block = editorKit.getBlockToolkit().determineBlock(pos);
          if (block != null) {
            // A containing caption is checked before a containing cell, so a position inside a
            // caption always takes the caption path.
            Node caption = block.getContainingTableCaption();
            if (caption != null) {
              // Within a table caption
              insertIntoCaption(caption, pos, captions);
            } else {
              Node cell = block.getContainingTableCell();
              if (cell != null) {
                // Within a table cell
                Node table = tableToolkit.getTableForCell(cell);
                if (table != null) {
                  // A cell whose table cannot be found leads to no insertion.
                  insertCaptionIntoTable(table, captions);
                }
              } else {
                insertAtPoint(pos, captions);
              }
            }
          }
        }
      }
    } finally {
      // Runs even when an insertion throws, so the kit, the toolkit and the pushed container lists
      // are never kept between runs.
      releaseResources();
    }
  }

  private void insertIntoCaption(Node caption, BoundaryPoint pos, DocumentFragment captions) {
    // Pushing onto the shared list before the delegate runs lets the delegate see this operation's
    // current boundary containers.
    pushBoundaryContainers();
    ensureInsertion();
    insertion.setPosition(pos);
    // Only the captions' children are inserted, so their text joins the existing caption and no
    // caption element ends up nested inside another.
    insertion.setNode(copyFragmentChildren(captions));
    insertion.setApplyInlineFormats(getApplyInlineFormats());
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.performEditOperation();
    nodeRange = insertion.getNodeRange();
    insertionRange = insertion.getInsertionRange();
  }

  private void insertCaptionIntoTable(Node table, DocumentFragment captions) {
    Node caption = tableToolkit.getFirstCaption(table);
    if (caption != null) {
      // The table's first caption receives the new content at the point BoundaryPoint.createLast
      // gives for it.
      insertIntoCaption(caption, BoundaryPoint.createLast(caption), captions);
    } else {
      pushBoundaryContainers();
      // Merged so that a single caption element is inserted; for example, captions X(a) and Y(b)
      // become X(a b).
      mergeFragmentChildren(captions);
      ensureBlockInsertion();
      // Offset 0 places the caption before the table's first child.
      blockInsertion.setPosition(new BoundaryPoint(table, 0));
      blockInsertion.setNode(captions);
      blockInsertion.setApplyInlineFormats(getApplyInlineFormats());
      blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      blockInsertion.performEditOperation();
      nodeRange = blockInsertion.getNodeRange();
      insertionRange = blockInsertion.getInsertionRange();
    }
  }

  private void mergeFragmentChildren(DocumentFragment captions) {
    Node firstElm = captions.getFirstChild();
    if (firstElm != null) {
      Node caption = firstElm.getNextSibling();
      Node next;
      while (caption != null) {
        // The first caption absorbs the children of each later caption before that caption is
        // removed from the fragment.
        firstElm.appendChild(DOMToolkit.extractChildren(caption));
        next = caption.getNextSibling();
        captions.removeChild(caption);
        caption = next;
      }
    }
  }

  private void insertAtPoint(BoundaryPoint pos, DocumentFragment captions) {
    pushBoundaryContainers();
    ensureInsertion();
    insertion.setPosition(pos);
    insertion.setNode(copyFragmentChildren(captions));
    insertion.setApplyInlineFormats(getApplyInlineFormats());
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.performEditOperation();
    nodeRange = insertion.getNodeRange();
    insertionRange = insertion.getInsertionRange();
  }

  private DocumentFragment extractCaptions(Node node) {
    // A node with no owner document yields no captions.
    Document document = DOMToolkit.getOwnerDocument(node);
    if (document != null) {
      if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
        // Extract caption elements from document fragment
        DocumentFragment captions = null;
        Node next;
        Node child = node.getFirstChild();
        while (child != null) {
          // The sibling is read before appendChild, because appendChild detaches the child from
          // node.
          next = child.getNextSibling();
          if (tableToolkit.isTableCaption(child)) {
            if (captions == null) {
              captions = document.createDocumentFragment();
            }
            captions.appendChild(child);
          }
          child = next;
        }
        return captions;
      } else {
        // Check if node is a table caption element
        if (tableToolkit.isTableCaption(node)) {
          DocumentFragment captions = document.createDocumentFragment();
          // DOM appendChild removes the node from its current parent, so the caption is moved here
          // and not copied.
          captions.appendChild(node);
          return captions;
        }
      }
    }
    return null;
  }

  private DocumentFragment copyFragmentChildren(DocumentFragment fragment) {
    Document document = DOMToolkit.getOwnerDocument(fragment);
    // Each caption element's children are extracted into dest, which leaves empty caption elements
    // in the source fragment; the elements themselves stay, so getNextSibling still works.
    DocumentFragment dest = document.createDocumentFragment();
    Node elm = fragment.getFirstChild();
    while (elm != null) {
      dest.appendChild(DOMToolkit.extractChildren(elm));
      elm = elm.getNextSibling();
    }
    return dest;
  }

  private final void resetRanges() {
    nodeRange = null;
    insertionRange = null;
  }

  private final void releaseResources() {
    editorKit = null;
    tableToolkit = null;
    if (boundaryContainerList != null) {
      boundaryContainerList.clear();
    }
  }

  private final void pushBoundaryContainers() {
    if (boundaryContainerList == null) {
      boundaryContainerList = new ArrayList();
    }
    List cntList = getBoundaryContainerList();
    if (cntList != null) {
      boundaryContainerList.add(cntList);
    }
  }

  private final void ensureInsertion() {
    if (insertion == null) {
      // The shared list is only attached when the delegate is created; later pushes reach it
      // because they add to the same list object.
      insertion = new Insertion(editorKit);
      insertion.setBoundaryContainerList(boundaryContainerList);
    }
  }

  private final void ensureBlockInsertion() {
    if (blockInsertion == null) {
      blockInsertion = new BlockInsertion(editorKit);
      blockInsertion.setBoundaryContainerList(boundaryContainerList);
    }
  }

}
