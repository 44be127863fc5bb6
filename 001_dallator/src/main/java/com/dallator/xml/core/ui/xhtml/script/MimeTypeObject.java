/*
 * Script object reporting the JavaScript class name MimeType, adding no properties of its own.
 */
package com.dallator.xml.core.ui.xhtml.script;

/**
 * JavaScript mime type object.
 */
public class MimeTypeObject extends ContextScriptable {

    /**
     * Get name of JavaScript object.
     * @return Name of JavaScript object.
     */
    public String getClassName() {
        return "MimeType";
    }

}
