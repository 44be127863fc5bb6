/*
 * Records words the user chose to ignore as "ignoreWord" processing instructions in the document,
 * and compares each instruction's data with the word. A new marker is added through the base
 * handler at the word's start point, together with the word text. A word counts as ignored only
 * when it starts at offset 0, such an instruction is the immediate previous sibling of its node,
 * and the instruction's data still equals the word. A stale marker found during this check is
 * removed on the spot.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.marker.AbstractDocumentMarkerHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.annotate.IgnoreAnnotator;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

class IgnoreMarkerHandler extends AbstractDocumentMarkerHandler {

  private static final String IGNORE_WORD_MARKER = "ignoreWord";

  /**
   * Constructor for IgnoreMarkerHandler.
   * 
   * @param editorKit
   */
  public IgnoreMarkerHandler(XMLEditorKit editorKit) {
    super(editorKit, new IgnoreAnnotator());
  }

  /* (non-Javadoc)
   * 
   * @see
   * com.dallator.edf.marker.AbstractDocumentMarkerHandler#getDocumentMarker(com.dallator.util.dom.BoundaryPoint) */
  @Override
  protected ProcessingInstruction getDocumentMarker(BoundaryPoint boundaryPoint) {
    // Starts at the child at the boundary offset and walks back through previous siblings. It
    // returns the first ignore marker it meets, so the nearest marker at or before the point wins,
    // even if other nodes lie between.
    Node sibling = DOMToolkit.getChild(
                                       boundaryPoint.getContainer(), boundaryPoint.getOffset());
    while (sibling != null) {
      if (DOMToolkit.isProcessingInstruction(sibling) &&
          sibling.getNodeName().equals(getDocumentMarkerName())) {
        return (ProcessingInstruction) sibling;
      }
      sibling = sibling.getPreviousSibling();
    }
    return null;
  }

  /* (non-Javadoc)
   * 
   * @see
   * com.dallator.edf.marker.AbstractDocumentMarkerHandler#getDocumentMarker(org.w3c.dom.Node) */
  @Override
  protected ProcessingInstruction[] getDocumentMarker(Node node) {
    // Collects every ignore marker inside the node's range and copies the untyped list into a
    // typed array. The array is empty when there are none.
    ArrayList list = RangeToolkit.getAllNodesByName(
                                                    new BoundaryContainer(node), getDocumentMarkerName());
    ProcessingInstruction[] nodes = new ProcessingInstruction[list.size()];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = (ProcessingInstruction) list.get(i);
    }
    return nodes;
  }

  /* (non-Javadoc)
   * 
   * @see
   * com.dallator.edf.marker.AbstractDocumentMarkerHandler#getDocumentMarkerName() */
  @Override
  protected String getDocumentMarkerName() {
    return IGNORE_WORD_MARKER;
  }

  /* (non-Javadoc)
   * 
   * @see
   * com.dallator.edf.marker.AbstractDocumentMarkerHandler#getLength(org.w3c.dom.ProcessingInstruction) */
  @Override
  protected int getLength(ProcessingInstruction documentMarker) {
    String data = documentMarker.getData();
    // The marker's length is the length of its data, or 0 when the data is null.
    return (data != null) ? data.length() : 0;
  }

  /**
   * Checks if a word is ignored
   * 
   * @return boolean
   */
  public boolean isIgnoredWord(Word word) {
    // Only words starting at offset 0 of their container are considered, because a word beginning
    // in the middle of a text node cannot have a node directly before it.
    if (word.getStartPoint().getOffset() == 0) {
      BoundaryPoint startPoint = word.getStartPoint();
      Node node = null;
      // A text or CDATA container is itself the word's node. Otherwise the word's node is the
      // child at the start offset.
      if (DOMToolkit.isTextOrCDATANode(startPoint.getContainer())) {
        node = startPoint.getContainer();
      } else {
        node = DOMToolkit.getChild(
                                   startPoint.getContainer(), startPoint.getOffset());
      }
      Node prev = node.getPreviousSibling();
      if (prev != null &&
          DOMToolkit.isProcessingInstruction(prev) &&
          prev.getNodeName().equals(getDocumentMarkerName())) {
        // If the marker's data no longer equals the word, the marker is removed and the word is
        // reported as not ignored. For example, a marker holding "teh" sitting before the word
        // "the" is dropped.
        if (isValidMarked((ProcessingInstruction) prev, word.getWordString())) {
          return true;
        } else {
          // remove marker
          removeMarker((ProcessingInstruction) prev);
        }
      }
    }
    return false;
  }

  /**
   * Removes all IgnoreWord markers inside a word
   * 
   * @param word
   */
  public void removeMarkerInsideWord(Word word) {
    // Runs only when the word spans more than one container, since a marker node cannot lie inside
    // a single text node.
    if (!word.getStartPoint().getContainer().equals(
                                                    word.getNextStartPoint().getContainer())) {
      ArrayList nodes = RangeToolkit.getAllNodesByName(
                                                       new BoundaryContainer(
                                                           word.getStartPoint(), word.getNextStartPoint()), getDocumentMarkerName());
      if (nodes.size() > 0) {
        int nodesSize = nodes.size();
        Node node;
        BoundaryPoint bp = new BoundaryPoint();
        for (int i = 0; i < nodesSize; i++) {
          node = (Node) nodes.get(i);
          // Each marker's position is rebuilt as its parent plus its child index. The index is
          // computed just before each removal, so earlier removals from the same parent do not
          // leave it out of date.
          bp.setContainer(node.getParentNode());
          bp.setOffset(DOMToolkit.indexOf(node));
          removeMarker(bp);
        }
      }
    }

  }

  /**
   * Checks if the ignored word from the BoundaryPoint is the same with the
   * word.
   * 
   * @param boundaryPoint
   * @param word
   * @return boolean
   */
  public boolean isValidMarked(BoundaryPoint boundaryPoint, String word) {
    // Resolves the nearest marker at or before the point and returns false when there is none.
    ProcessingInstruction pi = getDocumentMarker(boundaryPoint);
    if (pi != null) {
      return isValidMarked(pi, word);
    }
    return false;
  }

  /**
   * Checks if the ignored word of the processing instruction is the same
   * with the word.
   * 
   * @param pi
   * @param word
   * @return boolean
   */
  public boolean isValidMarked(ProcessingInstruction pi, String word) {
    // The comparison is exact and case-sensitive, so "Word" and "word" do not match.
    return pi.getData().equals(word);
  }

  /**
   * Adds an IgnoreMarker to a Word
   * 
   * @param word
   */
  public void addMarker(Word word) {
    // Passes the start point and the word text. Later validity checks compare the marker's data
    // against this word text.
    addMarker(word.getStartPoint(), word.getWordString());
  }

}
