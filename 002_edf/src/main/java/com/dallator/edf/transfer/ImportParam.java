package com.dallator.edf.transfer;

import com.dallator.edf.JXMLComponent;

import java.awt.datatransfer.Transferable;
import java.util.Map;

/**
 * The input of an import: the component that imports, the transferable that holds the data and
 * the transfer properties that came with it (for instance from a paste with options).
 */
public class ImportParam {
    private JXMLComponent component;
    private Transferable transferable;
    private Map properties;

    public ImportParam() {
    }

    public void setComponent(JXMLComponent component) {
        this.component = component;
    }

    public JXMLComponent getComponent() {
        return component;
    }

    public void setTransferable(Transferable transferable) {
        this.transferable = transferable;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    /**
     * Returns the transfer properties, or null.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Drops the references, once the import is done.
     */
    public void release() {
        component = null;
        transferable = null;
        properties = null;
    }
}
