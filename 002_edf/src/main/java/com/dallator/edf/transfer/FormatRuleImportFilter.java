package com.dallator.edf.transfer;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.format.FormatRuleCleanup;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Import filter that applies a format rule list to the imported document, as a format rule cleanup
 * does in the editor: the formats the rules name are turned into the formats of their iterators,
 * or taken off, for the kinds of elements whose mode processes them. The cleanup runs over the
 * whole content of the imported document, which covers all its elements; the editor's own
 * document is not touched.
 */
public class FormatRuleImportFilter implements ImportFilter {
    private FormatRuleList formatRuleList;

    public FormatRuleImportFilter() {
    }

    public void setFormatRuleList(FormatRuleList formatRuleList) {
        this.formatRuleList = formatRuleList;
    }

    public FormatRuleList getFormatRuleList() {
        return formatRuleList;
    }

    /**
     * Applies the rules to the imported document. Never cancels the import.
     */
    public boolean filterImportDocument(ImportParam param, ImportResult importResult) {
        Document document = importResult.getDocument();
        JXMLComponent component = param.getComponent();
        if (formatRuleList != null && document != null && component != null) {
            Element root = document.getDocumentElement();
            if (root != null) {
                FormatRuleCleanup cleanup = new FormatRuleCleanup(component.getEditorKit());
                cleanup.setFormatRuleList(formatRuleList);
                cleanup.setElementList(new DefaultElementList(
                    new Object[] { BoundaryContainer.fromNodeContents(root) }, null));
                cleanup.performEditOperation();
            }
        }
        return false;
    }
}
