/*
 * Builds a spell-check word whose text may be split by tracked changes, so that deleted text is
 * left out and the word's boundaries follow the words around those changes. analyze starts from
 * the range between startPoint and nextStartPoint, collects the change sections inside it and
 * either falls back to the plain Word analysis or builds segments. Segment building moves the
 * range's boundaries again and again until a pass leaves them in place, then cuts every deletion
 * out of the range, keeps each non-empty remaining chunk as a Segment, and joins their text into
 * wordString with a matching span and endPoint. The change collector config is cached only for the
 * length of one analyze call.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeCollectorConfig;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeMergingList;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.ranges.Range;

/**
 * A word in the EDF editor.
 */
class SegmentedWord extends Word {

    /**
     * Pieces of the word left after deletions are cut out, in the order the merging list returns
     * them; null when the word is not segmented or the segmented analysis gave no chunks.
     */
    private Segment[] segments = null;

    /**
     * Lazily built by collectChanges and cleared at the end of analyze, so every analysis builds a
     * fresh filter from the current change config.
     */
    private ChangeCollectorConfig changeCollectorConfig;

    private XMLEditorKit editorKit;
    /**
     * Word navigation helpers of the character sequence, used to find word starts and spans by
     * index.
     */
    private ViewCharSequenceTools tools;

    public SegmentedWord(BoundaryPoint startPoint, ViewCharSequence charSequence, XMLEditorKit editorKit) {
        super(startPoint, charSequence);
        this.editorKit = editorKit;
        // The cast throws ClassCastException if the sequence is not an AbstractViewCharSequence.
        tools = ((AbstractViewCharSequence)charSequence).getTools();
    }

    @Override
    public void init() {
        // Analysis dereferences editorKit through collectChanges, isDeletion and isInsertion, so
        // without an editor kit the word is never initialised.
        if (editorKit != null) {
            super.init();
        }
    }

    @Override
    protected void analyze() {
        // determine relevant sections
        if (startPoint != null && nextStartPoint != null) {
            // The word's candidate range; buildSegments may move its start and end while settling.
            BoundaryContainer container = new BoundaryContainer(startPoint, nextStartPoint);

            Collection sections = collectChanges(container);
            if (sections != null && !sections.isEmpty()) {
                // With any change section present, the segmented path replaces the plain analysis
                // entirely, even if it later finds no usable segment.
                buildSegments(container, sections);
            } else {
                super.analyze();
            }

            // Dropping the cached config makes the next analysis rebuild its filter from the
            // current change configuration.
            changeCollectorConfig = null;
        }
    }

    private void buildSegments(BoundaryContainer container, Collection sections) {
        // A deletion lying inside the word range aborts segmenting: no segments, wordString or
        // span are set, and the word keeps whatever state it had.
        if (hasOverlappingDeletion(container, sections)) {
            return;
        }

        // Settling may re-collect the sections, so the collection passed in can be replaced here.
        sections = settleCollection(container, sections);
        Segment[] segments = splitIntoSegments(container, sections);
        applySegments(container, segments);
    }

    private boolean hasOverlappingDeletion(BoundaryContainer container, Collection sections) {
        final Iterator it = sections.iterator();

        while (it.hasNext()) {
            final Section section = (Section) it.next();
            if (isDeletion(section)) {
                final BoundaryContainer cut = sectionRange(section, false);
                final short comparison = RangeToolkit.compareRanges(cut, container);
                if (comparison == RangeToolkit.INSIDE || comparison == RangeToolkit.INSIDE_AT_BOUNDARY) {
                    return true;
                }
            }
        }
        return false;
    }

    private Collection settleCollection(BoundaryContainer container, Collection sections) {
        // Both sides start as changed so the first pass tries to move the start and the end.
        boolean[] adjusted = new boolean[] {true, true};// assumes change on start and end
        boolean valid = true;
        do {
            if (!valid) {
                // Only passes after one that moved a boundary reach here, so the sections are
                // collected again for the widened range; the first pass reuses the sections from
                // analyze.
                sections = collectChanges(container);
            }
            adjusted = adjustBoundaries(container, sections, adjusted);

            // The loop ends only when a pass moves neither side.
            valid = !(adjusted[0] || adjusted[1]);
        } while (!valid);
        return sections;
    }

