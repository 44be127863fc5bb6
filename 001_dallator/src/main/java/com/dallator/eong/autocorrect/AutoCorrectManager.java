/*
 * Keeps a name-keyed map of trigger listeners that apply automatic corrections while typing.
 * install takes the editor from the kit, creates five correctors, registers each under one of the
 * string constants and then enables every listener in the map. Registration and enabling are
 * separate flags: addListener and removeListener set the registered flag, while setEnabled and
 * setAllEnabled switch the enabled flag. disableAll removes the five named listeners first and
 * then disables whatever is still left in the map.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.autocorrect.listener.ExpressionCorrector;
import com.dallator.edf.autocorrect.listener.SentenceStartWordUppercaseCorrector;
import com.dallator.edf.autocorrect.listener.WordStartCapsLockCorrector;
import com.dallator.edf.references.HyperlinkCorrector;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AutoCorrectManager {

	/**
	 * Each constant is both the map key of its corrector and a readable description of what that
	 * corrector does.
	 */
	public static final String expressionCorrection = "Replace expression by another.";
	public static final String sentenceStartCorrection = "Correct lower case words at sentence start.";
	public static final String wordStartCapsLockCorrection = "COrrect two UPpercase LEtters at word start.";
	public static final String cellStartCorrection = "Correct lower case words at cell start.";
	public static final String hyperlinkCorrection = "Applies Auto Hyperlinking to typed hyperlinks";

	/**
	 * Raw map, so every read casts its value back to AbstractTriggerListener.
	 */
	private HashMap listeners;

	private Editor editor = null;

	public AutoCorrectManager() {
		listeners = new HashMap<String, AbstractTriggerListener>();
	}

	public void install(XHTMLEditorKitExt editorKit) {
		editor = editorKit.getEditor();
		addListener(hyperlinkCorrection, new HyperlinkCorrector(editorKit));
		addListener(expressionCorrection, new ExpressionCorrector(editorKit, false));
		addListener(wordStartCapsLockCorrection, new WordStartCapsLockCorrector(editorKit));
		addListener(sentenceStartCorrection, new SentenceStartWordUppercaseCorrector(editorKit));
		addListener(cellStartCorrection, new CellStartWordCorrector(editorKit));

		// Enables every listener in the map, including any that were added earlier under other
		// names.
		enableAll();
	}

	public void disableAll() {
		removeListener(hyperlinkCorrection);
		removeListener(expressionCorrection);
		removeListener(wordStartCapsLockCorrection);
		removeListener(sentenceStartCorrection);
		removeListener(cellStartCorrection);

		// By now the five named listeners are out of the map, so this only reaches listeners
		// registered under other names.
		setAllEnabled(false);
	}

	public void enableAll() {
		setAllEnabled(true);
	}

	public void setAllEnabled(boolean value) {
		Set entries = listeners.entrySet();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			((AbstractTriggerListener) entry.getValue()).setEnabled(value);
		}
	}

	public void setEnabled(String listenerName, boolean enabled) {
		// getListener returns null for an unknown name, so the next line throws
		// NullPointerException for such a name.
		AbstractTriggerListener listener = getListener(listenerName);
		listener.setEnabled(enabled);
	}

	public void addListener(String listenerName, AbstractTriggerListener listener) {
		// An existing listener with the same name is replaced and is not marked unregistered.
		listeners.put(listenerName, listener);
		listener.setRegistered(true);
	}

	public void removeListener(String listenerName) {
		AbstractTriggerListener listener = (AbstractTriggerListener) listeners.remove(listenerName);

		// Removing a name that is not registered does nothing.
		if (listener != null) {
			listener.setRegistered(false);
		}
	}

	public AbstractTriggerListener getListener(String listenerName) {
		return (AbstractTriggerListener) listeners.get(listenerName);
	}

	public Set getListenerNames() {
		// Returns the map's live key view, so it changes as listeners are added or removed.
		return listeners.keySet();
	}
}
