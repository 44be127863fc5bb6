/*
 * Empty type that each of CanvasContext's createPattern methods returns as an ImagePaint.
 */
package com.dallator.canvas.impl2;

public interface CanvasPattern {}
