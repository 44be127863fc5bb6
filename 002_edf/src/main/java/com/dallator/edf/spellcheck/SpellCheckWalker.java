package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * Walks through the misspelled words of one check range, forwards or backwards, with index as the
 * character offset into that range's view text.
 */
public class SpellCheckWalker{

	private SpellChecker checker 								= null;
	private SpellCheckPerformer performer						= null;
	private ViewCharSequence text 	= null;
	private String language										= null;
	private int index 											= -1;
	/**
	 * True while the word at index has not been tested yet, so the first step tests it before
	 * moving on.
	 */
	private boolean needsCurrentWord 							= true;
	/**
	 * The wrong word next() found last, or null.
	 */
	private BoundaryPoint problem								= null;

	public SpellCheckWalker(SpellChecker checker){
		super();
		this.checker = checker;
		performer = new SpellCheckPerformer(this.checker);
	}

	public SpellCheckWalker(SpellChecker checker, BoundaryContainer range){
		this(checker);
		if (range!=null){
			setCheckRange(range);
			language = getCurrentLanguage();
		}
	}
	
	/**
	 * Moves to the position of the next 'worng' word starting from the current
	 * position to the end of the current range
	 * @return the BoundaryPoint of the next wrong word or <b>null</b> if there a no
	 * more wrong words within the allowed range.
	 */
	public BoundaryPoint getNextWrongWord(){
		if (text!=null){
			SpellCheckEngine engine = checker.getEngine();
			if (engine!=null){
				int firstIndex = index;
				boolean geht = false;
				boolean startNeedsWord = needsCurrentWord;
				// A word counts as a hit only when it is misspelled, not ignored at its position,
				// and not excluded from checking.
				while (index<text.length()&&!geht){
					String currentWord;
					if(needsCurrentWord){
						currentWord = getCurrentWord();
						needsCurrentWord = false;
					}else{
						currentWord  = advanceToNextWord();
                    }
					// The language is read again for every word, since it can change within the
					// range.
					language = getCurrentLanguage();
					// An ignore marker left over from a word that has since changed is removed
					// before the ignore test reads it.
					removeStaleIgnoreMarker(currentWord);
					if (currentWord!=null){
						if(engine.isMisspelledWord( currentWord,language)
							&&!performer.isIgnoredAt(getPosition(), index, currentWord)
							&&!isExcluded()){
							geht = true;
						}
					}
				}
				// A position is returned only when a new word was reached, so a repeated call does
				// not report the same word again; reaching the end of the text gives null.
				if ((startNeedsWord||index!=firstIndex)&&index<text.length()) return getPosition();
			}
		}
		return null;
	}

	/**
	 * Moves to the position of the previous 'worng' word starting from the current
	 * position to the beginning of the current range
	 * @return the BoundaryPoint of the previous wrong word or <b>null</b> if there a no
	 * more wrong words within the allowed range.
	 */
	public BoundaryPoint getPreviousWrongWord(){
		if (text!=null){
			SpellCheckEngine engine = checker.getEngine();
			if (engine!=null){
				int firstIndex = index;
				boolean geht = false;
				boolean startNeedsWord = needsCurrentWord;
				while (index>-1&&!geht){
					String currentWord;
					if(needsCurrentWord){
						currentWord = getCurrentWord();
						needsCurrentWord = false;
					}else{
						currentWord  = advanceToPreviousWord();
                    }
					language = getCurrentLanguage();
					removeStaleIgnoreMarker(currentWord);
					if (currentWord!=null){
						if(engine.isMisspelledWord( currentWord,language)
							&&!performer.isIgnoredAt(getPosition(), index, currentWord)
							&&!isExcluded()){
							geht = true;
						}
					}
				}
				// A position is returned only when index is inside the text, because
				// advanceToPreviousWord sets it to -1 once the start is reached.
				if ((startNeedsWord||index!=firstIndex)&&index>-1&&index<text.length()) return getPosition();
			}
		}
		return null;
	}

	/**
	 * Moves to the next wrong word (see getNextWrongWord), which becomes the current problem.
	 * @return its position, or <b>null</b> if there are no more wrong words in the range.
	 */
	public DomPosition next(){
		BoundaryPoint point = getNextWrongWord();
		problem = point;
		return point != null ? new DomPosition(point) : null;
	}

