package com.dallator.edf.spellcheck;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.BreakIterator;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * This SpellcheckMenuItemBuilder creates the entries to be menued for a spellcheck.
 * <p/>
 * The methods getSuggestionsForMenu, getIgnoreEntry, getIgnoreAllEntry and getAddToDictionaryEntry work on the
 * caret position set by setStartPosition.
 */
public class SpellCheckMenuItemBuilder {
    /**
     * The spellchecker.
     */
    private SpellChecker spellChecker = null;

    /**
     * This performs the real spell check work.
     */
    private SpellCheckPerformer performer = null;

    /**
     * Use this to get the ViewCharSequence.
     */
    private ViewCharSequence viewCharSequence = null;

    /**
     * Current caret position is here.
     */
    private BoundaryPoint caretPoint = null;

    /**
     * Create the privatly used spellchecker.
     *
     * @param spellChecker The spellchecker.
     */
    SpellCheckMenuItemBuilder(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
    }

    /**
     * Create the privatly used performer.
     */
    void initialize() {
        // The performer is created here rather than in the constructor, so initialize must run
        // before any method that touches performer, or those calls throw a NullPointerException.
        performer = new SpellCheckPerformer(spellChecker);
        XMLEditorKit editorKit = spellChecker.getEditorKit();
        if (editorKit != null) {
            // Without an editor kit viewCharSequence stays null, and then getSuggestions,
            // replace and replaceAll all silently do nothing.
            viewCharSequence = editorKit.getComponent().getViewCharSequence();
        }
    }

    // ================================================================================================================

    /**
     * You can use this method to create a submenu with the suggestions.
     *
     * @return The suggestion menu items or null.
     */
    public JMenuItem[] getSuggestionsForMenu() {
        // The caret set by setStartPosition is read here; if it was never set, or was set to null, no
        // menu is built.
        if (caretPoint != null) {
            String[] suggestions = getSuggestions(caretPoint);
            if (suggestions != null && suggestions.length > 0) {
                JMenuItem[] items = new JMenuItem[suggestions.length];
                for (int i = 0; i < suggestions.length; ++i) {
                    String s = suggestions[i];
                    items[i] = new JMenuItem(s);
                    // Each listener keeps the caret point as it is now, so a later setStartPosition
                    // does not move an entry that was already built.
                    items[i].addActionListener(new SuggestionListener(s, caretPoint));
                }
                return items;
            }
        }
        return null;
    }

