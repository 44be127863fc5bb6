/*
 * Makes an HTMLCollection usable from scripts by both name and index, as in forms["login"] or
 * forms[0]. Each lookup asks the collection first and wraps a found node for script; only when
 * nothing is found does it fall back to Rhino's normal Java member access.
 */
package com.dallator.xml.core.ui.xhtml.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * Collection wrapper for Javascript.
 */
public class CollectionWrapper extends NativeJavaObject {

    /**
     * The wrapped object must be an HTMLCollection, since both getters cast it without checking.
     */
    public CollectionWrapper(Scriptable scope, Object javaObject, Class staticType) {
        super(scope, javaObject, staticType);
    }

    /**
     * Get a named item from the collection.
     * @param name Name of the item.
     * @param start First object in the chain.
     * @return Found object.
     */
    public Object get(String name, Scriptable start) {
        HTMLCollection collection = (HTMLCollection)javaObject;
        // A name matching an item shadows a Java member of the same name, such as length.
        Node node = collection.namedItem(name);
        if (node != null) {
            return Context.javaToJS(node, this);
        }

        return super.get(name, start);
    }

    /**
     * Get item with the given index as JS-Object.
     * @param index Index.
     * @param start First object in the chain.
     * @return Found object.
     */
    public Object get(int index, Scriptable start) {
        HTMLCollection collection = (HTMLCollection)javaObject;
        // Under the DOM rules item returns null for an index outside the collection, so
        // collection[10] on a three-item collection goes to the fallback.
        Node node = collection.item(index);
        if (node != null) {
            return Context.javaToJS(node, this);
        }

        return super.get(index, start);

    }

}
