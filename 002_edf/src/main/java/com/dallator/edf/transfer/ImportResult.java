package com.dallator.edf.transfer;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The output of an import flavor: the data flavor and the data read from the transferable, the
 * document made from them, and the ranges of that document to insert. The styled document of the
 * importing component lets filters compute the styles of the imported elements.
 */
public class ImportResult {
    private DataFlavor dataFlavor;
    private Object transferData;
    private Document document;
    private BoundaryContainer[] ranges;
    private CSSStyledDocument styledDocument;

    public ImportResult() {
    }

    public void setDataFlavor(DataFlavor dataFlavor) {
        this.dataFlavor = dataFlavor;
    }

    /**
     * Returns the flavor the data was read with.
     */
    public DataFlavor getDataFlavor() {
        return dataFlavor;
    }

    public void setTransferData(Object transferData) {
        this.transferData = transferData;
    }

    /**
     * Returns the data read from the transferable.
     */
    public Object getTransferData() {
        return transferData;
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

    /**
     * Returns the ranges of the document to insert.
     */
    public BoundaryContainer[] getRanges() {
        return ranges;
    }

    public void setStyledDocument(CSSStyledDocument styledDocument) {
        this.styledDocument = styledDocument;
    }

    /**
     * Returns the styled document of the importing component, or null.
     */
    public CSSStyledDocument getStyledDocument() {
        return styledDocument;
    }

    /**
     * Readies the ranges for insertion: each is put in document order, and missing and collapsed
     * ranges, which hold nothing to insert, are dropped.
     */
    public void prepare() {
        if (ranges != null) {
            List prepared = new ArrayList(ranges.length);
            for (int i = 0; i < ranges.length; i++) {
                BoundaryContainer range = ranges[i];
                if (range != null && range.getStartContainer() != null
                        && range.getEndContainer() != null) {
                    range.normalize();
                    if (!range.getCollapsed()) {
                        prepared.add(range);
                    }
                }
            }
            ranges = (BoundaryContainer[]) prepared.toArray(new BoundaryContainer[prepared.size()]);
        }
    }

    /**
     * Drops the references, once the result is used.
     */
    public void release() {
        dataFlavor = null;
        transferData = null;
        document = null;
        ranges = null;
        styledDocument = null;
    }
}
