/*
 * Finds plain-text and regular-expression matches in a SearchTarget and turns them into selections
 * or replacements. setTarget must be called first, and every search method checks for a target
 * through ensureTarget. Plain searches go through findForward and findBackward, which delegate to
 * TextSearch and then apply isWordBoundary in whole-word mode. collectMatches loops over
 * findForward to gather non-overlapping ranges, which findAllMatches and replaceAll use. The regex
 * methods compile their pattern in multiline mode on every call.
 */
package com.dallator.eong.dialog.find;

import com.dallator.util.TextSearch;
import com.dallator.util.swing.FindPanel;
import com.dallator.util.text.TextRange;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain text and regular expression search on a {@link SearchTarget}.
 */
public class TextSearcher implements Searcher
{
	/**
	 * Shared by every method; it is null until setTarget is called, and until then ensureTarget
	 * throws IllegalArgumentException.
	 */
	SearchTarget target = null;
	
	public void setTarget(SearchTarget target)
	{
		this.target = target;
	}
	
	private void ensureTarget()
	{
		if (null == target)
			throw new IllegalArgumentException("char sequence is not installed");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#replaceAll(java.util.Map, java.lang.String)
	 */
	public void replaceAll(Map replacements, String textToFind)
	{
		if (null == textToFind)
			throw new IllegalArgumentException("argument can't be null");

		ensureTarget();
		
		// Uses matchCase and wholeWords both false. All ranges are gathered before the first
		// replacement, so every range holds offsets into the text as it was before any replacing.
		List matches = new ArrayList();
		collectMatches(textToFind, false, false, matches);
		for (Iterator iter = matches.iterator(); iter.hasNext(); )
		{
			TextRange match = (TextRange)iter.next();
			target.replaceRange(match, replacements);
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#findAllMatches(java.lang.String)
	 */
	public List findAllMatches(String textToFind)
	{
		ensureTarget();
		
		// Uses the same search settings as replaceAll and turns each range into a selection
		// created by the target.
		List matches = new ArrayList();
		collectMatches(textToFind, false, false, matches);
		List selections = new ArrayList();
		for (Iterator iter = matches.iterator(); iter.hasNext(); )
		{
			TextRange match = (TextRange)iter.next();
			selections.add(target.createSelection(match.start, match.length));
		}
		return selections;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#collectMatches(java.lang.String, boolean, boolean, java.util.Collection)
	 */
	public void collectMatches(String textToFind, boolean matchCase, boolean wholeWords, Collection matches)
	{
		ensureTarget();
		
		if (null == textToFind)
			throw new IllegalArgumentException("argument can't be null");
		
		// A null collection returns silently after the other checks, without searching.
		if (null == matches)
			return;

		// An empty search text has no width to step over, so it yields no ranges.
		if (0 == textToFind.length())
			return;

		// Matches never overlap, because the next search starts at the end of the previous match;
		// "aa" in "aaaa" yields ranges at 0 and 2.
		for (int offset = 0; offset <= target.length(); )
		{
			int foundAt = findForward(textToFind, offset, matchCase, wholeWords);
			if (0 > foundAt)
				break;
			int width = textToFind.length();
			matches.add(new TextRange(foundAt, width));
			offset = foundAt + width;
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#findForward(java.lang.String, int, boolean, boolean)
	 */
	public int findForward(String textToFind, int fromOffset, boolean matchCase, boolean wholeWord)
	{
		ensureTarget();
		
		if (0 > fromOffset)
			fromOffset = 0;
		
		int foundAt = TextSearch.indexOf(target, fromOffset, textToFind, matchCase); 
		if (wholeWord)
		{
			// When a candidate fails the word-boundary test, the search resumes one position past
			// its start so that overlapping candidates are still tried; the loop ends when indexOf
			// returns a negative value.
			for (; 0 <= foundAt; )
			{
				if (isWordBoundary(textToFind, foundAt, target))
					break;
				foundAt = TextSearch.indexOf(target, ++foundAt, textToFind, matchCase);
			}
		}
		return foundAt;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#findBackward(java.lang.String, int, boolean, boolean)
	 */
	public int findBackward(String textToFind, int fromOffset, boolean matchCase, boolean wholeWord)
	{
		ensureTarget();
		
		// This is the last start at which the text still fits; for example, a target of length 10
		// and a search text of length 3 give 7.
		final int maxBackwardStart = target.length() - textToFind.length();
		if (fromOffset > maxBackwardStart)
			fromOffset = maxBackwardStart;
		
		int foundAt = TextSearch.lastIndexOf(target, fromOffset, textToFind, matchCase);
		if (wholeWord)
		{
			for (; 0 <= foundAt; )
			{
				if (isWordBoundary(textToFind, foundAt, target))
					break;
				// Mirrors the forward loop but steps back one position after each rejected
				// candidate.
				foundAt = TextSearch.lastIndexOf(target, --foundAt, textToFind, matchCase);
			}
		}
		return foundAt;
	}

	/**
	 * True when the range from at to at plus the length lies inside the text, is preceded by the
	 * text start, whitespace or a punctuation character, and is followed by the text end,
	 * whitespace or punctuation. For example, "cat" at 2 in "a cat." passes, while "cat" inside
	 * "concat" fails. The punctuation pattern is compiled at most once per call and reused for the
	 * second check.
	 */
	private boolean isWordBoundary(String textToFind, int at, FindPanel.SearchableText chars)
	{
		int foundLen = textToFind.length();
		int targetLen = chars.length();
		Pattern punctuations = null;
		return targetLen >= at+foundLen && 0 <= at
			&& (0 == at 
				|| Character.isWhitespace(chars.charAt(at-1))
				|| (punctuations = Pattern.compile("[\\p{Punct}]")).matcher(Character.toString(chars.charAt(at-1))).matches())
			&& (targetLen == at+foundLen 
				|| Character.isWhitespace(chars.charAt(at+foundLen))
				|| (null != punctuations || null != (punctuations = Pattern.compile("[\\p{Punct}]")))
					&& punctuations.matcher(Character.toString(chars.charAt(at+foundLen))).matches());
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#collectRegexMatches(java.lang.String, java.util.Collection)
	 */
	public void collectRegexMatches(String regex, Collection matches)
	{
		ensureTarget();
		
		if (null == regex)
			throw new IllegalArgumentException("argument can't be null");
		
		if (null == matches)
			return;

		// MULTILINE lets ^ and $ match at line boundaries; an invalid pattern throws
		// PatternSyntaxException to the caller here, unlike in findRegex.
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(target);
		
		while (matcher.find())
		{
			int from = matcher.start(); 
			matches.add(new TextRange(from, matcher.end()-from));
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#findRegex(java.lang.String, int)
	 */
	public TextRange findRegex(String regex, int fromIndex)
	{
		ensureTarget();
		
		// A null pattern or a negative index is rejected before any matching.
		if (null == regex || 0 > fromIndex)
			throw new IllegalArgumentException();
		
		// Any exception, including an invalid pattern or a fromIndex past the end of the text,
		// yields null, the same result as no match.
		try
		{
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(target);
			
			if (!matcher.find(fromIndex))
				return null;
			else
			{
				int from = matcher.start(); 
				return new TextRange(from,matcher.end() -from);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dallator.eong.dialog.find.Searcher#findRegexBefore(java.lang.String, int)
	 */
	public TextRange findRegexBefore(String regex, int toIndex)
	{
		ensureTarget();
		
		if (null == regex || 0 > toIndex)
			throw new IllegalArgumentException();

		// width holds the start and height the length of the last match
		Rectangle startToEnd = null;
		try
		{
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(target);
			
			// Scans from the start and overwrites the kept range with each later match, stopping
			// at the first match that starts after toIndex, so a match starting exactly at toIndex
			// still counts; "a" in "abab" with toIndex 2 gives start 2 and length 1.
			while (matcher.find())
			{
				int from = matcher.start(); 
				if (from > toIndex)
					break;
				if (null != startToEnd)
					startToEnd.setSize(from, matcher.end()-from);
				else
					startToEnd = new Rectangle(from,matcher.end() -from);
			}
		}
		catch (Exception e)
		{
		}
		// Errors are ignored, so the result is the last match found before a failure, or null if
		// none was found.
		TextRange last = null;
		if(null != startToEnd)
			last = new TextRange(startToEnd.width, startToEnd.height);
		return last;
	}

}
