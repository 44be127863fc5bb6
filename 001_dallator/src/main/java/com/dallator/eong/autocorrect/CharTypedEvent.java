/*
 * Carries one typed character together with the caret's boundary point and index at the moment
 * CharTypedTrigger fires the event.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;
import com.dallator.util.dom.BoundaryPoint;

class CharTypedEvent extends TriggerEvent {

	/**
	 * These defaults never survive, because the only constructor overwrites all three fields.
	 */
	private char character = (char)65535;
	private int dotIndex = -1;
	private BoundaryPoint dot = null;

	public CharTypedEvent(XMLEditorKit editorKit, char character, BoundaryPoint dot, int index) {
		super(editorKit);
		
		this.dot = dot;
		this.character = character;
		this.dotIndex = index;
	}

	public char getCharacter() {
		return character;
	}
	
	public int getDotIndex() {
		return dotIndex;
	}
	
	public BoundaryPoint getDot() {
		return dot;
	}
}
