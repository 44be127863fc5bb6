/*
 * Lets scripts reach a document's forms by name, as in document.myForm, on top of normal access to
 * the wrapped HTMLDocument's Java members. Each lookup scans the forms first and only then falls
 * back to Rhino's member lookup, so a form whose name matches a document member hides that member.
 */
package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.dom.DomUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;

/**
 * Wrapper for HTMLDocument to allow access to form objects by name.
 */
public class NamedFormWrapper extends NativeJavaObject {

    /**
     * Create a new form wrapper.
     * @param scope The javascript scope.
     * @param javaObject The java object to wrap.
     * @param staticType Type of the java object.
     */
    public NamedFormWrapper(Scriptable scope, Object javaObject, Class staticType) {
        super(scope, javaObject, staticType);
    }

    /**
     * Get the property with the given name.
     * @param name Name of the property.
     * @param start First object in the chain.
     * @return The found object.
     */
    public Object get(String name, Scriptable start) {
        // The cast assumes the wrapper was built around an HTMLDocument; any other object raises
        // ClassCastException on every property read.
        org.w3c.dom.html.HTMLDocument document = (org.w3c.dom.html.HTMLDocument)javaObject;
        HTMLCollection forms = document.getForms();
        int size = forms.getLength();
        // A linear scan on every property access; the first form whose name matches wins when
        // several share a name.
        for (int index = 0; index < size; index++) {
            Node form = forms.item(index);
            String formName = DomUtils.getAttributeValue(form, "name", "", true);
            // The match ignores case, so a form named "Order" answers to both document.order and
            // document.ORDER.
            if (formName.equalsIgnoreCase(name)) {
                return Context.javaToJS(form, this);
            }
        }

        // No form matched, so ordinary Java methods and bean properties of the document are
        // resolved here.
        return super.get(name, start);
    }

}
