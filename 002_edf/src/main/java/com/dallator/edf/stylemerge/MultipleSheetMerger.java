/*
 * Combines a list of CSS style sheets into a single sheet under one import method. perform does
 * nothing unless the method is above 0 and a list is set. A list of length one or less yields its
 * item 0 as is, while longer lists are folded one sheet at a time through a shared
 * StyleSheetMerge, starting from a new empty sheet. Each setter clears the last result, so
 * getMergedStyleSheet returns null until perform runs again.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

public class MultipleSheetMerger {

  /**
   * Starts at -1 from the no-argument constructor; because perform requires a value above 0,
   * IMPORT_METHOD_PRESERVATION (0) also produces no merged sheet.
   */
  private int importMethod;

  private CSSStyleSheetListImpl styleSheetList;
  private CSSStyleSheetImpl mergedStyleSheet = null;

  public MultipleSheetMerger() {
    this(-1, null);
  }

  public MultipleSheetMerger(int importMethod, CSSStyleSheetListImpl styleSheetList) {
    this.importMethod = importMethod;
    this.styleSheetList = styleSheetList;
  }

  public void perform() {
    if ((importMethod > 0) && (styleSheetList != null)) {
      mergedStyleSheet = mergeList(styleSheetList);
    }
  }


  private CSSStyleSheetImpl mergeList(CSSStyleSheetListImpl styleList) {
    CSSStyleSheetImpl mergeSheet;

    int l = styleList.getLength();
    if (l > 1) {
      mergeSheet = mergeSheets(styleList);
    } else {
      mergeSheet = (CSSStyleSheetImpl)styleList.getItem(0);
    }
    return mergeSheet;
  }

  private CSSStyleSheetImpl mergeSheets(CSSStyleSheetListImpl styleList) {
    // Folding starts from an empty sheet, so the first round merges item 0 into nothing and each
    // later round merges one more item into the running result.
    CSSStyleSheetImpl primary =  new CSSStyleSheetImpl();;

    StyleSheetMerge sheetMerge = new StyleSheetMerge(primary, null);
    sheetMerge.setMethod(importMethod);
    for (int i = 0; i < styleList.getLength(); i++) {
      CSSStyleSheetImpl secondary = (CSSStyleSheetImpl)styleList.getItem(i);
      sheetMerge.setSecondary(secondary);
      sheetMerge.performMerge();
      // Example with sheets A, B and C: round 1 gives M1 from the empty sheet plus A, round 2
      // gives M2 from M1 plus B, and round 3 returns M3 from M2 plus C; each result becomes the
      // next primary.
      primary = sheetMerge.getMerged();
      sheetMerge.setPrimary(primary);
    }

    return primary;
  }


  public void setImportMethod(int method) {
    importMethod = method;
    mergedStyleSheet = null;
  }

  public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
    this.styleSheetList = styleSheetList;
    mergedStyleSheet = null;
  }

  public CSSStyleSheetListImpl getStyleSheetList() {
    return styleSheetList;
  }

  public int getImportMethod() {
    return importMethod;
  }

  public CSSStyleSheetImpl getMergedStyleSheet() {
    return mergedStyleSheet;
  }

}


















// end of file