    private boolean[] adjustBoundaries(BoundaryContainer container, Collection sections, boolean[] adjusted) {
        // The copy lets the method tell afterwards whether the container really changed, whatever
        // the per-side flags say.
        final BoundaryContainer copy = (BoundaryContainer) container.cloneRange();

        assert sections != null && !(sections.isEmpty());

        // only the sides that changed in the previous pass are adjusted again
        boolean adjustStart = adjusted[0];
        boolean adjustEnd = adjusted[1];
        assert adjustStart || adjustEnd;

        adjusted[0] = false;
        adjusted[1] = false;

        // Indices are taken once and refreshed only after a side moves, so later sections compare
        // against the current boundaries.
        int containerStartIndex = viewCharSequence.getFirstIndexForBoundaryPoint(container.getStartBoundaryPoint());
        int containerEndIndex = viewCharSequence.getFirstIndexForBoundaryPoint(container.getEndBoundaryPoint());

        for (Iterator it = sections.iterator(); it.hasNext(); ) {
            Section section = (Section) it.next();

            boolean currentAdjusted;
            final boolean deletion = isDeletion(section);

            BoundaryContainer sectionRange = sectionRange(section, false);
            BoundaryPoint sectionStart = sectionRange.getStartBoundaryPoint();
            BoundaryPoint sectionEnd = sectionRange.getEndBoundaryPoint();

            final int sectionStartIndex = viewCharSequence.getFirstIndexForBoundaryPoint(sectionStart);
            final int sectionEndIndex = viewCharSequence.getFirstIndexForBoundaryPoint(sectionEnd);

            currentAdjusted = false;

            // A section reaches the start side only when it ends after the container start, and
            // the end side only when it starts before the container end.
            if (adjustStart && sectionEndIndex > containerStartIndex) {
                currentAdjusted = adjustStart(container, containerStartIndex, sectionStart, sectionStartIndex, deletion, isInsertion(section));
                adjusted[0] = adjusted[0] || currentAdjusted;
            }
            boolean tmp = false;
            if (adjustEnd && sectionStartIndex < containerEndIndex) {
                tmp = adjustEnd(container, containerStartIndex, containerEndIndex, sectionEnd, sectionEndIndex, deletion);
                adjusted[1] = adjusted[1] || tmp;
            }

            // remove contained section
            if (!currentAdjusted && !tmp && sectionStartIndex < containerStartIndex && sectionEndIndex > containerEndIndex) {
                it.remove();// section is contained, irrelevant
            }
            if (currentAdjusted) {
                containerStartIndex = viewCharSequence.getFirstIndexForBoundaryPoint(container.getStartBoundaryPoint());
            }
            if (tmp) {
                containerEndIndex = viewCharSequence.getFirstIndexForBoundaryPoint(container.getEndBoundaryPoint());
            }
        }
        // If the combined moves left the range as it was, both flags are cleared, which ends the
        // settling loop.
        if (copy.equals(container)) {
            adjusted[0] = false;
            adjusted[1] = false;
        }
        return adjusted;
    }

    private boolean adjustStart(BoundaryContainer container, int containerStartIndex, BoundaryPoint sectionStartBoundary, int sectionStartIndex, boolean deletion, boolean insertion) {
        final BoundaryPoint containerStart = container.getStartBoundaryPoint();

        // A change beginning before the word pulls the start back according to its type, and
        // change types other than deletion or insertion leave it alone; otherwise the start is
        // simply moved back to an earlier word start.
        if (sectionStartBoundary.compareTo(containerStart) < 0) {
            if (deletion) {
                return adjustStartForWord(sectionStartIndex, sectionStartBoundary, containerStartIndex, container);
            } else if (insertion) {
                return adjustStartForSpan(sectionStartIndex, sectionStartBoundary, containerStartIndex, container);
            }
        } else {
            return shiftStartBack(container, containerStartIndex);
        }
        return false;
    }

    private boolean shiftStartBack(BoundaryContainer container, int containerStartIndex) {
        // The container's own start serves as the section start here, so the search runs back from
        // the word's current beginning.
        final BoundaryPoint before = findStartBoundary(container, container.getStartBoundaryPoint(), containerStartIndex);
        if (before != null && !before.equals(container.getStartBoundaryPoint())) {
            container.setStartBoundaryPoint(before);
            return true;
        }
        return false;
    }

    private boolean adjustStartForWord(int sectionStartIndex, BoundaryPoint sectionStart, int containerStartIndex, BoundaryContainer container) {
        // Looks at the word before the container start; if that word ends before the deletion
        // begins, the start goes back through findStartBoundary, otherwise to just before the word
        // itself unless the word already starts at the container start.
        int wordIndex = tools.getPrevWordStart(containerStartIndex);
        final Span wordSpan = tools.getWordSpanAt(wordIndex);
        BoundaryPoint newStart = null;
        if (wordSpan != null) {
            if (wordSpan.getEnd() < sectionStartIndex) {
                newStart = findStartBoundary(container, sectionStart, sectionStartIndex);
            } else if (wordSpan.index != containerStartIndex) {
                newStart = viewCharSequence.getBoundaryPointBefore(wordSpan.index);
            }
            if (newStart != null && !newStart.equals(container.getStartBoundaryPoint())) {
                container.setStartBoundaryPoint(newStart);
                return true;
            }
        }
        return false;
    }

