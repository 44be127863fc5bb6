package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;

/**
 * Base of the toolkits of an editor kit (block, inline, list, table, ... toolkits). A toolkit
 * belongs to one kit, reaches the kit's component, caret and log through it and reports its own
 * state as bean properties.
 */
public class BaseToolkit extends BeanObject {

  private final XMLEditorKit editorKit;

  public BaseToolkit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  /**
   * Returns the kit this toolkit belongs to.
   */
  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Returns the component the kit is installed in, or null.
   */
  public JXMLComponent getComponent() {
    return editorKit != null ? editorKit.getComponent() : null;
  }

  /**
   * Returns the caret of the kit, or null.
   */
  public Caret getCaret() {
    return editorKit != null ? editorKit.getCaret() : null;
  }

  /**
   * Returns the log of the kit.
   */
  public Log getLog() {
    return editorKit != null ? editorKit.getLog() : new Log();
  }
}
