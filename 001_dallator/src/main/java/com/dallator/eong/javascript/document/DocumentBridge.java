/*
 * Exposes the editor's current document to script-facing callers. It reads the node at the current
 * position, a named ancestor, the head element, the caret's block or the selection as serialized
 * XML, plain text or JSON. It writes back by applying JSON through ApplyJsonAction, by replacing a
 * node's contents through the document manager, or by appending param children. The constructor
 * caches the component, editor kit and element iterator from the editor and sets up one shared
 * serializer; release() nulls them, and every method that checks component first then returns "",
 * null or does nothing.
 */
package com.dallator.eong.javascript.document;

import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.EditorToolkit;
import com.dallator.edf.baseeditor.actions.ApplyJsonAction;
import com.dallator.edf.baseeditor.actions.SelectNodeAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.xml.sourceloader.XMLSerializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentBridge {
  JXMLComponentExt component = null;
  XMLSerializer serializer = new XMLSerializer();
  XMLEditorKit editorKit = null;
  EditableElementIterator elementIterator = null;
  Editor editor = null;
  /**
   * Accumulator that appendNodeText fills during getSelectedText. It is reset to "" at the start
   * of each call and shared across calls, so it keeps the last selection's text until the next
   * call.
   */
  private String text = "";

  public DocumentBridge(Editor editor) {
    this.editor = editor;
    this.component = editor.getXMLComponent();
    this.editorKit = component.getEditorKit();
    this.elementIterator = editorKit.getEditableElementIterator();
    // Output is a bare fragment with no pretty printing and no XML declaration, and entity
    // references are on unless the editor configuration disables them.
    serializer.setPrettyPrint(false);
    serializer.setXMLDeclaration(false);
    serializer.setEntityReferences(!editor.getEditorConfiguration().isEntityReferencesDisabled());
  }

  public void release() {
    component = null;
    serializer = null;
    editorKit = null;
    elementIterator = null;
    editor = null;
  }

  public String getContentXml() {
    if (component != null) {
      // Encoding is read from the document manager at each call rather than fixed in the
      // constructor, so serialization follows the current value; the same step precedes every
      // serialize call below.
      serializer.setEncoding(editor.getDocumentManager().getEncoding());
      String result = serializer.serialize(EditorToolkit.getCurrentNode(editorKit));
      if (result != null) return result;
    }

    // Reached after release() or when the serializer yields null, so callers get "" instead of
    // null.
    return "";
  }

  public String getContentText() {
    String result;
    result = getContentXml();
    if (result != null) {
      // The serialized markup of the current node is turned into text by EditorToolkit.toText, and
      // a null conversion falls back to "".
      result = EditorToolkit.toText(result);
      if (result != null) return result;
    }

    return "";
  }

  /**
   * Unlike the string getters, this returns null rather than an empty value after release().
   */
  public JSONArray getContentJson() {
    JSONArray result = null;
    if (component != null) {
      Node content = EditorToolkit.getCurrentNode(editorKit);
      result = EditorToolkit.toJson(content);
    }

    return result;
  }

  /**
   * Shared by applyToContent and applyToNode: the JSON is applied to the given node through
   * ApplyJsonAction, and nothing happens once release() has run.
   */
  private void addParamElements(JSONObject params, Node parent){
    if (component != null) {
      final ApplyJsonAction action = new ApplyJsonAction(editorKit);
      action.setTargetNode(parent);
      action.setJson(params);
      action.perform();
    }
  }
  
  public void applyToContent(JSONObject params) {
    Node content = EditorToolkit.getCurrentNode(editorKit);
    addParamElements(params, content);
  }
  
  public void applyToNode(JSONObject params, Node node) {
    addParamElements(params, node);
  }

  public String getHeadXml() {
    if (component != null) {
      // Only the first head element is used; the result is null when the document has none or
      // after release(), and the serialized head is returned in text form.
      org.w3c.dom.NodeList heads = component.getDocument().getElementsByTagName("head");
      if (heads != null) {
        Node head = heads.item(0);
        if (head != null) {
          serializer.setEncoding(editor.getDocumentManager().getEncoding());
          return EditorToolkit.toText(serializer.serialize(head));
        }
      }
    }
    return null;
  }

  public void setHeadContent(String newContent) {
    if (component != null) {
      org.w3c.dom.NodeList heads = component.getDocument().getElementsByTagName("head");
      if (heads != null) {
        Node head = heads.item(0);
        if (head != null) {
          // The boundary covers the head's contents, so the document manager replaces what is
          // inside the head rather than the head element itself.
          BoundaryContainer boundaryContainer = BoundaryContainer.fromNodeContents(head);
          editor.getDocumentManager().replaceContent(newContent, null, true, boundaryContainer);
        }
      }
    }
  }

  /**
   * The current node is returned itself when its name matches; otherwise
   * DOMToolkit.getAncestorByName searches for a node of that name. For example, with the caret in
   * a td and name "table", the serialized table found that way is returned, and null is returned
   * when no match exists.
   */
  public String getXmlByName(String name) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);
      if (node != null) {
        if (node.getNodeName().equals(name)) {
          serializer.setEncoding(editor.getDocumentManager().getEncoding());
          return serializer.serialize(node);
        } else {
          node = DOMToolkit.getAncestorByName(node, new String[]{name}, true, true);
        }
        if (node != null) {
          serializer.setEncoding(editor.getDocumentManager().getEncoding());
          return serializer.serialize(node);
        }
      }
    }

    return null;
  }

  public String getTextByName(String name) {
    String result = getXmlByName(name);
    if (result != null) {
      result = EditorToolkit.toText(result);
      return result;
    } else {
      return null;
    }
  }

  /**
   * Follows the same lookup as getXmlByName but returns the matched node as JSON.
   */
  public JSONArray getJsonByName(String name) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);
      if (node != null) {
        if (node.getNodeName().equals(name)) {
          return EditorToolkit.toJson(node);
        } else {
          node = DOMToolkit.getAncestorByName(node, new String[]{name}, true, true);
        }
        if (node != null) {
          return EditorToolkit.toJson(node);
        }
      }
    }

    return null;
  }

  /**
   * Returns "" when there is no selection or after release(); otherwise the text is rebuilt from a
   * cloned copy of the selection.
   */
  public String getSelectedText() {
    DocumentFragment selectionContent = getSelectionFragment();

    if (selectionContent != null) {
      text = "";

      appendNodeText(selectionContent);

      return text;
    } else {
      return "";
    }
  }

  public DocumentFragment getSelectionFragment() {
    if (component != null) {
      Caret caret = component.getCaret();
      if (caret.hasSelection()) {
        // Cloning the selected range gives a detached fragment, so walking it cannot change the
        // document.
        return new RangeExtractor().cloneContents(caret.getSelectionList());
      }
    }
    return null;
  }

  /**
   * Descends through children until it reaches a node named "body", and only the children of that
   * body add to text. Text nodes add their content and other nodes add their serialized markup, so
   * a body holding "Hi " and a b element with "x" yields "Hi " followed by the b element's markup.
   * A fragment with no body element adds nothing and leaves text as "".
   */
  private void appendNodeText(Node node) {
    if (node.hasChildNodes()) {
      NodeList nodes = node.getChildNodes();
      if (!node.getNodeName().equals("body")) {
        int length = nodes.getLength();

        for (int i = 0; i < length; i++) {
          appendNodeText(nodes.item(i));
        }
      } else {
        int length = nodes.getLength();

        for (int i = 0; i < length; i++) {
          if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
            text += nodes.item(i).getTextContent();
          } else {
            serializer.setEncoding(editor.getDocumentManager().getEncoding());
            text += serializer.serialize(nodes.item(i));
          }
        }
      }
    }
  }

  /**
   * Finds a node of the given name from the current node via DOMToolkit.getAncestorByName and
   * hands it to SelectNodeAction to become the selection.
   */
  public void selectAncestorByName(String name) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);
      node = DOMToolkit.getAncestorByName(node, new String[]{name}, true, true);
      SelectNodeAction action = new SelectNodeAction(editorKit);
      action.setSelectedNode(node);
      action.perform();
    }
  }

  public JSONArray getBlockJson() {
    if (component != null) {
      Caret caret = component.getCaret();
      // With a selection, the block is taken at its start point (the min boundary point);
      // otherwise it is taken at the caret dot.
      BoundaryPoint boundaryPoint = null;
      if (caret.hasSelection()) {
        boundaryPoint = caret.getMinBoundaryPoint();
      } else {
        boundaryPoint = caret.getDot();
      }
      return EditorToolkit.toJson(new Block(boundaryPoint, component.getEditorKit()).getBlockContainer());
    }

    return null;
  }

  public void applyToBlock(JSONObject params) {
    if (component != null) {
      Caret caret = component.getCaret();
      BoundaryPoint boundaryPoint = null;
      if(caret.hasSelection()) {
        boundaryPoint = caret.getMinBoundaryPoint();
      } else {
        boundaryPoint = caret.getDot();
      }
      Block block = new Block(boundaryPoint, component.getEditorKit());
      Node blockNode = block.getBlockContainer();

      // A position with no block container applies nothing.
      if (blockNode != null) {
        ApplyJsonAction action = new ApplyJsonAction(editorKit);
        action.setTargetNode(blockNode);
        action.setJson(params);
        action.perform();
      }
    }
  }


  /**
   * The JSON is applied to the node of the given name found from the current node, and nothing
   * happens when none is found.
   */
  public void applyToNamed(String name, JSONObject params) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);
      node = DOMToolkit.getAncestorByName(node, new String[]{name}, true, true);

      if (node != null) {
        ApplyJsonAction action = new ApplyJsonAction(editorKit);
        action.setTargetNode(node);
        action.setJson(params);
        action.perform();
      }
    }
  }

  public void replaceCurrentContents(String newContent) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);

      if (node != null) {
        BoundaryContainer boundaryContainer = BoundaryContainer.fromNodeContents(node);
        // The boundary spans the current node's contents, so the node itself stays and only its
        // children are replaced by newContent.
        editor.getDocumentManager().replaceContent(newContent, null, true, boundaryContainer);
      }
    }
  }

  /**
   * Works only when the current node is named "object". Each JSON key becomes a new param element
   * carrying an attribute of that name with the key's string value, so {"src":"a.swf"} appends a
   * param with src="a.swf". A JSONException on one key is printed, and the loop continues with the
   * next key.
   */
  public void addParamElements(JSONObject params) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);

      if (node != null) {
        if (node.getNodeName().equals("object")) {
          JSONArray names = params.names();
          // names() is null for an empty object
          if (names != null) {
            for (int i = 0; i < names.length(); i++) {
              try {
                String name = (String) names.get(i);
                Element param = component.getDocument().createElement("param");
                DOMToolkit.setAttribute(param, name, params.getString(name), false);
                node.appendChild(param);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }
  }

  public void replaceNamedContents(String name, String newContent) {
    if (component != null) {
      Node node = EditorToolkit.getCurrentNode(editorKit);
      // Locates the target the same way as applyToNamed, then replaces only that node's contents,
      // leaving the node in place.
      node = DOMToolkit.getAncestorByName(node, new String[]{name}, true, true);

      if (node != null) {
        BoundaryContainer boundaryContainer = BoundaryContainer.fromNodeContents(node);
        editor.getDocumentManager().replaceContent(newContent, null, true, boundaryContainer);
      }
    }
  }
}
