/*
 * Drives the background spell check with a Swing Timer. Each tick takes ranges from the primary
 * list first, checks up to getWordsPerCheck words at their start points, and reports each checked
 * span to both lists through setChecked. start must come first: it creates the lists and registers
 * a word-finished listener that checks words as they are completed. setRunning starts and stops
 * the timer and enables or disables that listener with it, and setUnchecked pauses both around
 * each insertion.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.dom.BoundaryContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class performs the background spellcheck procedure. It uses two SpellCheckRangeLists
 * for the regions that have to be checked. The ranges of the primaryRanges list are
 * checked first; the secondaryRanges list contains all the other ranges that still have
 * to be checked in the background.
 */
public class SpellCheckTicker{

	/**
	 * Selectors for setUnchecked and getAllowedRange, where LIST_SECONDARY picks primaryRanges and
	 * any other value secondaryRanges.
	 */
	static final short LIST_PRIMARY						= 0;
	static final short LIST_SECONDARY						= 1;
	private SpellChecker checker									= null;
	private Timer timer;
	private SpellCheckPerformer performer 							= null;
	private SpellCheckRangeList primaryRanges				= null;
	private SpellCheckRangeList secondaryRanges				= null;
	/**
	 * True only while a tick's word loop runs; isActive reports it along with the timer state.
	 */
	private boolean checking									= false;
	private SpellCheckTriggerListener triggerListener			= null;

	SpellCheckTicker(SpellChecker checker){
		super();
		this.checker = checker;
		// Nothing fires until setRunning(true); the first tick waits the initial interval and
		// later ticks wait the regular one.
		timer = new Timer(checker.getCheckInterval(), new TickerListener());
		timer.setInitialDelay(checker.getInitialCheckInterval());
		performer = new SpellCheckPerformer(checker);
		triggerListener = new SpellCheckTriggerListener(checker.getEditorKit());
    }

	void start(){
		createRangeLists();
		triggerListener.setRegistered(true);
    }
	
	void createRangeLists(){
		if (checker!=null){
			primaryRanges 	= new SpellCheckRangeList(checker);
			secondaryRanges = new SpellCheckRangeList(checker);
			// The secondary list starts as the whole allowed span, so every part of the document
			// is queued, while the primary list starts empty.
			secondaryRanges.add(secondaryRanges.getAllowedCheckRange());
        }
    }

	void stop(){
		triggerListener.setRegistered(false);
		// The timer is left running; its next tick sees the null lists in hasPendingRanges and
		// stops itself.
		if (primaryRanges!=null){
			primaryRanges.release();
			primaryRanges = null;
        }
		if (secondaryRanges!=null){
			secondaryRanges.release();
			secondaryRanges = null;
        }
    }

	void restart(){
		timer.restart();
    }
	
	void checkNextChunk(){
		// While the timer runs, this call only stops it, and a single word is checked only when
		// the timer was already stopped.
		if (timer.isRunning()) timer.stop();
		else{
			BoundaryContainer bc = nextCheckContainer();
			if (bc!=null){
				BoundaryContainer rangeChecked = performer.checkWordAt(bc.getStartBoundaryPoint());
				if (primaryRanges!=null){
					primaryRanges.setChecked(rangeChecked);
                }
				if (secondaryRanges!=null){
					secondaryRanges.setChecked(rangeChecked);
                }
            }
        }
    }

    
	void setRunning(boolean doRun){
		// Acts only on a change of state; stopping also clears the checker's background-running
		// flag.
		if (!timer.isRunning()&&doRun){
			timer.start();
			triggerListener.setEnabled(true);
        }else if (timer.isRunning()&&!doRun){
			timer.stop();
			triggerListener.setEnabled(false);
			checker.setBackgroundCheckerRunning(false);
        }
    }
	
	boolean isActive(){
		return (timer.isRunning()||checking);
    }

		
	boolean containsNodeIn(Node n, short list){
		// LIST_SECONDARY looks in primaryRanges and LIST_PRIMARY in secondaryRanges; any other
		// value gives false.
		return list==LIST_SECONDARY&&primaryRanges!=null&&primaryRanges.containsNode(n)
			||list==LIST_PRIMARY&&secondaryRanges!=null&&secondaryRanges.containsNode(n);
    }
	