    private boolean adjustStartForSpan(int sectionStartIndex, BoundaryPoint sectionStart, int containerStartIndex, BoundaryContainer container) {
        // Only an insertion beginning exactly at the container start moves the start; any other
        // alignment returns false.
        if (containerStartIndex == sectionStartIndex) {
            int wordStartIndex = tools.getPrevWordStart(containerStartIndex);
            final Span wordSpan = tools.getWordSpanAt(wordStartIndex);
            if (wordSpan != null) {
                BoundaryPoint newStart = null;
                if (wordSpan.getEnd() < sectionStartIndex) {
                    newStart = findStartBoundary(container, sectionStart, sectionStartIndex);
                    // Moving the start onto the insertion's own start is dropped, so this path
                    // never moves the start just to the insertion boundary.
                    if (newStart != null && newStart.equals(sectionStart)) {
                        newStart = null;
                    }
                } else if (wordSpan.index < containerStartIndex) {
                    newStart = viewCharSequence.getBoundaryPointBefore(wordSpan.index);
                }

                if (newStart != null && !newStart.equals(container.getStartBoundaryPoint())) {
                    container.setStartBoundaryPoint(newStart);
                    return true;
                }
            }
        }
        return false;
    }

    private BoundaryPoint findStartBoundary(BoundaryContainer container, BoundaryPoint sectionStart, int containerStartIndex) {
        BoundaryPoint proposedStart = null;

        // At index 0 there is nothing before the start, so null is returned and callers leave the
        // start unchanged.
        if (containerStartIndex > 0) {
            proposedStart = sectionStart;

            final BoundaryContainer searchRange = new BoundaryContainer();
            // The search runs from the point one character before the given index up to
            // sectionStart, catching changes that touch the start from the left.
            searchRange.setStartBoundaryPoint(viewCharSequence.getBoundaryPointBefore(containerStartIndex - 1));
            searchRange.setEndBoundaryPoint(sectionStart);

            final Collection sections = collectChanges(searchRange);
            if (sections != null && !sections.isEmpty()) {
                final Iterator it = sections.iterator();

                while (it.hasNext() && proposedStart != null) {
                    final Section section = (Section) it.next();
                    // Section ranges here are shifted one position back, matching the shifted
                    // start of searchRange.
                    final BoundaryContainer sectionRange = sectionRange(section, true);

                    if (isInsertion(section)) {
                        // An insertion that does not begin at the container start blocks the move:
                        // the proposal becomes null and the loop stops.
                        if (!container.getStartBoundaryPoint().equals(sectionRange.getStartBoundaryPoint())) {
                            proposedStart = null;
                        }
                    } else if (isDeletion(section)) {
                        // A deletion whose shifted end is not the search start pulls the proposal
                        // back to the deletion's shifted start, so the word can reach across it.
                        if (!searchRange.getStartBoundaryPoint().equals(sectionRange.getEndBoundaryPoint())) {
                            proposedStart = sectionRange.getStartBoundaryPoint();
                        }
                    }
                }
            }
            if (proposedStart != null) {
                // If the proposal falls inside a word that begins before the given index, the
                // start moves back to that word's beginning.
                int wordStart = tools.getWordStartIndex(proposedStart);
                if (wordStart < containerStartIndex) {
                    proposedStart = viewCharSequence.getBoundaryPointBefore(wordStart);
                }
            }
        }
        return proposedStart;
    }

