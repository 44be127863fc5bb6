/*
 * Exposes an isindex element's prompt as a plain string kept in the prompt attribute, and marks
 * the element as an HTMLFormControl alongside the other controls.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLIsIndexElement;

public class HTMLIsIndexElementImpl extends HTMLElementImpl implements HTMLIsIndexElement, HTMLFormControl {

  private static final long serialVersionUID = -1736781873176932729L;

  public HTMLIsIndexElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIsIndexElement#setPrompt(java.lang.String)
   */
  @Override
  public void setPrompt(String prompt) {
    // Writes straight through to the attribute and keeps no copy, so getPrompt reads the current
    // attribute on every call.
    setAttribute("prompt", prompt);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIsIndexElement#getPrompt()
   */
  @Override
  public String getPrompt() {
    return(getAttribute("prompt"));
  }

}
