/*
 * Finds a DOM position inside serialized XML by planting a unique comment there. insertMarker
 * walks the source document and a target document of the same structure in step until it reaches
 * the node at the stored position. It then inserts a comment into the target whose text matches no
 * comment, CDATA section or processing instruction seen on the way. Given the target's serialized
 * text, removeMarker finds that marker, records its character offset and strips it out. The
 * buffer, the collected content and the marker are shared across these calls, so insertMarker must
 * run before removeMarker.
 */
package com.dallator.eong;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomWalker;

import java.util.HashSet;
import java.util.Random;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Marker to retrieve a position in an XML document via search for a comment in the corresponding XML document.
 */
class CommentMarker {

    /**
     * Buffer that helps in generating strings containing comment markers.
     */
    private final StringBuilder buffer = new StringBuilder();

    /**
     * Holds the values of the CDATA sections and processing instructions passed while walking the document.
     */
    private final HashSet<String> textNodes = new HashSet<String>();

    /**
     * Holds the comments passed while walking the document.
     */
    private final HashSet<String> comments = new HashSet<String>();

    /**
     * Position in the source document: a node plus an offset that counts children, or characters
     * when the node is a childless text node.
     */
    private final DomPosition position;

    /**
     * Holds the comment marker.
     */
    private String marker;

    /**
     * Offset of the XML position, if found using an comment marker.
     */
    private int markerOffset;

    CommentMarker(final DomPosition position) {
        this.position = position;
    }

    /**
     * Removes an encountered marker resp. returns a String with the marker removed and assigns the offset of the position.
     *
     * @param xml An XML String containing potentially a comment marker
     * @return The passed String if it does not contain the marker. If the document contains the marker, a copy of xml with the comment removed.
     */
    String removeMarker(final String xml) {
        // Also records where the marker starts. If the marker is not found, the offset becomes -1;
        // if no marker was ever built, the offset keeps its previous value, initially 0.
        if (null != marker && 0 <= (markerOffset = xml.indexOf(marker))) {
            buffer.setLength(0);
            buffer.append(xml);
            // Example: in "<a><!-- &<5--></a>" with marker "<!-- &<5-->", the offset is 3, and
            // deleting the marker's 11 characters from there leaves "<a></a>".
            buffer.delete(markerOffset, markerOffset + marker.length());
            return buffer.toString();
        }
        return xml;
    }

    /**
     * Inserts a marker at the stored position resp. sets the position accordingly.
     *
     * @param forTargetDocument The DOM Document to place the Comment into
     * @param forSourceDocument The DOM Document to shadow position calculation with
     */
    void insertMarker(final Document forTargetDocument, final Document forSourceDocument) {

        // Prepare matching nodes
        final int offset = position.getOffset();
        final Node selectedNode = position.getNode();
        final NodeList childNodes = selectedNode.getChildNodes();
        // Three cases choose the node before the insertion point and the node at it. A childless
        // node stands for both. An offset of 0 or less means before the first child. Otherwise the
        // children at offset-1 and offset are used, with the selected node itself as the reference
        // when the offset is at or past the end. For example, with three children, offset 1 gives
        // child 0 and child 1, and offset 3 gives child 2 and the node itself.
        final boolean hasNoChildren = 0 >= childNodes.getLength();
        final Node beforeNode;
        final Node referenceNode;
        if (hasNoChildren) {
            referenceNode = beforeNode = selectedNode;
        } else if (0 >= offset) {
            beforeNode = selectedNode;
            referenceNode = selectedNode.getFirstChild();
        } else {
            beforeNode = childNodes.item(offset - 1);
            referenceNode = offset >= childNodes.getLength() ? selectedNode : childNodes.item(offset);
        }

        // Walk both documents in parallel until the reference node is reached in the source document
        Node sourceNode = forSourceDocument;
        Node targetNode = forTargetDocument;
        final DomWalker targetWalker = new DomWalker(forTargetDocument);
        final DomWalker sourceWalker = new DomWalker(forSourceDocument);
        // Each pass advances both walkers once, so the target node matches the source node by step
        // count; this relies on both documents having the same structure up to the reference node.
        while (true) {
            final Node previousSourceNode = sourceNode;
            sourceNode = sourceWalker.next(DomWalker.DESCEND);

            // Stop if the first step out of the source document node does not lead to depth 1
            if (previousSourceNode == forSourceDocument && 1 != sourceWalker.getDepth()) {
                // In this case no comment is inserted and marker stays null.
                return;
            }

            // Two nodes are expected to correspond to each other if there is an equal number of steps before them
            final Node previousTargetNode = targetNode;
            targetNode = targetWalker.next(DomWalker.DESCEND);

            // As long as the reference node is not reached, collect content a new comment marker must not collide with
            if (referenceNode != sourceNode) {
                // Every target node passed before the reference node is recorded, so the new
                // marker can avoid colliding with its content.
                collectNode(targetNode);
                continue;
            }

            // Selected node without children: insert the comment at the offset of a text node (splitting it if needed)
            // or right after the node
            if (hasNoChildren) {
                final Node parent = targetNode.getParentNode();
                Node nextNode = targetNode;
                final Text textNode;
                // Node type 3 is a DOM text node. Example: text "Hello" with offset 2 is split
                // into "He" and "llo", and the comment goes before "llo". Offset 0 puts the
                // comment before the whole text node. An offset at or past the length, or a
                // non-text node, puts it after the node, and a null next sibling makes
                // insertBefore append at the end.
                if (Node.TEXT_NODE == targetNode.getNodeType() && offset < (textNode = (Text) targetNode).getLength()) { // Can have offset, split text node into two parts
                    if (0 < offset) {
                        nextNode = textNode.splitText(offset);
                    }
                } else { // Has no offset, step to next sibling
                    collectNode(targetNode);
                    nextNode = targetNode.getNextSibling();
                }
                insertCommentBefore(parent, nextNode, forTargetDocument);
                return;
            }

            // Found the node before the reference node: insert the comment before the shadow of the reference node,
            // or at the end of the parent if the walk stepped up to it
            if (beforeNode == previousSourceNode) {
                // The source walk has just stepped from beforeNode onto referenceNode. If the
                // target step went up to the previous node's parent, the comment is appended to
                // that parent; otherwise it goes before the target node, inside that node's own
                // parent.
                Node parent = previousTargetNode.getParentNode();
                Node nextNode = targetNode;
                if (nextNode == parent) {
                    nextNode = null;
                } else {
                    parent = nextNode.getParentNode();
                }
                insertCommentBefore(parent, nextNode, forTargetDocument);
                return;
            }

            // Reaching the reference node from anywhere other than beforeNode inserts nothing; the
            // node is collected and the walk continues.
            collectNode(targetNode);
        }
    }