    private boolean adjustEnd(BoundaryContainer container, int containerStartIndex, int containerEndIndex,
                              BoundaryPoint sectionEnd, int sectionEndIndex, boolean deletion) {
        final BoundaryPoint containerEnd = container.getEndBoundaryPoint();

        // Only a deletion that reaches past the container end can extend it; every other case
        // falls through to the default, which never moves the end.
        if (sectionEnd.compareTo(containerEnd) > 0 && deletion) {
            Span wordSpan = tools.getWordSpanAt(containerEndIndex, false);
            if (wordSpan != null) {
                // From the word at the container end, the next word is taken; if it starts after
                // the deletion ends the end becomes the deletion end, otherwise the end moves just
                // after that word unless it already ends there.
                int nextWordStart = tools.getNextWordStart(wordSpan.index);
                wordSpan = tools.getWordSpanAt(nextWordStart);
            }
            BoundaryPoint proposedEnd = null;
            if (wordSpan != null) {
                if (wordSpan.index > sectionEndIndex) {
                    proposedEnd = sectionEnd;
                } else if (wordSpan.getEnd() != containerEndIndex) {
                    proposedEnd = viewCharSequence.getBoundaryPointAfter(wordSpan.getEnd());
                }
                if (proposedEnd != null && !proposedEnd.equals(container.getEndBoundaryPoint())) {
                    container.setEndBoundaryPoint(proposedEnd);
                    return true;
                }
                return adjustEndDefault(container, containerEndIndex);
            }
        }
        return adjustEndDefault(container, containerEndIndex);
    }

    // the end boundary is not adjusted by default
    private boolean adjustEndDefault(BoundaryContainer container, int containerEndIndex) {
        return false;
    }

    private Segment[] splitIntoSegments(BoundaryContainer container, Collection sections) {
        // cut deleted sections out of the container
        final RangeMergingList cut = new RangeMergingList();
        cut.add(container);

        final Iterator it = sections.iterator();
        while (it.hasNext()) {
            final Section section = (Section) it.next();
            if (isDeletion(section)) {
                cut.cut(sectionRange(section, true));
            }
        }

        final Range[] split = cut.toArray(new Range[cut.size()]);
        // Released after copying to the array, so the list must not be used again.
        cut.release();

        final ArrayList result = new ArrayList();

        for (int i = 0; i < split.length; i++) {
            BoundaryContainer chunk = (BoundaryContainer) split[i];
            final int first = viewCharSequence.getFirstIndexForBoundaryPoint(chunk.getStartBoundaryPoint());
            final int last = viewCharSequence.getFirstIndexForBoundaryPoint(chunk.getEndBoundaryPoint());

            // Chunks that map to zero or negative length in the character sequence are dropped, so
            // every Segment has startIndex below endIndex.
            if (first < last) {
                result.add(new Segment(first, last, chunk));
            }
        }
        return (Segment[]) result.toArray(new Segment[result.size()]);
    }

    private void applySegments(BoundaryContainer container, Segment[] segments) {
        // compute start index, next start point
        if (segments == null || segments.length <= 0) {
            // No usable chunk clears the word text and span, leaving nothing to check for this
            // word.
            this.segments = null;
            wordString = null;
            span = null;
            return;
        }

        this.segments = segments;

        // Both helpers also reset startPoint and nextStartPoint from the first and last segment,
        // so they must run before building the text.
        int start = computeStartIndex(segments);
        int end = computeEndIndex(segments);

        wordString = buildWordText(container, segments, end);
        span = new Span(start, end-start);
        endPoint = getNextCheckPoint(span, true);

        // The last segment's range is stretched to endPoint; its endIndex is not updated, so the
        // index and the range end can disagree afterwards.
        this.segments[this.segments.length-1].getRange().setEndBoundaryPoint(endPoint);
    }

    private int computeStartIndex(Segment[] segments) {
        Segment first = segments[0];
        int start = first.getStartIndex();
        // The word's start point snaps to the first segment's start, which may differ from the
        // settled container start.
        startPoint = first.getRange().getStartBoundaryPoint();

        return start;
    }

    private int computeEndIndex(Segment[] segments) {
        // nextStartPoint takes the last segment's range end before applySegments moves that end to
        // endPoint.
        nextStartPoint = segments[segments.length-1].getRange().getEndBoundaryPoint();
        int end = findSegmentEnd(segments);

        return end;
    }

    private int findSegmentEnd(Segment[] segments) {
        Segment last = segments[segments.length-1];
        int end = last.getEndIndex();

        // The span of the word at the last segment's end is first corrected to the word that
        // really ends the text.
        final Span wordSpan = adjustSpanToWordStart(segments, last, tools.getWordSpanAt(end, false));

        if (wordSpan != null) {
            int spanEnd = wordSpan.getEnd();
            if (spanEnd < end) {
                // When that word ends before the last segment ends, the segments are walked
                // backwards to the last one starting before the word end, and the end is clamped
                // to that segment; with segments [0,4) and [6,10), a word end of 8 gives 8 and a
                // word end of 5 gives 4.
                for (int i = segments.length - 1; i >= 0; i--) {
                    Segment segment = segments[i];
                    if (segment != null && spanEnd > segment.getStartIndex()) {
                        end = spanEnd >= segment.getEndIndex() ? segment.getEndIndex() : spanEnd;
                        break;
                    }
                }
            } else if (spanEnd == last.getEndIndex()) {
                end = spanEnd;
            }
        }
        return end;
    }

