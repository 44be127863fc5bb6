package com.dallator.eong.thesaurus;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

import com.dallator.util.dom.BoundaryPoint;

/**
 * Builds the thesaurus entries of the context menu: for the word at a position, one group per
 * meaning (head word) found, the head word first and then its synonyms. Each entry is an action
 * that replaces the word at the caret by its text.
 */
public class ThesaurusMenuItemBuilder {

	private final Thesaurus thesaurus;

	ThesaurusMenuItemBuilder(Thesaurus thesaurus) {
		this.thesaurus = thesaurus;
	}

	/**
	 * Returns the groups of actions for the word at the position, or null if there is no word, no
	 * thesaurus or nothing found.
	 */
	public Vector[] getSynonymActions(BoundaryPoint position) {
		ThesaurusProvider provider = thesaurus.getProvider();
		if (provider == null || position == null || thesaurus.getWordBoundaryResolver().isNoneElement(position)) {
			return null;
		}
		String word = thesaurus.getWordBoundaryResolver().getWordText(position);
		if (word == null || word.trim().length() == 0) {
			return null;
		}
		Vector suggestions = provider.getSuggestions(word.trim(), null);
		if (suggestions == null || suggestions.isEmpty()) {
			return null;
		}
		Vector[] groups = new Vector[suggestions.size()];
		for (int i = 0; i < groups.length; i++) {
			Vector words = (Vector) suggestions.get(i);
			groups[i] = new Vector();
			for (int j = 0; j < words.size(); j++) {
				groups[i].add(new ReplaceWordAction((String) words.get(j)));
			}
		}
		return groups;
	}

	private class ReplaceWordAction extends AbstractAction {

		ReplaceWordAction(String text) {
			putValue(Action.NAME, text);
		}

		public void actionPerformed(ActionEvent e) {
			thesaurus.replaceCurrentWord((String) getValue(Action.NAME));
		}
	}
}
