package com.dallator.edf.transfer;

/**
 * Filters the document an import flavor made from transfer data, before the ranges to insert are
 * taken from it. Filters may change the document or replace it through the import result.
 */
public interface ImportFilter {
    /**
     * Filters the imported document of the result.
     *
     * @return true to cancel the import, false to go on
     */
    boolean filterImportDocument(ImportParam param, ImportResult importResult);
}
