package com.dallator.edf;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.css.WhiteSpaceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Filter that manages node contents of the imported node according to the editor
 * kit's document settings. This filter considers
 * <ul>
 * <li>Conversion of node names into editor node names.</li>
 * <li>Handling of whitespaces: text nodes are processed according to their
 * computed whitespace style; text that becomes empty is removed.</li>
 * <li>Filling of empty elements: each listed block node that has no contents
 * will be filled with a &nbsp;</li>
 * </ul>
 */
public class DocumentFilter implements ImportFilter {
    /**
     * Names compared with the elements during filling; the contains call is passed true.
     */
    private final static String[] blockElementNames = new String[]{"address",
            "dt", "dd", "legend", "h1", "h2", "h3", "h4", "h5", "h6", "li",
            "noframes", "noscript", "p", "pre", "td"};
    /**
     * holding object that handles whitespace processing according to the standard
     * format of the styled document
     */
    private final WhiteSpaceManager whiteSpaceManager = new WhiteSpaceManager();
    /**
     * the document that is connected with the editor, so that format specs can
     * be retrieved
     */
    private CSSStyledDocument styledDocument;
    /**
     * converts non-editor elements into editor elements
     */
    private NodeNameConversion nodeNameConversion = new NodeNameConversion();

    /**
     * Constructor.
     */
    public DocumentFilter() {
    }

    /**
     * Filters the import document and returns <code>false</code>.
     * 
     * @see com.dallator.edf.transfer.ImportFilter#filterImportDocument(com.dallator.edf.transfer.ImportParam,
     *      com.dallator.edf.transfer.ImportResult)
     */
    public boolean filterImportDocument(ImportParam importParam,
            ImportResult result) {
        // Always returns false after filtering.
        filterIncoming(result.getDocument(), result.getStyledDocument());
        return false;
    }

    /**
     * Filters the nodes in <i>document</i> according to the specification of
     * the styled document in <i>kit</i>.
     * 
     * @param document
     *            Node
     * @param kit
     *            XMLEditorKit : the kit with the associated styled document
     */
    public void filterIncoming(Node document, XMLEditorKit kit) {
        filterIncoming(document, kit.getStyledDocument());
    }

    /**
     * Filters the nodes in <i>document</i> according to the specification of
     * the styled document.
     * 
     * @param document
     *            Node : the imported document (maybe a fragment, it should be
     *            an ownerless document)
     * @param sd
     *            CSSStyledDocument : the document to use for specification of
     *            the element properties
     */
    public void filterIncoming(Node document, CSSStyledDocument sd) {
        if (document != null && sd != null) {
            // The styled document is held only for the duration of this call and is cleared in the
            // finally block so it is not kept after the call.
            styledDocument = sd;
            whiteSpaceManager.setStyledDocument(sd);
            try {
                // Names are converted first, so the style lookups and the block-name list see the
                // editor's element names.
                nodeNameConversion.convert(document);
                processWhiteSpace(document);
                // filling runs last, after whitespace-only text has been removed
                fillEmptyElements(document);
            } finally {
                styledDocument = null;
                whiteSpaceManager.setStyledDocument(null);
            }
        }
    }

    /**
     * Tells, if the standard node conversion shall be applied. This method
     * switches the default set of conversion rules on or off.
     * 
     * @param enabled
     *            boolean : default sets applied (<code>true</code>/<code>
     *            false</code>)
     */
    public void setStandardNodeConversionEnabled(boolean enabled) {
        if (enabled) {
            nodeNameConversion.initDefaultConversions();
        } else {
            nodeNameConversion.releaseDefaultConversions();
        }
    }

    /*
     * Applies CSS whitespace processing to the text nodes below node, skipping
     * elements whose display value is 1, and removes text that becomes empty.
     */
    private final void processWhiteSpace(Node node) {
        Node child;
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE: {
            // Elements whose computed display value is 1 are left untouched, children included.
            if (styledDocument.getComputedStyle(node).getPropertyDeclaration(
                    "display").getNumericalStringValue() != CSSPropertyConstants.CSS_NONE_NUM) {
                child = node.getFirstChild();
                while (child != null) {
                    // The next sibling is read before recursing, because processing may remove the
                    // current child.
                    Node nx = child.getNextSibling();
                    processWhiteSpace(child);
                    child = nx;
                }
            }
            break;
        }
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE: {
            short wsMode = styledDocument.getComputedStyle(node)
                    .getPropertyDeclaration("white-space")
                    .getNumericalStringValue();
            String text = whiteSpaceManager.doCSSWhiteSpaceProcessing(node,
                    (short) 0, node.getNodeValue(), wsMode,
                    "display");
            // Text that becomes empty after whitespace processing is removed rather than kept as
            // an empty node.
            if (text.length() == 0)
                DOMToolkit.remove(node);
            else
                node.setNodeValue(text);
            break;
        }
        case Node.DOCUMENT_FRAGMENT_NODE: {
            child = node.getFirstChild();
            while (child != null) {
                Node nx = child.getNextSibling();
                processWhiteSpace(child);
                child = nx;
            }
            break;
        }
        case Node.DOCUMENT_NODE: {
            // A document node is forwarded to its root element.
            processWhiteSpace(((Document) node).getDocumentElement());
            break;
        }
        }
    }

    private final void fillEmptyElements(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && StringToolkit.contains(blockElementNames, node.getNodeName(),
                        true)) {
            // element has the potential to be filled; check now if there is content
            if (!node.hasChildNodes()
                    || whiteSpaceManager.containsIgnorableWSOnly(node,
                            "display")) {
                // the node has no children or only ignorable whitespace
                node.appendChild(node.getOwnerDocument().createTextNode(
                        StringToolkit.STRING_NBSP));
            }
        }
        // Recursion also enters the text node just appended, which is harmless since it has no
        // children.
        Node child = node.getFirstChild();
        while (child != null) {
            fillEmptyElements(child);
            child = child.getNextSibling();
        }
    }
}
