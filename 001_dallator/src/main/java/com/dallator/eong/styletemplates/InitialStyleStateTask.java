/*
 * Style-state task that hands collected style state to the editor's JavaScript object. The full
 * array goes to initializeStyleTemplates on initialize, and later arrays go to
 * updateStyleTemplates, but only when they are not empty. The binder and logger are read from the
 * editor each time they are asked for.
 */
package com.dallator.eong.styletemplates;

import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.edf.baseeditor.stylestate.StyleActionBinder;
import com.dallator.edf.baseeditor.stylestate.StyleStateTask;
import com.dallator.eong.Editor;
import com.dallator.eong.javascript.JavaScriptManager;

import org.json.JSONArray;

public class InitialStyleStateTask extends StyleStateTask {

	private Editor editor = null;
	private JavaScriptManager javaScriptManager = null; 
	
	InitialStyleStateTask(Editor editor) {
		this.editor = editor;
		this.javaScriptManager = editor.getJavaScriptManager(); 
		// Every instance starts reset with false, so the one-argument constructor always produces
		// a task that is not syncing.
		reset(false);
	}

	InitialStyleStateTask(Editor editor, boolean syncing) {
		this(editor);		
		// This second reset replaces the one done by the chained constructor with the caller's
		// syncing value.
		reset(syncing);
	}

	@Override
	protected StyleActionBinder getBinder() {
		return editor.getStyleTemplateHandler();
	}

	@Override
	protected EditorLogger getLogger() {
		return editor.getLogger();
	}

	@Override
	protected void onInitialize(JSONArray array) {
		javaScriptManager.call(javaScriptManager.getJSObjectName()
				+ ".initializeStyleTemplates", array);
	}

	@Override
	protected void onUpdate(JSONArray array) {
		// An empty update skips the script call entirely.
		if (array.length() > 0) {
			javaScriptManager.call(javaScriptManager.getJSObjectName()
					+ ".updateStyleTemplates", array);
		}
	}
}
