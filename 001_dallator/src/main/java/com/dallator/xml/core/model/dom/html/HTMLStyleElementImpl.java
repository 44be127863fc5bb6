package com.dallator.xml.core.model.dom.html;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.io.StringReader;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLStyleElement;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * The &lt;style&gt; element. Its sheet is parsed from its text when first asked for and then kept
 * in step with the text both ways: changing the text reloads the same sheet object, and changing
 * the sheet writes its CSS text back into the element. An update counter keeps the two directions
 * from feeding each other.
 */
public class HTMLStyleElementImpl extends HTMLElementImpl implements HTMLStyleElement, LinkStyle {

  private static final long serialVersionUID = -6930472536710253415L;

  private transient CSSStyleSheetImpl sheet;

  /** Nonzero while the text is copied into the sheet or the sheet into the text. */
  private transient int updateDepth = 0;

  public HTMLStyleElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
    // Any change below the element, or of its attributes, reaches the sheet.
    addEventListener("DOMSubtreeModified", new ContentListener(), false);
  }

  /**
   * The sheet of this element, parsed from its text; null for a style type other than CSS.
   */
  @Override
  public StyleSheet getSheet() {
    if (!isCSS()) {
      return(null);
    }
    if (sheet == null) {
      updateDepth++;
      try {
        ValidatingDocument document = (ValidatingDocument) getOwnerDocument();
        sheet = (CSSStyleSheetImpl) document.getCSSOMParser().parseStyleSheet(
            new InputSource(new StringReader(getTextContent())), this);
        if (sheet == null) {
          return(null);
        }
        if (hasAttribute("media")) {
          sheet.setMedia(getAttribute("media"));
        }
        if (hasAttribute("title")) {
          sheet.setTitle(getAttribute("title"));
        }
        sheet.addStyleChangeListener(new SheetListener());
      } catch (Exception e) {
        sheet = null;
      } finally {
        updateDepth--;
      }
    }
    return(sheet);
  }

  private boolean isCSS() {
    String type = getAttribute("type").trim();
    return(type.length() == 0 || "text/css".equalsIgnoreCase(type));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    StyleSheet styleSheet = getSheet();
    if (styleSheet != null) {
      styleSheet.setDisabled(disabled);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    StyleSheet styleSheet = getSheet();
    return((styleSheet != null) && styleSheet.getDisabled());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#setMedia(java.lang.String)
   */
  @Override
  public void setMedia(String media) {
    setAttribute("media", media);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#getMedia()
   */
  @Override
  public String getMedia() {
    return(getAttribute("media"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLStyleElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /**
   * Copies the element's text and media into the sheet.
   */
  final class ContentListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {
      if (sheet != null && updateDepth <= 0) {
        updateDepth++;
        try {
          sheet.setCssText(getTextContent());
          sheet.setMedia(getAttribute("media"));
        } finally {
          updateDepth--;
        }
      }
    }
  }

  /**
   * Writes the sheet's CSS text back into the element.
   */
  final class SheetListener implements StyleChangeListener {

    @Override
    public void styleChanged(StyleChangeEvent event) {
      if (updateDepth <= 0) {
        updateDepth++;
        try {
          setTextContent(sheet.getCssText());
        } finally {
          updateDepth--;
        }
      }
    }
  }

}
