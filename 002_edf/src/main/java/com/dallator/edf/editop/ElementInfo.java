package com.dallator.edf.editop;

import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;

import org.w3c.dom.Node;

/**
 * Tells what kind of content a node is, from its name, so it also works for nodes that are not
 * in the document yet (content to be inserted): nothing, text, block-level content or inline
 * content. A document fragment is block-level content if one of its children is.
 */
public class ElementInfo {

  public static final int TYPE_NONE = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_BLOCK = 2;
  public static final int TYPE_INLINE = 3;

  private final XMLEditorKit editorKit;

  public ElementInfo(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  /**
   * Returns TYPE_NONE, TYPE_TEXT, TYPE_BLOCK or TYPE_INLINE for the node.
   */
  public int getElementType(Node node) {
    if (node == null) {
      return TYPE_NONE;
    }
    switch (node.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        return TYPE_TEXT;
      case Node.ELEMENT_NODE:
        return isBlockElement(node) ? TYPE_BLOCK : TYPE_INLINE;
      case Node.DOCUMENT_FRAGMENT_NODE: {
        int type = TYPE_NONE;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          int childType = getElementType(child);
          if (childType == TYPE_BLOCK) {
            return TYPE_BLOCK;
          }
          if (childType == TYPE_INLINE || (childType == TYPE_TEXT && type == TYPE_NONE)) {
            type = childType;
          }
        }
        return type;
      }
      default:
        return TYPE_INLINE;
    }
  }

  /**
   * Returns true if the element is block-level content by its name: a block or paragraph element
   * of the markup language, a list, list item, table part or container; or by its display (block).
   */
  public boolean isBlockElement(Node node) {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }
    MarkupLanguageConfig config = editorKit.getMarkupLanguageConfig();
    if (config != null && (contains(config.getBlockElements(), node) || contains(config.getParagraphElements(), node))) {
      return true;
    }
    return editorKit.getListToolkit().hasListName(node)
        || editorKit.getListToolkit().hasListItemName(node)
        || editorKit.getTableToolkit().hasTableName(node)
        || editorKit.getTableToolkit().hasTableGroupName(node)
        || editorKit.getTableToolkit().hasTableRowName(node)
        || editorKit.getTableToolkit().hasTableCellName(node)
        || editorKit.getTableToolkit().hasTableCaptionName(node)
        || editorKit.getContainerToolkit().hasContainerName(node)
        // other elements the style sheets display as blocks (hr, pre, ...)
        || editorKit.isBlock(node);
  }

  private static boolean contains(String[] names, Node node) {
    if (names != null) {
      String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null && names[i].equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }
}
