package com.dallator.edf.marker;

import com.dallator.edf.JXMLComponent;
import com.dallator.util.SortedArraySet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.text.ViewRootCharSequence;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public abstract class AbstractVirtualMarkerHandler implements MarkerHandlerExt {

    /** Marker change type: no change. */
    private static final short EVENT_NONE = 0;

    /** Marker change type: marker added. */
    private static final short EVENT_ADDED = 1;

    /** Marker change type: marker removed. */
    private static final short EVENT_REMOVED = 2;

    /** Marker change type: markers were trimmed. */
    private static final short EVENT_TRIMMED = 3;

    /** Marker change type: marker changed. */
    private static final short EVENT_CHANGED = 4;

    /**
     * Map that maps a text node to a set of markers in that text node.
     */
    private WeakHashMap<CharacterData, SortedArraySet<VirtualMarkerData>> markerSets = null;

    /** List of listeners for marker changes. */
    private List<MarkerChangeListener> markerListeners = null;

    /** Cascading Stylesheets annotator. */
    private Annotator annotator = null;

    /** DOMMutationEvent listener. */
    private VirtualMarkerAdaptionListener mutationEventListener = null;

    /** Document view. */
    private JXMLComponent component = null;

    /** The input character sequence. */
    private ViewRootCharSequence viewCharSequence = null;

    /** adjusting of char sequence and marked data */
    private boolean adjustFlag = false;

    // MARKER OFFSET ADJUSTING RULES

    private boolean extendMarkerInside = true;

    private boolean extendMarkerBefore = false;

    private boolean extendMarkerAfter = true;

    private boolean extendOnNonLetterOrDigit = false;

    // =========================================================================
    //	 Initialization.
    // =========================================================================

    public void init(JXMLComponent component) {
        markerSets = new WeakHashMap<CharacterData, SortedArraySet<VirtualMarkerData>>();
        this.component = component;
        this.viewCharSequence = (ViewRootCharSequence)component.getViewCharSequence();
    }

    public void release() {
        markerSets = null;
        component = null;
        this.viewCharSequence = null;
    }

    @Override
    public boolean hasMarkerData() {
        return markerSets != null && !markerSets.isEmpty();
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean isMarked(BoundaryPoint b) {
        return getMarker(b) != null;
    }

    // -------------------------------------------------------------------------

    @Override
    public void addMarker(BoundaryPoint startPoint, int length) {
        // Zero or negative lengths and calls before init() are ignored.
        if ((markerSets == null) || (length < 1)) {
            return;
        }
        CharacterData felem = getTextNode(startPoint);
        if (felem == null) {
            return;
        }
        SortedArraySet<VirtualMarkerData> spellingErrors = getMarkerSet(felem);

        boolean haveSet = false;
        // The first marker in a node creates the node's set. An empty set needs no merging, so the
        // marker is inserted directly.
        if (spellingErrors == null) {
            spellingErrors = new SortedArraySet<VirtualMarkerData>();
            markerSets.put(felem, spellingErrors);
        } else {
            haveSet = true;
        }

        final int start = startPoint.getOffset();
        if (!haveSet) {
            insertMarker(spellingErrors, start, length, felem);
            return;
        }

        final int end = start + length;
        final int startIndex = getListIndex(spellingErrors, start);
        final int endIndex = getListIndex(spellingErrors, end);

        // getListIndex never returns a negative value, so this guard never triggers. Both indices
        // lie in [0, size].
        if ((startIndex < 0) || (endIndex < 0)) {
            return;
        }

        // The affected range widens to include a preceding marker that ends at or after start.
        // Touching markers are joined as well, because the comparison is >=.
        int firstAffectedIndex = findMergeStart(spellingErrors, startIndex, start);
        int lastAffectedIndex = findMergeEnd(spellingErrors, endIndex, end);
        // findMergeEnd may step back below the start index. Clamping keeps the pair ordered so
        // that only the single-marker path runs.
        if (firstAffectedIndex > lastAffectedIndex) {
            lastAffectedIndex = firstAffectedIndex;
        }

        if (firstAffectedIndex < lastAffectedIndex) {
            // remove all affected except for the first
            for (int i = lastAffectedIndex - 1; i > firstAffectedIndex; i--) {
                notifyListener(felem, spellingErrors.remove(i), EVENT_REMOVED);
            }

            final int secondAffectedIndex = firstAffectedIndex + 1;
            // we can't affect this second one
            if (secondAffectedIndex >= spellingErrors.size()) {
                // other than what the first affects
                extendMarkerEnd(spellingErrors.get(firstAffectedIndex), start, end, length, felem);
            }
            // if this second one doesn't affect
            else if (spellingErrors.get(secondAffectedIndex).getStartOffset() >= end) {
                // other than what the first one affects
                extendMarkerEnd(spellingErrors.get(firstAffectedIndex), start, end, length, felem);
            }
            // perform combination of the two markers
            else {
                final VirtualMarkerData firstMarker = spellingErrors.get(firstAffectedIndex);
                if (start < firstMarker.getStartOffset()) {
                    firstMarker.changeWhole(firstMarker.getLength() + (firstMarker.getStartOffset() - start), start);
                }
                mergeMarkers(spellingErrors, firstAffectedIndex, secondAffectedIndex, felem);
            }
            return;
        }
        if (firstAffectedIndex == lastAffectedIndex) {
            if (firstAffectedIndex >= spellingErrors.size()) {
                appendMarker(spellingErrors, start, length, felem);
                return;
            }
            final VirtualMarkerData currentMarker = spellingErrors.get(firstAffectedIndex);

            // The new range ends before the marker at the insert position, so it is added as a
            // separate marker. Sorted insertion keeps the order.
            if (end < currentMarker.getStartOffset()) {
                appendMarker(spellingErrors, start, length, felem);
                return;
            }

            // we have list of things and we add the marker to it
            mergeIntoMarker(currentMarker, start, end, length, felem);
            return;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Inserts a marker into a sorted array set.
     *
     * @param virtualMarkers
     *            Sorted array set of markers.
     * @param start
     *            New marker's start offset.
     * @param length
     *            New marker's length.
     * @param felem
     *            Text node containing the marker.
     */
    private void insertMarker(SortedArraySet<VirtualMarkerData> virtualMarkers, int start, int length, CharacterData felem) {
        VirtualMarkerData spellingErr = new VirtualMarkerData(start, length);
        virtualMarkers.add(spellingErr);
        notifyListener(felem, spellingErr, EVENT_ADDED);
    }

    // -------------------------------------------------------------------------

    /**
     * Finds the index to begin with when merging a new marker into a
     * sorted array set.
     *
     * @param virtualMarkers
     *            Sorted array set of markers.
     * @param startIndex
     *            Index to start with.
     * @param start
     *            New marker's start offset.
     */
    private int findMergeStart(SortedArraySet<VirtualMarkerData> virtualMarkers, int startIndex, int start) {
        int firstAffectedIndex = startIndex;
        if (startIndex > 0) {
            final MarkerData secondEntry = virtualMarkers.get(startIndex - 1);
            if ((secondEntry.getStartOffset() + secondEntry.getLength()) >= start) {
                firstAffectedIndex = startIndex - 1;
            }
        }
        return firstAffectedIndex;
    }

    // -------------------------------------------------------------------------

    /**
     * Finds the index to end with when merging a new marker into a
     * sorted array set.
     *
     * @param virtualMarkers
     *            Sorted array set of markers.
     * @param endIndex
     *            Index to start with.
     * @param end
     *            New marker's end offset.
     */
    private int findMergeEnd(SortedArraySet<VirtualMarkerData> virtualMarkers, int endIndex, int end) {
        int lastAffectedIndex = endIndex;
        // The check requires endIndex > 1, so the entry at index 0 is never chosen as the last
        // affected marker here.
        if (endIndex > 1) {
            final MarkerData secondToLastEntry = virtualMarkers.get(endIndex - 1);
            // A marker before the end index that extends strictly past end makes the end inside
            // it, so that marker becomes the last affected one.
            if ((secondToLastEntry.getStartOffset() + secondToLastEntry.getLength()) > end) {
                lastAffectedIndex = endIndex - 1;
            }
        }
        return lastAffectedIndex;
    }

    // -------------------------------------------------------------------------

    /**
     * Appends a marker to a sorted array set of markers.
     *
     * @param virtualMarkers
     *            Sorted array set of markers.
     * @param start
     *            New marker's start offset.
     * @param length
     *            New marker's length.
     * @param felem
     *            Text node containing the marker.
     */
    private void appendMarker(SortedArraySet<VirtualMarkerData> virtualMarkers, int start, int length, CharacterData felem) {
        VirtualMarkerData spellingErr;
        spellingErr = new VirtualMarkerData(start, length);
        virtualMarkers.add(spellingErr);
        notifyListener(felem, spellingErr, EVENT_ADDED);
    }

    // -------------------------------------------------------------------------

    /**
     * Merges a new marker into an existing marker.
     *
     * @param currentMarker
     *            Marker to merge the new marker into.
     * @param start
     *            New marker's start offset.
     * @param end
     *            New marker's end offset.
     * @param length
     *            New marker's length.
     * @param felem
     *            Text node containing the marker.
     */
    private void mergeIntoMarker(VirtualMarkerData currentMarker, int start, int end, int length, CharacterData felem) {
        // A start before the marker counts only when the new range reaches the marker start. This
        // method is called only after end >= start of the marker has been established.
        final boolean startBeforeCurrent = (start < currentMarker.getStartOffset()) && (end >= currentMarker.getStartOffset());

        final boolean endAfterCurrent = end > (currentMarker.getStartOffset() + currentMarker.getLength());

        // we need to extend at the front and at the end
        if (startBeforeCurrent && endAfterCurrent) {
            currentMarker.changeWhole(length, start);
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
        // we need to start at the front
        else if (startBeforeCurrent) {
            currentMarker.changeWhole(currentMarker.getLength() + (currentMarker.getStartOffset() - start), start);
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
        // we need to extend at the back end
        else if (endAfterCurrent) {
            // The new length covers from the marker start to end. For example, marker (10,5) and
            // new (8,10), end 18, gives 5 + (10 − 2) = 13, that is, ending at 18.
            currentMarker.changeLength(currentMarker.getLength() + (length - (currentMarker.getStartOffset() - start)));
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Extends an existing marker by a new marker.
     *
     * @param currentMarker
     *            Marker to merge the new marker into.
     * @param start
     *            New marker's start offset.
     * @param end
     *            New marker's end offset.
     * @param length
     *            New marker's length.
     * @param felem
     *            Text node containing the marker.
     */
    private void extendMarkerEnd(VirtualMarkerData currentMarker, int start, int end, int length, CharacterData felem) {
        final boolean startBeforeCurrent = start < currentMarker.getStartOffset();

        final boolean endAfterCurrent = end > (currentMarker.getStartOffset() + currentMarker.getLength());

        // we need to extend at the front and at the end
        if (startBeforeCurrent && endAfterCurrent) {
            currentMarker.changeWhole(length, start);
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
        // we need to start at the front
        else if (startBeforeCurrent) {
            currentMarker.changeWhole(currentMarker.getLength() + (currentMarker.getStartOffset() - start), start);
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
        // we need to extend at the back end
        else if (endAfterCurrent) {
            // Here the marker simply ends at the new end. For example, marker (10,5) and end 20
            // gives length 10.
            currentMarker.changeLength(end - currentMarker.getStartOffset());
            notifyListener(felem, currentMarker, EVENT_CHANGED);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Merges two markers.
     *
     * @param virtualMarkers
     *            Sorted array set of markers.
     * @param firstAffectedIndex
     *            Index of first marker to be merged.
     * @param secondAffectedIndex
     *            Index of second marker to be merged.
     * @param felem
     *            Text node that contains the markers.
     */
    private void mergeMarkers(SortedArraySet<VirtualMarkerData> virtualMarkers, int firstAffectedIndex, int secondAffectedIndex,
            CharacterData felem) {
        final MarkerData secondError = virtualMarkers.get(secondAffectedIndex);
        final VirtualMarkerData firstError = virtualMarkers.get(firstAffectedIndex);
        // The first marker grows to cover through the second marker's end. The second is then
        // removed, and the first is notified before the removal.
        firstError.changeLength((secondError.getStartOffset() + secondError.getLength()) - firstError.getStartOffset());
        notifyListener(felem, firstError, EVENT_CHANGED);

        virtualMarkers.remove(secondAffectedIndex);
        notifyListener(felem, secondError, EVENT_REMOVED);
    }

    // -------------------------------------------------------------------------

    @Override
    public void removeMarker(BoundaryPoint startPoint, int length) {
        if ((markerSets == null) || (length < 1)) {
            return;
        }
        CharacterData felem = getTextNode(startPoint);
        // Both the key and the set are checked because an empty set may remain mapped to a node.
        if ((felem == null) || !markerSets.containsKey(felem)) {
            return;
        }
        SortedArraySet<VirtualMarkerData> virtualMarkers = getMarkerSet(felem);
        if ((virtualMarkers == null) || virtualMarkers.isEmpty()) {
            return;
        }

        final int start = startPoint.getOffset();
        final int end = start + length;

        final int startIndex = getListIndex(virtualMarkers, start);
        final int endIndex = getListIndex(virtualMarkers, end);

        if ((startIndex < 0) || (endIndex < 0)) {
            return;
        }

        int firstAffectedIndex = findMergeStart(virtualMarkers, startIndex, start);
        int lastAffectedIndex = findMergeEnd(virtualMarkers, endIndex, end);
        if (firstAffectedIndex > lastAffectedIndex) {
            lastAffectedIndex = firstAffectedIndex;
        }

        // more than one marker is affected
        if (firstAffectedIndex < lastAffectedIndex) {
            // remove all affected except for the first
            for (int i = lastAffectedIndex - 1; i > firstAffectedIndex; i--) {
                notifyListener(felem, virtualMarkers.remove(i), EVENT_REMOVED);
            }
            final int secondAffectedIndex = firstAffectedIndex + 1;
            // the first one is the last one
            if (secondAffectedIndex >= virtualMarkers.size()) {
                // Either there is no later marker, or the next one starts after the removed
                // region, so only the first marker is cut. The first marker may also be split if
                // it spans past end.
                splitMarker(virtualMarkers, firstAffectedIndex, start, end, felem);
            }
            // the second one lies behind the removed region
            else if (virtualMarkers.get(secondAffectedIndex).getStartOffset() >= end) {
                splitMarker(virtualMarkers, firstAffectedIndex, start, end, felem);
            }
            // cut both markers
            else {
                cutBothEnds(virtualMarkers, firstAffectedIndex, secondAffectedIndex, start, end, felem);
            }
        }
        // only one marker is affected
        else if ((firstAffectedIndex < virtualMarkers.size()) && (virtualMarkers.get(firstAffectedIndex).getStartOffset() < end)) {
            splitMarker(virtualMarkers, firstAffectedIndex, start, end, felem);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Trims a marker down and returns it's previous end position.
     *
     * @param spellingError
     * @param errorIndex
     * @param start
     * @param spellingErrors
     * @param felem
     * @return end position of the marker before trimming
     */
    private int trimMarkerAndGetEnd(VirtualMarkerData spellingError, int errorIndex, int start,
            SortedArraySet<VirtualMarkerData> spellingErrors, CharacterData felem) {
        final int markerEnd = spellingError.getStartOffset() + spellingError.getLength();

        // This keeps only the part before start. For example, marker (10,10) and start 14 gives
        // length 4 and returns 20. A length below 1 removes the marker.
        final int newSize = spellingError.getLength() - (markerEnd - start);
        if (newSize < 1) {
            spellingErrors.remove(errorIndex);
            notifyListener(felem, spellingError, EVENT_REMOVED);
        }
        else {
            spellingError.changeLength(newSize);
            notifyListener(felem, spellingError, EVENT_CHANGED);
        }
        return markerEnd;
    }

    // -------------------------------------------------------------------------

    /**
     * Splits a marker into two smaller markers.
     *
     * @param spellingErrors
     *            Sorted array set of markers.
     * @param firstAffectedIndex
     *            Index of affected marker.
     * @param start
     *            Start offset of region to be cut out of marker.
     * @param end
     *            End offset of region to be cut out of marker.
     * @param felem
     *            Text node that contains the markers.
     */
    private void splitMarker(SortedArraySet<VirtualMarkerData> spellingErrors, int firstAffectedIndex, int start, int end,
            CharacterData felem) {
        final VirtualMarkerData spellingError = spellingErrors.get(firstAffectedIndex);
        final int markerEnd = trimMarkerAndGetEnd(spellingError, firstAffectedIndex, start, spellingErrors, felem);

        // check if we need to split into two markers
        if ((markerEnd - end) > 0) {
            final VirtualMarkerData newSpellingErr = new VirtualMarkerData(end, markerEnd - end);
            spellingErrors.add(newSpellingErr);
            notifyListener(felem, newSpellingErr, EVENT_ADDED);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Cuts markers at both ends so that marked region no longer exists.
     *
     * @param spellingErrors
     *            Sorted array set of markers.
     * @param firstAffectedIndex
     *            Index of affected marker.
     * @param secondAffectedIndex
     *            Index of affected marker.
     * @param start
     *            Start offset of region to be cut out of marker.
     * @param end
     *            End offset of region to be cut out of marker.
     * @param felem
     *            Text node that contains the markers.
     */
    private void cutBothEnds(SortedArraySet<VirtualMarkerData> spellingErrors, int firstAffectedIndex, int secondAffectedIndex, int start,
            int end, CharacterData felem) {
        final VirtualMarkerData secondError = spellingErrors.get(secondAffectedIndex);

        // The second marker loses its head up to end. The second marker is handled before the
        // first because removing the first would shift the second's index.
        final int secondUndo = end - secondError.getStartOffset();
        final int secondSize = secondError.getLength() - secondUndo;

        if (secondSize < 1) {
            spellingErrors.remove(secondAffectedIndex);
            notifyListener(felem, secondError, EVENT_REMOVED);
        }
        else {
            secondError.changeWhole(secondError.getLength() - secondUndo, secondError.getStartOffset() + secondUndo);
            notifyListener(felem, secondError, EVENT_CHANGED);
        }

        final VirtualMarkerData firstError = spellingErrors.get(firstAffectedIndex);
        // The first marker loses its tail from start. For example, marker (10,8) and start 14
        // gives firstSize 4.
        final int firstUndo = (firstError.getStartOffset() + firstError.getLength()) - start;
        final int firstSize = firstError.getLength() - firstUndo;

        if (firstSize < 1) {
            spellingErrors.remove(firstAffectedIndex);
            notifyListener(felem, firstError, EVENT_REMOVED);
        }
        else {
            firstError.changeLength(firstSize);
            notifyListener(felem, firstError, EVENT_CHANGED);
        }
    }

    // -------------------------------------------------------------------------

    public Object removeMarker(BoundaryPoint b) {
        final CharacterData felem = getTextNode(b);
        if ((felem == null) || (markerSets == null) || !markerSets.containsKey(felem)) {
            return null;
        }
        final SortedArraySet virtualMarkers = getMarkerSet(felem);
        final int offset = b.getOffset();
        Object result = null;
        final int vmCount = virtualMarkers.size();
        for (int i = 0; i < vmCount; i++) {
            MarkerData se = (MarkerData)virtualMarkers.get(i);
            int seStart = se.getStartOffset();
            // The end is inclusive here, so an offset just past a marker still hits it. Only the
            // first such marker is removed.
            if ((seStart <= offset) && ((seStart + se.getLength()) >= offset)) {
                virtualMarkers.remove(i);
                result = se;
                notifyListener(felem, se, EVENT_REMOVED);
                if (virtualMarkers.isEmpty()) {
                    markerSets.remove(felem);
                }
                break;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------

    public void removeMarker(BoundaryContainer range) {
        // A marker is removed when its start lies within the range bounds of the boundary nodes.
        // Markers in inner nodes are always removed.
        ArrayList<CharacterData> elements = (ArrayList<CharacterData>)RangeToolkit.getAllTextNodes(range);
        int eCount = elements.size();
        for (int r = 0; r < eCount; r++) {
            CharacterData felem = elements.get(r);
            if ((felem != null) && (markerSets != null) && markerSets.containsKey(felem)) {
                SortedArraySet virtualMarkers = getMarkerSet(felem);
                for (int i = 0; i < virtualMarkers.size(); i++) {
                    MarkerData se = (MarkerData)virtualMarkers.get(i);
                    int seStart = se.getStartOffset();
                    boolean afterStart = true;
                    if (range.getStartContainer() == felem) {
                        if (seStart < range.getStartOffset()) {
                            afterStart = false;
                        }
                    }
                    boolean beforeEnd = true;
                    if (range.getEndContainer() == felem) {
                        if (seStart > range.getEndOffset()) {
                            beforeEnd = false;
                        }
                    }
                    if (afterStart && beforeEnd) {
                        virtualMarkers.remove(i);
                        // The index is decremented after removal so that the element shifted into
                        // slot i is examined next.
                        i--;
                        notifyListener(felem, se, EVENT_REMOVED);
                        if (virtualMarkers.isEmpty()) {
                            markerSets.remove(felem);
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    public boolean isValidMarked(BoundaryPoint bp, String text) {
        if (viewCharSequence == null) {
            return false;
        }
        BoundaryPoint wordStartPoint = viewCharSequence.getTools().getWordStartPoint(bp);
        return isValidMarkedInternal(wordStartPoint, text.length());
    }

    // -------------------------------------------------------------------------

    protected boolean isValidMarkedInternal(BoundaryPoint bp, int length) {
        final CharacterData felem = getTextNode(bp);
        if ((felem == null) || (markerSets == null) || !markerSets.containsKey(felem)) {
            return false;
        }
        final SortedArraySet<VirtualMarkerData> virtualMarkers = getMarkerSet(felem);

        final VirtualMarkerData markerStartingAtBP = getMarkerStartingAt(virtualMarkers, bp.getOffset());
        if (markerStartingAtBP != null) {
            // A marker counts as valid only if a marker starts exactly at the word start and has
            // the exact text length, which is compared with equals.
            return markerStartingAtBP.equals(new VirtualMarkerData(bp.getOffset(), length));
        }
        return false;
    }

    // -------------------------------------------------------------------------

    protected void removeMarkerInsideWordInternal(BoundaryPoint bp, int count) {
        if (bp == null) {
            return;
        }
        final CharacterData felem = getTextNode(bp);
        if (felem != null) {
            SortedArraySet<VirtualMarkerData> virtualMarkers = getMarkerSet(felem);
            if (virtualMarkers != null) {
                int offset = bp.getOffset();
                int invalidOffsets = offset + count;
                boolean markerDeleted;
                // Every offset in [offset, offset+count) is probed for a marker that starts there.
                // The node's entry is dropped when it empties.
                while (offset < invalidOffsets && !virtualMarkers.isEmpty()) {
                    // take the marker starting at the current offset
                    VirtualMarkerData marker = getMarkerStartingAt(virtualMarkers, offset);

                    if (marker == null) {
                        markerDeleted = false;
                    }
                    else {
                        markerDeleted = virtualMarkers.remove(marker);
                    }

                    if (markerDeleted) {
                        notifyListener(felem, marker, EVENT_REMOVED);
                    }
                    offset++;
                }

                if (virtualMarkers.isEmpty()) {
                    markerSets.remove(felem);
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    protected void removeMarkerInsideWordInternal(BoundaryContainer container, int count) {
        ArrayList<Node> textNodes = getTextNodes(container);
        if (textNodes == null) {
            return;
        }

        boolean markerDeleted;
        MarkerData markerToDelete = null;

        int offset = container.getStartOffset();
        int invalidOffsets = offset + count;
        for (int i = 0; i < textNodes.size(); i++) {
            CharacterData node = (CharacterData)textNodes.get(i);
            SortedArraySet<VirtualMarkerData> virtualMarkers = getMarkerSet(node);
            if (virtualMarkers != null) {
                while (offset < invalidOffsets && !virtualMarkers.isEmpty()) {
                    // take the marker starting at the current offset
                    VirtualMarkerData marker = getMarkerStartingAt(virtualMarkers, offset);

                    if (marker == null) {
                        markerDeleted = false;
                    }
                    else {
                        markerDeleted = virtualMarkers.remove(marker);
                    }

                    if (markerDeleted) {
                        // After a removal, the scan jumps past the removed marker's span instead
                        // of stepping by one.
                        offset += marker.getLength() - 1; // -1 because loop will increase offset again
                        notifyListener(node, marker, EVENT_REMOVED);
                    }
                    offset++;
                }

                if (virtualMarkers.isEmpty()) {
                    markerSets.remove(node);
                }
                // The remaining budget carries over to the next text node, whose offsets start at
                // 0.
                invalidOffsets -= offset;
                offset = 0;
            }
        }
    }

    // =========================================================================

    @Override
    public MarkerData[] getMarkerData(Node node) {
        MarkerData[] result = null;
        if (DOMToolkit.isTextOrCDATANode(node)) {
            SortedArraySet set = getMarkerSet((CharacterData)node);
            if (set != null) {
                // The result is a snapshot array. It is null for non-text nodes or nodes without
                // markers.
                result = (MarkerData[])set.toArray(new MarkerData[set.size()]);
            }
        }
        return result;
    }

    // =========================================================================

    @Override
    public void addMarkerChangeListener(MarkerChangeListener l) {
        if (markerListeners == null) {
            markerListeners = new ArrayList<MarkerChangeListener>();
        }
        markerListeners.add(l);
    }

    // -------------------------------------------------------------------------

    @Override
    public void removeMarkerChangeListener(MarkerChangeListener l) {
        if (markerListeners != null) {
            markerListeners.remove(l);
        }
    }

    // =========================================================================

    /**
     * Returns the annotator used by this handler.
     *
     * @return The Annotator instance.
     */
    @Override
    public Annotator getAnnotator() {
        return annotator;
    }

    // -------------------------------------------------------------------------

    /**
     * Sets the MutationEventListener to be used by this handler.
     *
     * @param l
     *            The MutationEventListener instance.
     */
    public void setMutationEventListener(VirtualMarkerAdaptionListener l) {
        mutationEventListener = l;
    }

    // -------------------------------------------------------------------------

    /**
     * Sets the annotator used by this handler.
     *
     * @param a
     *            The Annotator instance.
     */
    public void setAnnotator(Annotator a) {
        annotator = a;
    }

    // =========================================================================
    //	 RULES FOR MARKER OFFSET ADJUSTMENT
    // =========================================================================

    public void setExtendMarkerAfter(boolean enabled) {
        extendMarkerAfter = enabled;
    }

    public void setExtendMarkerBefore(boolean enabled) {
        extendMarkerBefore = enabled;
    }

    public void setExtendMarkerInside(boolean enabled) {
        extendMarkerInside = enabled;
    }

    public void setExtendOnNonLetterOrDigit(boolean enabled) {
        extendOnNonLetterOrDigit = enabled;
    }

    // -------------------------------------------------------------------------

    public boolean isExtendMarkerAfter() {
        return extendMarkerAfter;
    }

    public boolean isExtendMarkerBefore() {
        return extendMarkerBefore;
    }

    public boolean isExtendMarkerInside() {
        return extendMarkerInside;
    }

    public boolean isExtendOnNonLetterOrDigit() {
        return extendOnNonLetterOrDigit;
    }

    // =========================================================================

    /**
     * Notifies the contained listeners of a marker change.
     *
     * @param felem
     *            Text node that contains the markers.
     * @param errors
     *            Array list of markers involved in the change.
     * @param type
     *            Type of marker change.
     */
    protected void notifyListener(CharacterData felem, ArrayList<VirtualMarkerData> errors, short type) {
        // Batch events are sent only when the list is non-empty. A separate event object is
        // created for each listener.
        if ((markerListeners != null) && !markerListeners.isEmpty() && !errors.isEmpty()) {
            Iterator<MarkerChangeListener> it = markerListeners.iterator();
            while (it.hasNext()) {
                MarkerChangeListener l = it.next();
                l.handleMarkerChange(new MarkerChangeEvent(felem, errors, this, type));
            }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Notifies the contained listeners of a marker change.
     *
     * @param felem
     *            Text node that contains the marker.
     * @param error
     *            Marker that has been changed.
     * @param type
     *            Type of marker change.
     */
    protected void notifyListener(CharacterData felem, MarkerData error, short type) {
        if ((markerListeners != null) && !markerListeners.isEmpty()) {
            Iterator<MarkerChangeListener> it = markerListeners.iterator();
            while (it.hasNext()) {
                MarkerChangeListener l = it.next();
                l.handleMarkerChange(new MarkerChangeEvent(felem, error, this, type));
            }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Enables/disables the MutationEvent listener.
     *
     * @param enabled
     *            <code>true</code> to enable the listener, <code>false</code>
     *            to disable it.
     */
    public void setDOMListenerEnabled(boolean enabled) {
        // This does nothing before init() or before a listener is set. Enabling twice registers
        // the same listener object again with the document.
        if ((component == null) || (mutationEventListener == null)) {
            return;
        }
        PSVIDocumentImplExt doc = component.getDocument();
        if (enabled) {
            doc.addEventListener("DOMCharacterDataModified", mutationEventListener, false);
            doc.addEventListener("DOMNodeInserted", mutationEventListener, false);
            doc.addEventListener("DOMNodeRemoved", mutationEventListener, false);
        }
        else {
            doc.removeEventListener("DOMCharacterDataModified", mutationEventListener, false);
            doc.removeEventListener("DOMNodeInserted", mutationEventListener, false);
            doc.removeEventListener("DOMNodeRemoved", mutationEventListener, false);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the marked region within which a boundary point lies.
     *
     * @param b
     *            Boundary point.
     * @return Marker containing <code>b</code>. <code>null</code> if no such
     *         marker exists.
     */
    public MarkerData getMarker(BoundaryPoint b) {
        CharacterData felem = getTextNode(b);
        if ((felem == null) || (markerSets == null) || !markerSets.containsKey(felem)) {
            return null;
        }
        SortedArraySet virtualMarkers = getMarkerSet(felem);
        final int offset = b.getOffset();
        Object result = null;
        int vmCount = virtualMarkers.size();
        for (int i = 0; i < vmCount; i++) {
            VirtualMarkerData se = (VirtualMarkerData)virtualMarkers.get(i);
            int seStart = se.getStartOffset();
            int seEnd = seStart + se.getLength();
            // This lookup treats the end as exclusive, unlike removeMarker(BoundaryPoint).
            if ((seStart <= offset) && (seEnd > offset)) {
                result = se;
                break;
            }
            if ((seStart > offset) && (i > 0)) {
                VirtualMarkerData previous = (VirtualMarkerData)virtualMarkers.get(i - 1);
                if ((seStart <= offset) && (seEnd > offset)) {
                    result = previous;
                    break;
                }
            }
        }
        return (MarkerData)result;
    }

    // -------------------------------------------------------------------------

    public void removeAllMarker() {
        if (markerSets == null || markerSets.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<CharacterData, SortedArraySet<VirtualMarkerData>>> markerSetsIterator = markerSets.entrySet().iterator();
        while (markerSetsIterator.hasNext()) {
            Map.Entry<CharacterData, SortedArraySet<VirtualMarkerData>> next = markerSetsIterator.next();
            CharacterData key = next.getKey();
            Iterator<VirtualMarkerData> iterator = next.getValue().iterator();
            while (iterator.hasNext()) {
                VirtualMarkerData virtualMarkerData = iterator.next();
                // Entries are removed through the iterators so that the map and sets can be
                // emptied while being walked. One removal event is sent per marker.
                iterator.remove();
                notifyListener(key, virtualMarkerData, EVENT_REMOVED);
            }
            markerSetsIterator.remove();
        }
    }

    // -------------------------------------------------------------------------

    public Object removeAllMarkerForNode(CharacterData node) {
        if (markerSets == null || markerSets.isEmpty()) {
            return null;
        }
        // The node's set is dropped without notifying listeners.
        return markerSets.remove(node);
    }

    // -------------------------------------------------------------------------

    public void removeAllMarkerOutsideNode(CharacterData node) {
        if (markerSets == null || markerSets.isEmpty()) {
            return;
        }

        SortedArraySet<VirtualMarkerData> virtualMarkers = markerSets.get(node);
        if (virtualMarkers == null || virtualMarkers.isEmpty()) {
            return;
        }

        // The loop walks backwards so that removals do not shift unvisited indices.
        for (int s = virtualMarkers.size() - 1; s >= 0; s--) {
            if (virtualMarkers.get(s).getStartOffset() >= node.getLength()) {
                notifyListener(node, virtualMarkers.remove(s), EVENT_REMOVED);
            }
        }
    }

    // -------------------------------------------------------------------------

    public void adjustOffsets(CharacterData felem, final int offset, final int dataLength, boolean userInput) {
        if (dataLength == 0) {
            return;
        }
        SortedArraySet virtualMarkers = getMarkerSet(felem);
        if (virtualMarkers == null || virtualMarkers.isEmpty()) {
            return;
        }
        // A positive dataLength means text was inserted and a negative one means text was deleted.
        // For example, deleting 3 characters at offset 10 gives reconnected false and length 3, so
        // the edited range is [10, 13).
        boolean reconnected = dataLength > 0;
        int length = dataLength > 0 ? dataLength : -dataLength;
        boolean modified = false;
        boolean removed = false;
        Iterator iter = virtualMarkers.iterator();
        VirtualMarkerData markerProcessedBefore = null;
        // never changes, so every marker is checked from the first case on
        int state = 0;
        ArrayList<VirtualMarkerData> changedMarkers = new ArrayList<VirtualMarkerData>();
        ArrayList<VirtualMarkerData> deletedMarkers = new ArrayList<VirtualMarkerData>();
        // A do-while is used because the set was checked above to be non-empty, so next() always
        // has an element on the first pass.
        do {
            VirtualMarkerData virtualMarker = (VirtualMarkerData)iter.next();
            int startOffset = virtualMarker.getStartOffset();
            int markerLength = virtualMarker.getLength();
            switch (state) {
                // ======================================================
                // BEFORE ALL
                // ======================================================
                case 0:
                    // A marker that ends exactly at offset is not skipped here. Insertion at that
                    // point may still extend it under the extendMarkerAfter rule.
                    if (startOffset + markerLength < offset) {
                        break;
                    }
                    // --------------------------------------------------
                    // STARTS BEFORE OFFSET
                    // --------------------------------------------------
                case 1:
                    assert startOffset + markerLength >= offset;
                    if (startOffset < offset) {
                        // This branch is taken for an insertion, or for a deletion that ends at or
                        // before the marker's end. Otherwise the deletion runs past the marker's
                        // end, and the marker is cut back to end at offset.
                        if (reconnected || !((startOffset + markerLength) < (offset + length))) {
                            // marker inside, when entering
                            if (reconnected) {
                                // check rules: extend marker after, extend marker inside
                                if (extendMarkerAfter && ((startOffset + markerLength) == offset)) {
                                    // Text typed by the user extends the marker only when
                                    // extendOnNonLetterOrDigit is set. Text inserted by program
                                    // code always extends it.
                                    if (!userInput || userInput && extendOnNonLetterOrDigit) {
                                        markerLength += dataLength;
                                    }
                                }
                                else if ((startOffset + markerLength) > offset) {
                                    // An insertion strictly inside a marker truncates the marker
                                    // at the insertion point when inside-extension is disabled.
                                    // For example, marker (5,10) with 2 characters inserted at 8
                                    // becomes (5,3).
                                    if (!extendMarkerInside || userInput && !extendOnNonLetterOrDigit) {
                                        markerLength = offset - startOffset;
                                        virtualMarker.changeLength(markerLength);
                                        modified = true;
                                        if (adjustFlag) {}
                                        break;
                                    }
                                    markerLength += dataLength;
                                }
                            }
                            else {
                                // This is a deletion wholly inside the marker. dataLength is
                                // negative, so the marker shrinks by the deleted count. For
                                // example, marker (5,10) with 3 characters deleted at 8 becomes
                                // (5,7).
                                markerLength += dataLength;
                            }
                            if (virtualMarker.getLength() != markerLength) {
                                virtualMarker.changeLength(markerLength);
                                modified = true;
                            }
                            break;
                        }
                        // marker only contained in range of changes, when
                        // leaving
                        markerLength = offset - startOffset;
                        // The truncated marker is remembered so that a later marker starting
                        // inside or after the deleted range can be joined to it.
                        markerProcessedBefore = virtualMarker;
                        if (virtualMarker.getLength() != markerLength) {
                            virtualMarker.changeLength(markerLength);
                            modified = true;
                        }
                        break;
                    }
                    // --------------------------------------------------
                    // MARKER(s) EXACT DATA SIZE OR INSIDE CHANGE RANGE ALL CASE
                    // --------------------------------------------------
                case 2:
                    assert startOffset + markerLength >= offset;
                    assert startOffset >= offset;
                    // The marker lies entirely within the edited range. An insertion shifts it,
                    // and a deletion drops it.
                    if (startOffset + markerLength <= offset + length) {
                        if (reconnected) {
                            // marker is contained only in range of changes
                            // and in effect of data-change, it should be
                            // displaced
                            virtualMarker.changeOffset(startOffset + dataLength);
                            modified = true;
                            break;
                        }
                        else {
                            if (startOffset + markerLength <= offset + length) {
                                iter.remove();
                                removed = true;
                            }
                            break;
                        }
                    }
                    // ----------------------------------------------------
                    // MARKER STARTS INSIDE AND ENDS LATER
                    // ----------------------------------------------------
                    else if ((startOffset + markerLength) > (offset + length)) {
                        // The marker starts inside the range of changes.
                        // Supports rules: start inside, extend marker
                        // before
                        assert startOffset + markerLength >= offset;
                        assert startOffset >= offset;
                        assert (startOffset + markerLength) > (offset + length);
                        // The marker starts inside the edited range and ends beyond it. When
                        // startOffset equals offset+length, control falls into case 3 and the
                        // marker is only shifted.
                        if ((startOffset < (offset + length))) {
                            // we are inside
                            if (reconnected) {
                                // The extendMarkerBefore rule applies only when the insertion is
                                // exactly at the marker start. In that case the marker grows in
                                // place instead of moving.
                                if (startOffset == offset && extendMarkerBefore && (!userInput || userInput && extendOnNonLetterOrDigit)) {
                                    virtualMarker.changeLength(markerLength + dataLength);
                                }
                                else {
                                    virtualMarker.changeOffset(startOffset + dataLength);
                                }
                                modified = true;
                            }
                            else if (markerProcessedBefore != null) {
                                // reduce size and merge with previous
                                markerProcessedBefore
                                        .changeLength(markerProcessedBefore.getLength() + (markerLength - (offset + length - startOffset)));
                                iter.remove();
                                removed = true;
                            }
                            else {
                                // remove outside range part
                                virtualMarker.changeWhole(markerLength - (offset + length - startOffset), offset);
                                modified = true;
                            }
                            break;
                        }
                    }
                    // ----------------------------------------------------
                    // MARKER STARTS AT OR AFTER END OF CHANGE RANGE
                    // ----------------------------------------------------
                case 3:
                    assert startOffset + markerLength >= offset;
                    assert startOffset >= offset;
                    assert (startOffset + markerLength) > (offset + length);
                    assert startOffset >= (offset + length);
                    int newOffset = startOffset + dataLength;
                    // After shifting, a marker that touches the end of the earlier truncated
                    // marker is absorbed into it. This keeps markers in a node from becoming
                    // adjacent duplicates.
                    if (markerProcessedBefore != null
                            && (markerProcessedBefore.getStartOffset() + markerProcessedBefore.getLength() == newOffset)) {
                        // displaced Marker is contiguous with last
                        // modified, then must remove it, and extend last
                        // by his length
                        markerProcessedBefore
                                .changeLength(markerProcessedBefore.getLength() + virtualMarker.getLength());
                        iter.remove();
                        removed = true;
                    }
                    else {
                        virtualMarker.changeOffset(newOffset);
                        modified = true;
                    }
                    break;
            }
            // Changes are collected here and reported once per kind after the loop. Listeners
            // therefore receive one batched event for changes and one for removals, not one per
            // marker.
            if (modified) {
                changedMarkers.add(virtualMarker);
            }
            else if (removed) {
                deletedMarkers.add(virtualMarker);
            }
            modified = false;
            removed = false;
        } while (iter.hasNext());
        if (!changedMarkers.isEmpty()) {
            notifyListener(felem, changedMarkers, EVENT_CHANGED);
        }
        if (!deletedMarkers.isEmpty()) {
            notifyListener(felem, deletedMarkers, EVENT_REMOVED);
        }
    }

    // =========================================================================
    //	 Helper methods.
    // =========================================================================

    /**
     * Returns the text node to which a boundary point is adjusted.
     *
     * @return The text node to which <code>b</code> is adjusted. If
     *         <code>b</code> is not adjusted to a text node, <code>null</code>
     *         is returned.
     */
    private CharacterData getTextNode(BoundaryPoint b) {
        CharacterData felem = null;
        // Only text or CDATA containers carry markers. Element-level boundary points yield null.
        if ((b != null) && DOMToolkit.isTextOrCDATANode(b.getContainer())) {
            felem = (CharacterData)b.getContainer();
        }
        return felem;
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the text nodes between given boundary points
     *
     * @param range
     * @return a list of text nodes between given start and end points or null
     */
    private ArrayList<Node> getTextNodes(BoundaryContainer range) {
        RangeIterator ri = new RangeIterator(range);
        ArrayList<Node> elements = null;
        Node n = ri.getNode();
        while (n != null) {
            // Every CharacterData node is collected, so comment nodes reached by the iterator are
            // included. Null is returned when none are found.
            if (n instanceof CharacterData) {
                if (elements == null) {
                    elements = new ArrayList<Node>();
                }
                elements.add(n);
            }
            n = ri.next();
        }
        return elements;
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the set of markers in a text node.
     *
     * @param felem
     *            Text node.
     * @return The set of markers.
     */
    private SortedArraySet<VirtualMarkerData> getMarkerSet(CharacterData felem) {
        SortedArraySet<VirtualMarkerData> result = null;
        if (markerSets != null) {
            result = markerSets.get(felem);
        }
        return result;
    }

    // -------------------------------------------------------------------------

    /**
     * Returns a marker that starts at given offset in marker set
     *
     * @param virtualMarkers
     *            marker set
     * @param offset
     *            starting offset of the marker to find
     * @return found marker or null;
     */
    private VirtualMarkerData getMarkerStartingAt(SortedArraySet<VirtualMarkerData> virtualMarkers, int offset) {
        if (virtualMarkers != null) {
            Iterator<VirtualMarkerData> iterator = virtualMarkers.iterator();
            while (iterator.hasNext()) {
                VirtualMarkerData marker = iterator.next();
                if (marker.getStartOffset() == offset) {
                    return marker;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------

    /**
     * Determines the index in a sorted array set at which to input a new
     * marker.
     *
     * @param spellingErrors
     *            Sorted array set of markers.
     * @param start
     *            Start offset of new marker.
     * @return Insert index.
     */
    public int getListIndex(SortedArraySet<VirtualMarkerData> spellingErrors, int start) {
        int size = spellingErrors.size();
        int i = 0;
        // This returns the index of the first marker starting at or after start, or size if there
        // is none. The range is [0, size].
        for (i = 0; i < size; i++) {
            VirtualMarkerData curr = spellingErrors.get(i);
            int curStart = curr.getStartOffset();
            // If current marker starts after the new marker then we need to
            // insert the new marker before the current one.
            if (curStart == start) {
                break;
            }
            else if (curStart > start) {
                break;
            }
        }
        return i;
    }

    /**
     * This exposes the live map and not a copy. It is null before init() and after release().
     */
    protected WeakHashMap<CharacterData, SortedArraySet<VirtualMarkerData>> getMarkerMap() {
        return markerSets;
    }

    // =========================================================================
    //	 DEBUGGING
    // =========================================================================

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("---------------------------------------------\n");
        buffer.append("marked by " + SystemToolkit.getSimpleClassName(getClass()) + "[" + this.hashCode() + "]: \n\t");
        if (markerSets != null) {
            Set markerSetsKeys = markerSets.keySet();
            boolean markerExist = false;
            
            // MarkerSet for one particular node
            for (CharacterData textNode : (Set<CharacterData>)markerSetsKeys) {
                SortedArraySet<VirtualMarkerData> currentMarkerSet = getMarkerSet(textNode);
                // Markers inside of current marker set
                for (VirtualMarkerData virtualMarkerData : currentMarkerSet) {
                    
                    String markedText = getMarkedText(textNode, virtualMarkerData);
                    
                    buffer.append(markedText + "(" + virtualMarkerData.getStartOffset() + "," + virtualMarkerData.getLength() + ");   ");
                    markerExist = true;
                }

                if (markerExist) {
                    buffer.append("\n\t\t[" + textNode.hashCode() + "] " + textNode + "\n\n\t");
                }
                markerExist = false;
            }
        }
        buffer.append("\n---------------------------------------------\n\n\n");
        return buffer.toString();
    }

    // -------------------------------------------------------------------------

    private String getMarkedText(CharacterData node, VirtualMarkerData virtualMarkerData) {
    
        // The marker offsets are mapped into the view sequence so the text shown is the rendered
        // text.
        int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(new BoundaryPoint(node, virtualMarkerData.getStartOffset()));
        int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(new BoundaryPoint(node, virtualMarkerData.getStartOffset()
                + virtualMarkerData.getLength()));
        return viewCharSequence.substring(startIndex, endIndex);
    }

}
