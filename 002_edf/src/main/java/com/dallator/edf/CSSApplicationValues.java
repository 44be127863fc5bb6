/*
 * Holds named values that are copied into the component's CSSStyledDocument as application
 * properties each time a view is about to be initialized. Values set here take effect at the next
 * view initialization, through the document listener registered in the constructor.
 */
package com.dallator.edf;

import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CSSApplicationValues {

    final JXMLComponent component;
    /**
     * Null until the first putValue, and reset to null when the last entry is removed.
     */
    HashMap<String,Object> values;

    public CSSApplicationValues(JXMLComponent component) {
        this.component = component;
        component.addDocumentListener(new ComponentDocumentListener());
    }

    public JXMLComponent getComponent() {
        return component;
    }

    public void putValue(String name, Object value) {
        // Null names are ignored; null values are stored.
        if (name != null) {
            if (values == null) {
                values = new HashMap<String,Object>();
            }
            values.put(name, value);
        }
    }

    public void putAll(CSSApplicationValues applicationValues) {
        if (applicationValues != null) {
            HashMap map = applicationValues.values;
            if (map != null) {
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                // Entries from the other object overwrite entries of the same name here. An object
                // with no values adds nothing.
                for (Map.Entry entry : entrySet) {
                    putValue((String) entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public Object getValue(String name) {
        if (this.values != null && name != null) {
            return values.get(name);
        }
        return null;
    }

    public Object removeValue(String name) {
        if (values != null && name != null) {
            Object obj = values.remove(name);
            // Dropping the empty map keeps "no values" as a null field, which every reader checks
            // for.
            if (values.isEmpty()) {
                values = null;
            }
            return obj;
        }
        return null;
    }

    final class ComponentDocumentListener implements DocumentListener {

        public void preViewInitialization() {
            // With no values, the styled document is left untouched.
            if (values != null) {
                CSSStyledDocument styledDocument = component.getStyledDocument();
                Set<Map.Entry<String, Object>> entrySet = values.entrySet();
                for (Map.Entry entry : entrySet) {
                    styledDocument.setApplicationProperty((String) entry.getKey(), entry.getValue());
                }
            }
        }

        public void afterViewInitialization() {
            // nothing to do
        }

        public void preViewClosing() {
            // nothing to do
        }

        public void afterViewClosing() {
            // nothing to do
        }
    }

}
