/*
 * Types that take part in computing styles for a styled document.
 */
package com.dallator.xml.core.model.style;

import org.w3c.dom.Node;

/**
 * Parts of style computation.
 */
public interface StyleComputer {

    /**
     * Supplies the named strings of a section node that generated content shows, such as the text
     * of an insertion or deletion.
     */
    interface SectionStringRetriever {

        /**
         * @return the string of the given name for the node, or null when the node has none
         */
        String getString(Node node, String stringName);
    }
}
