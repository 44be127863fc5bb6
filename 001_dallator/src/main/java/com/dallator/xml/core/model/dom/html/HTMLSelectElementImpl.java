package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLOptionElement;
import org.w3c.dom.html.HTMLSelectElement;

public class HTMLSelectElementImpl extends HTMLElementImpl implements HTMLSelectElement, HTMLFormControl {

  private static final long serialVersionUID = 2951820563426017839L;

  private HTMLCollectionImpl options;

  public HTMLSelectElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getType()
   */
  @Override
  public String getType() {
    return(getMultiple() ? "select-multiple" : "select-one");
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getSelectedIndex()
   */
  @Override
  public int getSelectedIndex() {
    // The first selected option; -1 when none is selected.
    HTMLCollection list = getOptions();
    for (int i = 0; i < list.getLength(); i++) {
      if (((HTMLOptionElement) list.item(i)).getSelected()) {
        return(i);
      }
    }
    return(-1);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setSelectedIndex(int)
   */
  @Override
  public void setSelectedIndex(int selectedIndex) {
    // The option at the index becomes the only selected one; an index outside the list
    // deselects all options.
    HTMLCollection list = getOptions();
    for (int i = 0; i < list.getLength(); i++) {
      ((HTMLElementImpl) list.item(i)).setBooleanAttribute("selected", i == selectedIndex);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getValue()
   */
  @Override
  public String getValue() {
    // The value of the first selected option, or "" when none is selected.
    int index = getSelectedIndex();
    return((index >= 0) ? ((HTMLOptionElement) getOptions().item(index)).getValue() : "");
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) {
    // Selects the first option with the given value.
    HTMLCollection list = getOptions();
    for (int i = 0; i < list.getLength(); i++) {
      if (((HTMLOptionElement) list.item(i)).getValue().equals(value)) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getLength()
   */
  @Override
  public int getLength() {
    return(getOptions().getLength());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getOptions()
   */
  @Override
  public HTMLCollection getOptions() {
    // Built once; the collection is live, so later changes to the options show up.
    if (options == null) {
      options = new HTMLCollectionImpl(this, new OptionFilter(), true);
    }
    return(options);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setMultiple(boolean)
   */
  @Override
  public void setMultiple(boolean multiple) {
    setBooleanAttribute("multiple", multiple);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getMultiple()
   */
  @Override
  public boolean getMultiple() {
    return(getBooleanAttribute("multiple"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setSize(int)
   */
  @Override
  public void setSize(int size) {
    setIntAttribute("size", size);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getSize()
   */
  @Override
  public int getSize() {
    return(getIntAttribute("size", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#add(org.w3c.dom.html.HTMLElement, org.w3c.dom.html.HTMLElement)
   */
  @Override
  public void add(HTMLElement element, HTMLElement before) throws DOMException {
    // Without a reference option the new one is appended.
    if (before != null) {
      Node parent = before.getParentNode();
      if (parent == null) {
        throw(new DOMException(DOMException.NOT_FOUND_ERR, "HTM012 Reference option is not in the list."));
      }
      parent.insertBefore(element, before);
    } else {
      appendChild(element);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLSelectElement#remove(int)
   */
  @Override
  public void remove(int index) {
    // An index outside the list removes nothing.
    Node option = getOptions().item(index);
    if (option != null) {
      option.getParentNode().removeChild(option);
    }
  }

  /**
   * Sends a "blur" event to this element.
   */
  @Override
  public void blur() {
    Utils.dispatchSimpleEvent(this, "blur");
  }

  /**
   * Sends a "focus" event to this element.
   */
  @Override
  public void focus() {
    Utils.dispatchSimpleEvent(this, "focus");
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLSelectElementImpl newNode = (HTMLSelectElementImpl) super.cloneNode(deep);
    // The copy builds a collection over its own subtree.
    newNode.options = null;
    return(newNode);
  }

  /**
   * Accepts option elements, matching named lookups by "name" or "id".
   */
  static final class OptionFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      return(node instanceof HTMLOptionElement);
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      return(acceptNode(node) && HTMLDocumentImpl.matchesName(node, filterData));
    }
  }

}
