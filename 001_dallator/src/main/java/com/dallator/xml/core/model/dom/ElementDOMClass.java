/*
 * An element whose class names are offered as a ClassList.
 */
package com.dallator.xml.core.model.dom;

/**
 * Element with a class list.
 */
public interface ElementDOMClass extends ClassedElement {

    /**
     * @return the element's class names, or null when the document has no CSS configuration
     */
    ClassList getClassList();
}
