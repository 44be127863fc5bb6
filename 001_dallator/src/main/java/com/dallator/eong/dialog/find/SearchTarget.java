/*
 * Searchable text that can also turn a range into a selection and replace a range using a
 * replacement map.
 */
package com.dallator.eong.dialog.find;

import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.TextRange;

import java.util.Collection;
import java.util.Map;

public interface SearchTarget extends FindPanel.SearchableText
{
	Collection createSelection(int start, int length);

	void replaceRange(TextRange range, Map replacements);

}
