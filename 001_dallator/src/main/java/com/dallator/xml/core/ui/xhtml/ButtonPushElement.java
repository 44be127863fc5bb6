/*
 * The button of a button element of type button: a click sends a click event to the element,
 * for the document's scripts.
 */
package com.dallator.xml.core.ui.xhtml;

/**
 * Push button form control.
 */
public class ButtonPushElement extends ButtonElement {

  public ButtonPushElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void onClick() {
    XHTMLModule.dispatch(getNode(), "click");
  }
}