    /**
     * Creates a menu item for ignoring a word.
     *
     * @param label The label the menu entry should have.
     * @return A menu item or null.
     */
    public JMenuItem getIgnoreEntry(final String label) {
        // The entry is offered only for a word currently marked wrong; for correct or unmarked
        // words the caller gets null and shows no entry.
        if (caretPoint != null && performer.isMarkedWrong(caretPoint)) {
            JMenuItem item = new JMenuItem(label);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // This reads the field at click time rather than build time, so a setStartPosition
                    // call between building the menu and clicking changes which word is ignored.
                    performer.ignoreWordAt(caretPoint);
                }
            });
            return item;
        }

        return null;
    }

    /**
     * Creates an action for ignoring a word at all.
     *
     * @param label The label the menu entry should have.
     * @return An abstract action or null.
     */
    public Action getIgnoreAllEntry(final String label) {
        if (caretPoint != null && performer.isMarkedWrong(caretPoint)) {
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The field is read when the action fires, not when it is created, just as for
                    // the ignore entry.
                    performer.applyIgnoreAt(caretPoint, true);
                }
            };
            // "Name" is the literal value of Action.NAME, which menus and buttons show as their
            // label.
            action.putValue("Name", label);
            return action;
        }
        return null;
    }

    /**
     * Creates a menu item for adding a word to the dictionary.
     *
     * @param label The label the menu entry should have.
     * @return A menu item or null.
     */
    public JMenuItem getAddToDictionaryEntry(final String label) {

        if (caretPoint != null && performer.isMarkedWrong(caretPoint)) {
            JMenuItem item = new JMenuItem(label);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // This reads the current caretPoint when the item is clicked, so it follows
                    // any later setStartPosition call.
                    performer.addToDictionary(caretPoint);
                }
            });
            return item;
        }

        return null;
    }

    // ================================================================================================================

    /**
     * Use this method to get the actions for suggest.
     *
     * @param point The position of the suggestion.
     * @return The action item or null.
     */
    public Action[] getSuggestionActions(BoundaryPoint point) {
        if (point != null) {
            String[] suggestions = getSuggestions(point);
            if (suggestions != null && suggestions.length > 0) {
                Action[] actions = new Action[suggestions.length];
                for (int i = 0; i < suggestions.length; ++i) {
                    // A null entry in the suggestions array would go into the action as a null
                    // name.
                    actions[i] = new SuggestionAction(suggestions[i], point);
                }
                return actions;
            }
        }
        return null;
    }

    /**
     * Creates an action for ignoring a word.
     *
     * @param label The label of the action.
     * @param point The position of the check.
     * @return The action or null.
     */
    public Action getIgnoreAction(final String label, final BoundaryPoint point) {
        // Unlike the caret-based entries, the given point is captured as final, so later caret
        // moves do not affect this action.
        boolean isWrong = (point != null && performer.isMarkedWrong(point));
        if (isWrong) {
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performer.ignoreWordAt(point);
                }
            };
            action.putValue("Name", label);
            return action;
        }
        return null;
    }

    /**
     * Creates an action for ignoring a word at all.
     *
     * @param label The label of the action.
     * @param point The position of the check.
     * @return The action or null.
     */
    public Action createIgnoreAllAction(final String label, final BoundaryPoint point) {
        boolean isWrong = (point != null && performer.isMarkedWrong(point));
        if (isWrong) {
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performer.applyIgnoreAt(point, true);
                }
            };
            action.putValue("Name", label);
            return action;
        }
        return null;
    }

    /**
     * Creates an action for add to dictionry a word.
     *
     * @param label The label of the action.
     * @param point The position of the check.
     * @return The action or null.
     */
    public Action createAddToDictionaryAction(final String label, final BoundaryPoint point) {
        boolean isWrong = (point != null && performer.isMarkedWrong(point));
        if (isWrong) {
            AbstractAction action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performer.addToDictionary(point);
                }
            };
            action.putValue("Name", label);
            return action;
        }
        return null;
    }

    // ================================================================================================================

    /**
     * This call is neccessary for some of the entries to set the latest dot position.
     *
     * @param point The new boundary point.
     */
    public void setStartPosition(BoundaryPoint point) {
        caretPoint = point;
    }

    // ================================================================================================================

    /**
     * Use this method to get suggestions for the word.
     *
     * @param point The position of the word.
     * @return The array list of strings.
     */
    public String[] getSuggestions(BoundaryPoint point) {
        // By default, suggestions are offered only for words that the misspelled handler currently
        // marks.
        return getSuggestions(point, true);
    }

    /**
     * Use this method to get suggestions for the word.
     *
     * @param point        The position of the word.
     * @param checkMarked  If true only marked misspelled words are allowed.
     * @return The array list of strings or null.
     */
    public String[] getSuggestions(BoundaryPoint point, boolean checkMarked) {
        if (viewCharSequence != null) {
            // The word start comes from the spell checker's own view sequence, but the word is cut
            // from this builder's viewCharSequence. Both must be the same text, or the index
            // points into a different string.
            int wordBegin = (((AbstractViewCharSequence)spellChecker.getViewCharSequence()).getTools().getWordStartIndex(point));
            Span word = StringToolkit.getCurrentWord(viewCharSequence, wordBegin, BreakIteratorFactory.getWordInstance());
            // If no word is found at that index, for example when the point is on whitespace, the
            // method returns null.
            if (word != null) {
                // If te word's not marked wrong do not suggest anything.
                if (!checkMarked || (checkMarked && this.performer.isMarkedWrongAt(point, word.index, word.count))) {
                    String wordString = this.viewCharSequence.subSequence(word.index, word.getEnd()).toString();
                    String language = spellChecker.getSpellCheckerToolkit().getLanguage(point);
                    try {
                        SpellCheckEngine engine = spellChecker.getEngine();
                        if (engine != null) {
                            // The engine may return null or an empty array, and callers treat both
                            // as "no suggestions".
                            return engine.getSuggestions(wordString, language);
                        }
                    } catch (Exception e) {
                        // No need to abort here.
                        XMLEditorKit editorKit = spellChecker.getEditorKit();
                        if (editorKit != null) {
                            JXMLComponent component = editorKit.getComponent();
                            if (component != null) {
                                Log log = component.getLog();
                                if (log != null) {
                                    log.throwable(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // ================================================================================================================

    /**
     * Replaces the misspelled word with the suggestion.
     *
     * @param point      Any position in the misspelled word.
     * @param suggestion The suggestion to chnage the word into.
     */
    public void replace(BoundaryPoint point, String suggestion) {
        if (viewCharSequence != null) {
            int wordBegin = (((AbstractViewCharSequence)spellChecker.getViewCharSequence()).getTools().getWordStartIndex(point));
            // The span must start at the word start computed from the point, so any point inside
            // the word replaces the whole word.
            Span word = StringToolkit.getCurrentWord(viewCharSequence, wordBegin, BreakIteratorFactory.getWordInstance());
            if (word != null) {
                // Apply!
                replaceContainer(viewCharSequence.getBoundaryContainer(word.index, word.getEnd()), suggestion);
            }
        }
    }

    /**
     * Replaces all misspelled words with the suggestion.
     *
     * @param point The point of the misspelled word.
     * @param suggestion The string to replace it by.
     * @param mind_language If true only words in the language at point are replaced.
     */
    public void replaceAll(BoundaryPoint point, String suggestion, boolean mind_language) {
        if (viewCharSequence != null) {

            // Retrieve the text.
            AbstractViewCharSequence viewSequence = (AbstractViewCharSequence) viewCharSequence;
            ViewCharSequenceTools viewSequenceTools = viewSequence.getTools();
            // All spans below are offsets into this flattened snapshot, which is taken before any
            // edit is made.
            String text = viewSequence.toString();

            // Now get the word the view is currently on.
            int wordBegin = (viewSequenceTools.getWordStartIndex(point));
            Span word = StringToolkit.getCurrentWord(text, wordBegin, BreakIteratorFactory.getWordInstance());
            if (word != null) {
                // Now find all the same words.
                String replaceWord = text.substring(wordBegin, word.getEnd());
                // If the word is empty, findWordSpans returns null, and filterSpansByLanguage then
                // returns null, so nothing is replaced.
                ArrayList wordSpans = findWordSpans(replaceWord, text);
                // Filter by language selection.
                {
                    ArrayList spans;
                    if (mind_language) {
                        spans = filterSpansByLanguage(wordSpans, viewSequence, getLanguage(point));
                    } else {
                        // A null language turns off the filter but still converts every span into
                        // a boundary container.
                        spans = filterSpansByLanguage(wordSpans, viewSequence, (String)null);
                    }
                    // Apply in reverse order.
                    if (spans != null && spans.size() > 0) {
                        SequenceManager sequenceManager = spellChecker.getEditorKit().getDocument().getSequenceManager();
                        // All replacements are grouped into one sequence, so they fire no events
                        // one by one and can be undone together.
                        sequenceManager.startSequence(this);
                        try {
                            // Going backwards keeps earlier offsets valid. If one word grows, say from
                            // 4 to 6 characters, every later offset would shift by 2, but only those
                            // after it move.
                            for (int i = spans.size() - 1; i >= 0; --i) {
                                BoundaryContainer container = (BoundaryContainer) spans.get(i);
                                if (container != null) {
                                    // The span containers were all computed from the text before any
                                    // edit, so they depend on the reverse order above.
                                    performReplacement(container, suggestion, false);
                                }
                            }
                        } finally {
                            // The sequence is closed even if performReplacement throws.
                            sequenceManager.endSequence(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces all misspelled words with the suggestion.
     *
     * @param point      The point of the misspelled word.
     * @param suggestion The string to replace it by.
     */
    public void replaceAll(BoundaryPoint point, String suggestion) {
        this.replaceAll(point, suggestion, true);
    }


    /**
     * Replace the view sequences boundary container.
     *
     * @param container  The boundary container.
     * @param suggestion The suggestion to replace it with.
     */
    private void replaceContainer(BoundaryContainer container, String suggestion) {
        performReplacement(container, suggestion, true);
    }

    /**
     * Performs the real replacement.
     *
     * @param container        The container to replace.
     * @param suggestion       The new suggestion.
     * @param do_perform_event If the edit event should be fired. If many edits should be made you should set this to false and use the sequence management.
     */
    private void performReplacement(BoundaryContainer container, String suggestion, boolean do_perform_event) {
        if (viewCharSequence != null) {
            Replacement rc = new Replacement(spellChecker.getEditorKit());
            rc.setNodeByString(suggestion);
            rc.setRange(container);

            // The recorder is chosen by the change toolkit, which presumably lets the replacement
            // be tracked as a change.
            rc.setRecorderByChangeToolkit();

            // Exactly execute the replacement:
            if (do_perform_event) {
                // perform() fires the edit event; performEditOperation() only makes the change and
                // leaves the event to the surrounding sequence.
                rc.perform();
            } else {
                rc.performEditOperation();
            }
        }
    }

    /**
     * Finds all spans of word in this content.
     *
     * @param word The word to find all spans of.
     * @param text The text to work on.
     * @return An array list of spans.
     */
    private ArrayList findWordSpans(String word, String text) {
        if (text != null && word != null && word.length() > 0) {
            ArrayList list = new ArrayList();
            BreakIterator wordIter = BreakIteratorFactory.getWordInstance();
            // The i >= 0 guard ends the loop if getNextWord returns a negative value, which
            // presumably means no more words.
            for (int i = 0; i >= 0 && i < text.length();) {
                // The same BreakIterator is reused for every step; it is created locally, so it is
                // never shared with other callers.
                Span span = StringToolkit.getCurrentWord(text, i, wordIter);
                if (span != null) {
                    String spanText = text.substring(span.index, span.getEnd());
                    // Matching is exact and case-sensitive, so "Word" and "word" are different
                    // words.
                    if (spanText != null && spanText.equals(word)) {
                        list.add(span);
                    }
                }
                i = StringToolkit.getNextWord(text, i, wordIter);
                // If the next break falls exactly at the end of the span just found, i moves one
                // step further so the same word is not found again and the loop does not stall.
                if (span!=null){
                    if (i==span.index+span.count)++i;
                }
            }
            return list;
        }

        return null;
    }

    /**
     * Only selects spans which are in the matching language.
     *
     * @param spans        The word spans to filter.
     * @param viewSequence The view sequence the spans belong to.
     * @param language     The language to match, or null to accept all spans.
     * @return The boundary containers of the selected spans or null.
     */
    private ArrayList filterSpansByLanguage(ArrayList spans, AbstractViewCharSequence viewSequence, String language) {
        if (spans != null && !spans.isEmpty()) {
            if (viewSequence != null && viewSequence.length() > 0) {
                ViewCharSequenceTools tools = viewSequence.getTools();
                ArrayList resultList = new ArrayList();
                BoundaryPoint point = null;
                // An empty language string is treated like null, so every span is accepted.
                boolean has_language = (language != null && language.length() > 0);
                int count = spans.size();
                for (int i = 0; i < count; ++i) {
                    Span span = (Span) spans.get(i);
                    if (has_language) {
                        // The language is looked up at the start of each word, so a word that
                        // crosses a language boundary is judged by its first character.
                        point = tools.getWordStart(span.index);
                    }
                    if (!has_language || (has_language && languageMatches(language, getLanguage(point)))) {
                        // Span offsets are turned into DOM boundary containers here, before any
                        // edit changes the text.
                        BoundaryContainer container = viewSequence.getBoundaryContainer(span.index, span.getEnd());
                        resultList.add(container);
                    }
                }
                return resultList;
            }
        }
        return null;
    }

    /**
     * Helper for language comparison.
     *
     * @param a The required language; an empty or null value matches everything.
     * @param b The language to compare with.
     * @return If the languages match.
     */
    private boolean languageMatches(String a, String b) {
        if (a != null && a.length() >= 1) {
            // The second test checks a again rather than b, so an empty b goes on to equals and
            // returns false.
            if (b != null && a.length() >= 1) {
                return a.equals(b);
            } else {
                return false;
            }
        }
        // A null or empty required language matches any language, including null.
        return true;
    }


    //----------------------------------------------------------------------------------------------------------------//

    /**
     * Apply the ignore word situation.
     *
     * @param point The position of the word.
     */
    public void ignore(BoundaryPoint point) {
        // The word is checked again first so that its marker is current before we ask whether it
        // is wrong.
        performer.checkWordAt(point);
        if (performer.isMarkedWrong(point)) {
            performer.ignoreWordAt(point);
        }
    }

    /**
     * Apply ignore at.
     *
     * @param point The position of the word.
     */
    public void ignoreAll(BoundaryPoint point) {
        // By default, the word is ignored only for the language found at point.
        this.ignoreAll(point, true);
    }

    /**
     * Apply ignore at.
     *
     * @param point The position of the word.
     * @param learn If true the language at point is used, otherwise none.
     */
    public void ignoreAll(BoundaryPoint point, boolean learn) {
        performer.checkWordAt(point);
        if (performer.isMarkedWrong(point)) {
            performer.applyIgnoreAt(point, learn);
        }
    }


    /**
     * Apply add to dictionary.
     *
     * @param point The position of the word.
     */
    public void addToDictionary(BoundaryPoint point) {
        performer.checkWordAt(point);
        if (performer.isMarkedWrong(point)) {
            performer.addToDictionary(point);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    /**
     * Delegation.
     *
     * @param point The position of the word.
     * @return If the word at point is marked as misspelled.
     */
    public boolean isMisspelled(BoundaryPoint point) {
        return performer.isMarkedWrong(point);
    }

    /**
     * Get the language at the specified point.
     *
     * @param point The position.
     * @return The language or null.
     */
    public String getLanguage(BoundaryPoint point) {
        if (point != null) {
            return spellChecker.getSpellCheckerToolkit().getLanguage(point);
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------------------------//

    /**
     * For suggestion this listener is used.
     */
    private class SuggestionListener implements ActionListener {
        private String suggestion = null;
        private BoundaryPoint point = null;

        public SuggestionListener(String suggestion, BoundaryPoint point) {
            this.suggestion = suggestion;
            this.point = point;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                replace(point, suggestion);
            } catch (Exception e1) {
                // No need to abort here.
                XMLEditorKit editorKit = spellChecker.getEditorKit();
                if (editorKit != null) {
                    JXMLComponent component = editorKit.getComponent();
                    if (component != null) {
                        Log log = component.getLog();
                        if (log != null) {
                            log.throwable(e1);
                        }
                    }
                }
            }
        }
    }

    /**
     * For suggestion this action is used.
     */
    private class SuggestionAction extends AbstractAction {
        private BoundaryPoint point = null;

        public SuggestionAction(String suggestion, BoundaryPoint point) {
            putValue("Name", suggestion);
            this.point = point;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                replace(point, (String)getValue("Name"));
            } catch (Exception e1) {
                // No need to abort here.
                XMLEditorKit editorKit = spellChecker.getEditorKit();
                if (editorKit != null) {
                    JXMLComponent component = editorKit.getComponent();
                    if (component != null) {
                        Log log = component.getLog();
                        if (log != null) {
                            log.throwable(e1);
                        }
                    }
                }
            }
        }
    }

}
