/*
 * A list of document ranges, such as the sections of a change list or the selection.
 */
package com.dallator.xml.core.view.css.selection;

import org.w3c.dom.ranges.Range;

public interface RangeList {

  int getSize();

  Range getRange(int index);
}
