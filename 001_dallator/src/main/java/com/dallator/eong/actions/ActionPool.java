package com.dallator.eong.actions;

import com.dallator.edf.XMLAction;
import com.dallator.edf.baseeditor.modules.requirements.ComparisonRequirement;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.util.KeyboardShortcuts;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * All actions of one editor window by name: the actions of the editor kit and its modules, the
 * actions of the application (undo, print, information dialog, ...) and the custom actions the
 * page creates. The page invokes them by name through the API.
 */
public class ActionPool {

	private final Editor editor;
	private XHTMLEditorKitExt editorKit;
	private final LinkedHashMap<String, Action> actions = new LinkedHashMap<String, Action>();
	/**
	 * Names of the actions added as a group (the comparison actions); they keep their own
	 * requirements.
	 */
	private final HashSet<String> groupNames = new HashSet<String>();

	public ActionPool(Editor editor, XHTMLEditorKitExt editorKit) {
		this.editor = editor;
		this.editorKit = editorKit;
	}

	/**
	 * Takes in every action of the editor kit whose name the pool does not hold yet, or holds an
	 * editor action for. Called again once the kit's modules are installed, so their actions join
	 * the pool and replace the kit's actions they replaced in the kit (FormatsModule's "bold", ...).
	 * The editor actions put into the pool that the kit does not hold (print, save, ...) are put
	 * into the kit, which installs them: only then does their enabled state follow the document.
	 * An action whose name the ACTIONMAP gives a shortcut is bound to it on the XML component.
	 */
	public void initialize() {
		String[] ids = editorKit.getActionIds();
		for (int i = 0; i < ids.length; i++) {
			if (!actions.containsKey(ids[i]) || actions.get(ids[i]) instanceof XMLAction) {
				XMLAction action = editorKit.getAction(ids[i]);
				if (action != null) {
					actions.put(ids[i], action);
				}
			}
		}
		for (Iterator<Map.Entry<String, Action>> it = actions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Action> entry = it.next();
			if (entry.getValue() instanceof XMLAction && editorKit.getAction(entry.getKey()) == null) {
				editorKit.putAction((XMLAction) entry.getValue());
			}
			if (KeyboardShortcuts.getKeyStroke(entry.getKey(), editor) != null) {
				editor.getXMLComponent().getKeyBinder().bindAction(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Registers an application action under the given key.
	 */
	public void registerAction(String key, Action action) {
		actions.put(key, action);
	}

	/**
	 * Adds an action created by the page; it is bound at once on the XML component, so it can be
	 * invoked and queried right away. An editor action is put into the editor kit too, which
	 * installs it (its enabled state then follows the caret).
	 */
	public void addAction(String id, Action action) {
		actions.put(id, action);
		if (action instanceof XMLAction) {
			editorKit.putAction((XMLAction) action);
		}
		editor.getXMLComponent().getKeyBinder().bindAction(id, action);
	}

	/**
	 * Takes in the editor kit's actions of the given names.
	 */
	public void addActions(ArrayList<String> names) {
		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			String name = it.next();
			XMLAction action = editorKit.getAction(name);
			if (action != null) {
				actions.put(name, action);
				groupNames.add(name);
			}
		}
	}

	/**
	 * Makes every editor action of the pool, except those added as a group, depend on the given
	 * requirement.
	 */
	public void addActions(ComparisonRequirement requirement) {
		for (Iterator<Map.Entry<String, Action>> it = actions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Action> entry = it.next();
			if (entry.getValue() instanceof XMLAction && !groupNames.contains(entry.getKey())) {
				((XMLAction) entry.getValue()).addEnabledStateRequirement(requirement);
			}
		}
	}

	public void putAction(String name, Action action) {
		actions.put(name, action);
	}

	public void putXMLAction(String name, XMLAction action) {
		actions.put(name, action);
	}

	/**
	 * Returns the action of the given name, or null.
	 */
	public Action getAction(String name) {
		return actions.get(name);
	}

	/**
	 * Performs the action of the given name with the given value as its command; without a value,
	 * with the action's command key, as a button bound to the action fires it. A missing or
	 * disabled action is logged and not performed.
	 */
	public void invokeAction(String name, String value) {
		Action action = actions.get(name);
		if (action == null) {
			editor.getLogger().warning("No action \"" + name + "\".");
		} else if (!action.isEnabled()) {
			editor.getLogger().info("Action \"" + name + "\" is disabled.");
		} else {
			if (value == null && action.getValue(Action.ACTION_COMMAND_KEY) instanceof String) {
				value = (String) action.getValue(Action.ACTION_COMMAND_KEY);
			}
			action.actionPerformed(new ActionEvent(editor.getXMLComponent(), ActionEvent.ACTION_PERFORMED, value));
		}
	}

	/**
	 * Puts every action of the pool that the XML component does not know yet into its action map,
	 * bound to its keystroke.
	 */
	public void createActionMap() {
		JXMLComponentExt component = editor.getXMLComponent();
		for (Iterator<Map.Entry<String, Action>> it = actions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Action> entry = it.next();
			if (component.getActionMap().get(entry.getKey()) == null) {
				component.getKeyBinder().bindAction(entry.getKey(), entry.getValue());
			}
		}
	}

	public void dispose() {
		actions.clear();
		groupNames.clear();
		editorKit = null;
	}
}
