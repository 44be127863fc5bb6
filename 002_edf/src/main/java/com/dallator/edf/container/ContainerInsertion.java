package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Puts blocks into a new container element: the sibling blocks a range selects (a range whose
 * start and end lie in the same parent), or the block at the insertion position. The container
 * is an element of the format's name, or of the default container element of the container
 * toolkit, with the format added.
 */
public class ContainerInsertion extends AbstractInsertion {

  private Format format;
  private Range range;
  private Element container;
  private NodeInjection injection;

  public ContainerInsertion() {
    this(null);
  }

  public ContainerInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Container Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (injection != null) {
      injection.setEditorKit(editorKit);
    }
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return format;
  }

  /**
   * Sets the range of sibling blocks to put into the container; a position set afterwards takes
   * precedence.
   */
  public void setRange(Range range) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  /**
   * Returns the container created by the last run, or null.
   */
  public Element getContainer() {
    return container;
  }

  public boolean canBePerformed() {
    XMLEditorKit editorKit = getEditorKit();
    BoundaryContainer target = determineTarget();
    return editorKit != null && target != null && getContainerName() != null
        && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(target.getStartContainer(), true, RestrictionSet.NOT_EDITABLE));
  }

  public void performEditOperation() {
    container = null;
    if (!canBePerformed()) {
      return;
    }
    XMLEditorKit editorKit = getEditorKit();
    BoundaryContainer target = determineTarget();
    Node parent = target.getStartContainer();
    Element element = editorKit.createElement(parent, getContainerName());
    if (element == null) {
      return;
    }
    if (format != null && format.isValid()) {
      format.addFormat(element);
    }
    if (injection == null) {
      injection = new NodeInjection(editorKit);
    }
    injection.setIgnoreReadOnly(true);
    injection.setParent(parent);
    injection.setNewParent(element);
    injection.setStartChild(DOMToolkit.getChild(parent, target.getStartOffset()));
    injection.setEndChild(DOMToolkit.getChild(parent, target.getEndOffset() - 1));
    injection.setBoundaryContainerList(getBoundaryContainerList());
    injection.setUpdateList(getUpdateList());
    injection.performEditOperation();
    if (element.getParentNode() != null) {
      container = element;
    }
  }

  private String getContainerName() {
    if (format != null && format.getNodeName() != null) {
      return format.getNodeName();
    }
    XMLEditorKit editorKit = getEditorKit();
    return editorKit != null ? editorKit.getContainerToolkit().getDefaultContainerElement() : null;
  }

  /**
   * Returns the children of one parent to put into the container: from the position's block, or
   * from the range; null if there are none.
   */
  private BoundaryContainer determineTarget() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return null;
    }
    BoundaryPoint position = getPosition();
    if (position != null) {
      Block block = editorKit.getBlockToolkit().determineBlock(position);
      if (block == null) {
        return null;
      }
      Node element = block.getBlockElement();
      if (element != null && !block.isAnonymous() && element.getParentNode() != null) {
        int index = DOMToolkit.indexOf(element);
        return new BoundaryContainer(element.getParentNode(), index, element.getParentNode(), index + 1);
      }
      if (block.getStartContainer() == block.getEndContainer() && block.getStartOffset() < block.getEndOffset()) {
        return new BoundaryContainer(block);
      }
      return null;
    }
    if (range != null && range.getStartContainer() == range.getEndContainer()
        && range.getStartContainer().getNodeType() == Node.ELEMENT_NODE && range.getStartOffset() < range.getEndOffset()) {
      return new BoundaryContainer(range);
    }
    return null;
  }
}
