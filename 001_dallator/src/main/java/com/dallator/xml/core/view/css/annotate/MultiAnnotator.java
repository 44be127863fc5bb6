/*
 * An annotator that applies several annotators in turn.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedString;

/**
 * Calls every annotator in array order with the same text and range, so a later annotator can
 * overwrite an attribute an earlier one set.
 */
public class MultiAnnotator implements Annotator {

  private final Annotator[] annotators;

  public MultiAnnotator(final Annotator[] annotators) {
    // A null array becomes an empty one, so annotating then does nothing.
    this.annotators = annotators != null ? annotators : new Annotator[0];
  }

  public void annotate(final AttributedString text) {
    for (int i = 0; i < annotators.length; i++) {
      annotators[i].annotate(text);
    }
  }

  public void annotate(final AttributedString text, final int begin, final int end) {
    for (int i = 0; i < annotators.length; i++) {
      annotators[i].annotate(text, begin, end);
    }
  }
}
