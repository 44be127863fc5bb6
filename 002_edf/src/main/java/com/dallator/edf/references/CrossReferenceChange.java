/*
 * Replaces an existing cross reference in place. performEditOperation picks the outermost node to
 * remove: the reference itself, or an enclosing inline hyperlink anchor when the reference's
 * hyperlink type is surround. It notes that node's parent and child index, deletes it with a
 * reused Deletion, then has a reused CrossReferenceInsertion build a new reference and insert it
 * at that same parent and index. Both sub-operations share this operation's boundary container
 * list, recorder and read-only setting.
 */
package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Changes an existing cross reference: the reference (with the hyperlink around it, if any) is
 * replaced at its place by a new one to the given element, with the given hyperlink type and
 * anchor format.
 */
public class CrossReferenceChange extends EditOperation {

  /**
   * Reference node to replace; if it is null or has no parent, the operation does nothing.
   */
  private Node anchorElement;
  /**
   * Element the new reference points to; the insertion gives it an id if it has none.
   */
  private Range referenceElement;
  private Format anchorFormat;
  private int hyperlinkType = ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_NONE;
  /**
   * Created on the first run and reused afterwards; setEditorKit passes a new kit on to both
   * sub-operations.
   */
  private Deletion deletion;
  private CrossReferenceInsertion insertion;

  public CrossReferenceChange() {
    this(null);
  }

  public CrossReferenceChange(XMLEditorKit editorKit) {
    super(editorKit, "Cross Reference Change");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (deletion != null) {
      deletion.setEditorKit(editorKit);
    }
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the cross reference (or hyperlink) node to change.
   */
  public void setAnchorElement(Node anchorElement) {
    this.anchorElement = anchorElement;
  }

  public Node getAnchorElement() {
    return anchorElement;
  }

  public void setReferenceElement(Range referenceElement) {
    this.referenceElement = referenceElement;
  }

  public Range getReferenceElement() {
    return referenceElement;
  }

  public void setAnchorFormat(Format anchorFormat) {
    this.anchorFormat = anchorFormat;
  }

  public Format getAnchorFormat() {
    return anchorFormat;
  }

  public void setHyperlinkType(int hyperlinkType) {
    this.hyperlinkType = hyperlinkType;
  }

  public int getHyperlinkType() {
    return hyperlinkType;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || anchorElement == null || anchorElement.getParentNode() == null || referenceElement == null) {
      return;
    }
    ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();
    Node outer = anchorElement;
    // Only the surround type makes the loop look outward. It climbs through inline ancestors and
    // takes the first one the hyperlink anchor node name matches. A non-inline ancestor ends the
    // search, leaving outer as the reference.
    if (referenceToolkit.getCrossRefHyperlinkType(anchorElement) == ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_SURROUND) {
      // The hyperlink around the reference goes with it.
      for (Node parent = anchorElement.getParentNode(); parent != null && editorKit.isInline(parent); parent = parent.getParentNode()) {
        if (referenceToolkit.getHyperlinkAnchorNodeName() != null && referenceToolkit.getHyperlinkAnchorNodeName().isFormatted(parent)) {
          outer = parent;
          break;
        }
      }
    }
    // Parent and index are read before the deletion, because afterwards outer is no longer in the
    // tree.
    Node parent = outer.getParentNode();
    int index = DOMToolkit.indexOf(outer);
    if (deletion == null) {
      deletion = new Deletion(editorKit);
    }
    deletion.setRange(new BoundaryContainer(outer));
    deletion.setBoundaryContainerList(getBoundaryContainerList());
    deletion.setIgnoreReadOnly(getIgnoreReadOnly());
    deletion.setRecorder(getRecorder());
    deletion.performEditOperation();
    if (insertion == null) {
      insertion = new CrossReferenceInsertion(editorKit);
    }
    insertion.setReferenceElement(referenceElement);
    insertion.setAnchorFormat(anchorFormat);
    insertion.setHyperlinkType(hyperlinkType);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.setRecorder(getRecorder());
    // The index is clamped to the parent's child count after the deletion: index 3 in a parent
    // left with 2 children inserts at 2, the end.
    insertion.insertAt(editorKit, new BoundaryPoint(parent, Math.min(index, DOMToolkit.getChildCount(parent))));
  }
}
