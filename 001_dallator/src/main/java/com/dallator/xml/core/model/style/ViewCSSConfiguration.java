/*
 * The CSS configuration of a styled document as the editing code sees it: it tells the selector
 * and style code which attributes of the document's elements carry style, class, id and language.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;

/**
 * CSS configuration of a document.
 */
public interface ViewCSSConfiguration extends CSSConfiguration {
}
