/*
 * A source of one double value, read on demand through getValue.
 */
package com.dallator.canvas.impl2;

public interface DoubleValue {

  double getValue();
}
