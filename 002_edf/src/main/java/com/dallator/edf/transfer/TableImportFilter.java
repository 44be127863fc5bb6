package com.dallator.edf.transfer;

import com.dallator.edf.tables.TableDimensionConversion;

/**
 * Import filter that converts the dimensions of imported tables.
 */
public class TableImportFilter implements ImportFilter {

	/**
	 * Applies {@link com.dallator.edf.tables.TableDimensionConversion} to
	 * the imported document.
	 */
	@Override
	public boolean filterImportDocument(ImportParam param, ImportResult importResult) {
		TableDimensionConversion dimensionConversion = new TableDimensionConversion(param.getComponent().getEditorKit());
		dimensionConversion.setDocument(importResult.getDocument());
		dimensionConversion.performEditOperation();

		// Never cancels the import. The conversion works on the imported document, not the
		// component's document.
		return false;
	}
}
