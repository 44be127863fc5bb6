/*
 * Rewrites table rows whose insert or delete markup is linked to other rows by rowspans, so that
 * such rows appear as a deleted old version followed by an inserted new one. process visits every
 * table, and processTable hands the rows of each thead, tfoot and tbody, or the table's own rows
 * when it has no tbody, to findSpanGroups. findSpanGroups measures the rows in order through
 * expandSpan and measureRow, keeps each row's largest rowspan in a shared list, and collects
 * ranges of rows that must change together. Only after the scan does fixRowspanRange rewrite each
 * range by cloning rows and setting rodiff:delete, rodiff:insert and rodiff:group.
 */
package com.dallator.edf.diffmodule.compare.tablediff;

import java.awt.Point;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.dallator.edf.diffmodule.compare.RodiffMarkup;

public class TableRowspanFixer implements DiffStage { 
    		
  	public void process (Document d, String propertyName) {
  		NodeList tables = d.getElementsByTagName("table");
  		int len = tables.getLength();
  		for (int i = 0; i < len; i++)
  			processTable((Element)tables.item(i));
  	}
  	
	/**
	 * Duplicates the rows of a rowspan group: the copies are marked as
	 * deleted, the original rows as inserted.
	 */
	private static void fixRowspanRange(Point rng, NodeList rows) {
		
		List addRows = new ArrayList();    		// will be added
		List rowsToMark = new ArrayList();      // will get markup
		
		// Clone the spanned rows that are not inserted; rows already marked
		// as deleted are removed and only kept as copies
		Node insertBeforeHere = rows.item(rng.x);
		Node parentNode = insertBeforeHere.getParentNode();
		for (int i = rng.x; i <= rng.y; i++) {
			Element row = (Element)rows.item(i);
			
			rowsToMark.add(row);
			
			// Inserted rows are neither cloned nor removed and only get markup. Deleted rows leave
			// the DOM and the marked set and survive only as their clone, so they appear once, as
			// a deleted copy.
			if (!row.hasAttribute("rodiff:insert")) {
				if (row.hasAttribute("rodiff:delete")) {
					// move the insertion point to the next row element
					if (row == insertBeforeHere) {
						for (insertBeforeHere = row.getNextSibling();
						  null != insertBeforeHere && !(insertBeforeHere instanceof Element);
						  insertBeforeHere = insertBeforeHere.getNextSibling()) {}
					}
					row.getParentNode().removeChild(row);
					rowsToMark.remove(row);
				}
				addRows.add(row.cloneNode(true));
			}
		}
		
		// Paste the cloned rows & mark them as deleted
		Iterator it = addRows.iterator();
		while (it.hasNext())
			parentNode.insertBefore((Node)it.next(), insertBeforeHere);
		// The clones pass through RodiffMarkup.resolveElementMarkup before their new markup is set
		// below.
		markChangedRows(addRows);
		long idx = computeGroupIndex(rowsToMark);
		// Mark the new rows as deleted
		String delIdx = String.valueOf(idx);
		for (it = addRows.iterator(); it.hasNext(); ) {
			Element row = (Element)it.next();
			row.setAttribute("rodiff:delete", "true");
			if (null != "rodiff:group")
				row.setAttribute("rodiff:group", delIdx);
			else
				row.setAttribute("rodiff:index", delIdx);
		}
		
		// Mark the old rows as inserted
		delIdx = String.valueOf(idx + 1);
		for (it = rowsToMark.iterator(); it.hasNext(); ) {
			Element row = (Element)it.next();
			row.setAttribute("rodiff:insert", "true");
			if (null != "rodiff:group") 
				row.setAttribute("rodiff:group", delIdx);
			else
				row.setAttribute("rodiff:index", delIdx);
		}
		
	}
  	
