/*
 * A DoubleValue that always returns the number fixed when it was built.
 */
package com.dallator.canvas.impl2;

final class ConstantDoubleValue implements DoubleValue {

  private final double value;

  public ConstantDoubleValue(final double pValue) {
    value = pValue;
  }

  @Override
  public double getValue() {
    return value;
  }

}
