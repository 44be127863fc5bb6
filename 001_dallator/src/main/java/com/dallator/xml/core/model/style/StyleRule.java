/*
 * Base of the CSS configurations of the program's documents. Besides answering which attribute
 * plays which selector role, it writes the inline style and the class names of an element back to
 * the attributes that hold them (removing the attribute when the text is empty), and tells its
 * listeners when the configuration changes, so that styles computed with it are recomputed.
 */
package com.dallator.xml.core.model.style;

import com.dallator.util.ListenerList;

import org.w3c.dom.Element;

/**
 * CSS configuration with write-back of style and class attributes.
 */
public abstract class StyleRule implements ViewCSSConfiguration {

    /**
     * Told when the configuration changes.
     */
    public interface ConfigurationListener {
        void onConfigurationChanged();
    }

    private final ListenerList listeners = new ListenerList();

    protected StyleRule() {
        super();
    }

    /**
     * @return the name of the attribute that holds the inline style
     */
    protected abstract String getStyleAttributeName();

    /**
     * @return the name of the attribute that holds the class names
     */
    protected abstract String getClassAttributeName();

    /**
     * Writes the style text to the element's style attribute; an empty text removes it.
     */
    public void setStyleAttribute(Element element, String cssText) {
        writeAttribute(element, getStyleAttributeName(), cssText);
    }

    /**
     * Writes the class names to the element's class attribute; an empty text removes it.
     */
    public void setClassAttribute(Element element, String classNames) {
        writeAttribute(element, getClassAttributeName(), classNames);
    }

    private static void writeAttribute(Element element, String name, String value) {
        if (value == null || value.trim().length() == 0) {
            if (element.hasAttribute(name)) {
                element.removeAttribute(name);
            }
        } else if (!value.equals(element.getAttribute(name)) || !element.hasAttribute(name)) {
            element.setAttribute(name, value);
        }
    }

    public void addCSSConfigurationChangedListener(ConfigurationListener listener) {
        this.listeners.add(listener);
    }

    public void removeCSSConfigurationChangedListener(ConfigurationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Tells every listener that the configuration changed.
     */
    protected void fireConfigurationChanged() {
        final Object[] all = this.listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((ConfigurationListener) all[i]).onConfigurationChanged();
        }
    }
}
