package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;

/**
 * Base of the operations that merge two nodes into one.
 */
public abstract class AbstractMerge extends EditOperation {

  private boolean preserveFirst = true;

  public AbstractMerge() {
    this(null, null);
  }

  public AbstractMerge(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  /**
   * Sets whether the first node is kept and takes the content of the second (true), or the
   * second node is kept and takes the content of the first.
   */
  public void setPreserveFirst(boolean preserveFirst) {
    this.preserveFirst = preserveFirst;
  }

  public boolean isPreserveFirst() {
    return preserveFirst;
  }
}
