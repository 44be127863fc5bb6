package com.dallator.edf.resources;

/**
 * Anchors the resources of the editing framework (style sheets, cursor images) that lie in this
 * package: they are looked up relative to this class, e.g. with
 * URLToolkit.getResource(EDFAnchor.class, name).
 */
public final class EDFAnchor {

  private EDFAnchor() {
  }
}
