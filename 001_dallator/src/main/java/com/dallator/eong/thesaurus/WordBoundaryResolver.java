/*
 * Maps DOM boundary points in the editor's view text to word positions and back, and reads
 * per-element thesaurus settings. The constructor takes the view character sequence from the
 * thesaurus's editor kit and creates a word BreakIterator. Without an editor kit both stay null,
 * and the methods that read viewText return null or -1. Word lookups go through StringToolkit's
 * current, next and previous word helpers. The resulting indexes are turned back into boundary
 * points with getBoundaryPointBefore or getBoundaryPointAfter. Element checks move from a text
 * node to its parent before asking the Thesaurus for a setting.
 */
package com.dallator.eong.thesaurus;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Internal class providing several tools for word and element recognition.
 */
class WordBoundaryResolver
{

    private ViewCharSequence viewText = null;
    /**
     * This one iterator is reused by most lookups, while findWordSpan creates a new word iterator
     * for each call.
     */
    private BreakIterator wordBreaker = null;
    private Thesaurus thesaurus = null;

    public WordBoundaryResolver(Thesaurus thesaurus)
    {
        this.thesaurus = thesaurus;

        XMLEditorKit eek = thesaurus.getEditorKit();

        if (eek != null) {
            viewText = eek.getComponent().getViewCharSequence();
            wordBreaker = BreakIteratorFactory.getWordInstance();
        }
    }

    /**
     * Returns the thesaurus setting of the element holding the position, using a text node's
     * parent. It returns null for a null position, a missing container or a non-element node.
     */
    String getElementText(BoundaryPoint position)
    {
        if (position != null) {
            Node elementNode = position.getContainer();
            if (elementNode != null) {
                if (elementNode.getNodeType() == Node.TEXT_NODE) {
                    // use the parent element
                    elementNode = elementNode.getParentNode();
                }
                if ((elementNode != null)
                        && (elementNode.getNodeType() == Node.ELEMENT_NODE)) {
                    return thesaurus.getThesaurusSetting((Element) elementNode);
                }
            }
        }
        return null;
    }

    /**
     * The position must not be null. Any node type is passed on, and the result is true only when
     * the setting is exactly "none".
     */
    boolean isNoneElement(BoundaryPoint position)
    {
        Node tempNode = position.getContainer();
        if (tempNode != null) {
            if (tempNode.getNodeType() == Node.TEXT_NODE) {
                tempNode = tempNode.getParentNode();
            }
            String tempText = thesaurus.getNodeThesaurusSetting(tempNode);
            if (tempText != null) {
                return tempText.equals("none");
            }
        }
        return false;
    }

