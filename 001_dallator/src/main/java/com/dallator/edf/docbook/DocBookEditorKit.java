/*
 * Editor kit that adds only a no-argument constructor to XMLEditorKit.
 */
package com.dallator.edf.docbook;

import com.dallator.edf.XMLEditorKit;

/**
 * DocBook editor kit.
 */
public class DocBookEditorKit extends XMLEditorKit {

  public DocBookEditorKit() {
  }

}
