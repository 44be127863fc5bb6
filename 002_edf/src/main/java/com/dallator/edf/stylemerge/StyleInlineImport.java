/*
 * Writes CSS style rules into the style attributes of a document's elements. performImport first
 * merges a sheet list when one is set, then walks the tree depth-first from the document element.
 * At each element it tests every style rule with coversNode and merges each matching rule's
 * declaration into the element's style attribute, creating the attribute when it is absent. The
 * constructors and setDocument cache the document element and CSS configuration, and nothing is
 * applied while either is null. Class lists can optionally be cleared during the walk.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;

public class StyleInlineImport extends StyleImporter {

  private static final String STYLE_ELEMENT_NAME = "style";

  private CSSStyleSheetListImpl styleSheetList;
  private CSSStyleSheetImpl styleSheet;
  private PSVIDocumentImplExt document;
  private Node documentElement;
  private CSSConfiguration cssConfiguration;
  private String defaultLanguage;

  private boolean removeClassesEnabled = false;


  public StyleInlineImport() {
    this.styleSheetList = null;
    this.styleSheet = null;
    this.document = null;

    // document is null at this point, so both cached values start null until setDocument is
    // called.
    initFromDocument();
  }

  public StyleInlineImport(CSSStyleSheetImpl styleSheet, PSVIDocumentImplExt document, String defaultLang) {
    this.styleSheet = styleSheet;
    this.document = document;
    this.styleSheetList = null;

    initFromDocument();
    // Set after initFromDocument, which does not touch the default language.
    this.defaultLanguage = defaultLang;
  }

  private void initFromDocument() {
    if (document != null) {
      this.documentElement = document.getDocumentElement();
      this.cssConfiguration = document.getCSSConfiguration();
    } else {
      this.documentElement = null;
      this.cssConfiguration = null;
    }
  }


  @Override
  public void performImport() {
    if (styleSheetList != null) {
      styleSheet = mergeStyleSheetList(styleSheetList);
    }
    // Skips silently unless a sheet, a document element and a CSS configuration are all present; a
    // sheet without rules is skipped as well.
    if ((styleSheet != null) && (documentElement != null) && (cssConfiguration != null)) {
      CSSRuleListImpl ruleList = (CSSRuleListImpl)styleSheet.getCssRules();
      if (ruleList.getLength() > 0) {
        applyRules(documentElement, ruleList, defaultLanguage);
      }
    }
  }

  private void applyRules(Node node, CSSRuleListImpl ruleList, String defaultLanguage) {
    if (node != null) {
        // apply all rules to each node
      AbstractCSSRule rule;
      // Rules are applied in list order, so when several rules match one element, a later rule is
      // merged after an earlier one.
      for (int i = 0; i < ruleList.getLength(); i++) {
        rule = (AbstractCSSRule)ruleList.item(i);
        applyRule(rule, node, defaultLanguage);
      }
        // NOTE: post-Transformation to remove class attributes etc
      if (removeClassesEnabled) {
        // Runs after every rule has been tested against this node and before its children are
        // visited.
        removeClasses(node);
      }
        // continue with children
      Node child = node.getFirstChild();
      while (child != null) {
        // Recursion depth grows with the depth of the tree.
        applyRules(child, ruleList, defaultLanguage);
        child = child.getNextSibling();
      }
    }
  }

  private void applyRule(AbstractCSSRule rule, Node node, String defaultLanguage) {
    if (rule instanceof CSSStyleRuleImpl) {
      CSSStyleRuleImpl styleRule = (CSSStyleRuleImpl)rule;
      // Only element nodes can receive a style attribute; text, comment and other nodes are passed
      // over.
      if (DOMToolkit.isElementNode(node)) {
        if (styleRule.coversNode(node, cssConfiguration, defaultLanguage)) {
            // bring the style data in place
          mergeStyleAttribute(node, styleRule);
        }
      }
    }
  }



  private void mergeStyleAttribute(Node node, CSSStyleRuleImpl styleRule) {
    Node styleAttribute = null;

    if (node.hasAttributes()) {
      // STYLE_ELEMENT_NAME doubles as the attribute name, since both are "style".
      styleAttribute = node.getAttributes().getNamedItem(STYLE_ELEMENT_NAME);
    }
    if (styleAttribute == null) {
      // With no existing attribute, the rule's declaration text becomes the attribute value.
      DOMToolkit.setAttribute(node, "style", styleRule.getStyle().getCssText(), true);
    } else {
      String attributeStyleText = styleAttribute.getNodeValue();
      if ((attributeStyleText != null) && (attributeStyleText.length() > 0)) {
        CSSStyleDeclarationImpl attributeStyle = new CSSStyleDeclarationImpl();
        attributeStyle.setCssText(styleAttribute.getNodeValue());
        CSSStyleDeclarationImpl ruleStyle = styleRule.getStyle();
        // With replacement, the rule's declaration goes in through addStyle; every other method,
        // preservation and overwrite included, uses addMissingProperties instead.
        if (method == IMPORT_METHOD_REPLACEMENT) {
          attributeStyle.addStyle(ruleStyle);
        } else {
          attributeStyle.addMissingProperties(ruleStyle);
        }
        // The combined declaration is serialized back into the existing attribute node.
        styleAttribute.setNodeValue(attributeStyle.getCssText());
      } else {
        // An empty attribute value is treated like a missing one.
        styleAttribute.setNodeValue(styleRule.getStyle().getCssText());
      }
    }
  }


  private void removeClasses(Node node) {
    // Only nodes implementing ElementDOMClass have class lists to clear.
    if (node instanceof ElementDOMClass) {
      ((ElementDOMClass)node).getClassList().removeAllClasses();
    }
  }



  public CSSStyleSheetListImpl getStyleSheetList() {
    return styleSheetList;
  }

  public CSSStyleSheetImpl getStyleSheet() {
    return styleSheet;
  }

  public PSVIDocumentImplExt getDocument() {
    return document;
  }

  /**
   * Alias of getDocument; setExternalDocument likewise delegates to setDocument.
   */
  public PSVIDocumentImplExt getExternalDocument() {
    return getDocument();
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public void setRemoveClassesEnabled(boolean enabled) {
    removeClassesEnabled = enabled;
  }

  public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
    this.styleSheetList = styleSheetList;
    styleSheet = null;
  }

  public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
    this.styleSheet = styleSheet;
    styleSheetList = null;
  }

  /**
   * Unlike the constructors, this dereferences doc at once, so a null argument throws.
   */
  public void setDocument(PSVIDocumentImplExt doc) {
    this.document = doc;
    documentElement = doc.getDocumentElement();
    cssConfiguration = doc.getCSSConfiguration();
  }

  public void setExternalDocument(PSVIDocumentImplExt doc) {
    setDocument(doc);
  }

  public void setDefaultLanguage(String defaultLang) {
    this.defaultLanguage = defaultLang;
  }

}

















// end of file
