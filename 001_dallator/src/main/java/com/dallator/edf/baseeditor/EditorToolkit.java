package com.dallator.edf.baseeditor;

import com.dallator.edf.XMLEditorKit;

import org.json.JSONArray;
import org.w3c.dom.Node;

/**
 * The queries of the script document bridge under the names it uses; they are the ones of
 * CaretContentUtils: the node at the caret, the content of serialized markup, the attributes of a
 * node as [name, value] pairs.
 */
public class EditorToolkit {

  private EditorToolkit() {
  }

  /**
   * @return the element at the caret or selected (see CaretContentUtils.getTargetNode), or null
   */
  public static Node getCurrentNode(XMLEditorKit editorKit) {
    return CaretContentUtils.getTargetNode(editorKit);
  }

  /**
   * @return the content of the serialized element: the text between its start and end tag
   */
  public static String toText(String markup) {
    return CaretContentUtils.extractText(markup);
  }

  /**
   * @return the attributes of the node as an array of [name, value] pairs, or null if it has none
   */
  public static JSONArray toJson(Node node) {
    return CaretContentUtils.attributesToArray(node);
  }
}
