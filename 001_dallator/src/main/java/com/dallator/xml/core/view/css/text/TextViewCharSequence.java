/*
 * The sequence of one text box: its shown text at its place in the view's text.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

public class TextViewCharSequence extends ChildrenViewCharSequence {

  public TextViewCharSequence(final BoxView box) {
    super(box);
  }
}
