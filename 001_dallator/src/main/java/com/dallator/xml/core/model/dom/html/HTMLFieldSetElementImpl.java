package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLFieldSetElement;

/**
 * A fieldset only groups controls; it is no control itself, so a form's elements collection
 * searches inside it.
 */
public class HTMLFieldSetElementImpl extends HTMLElementImpl implements HTMLFieldSetElement {

  private static final long serialVersionUID = 1146145578073441343L;

  public HTMLFieldSetElementImpl(HTMLDocumentImpl _owner, String _namespace, String _tagName) {
    super(_owner, _namespace, _tagName);
  }

}
