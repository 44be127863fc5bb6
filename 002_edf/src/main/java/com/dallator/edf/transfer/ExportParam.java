package com.dallator.edf.transfer;

import com.dallator.edf.JXMLComponent;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Document;

/**
 * The input of an export: the component, its document and the ranges to export.
 */
public class ExportParam {
    private JXMLComponent component;
    private Document document;
    private BoundaryContainer[] ranges;

    public ExportParam() {
    }

    public void setComponent(JXMLComponent component) {
        this.component = component;
    }

    public JXMLComponent getComponent() {
        return component;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public void setRanges(BoundaryContainer[] ranges) {
        this.ranges = ranges;
    }

    public BoundaryContainer[] getRanges() {
        return ranges;
    }

    /**
     * Drops the references, once the export is done.
     */
    public void release() {
        component = null;
        document = null;
        ranges = null;
    }
}
