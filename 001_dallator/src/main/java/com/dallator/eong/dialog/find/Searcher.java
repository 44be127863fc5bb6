/*
 * Declares the search operations a find dialog runs on a text: forward and backward plain search
 * with case and whole-word options, collection of plain and regex matches, regex lookup after or
 * before an index, and bulk replacement.
 */
package com.dallator.eong.dialog.find;

import com.dallator.util.text.TextRange;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Searcher
{
	void replaceAll(Map replacements, String textToFind);
		
	List findAllMatches(String textToFind);

	void collectMatches(String textToFind, boolean matchCase, boolean wholeWords, Collection matches);

	void collectRegexMatches(String regex, Collection matches);

	TextRange findRegex(String regex, int fromIndex);

	TextRange findRegexBefore(String regex, int toIndex);

	int findForward(String textToFind, int fromOffset, boolean matchCase, boolean wholeWord);

	int findBackward(String textToFind, int fromOffset, boolean matchCase, boolean wholeWord);

}
