/*
 * Imports an external style sheet, or a merged list of sheets, into the style element of a
 * destination document. performImport merges a list first when one is set, then looks for the
 * first embedded sheet whose owner node is named "style". If there is none, it appends a new style
 * element under head and copies the external CSS text into it. Otherwise it merges the external
 * sheet into the existing one with the inherited method and writes the merged text back. The
 * single-sheet and list setters clear each other.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

public class StyleElementImport extends StyleImporter {

  private static final String STYLE_ELEMENT_NAME = "style";

  private CSSStyleSheetImpl externalStyleSheet = null;
  private CSSStyleSheetListImpl externalStyleSheets = null;
  private PSVIDocumentImplExt destinationDocument = null;


  public StyleElementImport() {
    this.externalStyleSheet = null;
    this.externalStyleSheets = null;
    this.destinationDocument = null;
  }

  /**
   * Leaves externalStyleSheets null, so performImport uses the given sheet directly.
   */
  public StyleElementImport(CSSStyleSheetImpl externalStyleSheet, PSVIDocumentImplExt destinationDocument) {
    this.externalStyleSheet = externalStyleSheet;
    this.destinationDocument = destinationDocument;
  }

  public void performImport() {
    if (externalStyleSheets != null) {
      // Uses MultipleSheetMerger with the current method; a null result stops the import at the
      // next check.
      externalStyleSheet = mergeStyleSheetList(externalStyleSheets);
    }
    // An external sheet without rules changes nothing.
    if ((externalStyleSheet != null) && (externalStyleSheet.getCssRules().getLength() > 0)) {
      // destinationDocument must already be set, since it is dereferenced here without a null
      // check.
      CSSStyleSheetListImpl styleList = (CSSStyleSheetListImpl)destinationDocument.getEmbeddedStyleSheets();
      CSSStyleSheetImpl styleSheet = null;;
      if (styleList.getChildCount() > 0) {
        styleSheet = findStyleElementSheet(styleList);
      }
      if (styleSheet == null) {
        // Returns null when the document element has no head child, in which case nothing is
        // imported.
        styleSheet = createHeadStyleSheet();
        if (styleSheet != null) {
          styleSheet.setCssText(externalStyleSheet.getCssText());
        }
      } else {
          // default behavior: replace existing attributes
        StyleSheetMerge sheetMerge = new StyleSheetMerge(styleSheet, externalStyleSheet);
        sheetMerge.setMethod(this.method);
        CSSStyleSheetImpl mergedStyleSheet = sheetMerge.performMerge();
        if (mergedStyleSheet != null) {
          // performMerge builds a new sheet, so its text is copied back to make the change appear
          // in the document's own style sheet.
          styleSheet.setCssText(mergedStyleSheet.getCssText());
        }
      }
    }
  }


  private CSSStyleSheetImpl findStyleElementSheet(CSSStyleSheetListImpl styleList) {
    CSSStyleSheetImpl styleSheet = null;
    if ((styleList != null) && (styleList.getLength() >= 0)) {
      CSSStyleSheetImpl testSheet;
      Node node;
      for (int i = 0; i < styleList.getLength(); i++) {
        testSheet = (CSSStyleSheetImpl)styleList.getItem(i);
        node = testSheet.getOwnerNode();
        // The owner node's name must match exactly, case included, and the first such sheet wins
        // even if later style elements exist.
        if ((node != null) && (node.getNodeName().equals(STYLE_ELEMENT_NAME))) {
          styleSheet = testSheet;
          break;
        }
      }
    }
    return styleSheet;
  }


  private CSSStyleSheetImpl createHeadStyleSheet() {
    CSSStyleSheetImpl styleSheet = null;
    Node head = DOMToolkit.getChildByName(getDestinationDocument().getDocumentElement(), "head", true);
    if (head != null) {
      Element style = getDestinationDocument().createElement(STYLE_ELEMENT_NAME);
      head.appendChild(style);
      // The new element must implement LinkStyle or this cast throws; its sheet is used only when
      // it is a CSSStyleSheetImpl.
      StyleSheet sheet = ((LinkStyle)style).getSheet();
      if (sheet instanceof CSSStyleSheetImpl) {
        styleSheet = (CSSStyleSheetImpl)sheet;
      }
    }
    return styleSheet;
  }







  public CSSStyleSheetImpl getExternalStyleSheet() {
    return externalStyleSheet;
  }

  public PSVIDocumentImplExt getDestinationDocument() {
    return destinationDocument;
  }

  public void setExternalStyleSheet(CSSStyleSheetImpl externalStyle) {
    this.externalStyleSheet = externalStyle;
    externalStyleSheets = null;
  }

  public void setExternalStyleSheets(CSSStyleSheetListImpl externalStyleList) {
    this.externalStyleSheets = externalStyleList;
    externalStyleSheet = null;
  }

  public void setDestinationDocument(PSVIDocumentImplExt destinationDocument) {
    this.destinationDocument = destinationDocument;
  }



}



















// end of file
