package com.dallator.edf.spellcheck;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * This is a special helper class that performs the real spell check work for the SpellChecker.
 */
class SpellCheckPerformer {

    /**
     * Debugging flag.
     */
    private static final boolean verbose = false;

    /**
     * The spellchecker relies on this.
     */
    private SpellChecker spellChecker = null;

    /**
     * The viewSequence is used to organize the internal data structure.
     */
    private ViewCharSequence viewSequence = null;

    /**
     * This Breaker is used to identify a word.
     */
    private BreakIterator wordBreaker = BreakIteratorFactory.getWordInstance();

    /**
     * The text container whose markers have not been updated yet.
     */
    private Node lastContainer = null;

    /**
     * Basic constructor for this. A spellchecker is needed. Then it can perform the work with the data structure.
     *
     * @param spellChecker The spellchecker to work with.
     */
    public SpellCheckPerformer(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;

        if (spellChecker != null) {
            viewSequence = spellChecker.getViewCharSequence();
        }
    }

    // ================================================================================================================

    /**
     * Checks the word at the position and updates its markers.
     *
     * @param point The position.
     * @return A boundary container pointing to the checked word, or null.
     */
    BoundaryContainer checkWordAt(BoundaryPoint point) {
        // The sequence is fetched again on every check because the spell checker's sequence may
        // have been replaced since construction.
        viewSequence = spellChecker.getViewCharSequence();
        if (point != null && viewSequence != null) {

            // Create the word and retrieve the word around point.
            Word onePointWord = null;
            {
                // When a change list exists, SegmentedWord is used, which presumably takes tracked
                // changes inside the word into account.
                if (spellChecker.getEditorKit().getChangeToolkit().getChangeList() == null) {
                    onePointWord = new Word(point, viewSequence);
                } else {
                    onePointWord = new SegmentedWord(point, viewSequence, spellChecker.getEditorKit());
                }
            }
            BoundaryContainer container = new BoundaryContainer();

            // Init tor retrieve the word.
            onePointWord.init();

            // Get the word if exists.
            if (onePointWord.isAnalyzed()) {

                // A word inside a region where spell checking is off loses its markers instead of
                // being checked.
                if (!spellChecker.getSpellCheckerToolkit().isSpellCheckDisabled(onePointWord.getStartPoint())) {
                    // Let the word be checked.
                    checkWord(onePointWord);
                } else {
                    // Remove everything related to this word.
                    MisspelledMarkerHandler misspelledHandler = spellChecker.getWrongHandler();
                    if (misspelledHandler != null) {
                        misspelledHandler.removeMarker(onePointWord);
                    }
                }
            }

            // No word at the point (outside the view text, or no word characters): nothing was
            // checked; the range list advances past a range that is handed back unchanged.
            if (onePointWord.getStartPoint() == null || onePointWord.getNextStartPoint() == null) {
                return null;
            }

            // Position the container to the current word.
            container.setStartBoundaryPoint(onePointWord.getStartPoint());
            container.setEndBoundaryPoint(onePointWord.getNextStartPoint());
            container.normalize();

            return container;
        }
        return null;
    }

    /**
     * Checks one word and updates its markers.
     *
     * @param word The word to check.
     */
    private void checkWord(Word word) {
        SpellCheckEngine engine = spellChecker.getEngine();

        IgnoreMarkerHandler ignoreHandler = spellChecker.getIgnoreHandler();
        MisspelledMarkerHandler misspelledHandler = spellChecker.getWrongHandler();
        if (engine != null) {
            boolean isIgnored = false;
            if (ignoreHandler != null) {
                isIgnored = ignoreHandler.isIgnoredWord(word);
            }
            // misspelledHandler is used here without a null check, even though it was tested
            // before use in checkWordAt.
            if (isIgnored && misspelledHandler.isMarked(word)) {
                misspelledHandler.removeMarker(word);
            }

            // Remove all markers inside the word that were set before; they are recreated below.
            misspelledHandler.removeMarkerInsideWord(word);
            if (ignoreHandler != null){
                ignoreHandler.removeMarkerInsideWord(word);
            }

            if (!isIgnored) {
		try{
		    // Exceptions from the engine are logged and swallowed, so one bad word does not stop
		    // checking.
		    if (isMisspelled(word, spellChecker.getSpellCheckerToolkit().getLanguage(word.getStartPoint()), engine)) {
			// If there's none yet put up.
			if (!misspelledHandler.isValidMarked(word)) {
			    // Add marker instead of overwriting value.
			    misspelledHandler.addMarker(word);
			} else {
			    // For a marker that is already valid, only its stored offset is refreshed.
			    misspelledHandler.setPrevOffset(word);
			}
		    } else {
			// Remvove value in case there is one.
			if (misspelledHandler.isMarked(word)) {
			    misspelledHandler.removeMarker(word);
			}
		    }
		    // Markers are handed to the handler a whole container at a time, not word by word.
		    updateMarkers(word.getStartPoint(), misspelledHandler);
		} catch (Exception e1){
		    // No need to abort here.
		    XMLEditorKit editorKit = spellChecker.getEditorKit();
		    if (editorKit != null) {
			JXMLComponent component = editorKit.getComponent();
			if (component != null){
			    Log log = component.getLog();
			    if (log!=null) {
				log.throwable(e1);
			    }
			}
		    }
		}
            }
        }
    }

