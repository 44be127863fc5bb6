package com.dallator.edf.baseeditor.importer;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.xhtml.MSOfficeFilter;
import com.dallator.edf.xhtml.MSOfficeListConverter;

import org.w3c.dom.Document;

/**
 * Import filter that cleans up markup pasted or imported from MS Office.
 */
public class MsOfficeImportFilter implements ImportFilter {

   private AnchorConverter anchorConverter;

   @Override
   public boolean filterImportDocument(ImportParam param, ImportResult result) {

      Document xmlDocument = result.getDocument();
      XMLEditorKit editorKit = param.getComponent().getEditorKit();

      // The anchor converter is created lazily and reused by later imports through this filter.
      if (anchorConverter == null) {
         anchorConverter = new AnchorConverter();
      }

      // convert lists first, then filter the Office markup, then convert anchors
      MSOfficeListConverter msOfficeListConverter = new MSOfficeListConverter();
      msOfficeListConverter.convert(xmlDocument);

      MSOfficeFilter msOfficeFilter = new MSOfficeFilter();
      msOfficeFilter.filter(xmlDocument, editorKit);

      // Anchors are converted last, after the list conversion and the Office filter have already
      // rewritten the document.
      anchorConverter.convert(xmlDocument, editorKit);

      // Always returns false, whatever the three conversions did to the document.
      return false;
   }

}
