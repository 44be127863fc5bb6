/*
 * Builds the link's style sheet lazily. getSheet first filters on type and rel, then reuses the
 * cached sheet unless href or media differ from the values it was loaded with. setDisabled and
 * getDisabled act on that sheet rather than on an attribute. Changes to href, media, rel or type
 * through the plain setters change what the next getSheet returns.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.net.URI;
import java.util.StringTokenizer;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.html.HTMLLinkElement;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * The &lt;link&gt; element. A link whose rel names a "stylesheet" loads the CSS sheet its href
 * refers to, resolved against the base URI; the sheet is kept until href or media change.
 */
public class HTMLLinkElementImpl extends HTMLElementImpl implements HTMLLinkElement, LinkStyle {

  private static final long serialVersionUID = 4012749530138925307L;

  /**
   * Result of the last load. It is transient, so after deserialization it is null and the next
   * getSheet loads again.
   */
  private transient StyleSheet sheet;

  /**
   * Trimmed href that the sheet was loaded from.
   */
  private transient String loadedHref;

  /**
   * Media attribute the sheet was loaded with. It is compared untrimmed, so a whitespace change
   * also forces a reload.
   */
  private transient String loadedMedia;

  public HTMLLinkElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /**
   * The linked style sheet; null when the link is no style sheet link, is not CSS or cannot be
   * loaded.
   */
  @Override
  public StyleSheet getSheet() {
    // A link that fails the type or rel test returns null without touching the cached fields.
    if (!isStyleSheetLink()) {
      return(null);
    }
    // Href is trimmed before comparing and loading, so " a.css" and "a.css" share one cached
    // sheet.
    String href = getAttribute("href").trim();
    String media = getAttribute("media");
    // Nothing cached includes a failed earlier load, so an unloadable sheet is retried on every
    // call. Example: the first call with href a.css and media screen loads the sheet, a second
    // call reuses it, and after setMedia("print") it loads again.
    if (sheet == null || !href.equals(loadedHref) || !media.equals(loadedMedia)) {
      // These are recorded before loading, so they match the last attempt even when loadSheet
      // returns null.
      loadedHref = href;
      loadedMedia = media;
      sheet = loadSheet(href, media);
    }
    return(sheet);
  }

  private boolean isStyleSheetLink() {
    String type = getAttribute("type").trim();
    // An empty type counts as CSS; any other type must equal text/css ignoring case, so
    // type="text/xsl" rejects the link.
    if (type.length() > 0 && !"text/css".equalsIgnoreCase(type)) {
      return(false);
    }
    // Rel is split on whitespace, and any token equal to stylesheet ignoring case qualifies, so
    // rel="alternate StyleSheet" passes.
    StringTokenizer rels = new StringTokenizer(getAttribute("rel"));
    while (rels.hasMoreTokens()) {
      if ("stylesheet".equalsIgnoreCase(rels.nextToken())) {
        return(true);
      }
    }
    return(false);
  }

  private StyleSheet loadSheet(String href, String media) {
    // An empty href yields null without calling the parser.
    if (href.length() == 0) {
      return(null);
    }
    try {
      String base = getBaseURI();
      // A relative href is resolved by java.net.URI rules. For example, base /d/page.html with
      // href s/a.css gives /d/s/a.css. With no base URI the href is used unchanged.
      String url = (base != null) ? new URI(base).resolve(href).toString() : href;
      // A ClassCastException here, when the owner is not a ValidatingDocument, is caught below and
      // gives null.
      ValidatingDocument document = (ValidatingDocument) getOwnerDocument();
      CSSStyleSheetImpl loaded = (CSSStyleSheetImpl) document.getCSSOMParser().parseStyleSheet(new InputSource(url), this);
      if (loaded != null) {
        // The sheet's href becomes the resolved URL, not the raw attribute. Media and title are
        // copied only when present.
        loaded.setHref(url);
        if (media.length() > 0) {
          loaded.setMedia(media);
        }
        if (hasAttribute("title")) {
          loaded.setTitle(getAttribute("title"));
        }
      }
      return(loaded);
    } catch (Exception e) {
      return(null);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    // Disabling targets the sheet, so this may load it first, and it does nothing when there is no
    // sheet.
    StyleSheet styleSheet = getSheet();
    if (styleSheet != null) {
      styleSheet.setDisabled(disabled);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    StyleSheet styleSheet = getSheet();
    // Reports false when there is no sheet.
    return((styleSheet != null) && styleSheet.getDisabled());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setCharset(java.lang.String)
   */
  @Override
  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getCharset()
   */
  @Override
  public String getCharset() {
    return(getAttribute("charset"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setHref(java.lang.String)
   */
  @Override
  public void setHref(String href) {
    setAttribute("href", href);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getHref()
   */
  @Override
  public String getHref() {
    return(getAttribute("href"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setHreflang(java.lang.String)
   */
  @Override
  public void setHreflang(String hreflang) {
    setAttribute("hreflang", hreflang);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getHreflang()
   */
  @Override
  public String getHreflang() {
    return(getAttribute("hreflang"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setMedia(java.lang.String)
   */
  @Override
  public void setMedia(String media) {
    setAttribute("media", media);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getMedia()
   */
  @Override
  public String getMedia() {
    return(getAttribute("media"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setRel(java.lang.String)
   */
  @Override
  public void setRel(String rel) {
    setAttribute("rel", rel);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getRel()
   */
  @Override
  public String getRel() {
    return(getAttribute("rel"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setRev(java.lang.String)
   */
  @Override
  public void setRev(String rev) {
    setAttribute("rev", rev);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getRev()
   */
  @Override
  public String getRev() {
    return(getAttribute("rev"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setTarget(java.lang.String)
   */
  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getTarget()
   */
  @Override
  public String getTarget() {
    return(getAttribute("target"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLinkElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

}