    /**
     * checks if the word is missppelled depending on the language or the extended language.
     *
     * @param word     The word to check.
     * @param language The language to use.
     * @param engine   The engine to use.
     * @return If the word is missspelled.
     */
    private boolean isMisspelled(Word word, String language, SpellCheckEngine engine) {
        if (engine.isMisspelledWord(word.getWordString(), language)) {
            // The word counts as wrong only if the extended form is also wrong, or there is no
            // extended form. So for a word with attached characters, either form being correct
            // makes it pass.
            String extend = word.getWordStringExtended(spellChecker.getExtendCharacters());
            return extend == null || engine.isMisspelledWord(extend, language);
        }
        return false;
    }

    /**
     * makes neccessary updates on the set of misspelled words wrong this allows the view
     * to call painting or other procedures.
     *
     * @param startPoint            The lowest point to find text from.
     * @param misspelledWordHandler The handler that should make the updates.
     */
    private void updateMarkers(BoundaryPoint startPoint, MisspelledMarkerHandler misspelledWordHandler) {
        // Retrieve next word starting point inside the tree.
        BoundaryPoint nextStart = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getNextWordStartPoint(startPoint);
        // Retrieve the text string after that point up to the end.
        String textAfter = null;
        if (nextStart != null) {
            Node nextContainer = nextStart.getContainer();
            String value = nextContainer.getNodeValue();
            if (value != null) {
                // This is the rest of the next word's text node from its start, used to tell
                // whether only whitespace follows.
                textAfter = value.substring(nextStart.getOffset());
            }
        }

        // Test for last container which needs no longer updates.
        if (lastContainer == null) {
            // Set the last container store.
            lastContainer = startPoint.getContainer();
        } else {
            // If the container changed we must initiate the update if it is text or cdata.
            boolean testPass = false;
            // The tracked container changes only when we enter a different text or CDATA node;
            // other node types keep the one we had.
            testPass = testPass || (!lastContainer.equals(startPoint.getContainer()) && DOMToolkit.isTextOrCDATANode(startPoint.getContainer()));
            if (testPass) {
                // Set new.
                lastContainer = startPoint.getContainer();
            }
        }

        boolean doUpdate = false;
        // There's no next point.
        doUpdate |= (nextStart == null);
        // If we are in the same container then check if it's the end.
        doUpdate |= (nextStart != null && !nextStart.getContainer().equals(lastContainer));
        // A flush happens at the end of the container, or when only whitespace remains in it, so a
        // trailing space does not hold back the update.
        doUpdate |= (nextStart != null && nextStart.getContainer().equals(lastContainer) && ((nextStart.getOffset() == BoundaryPoint.getMaxOffset(lastContainer)) || ((textAfter != null) && WhiteSpaceManager.containsWhiteSpaceOnly(textAfter))));
        // Update only for character data containers.
        doUpdate &= (lastContainer instanceof CharacterData);
        if (doUpdate) {
            // tell the misspelled word handler.
            misspelledWordHandler.update((CharacterData) lastContainer);
            // Set the last container store to null.
            lastContainer = null;
        }
    }

    // ================================================================================================================

    /**
     * Method for ignoring the misspelled word at point.
     *
     * @param point The position.
     */
    void ignoreWordAt(BoundaryPoint point) {
        applyIgnoreAt(point, true);
    }

    /**
     * Ignores the word at point.
     *
     * @param point              The position.
     * @param apply_for_language If true the language at point is used, otherwise none.
     */
    void applyIgnoreAt(BoundaryPoint point, boolean apply_for_language) {
        MisspelledMarkerHandler handler = spellChecker.getWrongHandler();
        if (apply_for_language) {
            // Inform the speller (4: ignore).
            this.learnWordAt(point, 4);
            // Remove all marked errors at this position.
            handler.revalidateMisspelledMarker(point, spellChecker.getSpellCheckerToolkit().getLanguage(point));
        } else {
            // Inform the speller without a language (4: ignore).
            this.learnWord2(point, null, 4);
            // Remove all marked errors at this position.
            handler.revalidateMisspelledMarker(point, (String) null);
        }
    }

