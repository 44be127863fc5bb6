/*
 * The class names of an element as a token list, with the names the editing code uses for its
 * queries: hasClass, getSize and removeAllClasses.
 */
package com.dallator.xml.core.model.dom;

/**
 * List of the class names of an element.
 */
public interface ClassList extends TokenList {

    default boolean hasClass(String className) {
        return contains(className);
    }

    default int getSize() {
        return size();
    }

    default void removeAllClasses() {
        clear();
    }
}
