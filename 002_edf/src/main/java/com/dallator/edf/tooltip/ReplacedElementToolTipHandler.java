package com.dallator.edf.tooltip;

import com.dallator.canvas.CanvasElement;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 *  ReplacedElementToolTipHandler is a {@link NodeToolTipHandler} 
 *  implementation that provides tooltips for replaced elements.
 * 
 */
public class ReplacedElementToolTipHandler 
 extends NodeToolTipHandler 
{
  
  /**
   *  Creates a new ReplacedElementToolTipHandler instance.
   * 
   * @param component
   *  The target component.
   */
  public ReplacedElementToolTipHandler(JXMLComponent component) {
    super(component);
  }

  
  /**
   *  {@link NodeToolTipHandler#getToolTipText(Node)}. 
   */
  @Override
  protected String getToolTipText(Node node) {
    // Only nodes the component's editor kit reports as replaced elements get a tooltip; any other
    // node returns null.
    JXMLComponent component = getComponent();
    if (component != null) {
      XMLEditorKit editorKit = component.getEditorKit();
      if (editorKit != null) {
        if (editorKit.isReplacedElement(node)) {
          String localName = DOMToolkit.getLocalName(node);
          if (localName != null) {
            // Names are compared ignoring case, so "IMG" and "img" are handled alike; other
            // replaced elements yield null.
            if (localName.equalsIgnoreCase("img")) {
              return imageToolTipText(node);
            } else if (localName.equalsIgnoreCase("object")) {
              return objectToolTipText(node);
            } else if (localName.equalsIgnoreCase("iframe")) {
              return iframeToolTipText(node);
            } else if (localName.equalsIgnoreCase("canvas")) {
              return canvasToolTipText(node);
            }
          }
        }
      }
    }
    return null;
  }
  

  /**
   *  Builds a tooltip from an image element.
   * 
   * @param node
   *  The {@link Node}.
   * 
   * @return 
   *  The tooltip text.
   */
  private String imageToolTipText(Node node) {
    ToolTipBuilder builder = new ToolTipBuilder();
    builder.append("b", "Image");
    // A missing src attribute reads as "", which leaves just the bold label, e.g. "Image" alone.
    String src = DOMToolkit.getAttribute(node, "src", "", true);
    if (!src.isEmpty()) {
      // Appending with an empty style closes the bold span, so the separator is unstyled before
      // the blue quoted value.
      builder.append("", " ");
      builder.append("c", "\"");
      builder.append(src);
      builder.append("\"");
    }
    return builder.getText();
  }


  /**
   *  Builds a tooltip from an object element.
   * 
   * @param node
   *  The {@link Node}.
   * 
   * @return 
   *  The tooltip text.
   */
  private String objectToolTipText(Node node) {
    ToolTipBuilder builder = new ToolTipBuilder();
    builder.append("b", "Object");
    String type = DOMToolkit.getAttribute(node, "type", "", true);
    // Unlike images, an object always states its type, falling back to an italic blue note when
    // the attribute is empty.
    if (type.isEmpty()) {
      builder.append("", ", ");
      builder.append("ci", "type not specified");
    } else {
      builder.append("", " ");
      builder.append("c", "\"");
      builder.append(type);
      builder.append("\"");
    }
    return builder.getText();
  }


  /**
   *  Builds a tooltip from an inline frame element.
   * 
   * @param node
   *  The {@link Node}.
   * 
   * @return 
   *  The tooltip text.
   */
  private String iframeToolTipText(Node node) {
    ToolTipBuilder builder = new ToolTipBuilder();
    builder.append("b", "Inline Frame");
    String src = DOMToolkit.getAttribute(node, "src", "", true);
    if (!src.isEmpty()) {
      builder.append("", " ");
      builder.append("c", "\"");
      builder.append(src);
      builder.append("\"");
    }
    return builder.getText();
  }


  /**
   *  Builds a tooltip from an {@link HTMLCanvasElement}.
   * 
   * @param node
   *  The {@link Node}.
   * 
   * @return 
   *  The tooltip text.
   */
  private String canvasToolTipText(Node node) {
    ToolTipBuilder builder = new ToolTipBuilder();
    builder.append("b", "Canvas Element");
    // Size is only shown when the node is a CanvasElement, e.g. ", size "300 x 150"";
    // otherwise only the label remains.
    if (node instanceof CanvasElement) {
      CanvasElement canvas = (CanvasElement)node;
      builder.append("", ", size ");
      builder.append("c", "\"");
      builder.append(canvas.getWidth());
      builder.append(" x ");
      builder.append(canvas.getHeight());
      builder.append("\"");
    }
    return builder.getText();
  }
  
}
