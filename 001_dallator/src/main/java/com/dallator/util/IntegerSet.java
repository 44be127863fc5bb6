package com.dallator.util;

/**
 * A set of integers given as an interval [minimum, maximum].
 */
public class IntegerSet {

  /** The set holding only 1. */
  public static final IntegerSet ONE = new IntegerSet(1, 1);

  /** The set holding only 0. */
  public static final IntegerSet ZERO = new IntegerSet(0, 0);

  /** The integers from 2 upwards. */
  public static final IntegerSet TWO_OR_MORE = new IntegerSet(2, Integer.MAX_VALUE);

  /** The positive integers. */
  public static final IntegerSet POSITIVE_INTEREGS = new IntegerSet(1, Integer.MAX_VALUE);

  private final int minimum;
  private final int maximum;

  public IntegerSet(int minimum, int maximum) {
    this.minimum = minimum;
    this.maximum = maximum;
  }

  public boolean contains(int value) {
    return value >= minimum && value <= maximum;
  }

  public String toString() {
    return "IntegerSet[" + minimum + ", " + maximum + "]";
  }
}
