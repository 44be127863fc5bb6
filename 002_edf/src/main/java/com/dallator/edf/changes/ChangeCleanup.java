/*
 * Cleans up tracked changes as a single edit operation. It gathers changes from one source,
 * removes those with no content, then merges changes of equal author and type whose ranges
 * intersect. The source is a range, an array of ranges or an explicit change list; each setter
 * clears the other two, so only the last one set is used. Reusable ChangeDeletion and ChangeMerge
 * sub-operations do the actual deleting and merging, and both share this object's boundary
 * container list. The editor kit and change toolkit fields hold values only while
 * performEditOperation runs, and endOperation clears them.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * A class for cleaning up changes.
 * It will delete all changes with no content or merge changes that overlap and 
 * have the same author and type.
 * It will use {@link ChangeMerge} and {@link ChangeDeletion}
 * to make the operations undoable.
 * 
 */
public class ChangeCleanup extends EditOperation
{
    private Range range;
    private Range[] rangeList;
    /**
     * A list set here is used directly, so the cleanup removes elements from it and reorders it in
     * place.
     */
    private List changeList;
    private XMLEditorKit editorKit;

    private ChangeToolkit changeToolkit;
    private ChangeDeletion changeDeletion;
    private ChangeMerge changeMerge;

    /**
     * The same list object is handed to both sub-operations, so it is cleared and refilled rather
     * than replaced.
     */
    private ArrayList boundaryContainerList;

    public ChangeCleanup()
    {
        this(null);
    }

    public ChangeCleanup(XMLEditorKit editorKit)
    {
        super(editorKit, "Change Cleanup");
    }

    public void setRange(Range range)
    {
        this.range = range;
        rangeList = null;
        changeList = null;
    }

    public Range getRange()
    {
        return range;
    }

    public void setRangeList(Range[] rangeList)
    {
        this.rangeList = rangeList;
        range = null;
        changeList = null;
    }

    public Range[] getRangeList()
    {
        return rangeList;
    }

    public void setChangeList(List changeList)
    {
        this.changeList = changeList;
        range = null;
        rangeList = null;
    }

    public List getChangeList()
    {
        return changeList;
    }

    @Override
    public void setEditorKit(XMLEditorKit editorKit)
    {
        super.setEditorKit(editorKit);

        // Forwards the kit to any sub-operation already created, so it does not keep working with
        // the previous kit.
        if (changeDeletion != null)
        {
            changeDeletion.setEditorKit(editorKit);
        }

        if (changeMerge != null)
        {
            changeMerge.setEditorKit(editorKit);
        }
    }

    @Override
    public void performEditOperation()
    {
        beginOperation();

        try
        {
            // Cached in fields for the helpers below, including ensureChangeDeletion and
            // ensureChangeMerge, which build their sub-operations with this kit.
            editorKit = getEditorKit();
            changeToolkit = getChangeToolkit();

            if (editorKit != null)
            {
                // A null result, for example when no source was set, skips the cleanup entirely.
                List list = collectChanges();

                if (list != null)
                {
                    // Filled before any sub-operation runs, since both receive this list when
                    // first created.
                    initBoundaryContainers();
                    // Empty changes are removed first, so they take no part in the overlap merge.
                    deleteEmptyChanges(list);
                    mergeOverlappingChanges(list);
                }
            }
        }
        finally
        {
            // Runs even when a step throws, so the kit and toolkit are never kept past this call.
            endOperation();
        }
    }

    private List collectChanges()
    {
        if (range != null)
        {
            return (ArrayList)changeToolkit.getChangeCollector().collect(changeToolkit.getNormalizedRange(range));
        }
        else if (rangeList != null)
        {
            return (ArrayList)changeToolkit.getChangeCollector().collect(changeToolkit.getNormalizedRanges(rangeList));
        }
        else if (changeList != null)
        {
            return changeList;
        }

        return null;
    }

    private void deleteEmptyChanges(List changeList)
    {
        // Walks backwards, so removing index i does not shift the entries still to be visited.
        for (int i = changeList.size() - 1; (i >= 0); i--)
        {
            Section change = (Section)changeList.get(i);
            if (changeToolkit.isEmpty(change))
            {
                // Removed from the list before the deletion, so the merge step never sees this
                // change.
                changeList.remove(i);
                ensureChangeDeletion();
                changeDeletion.setChange(change);
                changeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
                changeDeletion.performEditOperation();
            }
        }
    }