	/**
	 * @return the position of the current problem (the wrong word next() found last), or
	 * <b>null</b>.
	 */
	public BoundaryPoint getProblem(){
		return problem;
	}

	/**
	 * @return the text of the current problem, or <b>null</b> if there is none.
	 */
	public String getProblemText(){
		return problem != null ? getCurrentWord() : null;
	}

	/**
	 * Goes back to the start of the check range; there is no current problem until next().
	 */
	public void rewind(){
		problem = null;
		setPositionToStart();
	}

	/**
	 * @return the current position or <b>null</b> if no check range is set.
	 */
	public BoundaryPoint getPosition(){
		if (text!=null) return text.getBoundaryPointBefore(index);
		else return null;
	}

	/**
	 * @return the text of the word at the current position or <b>null</b> if there
	 * is none.
	 */
	public String getCurrentWord(){
		if (text!=null){
			Span breakSpan = StringToolkit.getCurrentWord(text, index, performer.getWordBreaker());
			if (breakSpan!=null){
				// The word runs from index to the end of the break span, so index has to sit on a
				// word start.
				CharSequence sequence = text.subSequence(index, breakSpan.getEnd());
				if (sequence!=null) return sequence.toString();
            }
        }
		return null;
	}

	public String getCurrentLanguage(){
		SpellCheckerToolkit toolkit = checker.getSpellCheckerToolkit();
		if (toolkit!=null){
			BoundaryPoint pos = getPosition();
			if (pos!=null){
				return toolkit.getLanguageAt(pos);
            }
        }
		return null;
	}

	public void setPosition(BoundaryPoint position){
		if (text!=null){
			int index = text.getFirstIndexForBoundaryPoint(position);
			// Word starts are looked up in the range's sub-sequence, so the result is an index into it.
			int positionStart = ((AbstractViewCharSequence)text).getTools().getPrevWordStart(index);
			// A negative word start leaves both the position and the pending current-word flag as
			// they were.
			if (positionStart>=0){
				this.index = positionStart;
				needsCurrentWord = true;
            }
        }
    }

	public void setPositionToStart(){
		if (text!=null){
			setPosition(text.getBoundaryPointBefore(0));
        }
    }

	public void setPositionToEnd(){
		if (text!=null){
			setPosition(text.getBoundaryPointBefore(text.length()));
        }
    }

	public void setCheckRangeToDocumentRoot(){
		XMLEditorKit editor = checker.getEditorKit();
		if (editor!=null&&editor.getDocument()!=null){
			BoundaryContainer range = new BoundaryContainer();
			range.selectNode(editor.getDocumentRoot());
			setCheckRange(range);
        }
    }
	
	public void setCheckRange(BoundaryContainer range){
		XMLEditorKit editor = checker.getEditorKit();
		if (editor!=null){
			text = editor.getComponent().getViewCharSequence().viewSubSequence(range);
			// A new range always starts at offset 0, with its first word not yet tested.
			index = 0;
			needsCurrentWord = true;
        }
    }

	private String advanceToNextWord(){
		index = ((AbstractViewCharSequence)text).getTools().getNextWordStart(index);
		return getCurrentWord();
    }

	private String advanceToPreviousWord(){
		if (index==0){
			// -1 marks having walked past the start of the range and ends the backward loop.
			index = -1;
			return null;
        }
		index = ((AbstractViewCharSequence)text).getTools().getPrevWordStart(index);
		return getCurrentWord();
    }

	private boolean isExcluded(){
		if (text!=null){
			BoundaryPoint start = text.getBoundaryPointBefore(index);
			return (checker.getSpellCheckerToolkit().isExcludedFromCheck(start));
        }
		// With no text set, every position counts as excluded.
		return true;
    }
	
	private void removeStaleIgnoreMarker(String word){
		IgnoreMarkerHandler handler = checker.getIgnoreHandler();
		if (text!=null&&handler!=null){
			if (performer.isIgnoredAt(getPosition(), index, word)
				&&!handler.isValidMarked(getPosition(), word)){
				handler.removeMarker(getPosition());
            }
        }
    }
}
