/*
 * A datalist element whose options collection is made on first use and bound to this element.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLDataListElementImpl extends HTMLElementImpl {

  private HTMLCollection options;

  public HTMLDataListElementImpl(HTMLDocumentImpl document, String namespace, String name) {
    super(document, namespace, name);
  }

  public HTMLCollection getOptions() {
    if (options == null) {
      // The collection searches the whole subtree, using the option filter defined in
      // HTMLSelectElementImpl.
      options = new HTMLCollectionImpl(this, new HTMLSelectElementImpl.OptionFilter(), true);
    }
    return options;
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLDataListElementImpl newNode = (HTMLDataListElementImpl) super.cloneNode(deep);
    // Cleared so that the clone builds its own collection rooted at itself, instead of one that
    // walks the original element.
    newNode.options = null;
    return(newNode);
  }

}
