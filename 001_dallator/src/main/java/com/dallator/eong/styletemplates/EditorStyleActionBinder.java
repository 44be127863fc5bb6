/*
 * Binds the base style-action logic to the editor's action pool, key binder and JavaScript side.
 * Actions are looked up in the pool; enabling one binds it to its key and stores it as an XML
 * action, and disabling unbinds it and stores it back as a plain action. Style states reach the
 * script side through two tasks: an InitialStyleStateTask for a full sync or the first recorded
 * state, run later on the Swing event thread, and an UpdateStyleStateTask created in onAttach that
 * queues per-style state changes. attach always detaches first, so only one pool and one update
 * task are in use at a time.
 */
package com.dallator.eong.styletemplates;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.baseeditor.stylestate.StyleActionBinder;
import com.dallator.edf.styletemplates.StyleTemplateContainer;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.eong.Editor;
import com.dallator.eong.actions.ActionPool;
import com.dallator.eong.actions.KeyBinder;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class EditorStyleActionBinder extends StyleActionBinder {

	public EditorStyleActionBinder(Editor hostEditor) {
		// Only mainEditor is set here; actionPool stays null until attach, so findAction throws
		// before then.
		this.mainEditor = hostEditor;
	}

	private Editor mainEditor;
	private ActionPool actionPool;
	private UpdateStyleStateTask updateTask;

	@Override
	protected Action findAction(String name) {
		return actionPool.getAction(name);
	}

	@Override
	protected void enableAction(XMLAction action) {
		KeyBinder keyBinder = mainEditor.getXMLComponent().getKeyBinder();

		String name = action.getId();
		keyBinder.bindAction(name, action);
		actionPool.putXMLAction(name, action);
	}

	@Override
	protected void disableAction(XMLAction action) {
		KeyBinder keyBinder = mainEditor.getXMLComponent().getKeyBinder();

		String name = action.getId();
		keyBinder.unbindAction(name, action);
		actionPool.putAction(name, (Action) action);
	}

	/**
	 * Attaches to the new configuration, detaching from the previous one
	 * first.
	 */
	@Override
	public void attach(JXMLComponent host, EditorSettings settings) {
		// Drops the previous update task and pool before the new configuration is read.
		detach();

		this.actionPool = mainEditor.getActionPool();
		initialize(host, settings);
	}

	public void attachToEditor() {
		attach(mainEditor.getXMLComponent(), mainEditor.getEditorConfiguration());
	}

	/**
	 * Detach from current configuration.
	 */
	@Override
	public void detach() {
		// Detaching the update task first stops it from sending state for the old configuration.
		if (updateTask != null) {
			updateTask.detach();
			updateTask = null;
		}

		super.detach();

		actionPool = null;
	}

	@Override
	public void syncState(boolean reset) {
		// Releases the current state before a new task is built, so this sync starts from a fresh
		// task.
		releaseState(true);

		task = new InitialStyleStateTask(mainEditor, reset);

		StyleTemplateManager styleTemplateManager = this.component.getEditorKit().getStyleTemplateManager();

		StyleTemplateContainer container = styleTemplateManager.getContainer();

		String[] ids = getSortedGroupNames(styleTemplateManager);
		// editor here is the inherited field, not mainEditor; it decides whether groups are
		// processed as shown in the visible editor.
		boolean hosted = editor.isVisible();

		for (int i = 0; i < ids.length; i++) {
			processGroup(container.getStyleTemplateGroup(ids[i]), hosted, reset);
		}

		// Scheduled only after every group is processed, so the task runs later with the whole
		// state.
		SwingUtilities.invokeLater(task);
	}

	@Override
	public void recordState(String styleProcessorId, String styleId, String styleClass, boolean current, boolean active, short op) {
		// While a task is pending, later calls only add state to it and schedule nothing, so a
		// burst of changes is sent as one task.
		boolean isNew = task == null;
		if (isNew) {
			task = new InitialStyleStateTask(mainEditor);
		}

		dispatchState(styleProcessorId, styleId, styleClass, current, active, op);

		if (isNew) {
			SwingUtilities.invokeLater(task);
		}
	}

	@Override
	public void onAttach() {
		// The new task is attached before it is stored, so notifyActionState never sees a task
		// that is not attached.
		UpdateStyleStateTask task = new UpdateStyleStateTask(mainEditor);
		task.attach(mainEditor);

		updateTask = task;
	}

	@Override
	protected void notifyActionState(String styleProcessorId, String styleId, String styleClass, boolean current, boolean active) {
		// updateTask is null before onAttach and after detach, so this call throws if state
		// arrives then.
		updateTask.enqueueState(styleProcessorId, styleId, styleClass, current, active);
	}
}
