/*
 * A function-valued CSS value: the inherited value content is built from the function's parameter
 * chain, while the unit itself is kept for its name and original form.
 */
package com.dallator.css.dom;

import org.w3c.css.sac.LexicalUnit;

/**
 * A Function object represents a function css value.
 * The function name can be obtained via the functionName.
 * The function parameters are kept in the parameters list.
 * A function object holds always an instance of a contained
 * CSSValueImpl.
 */
public class FunctionImpl extends CSSValueImpl {

  LexicalUnit functionLexicalUnit;

  public FunctionImpl(LexicalUnit functionLexicalUnit) {
    // The parameters, not the function unit, go to the superclass; a null unit throws here.
    super(functionLexicalUnit.getParameters());
    this.functionLexicalUnit = functionLexicalUnit;
  }


  /**
   * Returns the function name.
   * @return the function name.
   */
  public String getFunctionName() {
    return functionLexicalUnit.getFunctionName();
  }

  /**
   * Returns the function lexical unit as it is contained by the property.
   */
  public LexicalUnit getFunctionLexicalUnit() {
    return functionLexicalUnit;
  }
}
