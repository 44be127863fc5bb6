package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.inline.CharacterConversion;

import org.w3c.dom.ranges.Range;

/**
 * This class represents a task to change a range from
 * one case to another.
 */
public class ChangeCaseReplacement extends EditOperation {

  /*
   * ===========================================================================
   * Table of Contents
   * 
   * 1 Class Constants 2 Attributes 3 Properties 5 Operations
   * ===========================================================================
   */

  // ===========================================================================
  // 1 Class Constants
  // ===========================================================================

  
  public static final String CASE_TYPE_LOWER = "lowercase";
  public static final String CASE_TYPE_UPPER = "UPPERCASE";
  public static final String CASE_TYPE_TITLE = "Title Case";
  public static final String CASE_TYPE_TOGGLE = "tOGGLE cASE";
  public static final String CASE_TYPE_SENTENCE_CASE = "Sentence case";


  // ===========================================================================
  // 2 Attributes
  // ===========================================================================


  private String caseType;

  private Range range;

  private Range[] rangeList;


  // ===========================================================================
  // 3 Properties
  // ===========================================================================


  /**
   * Constructs a new instance.
   */
  public ChangeCaseReplacement(XMLEditorKit editorKit) {
    super(editorKit, "Change case");
  }


  /**
   * Sets the case type.
   * 
   * @param newCaseType
   * the new case type
   */
  public void setCaseType(String newCaseType) {
    caseType = newCaseType;
  }


  /**
   * Sets the range.
   * 
   * @param newRange
   * the range
   */
  public void setRange(Range newRange) {
    range = newRange;
    // Setting a single range discards any range list so the two never coexist.
    rangeList = null;
  }


  /**
   * Sets the range list.
   * 
   * @param newRangeList
   * the range list
   */
  public void setRangeList(Range[] newRangeList) {
    rangeList = newRangeList;
    // Setting a range list discards any single range so the two never coexist.
    range = null;
  }


  // ===========================================================================
  // 5 Operations
  // ===========================================================================


  /**
   * Performs the replacement edit operation.
   */
  @Override
  public void performEditOperation() {
    CharacterConversion conversion = new CharacterConversion(getEditorKit( ));
    // A single range takes precedence; the setters keep only one of range and rangeList non-null,
    // so at most one branch applies.
    if (range != null) {
      conversion.setRange(range);
    }
    else if (rangeList != null) {
      conversion.setRangeList(rangeList);
    }
    // The string constant is translated to the numeric type code CharacterConversion expects, e.g.
    // CASE_TYPE_TITLE becomes 4.
    conversion.setType(caseTypeCode( ));
    conversion.setIgnoreReadOnly(getIgnoreReadOnly( ));
    conversion.setRecorder(getRecorder( ));
    conversion.setBoundaryContainerList(getBoundaryContainerList( ));
    conversion.performEditOperation( );
  }


  /**
   * Returns the conversion type code for the case type.
   */
  private int caseTypeCode( ) {
    // A null case type throws a NullPointerException here, since no type is set by default.
    if (caseType.equals(CASE_TYPE_LOWER)) {
      return CharacterConversion.TYPE_LOWER_CASE;
    }
    if (caseType.equals(CASE_TYPE_UPPER)) {
      return CharacterConversion.TYPE_UPPER_CASE;
    }
    if (caseType.equals(CASE_TYPE_TITLE)) {
      return CharacterConversion.TYPE_TITLE_CASE;
    }
    if (caseType.equals(CASE_TYPE_TOGGLE)) {
      return CharacterConversion.TYPE_TOGGLE_CASE;
    }
    if (caseType.equals(CASE_TYPE_SENTENCE_CASE)) {
      return CharacterConversion.TYPE_SENTENCE_CASE;
    }
    // Any unrecognised case type maps to 0; what CharacterConversion does with 0 is decided there,
    // not here.
    return 0;
  }


  @Override
  protected CaretUpdate createDefaultCaretUpdate( ) {
    return new CaretContextInfo();
  }

}
