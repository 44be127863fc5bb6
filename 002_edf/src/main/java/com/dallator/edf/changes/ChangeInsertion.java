/*
 * Records a tracked change of the set type over one range or a list of ranges, for the author the
 * recorder reports. For each range it scans the change list for existing changes the new one
 * overrides, splits them so only the overlapping part is affected, and queues that part to be
 * accepted or rejected. Then, if there is a recorder, it widens or merges an existing change of
 * the same type and author, or inserts new start and end marker nodes. Last it runs the queued
 * finalizations. Every DOM edit goes through lazily built sub-operations that share boundaryList,
 * and per-run state is cleared in a finally block.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.TextCleanup;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeDescriptor;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that records a tracked change of a given type for one or
 * more ranges.
 */
public final class ChangeInsertion extends EditOperation{

	/**
	 * Per-run reference set at the start of performEditOperation and nulled by reset; it is also
	 * the kit handed to sub-operations created during the run.
	 */
	private XMLEditorKit editorKit;

	private ChangeToolkit changeToolkit;

	private ChangeList changeList;

	private ChangeConfig changeConfig;

	/**
	 * Source of author, initials and date; when null no change is inserted or adjusted, though
	 * overlapping changes are still split and finalized.
	 */
	private Recorder recorder;

	/**
	 * At most one of rangeList and range is set, since each setter clears the other.
	 */
	private Range[] rangeList;

	private Range range;

	private String type;

	/**
	 * Shared list of ranges, boundary points and containers handed to every sub-operation through
	 * setBoundaryContainerList; a position needed across a DOM edit is added before that edit and
	 * removed after it. It is created once and only cleared, never replaced, so sub-operations
	 * holding it keep seeing the same list.
	 */
	private ArrayList<Object> boundaryList;

	/**
	 * Queue of sections and modes to accept or reject once the change for the current range is in
	 * place; drained by finalizePending.
	 */
	private ArrayList<Object> finalizations;

	/**
	 * Built on first use and kept across runs.
	 */
	private DateFormat dateFormat;

	/**
	 * Sub-operations are built on first use with the current kit and boundaryList, then reused by
	 * later runs; setEditorKit keeps their kit in step.
	 */
	private ChangeSplit changeSplit;

	private NodeInsertion nodeInsertion;

	private ChildDeletion childDeletion;

	private TextCleanup textCleanup;

	private ChangeDeletion changeDeletion;

	private ChangeFinalization changeFinalization;
	
	/**
	 * Used by both change-list scans, so finalization candidates and same-change candidates are
	 * picked by the same relation to the scanned range.
	 */
	private static final RangeRelation scanRelation = new RangeRelation(RangeRelation.AT_START, RangeRelation.AT_END, 0, 0);

	/**
	 * Creates a change insertion (empty).
	 */
	public ChangeInsertion() {
		// No kit yet; one can be supplied later through setEditorKit.
		this(null);
	}

	/**
	 * Creates a change insertion.
	 * @param editorKit the XML editor kit
	 */
	public ChangeInsertion(XMLEditorKit editorKit) {
		super(editorKit, "Change Insertion");
	}

	/**
	 * Sets the range describing the area affected by this operation.
	 * <p>
	 * When a range is set, the range list is cleared.
	 * </p>
	 * @param range the new range (may be null)
	 */
	public void setRange(Range range) {
		this.range = range;
		this.rangeList = null;
	}

	/**
	 * Returns the range describing the area affected by this operation.
	 * @return the range (may be null)
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Sets a list of ranges describing the areas affected by this operation.
	 * <p>
	 * When a range list is set, the single range is cleared.
	 * </p>
	 * @param ranges the new range list (may be null)
	 */
	public void setRangeList(Range[] ranges) {
		this.rangeList = ranges;
		this.range = null;
	}

	/**
	 * Returns a list of ranges describing the areas affected by this operation.
	 * @return the range list (may be null)
	 */
	public Range[] getRangeList() {
		return rangeList;
	}

