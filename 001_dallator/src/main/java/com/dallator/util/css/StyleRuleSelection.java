package com.dallator.util.css;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The style rules of a list of style sheets that set a given property (for example
 * -ro-style-template), in sheet and rule order.
 */
public class StyleRuleSelection {

  private String propertyName;
  private CSSNonOMRuleListImpl list = new CSSNonOMRuleListImpl();

  public StyleRuleSelection() {
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  /**
   * Selects the rules of the sheets that set the property (replacing the previous selection).
   */
  public void selectFromStyleSheetList(StyleSheetList sheets) {
    list = new CSSNonOMRuleListImpl();
    if (sheets != null && propertyName != null) {
      for (int i = 0; i < sheets.getLength(); i++) {
        StyleSheet sheet = sheets.item(i);
        if (sheet instanceof CSSStyleSheetImpl) {
          list.add(CSSOMToolkit.getStyleRulesByProperty((CSSStyleSheetImpl)sheet, propertyName, null));
        }
      }
    }
  }

  /**
   * Returns the selected rules.
   */
  public CSSNonOMRuleListImpl getList() {
    return list;
  }

  /**
   * Drops the selection.
   */
  public void unselect() {
    list = new CSSNonOMRuleListImpl();
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer("StyleRuleSelection[").append(propertyName).append(": ");
    for (int i = 0; i < list.getLength(); i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      buffer.append(list.item(i).getCssText());
    }
    return buffer.append("]").toString();
  }
}