    private Span adjustSpanToWordStart(Segment[] segments, Segment last, Span wordSpan) {
        // Despite its name this holds the last segment's start index.
        final int segmentEnd = last.getStartIndex();

        if (wordSpan != null) {
            // A word starting after the last segment begins is not part of this word, so the
            // previous word's span is used instead.
            if (wordSpan.index > segmentEnd) {
                int wordStart = tools.getPrevWordStart(wordSpan.index);
                final Span prevSpan = tools.getWordSpanAt(wordStart);
                if (prevSpan != null) {
                    wordSpan = prevSpan;
                }
            } else if (wordSpan.index == segmentEnd && segments.length > 1) {
                int wordStart = tools.getPrevWordStart(wordSpan.index);
                final Span prevSpan = tools.getWordSpanAt(wordStart);
                if (prevSpan != null && prevSpan.getEnd() == segmentEnd) {
                    wordSpan = prevSpan;
                }
            }
        }
        return wordSpan;
    }

    private String buildWordText(BoundaryContainer container, Segment[] segments, int end) {
        if (segments == null || segments.length <= 0) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] == null) {
                continue;
            }
            final int start = segments[i].getStartIndex();
            final int lastChunkEnd = segments[i].getEndIndex();

            if (start < lastChunkEnd) {
                // Text is appended segment by segment, skipping the cut gaps, and stops in the
                // segment that holds end; with segments [0,4) and [6,10) and end 8 the result is
                // characters 0 to 4 followed by 6 to 8.
                if (end <= lastChunkEnd) {
                    buffer.append(viewCharSequence.subSequence(start, end));
                    break;
                }
                buffer.append(viewCharSequence.subSequence(start, lastChunkEnd));
            }
        }
        return buffer.toString();
    }

    private Collection collectChanges(BoundaryContainer container) {
        final ChangeToolkit changeToolkit = editorKit.getChangeToolkit();

        // The filter built here stays in use for every collection until analyze clears the config.
        if (changeCollectorConfig == null) {
            changeCollectorConfig = new ChangeCollectorConfig();

            final ChangeConfig config = changeToolkit.getChangeConfig();

            changeCollectorConfig.addChangeFilter(new ChangeConfig.TypeHandler(config, "ro-edf-change", false));
        }

        Collection changes = null;
        final ChangeCollector collector = changeToolkit.getChangeCollector();

        // Without a change collector null is returned, which analyze treats like an empty
        // collection and handles with the plain analysis.
        if (collector != null) {
            changes = collector.collect(container, false, changeCollectorConfig);
        }
        return changes;
    }

    private BoundaryContainer sectionRange(Section section, boolean previous) {
        BoundaryPoint start = section.getBoundaryPoint(new BoundaryPoint(), false, true);
        BoundaryPoint end = section.getBoundaryPoint(new BoundaryPoint(), true, true);

        // With previous set, both ends move to the boundary point before their character index,
        // one position earlier than the section's own points.
        if (previous) {
            int startIndex = viewCharSequence.getFirstIndexForBoundaryPoint(start);
            int endIndex = viewCharSequence.getFirstIndexForBoundaryPoint(end);
            start = viewCharSequence.getBoundaryPointBefore(startIndex);
            end = viewCharSequence.getBoundaryPointBefore(endIndex);
        }
        return new BoundaryContainer(start, end);
    }

    private boolean isDeletion(Section section) {
        return editorKit.getChangeToolkit().getChangeConfig().getType(section).equals("ro-edf-deletion");
    }

    private boolean isInsertion(Section section) {
        return editorKit.getChangeToolkit().getChangeConfig().getType(section).equals("ro-edf-insertion");
    }

    /**
     * Returns the internal array itself, so changes to its segments affect this word.
     */
    public Segment[] getSegments() {
        return segments;
    }

    public boolean isSegmented() {
        return segments != null;
    }

    /**
     * One piece of the word: a character index range into the view sequence, with startIndex
     * inclusive as getLength implies, plus the DOM range the piece came from.
     */
    public class Segment {
        private int startIndex;
        private int endIndex;

        private BoundaryContainer range;

        public Segment(int startIndex, int endIndex, BoundaryContainer range) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.range = range;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public BoundaryContainer getRange() {
            return range;
        }

        public void setRange(BoundaryContainer range) {
            this.range = range;
        }
        
        public int getLength() {
            return endIndex - startIndex;
        }
    }
}
