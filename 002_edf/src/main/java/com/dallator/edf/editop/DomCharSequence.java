package com.dallator.edf.editop;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Constructs a single character sequence from a series of text nodes.
 */
public class DomCharSequence {

  private BoundaryContainer container;
  private ArrayList textNodes;
  private int[] lengths;
  private String text;
  
  
  /**
   * Constructs a new instance.
   * 
   * @param container
   * the xml context to construct the character sequence from
   */
  public DomCharSequence(BoundaryContainer container) {
    this.container = container;
    initialize();
  }
  
  
  private void initialize() {
    textNodes = RangeToolkit.getAllTextNodes(container);
    // Each entry holds the cumulative end offset, e.g. texts of length 3 and 2 give {3, 5}.
    lengths = new int[textNodes.size()];
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<textNodes.size(); i++) {
      Node node = (Node) textNodes.get(i);
      buf.append(node.getNodeValue());
      lengths[i] = buf.length();
    }
    text = buf.toString();
  }


  /**
   * Returns the character sequence as a string.
   * 
   * @return the character sequence
   */
  public String getText( ) {
    return text;
  }


  /**
   * Returns the end offsets for the individual text node within the character
   * array. Start offsets can be retrieved by accessing the previous element
   * 
   * @return the end offsets of the individual text nodes
   */
  public int[] getLengths( ) {
    return lengths;
  }
  
  
  /**
   * Returns the list of text nodes.
   * 
   * @return the text nodes
   */
  public ArrayList getTextNodes( ) {
    return textNodes;
  }
  
  
  /**
   * Returns the text node at a given offset.
   * 
   * @param offset
   * the offset into the string
   * 
   * @return the node taking up that offset
   */
  public Node getNode(int offset) {
    // An empty node list makes lengths empty and returns null; the end offset itself passes
    // the check but yields null below.
    if (lengths.length > 0 && offset >= 0 && offset <= lengths[lengths.length-1]) {
      int start = 0;
      for (int i=0; i<lengths.length; i++) {
        int end = lengths[i];
        // A boundary offset belongs to the following node, e.g. with {3, 5} offset 3 maps to the
        // second node.
        if (offset >= start && offset < end) {
          return (Node) textNodes.get(i);
        }
        start = end;
      }
    }
    return null;
  }
  
  
  public int getOffset(CharacterData node) {
    // Returns -1 for a node not in the sequence.
    if (node != null && textNodes.contains(node)) {
      int index = textNodes.indexOf(node);
      int offset = 0;
      // the start offset is the end offset of the previous text node
      if (index > 0) {
        offset = lengths[index-1];
      }
      return offset;
    }
    return -1;
  }
  
  
  public String getPreviousCharacter(CharacterData refNode, int refOffset) {
    if (text.length() > 0) {
      // An unknown node gives -1 plus the offset, so the result may point to the wrong character.
      int offset = getOffset(refNode) + refOffset;
      // Offset 0 has no previous character and returns null.
      if (offset > 0) {
        return ""+text.charAt(offset - 1);
      }
    }
    return null;
  }
  
  
  public String getNextCharacter(CharacterData refNode, int refOffset) {
    if (text.length() > 0) {
      int offset = getOffset(refNode) + refOffset;
      // An offset at or past the text end, or a negative offset, returns null.
      if (offset >= 0 && offset < text.length()) {
        return ""+text.charAt(offset);
      }
    }
    return null;
  }
  
}
