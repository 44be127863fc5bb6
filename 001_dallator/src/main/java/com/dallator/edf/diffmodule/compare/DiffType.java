package com.dallator.edf.diffmodule.compare;

/**
 * The kind of a difference found by the comparison: content inserted (0), content deleted (1) or
 * a changed formatting, that is changed attributes of an element present in both versions (2).
 */
public class DiffType {

  public static final int INSERTION = 0;
  public static final int DELETION = 1;
  public static final int FORMATTING = 2;

  public static final DiffType INSERTION_TYPE = new DiffType(INSERTION);
  public static final DiffType DELETION_TYPE = new DiffType(DELETION);
  public static final DiffType FORMATTING_TYPE = new DiffType(FORMATTING);

  private final int type;

  private DiffType(int type) {
    this.type = type;
  }

  /**
   * @return INSERTION, DELETION or FORMATTING
   */
  public int getType() {
    return type;
  }
}
