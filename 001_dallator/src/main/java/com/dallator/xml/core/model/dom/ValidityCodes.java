/*
 * Names two short error codes, one for validation failures and one for type mismatches.
 */
package com.dallator.xml.core.model.dom;

public interface ValidityCodes
{
  public static final short VALIDATION_ERR = 0x0010;
  public static final short TYPE_MISMATCH_ERR = 0x0011;
}