	/**
	 * Sets the type of change.
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the type of change.
	 * @return the type of change
	 */
	public String getType() {
		return type;
	}

	/**
	 * Only sub-operations that already exist get the new kit here; those built later take it from
	 * the editorKit field when created.
	 */
	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (changeSplit != null) {
			changeSplit.setEditorKit(editorKit);
		}
		if (nodeInsertion != null) {
			nodeInsertion.setEditorKit(editorKit);
		}
		if (childDeletion != null) {
			childDeletion.setEditorKit(editorKit);
		}
		if (textCleanup != null) {
			textCleanup.setEditorKit(editorKit);
		}
		if (changeDeletion != null) {
			changeDeletion.setEditorKit(editorKit);
		}
		if (changeFinalization != null) {
			changeFinalization.setEditorKit(editorKit);
		}
	}

	@Override
	public void performEditOperation() {
		beginEdit();
		try {
			// Looked up afresh on every run and cleared by reset, so no document state is held
			// between runs.
			editorKit = getEditorKit();
			changeToolkit = editorKit.getChangeToolkit();
			changeList = changeToolkit.getChangeList();
			// check input
			if (changeList == null || type == null) {
				return;
			}
			// determine config & recorder
			changeConfig = changeList.getChangeConfig();
			recorder = determineRecorder();
			// Author is null when there is no recorder; it is still used to classify existing
			// changes for finalization.
			String author = currentAuthor();
			// iterate range(s)
			if (range != null) {
				applyToRange(range, author);
			} else if (rangeList != null) {
				for (int i=0; i<rangeList.length; ++i) {
					applyToRange(rangeList[i], author);
				}
			}
		} finally {
			reset();
		}
	}

	// ===== Iterations ========================================================

	// called once per range
	private void applyToRange(Range range, String author) {
		// The normalized container is what the change list is scanned and split with, while the
		// original range is passed on as the adjustment range that decides where markers go.
		BoundaryContainer bc = changeToolkit.getNormalizedRange(range);
		// apply changes
		initBoundaryList();
		// Overlapping changes are split before the same-change lookup, so that lookup and any
		// insertion work on the already split sections.
		applyFinalizations(bc, author);
		if (recorder != null) {
			applySameChange(bc, range, author);
		}
		// finalize
		finalizePending();
	}

	private void applyFinalizations(Range range, String author) {
		// Null when the scan matched nothing, in which case no section is split.
		List list = collectFinalizations(range, author);
		if (list != null) {
			int size = list.size();
			for (int i=0; i<size; ++i) {
				Finalization fin = (Finalization) list.get(i);
				resolveOverlap(fin.section, fin.mode, author, range);
			}
		}
	}

	private List collectFinalizations(Range range, String author) {
		// Classifies each scanned change against the requested type and author; see handleSection
		// for which pairings are accepted or rejected.
		FinalizationCollector collector = new FinalizationCollector(changeConfig, type, author);
		changeList.iterate(
			range,
			collector,
			false,
			RangeDescriptor.OUTSIDE_MAX,
			scanRelation);
		return collector.getChanges();
	}

	private void resolveOverlap(Section section, int mode, String author, Range range) {
		// Overlap edges are matched to the change edges by node identity and equal offset, giving
		// four cases; when intersection returns null the change is left untouched.
		Range currentRange = section.getRange(new BoundaryContainer(), false, false);
		Range overlap = intersection(currentRange, range);
		if (overlap != null) {
			if (overlap.getStartContainer() == currentRange.getStartContainer()
				&& overlap.getStartOffset() == currentRange.getStartOffset()
			) {
				if (overlap.getEndContainer() == currentRange.getEndContainer()
					&& overlap.getEndOffset() == currentRange.getEndOffset()
				) {
					// overlap covers the whole change
					initFinalizations();
					// The whole change lies inside the range, so it is queued as it is, with no
					// split.
					finalizations.add(new Finalization(section, mode));
				} else {
					// overlap covers the start of the change: split at overlap end
					boundaryList.add(range);
					initChangeSplit();
					changeSplit.setIgnoreReadOnly(getIgnoreReadOnly());
					changeSplit.setChange(section);
					changeSplit.setPosition(overlap.getEndContainer(), overlap.getEndOffset());
					changeSplit.setInsertAfter(false);
					changeSplit.performEditOperation();
					SystemToolkit.removeObject(boundaryList, range);
					Section newChange = changeSplit.getNewChange();
					if (newChange != null) {
						initFinalizations();
						finalizations.add(new Finalization(newChange, mode));
					}
				}
			} else if (overlap.getEndContainer() == currentRange.getEndContainer()
				&& overlap.getEndOffset() == currentRange.getEndOffset()
			) {
				// overlap covers the end of the change: split at overlap start
				boundaryList.add(range);
				initChangeSplit();
				changeSplit.setIgnoreReadOnly(getIgnoreReadOnly());
				changeSplit.setChange(section);
				changeSplit.setPosition(overlap.getStartContainer(), overlap.getStartOffset());
				changeSplit.setInsertAfter(true);
				changeSplit.performEditOperation();
				SystemToolkit.removeObject(boundaryList, range);
				Section newChange = changeSplit.getNewChange();
				if (newChange != null) {
					initFinalizations();
					finalizations.add(new Finalization(newChange, mode));
				}
			} else {
				// overlap lies inside the change: split at both ends
				boundaryList.add(range);
				// The overlap is registered too, because its end is read only after the first
				// split has edited the DOM.
				boundaryList.add(overlap);
				initChangeSplit();
				changeSplit.setIgnoreReadOnly(getIgnoreReadOnly());
				changeSplit.setChange(section);
				changeSplit.setPosition(overlap.getStartContainer(), overlap.getStartOffset());
				changeSplit.setInsertAfter(true);
				changeSplit.performEditOperation();
				// The second split works on the section produced by the first. Example: change
				// over offsets 0 to 30, overlap 10 to 20: split at 10 with insertAfter true, then
				// split the new section at 20 with insertAfter false; the second split's new
				// section is queued.
				changeSplit.setChange(changeSplit.getNewChange());
				changeSplit.setPosition(overlap.getEndContainer(), overlap.getEndOffset());
				changeSplit.setInsertAfter(false);
				changeSplit.performEditOperation();
				SystemToolkit.removeObject(boundaryList, range);
				SystemToolkit.removeObject(boundaryList, overlap);
				Section newChange = changeSplit.getNewChange();
				if (newChange != null) {
					initFinalizations();
					finalizations.add(new Finalization(newChange, mode));
				}
			}
		}
	}

	/**
	 * Returns the part of r1, the change, that the operation range r2 covers, with edges chosen by
	 * startBoundary and endBoundary; null if the ranges do not intersect, either edge is missing,
	 * or the end is not strictly after the start.
	 */
	private BoundaryContainer intersection(Range r1, Range r2) {
		if (RangeToolkit.intersects(r1, r2)) {
			BoundaryPoint bp1 = startBoundary(r1, r2);
			if (bp1 != null) {
				BoundaryPoint bp2 = endBoundary(r1, r2);
				if (bp2 != null && bp2.compareTo(bp1) > 0) {
					return new BoundaryContainer(bp1, bp2);
				}
			}
		}
		return null;
	}

	/**
	 * If the change starts at or after r2, the overlap starts with the change. Otherwise it finds
	 * the first element after r2's start (r1's end as the other point), then the element before
	 * that (r1's start as the other point), and starts just after it; if that element is an NBSP
	 * between paragraph breaks it steps back once more so the NBSP falls inside. No element after
	 * r2's start gives null; no element before falls back to r1's start.
	 */
	private BoundaryPoint startBoundary(Range r1, Range r2) {
		int comp = BoundaryPoint.compareBoundaryPoints(
			r1.getStartContainer(), r1.getStartOffset(),	
			r2.getStartContainer(), r2.getStartOffset());
		if (comp >= 0) {
			return BoundaryPoint.create(r1, true);
		} else {
			BoundaryContainer bc = changeToolkit.getNextElement(
				r2.getStartContainer(), r2.getStartOffset(),
				r1.getEndContainer(), r1.getEndOffset());
			if (bc != null) {
				BoundaryContainer bc2 = changeToolkit.getPreviousElement(
					bc.getStartContainer(), bc.getStartOffset(),
					r1.getStartContainer(), r1.getStartOffset());
				if (bc2 != null) {
					if (isNbspBetweenParagraphs(bc, bc2, true)) {
						bc2 = changeToolkit.getPreviousElement(
							bc2.getStartContainer(), bc2.getStartOffset(),
							r1.getStartContainer(), r1.getStartOffset());
						return bc2 != null ? bc2.getEndBoundaryPoint() : BoundaryPoint.create(r1, true);
					} else {
						return bc2.getEndBoundaryPoint();
					}
				} else {
					return BoundaryPoint.create(r1, true);
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Mirror of startBoundary: if r2 ends at or after the change, the overlap ends with it.
	 * Otherwise it takes the last element before r2's end, then the element after that, and ends
	 * just before it, stepping forward once more past an NBSP between paragraph breaks. No element
	 * before r2's end gives null; no element after falls back to r1's end.
	 */
	private BoundaryPoint endBoundary(Range r1, Range r2) {
		int comp = BoundaryPoint.compareBoundaryPoints(
			r2.getEndContainer(), r2.getEndOffset(),
			r1.getEndContainer(), r1.getEndOffset());
		if (comp >= 0) {
			return BoundaryPoint.create(r1, false);
		} else {
			BoundaryContainer bc = changeToolkit.getPreviousElement(
				r2.getEndContainer(), r2.getEndOffset(),
				r1.getStartContainer(), r1.getStartOffset());
			if (bc != null) {
				BoundaryContainer bc2 = changeToolkit.getNextElement(
					bc.getEndContainer(), bc.getEndOffset(),
					r1.getEndContainer(), r1.getEndOffset());
				if (bc2 != null) {
					if (isNbspBetweenParagraphs(bc, bc2, false)) {
						bc2 = changeToolkit.getNextElement(
							bc2.getEndContainer(), bc2.getEndOffset(),
							r1.getEndContainer(), r1.getEndOffset());
						return bc2 != null ? bc2.getStartBoundaryPoint() : BoundaryPoint.create(r1, false);
					} else {
						return bc2.getStartBoundaryPoint();
					}
				} else {
					return BoundaryPoint.create(r1, false);
				}
			} else {
				return null;
			}
		}
	}

	// true if bc2 is an NBSP next to paragraph break bc1 and bounded by a paragraph break (or nothing) on its other side
	private boolean isNbspBetweenParagraphs(BoundaryContainer bc1, BoundaryContainer bc2, boolean start) {
		// The element on the NBSP's far side is looked up with null as the other point, and a
		// missing element counts the same as a paragraph break.
		boolean extend = false;
		if (editorKit.getInlineToolkit().isNBSP(bc2)) {
			BlockToolkit blockToolkit = editorKit.getBlockToolkit();
			if (blockToolkit.isParagraphBreak(bc1)) {
				if (start) {
					bc2 = changeToolkit.getPreviousElement(
						bc2.getStartContainer(), bc2.getStartOffset(),
						null, 0);
					extend = (bc2 == null || blockToolkit.isParagraphBreak(bc2));
				} else {
					bc2 = changeToolkit.getNextElement(
						bc2.getEndContainer(), bc2.getEndOffset(),
						null, 0);
					extend = (bc2 == null || blockToolkit.isParagraphBreak(bc2));
				}
			}
		}
		return extend;
	}

	// ===== Change Application ================================================

	private void applySameChange(Range range, Range adjustmentRange, String author) {
		// The count of existing changes with this type and author in the scanned range picks the
		// action: none inserts a new change, one is widened, several are merged into the first.
		SameChangeCollector collector = new SameChangeCollector(changeConfig, type, author);
		changeList.iterate(
			range,
			collector,
			false,
			RangeDescriptor.OUTSIDE_MAX,
			scanRelation);
		ArrayList changes = collector.getChanges();
		// getChanges returns null rather than an empty list when no section matched.
		if (changes == null) {
			insertNewChange(author, adjustmentRange);
		} else if (changes.size() == 1) {
			adjustChangeBounds(firstChange(changes), adjustmentRange);
		} else {
			mergeChanges(firstChange(changes), lastChange(changes), changes, adjustmentRange);
		}
	}

	private void insertNewChange(String author, Range range) {
		// Nothing is inserted when the range has no owner document or the factory returns no
		// section.
		if (RangeToolkit.getOwnerDocument(range) != null) {
			Section newSection = changeList.getChangeFactory().createChange(author, currentInitials(), currentDateString(), type);
			if (newSection != null) {
				// start node
				initNodeInsertion();
				nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
				// The start marker is inserted before the end position is read; both inserts reuse
				// one NodeInsertion, so position, node and adjustment direction are set anew for
				// the second.
				nodeInsertion.setPosition(range.getStartContainer(), range.getStartOffset());
				nodeInsertion.setNode(newSection.getStartNode());
				nodeInsertion.setAdjustmentDirection(2);
				nodeInsertion.performEditOperation();
				// end node
				nodeInsertion.setPosition(range.getEndContainer(), range.getEndOffset());
				nodeInsertion.setNode(newSection.getEndNode());
				nodeInsertion.setAdjustmentDirection(1);
				nodeInsertion.performEditOperation();
			}
		}
	}

	// extends the change's start and/or end node to cover the adjustment range
	private void adjustChangeBounds(Section section, Range adjustmentRange) {
		if (section != null) {
			// mode only records whether a marker moved; the date is refreshed only in that case.
			int mode = 0;
			Range range = section.getRange(new BoundaryContainer(), false, false);
			short startComp = BoundaryPoint.compareBoundaryPoints(
				range.getStartContainer(), range.getStartOffset(),
				adjustmentRange.getStartContainer(), adjustmentRange.getStartOffset());
			// UNRELATED is the result for points that cannot be compared, for example when they sit
			// in different trees; the bounds are then left unchanged.
			if (startComp != BoundaryPoint.UNRELATED) {
				short endComp = BoundaryPoint.compareBoundaryPoints(
					adjustmentRange.getEndContainer(), adjustmentRange.getEndOffset(),
					range.getEndContainer(), range.getEndOffset());
				if (endComp != BoundaryPoint.UNRELATED) {
					// Example: change over offsets 10 to 20 of one text node, adjustment range 5
					// to 15: startComp is positive, so the start marker moves to 5; endComp is
					// negative, so the end stays at 20, giving 5 to 20. Markers only move outward,
					// never inward.
					if (startComp > 0) {
						splitAt(section, false, BoundaryPoint.create(adjustmentRange, true));
						mode = 1;
					}
					if (endComp > 0) {
						splitAt(section, true, BoundaryPoint.create(adjustmentRange, false));
						mode = 1;
					}
					// properties
					if (mode != 0) {
						setChangeProperty(section);
					}
				}
			}
		}
	}

	/**
	 * The merged change keeps first's markers and spans from the earlier of first's start and the
	 * range start to the later of last's end and the range end; the other collected sections are
	 * then removed. Example: first 10 to 20, last 30 to 40, range 15 to 35 gives 10 to 40.
	 */
	private void mergeChanges(Section first, Section last, List list, Range adjustmentRange) {
		if (first != null && last != null && list != null) {
			Range firstRange = first.getRange(new BoundaryContainer(), false, false);
			short startComp = BoundaryPoint.compareBoundaryPoints(
				firstRange.getStartContainer(), firstRange.getStartOffset(),
				adjustmentRange.getStartContainer(), adjustmentRange.getStartOffset());
			if (startComp != BoundaryPoint.UNRELATED) {
				Range lastRange = last.getRange(new BoundaryContainer(), false, false);
				short endComp = BoundaryPoint.compareBoundaryPoints(
					adjustmentRange.getEndContainer(), adjustmentRange.getEndOffset(),
					lastRange.getEndContainer(), lastRange.getEndOffset());
				if (endComp != BoundaryPoint.UNRELATED) {
					if (startComp > 0) {
						splitAt(first, false, BoundaryPoint.create(adjustmentRange, true));
					}
					// First's end marker is moved in both branches, since the merged change must
					// reach at least last's end.
					if (endComp >= 0) {
						splitAt(first, true, BoundaryPoint.create(adjustmentRange, false));
					} else {
						splitAt(first, true, last.getBoundaryPoint(
							new BoundaryPoint(),
							true, false));
					}
					// properties
					setChangeProperty(first);
					// merge
					initChangeDeletion();
					int size = list.size();
					// Starts at 1 because index 0 is first, which survives as the merged change;
					// last is deleted along with the rest.
					for (int i=1; i<size; ++i) {
						changeDeletion.setChange((Section) list.get(i));
						changeDeletion.performEditOperation();
					}
				}
			}
		}
	}

	/**
	 * Runs each queued finalization with its own mode in queue order, then empties the queue so
	 * the next range starts with none.
	 */
	private void finalizePending() {
		if (finalizations != null) {
			int size = finalizations.size();
			if (size > 0) {
				initChangeFinalization();
				changeFinalization.setIgnoreReadOnly(getIgnoreReadOnly());
				for (int i=0; i<size; ++i) {
					Finalization fin = (Finalization) finalizations.get(i);
					changeFinalization.setChange(fin.section);
					changeFinalization.setMode(fin.mode);
					changeFinalization.performEditOperation();
				}
				finalizations.clear();
			}
		}
	}

	/**
	 * Moves one marker of a change to pos, the end node when atEnd is true and the start node
	 * otherwise: the node is removed, the text at its old spot is tidied by TextCleanup, and the
	 * node is inserted again at pos.
	 */
	private void splitAt(Section change, boolean atEnd, BoundaryPoint pos) {
		if (change != null && pos != null) {
			Node stopNode;
			if (atEnd) {
				stopNode = change.getEndNode();
			} else {
				stopNode = change.getStartNode();				
			}
			// pos is registered before the removal and text tidying edit the DOM and is taken out
			// just before it is used; bc is collapsed just before the marker, marking the spot it
			// leaves as the area TextCleanup works on.
			boundaryList.add(pos);
			BoundaryContainer bc = new BoundaryContainer();
			bc.setStartBefore(stopNode);
			bc.setEndBefore(stopNode);
			boundaryList.add(bc);
			// delete stop node
			initChildDeletion();
			// Marker moves ignore read-only state regardless of this operation's own setting.
			childDeletion.setIgnoreReadOnly(true);
			childDeletion.setNode(stopNode);
			childDeletion.performEditOperation();
			// clean up text at the old position
			initTextCleanup();
			textCleanup.setRange(bc);
			textCleanup.performEditOperation();
			SystemToolkit.removeObject(boundaryList, pos);
			// re-insert stop node at the new position
			initNodeInsertion();
			nodeInsertion.setIgnoreReadOnly(true);
			nodeInsertion.setPosition(pos);
			nodeInsertion.setNode(stopNode);
			nodeInsertion.performEditOperation();
		}
	}

	// ===== change utilities ==================================================

	private void setChangeProperty(Section change) {
		if (change != null) {
			// The date attribute is written on the start or end marker according to the config's
			// property location; any other location leaves the change as it is.
			switch (changeConfig.getPropertyLocation()) {
			case ChangeConfig.PROPERTY_LOCATION_START :
				Attr attr = changeConfig.getDateAttr(change.getStartNode());
				if (attr != null) {
					attr.setNodeValue(currentDateString());
				}
				break;
			case ChangeConfig.PROPERTY_LOCATION_END :
				attr = changeConfig.getDateAttr(change.getEndNode());
				if (attr != null) {
					attr.setNodeValue(currentDateString());
				}
				break;
			}
		}
	}

	// ===== recorder information helper methods ===============================

	private String currentAuthor() {
		if (recorder != null) {
			return recorder.getAuthor();
		} else {
			return null;
		}
	}

	private String currentInitials() {
		if (recorder != null) {
			return recorder.getInitials();
		} else {
			return null;
		}
	}

	/**
	 * Null when there is no recorder or it reports no date; otherwise the recorder's date in the
	 * format from createISO8601DateFormat.
	 */
	private String currentDateString() {
		if (recorder != null) {
			Date date = recorder.getDate();
			if (date != null) {
				initDateFormat();
				return dateFormat.format(date);
			}
		}
		return null;
	}

	// ===== change list utilities =============================================

	private Section firstChange(List changes) {
		// The first section in scan order, not necessarily the one that starts earliest.
		if (changes != null && !changes.isEmpty()) {
			return (Section) changes.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Picks the section ranked highest by END_NODE_COMPARATOR; because the comparison is strict, a
	 * tie keeps the earlier one in the list.
	 */
	private Section lastChange(List changes) {
		if (changes != null) {
			int size = changes.size();
			if (size > 0) {
				Section last = (Section) changes.get(0);
				for (int i=1; i<size; ++i) {
					Section current = (Section) changes.get(i);
					if (Section.END_NODE_COMPARATOR.compare(current, last) > 0) {
						last = current;
					}
				}
				return last;
			}
		}
		return null;
	}

	// ===== basic edit operation behavior =====================================

	private void beginEdit() {
	}

	/**
	 * Drops per-run references and empties the shared lists; sub-operations and the date format
	 * stay for reuse, and boundaryList is cleared rather than replaced because sub-operations hold
	 * it.
	 */
	private void reset() {
		editorKit = null;
		changeToolkit = null;
		changeList = null;
		changeConfig = null;
		recorder = null;
		if (boundaryList != null) {
			boundaryList.clear();
		}
		if (finalizations != null) {
			finalizations.clear();
		}
	}

	// ===== basic data structure initialization ===============================

	private void initBoundaryList() {
		// Adds this operation's own boundary container list, its single range and its range array
		// as entries, next to the positions added later during splits and marker moves.
		if (boundaryList == null) {
			boundaryList = new ArrayList<>();
		}
		List bcList = getBoundaryContainerList();
		if (bcList != null) {
			boundaryList.add(bcList);
		}
		if (range != null) {
			boundaryList.add(range);
		}
		if (rangeList != null) {
			boundaryList.add(rangeList);
		}
	}

	private void initFinalizations() {
		if (finalizations == null) {
			finalizations = new ArrayList<>();
		}	
	}

	private void initDateFormat() {
		if (dateFormat == null) {
			dateFormat = SystemToolkit.createISO8601DateFormat();
		}
	}

	private void initChangeSplit() {
		if (changeSplit == null) {
			// Built with the kit current at first use and bound to boundaryList once;
			// initBoundaryList has already created that list before any split runs.
			changeSplit = new ChangeSplit(editorKit);
			changeSplit.setBoundaryContainerList(boundaryList);
		}
	}

	private void initNodeInsertion() {
		if (nodeInsertion == null) {
			nodeInsertion = new NodeInsertion(editorKit);
			nodeInsertion.setBoundaryContainerList(boundaryList);
		}
	}

	private void initChildDeletion() {
		if (childDeletion == null) {
			childDeletion = new ChildDeletion(editorKit);
			childDeletion.setBoundaryContainerList(boundaryList);
		}
	}

	private void initTextCleanup() {
		if (textCleanup == null) {
			textCleanup = new TextCleanup(editorKit);
			textCleanup.setBoundaryContainerList(boundaryList);
		}
	}

	private void initChangeDeletion() {
		if (changeDeletion == null) {
			changeDeletion = new ChangeDeletion(editorKit);
			changeDeletion.setBoundaryContainerList(boundaryList);
			// Merged-away sections are deleted even in read-only areas.
			changeDeletion.setIgnoreReadOnly(true);
		}
	}

	private void initChangeFinalization() {
		if (changeFinalization == null) {
			changeFinalization = new ChangeFinalization(editorKit);
			changeFinalization.setBoundaryContainerList(boundaryList);
		}
	}

	// ===== section handlers ==================================================

	abstract static class BaseCollector implements SectionHandler {
		/**
		 * Scan context shared by both collectors: the config reads each section's recorded type
		 * and author, which are compared with the requested ones.
		 */
		protected final ChangeConfig changeConfig;
		protected final String type;
		protected final String author;
		/**
		 * Created by the first addResult, so getChanges returns null when nothing matched.
		 */
		private ArrayList changes;

		/**
		 * @param changeConfig
		 * @param type
		 * @param author
		 */
		public BaseCollector(ChangeConfig changeConfig, String type, String author) {
			super();
			this.changeConfig = changeConfig;
			this.type = type;
			this.author = author;
		}

		protected void addResult(Object result) {
			if (changes == null) {
				changes = new ArrayList<>();
			}
			changes.add(result);
		}

		public ArrayList getChanges() {
			return changes;
		}
	}

	/**
	 * Picks the scanned changes that the new change overrides and whether each is accepted or
	 * rejected.
	 */
	static final class FinalizationCollector extends BaseCollector {

		/**
		 * @param changeConfig
		 * @param type
		 * @param author
		 */
		public FinalizationCollector(ChangeConfig changeConfig, String type, String author) {
			super(changeConfig, type, author);
		}

		// finalization modes: 1 and 2
		public boolean handleSection(Section change) {
			// Same author: an insertion over an own deletion, or a deletion over an own insertion,
			// is rejected. Other author: an insertion over an insertion or change is accepted and
			// over a deletion rejected; a deletion over a deletion is rejected; a change over a
			// change is accepted. Any other pairing is not collected, and false is returned for
			// every section.
			String recAuthor = changeConfig.getAuthor(change);
			String recType = changeConfig.getType(change);
			// judge depending on origin
			if (SystemToolkit.objectEquals(recAuthor, author)) {
				// same author
				if (type.equals("ro-edf-insertion")
					&& recType.equals("ro-edf-deletion"))
				{
					addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_REJECT));
				} else if (type.equals("ro-edf-deletion")
					&& recType.equals("ro-edf-insertion"))
				{
					addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_REJECT));
				}
			} else {
				// different author
				if (type.equals("ro-edf-insertion")) {
					if (recType.equals("ro-edf-insertion")
						|| recType.equals("ro-edf-change")
					) {
						addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_ACCEPT));
					} else if (recType.equals("ro-edf-deletion")) {
						addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_REJECT));
					}
				} else if (type.equals("ro-edf-deletion")
					&& recType.equals("ro-edf-deletion"))
				{
					addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_REJECT));
				} else if (type.equals("ro-edf-change")
					&& recType.equals("ro-edf-change"))
				{
					addResult(new Finalization(change, ChangeToolkit.FINALIZATION_TYPE_ACCEPT));
				}
			}
			return false;
		}
	}

	/**
	 * Collects changes of the same type and author.
	 */
	static final class SameChangeCollector extends BaseCollector {

		/**
		 * @param changeConfig
		 * @param type
		 * @param author
		 */
		public SameChangeCollector(ChangeConfig changeConfig, String type, String author) {
			super(changeConfig, type, author);
		}

		public boolean handleSection(Section change) {
			// A section is collected only when its recorded type and author both equal the
			// requested ones; false is returned for every section, as in FinalizationCollector.
			if (type.equals(changeConfig.getType(change))
				&& author.equals(changeConfig.getAuthor(change)))
			{
				addResult(change);
			}
			return false;
		}
	}
	
	/**
	 * Pairs a section with the mode it is finalized with, one of the ChangeToolkit finalization
	 * types chosen by FinalizationCollector.
	 */
	static final class Finalization {
		public final Section section;
		public final int mode;

		/**
		 * @param section
		 * @param mode
		 */
		public Finalization(Section section, int mode) {
			this.section = section;
			this.mode = mode;
		}
	}

}
