package com.dallator.edf.styletemplates;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Loads style templates from the editor kit's document and keeps the container in step as
 * documents are set and removed.
 */
public class StyleTemplateManager extends BaseToolkit {

    private boolean                 attached;
    private StyleTemplateProvider   provider;
    private StyleTemplateContainer  container;
    private StyleTemplateTools      tools;
    private ContextTrackerFactory   contextTrackerFactory;
    private String                  defaultActionName = "Default";

    /**
     * Constructor for the StyleTemplateManager object
     *
     * @param editorKit the editor kit whose document changes are tracked
     */
    public StyleTemplateManager(XMLEditorKit editorKit) {
        super(editorKit);
        tools = new StyleTemplateTools(this);
        provider = new DynamicStyleTemplateProvider(this);
        container = new StyleTemplateContainer(this);
        contextTrackerFactory = new ContextTrackerFactory();
        attached = false;
        // Attaching and detaching depend only on this listener, so templates load when a document
        // is set and not before.
        editorKit.addPropertyChangeListener("document", new DocumentListener());
    }

    private void attachDocument() {
        XMLEditorKit editorKit = getEditorKit();
        provider.init(getStyledDocument(), tools, true);
        container.addTemplates(provider.getStyleTemplates());
        contextTrackerFactory.init(editorKit);
        attached = true;
    }

    private void detachDocument() {
        contextTrackerFactory.release();
        provider.release(true);
        container.clear();
        attached = false;
    }

    /**
     * Does nothing while no document is attached; otherwise templates are rebuilt from the current
     * provider settings.
     */
    public void reloadStyleTemplates(boolean reinstall) {
        if (attached) {
            this.container.clear();
            provider.init(getStyledDocument(), tools, reinstall);
            this.container.addTemplates(provider.getStyleTemplates());
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(SystemToolkit.getSimpleClassName(getClass()));
        buf.append(" [");
        buf.append(hashCode());
        buf.append("]: ");
        List templates = container.getStyleTemplates();
        for (int i = 0; i < templates.size(); i++) {
            buf.append(templates.get(i).toString());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Gets the provider attribute of the StyleTemplateManager object
     *
     * @return The provider value
     */
    public StyleTemplateProvider getProvider() {
        return provider;
    }

    /**
     * Gets the container attribute of the StyleTemplateManager object
     *
     * @return The container value
     */
    public StyleTemplateContainer getContainer() {
        return container;
    }

    /**
     * Gets the tools attribute of the StyleTemplateManager object
     *
     * @return The tools value
     */
    public StyleTemplateTools getTools() {
        return tools;
    }

    /**
     * Gets the contextTrackerFactory attribute of the StyleTemplateManager object
     *
     * @return The contextTrackerFactory value
     */
    ContextTrackerFactory getContextTrackerFactory() {
        return contextTrackerFactory;
    }

    public String getDefaultActionName() {
        return defaultActionName;
    }

    public void setDefaultActionName(String defaultActionName) {
        this.defaultActionName = defaultActionName;
    }

    /**
     * Gets the styledDocument attribute of the StyleTemplateManager object
     *
     * @return The styledDocument value
     */
    CSSStyledDocument getStyledDocument() {
        return getEditorKit().getStyledDocument();
    }

    /**
     * Attaches to a newly set document and detaches from a removed one.
     */
    private class DocumentListener implements PropertyChangeListener {

        /**
         * Only a change from no document to a document, or the reverse, has any effect; swapping
         * one document for another directly does neither.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            Object oldDoc = evt.getOldValue();
            Object newDoc = evt.getNewValue();
            if ((newDoc == null) && (oldDoc != null)) {
                detachDocument();
            } else if ((oldDoc == null) && (newDoc != null)){
                attachDocument();
            }
        }

    }
}
