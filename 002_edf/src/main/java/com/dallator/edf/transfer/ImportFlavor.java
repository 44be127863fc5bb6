package com.dallator.edf.transfer;

import com.dallator.edf.JXMLComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports one kind of transfer data (HTML, plain text, images, ...): it names the data flavors it
 * reads, in the order it prefers them, and turns the data into a document and the ranges of that
 * document to insert. {@link #transformTransferData(ImportParam)} runs the steps: the data is read
 * with the first supported data flavor, {@link #createDocument} makes the document, the import
 * filters are applied in the order they were added, and {@link #determineRanges} finds the ranges.
 * Each step returns true to stop the import; a document that cannot be made from the data of one
 * data flavor is made from the next one offered.
 * <p>
 * The id names the flavor (the import handler looks flavors up by it); the name and description
 * are shown to the user.
 * </p>
 */
public abstract class ImportFlavor {
    private final String id;
    private final String mimeType;
    private String name;
    private String description;
    private final List dataFlavors = new ArrayList();
    private final List importFilters = new ArrayList();

    /**
     * @param id the identifier of the flavor
     * @param mimeType the MIME type of the data the flavor imports
     * @param name the name shown to the user
     * @param description the description shown to the user
     */
    protected ImportFlavor(String id, String mimeType, String name, String description) {
        this.id = id;
        this.mimeType = mimeType;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /* Data flavors */

    /**
     * Adds a data flavor the flavor reads, given by its MIME type with representation class.
     *
     * @throws IllegalArgumentException if the MIME type or its class is not valid
     */
    public void addDataFlavor(String mimeType) {
        try {
            addDataFlavor(new DataFlavor(mimeType));
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public void addDataFlavor(DataFlavor dataFlavor) {
        if (dataFlavor != null && !dataFlavors.contains(dataFlavor)) {
            dataFlavors.add(dataFlavor);
        }
    }

    /**
     * Adds a data flavor that is read in preference to the ones added before.
     */
    protected void addPreferredDataFlavor(String mimeType) {
        try {
            DataFlavor dataFlavor = new DataFlavor(mimeType);
            dataFlavors.remove(dataFlavor);
            dataFlavors.add(0, dataFlavor);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * True if the flavor reads data of the data flavor.
     */
    public boolean canImport(DataFlavor dataFlavor) {
        return dataFlavor != null && dataFlavors.contains(dataFlavor);
    }

    /**
     * True if the transferable offers data of one of the flavor's data flavors.
     */
    public boolean isSupported(Transferable transferable) {
        return findDataFlavor(transferable) != null;
    }

    /**
     * Returns the first of the flavor's data flavors that the transferable offers, or null.
     */
    protected DataFlavor findDataFlavor(Transferable transferable) {
        List offered = findDataFlavors(transferable);
        return offered.isEmpty() ? null : (DataFlavor) offered.get(0);
    }

    /**
     * Returns the transferable's data flavors that are data flavors of this flavor, in this
     * flavor's order of preference.
     */
    private List findDataFlavors(Transferable transferable) {
        List found = new ArrayList();
        if (transferable != null) {
            DataFlavor[] offered = transferable.getTransferDataFlavors();
            if (offered != null) {
                for (int i = 0; i < dataFlavors.size(); i++) {
                    DataFlavor dataFlavor = (DataFlavor) dataFlavors.get(i);
                    for (int j = 0; j < offered.length; j++) {
                        if (dataFlavor.equals(offered[j]) && !found.contains(offered[j])) {
                            found.add(offered[j]);
                        }
                    }
                }
            }
        }
        return found;
    }

    /* Import filters */

    public void addImportFilter(ImportFilter importFilter) {
        if (importFilter != null && !importFilters.contains(importFilter)) {
            importFilters.add(importFilter);
        }
    }

    public void removeImportFilter(ImportFilter importFilter) {
        importFilters.remove(importFilter);
    }

    /**
     * Creates an import filter from the name of its class, which must have a public constructor
     * without arguments.
     *
     * @throws IllegalArgumentException if no such filter can be created
     */
    protected ImportFilter createImportFilter(String filterClassName) {
        try {
            return (ImportFilter) Class.forName(filterClassName).getConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalArgumentException("No import filter " + filterClassName + ": " + ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Applies one filter to the result.
     *
     * @return true to cancel the import
     */
    protected boolean applyImportFilter(ImportFilter importFilter, ImportParam param,
                                        ImportResult intermediate) {
        return importFilter.filterImportDocument(param, intermediate);
    }

    /* Import */

    /**
     * Reads the transfer data of the parameter and turns it into a document and the ranges to
     * insert. The data is read with the most preferred data flavor the transferable offers; when
     * no document can be made from it, the next one is tried.
     *
     * @return the result, or null if the transferable offers none of the flavor's data flavors,
     * no document could be made from its data or a step stopped the import
     */
    public ImportResult transformTransferData(ImportParam param) {
        Transferable transferable = param != null ? param.getTransferable() : null;
        List offered = findDataFlavors(transferable);
        ImportResult result = new ImportResult();
        JXMLComponent component = param != null ? param.getComponent() : null;
        for (int i = 0; i < offered.size() && result.getDocument() == null; i++) {
            DataFlavor dataFlavor = (DataFlavor) offered.get(i);
            try {
                result.setDataFlavor(dataFlavor);
                result.setTransferData(transferable.getTransferData(dataFlavor));
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
            if (component != null) {
                result.setStyledDocument(component.getStyledDocument());
            }
            if (createDocument(param, result)) {
                result.release();
                return null;
            }
        }
        if (result.getDocument() == null) {
            result.release();
            return null;
        }
        for (int i = 0; i < importFilters.size(); i++) {
            if (applyImportFilter((ImportFilter) importFilters.get(i), param, result)
                    || result.getDocument() == null) {
                result.release();
                return null;
            }
        }
        if (determineRanges(param, result)) {
            result.release();
            return null;
        }
        return result;
    }

    /**
     * Makes the document from the transfer data of the result and sets it there.
     *
     * @return true to stop the import
     */
    protected abstract boolean createDocument(ImportParam importParam, ImportResult importResult);

    /**
     * Sets the ranges of the result's document that are to be inserted.
     *
     * @return true to stop the import
     */
    protected abstract boolean determineRanges(ImportParam importParam, ImportResult importResult);
}
