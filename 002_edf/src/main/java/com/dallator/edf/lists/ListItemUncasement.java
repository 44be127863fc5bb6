package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Removes the list item element around its content: the list item is replaced by its children.
 * Inline content directly in the list item (text, inline elements) is first put into a default
 * paragraph, so it stays a block of its own. The resulting elements are the nodes that were the
 * list item's content.
 */
public class ListItemUncasement extends EditOperation {

  private Node listItem;
  private Node[] resultingElements;

  public ListItemUncasement(XMLEditorKit editorKit) {
    this(editorKit, null);
  }

  public ListItemUncasement(XMLEditorKit editorKit, Node listItem) {
    super(editorKit, "List Item Uncasement");
    this.listItem = listItem;
  }

  public void setListItem(Node listItem) {
    this.listItem = listItem;
  }

  public Node getListItem() {
    return listItem;
  }

  /**
   * Returns the nodes that were the content of the list item, or null before a successful run.
   */
  public Node[] getResultingElements() {
    return resultingElements;
  }

  public void performEditOperation() {
    resultingElements = null;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || listItem == null || listItem.getParentNode() == null) {
      return;
    }
    wrapInlineRuns(editorKit);
    List content = new ArrayList();
    for (Node child = listItem.getFirstChild(); child != null; child = child.getNextSibling()) {
      content.add(child);
    }
    NodeCutting cutting = new NodeCutting(editorKit);
    cutting.setNode(listItem);
    cutting.setIgnoreReadOnly(getIgnoreReadOnly());
    cutting.setBoundaryContainerList(getBoundaryContainerList());
    cutting.setUpdateList(getUpdateList());
    cutting.performEditOperation();
    if (cutting.hasBeenPerformed()) {
      resultingElements = (Node[]) content.toArray(new Node[content.size()]);
    }
  }

  /**
   * Puts each run of inline children of the list item into a default paragraph.
   */
  private void wrapInlineRuns(XMLEditorKit editorKit) {
    Node child = listItem.getFirstChild();
    while (child != null) {
      if (isInline(editorKit, child)) {
        Node first = child;
        Node last = child;
        boolean hasContent = false;
        while (child != null && isInline(editorKit, child)) {
          if (child.getNodeType() != Node.TEXT_NODE || child.getNodeValue().trim().length() > 0) {
            hasContent = true;
          }
          last = child;
          child = child.getNextSibling();
        }
        if (hasContent) {
          Element paragraph = editorKit.createDefaultParagraph(null, listItem);
          if (paragraph != null) {
            NodeInjection injection = new NodeInjection(editorKit);
            injection.setParent(listItem);
            injection.setNewParent(paragraph);
            injection.setStartChild(first);
            injection.setEndChild(last);
            injection.setIgnoreReadOnly(getIgnoreReadOnly());
            injection.setBoundaryContainerList(getBoundaryContainerList());
            injection.performEditOperation();
          }
        }
      } else {
        child = child.getNextSibling();
      }
    }
  }

  private static boolean isInline(XMLEditorKit editorKit, Node node) {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      return true;
    }
    return node.getNodeType() == Node.ELEMENT_NODE && editorKit.isInline(node);
  }
}
