/*
 * An event handed to trigger listeners. It carries the editor kit and a consumed flag that starts
 * false, can only be set, and stops the consuming-listener pass in AbstractTrigger.fireEvent.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;

public class TriggerEvent {
  
  private XMLEditorKit editorKit;
  private boolean consumed;
  
  
  public TriggerEvent(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
    consumed = false;
  }
  
  public XMLEditorKit getEditorKit() {
    return editorKit;
  }
  
  public boolean isConsumed() {
    return consumed;
  }
  
  public void setConsumed() {
    consumed = true;
  }
  
}
