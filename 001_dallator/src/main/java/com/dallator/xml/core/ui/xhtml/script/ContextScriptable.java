/*
 * Base for script objects that need the current JavaScript context and let Java code observe their
 * property changes. The context is stored per object and read by subclasses through
 * getJavaScriptContext, which returns null until it is set. A change to the context fires a
 * "javaScriptContext" event, and subclasses fire their own events through the typed helpers, all
 * going through one ChangeEventSupport that names this object as the source.
 */
package com.dallator.xml.core.ui.xhtml.script;

import com.dallator.util.beans.ChangeEventSupport;
import com.dallator.util.ObjectUtils;

import java.beans.PropertyChangeListener;

import org.mozilla.javascript.ScriptableObject;

/**
 * Scriptable object bound to a javascript context, with property change support.
 */
public abstract class ContextScriptable extends ScriptableObject {

    /** the support for change events. */
    private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

    /** The javascript context. */
    private JavaScriptContext javaScriptContext;

    /**
     * Set the javascript context.
     * @param javaScriptContext New javascript context.
     */
    public void setJavaScriptContext(JavaScriptContext javaScriptContext) {
        // Setting a value equal to the current one does nothing and fires no event.
        if (!ObjectUtils.areEqual(javaScriptContext, this.javaScriptContext)) {
            // The old value is captured before assignment so listeners receive both the previous
            // and the new context.
            JavaScriptContext oldValue = this.javaScriptContext;
            this.javaScriptContext = javaScriptContext;
            firePropertyChangeEvent("javaScriptContext", oldValue, javaScriptContext);
        }
    }

    /**
     * Get the javascript context.
     * @return Current javascript context.
     */
    public JavaScriptContext getJavaScriptContext() {
        return javaScriptContext;
    }

    /**
     * Add another listener for all property change events.
     * @param l Listener for all property change events.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Listeners added here hear every property, including "javaScriptContext".
        changeSupport.addPropertyChangeListener(l);
    }
    /**
     * Add another listener for the property with the given name.
     * @param propertyName Name of property to observe.
     * @param l Listener for all events with the name.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener l){
        // Such a listener hears only events fired with exactly this property name.
        changeSupport.addPropertyChangeListener(propertyName, l);
    }
    /**
     * Remove a listener for all property change events.
     * @param l Listener for all property change events.
     */
    public void removePropertyChangeListener(PropertyChangeListener l){
        changeSupport.removePropertyChangeListener(l);
    }
    /**
     * Remove a listener for the property with the given name.
     * @param propertyName Name of a property to observe.
     * @param l Listener for all events with the name.
     */
    public void removePropertyChangeListener(String propertyName,
                                              PropertyChangeListener l){
        changeSupport.removePropertyChangeListener(propertyName, l);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, Object oldValue, Object newValue) {
        // Final like the other overloads, so every event goes through the shared support object
        // and subclasses cannot bypass it.
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, boolean oldValue, boolean newValue) {
        // The primitive overloads let subclasses pass raw values without boxing them at the call
        // site.
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, int oldValue, int newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, float oldValue, float newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, double oldValue, double newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    /**
     * Fire the change event.
     * @param property Name of property to change.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     */
    protected final void firePropertyChangeEvent(String property, String oldValue, String newValue) {
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }
}
