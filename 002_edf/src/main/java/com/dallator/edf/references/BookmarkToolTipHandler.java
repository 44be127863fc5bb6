/*
 * Produces tool tip text for a node that carries a bookmark anchor id, found through the
 * component's editor kit and reference toolkit, as a Bookmark label followed by the anchor value
 * in quotes.
 */
package com.dallator.edf.references;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.NodeToolTipHandler;
import com.dallator.edf.tooltip.ToolTipBuilder;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * This class implements a bookmark tool tip handler
 */
public class BookmarkToolTipHandler extends NodeToolTipHandler {

    public BookmarkToolTipHandler(JXMLComponent xmlComponent) {
        super(xmlComponent);
    }

    protected String getToolTipText(Node node) {
        JXMLComponent xmlComponent = getComponent();

        if (xmlComponent != null) {
            XMLEditorKit editorKit = xmlComponent.getEditorKit();

            if (editorKit != null) {
                String anchor = editorKit.getReferenceToolkit().findBookmarkAnchorIdValue(node);

                if (StringToolkit.hasContent(anchor)) {
                    // For an anchor value intro, the pieces appended are Bookmark, a space, an
                    // opening quote, intro and a closing quote.
                    ToolTipBuilder textBuilder = new ToolTipBuilder();
                    textBuilder.append("b", "Bookmark");
                    textBuilder.append("", " ");
                    textBuilder.append("c", "\"");
                    textBuilder.append(anchor);
                    textBuilder.append("\"");

                    return textBuilder.getText();
                }
            }
        }

        // Reached when the component or editor kit is absent or the anchor value has no content.
        return null;
    }
}
