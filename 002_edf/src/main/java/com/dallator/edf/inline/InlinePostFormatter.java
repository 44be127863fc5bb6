/*
 * Keeps an ordered list of distinct format lists tied to one inline toolkit. The list is created
 * on the first add, and until then every reader treats it as empty. Callers add and remove lists,
 * read them by index, and can ask whether any held list has at least one format.
 */
package com.dallator.edf.inline;

import com.dallator.edf.format.FormatList;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

/**
 * Holds the format lists of an inline toolkit.
 */
public final class InlinePostFormatter {

	private final InlineToolkit inlineToolkit;


	/**
	 * Stays null until the first non-null add, so the count is 0 and every index lookup returns
	 * null before then.
	 */
	private ArrayList<FormatList> formatLists;


	InlinePostFormatter(InlineToolkit inlineToolkit) {
		super();
		this.inlineToolkit = inlineToolkit;
	}


	public InlineToolkit getInlineToolkit() {
		return inlineToolkit;
	}

	public void addFormatList(FormatList formatList) {
		if (formatList != null) {
			if (formatLists == null) {
				formatLists = new ArrayList<FormatList>();
			}
			// Null arguments are skipped silently; adding a list that equals one already held
			// throws instead of storing a duplicate.
			if (formatLists.contains(formatList)) {
				throw new IllegalArgumentException("format list is already added");
			}
			formatLists.add(formatList);
		}
	}

	public void removeFormatList(FormatList formatList) {
		if (formatLists != null) {
			SystemToolkit.removeObject(formatLists, formatList);
		}
	}

	public int getFormatListCount() {
		if (formatLists != null) {
			return formatLists.size();
		} else {
			return 0;
		}
	}

	public FormatList getFormatList(int index) {
		if (formatLists != null && index >= 0 && index < formatLists.size()) {
			return formatLists.get(index);
		} else {
			return null;
		}
	}


	/**
	 * Stops at the first list with formats; lists holding 0 and then 2 formats return true on the
	 * second, and no lists at all return false.
	 */
	public boolean hasAnyFormatListContent() {
		if (formatLists != null) {
			int count = formatLists.size();
			for (int i = 0; i < count; i++) {
				if (formatLists.get(i).getFormatCount() > 0) {
					return true;
				}
			}
		}
		return false;
	}

}
