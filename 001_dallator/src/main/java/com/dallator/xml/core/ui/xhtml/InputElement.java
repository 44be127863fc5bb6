/*
 * Base of the form controls of input elements: they read and write the value attribute and know
 * the input's name.
 */
package com.dallator.xml.core.ui.xhtml;

/**
 * Form control of an input element.
 */
public abstract class InputElement extends FormElement {

    protected InputElement(final FormElementFormatter formatter) {
        super(formatter);
    }

    /**
     * @return the value attribute, "" without one
     */
    public String getValue() {
        return getAttribute("value", "");
    }

    public void setValue(String value) {
        setAttribute("value", (value != null) ? value : "");
    }

    /**
     * @return the name attribute, "" without one
     */
    public String getName() {
        return getAttribute("name", "");
    }
}
