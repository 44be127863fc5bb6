package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class HTMLMapElementImpl extends HTMLElementImpl implements HTMLMapElement {

  private static final long serialVersionUID = 4242108621897603833L;

  public HTMLMapElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMapElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMapElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  private HTMLCollectionImpl areas;

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMapElement#getAreas()
   */
  @Override
  public HTMLCollection getAreas() {
    // Built once; the collection is live, so later changes under the map show up.
    if (areas == null) {
      areas = new HTMLCollectionImpl(this, new HTMLDocumentImpl.TagFilter("area"), true);
    }
    return(areas);
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLMapElementImpl newNode = (HTMLMapElementImpl) super.cloneNode(deep);
    // The copy builds a collection over its own subtree.
    newNode.areas = null;
    return(newNode);
  }

}
