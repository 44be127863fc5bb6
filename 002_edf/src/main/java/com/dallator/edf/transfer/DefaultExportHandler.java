package com.dallator.edf.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * The export handler of an editor kit: each registered flavor exports the ranges when the export
 * is made, so the transferable keeps the content as it was when it was copied. The data flavors
 * come in the order the flavors were registered.
 */
public class DefaultExportHandler implements ExportHandler {
    private final List exportFlavors = new ArrayList();

    public DefaultExportHandler() {
    }

    public void addExportFlavor(ExportFlavor exportFlavor) {
        if (exportFlavor != null && !exportFlavors.contains(exportFlavor)) {
            exportFlavors.add(exportFlavor);
        }
    }

    public Transferable exportData(ExportParam param) {
        if (param == null || param.getRanges() == null || param.getRanges().length == 0) {
            return null;
        }
        TransferableImpl transferable = new TransferableImpl();
        for (int i = 0; i < exportFlavors.size(); i++) {
            ExportFlavor exportFlavor = (ExportFlavor) exportFlavors.get(i);
            try {
                Object data = exportFlavor.transformDocumentRanges(param);
                if (data != null) {
                    transferable.addFlavor(new DataFlavorImpl(exportFlavor.getMimeType(),
                        exportFlavor.getName(), data));
                }
            } catch (RuntimeException ex) {
                // one flavor failing leaves the others in the transferable
                ex.printStackTrace();
            }
        }
        return transferable.getTransferDataFlavors().length > 0 ? transferable : null;
    }

    /**
     * A data flavor that carries its data.
     */
    public static class DataFlavorImpl extends DataFlavor {
        private final transient Object data;

        /**
         * @throws IllegalArgumentException if the MIME type or its class is not valid
         */
        public DataFlavorImpl(String mimeType, String humanPresentableName, Object data) {
            super(mimeType, humanPresentableName);
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }

    /**
     * A transferable of data flavors that carry their data.
     */
    public static class TransferableImpl implements Transferable {
        private final List flavors = new ArrayList();

        public TransferableImpl() {
        }

        /**
         * Adds a flavor; one that equals a flavor added before replaces it.
         */
        public void addFlavor(DataFlavorImpl flavor) {
            for (int i = 0; i < flavors.size(); i++) {
                if (flavors.get(i).equals(flavor)) {
                    flavors.set(i, flavor);
                    return;
                }
            }
            flavors.add(flavor);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return (DataFlavor[]) flavors.toArray(new DataFlavor[flavors.size()]);
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return find(flavor) != null;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            DataFlavorImpl impl = find(flavor);
            if (impl == null) {
                throw new UnsupportedFlavorException(flavor);
            }
            return impl.getData();
        }

        private DataFlavorImpl find(DataFlavor flavor) {
            for (int i = 0; i < flavors.size(); i++) {
                DataFlavorImpl impl = (DataFlavorImpl) flavors.get(i);
                if (impl.equals(flavor)) {
                    return impl;
                }
            }
            return null;
        }
    }
}
