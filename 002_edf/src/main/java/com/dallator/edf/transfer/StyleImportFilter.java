package com.dallator.edf.transfer;

import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.edf.stylemerge.NonApplicableStyleCleaner;
import com.dallator.edf.stylemerge.StyleElementImport;
import com.dallator.edf.stylemerge.StyleImporter;
import com.dallator.edf.stylemerge.StyleInlineImport;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Import filter to import and process the style sheets of imported documents. Besides
 * the inline style import, it cleans the existing external styles which are not used anymore.
 */
public class StyleImportFilter implements ImportFilter {

	private boolean inlineImportEnabled;
	private int importMethod;
	private boolean cleanupExternalStyleEnabled;
	/**
	 * Only affects the inline import branch; it can be changed only through its setter.
	 */
	private boolean removeClassesEnabled = false;


	/**
	 * Creates the filter with the default settings: inlineImportEnabled is FALSE, importMethod is 2
	 * and cleanupExternalStyleEnabled is TRUE.
	 */
	public StyleImportFilter(){
		super();
		inlineImportEnabled = false;
		importMethod = StyleImporter.IMPORT_METHOD_REPLACEMENT;
		cleanupExternalStyleEnabled = true;
	}

	/**
	 * Creates the filter with the given inline import setting. Other settings are initialized by default.
	 *
	 * @param inlineImport	whether the styles should be imported inline.
	 */
	public StyleImportFilter(boolean inlineImport){
		this();
		inlineImportEnabled = inlineImport;
	}

	/**
	 * Creates the filter with all settings.
	 *
	 * @param inline  true: the styles are imported as inline styles,
	 * 				  					false: the styles are merged into the style sheets of the destination document
	 * @param method		the merge method used to merge the styles
	 * @param cleanup		whether the non-applicable styles are cleaned before an inline import.
	 */
	public StyleImportFilter(boolean inline, int method, boolean cleanup) {
		// This constructor does not chain to this(), so removeClassesEnabled keeps its field
		// initializer value of false.
		inlineImportEnabled = inline;
		importMethod = method;
		cleanupExternalStyleEnabled = cleanup;
	}

	/**
	 * Imports the style information of the imported document into the document of the component.
	 */
	@Override
	public boolean filterImportDocument(ImportParam param, ImportResult importResult) {
		Document documentToImport = importResult.getDocument();
		Document destinationDocument = param.getComponent().getDocument();
		// Locale text such as "en_US" is handed to the style cleaners as the default language.
		String defaultLanguage = param.getComponent().getLocale().toString();
		importStyle(documentToImport, destinationDocument, defaultLanguage);

		// Never cancels the import.
		return false;
	}

	/**
	 * Controls the style import. It loads the style sheets of the content document.
	 * If inline import is disabled, it compares them with the embedded style sheets of the
	 * destination document; if they differ, the non-applicable styles of the content are cleaned
	 * and the content styles are merged into the destination document.
	 * If inline import is enabled, the styles are optionally cleaned and then imported
	 * into the elements of the content document.
	 *
	 * @param content           The styled document to be imported
	 * @param destination       The document that the styles should be imported to
	 * @param defaultLanguage   The default locale/language of the Editor Component
	 */
	public void importStyle(Document content,Document destination,String defaultLanguage) {
		// Documents of any other implementation, or null documents, leave the import untouched
		// without any error.
		if (content != null && destination != null && content instanceof PSVIDocumentImplExt && destination instanceof PSVIDocumentImplExt) {
			CSSStyleSheetListImpl contentStyleSheetList = findStyleSheets((PSVIDocumentImplExt) content, false);
			// A null list, an empty list or a list of another implementation means there is
			// nothing to import.
			if (contentStyleSheetList != null && contentStyleSheetList.getLength() > 0) {

				if (!inlineImportEnabled) {
					// only import if the style sheets differ from those of the destination
					if (styleSheetsDiffer(contentStyleSheetList, findStyleSheets((PSVIDocumentImplExt)destination,true))){
						// clean the non-applicable styles of the content
						NonApplicableStyleCleaner styleCleaner = new NonApplicableStyleCleaner();
						styleCleaner.setDocument((PSVIDocumentImplExt) content);
						styleCleaner.setStyleList(contentStyleSheetList);
						styleCleaner.setDefaultLanguage(defaultLanguage);
						styleCleaner.perform();
						//merge contents style into editor component
						StyleElementImport elementImport = new StyleElementImport();
						elementImport.setDestinationDocument((PSVIDocumentImplExt) destination);
						elementImport.setExternalStyleSheets(contentStyleSheetList);
						elementImport.setMergeMethod(importMethod);
						elementImport.performImport();
					}
				} else {
					// if cleanupExternalStyle is enabled, clean the non-applicable styles of the content
					if (cleanupExternalStyleEnabled) {
						NonApplicableStyleCleaner styleCleaner = new NonApplicableStyleCleaner();
						styleCleaner.setDocument((PSVIDocumentImplExt) content);
						styleCleaner.setStyleList(contentStyleSheetList);
						styleCleaner.setDefaultLanguage(defaultLanguage);
						styleCleaner.perform();
					}
					// inlines the styles of the content style sheets into the content document
					StyleInlineImport inlineMerger = new StyleInlineImport();
					inlineMerger.setDocument((PSVIDocumentImplExt) content);
					inlineMerger.setStyleSheetList(contentStyleSheetList);
					inlineMerger.setMergeMethod(importMethod);
					inlineMerger.setRemoveClassesEnabled(removeClassesEnabled);
					inlineMerger.performImport();
				}
			}
		}
	}

