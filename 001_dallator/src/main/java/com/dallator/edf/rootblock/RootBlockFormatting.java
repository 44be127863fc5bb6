package com.dallator.edf.rootblock;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.editop.AbstractFormatting;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;

/**
 * Applies a root block format to one root block element, the block-level element directly below
 * the document root: a valid format is added to the element (renaming it first when the format
 * uses the element name), an empty format is removed from it. The element is given as a range
 * that selects it or its contents.
 */
public class RootBlockFormatting extends AbstractFormatting {

  private BoundaryContainer element;
  private boolean performed;
  private NodeRenaming renaming;

  public RootBlockFormatting() {
    this(null);
  }

  public RootBlockFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Root Block Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (renaming != null) {
      renaming.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the range that selects the root block element or its contents.
   */
  public void setElement(BoundaryContainer element) {
    this.element = element;
  }

  public BoundaryContainer getElement() {
    return element;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    performed = false;
    XMLEditorKit editorKit = getEditorKit();
    Format format = getFormat();
    Node node = determineNode();
    if (editorKit == null || format == null || node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }
    if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING)) {
      return;
    }
    if (format.isValid()) {
      if (format.isFormatted(node)) {
        return;
      }
      if (format.getFormatDescriptor().usesNodeName() && format.getNodeName() != null) {
        if (renaming == null) {
          renaming = new NodeRenaming(editorKit);
          renaming.setIgnoreReadOnly(true);
        }
        renaming.setNode(node);
        renaming.setNodeName(format.getNodeName());
        renaming.setUpdateList(getUpdateList());
        renaming.setBoundaryContainerList(getBoundaryContainerList());
        renaming.performEditOperation();
        if (renaming.getRenamedNode() != null) {
          node = renaming.getRenamedNode();
          element.selectNode(node);
        }
      }
      format.addFormat(node);
      performed = true;
    } else if (format.isEmpty()) {
      if (format.getFormatDescriptor().isSameFormat(node)) {
        format.removeFormat(node);
        performed = true;
      }
    }
  }

  /**
   * Returns the element the range selects: its single node, or the container of its contents.
   */
  private Node determineNode() {
    if (element == null || element.getStartContainer() == null) {
      return null;
    }
    Node single = element.getSingleNodeFragmentNode();
    if (single != null) {
      return single;
    }
    return element.getStartContainer() == element.getEndContainer() ? element.getStartContainer() : null;
  }
}