	public void setUnchecked(Range r, short listToInsertTo){
		// Stopping and then starting the timer again means the next tick waits the initial delay
		// once more.
		setRunning(false);
		if (primaryRanges!=null&&listToInsertTo==LIST_SECONDARY){
			primaryRanges.setUnchecked(r);
        }else{
			if (secondaryRanges!=null){
				secondaryRanges.setUnchecked(r);
            }
        }
		setRunning(true);
    }
	
	Range getAllowedRange(short list){
		if (primaryRanges!=null&&list==LIST_SECONDARY){
			return primaryRanges.getAllowedCheckRange();
        }else if (secondaryRanges!=null){
			return secondaryRanges.getAllowedCheckRange();
        }
		return null;
    }

	private BoundaryContainer nextCheckContainer(){
		BoundaryContainer result = null;
		if (primaryRanges!=null&&!primaryRanges.isEmpty()){
			result = (BoundaryContainer)primaryRanges.getNextCheckRange();
        }else if (secondaryRanges!=null&&!secondaryRanges.isEmpty()){
			result = (BoundaryContainer)secondaryRanges.getNextCheckRange();
        } 
		return result;
    }

	private class TickerListener implements ActionListener{

		public TickerListener(){
			super();
        }

		public void actionPerformed(ActionEvent actionEvent){
			// Both lists must exist and at least one must be non-empty; otherwise the ticker stops
			// itself.
			if (!hasPendingRanges()){
				setRunning(false);
				checker.setBackgroundCheckerRunning(false);
			}else{
				BoundaryContainer bc = nextCheckContainer();
				if (bc!=null){
					checker.setBackgroundCheckerRunning(true);
					checking = true;
					int wordsChecked = 0;
					short wordNumber = checker.getWordsPerCheck();
					// With getWordsPerCheck at 5, at most five words are checked per tick. The
					// next container is fetched only while the count is below 5, so no range is
					// fetched after the fifth word.
					while (bc!=null&&wordsChecked<wordNumber){
						try{
							BoundaryContainer rangeChecked = performer.checkWordAt(bc.getStartBoundaryPoint());
							if (primaryRanges!=null&&!primaryRanges.isEmpty()){
								primaryRanges.setChecked(rangeChecked);
                            }
							if (secondaryRanges!=null&&!secondaryRanges.isEmpty()){
								secondaryRanges.setChecked(rangeChecked);
							}
                        }
						catch (Exception ex){
							XMLEditorKit editor = checker.getEditorKit();
							if (editor!=null) editor.getLog().throwable(ex);
                        }finally{
							wordsChecked ++;
							if (wordsChecked<wordNumber) bc = nextCheckContainer();
                        }
                    }
					checking = false;
                }else{
					// The lists held only null entries, which peekNextRange removed until nothing
					// was left.
					checker.setBackgroundCheckerRunning(false);
                }
            }
        }
		
		private boolean hasPendingRanges(){
			return (primaryRanges!=null&&secondaryRanges!=null
				&&(!primaryRanges.isEmpty()||!secondaryRanges.isEmpty()));
        }

    }

	private class SpellCheckTriggerListener extends WordFinishedTriggerListener{

		public SpellCheckTriggerListener(XMLEditorKit editor){
			super(editor);
        }

		public void handleEvent(WordFinishedEvent wfe){
			// Words finished while typing are checked at once and reported to both lists; this
			// relies on the lists created in start, before the listener is registered.
			BoundaryContainer rangeChecked = performer.checkWordAt(wfe.getStart());
			primaryRanges.setChecked(rangeChecked);
			secondaryRanges.setChecked(rangeChecked);
        }

		public boolean isConsuming (){
			return false;
        }

    }
	/**
	 * @return Returns the primaryRanges.
	 */
	SpellCheckRangeList getPrimaryRanges (){
		return primaryRanges;
    }
	/**
	 * @return Returns the secondaryRanges.
	 */
	SpellCheckRangeList getSecondaryRanges (){
		return secondaryRanges;
    }
}
