package com.dallator.xml.core.ui.xhtml.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class wraps NodeList objects in Javascript-compatible objects
 */

public class NodeListWrapper extends NativeJavaObject {

    /**
     * Construct a NodeListWrapper.
     *
     * @param scope the scope to use to create the object
     * @param javaObject the Java object to wrap
     * @param staticType the Java Class to use for the new object
     */
    public NodeListWrapper(Scriptable scope, Object javaObject, Class staticType) {
        super(scope, javaObject, staticType);
    }

    /**
     * Retrieve an indexed property from this object: the node at the given index of the
     * wrapped list, if any.
     *
     * @param index the index to retrieve the property for
     * @param start the Scriptable to use to start the property lookup
     * @return the property value
     */
    public Object get(int index, Scriptable start) {
        Node node = ((NodeList)javaObject).item(index);
        if(node != null) {
            return Context.javaToJS(node, this);
        }
        return super.get(index, start);
    }

}
