/*
 * Declares the canvas element contract on top of the W3C HTML element: size accessors, image
 * export and context lookup by identifier.
 */
package com.dallator.canvas;

import org.w3c.dom.html.HTMLElement;

public interface CanvasElement extends HTMLElement {

  void setWidth(int width);
  
  int getWidth();
  
  void setHeight(int height);
  
  int getHeight();
  
  String toDataURL(String mimeType, Object... args);
  
  void toBlob();
  
  Object getContext(String context, Object... args);
  
}
