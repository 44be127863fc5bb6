package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Applies a format to elements: to the single element set with setElement, or else to each
 * element of the element list (given as nodes, or as ranges that select them, such as tables,
 * rows, cells or list items; a block or a fragment of text stands for its block element). A valid format is added to the element, or renames it when the
 * format sets the element name; an empty format removes the format's property from the element
 * (an element name is never removed). With a format iterator each element gets the format that
 * follows its own current format. Elements that may not be formatted are skipped unless
 * read-only restrictions are ignored; with a recording change recorder the formatted elements are
 * marked as changes.
 */
public class ElementFormattingOperation extends FormattingOperation {

  private Element element;

  private NodeRenaming renaming;
  private ChangeInsertion changeInsertion;

  public ElementFormattingOperation() {
    this(null);
  }

  public ElementFormattingOperation(XMLEditorKit editorKit) {
    super(editorKit, "Element Formatting");
  }

  public ElementFormattingOperation(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (renaming != null) {
      renaming.setEditorKit(editorKit);
    }
    if (changeInsertion != null) {
      changeInsertion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the one element to format; while it is set, the element list is not used.
   */
  public void setElement(Element element) {
    this.element = element;
  }

  public Element getElement() {
    return element;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    Format format = getFormat();
    if (editorKit == null || format == null) {
      return;
    }
    if (element != null) {
      formatElement(element);
      return;
    }
    ElementList elementList = getElementList();
    if (elementList != null) {
      // resolve all nodes first, since renaming replaces elements of the list
      int size = elementList.getSize();
      Node[] nodes = new Node[size];
      for (int i = 0; i < size; i++) {
        nodes[i] = toNode(elementList.getElementAt(i));
      }
      // later elements first, so the edits do not move the earlier ones
      for (int i = size - 1; i >= 0; i--) {
        if (nodes[i] != null) {
          formatElement(nodes[i]);
        }
      }
    }
  }

  /**
   * Returns the node an entry of the element list stands for: the node itself, or the node a range
   * selects.
   */
  protected Node toNode(Object entry) {
    if (entry instanceof Node) {
      return (Node) entry;
    }
    if (entry instanceof Block) {
      return ((Block) entry).getBlockElement();
    }
    if (entry instanceof Range) {
      BoundaryContainer range = entry instanceof BoundaryContainer ? (BoundaryContainer) entry : new BoundaryContainer((Range) entry);
      Node node = range.determineFragmentNode();
      if (node != null && node.getNodeType() != Node.ELEMENT_NODE && getEditorKit() != null) {
        // a text or inline fragment stands for the block element it lies in
        Block block = getEditorKit().getBlockToolkit().determineBlock(range.getStartBoundaryPoint());
        node = block != null ? block.getBlockElement() : null;
      }
      return node;
    }
    return null;
  }

  /**
   * Applies the format (or the format following the node's current one) to the node; returns the
   * node that carries the format afterwards, which is a new node when it was renamed.
   */
  protected Node formatElement(Node node) {
    XMLEditorKit editorKit = getEditorKit();
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE || node.getParentNode() == null) {
      return node;
    }
    if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING)) {
      return node;
    }
    Format format = resolveFormat(getFormat().getFormatDescriptor().getFormat(node));
    if (format == null) {
      return node;
    }
    boolean usesNodeName = format.getFormatDescriptor().usesNodeName();
    if (format.isValid()) {
      if (format.isFormatted(node)) {
        return node;
      }
      if (usesNodeName && format.getNodeName() != null && !format.getNodeName().equals(node.getLocalName())) {
        ensureRenaming();
        renaming.setNode(node);
        renaming.setNodeName(format.getNodeName());
        renaming.setBoundaryContainerList(getBoundaryContainerList());
        renaming.setIgnoreReadOnly(true);
        renaming.performEditOperation();
        if (renaming.getRenamedNode() != null) {
          node = renaming.getRenamedNode();
          if (element != null && node instanceof Element) {
            element = (Element) node;
          }
        }
      }
      format.addFormat(node);
      recordChange(node);
    }
    else if (format.isEmpty() && !usesNodeName) {
      if (format.getFormatDescriptor().isSameFormat(node)) {
        format.removeFormat(node);
        recordChange(node);
      }
    }
    return node;
  }

  private void recordChange(Node node) {
    Recorder recorder = determineRecorder();
    if (recorder != null && node.getParentNode() != null) {
      if (changeInsertion == null) {
        changeInsertion = new ChangeInsertion(getEditorKit());
        changeInsertion.setType("ro-edf-change");
      }
      changeInsertion.setBoundaryContainerList(getBoundaryContainerList());
      changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      changeInsertion.setRange(new BoundaryContainer(node));
      changeInsertion.setRecorder(recorder);
      changeInsertion.performEditOperation();
    }
  }

  private void ensureRenaming() {
    if (renaming == null) {
      renaming = new NodeRenaming(getEditorKit());
    }
  }
}
