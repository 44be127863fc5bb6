/*
 * Holds import flavors in the order they were registered. canImport asks whether any flavor reads
 * one data flavor. importData hands the whole transferable to the flavors in turn.
 */
package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

/**
 * The import handler of an editor kit: it tries its flavors in the order they were registered and
 * takes the result of the first one that supports the transferable and imports it.
 */
public class DefaultImportHandler implements ImportHandler {
    private final List importFlavors = new ArrayList();

    public DefaultImportHandler() {
    }

    public void addImportFlavor(ImportFlavor importFlavor) {
        // Duplicates are judged by equals, so registering an equal flavor again keeps its first
        // position.
        if (importFlavor != null && !importFlavors.contains(importFlavor)) {
            importFlavors.add(importFlavor);
        }
    }

    public int getFlavorCount() {
        return importFlavors.size();
    }

    /**
     * Valid indexes run from 0 to getFlavorCount() - 1; any other index makes the list throw.
     */
    public ImportFlavor getFlavor(int index) {
        return (ImportFlavor) importFlavors.get(index);
    }

    public boolean canImport(DataFlavor dataFlavor) {
        for (int i = 0; i < importFlavors.size(); i++) {
            if (((ImportFlavor) importFlavors.get(i)).canImport(dataFlavor)) {
                return true;
            }
        }
        return false;
    }

    public ImportResult importData(ImportParam param) {
        // A null parameter or one without a transferable asks no flavor and yields null.
        Transferable transferable = param != null ? param.getTransferable() : null;
        if (transferable != null) {
            for (int i = 0; i < importFlavors.size(); i++) {
                ImportFlavor importFlavor = (ImportFlavor) importFlavors.get(i);
                if (importFlavor.isSupported(transferable)) {
                    ImportResult result = importFlavor.transformTransferData(param);
                    // A supporting flavor that yields null does not end the search; the next
                    // flavor is tried.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
