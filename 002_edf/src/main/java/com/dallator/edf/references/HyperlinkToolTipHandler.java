package com.dallator.edf.references;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.tooltip.NodeToolTipHandler;
import com.dallator.edf.tooltip.ToolTipBuilder;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * Shows the target of the hyperlink under the mouse as the tool tip.
 */
public class HyperlinkToolTipHandler extends NodeToolTipHandler {

  public HyperlinkToolTipHandler(JXMLComponent xmlComponent) {
    super(xmlComponent);
  }

  /**
   * Returns null, meaning no tool tip, when there is no component, no kit or no link target with
   * content.
   */
  protected String getToolTipText(Node node) {
    JXMLComponent xmlComponent = getComponent();
    if (xmlComponent != null) {
      XMLEditorKit editorKit = xmlComponent.getEditorKit();
      if (editorKit != null) {
        String target = editorKit.getReferenceToolkit().findHyperlinkAnchorIdValue(node);
        if (StringToolkit.hasContent(target)) {
          ToolTipBuilder textBuilder = new ToolTipBuilder();
          textBuilder.append("b", "Hyperlink");
          textBuilder.append("", " ");
          textBuilder.append("c", "\"");
          textBuilder.append(target);
          textBuilder.append("\"");
          return textBuilder.getText();
        }
      }
    }
    return null;
  }
}
