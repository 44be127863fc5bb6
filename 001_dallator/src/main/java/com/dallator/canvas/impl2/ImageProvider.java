package com.dallator.canvas.impl2;

import java.awt.Image;

import org.w3c.dom.html.HTMLImageElement;

import com.dallator.canvas.CanvasElement;
import com.dallator.canvas.CanvasElementAlias;

/**
 * Resolves a java.awt.Image from an HTML image element, a CanvasElement or a CanvasElementAlias,
 * with one overload for each source.
 */
public interface ImageProvider {

  Image getImage(HTMLImageElement pImageElement);

  Image getImage(CanvasElement pElement);

  Image getImage(CanvasElementAlias pAlias);
}
