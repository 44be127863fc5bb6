package com.dallator.edf.format;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Steps a length style (a number with a unit, such as a font size or a margin) up or down.
 * Absolute lengths (pt, px, cm, ...) change by the absolute delta, relative ones (%, em, ex) by
 * the relative delta, and neither goes below its minimum. An empty or unknown value starts from
 * the absolute default. Font size keywords (xx-small to xx-large) step to the next keyword. A
 * value that can't be stepped any further gives null.
 */
public class FloatStyleIterator implements FormatIterator {

  /** Steps up. */
  public static final int INCREASE = 0;

  /** Steps down. */
  public static final int DECREASE = 1;

  private static final Pattern LENGTH = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*([a-zA-Z%]*)\\s*");

  private static final String[] SIZE_KEYWORDS = {
    "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"
  };

  private final int direction;

  private String absoluteDeltaValue = "2pt";
  private String absoluteDefaultValue = "12pt";
  private String absoluteMinValue = "1pt";
  private String relativeDeltaValue = "10%";
  private String relativeDefaultValue = "100%";
  private String relativeMinValue = "10%";

  /**
   * @param direction INCREASE (0) or DECREASE (1)
   */
  public FloatStyleIterator(int direction) {
    this.direction = direction;
  }

  public int getDirection() {
    return direction;
  }

  public void setAbsoluteDeltaValue(String value) {
    absoluteDeltaValue = value;
  }

  public void setAbsoluteDefaultValue(String value) {
    absoluteDefaultValue = value;
  }

  public void setAbsoluteMinValue(String value) {
    absoluteMinValue = value;
  }

  public void setRelativeDeltaValue(String value) {
    relativeDeltaValue = value;
  }

  public void setRelativeDefaultValue(String value) {
    relativeDefaultValue = value;
  }

  public void setRelativeMinValue(String value) {
    relativeMinValue = value;
  }

  /**
   * Returns the format of the seed's descriptor with the stepped value, or null without a seed.
   */
  public Format next(Format seed) {
    if (seed == null) {
      return null;
    }
    String value = seed.isValid() ? seed.getValueText() : null;
    String next = step(value);
    if (next == null) {
      return null;
    }
    return seed.getFormatDescriptor().getFormat(next);
  }

  /**
   * Returns the stepped value text of a value, or null if it can't be stepped.
   */
  String step(String value) {
    if (value != null) {
      String keyword = value.trim().toLowerCase();
      for (int i = 0; i < SIZE_KEYWORDS.length; i++) {
        if (SIZE_KEYWORDS[i].equals(keyword)) {
          int next = direction == INCREASE ? i + 1 : i - 1;
          // At the last keyword there is no step left.
          return next >= 0 && next < SIZE_KEYWORDS.length ? SIZE_KEYWORDS[next] : null;
        }
      }
    }
    Matcher length = value != null ? LENGTH.matcher(value) : null;
    if (length == null || !length.matches()) {
      // nothing to step from: start at the default
      length = LENGTH.matcher(absoluteDefaultValue);
      if (!length.matches()) {
        return null;
      }
    }
    float number = Float.parseFloat(length.group(1));
    String unit = length.group(2).toLowerCase();
    boolean relative = unit.equals("%") || unit.equals("em") || unit.equals("ex");
    float delta = valueIn(relative ? relativeDeltaValue : absoluteDeltaValue, unit, relative ? 10f : 2f);
    float min = valueIn(relative ? relativeMinValue : absoluteMinValue, unit, 0f);
    float result = direction == INCREASE ? number + delta : number - delta;
    if (result < min) {
      result = min;
    }
    // A value already at its minimum can't be stepped down: null tells the callers (Backspace at
    // a block start decreases the indent only while there is one) that nothing is left to do.
    if (result == number) {
      return null;
    }
    return format(result) + unit;
  }

  /**
   * Returns the number of the length in the given unit; lengths in other absolute units are
   * converted through points; without a usable length the fallback is returned.
   */
  private static float valueIn(String length, String unit, float fallback) {
    if (length == null) {
      return fallback;
    }
    Matcher matcher = LENGTH.matcher(length);
    if (!matcher.matches()) {
      return fallback;
    }
    float number = Float.parseFloat(matcher.group(1));
    String from = matcher.group(2).toLowerCase();
    if (from.equals(unit)) {
      return number;
    }
    float fromPoints = pointsPerUnit(from);
    float toPoints = pointsPerUnit(unit);
    if (fromPoints > 0 && toPoints > 0) {
      return number * fromPoints / toPoints;
    }
    if ((unit.equals("em") || unit.equals("ex")) && from.equals("%")) {
      return number / 100f;
    }
    if (unit.equals("%") && from.equals("em")) {
      return number * 100f;
    }
    return number;
  }

  private static float pointsPerUnit(String unit) {
    if (unit.equals("pt")) return 1f;
    if (unit.equals("px")) return 0.75f;
    if (unit.equals("pc")) return 12f;
    if (unit.equals("in")) return 72f;
    if (unit.equals("cm")) return 72f / 2.54f;
    if (unit.equals("mm")) return 72f / 25.4f;
    return -1f;
  }

  private static String format(float value) {
    float rounded = Math.round(value * 100f) / 100f;
    if (rounded == (int) rounded) {
      return Integer.toString((int) rounded);
    }
    return Float.toString(rounded);
  }
}
