/*
 * A document together with the style sheets it is shown with, as the editing code and the view
 * use it: user agent, user and user-important sheets around the document's own (author) sheets,
 * style overrides on top, application values for applicationValue(), the media and the layout
 * mode, and the computed style of any node. Changes that styles depend on are announced to the
 * document's elements as CSSStyleChanged events. The style engine implements it.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.views.DocumentView;

/**
 * A document styled with CSS.
 */
public interface CSSStyledDocument {

    /** @return the styled document */
    DocumentView getDocument();

    /** @return the styled document */
    ValidatingDocument getStyledDocument();

    CSSStyleDeclaration getComputedStyle(Element element, String pseudoClass);

    /** @return the computed style of the node; a non-element node gets its parent's inherited style */
    ComputedCSSStyleDeclaration getComputedStyle(Node node);

    ComputedCSSStyleDeclaration getComputedStyle2(Node node);

    ComputedCSSStyleDeclaration resolveStyle(Node node, PseudoClassCombination pseudoClasses);

    ComputedCSSStyleDeclaration getPageStyle(int pageNumber, String pageName);

    /** @return the computed property of the node, or null */
    NonOMProperty getBaseProperty(Node node, String propertyName);

    String getLanguage(Element element);

    CSSStyleSheetListImpl getAuthorStyleSheets();

    CSSStyleSheetListImpl getUserAgentStylesheets();

    CSSStyleSheetListImpl getUserStylesheets();

    CSSStyleSheetListImpl getUserImportantStylesheets();

    void addUserAgentStyleSheet(CSSStyleSheetImpl styleSheet);

    void removeUserAgentStyleSheet(CSSStyleSheetImpl styleSheet);

    void addUserStyleSheet(CSSStyleSheetImpl styleSheet);

    void removeUserStyleSheet(CSSStyleSheetImpl styleSheet);

    void addUserImportantStyleSheet(CSSStyleSheetImpl styleSheet);

    void addStyleSheet(CSSStyleSheetImpl styleSheet);

    void removeStyleSheet(CSSStyleSheetImpl styleSheet);

    /** Parses the style sheet at the given URL. */
    CSSStyleSheetImpl parseStyleSheet(String url) throws IOException;

    void addStyleOverride(StyleOverride styleOverride);

    void removeStyleOverride(StyleOverride styleOverride);

    /** Restyles all nodes, after the style overrides changed their answers. */
    void notifyStyleChanges();

    /** Restyles the given nodes. */
    void processStyleChanges(Set<Node> nodes);

    /** Restyles the node. */
    void restyle(Node node);

    /** Drops the cached styles of the document's nodes. */
    void emptyCache(Document document);

    void setApplicationProperty(String key, Object value);

    MediaAcceptor getMediaAcceptor();

    void setMediaAcceptor(MediaAcceptor acceptor);

    boolean isPagedMedia();
}
