package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies a list format to one listable element (a paragraph or a list item).
 * <ul>
 * <li>A valid format on an element within a list item changes the list the item belongs to:
 * renamed, for example from <code>ol</code> to <code>ul</code>, with the matching list
 * formatting rules applied to the list and its items.</li>
 * <li>A valid format on an element outside a list puts it into a new list item of a new list of
 * the format (a plain default paragraph gives the item its content), which is then merged with
 * similar lists next to it, so that consecutive paragraphs end up as the items of one list.</li>
 * <li>An empty format takes the element's list item out of its list: the list is split around
 * the item and the item's content takes its place.</li>
 * </ul>
 */
public class ListFormatting extends EditOperation {

  private BoundaryContainer element;
  private Format listFormat;
  private boolean performed;

  public ListFormatting() {
    this(null);
  }

  public ListFormatting(XMLEditorKit editorKit) {
    super(editorKit, "List Formatting");
  }

  /**
   * Sets the listable element to format.
   */
  public void setElement(BoundaryContainer element) {
    this.element = element;
  }

  public BoundaryContainer getElement() {
    return element;
  }

  public void setListFormat(Format listFormat) {
    this.listFormat = listFormat;
  }

  public Format getListFormat() {
    return listFormat;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    performed = false;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || element == null || listFormat == null || element.getStartContainer() == null) {
      return;
    }
    ListToolkit listToolkit = editorKit.getListToolkit();
    Node listItem = findListItem(listToolkit, element);
    if (listFormat.isValid()) {
      if (listItem != null) {
        changeList(editorKit, listToolkit, listToolkit.getListForListItem(listItem));
      } else {
        createList(editorKit, listToolkit);
      }
    } else if (listFormat.isEmpty() && listItem != null) {
      ListTotalSplit split = new ListTotalSplit(editorKit);
      split.setListItem(listItem);
      split.setIgnoreReadOnly(getIgnoreReadOnly());
      split.setBoundaryContainerList(getBoundaryContainerList());
      split.performEditOperation();
      performed = split.getResultingElements() != null;
    }
  }

  /**
   * Returns the list item the element belongs to: the element itself, or its nearest ancestor.
   */
  static Node findListItem(ListToolkit listToolkit, BoundaryContainer element) {
    Node single = RangeToolkit.getSingleNodeFragmentNode(element);
    Node node = (single != null) ? single : element.getStartContainer();
    for (Node n = node; n != null; n = n.getParentNode()) {
      if (listToolkit.isListItem(n)) {
        return n;
      }
    }
    return null;
  }

  private void changeList(XMLEditorKit editorKit, ListToolkit listToolkit, Node list) {
    if (list == null || listFormat.isFormatted(list)
        || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(list, false, RestrictionSet.NO_FORMATTING))) {
      return;
    }
    FormatDescriptor descriptor = listFormat.getFormatDescriptor();
    Format before = descriptor.getFormat(list);
    if (descriptor.usesNodeName() && listFormat.getNodeName() != null) {
      NodeRenaming renaming = new NodeRenaming(editorKit);
      renaming.setNode(list);
      renaming.setNodeName(listFormat.getNodeName());
      renaming.setIgnoreReadOnly(true);
      renaming.setBoundaryContainerList(getBoundaryContainerList());
      renaming.setUpdateList(getUpdateList());
      renaming.performEditOperation();
      if (renaming.getRenamedNode() != null) {
        list = renaming.getRenamedNode();
      }
    }
    listFormat.addFormat(list);
    performed = true;
    applyRules(listToolkit, descriptor, before, list);
    // The list now of the new type joins lists of that type right before or after it.
    ListRootCleanup cleanup = new ListRootCleanup(editorKit);
    cleanup.setList(list);
    cleanup.setPreserveList(false);
    cleanup.setIgnoreReadOnly(true);
    cleanup.setBoundaryContainerList(getBoundaryContainerList());
    cleanup.performEditOperation();
  }

  /**
   * Applies the formats of the matching list formatting rules to the list and its items.
   */
  private void applyRules(ListToolkit listToolkit, FormatDescriptor descriptor, Format before, Node list) {
    List rules = listToolkit.getListFormattingRuleList().getMatchingRules(descriptor, before, listFormat, list);
    for (int i = 0; i < rules.size(); i++) {
      ListFormattingRule rule = (ListFormattingRule) rules.get(i);
      for (int j = 0; j < rule.getListFormatCount(); j++) {
        applyFormat(rule.getListFormat(j), list);
      }
      for (int j = 0; j < rule.getListItemFormatCount(); j++) {
        for (Node item = list.getFirstChild(); item != null; item = item.getNextSibling()) {
          if (listToolkit.isListItem(item)) {
            applyFormat(rule.getListItemFormat(j), item);
          }
        }
      }
    }
  }

  private static void applyFormat(Format format, Node node) {
    if (format.isValid()) {
      format.addFormat(node);
    } else if (format.isEmpty()) {
      format.removeFormat(node);
    }
  }

  private void createList(XMLEditorKit editorKit, ListToolkit listToolkit) {
    Node[] nodes = getElementNodes(element);
    if (nodes == null) {
      return;
    }
    Node parent = nodes[0].getParentNode();
    ListConfig config = editorKit.getListConfig();
    String listName = listFormat.getNodeName() != null ? listFormat.getNodeName() : (config != null ? config.getDefaultListElement() : null);
    String itemName = config != null ? config.getDefaultListItemElement() : null;
    if (parent == null || listName == null || itemName == null
        || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE))) {
      return;
    }
    Element item = editorKit.createElement(parent, itemName);
    Element list = editorKit.createElement(parent, listName);
    if (item == null || list == null) {
      return;
    }
    listFormat.addFormat(list);
    NodeInjection injection = new NodeInjection(editorKit);
    injection.setIgnoreReadOnly(true);
    injection.setBoundaryContainerList(getBoundaryContainerList());
    injection.setUpdateList(getUpdateList());
    injection.setParent(parent);
    injection.setNewParent(item);
    injection.setStartChild(nodes[0]);
    injection.setEndChild(nodes[nodes.length - 1]);
    injection.performEditOperation();
    injection.setParent(parent);
    injection.setNewParent(list);
    injection.setStartChild(item);
    injection.setEndChild(item);
    injection.performEditOperation();
    if (list.getParentNode() == null) {
      return;
    }
    performed = true;
    // A plain default paragraph gives its content to the list item (as ListItemUncasement puts
    // the content of a list item taken out of its list back into a default paragraph).
    if (nodes.length == 1 && editorKit.getBlockToolkit().isDefaultParagraph(nodes[0], true)) {
      NodeCutting cutting = new NodeCutting(editorKit);
      cutting.setNode(nodes[0]);
      cutting.setIgnoreReadOnly(true);
      cutting.setBoundaryContainerList(getBoundaryContainerList());
      cutting.setUpdateList(getUpdateList());
      cutting.performEditOperation();
    }
    ListRootCleanup cleanup = new ListRootCleanup(editorKit);
    cleanup.setList(list);
    cleanup.setPreserveList(false);
    cleanup.setIgnoreReadOnly(true);
    cleanup.setBoundaryContainerList(getBoundaryContainerList());
    cleanup.performEditOperation();
  }

  /**
   * Returns the sibling nodes that make up the element: the block element of a block, the single
   * node a range selects, or the children between the ends of a range in one parent.
   */
  private static Node[] getElementNodes(BoundaryContainer element) {
    if (element instanceof Block && !((Block) element).isAnonymous() && ((Block) element).getBlockElement() != null) {
      return new Node[] {((Block) element).getBlockElement()};
    }
    Node single = RangeToolkit.getSingleNodeFragmentNode(element);
    if (single != null) {
      return new Node[] {single};
    }
    if (element.getStartContainer() == element.getEndContainer() && element.getStartOffset() < element.getEndOffset()
        && element.getStartContainer().getNodeType() == Node.ELEMENT_NODE) {
      Node parent = element.getStartContainer();
      int count = element.getEndOffset() - element.getStartOffset();
      Node[] nodes = new Node[count];
      for (int i = 0; i < count; i++) {
        nodes[i] = DOMToolkit.getChild(parent, element.getStartOffset() + i);
      }
      return nodes;
    }
    return null;
  }
}
