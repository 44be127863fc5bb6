/*
 * Connects change tracking to an XML editor kit: it finds, selects, navigates and finalizes
 * changes, which are Sections kept by a ChangeList and found through its ChangeCollector. It
 * follows the kit's "caret" property to keep a ChangePointHandler registered on the current caret,
 * and follows the change list's "sectionConfig" property to keep changeConfig current, firing
 * "changeConfig" when that changes. Per-type FinalizationHandlers decide whether a change can be
 * accepted or rejected and give its display name, while ChangeFinalization does the actual accept
 * or reject. The recorder can be switched on only while a change config exists, and the nested
 * action classes route UI commands to these methods.
 */
package com.dallator.edf.changes;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.PointHandler;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ChangeToolkit extends BaseToolkit {
    /**
     * Finalization modes passed to ChangeFinalization and to handlers; UNDEFINED is what
     * selectChange uses to mean that no finalization filter is applied.
     */
    public static final int FINALIZATION_TYPE_UNDEFINED = 0;
    public static final int FINALIZATION_TYPE_ACCEPT = 1;
    public static final int FINALIZATION_TYPE_REJECT = 2;

    /**
     * Change type strings; HiddenElementConfig compares the insertion and deletion types against
     * changeConfig.getType to decide what the display modes hide.
     */
    public final static String RO_EDF_DELETION = "ro-edf-deletion";
    public final static String RO_EDF_INSERTION = "ro-edf-insertion";
    public final static String RO_EDF_CHANGE = "ro-edf-change";

    /**
     * Set only when the constructor gets a non-null kit; every lookup in this class that walks the
     * document goes through it.
     */
    XMLEditorKit editorKit;

    /**
     * changeConfig is always derived from changeList's section config by updateChangeConfig, so
     * set the list rather than the config directly.
     */
    ChangeList changeList;
    ChangeConfig changeConfig;
    /**
     * One listener instance is reused across change lists and is dropped when the list is cleared.
     */
    private ChangeConfigListener changeConfigListener;
    /**
     * Created eagerly so actions can bind to it at construction; it lists the changes under the
     * caret or selection.
     */
    private CurrentChangesElementList currentChangesList = new CurrentChangesElementList();
    /**
     * Created lazily by getRecorder; setChangeConfig disables it only if it already exists.
     */
    private DefaultRecorder recorder;

    /**
     * Keyed by change type; created on the first non-null put.
     */
    private HashMap<String, FinalizationHandler> finalizationHandlers;

    /**
     * The caret currently attached to this toolkit
     */
    Caret caret;

    /**
     * The point handler currently attached to the caret
     */
    private PointHandler pointHandler;

    /**
     * Attaches to the kit's current caret at once and then to every later one; with a null kit no
     * caret is tracked and editorKit stays null.
     */
    public ChangeToolkit(XMLEditorKit editorKit) {
        super(editorKit);

        if (editorKit != null) {
            this.editorKit = editorKit;
            currentChangesList.setEditorKit(editorKit);

            updateCaret();
            editorKit.addPropertyChangeListener("caret", new EditorKitCaretListener());
        }
    }

    /**
     * Does nothing when the caret is unchanged. The old handler is removed from the old caret's
     * selection manager before switching, so each toolkit has at most one ChangePointHandler
     * registered, and a fresh one is made for each new caret.
     */
    private void attachCaret(Caret caret) {
        if (!SystemToolkit.objectEquals(caret, this.caret)) {
            if (this.caret != null) {
                this.caret.getSelectionManager().removePointHandler(pointHandler);
                pointHandler = null;
            }
            this.caret = caret;
            if (this.caret != null) {
                pointHandler = new ChangePointHandler();
                this.caret.getSelectionManager().addPointHandler(pointHandler);
            }
        }
    }

    /**
     * Reads the caret through BaseToolkit, so it reflects whatever caret the kit currently
     * reports.
     */
    final void updateCaret() {
        attachCaret(getCaret());
    }

    /**
     * Moves the "sectionConfig" listener from the old list to the new one and then recomputes
     * changeConfig, which fires "changeConfig" only if the derived config actually differs.
     * Setting the same list again is a no-op.
     */
    public final void setChangeList(ChangeList changeList) {
        if (!SystemToolkit.objectEquals(changeList, this.changeList)) {
            if (this.changeList != null) {
                this.changeList.removePropertyChangeListener("sectionConfig", changeConfigListener);
            }
            this.changeList = changeList;
            if (this.changeList != null) {
                if (changeConfigListener == null) {
                    changeConfigListener = new ChangeConfigListener();
                }
                this.changeList.addPropertyChangeListener("sectionConfig", changeConfigListener);
            } else {
                changeConfigListener = null;
            }
            updateChangeConfig();
        }
    }

    public final ChangeList getChangeList() {
        return changeList;
    }

    /**
     * Fires "changeConfig" only on a real change. Losing the config turns off an existing
     * recorder, and DefaultRecorderExt refuses to turn back on until a config is present again.
     */
    final void setChangeConfig(ChangeConfig changeConfig) {
        if (!SystemToolkit.objectEquals(changeConfig, this.changeConfig)) {
            ChangeConfig old = this.changeConfig;
            this.changeConfig = changeConfig;
            if (this.changeConfig == null) {
                if (recorder != null) {
                    recorder.setEnabled(false);
                }
            }
            firePropertyChange("changeConfig", old, changeConfig);
        }
    }

    final void updateChangeConfig() {
        // The list's section config is expected to be a ChangeConfig; no change list means no
        // config.
        setChangeConfig(changeList != null ? (ChangeConfig) changeList.getSectionConfig() : null);
    }

    public final ChangeConfig getChangeConfig() {
        return changeConfig;
    }

    public final ChangeCollector getChangeCollector() {
        if (changeList != null) {
            return changeList.getChangeCollector();
        }
        return null;
    }

    /**
     * Finds the change at a point in three steps. Outside a Block, the editable block range itself
     * is looked up. In a space-only Block the change covering the block's tail is used. Otherwise
     * the editable element before the point wins, then the one after it, and the block tail is
     * used only when there is no element after. Example: with the caret between an inserted word
     * and a plain word, the insertion is returned; if neither neighbour is inside a change but a
     * next element exists, the result is null.
     */
    final Section getChangeAt(BoundaryPoint point) {
        if ((point != null) && (changeList != null)) {
            Range block = editorKit.getEditableBlockElement(point);
            if (block != null) {
                if (!(block instanceof Block)) {
                    return (Section) getChangeCollector().find(block, true, null);
                } else {
                    Block b = (Block) block;
                    if (b.isSpaceOnly()) {
                        return getChangeOfBlock(b);
                    } else {
                        BoundaryContainer element = b.getPreviousEditableElement(point);
                        if (element != null) {
                            Section section = (Section) getChangeCollector().find(element, true, null);
                            if (section != null) {
                                return section;
                            }
                        }
                        element = b.getNextEditableElement(point);
                        if (element == null) {
                            return getChangeOfBlock(b);
                        } else {
                            Section section = (Section) getChangeCollector().find(element, true, null);
                            if (section != null) {
                                return section;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the change found for a range set by selectNodeTail on the block's element; null
     * when the block has no element.
     */
    private Section getChangeOfBlock(Block block) {
        if (block != null) {
            Element blockElement = block.getBlockElement();
            if (blockElement != null) {
                BoundaryContainer blockRange = new BoundaryContainer();
                blockRange.selectNodeTail(blockElement);
                return (Section) getChangeCollector().find(blockRange, true, null);
            }
        }
        return null;
    }

    public final ElementList getCurrentChangeList() {
        return currentChangesList;
    }

    /**
     * Always returns the same DefaultRecorderExt after the first call.
     */
    public final DefaultRecorder getRecorder() {
        if (recorder == null) {
            recorder = new DefaultRecorderExt();
        }
        return recorder;
    }

    /**
     * A null handler is ignored, so it cannot be used to clear a type; use
     * removeFinalizationHandler. Putting a type again replaces its handler.
     */
    public void putFinalizationHandler(String changeType, FinalizationHandler handler) {
        if (handler != null) {
            if (finalizationHandlers == null) {
                finalizationHandlers = new HashMap<String, FinalizationHandler>();
            }
            finalizationHandlers.put(changeType, handler);
        }
    }

    public void removeFinalizationHandler(String changeType) {
        if (finalizationHandlers != null) {
            finalizationHandlers.remove(changeType);
        }
    }

    public FinalizationHandler getFinalizationHandler(String changeType) {
        // A null type never matches, even though the map itself would accept a null key.
        if ((changeType != null) && (finalizationHandlers != null)) {
            return finalizationHandlers.get(changeType);
        }
        return null;
    }

    /**
     * Null when there is no change config or when the change's type has no handler.
     */
    public FinalizationHandler getFinalizationHandler(Section change) {
        if (changeConfig != null) {
            return getFinalizationHandler(changeConfig.getType(change));
        }
        return null;
    }

    public String getPresentableType(Section change) {
        if ((change != null) && (changeConfig != null)) {
            return getPresentableType(changeConfig.getType(change));
        }
        return null;
    }

    /**
     * Returns "Unknown Change" for a non-null type with no handler, and null only for a null type.
     */
    public String getPresentableType(String changeType) {
        if (changeType != null) {
            FinalizationHandler handler = getFinalizationHandler(changeType);
            if (handler != null) {
                return handler.getPresentableName();
            } else {
                return "Unknown Change";
            }
        }
        return null;
    }

    /**
     * A change without a handler can never be finalized, whatever the mode.
     */
    public boolean canBeFinalized(Section change, int finalizationType) {
        FinalizationHandler handler = getFinalizationHandler(change);
        return (handler != null) && handler.canBeFinalized(finalizationType);
    }

    /**
     * True as soon as one row can be finalized in the mode; an empty or null list gives false.
     * Rows are cast to Section, so the model must hold only Sections.
     */
    public boolean canBeFinalized(ListModel changeList, int finalizationType) {
        if (changeList != null) {
            int rowCount = changeList.getSize();
            for (int i = 0; i < rowCount; i++) {
                if (canBeFinalized((Section) changeList.getElementAt(i), finalizationType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current changes are those collected by CurrentChangesElementList, that is, the changes
     * under the caret or selection.
     */
    public void acceptCurrentChanges() {
        acceptChangeList(getCurrentChangeList());
    }

    public void rejectCurrentChanges() {
        rejectChangeList(getCurrentChangeList());
    }

    /**
     * The whole change list is passed as a ListModel, so every change in the document is finalized
     * in one ChangeFinalization.
     */
    public void acceptAllChanges() {
        acceptChangeList(getChangeList());
    }

    public void rejectAllChanges() {
        rejectChangeList(getChangeList());
    }

    /**
     * Accept all changes contained in the provided <code>changeList</code>.
     */
    public void acceptChangeList(ListModel changeList) {
        // A null or empty list does nothing. Each call builds a fresh ChangeFinalization, and both
        // the list and the mode must be set before perform.
        if ((changeList != null) && (changeList.getSize() > 0)) {
            ChangeFinalization finalization = new ChangeFinalization(getEditorKit());
            finalization.setChangeList(changeList);
            finalization.setMode(FINALIZATION_TYPE_ACCEPT);
            finalization.perform();
        }
    }

    /**
     * Reject all changes contained in the provided <code>changeList</code>.
     */
    public void rejectChangeList(ListModel changeList) {
        if ((changeList != null) && (changeList.getSize() > 0)) {
            ChangeFinalization finalization = new ChangeFinalization(getEditorKit());
            finalization.setChangeList(changeList);
            finalization.setMode(FINALIZATION_TYPE_REJECT);
            finalization.perform();
        }
    }

    /**
     * Same as acceptChangeList but for one change; a null change is ignored.
     */
    public void acceptSingleChange(Section change) {
        if (change != null) {
            ChangeFinalization finalization = new ChangeFinalization(getEditorKit());
            finalization.setChange(change);
            finalization.setMode(FINALIZATION_TYPE_ACCEPT);
            finalization.perform();
        }
    }

    public void rejectSingleChange(Section change) {
        if (change != null) {
            ChangeFinalization finalization = new ChangeFinalization(getEditorKit());
            finalization.setChange(change);
            finalization.setMode(FINALIZATION_TYPE_REJECT);
            finalization.perform();
        }
    }

    /**
     * Moves to the next or previous change without filtering by finalization mode.
     */
    public void selectChange(boolean previous) {
        selectChange(previous, FINALIZATION_TYPE_UNDEFINED);
    }

    /**
     * The search starts at the caret's lower boundary point, adjusted only when the caret holds a
     * selection rather than a bare dot. A collector config restricts the search to START_INSIDE
     * and, for a defined mode, adds FinalizationModeFilter. Whatever findInDocument returns is
     * selected, and a null result leaves the caret untouched.
     */
    public void selectChange(boolean previous, int mode) {
        ChangeCollector collector = getChangeCollector();
        Caret caret = getCaret();

        if ((collector != null) && (caret != null)) {
            selectSingleChange((Section) collector.findInDocument(getAdjustedStartPoint(caret, !caret.hasDotOnly()), previous, createCollectorConfig(mode)));
        }
    }

    /**
     * With loose set and the point at the very end of its container, the point is moved to just
     * before the container's next sibling when that sibling is a change node. Example: a point at
     * offset 3 at the end of text "abc" followed by a change element becomes a point before that
     * element.
     */
    private BoundaryPoint getAdjustedStartPoint(Caret caret, boolean loose) {
        BoundaryPoint p = caret.getMinBoundaryPoint();

        if (loose && (p != null)) {
            Node n = p.getContainer();
            if ((p.getOffset() == BoundaryPoint.getMaxOffset(n)) && (n != null)) {
                Node nn = n.getNextSibling();
                if (changeConfig.isSectionNode(nn)) {
                    p.setBefore(nn);
                }
            }

        }

        return p;
    }

    /**
     * Every config uses START_INSIDE; the filter is added only for ACCEPT or REJECT, not
     * UNDEFINED.
     */
    private ChangeCollectorConfig createCollectorConfig(int filter) {
        ChangeCollectorConfig config = new ChangeCollectorConfig();
        config.setRangeRelation(RangeRelation.START_INSIDE);
        if (filter != FINALIZATION_TYPE_UNDEFINED) {
            config.addChangeFilter(new FinalizationModeFilter(filter));
        }
        return config;
    }

    /**
     * Builds one range per row, in list order, and selects them all at once as a multi-range
     * selection; an empty list or no caret does nothing.
     */
    public void selectChangeList(ListModel changeList) {
        if (changeList != null) {
            int rowCount = changeList.getSize();
            if (rowCount > 0) {
                Caret caret = getCaret();
                if (caret != null) {
                    BoundaryContainer[] ranges = new BoundaryContainer[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        Section section = (Section) changeList.getElementAt(i);
                        if ((section != null)) {
                            ranges[i] = (BoundaryContainer) section.getRange(new BoundaryContainer(), false, false);
                        }
                    }
                    caret.select(ranges);
                }
            }
        }
    }

    /**
     * Replaces the caret selection with the range of the single change.
     */
    public void selectSingleChange(Section sl) {
        if (sl != null) {
            Caret caret = getCaret();
            if (caret != null) {
                caret.select(sl.getRange(new BoundaryContainer(), false, false));
            }
        }
    }

    /**
     * A null change counts as not empty; a collapsed one counts as empty.
     */
    public final boolean isEmpty(Section change) {
        return (change != null) && !hasContent(change);
    }

    /**
     * Looks for the first editable element (or block gap) inside the change, bounded by its end. A
     * lone non-breaking space does not count as content, so a change holding only such a
     * placeholder needs a second element after it. Example: a change holding just one NBSP gives
     * false, while NBSP followed by a word gives true.
     */
    private final boolean hasContent(Section section) {
        if ((section != null) && !section.getCollapsed()) {
            Range range = section.getRange(new BoundaryContainer(), true, true);
            Node endContainer = range.getEndContainer();
            int endOffset = range.getEndOffset();
            BoundaryContainer firstElement = getNextElement(range.getStartContainer(), range.getStartOffset(), endContainer, endOffset);

            if (firstElement != null) {
                if (editorKit.getInlineToolkit().isSingleNBSP(firstElement)) {
                    return getNextElement(firstElement.getEndContainer(), firstElement.getEndOffset(), endContainer, endOffset) != null;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only insertion and deletion types can be hidden, and only while their display mode is HIDE
     * or BUBBLE. Example: insertion mode BUBBLE with any other deletion mode hides an element that
     * intersects an insertion, but not one that touches only a deletion. Without a list, config or
     * style nothing is hidden.
     */
    public boolean isHiddenEditableElement(Range element) {
        if ((element != null) && (changeList != null) && (changeConfig != null)) {
            ChangeListStyleRange changeListStyle = getChangeListStyleRange();
            if (changeListStyle != null) {
                boolean filterInsertions = isInsertionHidden(changeListStyle), filterDeletions = isDeletionHidden(changeListStyle);
                if (filterInsertions || filterDeletions) {
                    return changeList.getChangeCollector().find(element, false, new HiddenElementConfig(filterInsertions, filterDeletions)) != null;
                }
            }
        }
        return false;
    }

    private boolean isInsertionHidden(ChangeListStyleRange changeListStyle) {
        switch (changeListStyle.getInsertionDisplayMode()) {
            case ChangeListStyleRange.INSERTION_DISPLAY_MODE_HIDE:
            case ChangeListStyleRange.INSERTION_DISPLAY_MODE_BUBBLE:
                return true;
            default:
                return false;
        }
    }

    private boolean isDeletionHidden(ChangeListStyleRange changeListStyle) {
        switch (changeListStyle.getDeletionDisplayMode()) {
            case ChangeListStyleRange.DELETION_DISPLAY_MODE_HIDE:
            case ChangeListStyleRange.DELETION_DISPLAY_MODE_BUBBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the next editable element after the point, but a block gap between the neighbouring
     * elements takes precedence when both neighbours are non-empty blocks and the gap lies after
     * the point and before the bound. Otherwise the element is returned only if it ends before the
     * bound. A null boundaryContainer means no bound. Empty block elements never produce a gap.
     */
    public final BoundaryContainer getNextElement(Node container, int offset, Node boundaryContainer, int boundaryOffset) {
        EditableElementIterator iterator = editorKit.getEditableElementIterator();
        BoundaryContainer r1 = iterator.next(container, offset, EditableElementConfig.ALL, null, null, 0);

        if (r1 != null) {
            if (!editorKit.isEmptyBlockElement(r1)) {
                BoundaryContainer r2 = iterator.previous(container, offset, EditableElementConfig.ALL, null, null, 0);
                if ((r2 != null) && !editorKit.isEmptyBlockElement(r2)) {
                    BoundaryContainer gap = getGapBetween(r2, r1);
                    if (gap != null) {
                        if ((BoundaryPoint.compareBoundaryPoints(gap.getStartContainer(), gap.getStartOffset(), container, offset) >= 0)
                                && ((boundaryContainer == null) || (BoundaryPoint.compareBoundaryPoints(boundaryContainer, boundaryOffset, gap.getEndContainer(), gap.getEndOffset()) >= 0))) {
                            return gap;
                        }
                    }
                }
            }
            if ((boundaryContainer == null) || (BoundaryPoint.compareBoundaryPoints(boundaryContainer, boundaryOffset, r1.getEndContainer(), r1.getEndOffset()) >= 0)) {
                return r1;
            }
        }
        return null;
    }

    /**
     * Mirror of getNextElement: the previous element is returned, or the block gap between it and
     * the next element when that gap ends before the point and starts after the bound.
     */
    public final BoundaryContainer getPreviousElement(Node container, int offset, Node boundaryContainer, int boundaryOffset) {
        EditableElementIterator iterator = editorKit.getEditableElementIterator();
        BoundaryContainer r1 = iterator.previous(container, offset, EditableElementConfig.ALL, null, null, 0);

        if (r1 != null) {
            if (!editorKit.isEmptyBlockElement(r1)) {
                BoundaryContainer r2 = iterator.next(container, offset, EditableElementConfig.ALL, null, null, 0);
                if ((r2 != null) && !editorKit.isEmptyBlockElement(r2)) {
                    BoundaryContainer gap = getGapBetween(r1, r2);
                    if (gap != null) {
                        if ((BoundaryPoint.compareBoundaryPoints(container, offset, gap.getEndContainer(), gap.getEndOffset()) >= 0)
                                && ((boundaryContainer == null) || (BoundaryPoint.compareBoundaryPoints(gap.getStartContainer(), gap.getStartOffset(), boundaryContainer, boundaryOffset) >= 0))) {
                            return gap;
                        }
                    }
                }
            }
            if ((boundaryContainer == null) || (BoundaryPoint.compareBoundaryPoints(r1.getStartContainer(), r1.getStartOffset(), boundaryContainer, boundaryOffset) >= 0)) {
                return r1;
            }
        }
        return null;
    }

    /**
     * The gap runs from the first block boundary after r1 to the last block boundary before r2,
     * each searched only within the space between the two elements. If either boundary is missing,
     * for example when both elements share a block, there is no gap.
     */
    private BoundaryContainer getGapBetween(BoundaryContainer r1, BoundaryContainer r2) {
        if ((r1 != null) && (r2 != null)) {
            BlockToolkit blockToolkit = editorKit.getBlockToolkit();
            BoundaryPoint gapStart = blockToolkit.getNextBlockBoundary(r1.getEndContainer(), r1.getEndOffset(), r2.getStartContainer(), r2.getStartOffset(), null);
            BoundaryPoint gapEnd = blockToolkit.getPreviousBlockBoundary(r2.getStartContainer(), r2.getStartOffset(), r1.getEndContainer(), r1.getEndOffset(), null);

            if ((gapStart != null) && (gapEnd != null)) {
                return new BoundaryContainer(gapStart, gapEnd);
            }
        }
        return null;
    }

    /**
     * Widens the range out to its neighbouring elements: the start moves to the end of the
     * previous element or gap, and the end moves to the start of the next one, with neither search
     * bounded. Example: a range that starts inside the whitespace after a word gets its start
     * moved back to that word's end. A side with no neighbour keeps its original boundary.
     */
    public final BoundaryContainer getNormalizedRange(Range range) {
        BoundaryContainer normalized = new BoundaryContainer(range);
        BoundaryContainer element;
        element = getPreviousElement(range.getStartContainer(), range.getStartOffset(), null, 0);
        if (element != null) {
            normalized.setStart(element.getEndContainer(), element.getEndOffset());
        }
        element = getNextElement(range.getEndContainer(), range.getEndOffset(), null, 0);
        if (element != null) {
            normalized.setEnd(element.getStartContainer(), element.getStartOffset());
        }
        return normalized;
    }

    /**
     * The result has the same length and order as the input.
     */
    public final Range[] getNormalizedRanges(Range[] ranges) {
        Range[] normalized = new Range[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            normalized[i] = getNormalizedRange(ranges[i]);
        }
        return normalized;
    }

    /**
     * Null when no component is attached, which hidden-element checks and point handling treat as
     * having no style.
     */
    final ChangeListStyleRange getChangeListStyleRange() {
        JXMLComponent component = getComponent();
        if (component != null) {
            return component.getChangeListStyleRange();
        }
        return null;
    }

    final class CurrentChangesElementList extends AbstractCaretElementList {
        /**
         * @see AbstractCaretElementList#collectForDot(Caret, List)
         */
        protected void collectForDot(Caret caret, List changeList) {
            // With only a dot, at most one change is reported, using the same lookup as
            // getChangeAt.
            Section change = getChangeAt(caret.getDot());

            if (change != null) {
                changeList.add(change);
            }
        }

        /**
         * @see AbstractCaretElementList#collectForSelection(Caret, List)
         */
        protected void collectForSelection(Caret caret, List changes) {
            ChangeCollector collector = getChangeCollector();

            if (collector != null) {
                // The multi-range selection is checked before the single selection; each range is
                // passed through minimizeRange before the changes intersecting it are collected.
                if (caret.hasSelectionList()) {
                    BoundaryContainer[] ranges = caret.getSelectionList();
                    if (ranges != null) {
                        int rangeCount = ranges.length;
                        for (int i = 0; i < rangeCount; i++) {
                            editorKit.getInlineToolkit().minimizeRange(ranges[i]);
                        }
                        collector.collect(ranges, false, changes, false, null);
                    }
                } else if (caret.hasSelection()) {
                    BoundaryContainer range = caret.getSelection();
                    editorKit.getInlineToolkit().minimizeRange(range);
                    collector.collect(range, false, changes, false, null);
                }
            }
        }

        protected void listChanged(List changeList) {
        }
    }

    /**
     * Recomputes changeConfig whenever the change list's "sectionConfig" changes.
     */
    final class ChangeConfigListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            updateChangeConfig();
        }
    }

    /**
     * Reattaches the point handler whenever the editor kit reports a new caret.
     */
    final class EditorKitCaretListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            updateCaret();
        }
    }

    /**
     * Disabling always passes through, but enabling is ignored while there is no change config.
     * Example: setEnabled(true) with changeConfig null leaves the recorder as it was.
     */
    final class DefaultRecorderExt extends DefaultRecorder {
        public void setEnabled(boolean value) {
            if (!value || (changeConfig != null)) {
                super.setEnabled(value);
            }
        }
    }

    final class FinalizationModeFilter implements SectionHandler {
        private final int mode;

        public FinalizationModeFilter(int mode) {
            this.mode = mode;
        }

        /**
         * Returns true for changes that have no handler or whose handler refuses this mode, and
         * false for changes that can be finalized in it.
         */
        public boolean handleSection(Section change) {
            FinalizationHandler finalizationHandler = getFinalizationHandler(change);
            return (finalizationHandler == null) || !finalizationHandler.canBeFinalized(mode);
        }
    }

    final class ChangePointHandler implements PointHandler {
        /**
         * Maps a view node to the change node that contains it, then to its Section, and returns a
         * descriptor selecting the whole change on the caret this handler was registered with. It
         * returns null when there is no style, no list or no change at that point.
         */
        public SelectionDescriptor getSelection(int x, int y, BoxViewNode point) {
            if (point != null) {
                ChangeListStyleRange style = getChangeListStyleRange();
                if ((changeList != null) && (style != null)) {
                    Section change = changeList.getSection(style.getContainingChangeNode(point));
                    if (change != null) {
                        BoundaryContainer range = new BoundaryContainer();
                        range = (BoundaryContainer) change.getRange(range, false, false);
                        return caret.getSelectionManager().getDescriptor(new BoundaryContainer[] { range }, true);
                    }
                }
            }

            return null;
        }
    }

    final class HiddenElementConfig extends ChangeCollectorConfig implements SectionHandler {
        private final boolean hideInsertions, hideDeletions;

        /**
         * Uses INTERSECTION so that any overlap with a hidden change counts, and registers itself
         * as the change filter.
         */
        public HiddenElementConfig(boolean hideInsertions, boolean hideDeletions) {
            this.hideInsertions = hideInsertions;
            this.hideDeletions = hideDeletions;
            setRangeRelation(RangeRelation.INTERSECTION);
            addChangeFilter(this);
        }

        /**
         * Returns false only for an insertion or deletion whose hiding is on; untyped changes and
         * all other types return true.
         */
        public boolean handleSection(Section change) {
            String type = changeConfig.getType(change);
            if (type != null) {
                if (type.equals(RO_EDF_INSERTION)) {
                    return !hideInsertions;
                } else if (type.equals(RO_EDF_DELETION)) {
                    return !hideDeletions;
                }
            }
            return true;
        }
    }

    public static class TrackChangesAction extends BooleanPropertyAction {

        public TrackChangesAction(String name, XMLEditorKit editorKit, String resourceKey) {
            // Binds the recorder's "enabled" property; through DefaultRecorderExt, turning it on
            // has no effect while no change config exists.
            super(name, true, editorKit, resourceKey, 3, "enabled", false);
        }

        /**
         * @see BooleanPropertyAction#getPropertyObject()
         */
        protected Object getPropertyObject() {
            // Resolved on each access, so the recorder is made on first use.
            return getChangeToolkit().getRecorder();
        }
    }

    public static class AcceptChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class <code>AcceptChangeAction</code>.
         */
        public AcceptChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // The enabled state is tied to a FinalizationRequirement over the current changes list
            // in accept mode; the list object is read once, at construction.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(), FINALIZATION_TYPE_ACCEPT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                toolkit.acceptCurrentChanges();
            }
        }
    }

    public static class RejectChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class <code>RejectChangeAction</code>.
         */
        public RejectChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // Like AcceptChangeAction, but the requirement checks the reject mode.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(), FINALIZATION_TYPE_REJECT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                toolkit.rejectCurrentChanges();
            }
        }
    }

    public static class AcceptAllChangesAction extends DefaultXMLAction {

        /**
         * Creates a new action of class <code>AcceptAllChangesAction</code>.
         */
        public AcceptAllChangesAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // The requirement refers to the change list held at construction time, so the
            // toolkit's list should be set before this action is built.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), FINALIZATION_TYPE_ACCEPT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                toolkit.acceptAllChanges();
            }
        }
    }

    public static class RejectAllChangesAction extends DefaultXMLAction {

        /**
         * Creates a new action of class <code>RejectAllChangesAction</code>.
         */
        public RejectAllChangesAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // Same as AcceptAllChangesAction but checked and performed in reject mode.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), FINALIZATION_TYPE_REJECT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                toolkit.rejectAllChanges();
            }
        }
    }

    public static class MoveToNextChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class
         * <code>MoveToNextChangeAction</code>.
         */
        public MoveToNextChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // The enabled state depends on an ElementListRequirement over the change list read at
            // construction.
            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                // Searches forward from the caret without any finalization filter.
                toolkit.selectChange(false);
            }
        }
    }

    public static class MoveToPreviousChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class
         * <code>MoveToPreviousChangeAction</code>.
         */
        public MoveToPreviousChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                // Searches backward from the caret without any finalization filter.
                toolkit.selectChange(true);
            }
        }
    }

    public static class AcceptAndMoveToNextChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class
         * <code>AcceptAndMoveToNextChangeAction</code>.
         */
        public AcceptAndMoveToNextChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // The enabled state depends on whether the whole change list, not just the current
            // changes, holds something acceptable.
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), FINALIZATION_TYPE_ACCEPT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                // The accept runs first, so the following search starts from wherever the caret
                // sits afterwards, and it passes ACCEPT as the filter mode.
                toolkit.acceptCurrentChanges();
                toolkit.selectChange(false, ChangeToolkit.FINALIZATION_TYPE_ACCEPT);
            }
        }
    }

    public static class RejectAndMoveToNextChangeAction extends DefaultXMLAction {

        /**
         * Creates a new action of class
         * <code>RejectAndMoveToNextChangeAction</code>.
         */
        public RejectAndMoveToNextChangeAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            addEnabledStateRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), FINALIZATION_TYPE_REJECT));
        }

        /**
         * @see AbstractAction#actionPerformed (ActionEvent)
         */
        protected void actionPerformedImpl(ActionEvent e) {
            ChangeToolkit toolkit = getChangeToolkit();
            if (toolkit != null) {
                // The reject runs first, then the forward search passes REJECT as the filter mode.
                toolkit.rejectCurrentChanges();
                toolkit.selectChange(false, ChangeToolkit.FINALIZATION_TYPE_REJECT);
            }
        }
    }

    public static class ReviewChangesAction extends DefaultXMLAction {

        /**
         * Creates a new action of class <code>ReviewChangesAction</code>.
         */
        public ReviewChangesAction(String name, boolean hasIcon, XMLEditorKit editorKit, String resourceKey) {
            super(name, hasIcon, editorKit, resourceKey, 39);
            // The enabled state is tied to an ElementListRequirement over the change list read at
            // construction.
            addEnabledStateRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
        }
    }

}
