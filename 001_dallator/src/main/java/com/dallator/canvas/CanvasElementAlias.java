/*
 * Marker type that extends the W3C HTML element and adds no members of its own.
 */
package com.dallator.canvas;

import org.w3c.dom.html.HTMLElement;

public interface CanvasElementAlias extends HTMLElement {

}
