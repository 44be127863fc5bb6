/*
 * Serves as the base for importers that bring CSS into a document. It holds the merge method,
 * replacement by default, and folds a list of sheets into one through MultipleSheetMerger using
 * that method.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

public abstract class StyleImporter {

  /**
   * These values select the branch that StyleSheetMerge takes when two rules pair up.
   */
  public static final int IMPORT_METHOD_PRESERVATION  = 0;
  public static final int IMPORT_METHOD_COMPLEMENTATION  = 1;
  public static final int IMPORT_METHOD_REPLACEMENT = 2;
  public static final int IMPORT_METHOD_OVERWRITE     = 3;

  protected int method = IMPORT_METHOD_REPLACEMENT;


  public StyleImporter() {
  }


  public abstract void performImport();


  protected CSSStyleSheetImpl mergeStyleSheetList(CSSStyleSheetListImpl styleList) {
    MultipleSheetMerger sheetMerger = new MultipleSheetMerger();
    sheetMerger.setStyleSheetList(styleList);
    sheetMerger.setImportMethod(getMergeMethod());
    sheetMerger.perform();
    // Returns null for a method of 0 or below, because MultipleSheetMerger.perform then does no
    // work.
    return sheetMerger.getMergedStyleSheet();
  }

  public int getMergeMethod() {
    return method;
  }

  public void setMergeMethod(int method) {
    this.method = method;
  }

}

















// end of file
