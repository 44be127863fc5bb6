/*
 * Marks a boundary point of the xhtml tree inside a second tree by inserting a comment with unique
 * text, so its position can later be found in serialized text. insertMarkers walks both documents
 * in step with two TreeWalkers, so it relies on both having the same shape up to the boundary. As
 * it goes it collects comment, CDATA and processing-instruction values from the target, and it
 * inserts the comment where the boundary's neighbours are met. createMarker picks comment text
 * that clashes with none of the collected values, and stripMarker later removes that comment's
 * serialized form from a string and records where it stood.
 */
package com.dallator.edf.baseeditor.markers;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.TreeWalker;

import java.util.HashSet;
import java.util.Random;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A class to depict some text position within a document's content.
 *
 */
public class MarkerInserter {

   private final BoundaryPoint boundary;
   /**
    * Scratch buffer shared by stripMarker and createMarker; each clears it before use.
    */
   private final StringBuilder buffer = new StringBuilder();
   /**
    * Values of CDATA sections and processing instructions passed during the walk; a marker whose
    * serialized form occurs inside any of them is rejected.
    */
   private final HashSet<String> textValues = new HashSet<String>();
   /**
    * Comment texts passed during the walk; a marker text equal to one of them is rejected.
    */
   private final HashSet<String> commentValues = new HashSet<String>();
   /**
    * Position where stripMarker last found the marker, or -1 after a search that failed.
    */
   private int markerIndex;
   /**
    * Serialized form of the inserted comment, set by createMarker; null until a marker has been
    * created.
    */
   private String marker;

   public MarkerInserter(BoundaryPoint boundaryPoint) {
      boundary = boundaryPoint;
   }

   /**
    * Removes the first occurrence of the serialized marker. For example, with marker "<!-- &<7-->"
    * and value "ab<!-- &<7-->cd" it returns "abcd" and sets markerIndex to 2. The assignment
    * inside the condition also runs when nothing is found, which leaves markerIndex at -1.
    */
   public String stripMarker(String value) {
      if (null != marker && 0 <= (markerIndex = value.indexOf(marker))) {
         buffer.setLength(0);
         value = buffer.append(value).delete(markerIndex, markerIndex + marker.length()).toString();
      }
      return value;
   }

   public void insertMarkers(final Document document, Document xhtmlDocument) {
      // walks both documents in step and inserts a marker comment into document
      // where the boundary point lies in xhtmlDocument
      int offset = boundary.getOffset();
      Node container = boundary.getContainer();
      boolean empty;
      Node predecessor, successor, changed, last = document, first = xhtmlDocument, node;
      TreeWalker changedWalker = new TreeWalker(document), firstWalker = new TreeWalker(xhtmlDocument);

      // An empty container stands for both neighbours. At offset 0 the container precedes its
      // first child. At an offset at or past the child count the container itself is the
      // successor. For example, offset 2 in a container with three children picks children 1 and
      // 2.
      empty = 0 >= container.getChildNodes().getLength();
      if (empty) {
         predecessor = successor = container;
      } else if (0 >= offset) {
         predecessor = container;
         successor = container.getFirstChild();
      } else {
         predecessor = container.getChildNodes().item(offset - 1);
         successor = (offset >= container.getChildNodes().getLength() ? container : container.getChildNodes()
               .item(offset));
      }

      while (true) {
         node = first;
         first = firstWalker.next(TreeWalker.DESCEND);
         // The walk came back to the xhtml document without descending into it, so the boundary
         // was never met and nothing is inserted.
         if (node == xhtmlDocument && TreeWalker.FIRST_CHILD != firstWalker.getLastDirection()) {
            return;
         }

         changed = last;
         last = changedWalker.next(TreeWalker.DESCEND);

         // first is the node just reached in the xhtml tree, and last is its counterpart in
         // document.
         if (successor == first) {

            // An empty container is a leaf such as a text node, so offset counts characters. A
            // text counterpart is split so the marker lands at that character: offset 3 in
            // "abcdef" puts it before "def", and offset 0 puts it before the whole text. When the
            // offset reaches the end, or the node is not text, the marker goes after the
            // counterpart.
            if (empty) {
               container = last.getParentNode();
               if (Text.TEXT_NODE == last.getNodeType() && offset < ((Text)last).getLength()) {
                  if (0 < offset)
                     last = ((Text)last).splitText(offset);
               } else {
                  collectValue(last);
                  last = last.getNextSibling();
               }
               insertComment(container, last, document);
               return;
            }

            // The predecessor was the node just left. If the walk climbed back to that node's
            // parent, the marker is appended at the end of the parent. Otherwise it goes before
            // the successor's counterpart.
            if (predecessor == node) {
               if (last == (container = changed.getParentNode()))
                  last = null;
               else
                  container = last.getParentNode();
               insertComment(container, last, document);
               return;
            }
         }
         // Every node passed before the boundary feeds the clash checks in createMarker.
         collectValue(last);
      }
   }

   public int getMarkerIndex() {
      return markerIndex;
   }

   private boolean collectValue(Node node) {
      boolean changed = false;

      switch (node.getNodeType()) {
         case Node.COMMENT_NODE:
            commentValues.add(((Comment)node).getData());
            break;

         case Node.CDATA_SECTION_NODE:
         case Node.PROCESSING_INSTRUCTION_NODE:
            textValues.add(node.getNodeValue());
            break;
      }

      return changed;
   }

   /**
    * Nothing is inserted without a parent; a null anchor appends the comment.
    */
   private final void insertComment(Node parent, Node anchor, Document document) {
      if (null != parent)
         parent.insertBefore(createMarker(document), anchor);
   }

   /**
    * Starts from " &<" and appends one random character per try, so each retry makes the text
    * longer. It stops once the text matches no collected comment and its serialized form occurs in
    * no collected text. buildMarker leaves the accepted serialized form in marker.
    */
   private final Comment createMarker(Document document) {
      // append random characters until the marker is unique in the collected values
      String text;
      char ch;
      buffer.setLength(0);
      buffer.append(" &<");
      Random random = new Random();
      do {
         // nextInt(32) gives '1' to 'P'. Values above '9' are shifted into the letters, so the
         // characters are '1' to '9' and 'b' to 'x'; for example 9 gives ':' and then 'b'.
         ch = (char)('1' + random.nextInt(32));
         if ('9' < ch)
            ch = (char)((char)(ch - '9') + 'a');
         buffer.append(ch);
         text = buffer.toString();
      } while (commentValues.contains(text) || null == (marker = buildMarker(buffer)));
      return document.createComment(text);
   }

   private final String buildMarker(StringBuilder buffer) {
      String comment;

      // Wraps the buffer in comment delimiters to get the serialized form, then trims them off
      // again so createMarker can keep appending to the bare text.
      comment = buffer.insert(0, "<!--").append("-->").toString();

      buffer.setLength(buffer.length() - 3);
      buffer.delete(0, 4);

      // The candidate is rejected if any collected value contains it.
      for (String value: textValues)
         if (0 <= value.indexOf(comment)) {
            comment = null;
            break;
         }

      return comment;
   }

}
