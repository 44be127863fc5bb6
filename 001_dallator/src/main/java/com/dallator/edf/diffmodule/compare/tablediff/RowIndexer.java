/*
 * Renumbers the change markers of a DOM diff result, from the last collected node back to the
 * first, so that the node at list position i gets (i << indexShift) plus an offset. process
 * collects the nodes and may first drop those marked unchanged with removeUnchangedMarks. It then
 * reads their current numbers and shared groups with buildIndexMap and rewrites them in
 * assignIndices. Elements carry the number in rodiff:index, comments and CDATA sections after a
 * change mode word at the start of their text, and processing instructions in their target.
 * Elements that shared a number get one common rodiff:group value at the end.
 */
package com.dallator.edf.diffmodule.compare.tablediff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

import com.dallator.edf.diffmodule.compare.RodiffMarkup;

/**
 * <p>
 * Renumbers the rodiff:index markup of the collected diff nodes and
 * maintains the rodiff:group attributes of aligned elements.
 * </p>
 */
public class RowIndexer
		        implements DiffStage {

    static final boolean ENABLED = true;

	static final long CHUNK_SIZE = 4;
    /**
     * Sentinel map values set by buildIndexMap. UNNUMBERED marks markup without a number, and
     * SKIPPED marks text without a change mode word or with an unparsable number. They are
     * compared by identity, so only these two objects count.
     */
    private static final Object UNNUMBERED = Boolean.TRUE;
    private static final Object SKIPPED = Boolean.FALSE;
    /**
     * Bit in flags that makes removeUnchangedMarks strip the change mode word from the nodes it
     * drops; any positive flags value turns the filtering itself on.
     */
    public static final long FLAG_MODIFY_TEXT = 0x02;

    /**
     * Optional one-element holder: when present, slot 0 gives assignIndices its offset and then
     * receives the last index assigned, so the next process call continues the numbering from
     * there.
     */
    private int[] indexCounter;



	private long flags;

	/**
	 * Left shift applied to each list position, so with 1 the numbers step by two; only the int
	 * constructor sets it, the others leave it at 0.
	 */
	private int indexShift;

	/**
	 * Handed to removeUnchangedMarks; it stays null with the no-argument and int constructors, and
	 * then no filtering happens.
	 */
	private Collection skipTags;
    
    public RowIndexer() {}
    
    public RowIndexer(Collection skipTags, long flags) {
        this(skipTags, null, flags);
    }
    
    /**
     * Adds "caption" and "title" to the caller's own collection, so skipTags must be non-null and
     * modifiable.
     */
    public RowIndexer(Collection skipTags, int[] counter, long flags) {
        this.indexCounter = counter;
        this.flags = flags;
        this.skipTags = skipTags;
        skipTags.add("caption");
        skipTags.add("title");
    }
    
    public RowIndexer(int indexShift) {
        this.indexShift = indexShift;
    }
    
    /* (non-Javadoc)
     * @see com.dallator.edf.diffmodule.compare.tablediff.DiffStage#process(org.w3c.dom.Document, java.lang.String)
     */
    public void process(Document document, String tagName) {
        if (null == "rodiff:group") {
            return;
        }

        // Index 0 holds a null placeholder, and every loop over this list counts down and stops
        // before 0, so collected nodes start at position 1 and the first one gets (1 <<
        // indexShift) plus the offset.
        ArrayList nodes = new ArrayList();
        nodes.add(null);
        RodiffMarkup.collectMatching(document.getDocumentElement(), 
                    nodes, null);
        
		// Filtering runs only with positive flags and a collection, which only the collection
		// constructors supply.
		if ((0 < flags) && (null != skipTags)) {
			removeUnchangedMarks(nodes, skipTags, flags);
		}

        if (nodes.isEmpty()) {
            return;
        }
        
        Map indexMap;
        // A null map means no node besides the placeholder was read; then neither the DOM nor the
        // counter is touched.
        if (null!=(indexMap = buildIndexMap(nodes))) {
            if (null != indexCounter) {
                indexCounter[0] = assignIndices(nodes, indexMap, indexCounter[0]);
            }
            else {
                assignIndices(nodes, indexMap, 0);
            }
        }

        return;
    }

	/**
	 * Writes fresh index numbers to the collected nodes, last node first,
	 * and updates the rodiff:group attributes of grouped elements.
	 *
	 * @param nodes the collected nodes; the first entry is a placeholder
	 * @param indexMap the existing numbering as built by buildIndexMap
	 * @param initValue the index offset
	 * @return the index assigned to the last node of the list
     */
	private int assignIndices(ArrayList nodes, Map indexMap, int initValue) {
        // A negative offset, or one of 2^30 or more whose doubling overflows an int, restarts the
        // numbering at 0.
        if (0 > initValue || (initValue << 1)<0) {
		    initValue = 0;
        }

        // The shift binds looser than the subtraction, so this is ((size - 1) << indexShift) +
        // initValue. With three nodes, shift 1 and offset 10 the nodes get 12, 14 and 16, and 16
        // is returned.
        int lastIndex = (nodes.size() - 1 << indexShift) + initValue;
        Element lastTitle = null;
		int nextNodeIndex = nodes.size();
        // Walking backwards assigns the largest number first, so the indices a group records keep
        // falling.
        while (0 < --nextNodeIndex) {
            Node targetNode;
            boolean needsTextUpdate;
            boolean indexUpToDate;
            IndexGroup nodeGroup = null;

            long newIndex = (nextNodeIndex << indexShift) + initValue;
            String newIndexLiteral = String.valueOf(newIndex);
            targetNode = (Node) nodes.get(nextNodeIndex);
            Object indexMarkup = null;
            // For a grouped node the map holds its IndexGroup, and the node's own former number or
            // sentinel is kept inside that group, where buildIndexMap stored it.
            if ((null != indexMap)
                && (null != (indexMarkup = indexMap.get(targetNode)))
                && (indexMarkup instanceof IndexGroup)) {
                    nodeGroup = (IndexGroup) indexMarkup;
                    indexMarkup = nodeGroup.get(targetNode);
            }
            // UNNUMBERED keeps the change mode and only needs a number. SKIPPED text has no change
            // mode yet and is prefixed with "unchanged" below. Otherwise the stored number decides
            // whether anything must be written.
            if (indexMarkup == UNNUMBERED) {
                indexUpToDate = false;
                needsTextUpdate = false;
            }
            else if (needsTextUpdate = (indexMarkup == SKIPPED)) {
                indexUpToDate = false;
            }
            else {
                indexUpToDate = newIndex == ((Number)indexMarkup).longValue();
            }
            
            // general preparation
            StringBuffer indexBuffer = null;
            switch (targetNode.getNodeType()) {
            case Node.ELEMENT_NODE:
                // Elements are finished in this branch: they carry the number in rodiff:index,
                // skip the text handling below and stay in indexMap for the group pass at the end.
                Element target = (Element) targetNode;
                if (!indexUpToDate) {
                    // update the index
					Attr indexNode;
                    if (null != (indexNode = target.getAttributeNode("rodiff:index"))) {
                        indexNode.setNodeValue(newIndexLiteral);
                    }
                    else {
						boolean modifyMission = false;
						Element priorTitle = null;
						// Only title elements without rodiff:index are aligned. The first one met,
						// which is the last in list order, is remembered. Each later one writes
						// the group value of its own new index on itself and on the remembered
						// one. With titles at positions 5, 3 and 2, the remembered title ends with
						// the group of position 2.
						if ("title".equals(target.getNodeName())) {
                            modifyMission = true;
                            priorTitle = lastTitle;
                            if (null == lastTitle) {
                                lastTitle = target;
                            }
                        }
						// Such titles leave indexMap and their former group, so the closing pass
						// neither counts them in a group nor clears the rodiff:group written here.
						if (modifyMission) {
                            // clean up tags with obsolete info
                            target.removeAttribute("rodiff:group");
                            indexMap.remove(targetNode);
                            if (null != nodeGroup) {
                                nodeGroup.remove(targetNode);
                                nodeGroup = null;
                            }
                        }
						String newGroupLiteral = newIndexLiteral; 
                        target.setAttribute(
                            "rodiff:index",
                            newIndexLiteral);
                        // align this title with the title recorded before
                        if (null != priorTitle) {
                            priorTitle.setAttribute(
                                "rodiff:group",
                                newGroupLiteral);
                            target.setAttribute(
                                "rodiff:group",
                                newGroupLiteral);
                        }
                    }
                }
                // Group members record their new index as unchanged values; IndexGroup.recordIndex
                // decides the group number from them.
                if (null != nodeGroup) {
                    nodeGroup.recordIndex(newIndex, false);
                }
                continue;
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                break;
            // A processing instruction keeps its mode and number in its target, which cannot be
            // renamed in place, so the target is buffered here and the node is replaced further
            // down.
            case Node.PROCESSING_INSTRUCTION_NODE:
                String tagTarget;
                tagTarget = ((ProcessingInstruction)targetNode).getTarget();
                indexBuffer = new StringBuffer();
                if ((null != tagTarget)&&(0 < tagTarget.length())) {
                    indexBuffer.append(tagTarget);
                }
                break;
            // Text and all other node types are left unchanged.
            default:
                continue;
            } // End: switch target node's type

            String nodeText = targetNode.getNodeValue();
            String elementText;
            String changeMode;
            // For SKIPPED text the whole present text is kept as the tail behind the new
            // "unchanged" prefix; for a processing instruction that tail is target, space and
            // data.
            if (needsTextUpdate) {
                // the text carries no change mode yet
                if (!indexUpToDate) {
                    if (null == indexBuffer) {
                        elementText = nodeText;
                    }
                    else {
                        if ((null!=nodeText)&&(0 < nodeText.length())) {
                            indexBuffer.append(' ').append(nodeText);
                        }
                        elementText = indexBuffer.toString();
                    }
                }
                else {
                    elementText = null;
                }
                changeMode = "unchanged";
            }
            else {
                // For a processing instruction the data is the tail, and the change mode is read
                // from the buffered target instead.
                if (null != indexBuffer) {
                    elementText = nodeText;
                    nodeText = indexBuffer.toString();
                }
                else if (!indexUpToDate) {
                    // Keeps the text after the first space, so "insert12 foo bar" gives "foo bar";
                    // text without a space gives an empty tail.
                    int tailStart = nodeText.indexOf(' ');
                    elementText = 0 > tailStart++ ? "" : nodeText.substring(tailStart);
                }
                else {
                    elementText = null;
                }

                // Prefixes other than the three known mode words default to unchanged.
                if (nodeText.startsWith("unchanged")) {
                    changeMode = "unchanged";
                }
                else if (nodeText.startsWith("insert")) {
                    changeMode = "insert";
                }
                else if (nodeText.startsWith("delete")) {
                    changeMode = "delete";
                }
                else {
                    changeMode = "unchanged";
                }
            }
            if (!indexUpToDate) {
                // update the number
                if (null == indexBuffer) {
                    StringBuffer unchangedBuffer = 
                        new StringBuffer(changeMode.length() 
                                         + newIndexLiteral.length() 
                                         + elementText.length() + 2);
                    unchangedBuffer.append(changeMode)
                        .append(newIndexLiteral)
                        .append(' ')
                        .append(elementText);
                    targetNode.setNodeValue(unchangedBuffer.toString());
                }
                else {
                    indexBuffer.setLength(0);
                    indexBuffer.append(changeMode)
                        .append(newIndexLiteral);
                    ProcessingInstruction markupInstruction 
                        = targetNode.getOwnerDocument()
                            .createProcessingInstruction(
                                indexBuffer.toString(), 
                                elementText);
                    Node parentNode;
                    (parentNode = targetNode.getParentNode())
                        .insertBefore(
                            markupInstruction, targetNode);
                    parentNode.removeChild(targetNode);
                }
            }

            // Nodes that reach this point leave the map unless a group still holds them as changed
            // members.
            if (null == nodeGroup) {
                indexMap.remove(targetNode);
            }
            else if (changeMode == "unchanged") {
                nodeGroup.remove(targetNode);
                indexMap.remove(targetNode);
            }
            else {
                nodeGroup.recordIndex(newIndex, true);
            }
        }
        
        // Each element still in the map is settled here. A group with several members writes its
        // recorded number on all of them, or removes the attribute if no number was recorded. A
        // single-member group and an ungrouped element both lose rodiff:group.
        if (!indexMap.isEmpty()) {
            for (Iterator mapEntries = indexMap.entrySet().iterator(); mapEntries.hasNext(); ) {
                Map.Entry lastEntry = (Map.Entry) mapEntries.next();
                Node entryElement = (Node) lastEntry.getKey();
                if (entryElement.getNodeType() == Node.ELEMENT_NODE) {
                    Object entryText;
                    if ((entryText = lastEntry.getValue()) instanceof IndexGroup) {
                        IndexGroup lastGroup = (IndexGroup) entryText;
                        if (!lastGroup.isEmpty()) {
                            if (1<lastGroup.size()) {
                                // update the group and set index indications
                                long newGroupIndex = lastGroup.getMinIndex();
                                String groupLiteral = (Long.MIN_VALUE == newGroupIndex 
                                                        ? null : String.valueOf(newGroupIndex));
                                for (Iterator groupIt = lastGroup.keySet().iterator(); groupIt.hasNext(); ) {
                                    Object nextGroupObject;
                                    if ((nextGroupObject = groupIt.next()) instanceof Element) {
                                        Element currentElement = (Element) nextGroupObject;
                                        if (null != groupLiteral) {
                                            currentElement.setAttribute(
                                                        "rodiff:group",
                                                        groupLiteral);
                                        }
                                        else {
                                            currentElement.removeAttribute("rodiff:group");
                                        }
                                    }
                                }
                            }
                            else {
                                ((Element) entryElement).removeAttribute(
                                    "rodiff:group");
                            }
                            // Clearing the group makes the entries of its other members see an
                            // empty group and skip it, so each group is written only once.
                            lastGroup.clear();
                        }
                    }
                    else {
                        ((Element) entryElement).removeAttribute("rodiff:group");
                    }
                }
            }
            indexMap.clear();
        }
        return lastIndex; 
	}

	/**
	 * Reads the existing numbering of the given nodes. Elements are mapped to
	 * their rodiff:index value; CDATA sections, comments and processing
	 * instructions to the number that follows their change mode prefix.
	 * Nodes without a number map to UNNUMBERED, text without a change mode
	 * or with an unparsable number maps to SKIPPED. Elements sharing a
	 * rodiff:group value (or, lacking one, a rodiff:index value) are mapped
	 * to a common IndexGroup.
	 * 
	 * @param nodes the nodes to extract existing groups from
	 * 
	 * @return the map from nodes to their numbering, or null if it is empty
	 */
	private static final Map buildIndexMap(ArrayList nodes) {
        
	    // Both maps get twice the list size as capacity, so neither has to grow while every
	    // collected node is entered.
	    Map indexMap = new HashMap(nodes.size()<<1);
	    // Maps each group number, a Long compared by value, to the first node that had it, or to
	    // an IndexGroup once a second node shares it.
	    Map groupMap = new HashMap(nodes.size()<<1);
	    
        Object objectValue;
        int nextNodeIndex = nodes.size();
        while (0 < --nextNodeIndex) {
            String nodeText = null;
            Long nodeIndex = null;
            int titleLength = -1;
            
            Node nextNode = (Node) nodes.get(nextNodeIndex);
            switch (nextNode.getNodeType()) {
            case Node.ELEMENT_NODE:
                boolean foundTextIndex = false;
                Node attributeNode;
                // The index attribute must exist, be non-empty and parse as a long; anything else
                // makes the element UNNUMBERED.
                if ((null != (attributeNode = ((Element)nextNode).getAttributeNode("rodiff:index"))
                    && (null != (objectValue = attributeNode.getNodeValue())) 
                    && (0 < (nodeText = (String) objectValue).length()))) {
                    try {
                        long longValue = Long.parseLong(nodeText);
                        nodeIndex = new Long(longValue);
                        indexMap.put(nextNode, nodeIndex);
                        foundTextIndex = true;
                    }
                    catch (NumberFormatException e) {
                        // not a number: the element counts as unnumbered
                    }
                }
                if (!foundTextIndex) {
                    // no usable index: mark the element as unnumbered
                    indexMap.put(nextNode, UNNUMBERED);
                }                
                // a group value takes precedence over the index for alignment
                if (null != (
                    attributeNode = ((Element)nextNode).getAttributeNode("rodiff:group"))
                    && (null != (objectValue = attributeNode.getNodeValue())) 
                    && (0 < (nodeText = (String) objectValue).length())) {
                    // An unparsable rodiff:group is ignored, and the index number, if any, still
                    // decides the group.
                    try {
                        long longValue = Long.parseLong(nodeText);
                        nodeIndex = new Long(longValue);
                    }
                    catch (NumberFormatException e) {
                    }
                }
                break;
            // A processing instruction's number lies between the mode word and the end of its
            // target, so the end is the target length, and control falls through to the shared
            // parsing.
            case Node.PROCESSING_INSTRUCTION_NODE:
                nodeText = ((ProcessingInstruction)nextNode).getTarget();
                titleLength = nodeText.length();
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                // For comments and CDATA sections the number is read from the node value and ends
                // at the first space after the mode word.
                if (0 > titleLength) {
                    nodeText = nextNode.getNodeValue();
                }
                int contentOffset = 0;
                int numberEnd = -1;
                boolean foundChangeMode = false;
                if ((null!=nodeText)&&(0 < nodeText.length())) {
                    if (nodeText.startsWith("unchanged")) {
                        numberEnd = "unchanged".length();
                        foundChangeMode = true;
                    }
                    else if (nodeText.startsWith("insert")) {
                        numberEnd = "insert".length();
                    }
                    else if (nodeText.startsWith("delete")) {
                        numberEnd = "delete".length();
                    }
                }
                
                // Empty text, or text without a known mode word at its start, marks the node
                // SKIPPED.
                if (0 > numberEnd) {
                    indexMap.put(nextNode, SKIPPED);
                    break;
                }
                
                titleLength = 0 > titleLength 
                    ? nodeText.indexOf(' ', numberEnd) : titleLength;
                if (0 > titleLength) {
                    titleLength = nodeText.length();
                }
                // An empty number means the node is UNNUMBERED: "insert abc" has its space right
                // after the six-letter word, and a target of just "insert" ends there.
                if (numberEnd >= titleLength) {
                    indexMap.put(nextNode, UNNUMBERED);
                    break;
                }
                // "delete7 abc" parses the substring from 6 to 7, which is "7"; "insertx" fails to
                // parse and is marked SKIPPED.
                try {
                    long longValue = Long.parseLong(nodeText.substring(numberEnd, titleLength));
                    nodeIndex = new Long(longValue);
                    indexMap.put(nextNode, nodeIndex);
                    // text nodes take no part in alignment groups
                    nodeIndex = null;
                }
                catch (NumberFormatException e) {
                    indexMap.put(nextNode, SKIPPED);
                }
            }

            // Only elements with a usable group or index number are grouped, because text nodes
            // clear their number before this point.
            if (null != nodeIndex) {
                // add alignment group
                Object groupDescr = groupMap.get(nodeIndex);
                if (null == groupDescr) {
                    groupMap.put(nodeIndex, nextNode);
                }
                else {
                    IndexGroup originalGroup;
                    if (groupDescr instanceof IndexGroup) {
                        originalGroup = (IndexGroup) groupDescr;
                    }
                    else {
                        // When a second node has the same number, the first node moves into a new
                        // IndexGroup. Map.put returns the node's previous value, so each member
                        // keeps its former number or sentinel inside the group while indexMap now
                        // points to the group.
                        originalGroup = new IndexGroup();
                        groupMap.put(nodeIndex, originalGroup);
                        originalGroup.put(groupDescr, indexMap.put(groupDescr, originalGroup));
                    }
                    originalGroup.put(nextNode, indexMap.put(nextNode, originalGroup));
                }
            }
        }
        groupMap.clear();
	    // Null only when no node besides the placeholder was visited.
	    return indexMap.isEmpty() ? null :indexMap;
	}

    /**
     * Removes the nodes whose change mode is "unchanged" from the list and,
     * if FLAG_MODIFY_TEXT is set, strips the change mode from their text.
     * @param nodes all nodes to filter unchanged tags and nodes from. Relevant 
     *              nodes will be removed from the list.
     * @param markupTags not evaluated
     * @param flags bit flags, e. g. FLAG_MODIFY_TEXT
     */
    private static final void removeUnchangedMarks(ArrayList nodes, Collection markupTags, long flags) {
		String markupMode;
		ProcessingInstruction removePI;
        int nextNodeIndex = nodes.size();
        // Counting down lets nodes.remove(index) run without shifting the entries still to be
        // visited, and the placeholder at position 0 is never touched.
        while (0 < --nextNodeIndex) {
            removePI = null;
            Node nextNode = (Node) nodes.get(nextNodeIndex);
            // Only processing instructions, with the mode in the target, and comments or CDATA
            // sections, with the mode in the value, are filtered; other nodes stay in the list.
            switch (nextNode.getNodeType()) {
            case Node.PROCESSING_INSTRUCTION_NODE:
                removePI = (ProcessingInstruction) nextNode;
				markupMode = removePI.getTarget();
				break;
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
				markupMode = nextNode.getNodeValue();
                break;
            default:
                continue;
            }
            
            if (markupMode.startsWith("unchanged")) {
                // only nodes attached to a parent are handled
                Node markupNode;
                if (null != (markupNode = nextNode.getParentNode())) {
                    markupNode = nextNode;
                }
                if ((null != markupNode)) {
                    // strip the change mode from the text
                    if (0 < (flags
							& FLAG_MODIFY_TEXT)) {

                        String newText;
                        // A processing instruction is replaced: its data is split at the first
                        // space, the part before it becomes the new target and the rest the new
                        // data. Target "unchanged3" with data "foo bar" turns into target "foo"
                        // with data "bar", and data without a space becomes the target with empty
                        // data.
                        if (null != removePI) {
							markupMode = removePI.getNodeValue();
                            int delimiterPos = markupMode.indexOf(' ');
                            if (0 > delimiterPos) {
                                newText = markupMode;
                                markupMode = "";
                            }
                            else {
                                newText = markupMode.substring(0, delimiterPos);
                                markupMode = markupMode.substring(++delimiterPos, markupMode.length());
                            }
                            ProcessingInstruction dataPI = 
                                    removePI.getOwnerDocument().createProcessingInstruction(
                                            newText, markupMode);
                            Node parentNode;
                            (parentNode = removePI.getParentNode())
                            	.insertBefore(dataPI, removePI);
                            parentNode.removeChild(removePI);
                        }
                        else {
                            // Comments and CDATA sections keep only the text after the first
                            // space: "unchanged3 foo" becomes "foo", and text without a space
                            // becomes empty.
                            int delimiterPos = markupMode.indexOf(' ');
                            if (0 > delimiterPos) {
                                markupMode = "";
                            }
                            else {
                                markupMode = markupMode.substring(++delimiterPos, markupMode.length());
                            }
                            markupNode.setNodeValue(markupMode);
                        }
                    }
                    // The node leaves the list whether or not its text changed, so assignIndices
                    // neither reads nor renumbers it.
                    nodes.remove(nextNodeIndex);
                }
            }
        }
    }

    /**
     * Nodes sharing an alignment group, mapped to their previous index
     * markup, together with the index recorded for the group.
     *
     */
    private static class IndexGroup extends HashMap {
        
        /**
         * Immutable Long value equal to Long.MIN_VALUE.
         */
        public static final long NO_VALUE = Long.MIN_VALUE;
        
        /**
         * @return the index to use for the group's rodiff:group attribute,
         *          or Long.MIN_VALUE if no index was recorded
         */
        long getMinIndex() {
            return minIndex;
        }
        
        /**
         * Enter an index value to the IndexGroup. If isDiffValue is 
         * true, the value belongs to a changed node.
         * @param indexValue the index assigned to a node of the group
         * @param isDiffValue whether that node carries a change
         */
        void recordIndex(long indexValue, boolean isDiffValue) {
            // maxIndex doubles as a state flag. It stays Long.MIN_VALUE when the first value is a
            // change, and a later change sets it back, after which every call is ignored.
            // Unchanged 16, unchanged 12, changed 8 and unchanged 4 leave minIndex at 8.
            if (Long.MIN_VALUE==(minIndex)) {
                minIndex = indexValue;
                if (!isDiffValue) {
                    maxIndex = indexValue;
                }
            }
            else if (Long.MIN_VALUE!=maxIndex) {
                if (isDiffValue) {
                    // a changed node fixes the group index; later values are ignored
                    maxIndex = Long.MIN_VALUE;
                    minIndex = indexValue;
                }
                else if (minIndex>indexValue) {
                	minIndex = indexValue;
                }
                else if (maxIndex<indexValue) {
                    maxIndex = indexValue;
                }
            }
        }
        private long minIndex = Long.MIN_VALUE;

        private long maxIndex = Long.MIN_VALUE;
    }
}
