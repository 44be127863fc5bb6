package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.selection.RangeList;

import org.w3c.dom.ranges.Range;

/**
 * The ranges of a caret's selection as the range list its selection style range paints. A null
 * selection is an empty list.
 */
final class SelectionModel implements RangeList {
    private final Range[] ranges;

    SelectionModel(Range[] ranges) {
        this.ranges = ranges;
    }

    public int getSize() {
        return ranges != null ? ranges.length : 0;
    }

    public Range getRange(int index) {
        return ranges[index];
    }
}
