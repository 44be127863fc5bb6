/*
 * The button of an input of type button: a click sends a click event to the element, for the
 * document's scripts.
 */
package com.dallator.xml.core.ui.xhtml;

/**
 * Push button form control.
 */
public class InputPushElement extends InputBaseButtonElement {

  public InputPushElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void onClick() {
    XHTMLModule.dispatch(getNode(), "click");
  }
}
