package com.dallator.edf.baseeditor.operations;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sets attributes on a list of nodes (as an XPath expression found them) in one edit: either the
 * same attributes on every node (setAttributes), or the i-th object of a list on the i-th node
 * (setAttributeList). An attribute node or text node stands for its element. A null value removes
 * the attribute.
 */
public class SetAttributesOperation extends EditOperation {

  private NodeList nodes;
  private JSONObject attributes;
  private JSONArray attributeList;

  public SetAttributesOperation(XMLEditorKit editorKit) {
    super(editorKit, "Set Attributes"); //$NON-NLS-1$
  }

  public void setNodes(NodeList nodes) {
    this.nodes = nodes;
  }

  /**
   * Sets the attributes (name to value) given to every node.
   */
  public void setAttributes(JSONObject attributes) {
    this.attributes = attributes;
    this.attributeList = null;
  }

  /**
   * Sets one object of attributes per node, in the order of the nodes; a null entry leaves its
   * node alone.
   */
  public void setAttributeList(JSONArray attributeList) {
    this.attributeList = attributeList;
    this.attributes = null;
  }

  @Override
  public void performEditOperation() {
    if (nodes == null) {
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
        node = ((org.w3c.dom.Attr) node).getOwnerElement();
      } else if (node.getNodeType() == Node.TEXT_NODE) {
        node = node.getParentNode();
      }
      if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      JSONObject values = attributes;
      if (attributeList != null) {
        values = i < attributeList.length() ? attributeList.optJSONObject(i) : null;
      }
      if (values != null) {
        applyAttributes((Element) node, values);
      }
    }
  }

  /**
   * Sets each attribute of the object on the element; a null value removes the attribute.
   */
  public static void applyAttributes(Element element, JSONObject values) {
    for (Iterator names = values.keys(); names.hasNext();) {
      String name = (String) names.next();
      Object value = values.opt(name);
      if (value == null || value == JSONObject.NULL) {
        DOMToolkit.removeAttribute(element, name, false);
      } else {
        DOMToolkit.setAttribute(element, name, value.toString(), false);
      }
    }
  }
}