    /**
     * @return The offset of the comment marker
     */
    int getMarkerOffset() {
        return markerOffset;
    }

    /**
     * Adds the values of CDATA sections, processing instructions and comments to the sets of existing content
     *
     * @param node XML DOM Node to extract comments and text from
     * @return Returns always false, this minimizes checks when using it as comment ignore filter
     */
    private boolean collectNode(final Node node) {
        switch (node.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                textNodes.add(node.getNodeValue());
                break;
            case Node.COMMENT_NODE:
                comments.add(((Comment) node).getData());
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Inserts a Comment node as child of parent node before reference resp. at the end of the parent node, if reference is <code>null</code>.
     *
     * @param parentNode    The parent node, to whom the comment will be appended
     * @param referenceNode The reference node, before which the comment should be inserted
     */
    private final void insertCommentBefore(final Node parentNode, final Node referenceNode, final Document ownerDocument) {
        // With a null parent no comment is created, so marker stays null and removeMarker returns
        // its input unchanged.
        if (null != parentNode) {
            parentNode.insertBefore(createMarkerComment(ownerDocument), referenceNode);
        }
    }

    /**
     * Creates a comment containing a generated comment marker that does not appear in the XML document anywhere
     *
     * @param ownerDocument The XML document owning the resulting node
     * @return The new comment node
     */
    private final Comment createMarkerComment(final Document ownerDocument) {
        this.buffer.setLength(0);
        this.buffer.append(" &<");
        final Random r = new Random();
        String comment;
        // Grows the candidate one random character at a time after the " &<" prefix. It stops when
        // the candidate matches no collected comment and buildMarker finds the full marker in no
        // collected text. buildMarker stores the accepted marker as a side effect of the loop
        // condition.
        do {
            char digit;
            // Each character is '1' plus a value from 0 to 31, and values past '9' are shifted
            // into the letters. For example, 9 gives ':', which becomes 'b', so the range is '1'
            // to '9' followed by 'b' to 'x'.
            if ('9' < (digit = (char) ('1' + r.nextInt(32)))) {
                digit = (char) (digit - '9' + 'a');
            }
            comment = this.buffer.append(digit).toString();
        } while (this.comments.contains(comment) || null == (this.marker = buildMarker(this.buffer)));
        return ownerDocument.createComment(comment);
    }

    private final String buildMarker(final StringBuilder buffer) {
        // Wraps the candidate in comment delimiters to get its serialized form; for example, "
        // &<5" gives "<!-- &<5-->". It then cuts the delimiters off the buffer again so the next
        // pass appends to the bare candidate.
        String marker = buffer.insert(0, "<!--").append("-->").toString();
        buffer.setLength(buffer.length() - 3);
        buffer.delete(0, 4);

        // Returns null when any collected CDATA or processing-instruction value already contains
        // the full marker, so removeMarker cannot mistake that text for the marker.
        for (final String text : this.textNodes) {
            if (0 <= text.indexOf(marker)) {
                marker = null;
                break;
            }
        }
        return marker;
    }
}
