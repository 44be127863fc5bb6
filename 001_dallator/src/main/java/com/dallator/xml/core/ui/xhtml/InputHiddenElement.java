/*
 * A hidden input: it takes no room and is never shown.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Hidden input form control.
 */
public class InputHiddenElement extends InputElement {

  public InputHiddenElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    setWidth(0);
    setHeight(0);
  }

  /**
   * Only the size is updated; nothing is shown.
   */
  @Override
  public void updateStyle() {
    super.updateStyle();
    layout(0, 0);
  }

  @Override
  public void paint(final Graphics2D g) {
    // a hidden input shows nothing
  }

  @Override
  public JComponent getComponent() {
    return null;
  }

  /**
   * A hidden input keeps its value on a form reset; only its size is set again.
   */
  @Override
  public void onLoad() {
    layout(0, 0);
  }
}
