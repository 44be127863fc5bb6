package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;

/**
 * Imports transfer data (pasted or dropped) into an editor through the import flavors registered
 * with it. The flavors are kept in the order of preference they were added in.
 */
public interface ImportHandler {
    /**
     * Registers a flavor after those registered before.
     */
    void addImportFlavor(ImportFlavor importFlavor);

    int getFlavorCount();

    ImportFlavor getFlavor(int index);

    /**
     * True if one of the flavors reads data of the data flavor.
     */
    boolean canImport(DataFlavor dataFlavor);

    /**
     * Imports the transferable of the parameter through the first flavor that succeeds.
     *
     * @return the result, or null if no flavor could import the data
     */
    ImportResult importData(ImportParam param);
}
