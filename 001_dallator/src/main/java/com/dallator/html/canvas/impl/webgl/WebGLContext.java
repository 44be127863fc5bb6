/*
 * Stand-in for the WebGL context of a canvas. WebGL cannot be rendered here: this plain stand-in
 * lets the code that asks for a "webgl" context run. It keeps the resources a caller puts into it
 * and draws nothing. CanvasImpl hands it out only when WebGL is enabled on the canvas (it is off by
 * default).
 */
package com.dallator.html.canvas.impl.webgl;

import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl.PropertyStore;

import java.util.HashMap;
import java.util.Map;

public class WebGLContext implements PropertyStore {

  /** The canvas this context belongs to. */
  private final CanvasImpl canvas;
  private final Map<String, Object> properties = new HashMap<>();

  public WebGLContext(CanvasImpl canvas) {
    this.canvas = canvas;
  }

  @Override
  public void put(String pPropertyName, Object pValue) {
    properties.put(pPropertyName, pValue);
  }

  @Override
  public Object get(String pPropertyName) {
    return properties.get(pPropertyName);
  }

  @Override
  public void clear() {
    properties.clear();
  }
}
