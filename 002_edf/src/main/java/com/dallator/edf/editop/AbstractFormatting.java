/*
 * Holds the single format that a formatting operation applies; subclasses read it through
 * getFormat.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;

/**
 * Base of the operations that apply one format.
 */
public abstract class AbstractFormatting extends EditOperation {

  /**
   * Stays null until setFormat is called; nothing here checks it.
   */
  private Format format;

  public AbstractFormatting() {
    this(null, null);
  }

  public AbstractFormatting(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return format;
  }
}
