/*
 * Runs a NodeNameConversion over the root element of an imported document, but only when the
 * import result holds a PSVIDocumentImplExt; other documents pass unchanged, and the method always
 * returns false.
 */
package com.dallator.edf;

import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;

public class NodeNameConversionFilter implements ImportFilter {

  @Override
  public boolean filterImportDocument(ImportParam importParam, ImportResult importResult) {

    Document document = importResult.getDocument();
    if (document instanceof PSVIDocumentImplExt) {
      new NodeNameConversion().convert(((PSVIDocumentImplExt) document).getDocumentElement());
    }
    return false;
  }
}
