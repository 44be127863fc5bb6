package com.dallator.xml.core.ui.xhtml.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLFormElement;

/**
 * This class wraps and translates Java objects into Javascript objects
 */

public class ScriptWrapFactory extends WrapFactory {

    /**
     * Constructs a ScriptWrapFactory.
     */
    public ScriptWrapFactory() {
        super();
    }

    /**
     * Wraps DOM documents, forms, collections and node lists in their dedicated wrappers,
     * and any other Java object in a plain NativeJavaObject.
     *
     * @param context the current Context
     * @param scope the scope of the wrapper
     * @param javaObject the Java object to wrap
     * @param staticType the static type of the Java object
     * @return the wrapper for the Java object
     */
    public Scriptable wrapAsJavaObject(Context context, Scriptable scope, Object javaObject, Class staticType) {
        if(javaObject instanceof HTMLDocument) {
            return new NamedFormWrapper(scope, javaObject, staticType);
        } else if(javaObject instanceof HTMLFormElement) {
            return new FormElementWrapper(scope, javaObject, staticType);
        } else if(javaObject instanceof HTMLCollection) {
            return new CollectionWrapper(scope, javaObject, staticType);
        } else if(javaObject instanceof NodeList) {
            return new NodeListWrapper(scope, javaObject, staticType);
        }
        return new NativeJavaObject(scope, javaObject, staticType);
    }
}
