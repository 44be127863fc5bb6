package com.dallator.util.scale;

import java.util.Arrays;

/**
 * Preset scale factors (zoom levels, text sizes) to step through. A step from a value goes to the
 * next preset that is at least the minimum ratio away, but never further than the maximum ratio;
 * past the last preset it goes by the maximum ratio.
 */
public class ScaleSteps {

  protected float[] steps = new float[0];
  protected float minimumRatio;
  protected float maximumRatio = 1f;

  /**
   * Returns the next larger scale after value.
   */
  public float getNext(float value) {
    float lower = value * (1 + minimumRatio);
    float upper = value * (1 + maximumRatio);
    for (int i = 0; i < steps.length; i++) {
      if (steps[i] >= lower) {
        return Math.min(steps[i], upper);
      }
    }
    return upper;
  }

  /**
   * Returns the next smaller scale before value.
   */
  public float getPrevious(float value) {
    float upper = value / (1 + minimumRatio);
    float lower = value / (1 + maximumRatio);
    for (int i = steps.length - 1; i >= 0; i--) {
      if (steps[i] <= upper) {
        return Math.max(steps[i], lower);
      }
    }
    return lower;
  }

  protected void addStep(float step) {
    float[] grown = Arrays.copyOf(steps, steps.length + 1);
    grown[steps.length] = step;
    Arrays.sort(grown);
    steps = grown;
  }
}
