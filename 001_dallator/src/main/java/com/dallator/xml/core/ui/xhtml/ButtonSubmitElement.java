/*
 * The button of a button element of type submit: a click sends a click event to the element
 * and submits the form.
 */
package com.dallator.xml.core.ui.xhtml;

/**
 * Push button form control.
 */
public class ButtonSubmitElement extends ButtonElement {

  public ButtonSubmitElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void onClick() {
    XHTMLModule.dispatch(getNode(), "click");
    final XHTMLModule module = formatter.getXHTMLModule();
    if (module != null) {
      module.submitForm(formatter.getForm());
    }
  }
}
