/*
 * The button of a button element of type reset: a click sends a click event to the element
 * and resets the form.
 */
package com.dallator.xml.core.ui.xhtml;

/**
 * Push button form control.
 */
public class ButtonResetElement extends ButtonElement {

  public ButtonResetElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void onClick() {
    XHTMLModule.dispatch(getNode(), "click");
    final XHTMLModule module = formatter.getXHTMLModule();
    if (module != null) {
      module.resetForm(formatter.getForm());
    }
  }
}
