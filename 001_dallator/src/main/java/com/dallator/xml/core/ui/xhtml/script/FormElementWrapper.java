package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.dom.DomUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * This class wraps HTMLFormElement objects in Javascript-compatible objects
 */

public class FormElementWrapper extends NativeJavaObject {

    /**
     * Construct a FormElementWrapper.
     *
     * @param scope the scope to use to create the object
     * @param javaObject the Java object to wrap
     * @param staticType the Java Class to use for the new object
     */
    public FormElementWrapper(Scriptable scope, Object javaObject, Class staticType) {
        super(scope, javaObject, staticType);
    }

    /**
     * Retrieve a property from this object. Note: we only need to bother with string
     * properties as names.
     *
     * @param name the name of the property - translates into the name attribute of
     * HTML elements
     * @param start the Scriptable to use to start the property lookup
     * @return the property value
     */
    public Object get(String name, Scriptable start) {
        HTMLCollection elements = ((HTMLFormElement)javaObject).getElements();
        int elementsLength = elements.getLength();
        for(int i=0; i<elementsLength; i++) {
            Node node = elements.item(i);
            if(DomUtils.getAttributeValue(node, "name", "", true).equalsIgnoreCase(name)) {
                return Context.javaToJS(node, this);
            }
        }
        return super.get(name, start);
    }
}
