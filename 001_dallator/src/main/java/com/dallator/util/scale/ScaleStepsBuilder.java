package com.dallator.util.scale;

/**
 * Builds ScaleSteps: presets are added in any order, and the minimum and maximum step ratios
 * are set (as fractions: 0.5 means 50%).
 */
public class ScaleStepsBuilder extends ScaleSteps {

  public ScaleStepsBuilder() {
  }

  public void add(float step) {
    addStep(step);
  }

  public void setMinimumRatio(float ratio) {
    minimumRatio = ratio;
  }

  public void setMaximumRatio(float ratio) {
    maximumRatio = ratio;
  }
}
