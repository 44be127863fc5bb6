/*
 * Keeps virtual markers on misspelled words, held in a map from text node to a sorted set of
 * marker data, and removes them once words are accepted. The constructor sets up the misspelled
 * annotator, the adaption listener and the rules for extending markers. Revalidation and
 * removeAllMarker walk every text node in the map and read the word at each marker's start through
 * the view character sequence. They remove matching markers, notify listeners with code 2, and
 * delete map entries left empty.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.marker.AbstractVirtualMarkerHandler;
import com.dallator.edf.marker.VirtualMarkerData;
import com.dallator.util.SortedArraySet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.MissSpelledAnnotator;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;

class MisspelledMarkerHandler
  extends AbstractVirtualMarkerHandler {
  // This implementation removes marker if they are changed. A better handling
  // would be to move marker according to the position in text.

  private SpellChecker spellChecker;

  public MisspelledMarkerHandler(SpellChecker spellChecker) {
    this.spellChecker = spellChecker;
    setAnnotator(new MissSpelledAnnotator());
    // change listener handling
    setMutationEventListener(new MisspelledMarkerAdaptionListener(this));
    setExtendMarkerBefore(true);
    setExtendMarkerInside(true);
    setExtendMarkerAfter(true);
    setExtendOnNonLetterOrDigit(false);
  }

  public void revalidateMisspelledMarker(BoundaryPoint bp, String newWord) {
    // Resolves the word at the point through the view's text tools and delegates to the two-string
    // overload.
    String word = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordAt(bp);
    revalidateMisspelledMarker(word, newWord);
  }

  public void revalidateMisspelledMarker(String newWord, String globalLanguage) {
    Map textNodeRangesMap = getMarkerMap();
    Set entrys = textNodeRangesMap.keySet();

    SpellCheckEngine engine = spellChecker.getEngine();

    Iterator entrysIterator = entrys.iterator();
    while (entrysIterator.hasNext()) {
      CharacterData textNode = (CharacterData) entrysIterator.next();

      // Each node's language comes from its parent, which must be an Element for the cast to
      // succeed.
      String language = spellChecker.getLanguage((Element) textNode.getParentNode());

      SortedArraySet rangesList = (SortedArraySet) textNodeRangesMap.get(textNode);

      Iterator markers = rangesList.iterator();
      while (markers.hasNext()) {
        MarkerData markerData = (MarkerData) markers.next();

        String wordText = getWordAtMarker(textNode, (VirtualMarkerData) markerData);
        // if the same word and in other language
        if (newWord.equals(wordText)) {
          // Language strings are compared by value, so equal but distinct strings are the same
          // language.
          if (globalLanguage!=null && !globalLanguage.equals(language)) {
            if (!engine.isMisspelledWord(wordText, language)) {
              markers.remove();
              notifyListener(textNode, markerData, (short) 2);
            }
          } else {
            markers.remove();
            notifyListener(textNode, markerData, (short) 2);
          }
        } else if (newWord.equalsIgnoreCase(wordText)) {
          // if only upper/lower case is different
          if (!engine.isMisspelledWord(wordText, language)) {
            markers.remove();
            notifyListener(textNode, markerData, (short) 2);
          }
        }

      }
      // Removing through the key set iterator drops the whole map entry, so no text node is left
      // with an empty set.
      if (rangesList.isEmpty()) {
        entrysIterator.remove();
      }
    }

  }

  public void addMarker(Word word) {
    if (word != null) {
      // A null word is ignored. The marker's length is the character count of the word's span.
      addMarker(word.getStartPoint(), word.getSpan().count);
    }
  }


  public Object removeMarker(Word word) {
    return removeMarker(word.getStartPoint());
  }

  /**
   * Words that have not been analyzed are left untouched. A segmented word has its markers removed
   * segment by segment. Any other word is cleared over its whole range from start point to end
   * point.
   */
  public void removeMarkerInsideWord(Word word) {
    if (word.isAnalyzed()) {
      if (word instanceof SegmentedWord) {
        SegmentedWord segmentedWord = (SegmentedWord) word;
        if (segmentedWord.isSegmented()) {
          // remove on each segment
          SegmentedWord.Segment[] segments = segmentedWord.getSegments();
          for (int i = 0; i < segments.length; i++) {
            SegmentedWord.Segment segment = segments[i];
            removeMarkerInsideWordInternal(segment.getRange(), segment.getLength());
          }
          return;
        }
      }
      removeMarkerInsideWordInternal(new BoundaryContainer(word.getStartPoint(),
                                                           word.getEndPoint()), word.getSpan().count);
    }
  }

  public boolean isMarked(Word word) {
    return isMarked(word.getStartPoint());
  }

  public void updateMarker(Word word) {
    // do nothing
  }

  void setPrevOffset(BoundaryPoint bp) {
    // do nothing
  }

  void setPrevOffset(Word word) {
    // do nothing
  }

  void update(CharacterData textNode) {
    // do nothing
  }

  public boolean isValidMarked(Word word) {
    // Validity is checked from the word's start point and its span length.
    return isValidMarkedInternal(word.getStartPoint(), word.getSpan().count);
  }

  public void removeAllMarker(BoundaryPoint bp, String language) {
    removeAllMarker(bp, new String[] {language});
  }

  public void removeAllMarker(BoundaryPoint bp, String[] languages) {
    // The word at the point is read once and compared exactly with the word at each marker, but
    // only in text nodes whose language is one of those given.
    String errorWordString = ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordAt(bp);
    Map textNodeRangesMap = getMarkerMap();
    Set entrys = textNodeRangesMap.entrySet();
    Map.Entry entry;
    Iterator entrysIterator = entrys.iterator();
    while (entrysIterator.hasNext()) {
      entry = (Map.Entry) entrysIterator.next();

      CharacterData textNode = (CharacterData) entry.getKey();
      String language = spellChecker.getLanguage((Element) textNode.getParentNode());
      for (int i = 0; i < languages.length; i++) {
        if (languages[i].equals(language)) {
          SortedArraySet rangesList = (SortedArraySet) entry.getValue();

          Iterator markers = rangesList.iterator();
          while (markers.hasNext()) {
            MarkerData markerData = (MarkerData) markers.next();

            String wordText = getWordAtMarker(
              textNode, (VirtualMarkerData) markerData);
            if (errorWordString.equals(wordText)) {
              markers.remove();

              notifyListener(textNode, markerData, (short) 2);
            }
          }
          if (rangesList.isEmpty()) {
            entrysIterator.remove();
          }
        }
      }
    }
  }

  void setPrevOffsetInternal(BoundaryPoint bp) {
    // do nothing
  }

  /**
   * Returns the container only when it is a text or CDATA node. It returns null for a null point
   * or any other kind of container.
   */
  private CharacterData getTextContainer2(BoundaryPoint bp) {
    if (bp != null) {
      if (DOMToolkit.isTextOrCDATANode(bp.getContainer())) {
        return (CharacterData) bp.getContainer();
      }
    }
    return null;
  }

  private String getWordAtMarker(CharacterData textNode,
                                 VirtualMarkerData markerData) {
    // Reads the word that starts at the marker's start offset. The marker's own length plays no
    // part in this lookup.
    return ((AbstractViewCharSequence) spellChecker.getViewCharSequence()).getTools().getWordAt(
             new BoundaryPoint(textNode,
                               markerData.getStartOffset()));
  }

  public SpellChecker getSpellChecker() {
    return spellChecker;
  }
}
