/*
 * Removes from style sheets, in place, every rule that does not apply to a document. perform walks
 * either a whole sheet list or one sheet. In each sheet it deletes rules that are not style rules
 * and style rules whose selector text begins with "body". The remaining rules survive only if
 * coversTree matches them against the document element, under the document's CSS configuration and
 * the default language. setStyleList and setStyleSheet each clear the other, and nothing happens
 * without a document.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import org.w3c.dom.css.CSSRule;

public class NonApplicableStyleCleaner {

  private PSVIDocumentImplExt document = null;
  private CSSStyleSheetListImpl styleList = null;
  private CSSStyleSheetImpl  styleSheet = null;
  private String defaultLanguage = null;

  public NonApplicableStyleCleaner() {
  }

  public void perform() {
    if (document != null) {
      if (styleList != null) {
        int l = styleList.getLength();
        for (int i = 0; i < l; i++) {
          // The styleSheet field serves as the loop cursor and is reset to null afterwards, so
          // list mode leaves getStyleSheet returning null.
          styleSheet = (CSSStyleSheetImpl)styleList.getItem(i);
          cleanStyleSheet(document, styleSheet, defaultLanguage);
        }
        styleSheet = null;
      } else {
        if (styleSheet != null) {
          cleanStyleSheet(document, styleSheet, defaultLanguage);
        }
      }
    }
  }

  private void cleanStyleSheet(PSVIDocumentImplExt document, CSSStyleSheetImpl styleSheet, String defaultLanguage) {
    ViewCSSConfiguration cssConfiguration = document.getCSSConfiguration();
    // Without a CSS configuration the sheet is left untouched.
    if (cssConfiguration != null) {
      CSSRuleListImpl list = (CSSRuleListImpl)styleSheet.getCssRules();
      CSSRule rule;
      for (int i = 0; i < list.getLength(); i++) {
        rule = (CSSRule)list.getItem(i);
        if (rule instanceof CSSStyleRuleImpl) {
          // This is a plain prefix test, so selectors such as "body p" or "body.x" are removed as
          // well.
          if (((CSSStyleRuleImpl)rule).getSelectorText().startsWith("body")) {
            // Deleting shifts the following rules down one place, and decrementing i makes the
            // loop re-examine index i. Example: deleting at index 2 sets i to 1, and the loop
            // increment brings it back to 2, the rule that moved there.
            styleSheet.deleteRule(i--);
          } else {
            if (!((CSSStyleRuleImpl)rule).coversTree(document.getDocumentElement(), cssConfiguration, defaultLanguage)) {
              styleSheet.deleteRule(i--);
            }
          }
        } else {
          // Any rule that is not a CSSStyleRuleImpl is dropped outright.
          styleSheet.deleteRule(i--);
        }
      }

    }
  }


  public void setDocument(PSVIDocumentImplExt document) {
    this.document = document;
  }

  public void setStyleList(CSSStyleSheetListImpl list) {
    styleList = list;
    styleSheet = null;
  }

  public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
    this.styleSheet = styleSheet;
    styleList = null;
  }

  public void setDefaultLanguage(String lang) {
    defaultLanguage = lang;
  }


  public PSVIDocumentImplExt getDocument() {
    return document;
  }

  public CSSStyleSheetListImpl getStyleList() {
    return styleList;
  }

  public CSSStyleSheetImpl getStyleSheet() {
    return styleSheet;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }


}

















// end of file
