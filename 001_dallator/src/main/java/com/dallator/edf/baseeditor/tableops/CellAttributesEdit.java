package com.dallator.edf.baseeditor.tableops;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Sets the properties (attributes, name to value; null removes) of one table cell. The span
 * attributes are left out: they may only change through the table operations (merge, split,
 * insert, delete) that keep the table rectangular. The "index" key the getters add is no
 * attribute and is left out too.
 */
public class CellAttributesEdit extends EditOperation {

  private Node node;
  private List spanAttributes;
  private JSONObject properties;

  public CellAttributesEdit(XMLEditorKit editorKit) {
    super(editorKit, "Cell Properties"); //$NON-NLS-1$
  }

  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Sets the names of the span attributes (rowspan, colspan), which are not set from the
   * properties.
   */
  public void setSpanAttributes(List spanAttributes) {
    this.spanAttributes = spanAttributes;
  }

  public void setProperties(JSONObject properties) {
    this.properties = properties;
  }

  @Override
  public void performEditOperation() {
    if (node == null || properties == null || node.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }
    for (Iterator names = properties.keys(); names.hasNext();) {
      String name = (String) names.next();
      if ("index".equals(name) || spanAttributes != null && spanAttributes.contains(name.toLowerCase())) {
        continue;
      }
      Object value = properties.opt(name);
      if (value == null || value == JSONObject.NULL) {
        DOMToolkit.removeAttribute(node, name, false);
      } else {
        DOMToolkit.setAttribute(node, name, value.toString(), false);
      }
    }
  }
}
