package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxView;

/**
 * A box editor that is shown for a selected element (an overlay), put up and taken down by the
 * component as the selection changes: install() sets it up, refresh() brings it up to date with
 * the box, dispose() takes it down.
 */
public class EditTarget extends BoxViewEditor {

  public EditTarget(BoxView boxView, InputHandler inputHandler) {
    super(boxView, inputHandler);
  }

  public void install() {
    init();
  }

  public void refresh() {
    update();
  }

  public void dispose() {
    release();
  }
}
