/*
 * A form element whose elements collection is built on first use and then reused. It finds
 * descendants marked with HTMLFormControl at any depth, but does not look inside a matched
 * control. The form's length is taken from that collection, so each call recounts the controls.
 * Most attribute accessors pass values through unchanged; only method is normalized on read.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class HTMLFormElementImpl extends HTMLElementImpl implements HTMLFormElement {

  private static final long serialVersionUID = -7324749629151493210L;

  private HTMLCollectionImpl elements;

  public HTMLFormElementImpl(HTMLDocumentImpl _owner, String _namespace, String _tagName) {
    super(_owner, _namespace, _tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getElements()
   */
  @Override
  public HTMLCollection getElements() {
    if (elements == null) {
      // Controls are found at any depth, but a matched control is not searched inside.
      elements = new HTMLCollectionImpl(this, new FormControlFilter(), true);
    }
    // The same live collection is returned on each call, so its results follow later changes to
    // the form's subtree.
    return (elements);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getLength()
   */
  @Override
  public int getLength() {
    // Each call walks the form's subtree again.
    return (getElements().getLength());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getName()
   */
  @Override
  public String getName() {
    return (getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setAcceptCharset(java.lang.String)
   */
  @Override
  public void setAcceptCharset(String acceptCharset) {
    setAttribute("accept-charset", acceptCharset);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getAcceptCharset()
   */
  @Override
  public String getAcceptCharset() {
    return (getAttribute("accept-charset"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setAction(java.lang.String)
   */
  @Override
  public void setAction(String action) {
    setAttribute("action", action);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getAction()
   */
  @Override
  public String getAction() {
    return (getAttribute("action"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setEnctype(java.lang.String)
   */
  @Override
  public void setEnctype(String enctype) {
    setAttribute("enctype", enctype);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getEnctype()
   */
  @Override
  public String getEnctype() {
    return (getAttribute("enctype"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setMethod(java.lang.String)
   */
  @Override
  public void setMethod(String method) {
    setAttribute("method", method);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getMethod()
   */
  @Override
  public String getMethod() {
    // Only method is normalized on read; the other getters return the attribute as stored.
    return (Utils.normalizeValue(getAttribute("method")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#setTarget(java.lang.String)
   */
  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#getTarget()
   */
  @Override
  public String getTarget() {
    return (getAttribute("target"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#submit()
   */
  @Override
  public void submit() {
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFormElement#reset()
   */
  @Override
  public void reset() {
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getChildNodes()
   */
  @Override
  public NodeList getChildNodes() {
    // Returns the child list from getChildNodesUnoptimized rather than from the inherited
    // getChildNodes.
    return (getChildNodesUnoptimized());
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLFormElementImpl newNode = (HTMLFormElementImpl) super.cloneNode(deep);
    // Cleared so that the clone builds a collection rooted at itself, not one that walks the
    // original form.
    newNode.elements = null;
    return(newNode);
  }

  /**
   * Accepts form controls, matching named lookups by "name" or "id".
   */
  static final class FormControlFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      // Acceptance rests only on the HTMLFormControl marker interface, not on the tag name.
      return (node instanceof HTMLFormControl);
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      if (acceptNode(node)) {
        // The comparison is exact and case-sensitive. With controls name="q" and id="q", both
        // match "q", and namedItem returns whichever comes first in document order. A null
        // filterData throws NullPointerException.
        return (filterData.equals(((Element) node).getAttribute("name")) ||
            filterData.equals(((Element) node).getAttribute("id")));
      } else {
        return false;
      }
    }
  }


}