    /**
     * The substring runs from the word start at the position to the end of the first word span
     * found from there, so leading non-word text before a later word is included.
     */
    String getWordText(BoundaryPoint position)
    {
        if ((viewText != null) && (position != null)) {
            int startInd = getWordStartIndex(position);
            if (isValidIndex(startInd)) {
                Span wordSpan = findWordSpan(viewText, startInd);

                if (wordSpan != null) {

                    CharSequence tempText
                            = viewText.subSequence(startInd, wordSpan.getEnd());
                    if (tempText != null) {
                        return tempText.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the start of the word covering the mapped index. It returns the mapped index
     * unchanged when no word covers it or it is out of range, and -1 without view text. Callers
     * must still check the result.
     */
    int getWordStartIndex(BoundaryPoint position)
    {
        if (viewText != null) {
            int tempInd = viewText.getFirstIndexForBoundaryPoint(position);
            if (isValidIndex(tempInd)) {

                Span wordSpan = StringToolkit.getCurrentWord(viewText, tempInd,
                        wordBreaker);

                //current position is in range => use it
                if (wordSpan != null) {
                    tempInd = wordSpan.index;
                }
            }
            return tempInd;
        }
        return -1;
    }

    BoundaryPoint getWordStartBoundary(BoundaryPoint position)
    {
        int startInd = getWordStartIndex(position);
        if (startInd > -1) {
            return getWordStartBoundaryAt(startInd);
        }
        return null;
    }

    /**
     * Steps forward one character at a time until a word covers the index or the index reaches the
     * sequence length. The moved index is not returned, only the span.
     */
    Span findWordSpan(ViewCharSequence viewSequence, int startInd)
    {
        Span wordSpan = StringToolkit.getCurrentWord(viewSequence, startInd,
                BreakIteratorFactory.getWordInstance());

        while ((wordSpan == null) && (startInd < viewSequence.length())) {
            startInd++;
            wordSpan = StringToolkit.getCurrentWord(viewSequence, startInd,
                    BreakIteratorFactory.getWordInstance());
        }

        return wordSpan;
    }

    /**
     * Returns the boundary point before the start of the word at the index, or null when no word
     * covers it.
     */
    BoundaryPoint getWordStartBoundaryAt(int startInd)
    {
        if (viewText != null) {
            Span wordSpan = StringToolkit.getCurrentWord(viewText, startInd,
                    wordBreaker);
            //current position is in range => use it
            if (wordSpan != null) {
                return viewText.getBoundaryPointBefore(wordSpan.index);
            }
        }
        return null;
    }

    /**
     * The same lookup as getWordStartBoundaryAt, but it returns the point before the word's end.
     */
    BoundaryPoint getWordEndBoundaryAt(int startInd)
    {
        if (viewText != null) {
            Span wordSpan = StringToolkit.getCurrentWord(viewText, startInd,
                    wordBreaker);
            //current position is in range => use it
            if (wordSpan != null) {
                return viewText.getBoundaryPointBefore(wordSpan.getEnd());
            }
        }
        return null;
    }

    int getNextWordIndex(int cursorInd)
    {
        if (viewText != null) {
            return StringToolkit.getNextWord(viewText, cursorInd, wordBreaker);
        }
        return -1;
    }

    BoundaryPoint getNextWordBoundary(BoundaryPoint position)
    {
        if (viewText != null) {

            int wordInd = getWordStartIndex(position);
            int destInd = getNextWordIndex(wordInd);
            // Both 0 and -1 yield null, so a next word starting at index 0 is not reported.
            if (destInd > 0) {
                return viewText.getBoundaryPointBefore(destInd);
            }
        }
        return null;
    }

    int getPreviousWordIndex(int cursorInd)
    {
        if (viewText != null) {
            return StringToolkit.getPreviousWord(viewText, cursorInd,
                    wordBreaker);
        }
        return -1;
    }

    /**
     * Works on a String copy of the view text. If the previous word index is directly before the
     * cursor (cursor 5, index 4), it returns the point after index 4. Otherwise a word covering
     * that index moves the result to the word's end, unless the index is 0.
     */
    BoundaryPoint getPreviousWordBoundary(int cursorInd)
    {
        if (viewText != null) {
            String viewString = viewText.toString();
            int destInd = StringToolkit.getPreviousWord(viewString, cursorInd,
                    wordBreaker);
            Span sourceSpan = StringToolkit.getCurrentWord(viewString, destInd,
                    wordBreaker);
            // If destInd was found from a whitespace position, return the
            //position right after this whitespace!
            if ((destInd + 1) == cursorInd) {
                return viewText.getBoundaryPointAfter(destInd);
            } else {
                if (sourceSpan != null) {
                    if (destInd != 0) {
                        destInd = sourceSpan.getEnd();
                    }
                }
                return viewText.getBoundaryPointBefore(destInd);
            }
        }
        return null;
    }

    /**
     * Valid indexes are 0 through length - 1, and no index is valid without view text.
     */
    private boolean isValidIndex(int index)
    {
        if (viewText != null) {
            return ((index >= 0) && (index < viewText.length()));
        }
        else {
            return false;
        }
    }

}
