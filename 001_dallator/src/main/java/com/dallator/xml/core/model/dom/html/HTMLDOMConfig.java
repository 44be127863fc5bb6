/*
 * Maps HTML tag names to element implementation classes and builds elements by reflection. Tag
 * names are upper-cased before lookup, so the map's upper-case keys match any spelling. An unknown
 * tag, or a class without the expected public constructor, gives null instead of an element. The
 * namespace plays no part in choosing the class; it is only passed on to the constructor.
 */
package com.dallator.xml.core.model.dom.html;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

public final class HTMLDOMConfig {

  /**
   * Each mapped class must have a public constructor taking exactly these three types, in this
   * order, or findConstructor finds none.
   */
  private static final Class<?>[] ctorSignature = new Class<?>[] { HTMLDocumentImpl.class, String.class, String.class };

  /**
   * Built anew for each instance of this class, and never changed after construction.
   */
  private final HashMap<String, Class<?>> tagClassMap;

  public HTMLDOMConfig() {
    this.tagClassMap = buildTagMap();
  }

  public Class<?> getClass(String tagName) {
    // Locale.ENGLISH keeps the upper-casing free of locale-specific rules, so "div", "Div" and
    // "DIV" all find the DIV entry. A null tagName throws NullPointerException.
    return(tagClassMap.get(tagName.toUpperCase(Locale.ENGLISH)));
  }

  /**
   * Returns null when the tag has no mapped class or the class lacks the constructor, which leaves
   * the fallback to the caller.
   */
  public Element createElementNS(HTMLDocumentImpl document, String namespace, String tagName) {
    Constructor<?> ctor = findConstructor(namespace, tagName);
    if (ctor != null) {
      try {
        return ((Element) ctor.newInstance(document, namespace, tagName));
      } catch (Exception e) {
        // Any reflective failure, including an exception thrown by the element's constructor,
        // comes out as an unchecked RuntimeException wrapping the cause.
        throw(new RuntimeException(e));
      }
    }
    return(null);
  }


  private Constructor<?> findConstructor(String namespace, String tagName) {
    Class<?> clazz = getClass(tagName);
    if (clazz != null) {
      try {
        // getConstructor finds only public constructors, so a non-public one with the right
        // signature is treated as absent.
        return(clazz.getConstructor(ctorSignature));
      } catch (NoSuchMethodException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  private HashMap<String, Class<?>> buildTagMap() {
    // Keys must be upper case to match getClass. Several tags share one class: H1 to H6,
    // BLOCKQUOTE and Q, DEL and INS, TD and TH, COL and COLGROUP, and TBODY, THEAD and TFOOT.
    HashMap<String, Class<?>> rv = new HashMap<String, Class<?>>();
    rv.put("A", HTMLAnchorElementImpl.class);
    rv.put("APPLET", HTMLAppletElementImpl.class);
    rv.put("AREA", HTMLAreaElementImpl.class);
    rv.put("BASE", HTMLBaseElementImpl.class);
    rv.put("BASEFONT", HTMLBaseFontElementImpl.class);
    rv.put("BLOCKQUOTE", HTMLQuoteElementImpl.class);
    rv.put("BODY", HTMLBodyElementImpl.class);
    rv.put("BR", HTMLBRElementImpl.class);
    rv.put("BUTTON", HTMLButtonElementImpl.class);
    rv.put("CANVAS", HTMLCanvasElementImpl.class);
    rv.put("DEL", HTMLModElementImpl.class);
    rv.put("DIR", HTMLDirectoryElementImpl.class);
    rv.put("DIV", HTMLDivElementImpl.class);
    rv.put("DL", HTMLDListElementImpl.class);
    rv.put("EMBED", HTMLEmbedElementImpl.class);
    rv.put("FIELDSET", HTMLFieldSetElementImpl.class);
    rv.put("FONT", HTMLFontElementImpl.class);
    rv.put("FORM", HTMLFormElementImpl.class);
    rv.put("FRAME", HTMLFrameElementImpl.class);
    rv.put("FRAMESET", HTMLFrameSetElementImpl.class);
    rv.put("HEAD", HTMLHeadElementImpl.class);
    rv.put("H1", HTMLHeadingElementImpl.class);
    rv.put("H2", HTMLHeadingElementImpl.class);
    rv.put("H3", HTMLHeadingElementImpl.class);
    rv.put("H4", HTMLHeadingElementImpl.class);
    rv.put("H5", HTMLHeadingElementImpl.class);
    rv.put("H6", HTMLHeadingElementImpl.class);
    rv.put("HR", HTMLHRElementImpl.class);
    rv.put("HTML", HTMLHtmlElementImpl.class);
    rv.put("IFRAME", HTMLIFrameElementImpl.class);
    rv.put("IMG", HTMLImageElementImpl.class);
    rv.put("INPUT", HTMLInputElementImpl.class);
    rv.put("INS", HTMLModElementImpl.class);
    rv.put("ISINDEX", HTMLIsIndexElementImpl.class);
    rv.put("LABEL", HTMLLabelElementImpl.class);
    rv.put("LEGEND", HTMLLegendElementImpl.class);
    rv.put("LI", HTMLLIElementImpl.class);
    rv.put("LINK", HTMLLinkElementImpl.class);
    rv.put("MAP", HTMLMapElementImpl.class);
    rv.put("MENU", HTMLMenuElementImpl.class);
    rv.put("META", HTMLMetaElementImpl.class);
    rv.put("OBJECT", HTMLObjectElementImpl.class);
    rv.put("OL", HTMLOListElementImpl.class);
    rv.put("OPTGROUP", HTMLOptGroupElementImpl.class);
    rv.put("OPTION", HTMLOptionElementImpl.class);
    rv.put("P", HTMLParagraphElementImpl.class);
    rv.put("PARAM", HTMLParamElementImpl.class);
    rv.put("PRE", HTMLPreElementImpl.class);
    rv.put("Q", HTMLQuoteElementImpl.class);
    rv.put("SCRIPT", HTMLScriptElementImpl.class);
    rv.put("SELECT", HTMLSelectElementImpl.class);
    rv.put("STYLE", HTMLStyleElementImpl.class);
    rv.put("TABLE", HTMLTableElementImpl.class);
    rv.put("CAPTION", HTMLTableCaptionElementImpl.class);
    rv.put("TD", HTMLTableCellElementImpl.class);
    rv.put("TH", HTMLTableCellElementImpl.class);
    rv.put("COL", HTMLTableColElementImpl.class);
    rv.put("COLGROUP", HTMLTableColElementImpl.class);
    rv.put("TR", HTMLTableRowElementImpl.class);
    rv.put("TBODY", HTMLTableSectionElementImpl.class);
    rv.put("THEAD", HTMLTableSectionElementImpl.class);
    rv.put("TFOOT", HTMLTableSectionElementImpl.class);
    rv.put("TEXTAREA", HTMLTextAreaElementImpl.class);
    rv.put("TITLE", HTMLTitleElementImpl.class);
    rv.put("UL", HTMLUListElementImpl.class);
    return(rv);
  } 

}
