package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;

/**
 * Decides which elements an HTMLCollectionImpl contains, and which of them a named lookup finds.
 */
public interface HTMLCollectionFilter {

  /**
   * @return true if the node belongs to the collection
   */
  boolean acceptNode(Node node);

  /**
   * @return true if the node belongs to the collection and answers to the given name
   */
  boolean acceptNode(Node node, String filterData);

}
