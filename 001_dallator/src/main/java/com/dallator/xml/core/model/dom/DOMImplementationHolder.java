/*
 * Hands out the DOM implementation the program's documents report and create documents with.
 */
package com.dallator.xml.core.model.dom;

import org.w3c.dom.DOMImplementation;

/**
 * Holder of the program's DOM implementation.
 */
public final class DOMImplementationHolder {

    private DOMImplementationHolder() {
    }

    /**
     * @return the shared DOM implementation of the program's documents
     */
    public static DOMImplementation getDOMImplementation() {
        return PSVIDOMImplementationImplExt.getDOMImplementation();
    }
}
