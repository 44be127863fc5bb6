/*
 * Nested XHTML element whose source value is always resolved as a location first; the value is
 * parsed as inline markup only when resolution fails or yields the base document itself.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxFormatter;

import org.xml.sax.InputSource;

public class InnerXHTMLURLReplacedElement extends InnerXHTMLReplacedElement {

    public InnerXHTMLURLReplacedElement(BoxFormatter replacedElementView) {
        super(replacedElementView);
    }

    /**
     * Utility method for resolving an input source for a property value.
     *
     * @param value The property value.
     * @param url   true if the property value is a URL, false if it is a string.
     * @return An input source.
     */
    protected InputSource resolveInputSource(CSSValueImpl value, boolean url) {
        return super.resolveInputSource(value, true);
    }

}