  	/**
  	 * Records the largest rowspan among the row's cells and tells whether
  	 * the row or one of its cells carries insert or delete markup.
  	 */
  	private static boolean measureRow(Element row, List/*out*/spans, int rowIdx) {
  		NodeList children = row.getChildNodes();
  		int len = children.getLength();
  		// A row with no rowspan counts as spanning one row.
  		int maxSpan = 1;
  		boolean containsChanges = row.hasAttribute("rodiff:insert") || row.hasAttribute("rodiff:delete");
  		for (int i = 0; i < len; i++) {
  			Node child = children.item(i);
  			if (!(child instanceof Element))
  				continue;
  			Element cell = (Element)child;
  			String attr = null;
  			// A rowspan found only in the recorded old attributes still counts, so a span removed
  			// by the change keeps linking the rows.
  			if (RodiffMarkup.hasSpecifiedAttribute(cell, "rowspan"))
  				attr = cell.getAttribute("rowspan");
  			else {
  				String oldAttrSet;
  				if (cell.hasAttribute("rodiff:old-attributes") 
  				  	&& 0 <= (oldAttrSet = cell.getAttribute("rodiff:old-attributes")).indexOf("rowspan")) {
  					Map tmpMap = new HashMap();
  					RodiffMarkup.parseAttributes(oldAttrSet, tmpMap, true);
  					attr = (String)tmpMap.get("rowspan");
  				}
  			}
  			if (null!= attr && 0 < attr.trim().length())
  				maxSpan = Math.max(maxSpan, Integer.parseInt(attr.trim()));
  			
  			if (!containsChanges)
  				containsChanges = cell.hasAttribute("rodiff:insert") || cell.hasAttribute("rodiff:delete");
  		}
  		// Inserting at rowIdx keeps list position equal to row index; callers measure rows in
  		// order, so rowIdx equals the current list size.
  		spans.add(rowIdx, new Integer(maxSpan));
  		
  		return containsChanges;
  	}
  	
	private static int findRangeEnd(int x, List ranges) {
		int rngEnd = -1;
		for (Iterator it = ranges.iterator(); it.hasNext(); ) {
			Point rng = (Point)it.next();
			if (rng.x > x)
				break;
				else if (rng.x <= x && rng.y >= x)
					return -1;
					else
						rngEnd = rng.y;
		}
		return rngEnd;
	}
	
	private static void findSpanGroups(NodeList rows) {
		
		int cnt = rows.getLength();
		Point rng = null;
		
		List ranges = new ArrayList();
		List atomicRows_1 = new ArrayList();
		List atomicRows_2 = new ArrayList();

		// Receives one entry per measured row in row order; expandSpan reads earlier entries and
		// appends later ones.
		ArrayList spans = new ArrayList(rows.getLength());
		for (int i = 0; i < cnt; i++) {
			Element row = (Element)rows.item(i);
			// After a range, i jumps to the range end, so the next row measured here is the first
			// one after it, which matches the list size.
			Point newRng = expandSpan(row, rows, spans, i);
			// A changed range right after the previous one is merged into it by moving the
			// previous range's end; that range is already in ranges.
			if (null != rng && null != newRng)
				i = rng.y = newRng.y;
			else if (null != newRng && (newRng.x != newRng.y
			  || !row.hasAttribute("rodiff:delete") && !row.hasAttribute("rodiff:insert"))) {
				rng = newRng;
  				if (null == newRng) {
  					if (row.hasAttribute("rodiff:delete"))
  						atomicRows_1.add(new Integer(i));
  					else if (row.hasAttribute("rodiff:insert"))
  						atomicRows_2.add(new Integer(i));
  					continue;
  				}
				i = newRng.y;
				ranges.add(newRng);
			}
			else {
				// A row without changes, or a single row marked as a whole, ends any pending
				// merge.
				rng = null;
			}
		}
		
  		// Ranges are rewritten only after the scan, so the measuring always sees the table before
  		// any cloning or removal.
  		if (ranges.size() > 0) {
  			for (Iterator it = ranges.iterator(); it.hasNext(); ) {
  				Point p = (Point)it.next();
				fixRowspanRange(p, rows);
		  	}
		}	
	}
  	
