/*
 * Merges a secondary CSS sheet into a copy of a primary one under an import method. performMerge
 * rebuilds the primary from its CSS text into a new sheet, collapses duplicate selectors there
 * with StyleSheetCleanUp, and passes both rule lists to mergeRules. mergeRules pairs each
 * secondary rule with the first rule of the same class in the copy. Depending on the method,
 * paired style rules are combined, replaced in place, or left alone. Media rules with equal media
 * lists are merged recursively, and unpaired rules are appended. The result is kept for getMerged.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.MediaListImpl;

import org.w3c.dom.css.CSSRule;

public class StyleSheetMerge {

  private CSSStyleSheetImpl primary;
  private CSSStyleSheetImpl secondary;

  private int method;

  private CSSStyleSheetImpl merged;

  public StyleSheetMerge() {
    this(null, null, StyleImporter.IMPORT_METHOD_PRESERVATION);
  }

  public StyleSheetMerge(CSSStyleSheetImpl primary, CSSStyleSheetImpl secondary) {
    // Without an explicit method, preservation is used.
    this(primary, secondary, StyleImporter.IMPORT_METHOD_PRESERVATION);
  }

  public StyleSheetMerge(CSSStyleSheetImpl primary, CSSStyleSheetImpl secondary, int how) {
    this.primary = primary;
    this.secondary = secondary;
    this.method = how;

    this.merged = null;
  }


  public CSSStyleSheetImpl performMerge() {
    CSSStyleSheetImpl result = null;

    if ((primary != null) && (secondary != null)) {
      // The merge works on a fresh sheet filled from the primary's text, so mergeRules edits that
      // copy rather than the primary's own rule list.
      merged = new CSSStyleSheetImpl("", "");
      merged.setCssText(primary.getCssText());
      (new StyleSheetCleanUp()).conditionStyleSheet(merged);

      mergeRules((CSSRuleListImpl)merged.getCssRules(), (CSSRuleListImpl)secondary.getCssRules());
      result = merged;
    }
    return result;
  }


  private void mergeRules(CSSRuleListImpl sheetRules, CSSRuleListImpl importRules) {
    CSSRule importRule;
    CSSRule ruleSearch = null;
    boolean match = false;
    int ruleSearchIndex = 0;
    // match is reset to false at the end of every outer iteration, so each import rule starts its
    // search unmatched.
    for (int i = 0; i < importRules.getLength(); i++) {
      importRule = (CSSRule)importRules.getItem(i);
        // check for equality; stop at the first match
      for (ruleSearchIndex = 0; (ruleSearchIndex < sheetRules.getLength()) && !match; ruleSearchIndex++) {
        ruleSearch = (CSSRule)sheetRules.getItem(ruleSearchIndex);
        // The classes must be equal, not merely compatible, so a subclass instance never pairs
        // with its parent class.
        if (ruleSearch.getClass().equals(importRule.getClass())) {
          if (ruleSearch instanceof CSSStyleRuleImpl) {
            match = ((CSSStyleRuleImpl)ruleSearch).getSelectorText().equals(((CSSStyleRuleImpl)importRule).getSelectorText());
            if (match) {
              switch (method) {
                case StyleImporter.IMPORT_METHOD_COMPLEMENTATION:
                case StyleImporter.IMPORT_METHOD_REPLACEMENT:
                  mergeStyleDeclarations((CSSStyleRuleImpl)ruleSearch, (CSSStyleRuleImpl)importRule);
                  break;
                case StyleImporter.IMPORT_METHOD_OVERWRITE:
                  // Overwrite removes the primary rule and nulls ruleSearch, which tells the code
                  // after the loop to insert the import rule in its place.
                  sheetRules.delete(ruleSearchIndex);
                  ruleSearch = null;
                  break;
                // Preservation keeps the primary rule, and the import rule is dropped, because a
                // match with a non-null ruleSearch adds nothing.
                case StyleImporter.IMPORT_METHOD_PRESERVATION:
                default:
                  // do nothing
              }
            }
          }
          // Style rules fail this test, and an overwritten rule leaves ruleSearch null, so only
          // paired media rules enter here.
          if (ruleSearch instanceof CSSMediaRuleImpl) {
            boolean sameMedia = ((MediaListImpl)((CSSMediaRuleImpl)ruleSearch).getMedia()).equals(((MediaListImpl)((CSSMediaRuleImpl)importRule).getMedia()));
            if (sameMedia) {
                // continue with child rules
              mergeRules((CSSRuleListImpl)((CSSMediaRuleImpl)ruleSearch).getCssRules(), (CSSRuleListImpl)((CSSMediaRuleImpl)importRule).getCssRules());
            }
            // A media rule counts as matched only for the same media; otherwise the imported media
            // rule is appended.
            match = sameMedia;
          }
        }
      }
      // Rules with no same-class partner, style rules with no equal selector, media rules with no
      // equal media and same-class rules of any other kind are appended at the end.
      if (!match) {
          // simply add rule
        sheetRules.add(importRule);
      } else {
        // Example for overwrite: a pairing at index 2 deletes that rule, the loop leaves
        // ruleSearchIndex at 3, and the import rule is inserted at index 2, the deleted rule's
        // position.
        if (match && (ruleSearch == null)) {
            // add it at current position
          sheetRules.insert(importRule, Math.max(ruleSearchIndex-1, 0));
          match = false;
        } else {
          match = false;
        }
      }
    }
  }



  private void mergeStyleDeclarations(CSSStyleRuleImpl ruleSearch, CSSStyleRuleImpl importRule) {
    CSSStyleDeclarationImpl ruleSearchStyle = ruleSearch.getStyle();
    CSSStyleDeclarationImpl importStyle = importRule.getStyle();
    // Replacement adds the import declaration through addStyle; complementation, the only other
    // method routed here, adds just the properties the primary rule lacks.
    if (method == StyleImporter.IMPORT_METHOD_REPLACEMENT) {
      ruleSearchStyle.addStyle(importStyle);
    } else {
      ruleSearchStyle.addMissingProperties(importStyle);
    }
  }


  public int getMethod() {
    return method;
  }

  public CSSStyleSheetImpl getMerged() {
    return merged;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public void setPrimary(CSSStyleSheetImpl primary) {
    this.primary = primary;
  }

  public void setSecondary(CSSStyleSheetImpl secondary) {
    this.secondary = secondary;
  }

}

















// end of file