    /**
     * Method for adding the missspelled word to a dictionary.
     *
     * @param point The position of the misspelled word.
     */
    void addToDictionary(BoundaryPoint point) {
        // 2: add to dictionary.
        this.learnWordAt(point, 2);
        // Remove all marked errors at this position.
        spellChecker.getWrongHandler().revalidateMisspelledMarker(point, spellChecker.getSpellCheckerToolkit().getLanguage(point));
    }

    /**
     * In case some change occurs the word manager might want to learn that.
     * this is used by the ignore and add to dictionary menus.
     *
     * @param point               The found point.
     * @param actionSemanticsHint The semantics hint.
     */
    private void learnWordAt(BoundaryPoint point, int actionSemanticsHint) {
        String lang_id = spellChecker.getSpellCheckerToolkit().getLanguage(point);
        learnWord2(point, lang_id, actionSemanticsHint);
    }

    /**
     * This is the implementation of learning words. When the word with that action should be learned depends on the action sematics hint.
     * @param point The position.
     * @param language_id The language to use.
     * @param actionSemanticsHint The action to use.
     */
    private void learnWord2(BoundaryPoint point, String language_id, int actionSemanticsHint) {
        if (viewSequence != null) {
            // Find Word to be learned.
            int index = ((AbstractViewCharSequence) viewSequence).getTools().getWordStartIndex(point);
            Span span = StringToolkit.getCurrentWord(viewSequence, index, wordBreaker);
            if (span != null) {
                String word = viewSequence.subSequence(span.index, span.getEnd()).toString();
                // Missspelled word found inform speller;
                SpellCheckEngine engine = spellChecker.getEngine();
                // Learning happens only when the engine reports a positive allowsWordLearning
                // value. Even without it, the markers are still revalidated by the callers.
                if (engine != null && engine.allowsWordLearning() > 0) {
                    // The engine is fetched again here instead of reusing the checked local, so it
                    // relies on getEngine returning the same engine.
                    spellChecker.getEngine().learnWord(word, language_id, actionSemanticsHint);
                }
            }
        }
    }

    /**
     * Advances the point by one position, climbing up the tree at the end of a container.
     *
     * @param point The point.
     * @return The advanced point.
     */
    private BoundaryPoint advancePoint(BoundaryPoint point) {
        // This changes the given point in place and returns that same object.
        if (point.getOffset() < BoundaryPoint.getMaxOffset(point.getContainer())) {
            point.setOffset(point.getOffset() + 1);
        } else {
            // Climb up the tree to next child?
            while (point.getOffset() >= BoundaryPoint.getMaxOffset(point.getContainer()) && point.getContainer().getParentNode() != null) {
                Node parentNode = point.getContainer().getParentNode();
                point.setOffset(DOMToolkit.indexOf(point.getContainer()) + 1);
                point.setContainer(parentNode);
            }
        }
        return point;
    }


    // ================================================================================================================
    // =                                                HIGHLIGTHED MARKERS                                           =

    /**
     * Tells if the word at the point  is marked as misspelled.
     *
     * @param point The point in the word.
     * @return If the point has an associated misspelled value.
     */
    boolean isMarkedWrong(BoundaryPoint point) {
        if (viewSequence != null) {
            String word = ((AbstractViewCharSequence) viewSequence).getTools().getWordAt(point);
            if (word != null) {
                // A marker must be valid for the word text at point, not just present.
                return spellChecker.getWrongHandler().isValidMarked(point, word);
            }
        }
        return false;
    }

    /**
     * @return The internal used word breaker.
     */
    BreakIterator getWordBreaker() {
        return wordBreaker;
    }

    /**
     * checks if the word at the point is marked as misspelled.
     *
     * @param point  The point in the word.
     * @param start  The beginning offset of the word. unused for now.
     * @param length The length of the word. unused for now.
     */
    boolean isMarkedWrongAt(BoundaryPoint point, int start, int length) {
        // This only checks that a marker exists, without checking it against the word like
        // isMarkedWrong does, so a marker that is no longer valid still counts.
        return spellChecker.getWrongHandler().isMarked(point);
    }

    /**
     * checks if the word at the point is ignored.
     *
     * @param point    The point in the word.
     * @param length   unused for now.
     * @param language The language of the word. unused for now.
     */
    boolean isIgnoredAt(BoundaryPoint point, int length, String language) {
        IgnoreMarkerHandler handler = spellChecker.getIgnoreHandler();
        if (handler != null) {
            return handler.isMarked(point);
        }
        return false;
    }

}
