package com.dallator.edf.editop;

/**
 * Manager of the element resizing of an editor kit (the kit creates it on first request). The
 * kit's callers use no members of it yet.
 */
public class ElementResizeManager {

  public ElementResizeManager() {
  }
}