    /**
     * Handles the row groups of a table: each thead, tfoot and tbody, or
     * the rows directly in the table if it has no tbody.
     */
	private static void processTable(Element table) {
		NodeList children;
		int cnt;
		
		// Only child elements are taken, so nested tables are left to their own processTable
		// call.
		if (0 < (cnt = (children = childElements(table, "thead")).getLength())) {
			for (int i = 0; i < cnt; i++)
				findSpanGroups((NodeList)childElements((Element)children.item(i), "tr"));
		}
		
		if (0 < (cnt = (children = childElements(table, "tfoot")).getLength())) {
			for (int i = 0; i < cnt; i++)
				findSpanGroups((NodeList)childElements((Element)children.item(i), "tr"));
		}
		
		if (0 < (cnt = (children = childElements(table, "tbody")).getLength())) {
			for (int i = 0; i < cnt; i++)
				findSpanGroups((NodeList)childElements((Element)children.item(i), "tr"));
		}
		else
			findSpanGroups((NodeList)childElements(table, "tr"));
	}
	
	/**
	 * Collects the child elements of parent with the given tag name.
	 */
	private static LazyNodeList childElements(Element parent, String tagName) {
		LazyNodeList list = new LazyNodeList();
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling())
			if (n instanceof Element && tagName.equalsIgnoreCase(n.getNodeName()))
				list.add(n);
		return list;
	}
	
	/**
	 * A NodeList whose length is fixed when built and whose items are fetched from the live source
	 * on first request and then cached. Rows fetched before fixRowspanRange inserts and removes
	 * rows keep their positions, while rows fetched later come from the live list as it is at that
	 * time.
	 */
	private static class LazyNodeList extends ArrayList implements NodeList {
		int length = -1;
		NodeList src = null;
		LazyNodeList() {}
		LazyNodeList(NodeList src) {
			length = src.getLength();
			this.src = src;
		}
		public int getLength() {
			return null == src ? size() : length;
		}
		/**
		 * Requesting position i fetches every missing position up to i in order, so the cache
		 * never has gaps.
		 */
		public Node item(int i) {
			if (i >= size()) {
				Node n = null;
				for (int key = size(); key <= i; key++) {
					n = src.item(key);
					add(n);					
				}
				return n;
			}
			return (Node)get(i);
		}
	};
	
	
  	/**
  	 * Measures the given row and, if it carries changes, returns the range
  	 * of rows linked to it by rowspans; otherwise null. The spans of the
  	 * measured rows are recorded in rsfCollection.
  	 */
  	private static Point expandSpan(Element row, NodeList rows, List rsfCollection, int r) {
  		
  		Point rng = null;
  		// Unchanged rows return null, but their span is still recorded for later rows.
  		if (measureRow(row, rsfCollection, r)) {
  			rng = new Point();
  			rng.x = rng.y = r;
  			// widen the range by earlier rows whose spans reach into it
  			
  			for(int i = r; 0 < i--; ) {
  				int rsfEnd = i + ((Integer)rsfCollection.get(i)).intValue()-1;
  				if (rsfEnd >= rng.x) { 		// previous row spans into the current or behind our range's end
  					rng.x = Math.min(rng.x, i);
  					rng.y = Math.max(rng.y, rsfEnd);
  				}
  			}
  			
  			// extend the range by the spans of the rows it covers,
  			// measuring rows that have not been measured yet
  			int cnt = rows.getLength();
  			int i = r;
  			// Rows inside the range are measured if needed, and their spans can push the end
  			// further, until no covered row reaches past it or the rows run out. For example, row
  			// 4 with rowspan 2 turns the range 2 to 4 into 2 to 5.
  			for (; i < cnt && i <= rng.y; i++) {
  				if (i >= rsfCollection.size() || null == rsfCollection.get(i))
	  				measureRow((Element)rows.item(i), rsfCollection, i);
  				int cellAttrValue = i + ((Integer)rsfCollection.get(i)).intValue()-1;
  				rng.y = Math.max(rng.y, cellAttrValue);
  			}
  			rng.y = Math.min(rng.y, cnt - 1);
  		}
  		return rng;
  	}
  	
  	/**
  	 * Applies RodiffMarkup.resolveElementMarkup to each element, with false and no index pair.
  	 */
  	private static void markChangedRows(List rows) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i) instanceof Element)
				RodiffMarkup.resolveElementMarkup((Element)rows.get(i), false, null);
  	}
  	
  	/**
  	 * Runs RodiffMarkup.resolveElementMarkup with an index pair on each element and returns the
  	 * pair's first slot. That slot starts at -1, and -1 is returned if no call sets it.
  	 */
  	private static long computeGroupIndex(List rows) {
  		long[] indexPair = new long[] { -1, -1 };
  		for (int i = 0; i < rows.size(); i++)
  			if (rows.get(i) instanceof Element)
	  			RodiffMarkup.resolveElementMarkup((Element)rows.get(i), true, indexPair);
  		return indexPair[0];
  	}
  	
    /**
     * Adjusts the rowspans of cells in earlier rows that reach the given row.
     *
     * @param rows a list of row elements.
     * @param pivotRow the row the spans are adjusted for; the rows from
     *  pivotRow-1 down to firstRow+1 are examined.
     * @param firstRow exclusive lower bound of the examined rows
     * @param rowSpans the largest rowspan of each row
     * @param delete true to strip the rowspan information from the recorded
     *  attributes of all spanning cells instead of enlarging their spans
     */
    private static void adjustRowspans(
        NodeList rows
        , int pivotRow
        , int firstRow
        , List rowSpans
        , boolean delete) {
            
        int seeker = pivotRow;
        
        boolean filter = false;
        Node cellNodeHelper;
        Element cellElement;
        int expiration;
        String rowspanValue;
        int rowspanPos;
        
        while (firstRow < --seeker) {
            
            expiration = seeker + ((Integer)rowSpans.get(seeker)).intValue() - 1;
            if (expiration >= pivotRow - 1) {
                // modify cells spanning into the new row 
                for (cellNodeHelper = rows.item(seeker).getFirstChild();
                  null!=cellNodeHelper;
                  cellNodeHelper = cellNodeHelper.getNextSibling()) {

                    if ((cellNodeHelper instanceof Element) 
                        && RodiffMarkup.hasSpecifiedAttribute((cellElement = (Element) cellNodeHelper), "rowspan")) {
                        filter = false;
                        // get the current number from the attribute; add new value
                        if (!delete) {
                            int rsfAttrValue = Integer.parseInt(cellElement.getAttribute("rowspan"));
                            rowspanPos = seeker + rsfAttrValue - 1; 
                            if (rowspanPos >= pivotRow) {
                                rsfAttrValue++;
                                cellElement.setAttribute("rowspan", String.valueOf(rsfAttrValue));
                                filter = true;
                            }
                            else if (rowspanPos == pivotRow - 1) {
                                // check if the cell gets "revived".
                                String oldCellAttributes;
                                if (cellElement.hasAttribute("rodiff:old-attributes")
                                 && 0 <= (oldCellAttributes = cellElement.getAttribute("rodiff:old-attributes")).indexOf("rowspan")) {
                                    Map tmpMap = new HashMap();
                                    RodiffMarkup.parseAttributes(oldCellAttributes, tmpMap, true);
                                    rowspanValue = (String) tmpMap.get("rowspan");
                                    
                                    if (null!= rowspanValue
                                        && seeker + Integer.parseInt(rowspanValue) - 1 >= pivotRow) {
                                        rsfAttrValue++;
                                        cellElement.setAttribute("rowspan", String.valueOf(rsfAttrValue));
                                        filter = true;
                                    }
                                }
                            }
                            // else leave this cell out
                        }
                        if (filter || delete) {

                            // strip rowspan from the recorded old and new attributes
                            StringWriter stringWriter = new StringWriter();

                            if (cellElement.hasAttribute("rodiff:old-attributes")) {
                                rowspanValue = cellElement.getAttribute("rodiff:old-attributes");
                                if (0 < rowspanValue.length()) {
                                    RodiffMarkup.writeAttributesExcept(rowspanValue, "rowspan", stringWriter);
                                    cellElement.setAttribute("rodiff:old-attributes", stringWriter.toString());
                                }
                            }
                            
                            if (cellElement.hasAttribute("rodiff:new-attributes")) {
                                stringWriter = new StringWriter();
                                rowspanValue = cellElement.getAttribute("rodiff:new-attributes");
                                if (0 < rowspanValue.length()) {
                                    RodiffMarkup.writeAttributesExcept(rowspanValue, "rowspan", stringWriter);
                                    cellElement.setAttribute("rodiff:new-attributes", stringWriter.toString());
                                }
                            }
                        }
                    }
                }
            } // ENDIF: expiration test
        }

    }

}