	private CSSStyleSheetListImpl findStyleSheets(PSVIDocumentImplExt document, boolean findEmbedded) {
		StyleSheetList statedStyleSheetList;
		if (findEmbedded) {
			statedStyleSheetList = document.getEmbeddedStyleSheets();
			// An empty embedded list is reported as null so that styleSheetsDiffer treats it as
			// absent.
			if (statedStyleSheetList.getLength() < 1)
				statedStyleSheetList = null;
		} else
			statedStyleSheetList = document.getStyleSheets();
		CSSStyleSheetListImpl result = null;
		// A list of another StyleSheetList implementation yields null, the same as having none.
		if (statedStyleSheetList != null)
			if (statedStyleSheetList instanceof CSSStyleSheetListImpl)  {
				result = (CSSStyleSheetListImpl) statedStyleSheetList;
			}
		return result;
	}

	/**
	 * Checks whether a given StyleSheetList differs from another StyleSheetList.
	 *
	 * @return  <code>true</code> if exactly one list is null, the lengths differ or the CSS text
	 * of any style sheet differs.
	 */
	private boolean styleSheetsDiffer(CSSStyleSheetListImpl styleSheetsA, CSSStyleSheetListImpl styleSheetsB) {
		if (styleSheetsA == null || styleSheetsB == null)
			return ! (styleSheetsA == null && styleSheetsB == null);
		int length = styleSheetsA.getLength();
		if (styleSheetsB.getLength() != length)
			return true;
		boolean result = false;
		// Compares position by position and stops at the first mismatch. The same sheets in a
		// different order, or CSS text differing only in whitespace, count as different.
		for (int i = 0; i < length && !result; i++) {
			result = ! styleSheetsB.getChild(i).getCssText().equals(styleSheetsA.getChild(i).getCssText());
		}
		return result;
	}

	public int getImportMethod() {
		return importMethod;
	}

	public boolean isCleanupExternalStyleEnabled() {
		return cleanupExternalStyleEnabled;
	}

	public boolean isInlineImportEnabled() {
		return inlineImportEnabled;
	}

	public void setImportMethod(int importMethod) {
		this.importMethod = importMethod;
	}

	public void setCleanupExternalStyleEnabled(boolean cleanupExternalStyleEnabled) {
		this.cleanupExternalStyleEnabled = cleanupExternalStyleEnabled;
	}

	public void setInlineImportEnabled(boolean importInline) {
		this.inlineImportEnabled = importInline;
	}

	/**
	 * Sets the removeClasses feature of the inline import: class attributes will be removed if true, kept otherwise.
	 *
	 * @param removeClassesEnabled whether class attributes are removed
	 */
	public void setRemoveClassesEnabled(boolean removeClassesEnabled) {
		this.removeClassesEnabled = removeClassesEnabled;
	}
}
