/*
 * Keeps the document regions still waiting for a spell check as a list of DOM ranges on top of
 * RangeMergingList. Ranges come in through setUnchecked, clipped to the span around the editor's
 * document root, and go out through setChecked once a word has been checked. getNextCheckRange
 * hands out the head range. When that same head comes back unchanged on the next call, its start
 * is pushed one boundary point forward, so the caller does not check the same place again and
 * again.
 */
package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeMergingList;
import com.dallator.util.dom.RangeToolkit;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

class SpellCheckRangeList extends RangeMergingList{

    private SpellChecker spellChecker;
    /**
     * Cached span from the start of the document root to just after the root in its parent; kept
     * up to date by getAllowedCheckRange, and null while there is no root.
     */
    private BoundaryContainer allowedContainer = null;
    /**
     * Clone of the range handed out last, which advanceCurrentRange compares against the new head.
     */
    private Range lastCheckRange = null;

    public SpellCheckRangeList(SpellChecker spellChecker){
        super();
        this.spellChecker = spellChecker;
    }

    void setUnchecked(Range range){
        // The range comes back unchanged when there is no allowed span, and null when
        // compareRanges gives a code no case handles; a null result is still passed to add.
        super.add(clipToAllowedRange(range));
    }

    void setChecked(BoundaryContainer checked){
    	// Only a container with both ends set reaches the inherited cut; null input is ignored.
    	if (checked!=null&&checked.getStartContainer()!=null&&checked.getEndContainer()!=null){
    		cut(checked);
        }
    }

    Range getNextCheckRange(){
    	if (!isEmpty()){
    		Range r = advanceCurrentRange(peekNextRange());
			if (r!=null) lastCheckRange = r.cloneRange();
			else lastCheckRange = null;
			return r;
        }
        return null;
    }

	public Range getAllowedCheckRange(){
		Node n = spellChecker.getEditorKit().getDocumentRoot();
		if (n!=null){
			if (allowedContainer==null){
				Node parentNode = n.getParentNode();
				if (parentNode!=null){
					// The end is the parent at the root's index plus one: with the root as child 2
					// of its parent, the end offset is 3, just after the root.
					allowedContainer = new BoundaryContainer(n, 0, n.getParentNode(), DOMToolkit.indexOf(n)+1);
                }
            }else{
				if (allowedContainer.getStartContainer()!=n){
					allowedContainer.setStartContainer(n);
					allowedContainer.setEndOffset(DOMToolkit.indexOf(n)+1);
                }
				Node parentNode = n.getParentNode();
				if (allowedContainer.getEndContainer()!=parentNode){
					allowedContainer.setEndContainer(parentNode);
					allowedContainer.setEndOffset(DOMToolkit.indexOf(n)+1);
                }
            }
        }else allowedContainer = null;
		return allowedContainer;
    }

    private Range peekNextRange(){
		Range r = get(0);
		// Null heads are removed, and after each removal a collapsed new head is dropped too; a
		// non-null head on entry is returned as it is, even if collapsed.
		while (r==null&&!isEmpty() ){
			remove(0);
			if (!isEmpty()){
				r = get(0);
				if (r!=null && r.getCollapsed()){
					remove(0);
					r = null;
                }
            }
        }
        return r;
    }

	private Range advanceCurrentRange(Range r){
		// An equal head means the check in between did not cut it away, so it is moved on by one
		// point and put back at the front, unless nothing is left of it.
		if (r!=null&&lastCheckRange!=null&&r.equals(lastCheckRange)){
			remove(0);
			r = advanceStartToNextBoundary(r);
			if (r!=null) add(0, r);
        }
		return r;
    }

	private Range clipToAllowedRange(Range checkRange){
		return getContainedRange(checkRange, getAllowedCheckRange());
    }

	protected Range getContainedRange(Range contained, Range container){
		if (container!=null&&contained!=null){
			// The result codes of compareRanges are taken as they stand: equal ranges (0), 1
			// and 2 keep the range, 3 returns a copy of the container, and 4 and 5 keep one end of
			// each range.
			switch(RangeToolkit.compareRanges(container, contained)){
				case RangeToolkit.EQUAL :
					// The whole range is kept if the ranges are equal
					return contained;
				case RangeToolkit.INSIDE :
				case RangeToolkit.INSIDE_AT_BOUNDARY :
					return contained;
				case RangeToolkit.CONTAINS :
					return new BoundaryContainer(container);
				case RangeToolkit.OVERLAPS_START :
					return new BoundaryContainer(container.getStartContainer(), container.getStartOffset(), contained.getEndContainer(), contained.getEndOffset());
				case RangeToolkit.OVERLAPS_END :
					return new BoundaryContainer(contained.getStartContainer(), contained.getStartOffset(), container.getEndContainer(), container.getEndOffset());
            }
        }else
        if (container==null&&contained!=null) return contained;
        // Also reached when compareRanges returns a code none of the cases above handles.
        return null;
    }

	private Range advanceStartToNextBoundary(Range r){
		BoundaryPoint next = new BoundaryPoint(r.getStartContainer(), r.getStartOffset()).getNext();
		// The new start must lie strictly before the end; for a range from offset 3 to 4 in one
		// text node whose next point is offset 4, null is returned and the range is dropped.
		if (next!=null&&BoundaryPoint.compareBoundaryPoints(next.getContainer(), next.getOffset(), r.getEndContainer(), r.getEndOffset())==-1){
			r.setStart(next.getContainer(), next.getOffset());
			return r;
        }else{
        	return null;
        }
    }

	/**
	 * Debug dump of each entry: offsets, container hash codes and at most 30 characters of each
	 * container's text, with NULL for null entries.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("============================================\n");
		buffer.append("	unchecked Ranges: "+size()+"\n");
		buffer.append("============================================\n");
		for (Iterator iter = iterator(); iter.hasNext();) {
			Range element = (Range) iter.next();
			if (element!=null){
				buffer.append("	");
				buffer.append(element.getStartOffset());
				buffer.append(", ");
				buffer.append(" ["+element.getStartContainer().hashCode()+"]: ");
				buffer.append(element.getStartContainer());
				buffer.append(" - ");
				String str = DOMToolkit.getTextContent(element.getStartContainer());
				if (str.length()>30){
					buffer.append(str.substring(0, 30));
					buffer.append(" [...]");
                }else buffer.append(str);
				buffer.append("\n	");
				buffer.append(element.getEndOffset());
				buffer.append(", ");
				buffer.append(" ["+element.getEndContainer().hashCode()+"]: ");
				buffer.append(element.getEndContainer());
				buffer.append(" - ");
				str = DOMToolkit.getTextContent(element.getEndContainer());
				if (str.length()>30){
					buffer.append(str.substring(0, 30));
					buffer.append(" [...]");
                }else buffer.append(str);
				buffer.append("\n-------------------------------\n");
            }else{
				buffer.append("	");
				buffer.append("NULL");
				buffer.append("\n-------------------------------\n");
            }
        }
		buffer.append("============================================\n");
		return buffer.toString();
    }

}
