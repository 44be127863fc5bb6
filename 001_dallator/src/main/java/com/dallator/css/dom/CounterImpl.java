/*
 * Builds a counter value from a SAC lexical-unit chain and renders it back as counter(...) or
 * counters(...) text.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import java.io.Serializable;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.Counter;

public class CounterImpl implements Counter, Serializable {

  private static final long serialVersionUID = -165854763436894960L;

  private String identifier;

  private LexicalUnit startLexicalUnit;

  private String listStyle;

  private short listStyleType;

  private String separator;

  /**
   * @param isCounters is counters
   */
  public CounterImpl(boolean isCounters, LexicalUnit lexicalUnit) {
    LexicalUnit curLexicalUnit = lexicalUnit;
    this.startLexicalUnit = lexicalUnit;

    // The first unit must be non-null and supplies the identifier.
    identifier = curLexicalUnit.getStringValue();

    curLexicalUnit = curLexicalUnit.getNextLexicalUnit();
    // In counters mode the unit after the identifier is skipped as the comma, the next one is the
    // separator, and the unit after that is the optional comma before a list style.
    if (isCounters && curLexicalUnit != null) {
      curLexicalUnit = curLexicalUnit.getNextLexicalUnit(); // skip the ',' character
      separator = curLexicalUnit.getStringValue();
      curLexicalUnit = curLexicalUnit.getNextLexicalUnit();
    }

    // Example: counters mode with units c, comma, ".", comma, decimal gives identifier c,
    // separator "." and list style decimal; listStyleType stays 0 when no style follows.
    if (curLexicalUnit != null) {
      curLexicalUnit = curLexicalUnit.getNextLexicalUnit();
      if (curLexicalUnit != null) {
        listStyle = curLexicalUnit.getStringValue();
        listStyleType = ((LexicalUnitImpl) curLexicalUnit).getStringNumericalValue();
      }
    }
  }

  public String getIdentifier() {
    return identifier;
  }

  public LexicalUnit getStartLexicalUnit() {
    return startLexicalUnit;
  }

  public String getListStyle() {
    return listStyle;
  }

  public short getListStyleType() {
    return listStyleType;
  }

  public String getSeparator() {
    return separator;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // A null separator selects the counter form, so the output follows the parsed units rather
    // than the isCounters flag.
    if (separator == null) {
      buf.append("counter(");
    } else {
      buf.append("counters(");
    }
    buf.append(identifier);
    if (separator != null) {
      buf.append(", \"").append(separator).append("\"");
    }
    if (listStyle != null) {
      buf.append(", ").append(listStyle);
    }
    buf.append(")");
    return buf.toString();
  }

}
