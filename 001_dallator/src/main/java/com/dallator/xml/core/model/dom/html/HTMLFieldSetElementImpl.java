package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLFieldSetElement;

/**
 * Implementing HTMLFormControl makes a fieldset count in a form's elements collection.
 */
public class HTMLFieldSetElementImpl extends HTMLElementImpl implements HTMLFieldSetElement, HTMLFormControl {

  private static final long serialVersionUID = 1146145578073441343L;

  public HTMLFieldSetElementImpl(HTMLDocumentImpl _owner, String _namespace, String _tagName) {
    super(_owner, _namespace, _tagName);
  }

}
