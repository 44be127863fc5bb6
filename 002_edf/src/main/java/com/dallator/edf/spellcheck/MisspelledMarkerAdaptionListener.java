/*
 * Turns document mutations into ranges that the spell-check ticker must check again, after the
 * base listener has handled the event. A removed text node queues the span around its old
 * position. An inserted node queues the span from its first to its last text descendant. A
 * character data change clears the markers outside that node, and the diff hook stores a widened
 * range in the same pending field. Any pending range is handed to the ticker with the unchecked
 * state and then cleared.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.marker.VirtualMarkerAdaptionListener;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.ranges.Range;

class MisspelledMarkerAdaptionListener
  extends VirtualMarkerAdaptionListener {

  private SpellChecker spellChecker;
  private Range pendingRange = null;
  /**
   * This state value goes to the ticker with every pending range and is never changed here.
   */
  private short uncheckedState = 1;

  public MisspelledMarkerAdaptionListener(MisspelledMarkerHandler misspelledMarkerHandler) {
    super(misspelledMarkerHandler);
    spellChecker = misspelledMarkerHandler.getSpellChecker();
  }

  @Override
  public void handleEvent(Event evt) {
    super.handleEvent(evt);

    Node node = (Node) evt.getTarget();
    String type = evt.getType();
    SpellCheckTicker ticker = spellChecker.getTicker();
    if (type.equals("DOMNodeRemoved")) {
      if (node.getNodeType() == Node.TEXT_NODE) {
        // DOMNodeRemoved fires before the node leaves the tree, so its parent and index are still
        // valid. The queued range runs from the point before the node to the point after it.
        BoundaryPoint point = new BoundaryPoint(node.getParentNode(), DOMToolkit.indexOf(node));
        pendingRange = new BoundaryContainer(point.getPrevious(), point.getNext());
      }
    } else if (type.equals("DOMNodeInserted")) {
      // Only attached nodes that have children or are text are considered. When no text descendant
      // exists, the conversion returns null and nothing is queued.
      if (node.getParentNode()!=null && (node.hasChildNodes() || node.getNodeType()==Node.TEXT_NODE)) {
        pendingRange = toBoundaryContainer(node);
      }
    } else if (type.equals("DOMCharacterDataModified")) {
      spellChecker.getMisspelledMarkerHandler().removeAllMarkerOutsideNode((CharacterData) node);
    }

    if (pendingRange != null) {
      ticker.setUnchecked(pendingRange, uncheckedState);
      pendingRange = null;
    }

  }

  private BoundaryContainer toBoundaryContainer(Node node) {
    Node firstTextNode = findTextNode(node, true);
    Node lastTextNode = findTextNode(node, false);
    if (firstTextNode != null && lastTextNode != null) {
      return new BoundaryContainer(firstTextNode, 0,
                                   lastTextNode, BoundaryPoint.getMaxOffset(lastTextNode));
    } else {
      return null;
    }
  }

  /**
   * Searches depth-first from the front or from the back. For example, in <p><b/>x<i>y</i></p> the
   * first text node is "x" and the last is "y", because the empty b yields null and the search
   * moves on to the next sibling.
   */
  private Node findTextNode(Node node, boolean first) {
    Node foundNode = null;
    if (node.getNodeType() == Node.TEXT_NODE) {
      return node;
    } else if (node.hasChildNodes()) {
      Node child = first ? node.getFirstChild() : node.getLastChild();
      while (foundNode == null && child != null) {
        foundNode = findTextNode(child, first);
        child = first ? child.getNextSibling() : child.getPreviousSibling();
      }
      return foundNode;
    } else {
      return null;
    }
  }

  @Override
  protected void handleDiffCase(CharacterData characterData, StringToolkit.Diff diff) {
    // Worked example: diff start 5, old text "ab", new text "abcd". The new text is longer, so the
    // end becomes 6 + 4 = 10. The start moves back to 4, and in a node of length 8 the end is
    // clamped to 8, giving the range 4 to 8.
    int end = BoundaryPoint.getMaxOffset(characterData); //  end of text node
    int startOffset = diff.getDiffStart();
    int endOffset = diff.getDiffStart() + 1;

    // extend by the longer of both changed strings
    if (diff.getDiffB().length() - diff.getDiffA().length() > 0) {
      endOffset += diff.getDiffB().length();
    } else {
      endOffset += diff.getDiffA().length();
    }

    // startPoint.offset backwards
    startOffset = startOffset > 0 ? startOffset - 1 : 0;
    // endPoint.offset forwards
    endOffset = endOffset > end ? end : endOffset;

    pendingRange =
      new BoundaryContainer(
                            characterData, startOffset, characterData, endOffset);
  }
}
