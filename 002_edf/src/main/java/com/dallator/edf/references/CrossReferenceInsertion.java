package com.dallator.edf.references;

import com.dallator.edf.IdManager;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inserts a cross reference to an element (a heading, a bookmark, ...) at the caret. The element
 * gets an id if it has none; the reference points to it ("#id"), as a cross reference element,
 * as a hyperlink, or as both (see the hyperlink types of the reference toolkit). The anchor
 * format, if given, is added to the element that carries the reference.
 */
public class CrossReferenceInsertion extends EditOperation {

  private Range referenceElement;
  private Format anchorFormat;
  private int hyperlinkType = ReferenceToolkit.CROSS_REF_HYPERLINK_TYPE_NONE;
  private boolean applyInlineFormats;
  private Node insertedNode;
  private Insertion insertion;

  public CrossReferenceInsertion() {
    this(null);
  }

  public CrossReferenceInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Cross Reference Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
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

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  /**
   * Returns the node inserted by the last run, or null.
   */
  public Node getInsertedNode() {
    return insertedNode;
  }

  public void performEditOperation() {
    insertedNode = null;
    XMLEditorKit editorKit = getEditorKit();
    Caret caret = (editorKit != null) ? editorKit.getCaret() : null;
    if (caret == null || caret.getMinBoundaryPoint() == null) {
      return;
    }
    insertAt(editorKit, caret.getMinBoundaryPoint());
  }

  /**
   * Inserts the cross reference at the position; returns true if it was inserted.
   */
  boolean insertAt(XMLEditorKit editorKit, BoundaryPoint position) {
    if (referenceElement == null || !ReferenceToolkit.isValidCrossRefHyperlinkType(hyperlinkType)) {
      return false;
    }
    String id = ensureId(editorKit, referenceElement);
    if (id == null) {
      return false;
    }
    CrossReferenceContainer container = editorKit.getReferenceToolkit().createAnchorElement(hyperlinkType, id, position.getContainer());
    if (container == null) {
      return false;
    }
    Element reference = container.getReferenceElement();
    if (anchorFormat != null && anchorFormat.isValid()) {
      anchorFormat.addFormat(reference);
    }
    if (insertion == null) {
      insertion = new Insertion(editorKit);
    }
    insertion.setPosition(position);
    insertion.setNode(container.getOuterElement());
    insertion.setApplyInlineFormats(applyInlineFormats);
    insertion.setIgnoreReadOnly(getIgnoreReadOnly());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.setRecorder(getRecorder());
    insertion.performEditOperation();
    if (container.getOuterElement().getParentNode() != null) {
      insertedNode = container.getOuterElement();
      return true;
    }
    return false;
  }

  /**
   * Returns the id of the referenced element, giving it a new one if it has none.
   */
  static String ensureId(XMLEditorKit editorKit, Range element) {
    IdManager idManager = editorKit.getIdManager();
    String id = idManager.getIdForElement(element);
    if (id != null) {
      return id;
    }
    id = idManager.createIdForElement(element);
    Node node = elementNode(element);
    Format idFormat = (id != null) ? idManager.createIdFormat(id) : null;
    if (node == null || idFormat == null) {
      return null;
    }
    idFormat.addFormat(node);
    return id;
  }

  private static Node elementNode(Range element) {
    if (element instanceof com.dallator.edf.block.Block) {
      Node blockElement = ((com.dallator.edf.block.Block) element).getBlockElement();
      if (blockElement != null) {
        return blockElement;
      }
    }
    Node single = com.dallator.util.dom.RangeToolkit.getSingleNodeFragmentNode(element);
    if (single != null) {
      return single;
    }
    return element.getStartContainer() == element.getEndContainer() ? element.getStartContainer() : null;
  }
}
