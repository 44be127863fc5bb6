package com.dallator.util.dom;

import java.util.HashMap;

import com.dallator.css.CSSConfiguration;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The IDs of a document's elements: which element carries an ID, which ID an element carries, and
 * new IDs that no element of the document uses yet. The attributes that hold IDs are the ones the
 * CSS configuration names. The map follows the document: DOM mutation events mark it out of date,
 * and it is built again from the document on the next question.
 */
public class IdMap {

  private static final String[] MUTATION_EVENTS = {"DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified", "DOMElementNameChanged"};

  private final Document document;
  private CSSConfiguration configuration;
  private final HashMap idToNode = new HashMap();
  private boolean dirty = true;

  /**
   * Only ever grows, so numbers skipped because their id was taken are never tried again.
   */
  private int nextIdNumber = 1;

  public IdMap(Document document, CSSConfiguration configuration) {
    this.document = document;
    this.configuration = configuration;
    if (document instanceof EventTarget) {
      EventListener listener = new EventListener() {
        public void handleEvent(Event evt) {
          dirty = true;
        }
      };
      for (int i = 0; i < MUTATION_EVENTS.length; i++) {
        ((EventTarget)document).addEventListener(MUTATION_EVENTS[i], listener, true);
      }
    }
  }

  public Document getDocument() {
    return document;
  }

  public CSSConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Sets the configuration that tells which attributes hold IDs; a different one rebuilds the map.
   */
  public void setConfiguration(CSSConfiguration configuration) {
    if (this.configuration != configuration) {
      this.configuration = configuration;
      dirty = true;
    }
  }

  /**
   * Finds the element with the given id, the first in document order if several have it, or
   * <code>null</code>.
   */
  public Node getNodeForId(String id) {
    if (id == null) {
      return null;
    }
    update();
    return (Node)idToNode.get(id);
  }

  /**
   * Returns the value of the first non-empty ID attribute of the node, or <code>null</code>.
   */
  public String getIdForNode(Node node) {
    if (node != null && node.hasAttributes() && configuration != null) {
      NamedNodeMap attrs = node.getAttributes();
      final int attrCount = attrs.getLength();
      for (int i = 0; i < attrCount; i++) {
        Attr attr = (Attr)attrs.item(i);
        if (configuration.isIdAttribute(attr)) {
          String id = attr.getValue();
          if (id != null && id.length() > 0) {
            return id;
          }
        }
      }
    }
    return null;
  }

  /**
   * Creates a new id ("id1", "id2", ...) that no element of the document carries.
   */
  public String createId() {
    update();
    String id = "id" + nextIdNumber++;
    while (idToNode.containsKey(id)) {
      id = "id" + nextIdNumber++;
    }
    return id;
  }

  /**
   * Checks the pattern of the id: a letter first, then letters, digits, ':', '.', '-' or '_'.
   * This is narrower than the XML name production.
   */
  public boolean isIdValid(String id) {
    if (id != null) {
      final int length = id.length();
      if (length > 0) {
        char ch = id.charAt(0);
        if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
          return false;
        }
        for (int i = 1; i < length; i++) {
          ch = id.charAt(i);
          if (!((ch >= 'a' && ch <= 'z') ||
                (ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9') ||
                ch == ':' || ch == '.' || ch == '-' || ch == '_')) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether no element of the document carries the id.
   */
  public boolean isIdAvailable(String id) {
    if (id == null) {
      return false;
    }
    update();
    return !idToNode.containsKey(id);
  }

  public boolean isIdValidAndAvailable(String id) {
    return isIdValid(id) && isIdAvailable(id);
  }

  // Internal.

  private void update() {
    if (dirty) {
      dirty = false;
      idToNode.clear();
      if (document != null) {
        collect(document.getDocumentElement());
      }
    }
  }

  private void collect(Node node) {
    for (Node n = node; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String id = getIdForNode(n);
        if (id != null && !idToNode.containsKey(id)) {
          idToNode.put(id, (Element)n);
        }
        collect(n.getFirstChild());
      }
    }
  }
}
