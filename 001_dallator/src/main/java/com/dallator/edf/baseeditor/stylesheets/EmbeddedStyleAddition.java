/*
 * Edit operation that adds CSS text to the document's embedded styles. It appends the text to an
 * existing style element whose media applies to all media, or else creates a new style element in
 * the first head element. StyleSheetManager.addEmbeddedStyles sets the CSS and calls perform.
 */
package com.dallator.edf.baseeditor.stylesheets;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmbeddedStyleAddition extends EditOperation {
    /**
     * Defaults to empty, which makes performEditOperation do nothing; addEmbeddedStyles leaves it
     * empty for null or empty input.
     */
    private String embeddedCss = "";
    private XMLEditorKit editorKit = null;

    public EmbeddedStyleAddition() {
        this(null);
    }

    public EmbeddedStyleAddition(XMLEditorKit editorKit) {
        super(editorKit, "Embedded Style Addition");
        this.editorKit = editorKit;
    }

    public void setEmbeddedCss(String embeddedCss) {
        this.embeddedCss = embeddedCss;
    }

    @Override
    public void performEditOperation() {
        if (!embeddedCss.equals("") && embeddedCss != null) {
            PSVIDocumentImplExt doc = editorKit.getComponent().getDocument();
            NodeList styleNodes = doc.getElementsByTagName("style");
            Node style = null;

            if (styleNodes != null) {
                //first, we look for style nodes with media set to all or omitted
                for (int i = 0; i < styleNodes.getLength(); i++) {
                    Node currentStyle = styleNodes.item(i);
                    String mediaValue = DOMToolkit.getAttribute(currentStyle, "media", "", false);
                    // Every match overwrites style, so the last qualifying element in document
                    // order receives the text. Elements with any other media value, such as
                    // "print", are never chosen.
                    if (mediaValue.equals("") || mediaValue.equals("all"))
                        style = currentStyle;
                }
                if (style != null) {
                    // Appending a new text node keeps the element's existing CSS in front of the
                    // added rules.
                    Node styleTextNode = doc.createTextNode(embeddedCss);
                    style.appendChild(styleTextNode);
                }
                else {
                    appendHeadStyle();
                }
            }
            else {
                appendHeadStyle();
            }
        }
    }

    /**
     * Only the first head element is used; when the document has none, nothing is added and the
     * CSS is dropped without notice. The new element is given type="text/css".
     */
    private void appendHeadStyle() {
        PSVIDocumentImplExt doc = editorKit.getComponent().getDocument();
        NodeList lstHead = doc.getElementsByTagName("head");
        if (lstHead != null) {
            Node head = lstHead.item(0);
            if (head != null) {
                Node style = doc.createElement("style");
                style.setTextContent(embeddedCss);
                DOMToolkit.setAttribute(style, "type", "text/css", false);
                head.appendChild(style);
            }
        }
    }
}