    private void mergeOverlappingChanges(List changeList)
    {
        int size = changeList.size();
        int start;

        if (size > 0)
        {
            ChangeConfig changeConfig = (ChangeConfig)changeToolkit.getChangeList().getSectionConfig();
            Comparator comparator = changeConfig.createAuthorTypeComparator();
            // Sorting places changes with equal author and type next to each other, so each group
            // is a contiguous run.
            Collections.sort(changeList, comparator);

            // Groups are processed from the end. Merges remove entries only inside the current
            // group, at or after start, so the entries before start keep their indices and start -
            // 1 is the last index of the previous group. For example, with sorted keys A, A, B,
            // the pass at i = 2 is a single group, then i = 1 finds start 0 and merges the A pair.
            for (int i = size - 1; (i >= 0); i = start - 1)
            {
                start = findGroupStart(changeList, i, comparator);
                mergeGroup(changeList, start, i, changeConfig);
            }
        }
    }

    private int findGroupStart(List changeList, int index, Comparator comparator)
    {
        // Returns index itself when the element has no equal neighbor to its left.
        if (index > 0)
        {
            Object current = changeList.get(index);

            if (comparator.compare(changeList.get(index - 1), current) == 0)
            {
                index--;

                while ((index > 0) && (comparator.compare(changeList.get(index - 1), current) == 0))
                {
                    index--;
                }
            }
        }

        return index;
    }

    private void mergeGroup(List changeList, int start, int end, ChangeConfig changeConfig)
    {
        // Each right-hand change is compared with every earlier one in its group. Because
        // remove(j) with j < i shifts right down one place, i is decremented so it keeps pointing
        // at right.
        for (int i = end; (i > start); i--)
        {
            Section right = (Section)changeList.get(i);

            for (int j = i - 1; (j >= start); j--)
            {
                Section left = (Section)changeList.get(j);
                if (canMerge(right, left, changeConfig))
                {
                    // The left change leaves the list, and right stays in it for the remaining
                    // comparisons.
                    changeList.remove(j);
                    i--;

                    ensureChangeMerge();
                    changeMerge.setFirstChange(left);
                    changeMerge.setSecondChange(right);
                    changeMerge.setIgnoreReadOnly(getIgnoreReadOnly());
                    changeMerge.performEditOperation();
                }
            }
        }
    }

    private boolean canMerge(Section c1, Section c2, ChangeConfig changeConfig)
    {
        // Author and type must match before the range comparison runs.
        if (SystemToolkit.objectEquals(changeConfig.getAuthor(c1), changeConfig.getAuthor(c2)) && SystemToolkit.objectEquals(changeConfig.getType(c1), changeConfig.getType(c2)))
        {
            // Each side gets its own new BoundaryContainer, and both ranges are normalized through
            // the toolkit before the intersection test.
            return RangeToolkit.intersects(changeToolkit.getNormalizedRange(c1.getRange(new BoundaryContainer(), false, false)), changeToolkit.getNormalizedRange(c2.getRange(new BoundaryContainer(), false, false)));
        }

        return false;
    }

    private void beginOperation()
    { }

    private void endOperation()
    {
        // Clears the list instead of dropping it, because the sub-operations keep a reference to
        // it.
        editorKit = null;
        changeToolkit = null;

        if (boundaryContainerList != null)
        {
            boundaryContainerList.clear();
        }
    }

    private void initBoundaryContainers()
    {
        if (boundaryContainerList == null)
        {
            boundaryContainerList = new ArrayList();
        }
        else
        {
            boundaryContainerList.clear();
        }

        // The inherited container list, the range and the range array are each added as one
        // element; none is flattened.
        List preboundList = getBoundaryContainerList();
        if (preboundList != null)
        {
            boundaryContainerList.add(preboundList);
        }

        if (range != null)
        {
            boundaryContainerList.add(range);
        }

        if (rangeList != null)
        {
            boundaryContainerList.add(rangeList);
        }
    }

    private void ensureChangeDeletion()
    {
        if (changeDeletion == null)
        {
            // Created lazily with the running operation's kit, then reused for every later
            // deletion.
            changeDeletion = new ChangeDeletion(editorKit);
            changeDeletion.setBoundaryContainerList(boundaryContainerList);
        }
    }

    private void ensureChangeMerge()
    {
        if (changeMerge == null)
        {
            changeMerge = new ChangeMerge(editorKit);
            changeMerge.setBoundaryContainerList(boundaryContainerList);
        }
    }
}
