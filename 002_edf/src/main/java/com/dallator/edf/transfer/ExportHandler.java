package com.dallator.edf.transfer;

import java.awt.datatransfer.Transferable;

/**
 * Exports the selection of an editor (copied or dragged) through the export flavors registered
 * with it.
 */
public interface ExportHandler {
    /**
     * Registers a flavor after those registered before.
     */
    void addExportFlavor(ExportFlavor exportFlavor);

    /**
     * Returns a transferable holding the data of every flavor that exported the ranges of the
     * parameter, or null if none did.
     */
    Transferable exportData(ExportParam param);
}
