/*
 * Queues style state changes and sends them to the editor's JavaScript function
 * updateStyleTemplateStates. Each queued item is an Object[] of three strings, two booleans and a
 * change kind. The StatePreparer from createPreparer folds items into a StyleChangeSet, merges
 * that set into the binder's state store and turns the store's update set into JSON. When there is
 * nothing to send, it returns null instead.
 */
package com.dallator.eong.styletemplates;

import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.edf.baseeditor.stylestate.StyleActionBinder;
import com.dallator.edf.baseeditor.stylestate.StyleChangeSet;
import com.dallator.eong.Editor;
import com.dallator.eong.javascript.ScriptTask;

import org.json.JSONArray;

public class UpdateStyleStateTask extends ScriptTask<Object[]> {

	public UpdateStyleStateTask(Editor hostEditor) {
		super(hostEditor.getJSObjectName() + ".updateStyleTemplateStates");
		// The binder is read from the editor here, so the editor must already have its style
		// template handler when the task is built.
		binder = hostEditor.getStyleTemplateHandler();
		logger = hostEditor.getLogger();
	}

	EditorStyleActionBinder binder;
	EditorLogger logger;

	public void enqueueState(String styleName, String value, String handlerClass, boolean enabled, boolean checked) {
		// Element order must match the index casts in accept: 0 to 2 are strings, 3 and 4 are
		// booleans, and the last is the change kind; this method always tags UPDATE.
		super.enqueue(new Object[] { styleName, value, handlerClass, enabled, checked, StyleChangeSet.UPDATE });
	}

	private class StatePreparer extends Preparer<Object[], JSONArray> {

		StyleChangeSet changeSet = new StyleChangeSet();

		@Override
		public void accept(Object[] input) {
			// the last element holds the kind of change
			switch ((Short) input[input.length - 1]) {
			case StyleChangeSet.REMOVE:
				changeSet.removeChange((String) input[0], (String) input[1], (String) input[2], ((Boolean) input[3]).booleanValue(), ((Boolean) input[4])
						.booleanValue());
				break;
			case StyleChangeSet.UPDATE:
				changeSet.updateChange((String) input[0], (String) input[1], (String) input[2], ((Boolean) input[3]).booleanValue(), ((Boolean) input[4])
						.booleanValue());
				break;
			case StyleChangeSet.ADD:
				changeSet.addChange((String) input[0], (String) input[1], (String) input[2], ((Boolean) input[3]).booleanValue(), ((Boolean) input[4])
						.booleanValue());
				break;
			}
		}

		@Override
		protected JSONArray compute() {
			// Returns null when the set is not tracking, has no changes, or converts to empty or
			// null JSON.
			if (changeSet.isTracking()) {
				if (!changeSet.hasNoChanges()) {
					binder.getStateStore().mergeChanges(changeSet, false);
					// Reads back the store's UPDATE set after merging, so the JSON sent describes
					// the store after this batch, not just the batch itself.
					StyleChangeSet completeChangeSet = binder.getStateStore().getChangeSet(StyleChangeSet.UPDATE);

					JSONArray data = StyleActionBinder.toJson(logger, completeChangeSet);
					if (data != null && data.length() > 0) {
						return data;
					}
				}
			}

			return null;
		}

	}

	@Override
	protected Preparer<Object[], ?> createPreparer() {
		// A new preparer per call, so each one starts with an empty change set.
		return new StatePreparer();
	}

}
