package com.dallator.edf.editop;

import org.w3c.dom.Node;

/**
 * Supplies the structure that inserted content lacks: copied list items need a list around
 * them, copied cells a row and a table. Each method returns a new (empty) element that can hold
 * the given node, or null if the provider has none.
 */
public interface NodeProvider {

  public Node createListForNode(Node refChild);

  public Node createListItemForNode(Node refChild);

  public Node createTableForNode(Node refChild);

  public Node createTableRowForNode(Node refChild);

  public Node createTableCellForNode(Node refChild);
}
