/*
 * Renames elements in a DOM subtree from a map of old to new node names. An entry is stored either
 * as given or in both its lower-case and upper-case forms. Three default pairs map i, b and s to
 * em, strong and strike. convert walks the tree depth first, renaming each node whose name is a
 * key before visiting its children.
 */
package com.dallator.edf;

import com.dallator.util.dom.DOMToolkit;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * @todo
 *   - Provide regular expression capabilities to map a name pattern
 *     to another without having to set all elements.
 *   - This probably needs attribute processing, too. Add as builtin
 *     functionality.
 * @todo Update default node names conversions for all UI styles
 *   - "i", "b", "s"
 */
public class NodeNameConversion {

  //--------------------------------------------------------------------------
  // Variables
  //--------------------------------------------------------------------------
  
  private HashMap conversionMap = null;

  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------
  
  public NodeNameConversion(HashMap map, boolean installDefaultConversions) {
    // With defaults installed, the caller's entries are copied in afterwards, so they override a
    // default with the same key. Without defaults, the given map itself is used, so changes made
    // through this object also change the caller's map.
    if (installDefaultConversions) {
      initDefaultConversions();
      if (map != null && !map.isEmpty()) {
        conversionMap.putAll(map);
      }
    } else {
      if (map != null) {
        conversionMap = map;
      } else {
        conversionMap = new HashMap();
      }
    }
  }
  
  public NodeNameConversion(HashMap map) {
    this(map, false);
  }
  
  public NodeNameConversion() {
    this(null, true);
  }
  
  //--------------------------------------------------------------------------
  // Exposed methods
  //--------------------------------------------------------------------------

  public void initDefaultConversions() {
    // Creates the map if it does not exist yet, as when called from the constructor.
    if (conversionMap == null) {
      conversionMap = new HashMap();
    }
    addConversionEntry("i", "em", true);
    addConversionEntry("b", "strong", true);
    addConversionEntry("s", "strike", true);
  }
  
  public void releaseDefaultConversions() {
    // Removes both case forms of each default key, even if the caller has since stored its own
    // entry under that key.
    if (conversionMap != null) {
      removeConversionEntry("i", true);
      removeConversionEntry("b", true);
      removeConversionEntry("s", true);
    }
  }
  
  public void convert(Node node) {
    if (node != null
        && conversionMap != null && conversionMap.size() > 0) {
      String nodeName = node.getNodeName();
      if (conversionMap.containsKey(nodeName)) {
        // The lookup is an exact match on the node name, and the node is renamed before its
        // children are read.
        renameNode(node, (String)conversionMap.get(nodeName));
      }
      // Children are reached through sibling links, and each subtree is finished before the next
      // sibling.
      Node childNode = node.getFirstChild();
      while (childNode != null) {
        convert(childNode);
        childNode = childNode.getNextSibling();
      }
    }
  }
  
  private void renameNode(Node node, String nodeNameNew) {
    /** 
     * @todo Set correct attribute map after renaming
     *   - Might use SpecifiedAttributes to calculate these attributes.
     */
    DOMToolkit.rename(node,
                      nodeNameNew);
  }
  
  public void addConversionEntry(String nodeNameOld,
                                 String nodeNameNew,
                                 boolean caseSensitivity) {
    // When the flag is true, two entries are stored: one with both names lower-cased and one with
    // both upper-cased. Example: ("Em", "Italic", true) stores em to italic and EM to ITALIC, but
    // not the mixed-case Em. When the flag is false, the pair is stored unchanged.
    if (caseSensitivity) {
      conversionMap.put(nodeNameOld.toLowerCase(),
                        nodeNameNew.toLowerCase());
      conversionMap.put(nodeNameOld.toUpperCase(),
                        nodeNameNew.toUpperCase());
    } else {
      conversionMap.put(nodeNameOld,
                        nodeNameNew);
    }
  }
  
  public void removeConversionEntry(String nodeNameOld,
                                    boolean caseSensitivity) {
    if (caseSensitivity) {
      // When the flag is true, both case forms are removed; when it is false, only the exact key
      // is removed.
      conversionMap.remove(nodeNameOld.toLowerCase());
      conversionMap.remove(nodeNameOld.toUpperCase());
    } else {
      conversionMap.remove(nodeNameOld);
    }
  }
  
  public void addConversionEntry(String nodeNameOld,
                                 String nodeNameNew) {
    // These two-argument overloads keep the names exactly as given.
    addConversionEntry(nodeNameOld, nodeNameNew, false);  
  }
  
  public void removeConversionEntry(String nodeNameOld) {
    removeConversionEntry(nodeNameOld, false);
  }
  
}
