package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

public class HTMLOptionElementImpl extends HTMLElementImpl implements HTMLOptionElement {

  private static final long serialVersionUID = 3843392015617829302L;

  public HTMLOptionElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /**
   * @return the select element this option belongs to, or null
   */
  private HTMLSelectElementImpl getSelect() {
    for (Node parent = getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (parent instanceof HTMLSelectElementImpl) {
        return((HTMLSelectElementImpl) parent);
      }
    }
    return(null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getForm()
   */
  @Override
  public HTMLFormElement getForm() {
    // The form of the enclosing select.
    HTMLSelectElementImpl select = getSelect();
    return((select != null) ? select.getForm() : null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#setDefaultSelected(boolean)
   */
  @Override
  public void setDefaultSelected(boolean defaultSelected) {
    setBooleanAttribute("selected", defaultSelected);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getDefaultSelected()
   */
  @Override
  public boolean getDefaultSelected() {
    return(getBooleanAttribute("selected"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getText()
   */
  @Override
  public String getText() {
    return(getTextContent());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getIndex()
   */
  @Override
  public int getIndex() {
    // The position among the options of the enclosing select; 0 without a select.
    HTMLSelectElementImpl select = getSelect();
    if (select != null) {
      HTMLCollection options = select.getOptions();
      for (int i = 0; i < options.getLength(); i++) {
        if (options.item(i) == this) {
          return(i);
        }
      }
    }
    return(0);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#setLabel(java.lang.String)
   */
  @Override
  public void setLabel(String label) {
    setAttribute("label", label);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getLabel()
   */
  @Override
  public String getLabel() {
    return(getAttribute("label"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#setSelected(boolean)
   */
  @Override
  public void setSelected(boolean selected) {
    // Selecting an option of a single selection list deselects the others.
    HTMLSelectElementImpl select = getSelect();
    if (selected && select != null && !select.getMultiple()) {
      select.setSelectedIndex(getIndex());
    } else {
      setBooleanAttribute("selected", selected);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getSelected()
   */
  @Override
  public boolean getSelected() {
    return(getBooleanAttribute("selected"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) {
    setAttribute("value", value);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptionElement#getValue()
   */
  @Override
  public String getValue() {
    // Without a value attribute the option's value is its text.
    return(hasAttribute("value") ? getAttribute("value") : getText());
  }

}
