package com.dallator.edf.diffmodule.compare.tablediff;

import org.w3c.dom.Document;

/**
 * A step run over the marked-up result of a comparison, in place (numbering the changes, fixing
 * table rows linked by row spans, ...).
 */
public interface DiffStage {

  /**
   * Processes the compared document.
   *
   * @param document the document holding the change markup
   * @param propertyName a name the stage may use, or null
   */
  public void process(Document document, String propertyName);
}
