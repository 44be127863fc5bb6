package com.dallator.eong.thesaurus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A source of synonyms. Languages are 2-letter language codes, optionally followed by a country
 * code ("en", "en_US").
 */
public interface ThesaurusProvider {

	/**
	 * Applies the language to all later requests; returns false if it is not supported.
	 */
	boolean applyLanguage(String language);

	/**
	 * Returns the meanings of the word: one vector per head word found, holding the head word
	 * first and then its synonyms; null if no thesaurus is available.
	 */
	Vector getSuggestions(String word, String language);

	/**
	 * Returns the category names (head words) under which the word is found.
	 */
	Enumeration getCategoryNames(String word, String language);

	/**
	 * Returns the antonym of a category, or null.
	 */
	String getCategoryAntonym(String category, String language);

	/**
	 * Returns the synonyms of a head word.
	 */
	Enumeration getSynonyms(String word, String language);
}
