/*
 * Builds a Swing popup of editing commands from a JSON specification, showing only the actions
 * that the context action manager allows at the caret or selection. setContextMenuJSON must run
 * first to pick out the "contextmenu" object. createMenu then clears the popup and walks that
 * object recursively through addEntries, which hands leaf action lists to collectActions, named
 * nested menus to buildSubmenus and grouping objects to addGroupEntries. A MenuBuilder carries the
 * allowed names, the current group and the target menu, and titles each item from the editor
 * configuration's menu JSON. Three reserved keys are replaced by thesaurus, spelling and font
 * family entries built from live editor state.
 */
package com.dallator.eong.util.ui;

import com.dallator.edf.ContextActionManager;
import com.dallator.edf.XMLAction;
import com.dallator.edf.spellcheck.SpellCheckMenuItemBuilder;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.Editor;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.action.ActionProperties;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.ScrollableMenu;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context menu that is built from a JSON specification.
 */
public class ContextMenu extends JPopupMenu {
	/**
	 * Reserved action names, compared ignoring case. collectActions keeps them whatever the
	 * allowed set says, and addEntries swaps them for menus built by buildThesaurusMenu,
	 * buildSpellCheckMenu and buildFontFamilyMenu.
	 */
	private static final String thesaurusContextKey = "thesaurus-context", spellCheckContextKey = "spellcheck-context", fontFamilyContextKey = "font-family-context";
	private static final String contextMenuName = "ContextMenu";
	private static final Object lock = new Object();
	private Editor editor = null;
	private EditorConfiguration editorConfiguration = null;
	/**
	 * The "contextmenu" object picked by setContextMenuJSON; while it is null, createMenu leaves
	 * the popup empty.
	 */
	private JSONObject contextJson = null;
	/**
	 * Re-read from the editor configuration on every createMenu call; addNamedAction takes each
	 * action's "title" from it.
	 */
	private JSONObject menuJson = null;
	private ArrayList entries = null;
	/**
	 * Menus that have already received a non-empty block of entries, so that the next non-empty
	 * block for the same menu gets a separator in front. It is not cleared by createMenu, but the
	 * item-count checks in addEntries keep a freshly emptied menu from starting with a separator.
	 */
	private HashSet separatorComponents = new HashSet();
	/**
	 * Initializes the menu.
	 * @param editor Editor.
	 */
	public ContextMenu(Editor editor) {
		this.editor = editor;
		// The configuration is kept so that createMenu can fetch the menu JSON at build time
		// rather than at construction.
		editorConfiguration = editor.getEditorConfiguration();
	}

	/**
	 * Initializes the JSON for the context menu.
	 * @param contextMenuSpecification JSON specification of the context menu.
	 * @throws JSONException
	 */
	public void setContextMenuJSON(String contextMenuSpecification) throws JSONException {
		//Get the proper json object from the specification.
		JSONObject json = null;
		// Only the leading "(" is checked, and then the first and last characters are both
		// dropped, so "({...})" becomes "{...}".
		if (contextMenuSpecification.startsWith("(")) {
			contextMenuSpecification = contextMenuSpecification.substring(1, contextMenuSpecification.length()-1);
		}
		json = new JSONObject(contextMenuSpecification);

		// Takes the first top-level value, in the iterator's order, that has a "contextmenu" key;
		// a top-level value that is not an object makes getJSONObject throw. If nothing matches,
		// contextJson keeps whatever it held before.
		Iterator keys = json.keys();
		while( keys.hasNext() ) {
			String key = keys.next().toString();
			JSONObject jObj = json.getJSONObject(key);
			if( jObj.has("contextmenu")) {
				contextJson = jObj.getJSONObject("contextmenu");
				break;
			}
		}
	}

	/**
	 * Method to tell whether the menu has entries or not.
	 * @return Whether the menu is empty.
	 */
	public boolean hasEntries() {
    	// True as soon as any child exists; createMenu empties the popup before rebuilding, so
    	// this reflects only the latest build.
    	if( getSubElements().length > 0 ) {
    		return true;
    	}
    	return false;
    }

	/**
	 * This is the main call to build the menu.
	 * We first try and make sure that the contextJSON and menuJSON aren't null.
	 * If there are values there, then we start to recurse down them and build our menu in the main call.
	 */
    public void createMenu() {
    	XHTMLEditorKitExt editorKit = editor.getXHTMLEditorKitExt();
    	// Clearing first makes every call a full rebuild for the current caret instead of
    	// appending to the last menu.
    	removeAll();

    	HashSet allowedNames = null;
    	ContextActionManager manager = editorKit.getContextActionManager();
    	BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();
    	// No selection gives an empty set, so only the reserved keys survive collectActions. A
    	// collapsed selection (start equal to end) asks for the names at that point, and a range
    	// asks for the names inside it.
    	if( selection == null ) {
    		allowedNames = new HashSet();
    	} else {
    		if( selection.getStartBoundaryPoint().compareTo(selection.getEndBoundaryPoint()) == 0 ) {
    			allowedNames = manager.getContextActions(selection.getStartBoundaryPoint());
    		} else {
    			allowedNames = manager.getContextActions(selection);
    		}
    	}

    	// The root builder writes into this popup with no group; submenus get builders of their
    	// own in buildSubmenus.
    	MenuBuilder builder = new MenuBuilder(editorKit,editor,allowedNames);
    	builder.setGroup(null);
    	builder.setTargetPopup(this);

    	// Early exit case without Json.
    	if( contextJson == null ) {
    		return;
    	}

    	// Make sure our menu Json is loaded.
    	if( editorConfiguration.getMenuJSON() == null ) {
    		// Without the menu JSON, addNamedAction could resolve no titles, so the popup stays
    		// empty.
    		return;
    	}
    	menuJson = editorConfiguration.getMenuJSON();

		if( contextJson == null ) {
			return;
		}

    	// Entries are handled in sorted key order, and keys compare as strings, so "10" comes
    	// before "2". A malformed entry only prints its stack trace, and the remaining entries are
    	// still added.
    	Iterator menuContents = contextJson.keySet().stream().sorted().iterator();
    	while(menuContents.hasNext()) {
    		String keyId = menuContents.next().toString();
    		JSONObject rootItems = null;
    		try {
    			rootItems = contextJson.getJSONObject(keyId);
    			addEntries(rootItems, builder, editorKit, allowedNames, this);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }

	/**
	 * This method determines what items are added to the menu.
	 * It has branching logic that determines whether there are actions, submenus, or groups (default case).
	 * Actions: these are the leaves of the menu,
	 *          these are added if they are available and allowed in the current context.
	 * Submenus: these are parents of actions, and contain the top level menu for each menu item.
	 * @param rootObject Root JSONObject of the specification.
	 * @param builder Builder to help create the menu.
	 * @param kit Editor Kit.
	 * @param allowed HashSet to help control what content is seen.
	 * @param menu JComponent that is the parent menu of whatever we are adding.
	 * @throws JSONException
	 */
    private void addEntries(JSONObject rootObject, MenuBuilder builder, XHTMLEditorKitExt kit, HashSet allowed, JComponent menu) throws JSONException {
    	// An object with "actions" is a leaf block, one with "submenus" is a block of nested
    	// menus, and anything else is a grouping object whose keys are walked again. "actions"
    	// wins when both keys are present.
    	if( rootObject.has("actions")) {
    		LinkedHashSet menuItems = collectActions(rootObject, builder, kit, allowed, menu);
    		// If this menu already got a block and the new block is non-empty, a separator goes in
    		// first, but only when the menu already shows items. For example, group A adds Cut and
    		// Copy and group B yields Paste, giving Cut, Copy, separator, Paste.
    		if( separatorComponents.contains(menu) && !menuItems.isEmpty() ) {
    			if( menu instanceof JMenu ) {
    				JMenu jMenu = (JMenu)menu;
    				if( jMenu.getItemCount() > 0 ) {
    					jMenu.addSeparator();
    				}
    			} else if( menu instanceof ContextMenu ) {
    				ContextMenu cMenu = (ContextMenu)menu;
    				if( cMenu.getSubElements().length > 0 ) {
    					cMenu.addSeparator();
    				}
    			}
    			separatorComponents.remove(menu);
    		}

    		// An empty block returns here, before the menu is marked, so it adds neither items nor
    		// a separator.
    		if( !menuItems.isEmpty() == false ) {
    			return;
    		}
    		// The marker was removed above and is set again here, so the block after this one is
    		// separated as well.
    		separatorComponents.add(menu);

    		//Build the menu.
			Iterator menuContents = menuItems.iterator();
			while(menuContents.hasNext()) {
				String item = menuContents.next().toString();
				// The thesaurus and spelling menus are skipped when their builders return null,
				// that is, when there are no synonyms or the word at the caret is not misspelled.
				if( item.equalsIgnoreCase(thesaurusContextKey) ) {
					JMenu thesaurusMenu = buildThesaurusMenu();
					if( thesaurusMenu != null ) {
						menu.add(thesaurusMenu);
					}
				} else if( item.equalsIgnoreCase(spellCheckContextKey) ) {
					JMenu spellCheckMenu = buildSpellCheckMenu();
					if( spellCheckMenu != null ) {
						menu.add(spellCheckMenu);
					}
				} else if( item.equalsIgnoreCase(fontFamilyContextKey) ) {
					// The font items are added straight into this menu, so the font-family key may
					// only appear where menu is a ScrollableMenu, such as a submenu from
					// buildSubmenus; the popup itself would fail this cast.
					buildFontFamilyMenu((ScrollableMenu)menu);
				} else {
					// The builder adds to its own target, not to menu, so callers keep the
					// builder's target and menu the same.
					builder.addNamedAction(item);
				}
			}
    	} else if( rootObject.has("submenus")) {
    		LinkedHashSet menuItems = buildSubmenus(rootObject, builder, kit, allowed, menu);
    		if( separatorComponents.contains(menu) && !menuItems.isEmpty() ) {
    			// The class tests are exact, so a ScrollableMenu parent matches neither branch and
    			// gets no separator, though it is still unmarked below.
    			if( menu.getClass() == JMenu.class ) {
    				JMenu jMenu = (JMenu)menu;
    				if( jMenu.getItemCount() > 0 ) {
    					jMenu.addSeparator();
    				}
    			} else if( menu.getClass() == ContextMenu.class ) {
    				ContextMenu cMenu = (ContextMenu)menu;
    				if( cMenu.getSubElements().length > 0 ) {
    					cMenu.addSeparator();
    				}
    			}
    			separatorComponents.remove(menu);
    		}

    		if( !menuItems.isEmpty() == false ) {
    			return;
    		}
    		separatorComponents.add(menu);

    		//Build the menu.
			Iterator menuContents = menuItems.iterator();
			while(menuContents.hasNext()) {
				// Every element is a ScrollableMenu created in buildSubmenus, so the cast holds.
				JMenu subMenu = (JMenu)menuContents.next();
				menu.add(subMenu);
			}
    	} else {
    		addGroupEntries(rootObject, builder, kit, allowed, menu);
    	}
    }

    /**
     * Gets the list of actions to be added to the menu in a linked hash set.
     * @param actionContainer Input JSONObject holding the specified actions.
     * @param builder Builder to help create menu.
     * @param kit Editor kit.
     * @param allowed HashSet to keep track of what is allowed in context.
     * @return HashSet updated based on context and list of items specified.
     * @throws JSONException
     */
    private LinkedHashSet collectActions(JSONObject actionContainer, MenuBuilder builder, XHTMLEditorKitExt kit, HashSet allowed, JComponent menu) throws JSONException {
		// Every value of the container must be an object, or getJSONObject throws; inside it,
		// strings are candidate names and nested objects are collected recursively, with their
		// names filtered a second time. The LinkedHashSet keeps first-seen order and drops
		// repeats, so "copy", "paste", "copy" gives [copy, paste].
		LinkedHashSet set = new LinkedHashSet();
	    Iterator actionsKeys = actionContainer.keySet().stream().sorted().iterator();
		while(actionsKeys.hasNext()) {
			String actionID = actionsKeys.next().toString();
			JSONObject actionsJson = actionContainer.getJSONObject(actionID);
			String key = null;
		    Iterator keys = actionsJson.keySet().stream().sorted().iterator();
			while(keys.hasNext()) {
				key = keys.next().toString();
				// optJSONObject returns null for a non-object value, which sends plain strings to
				// the getString branch.
				JSONObject groupsJson = actionsJson.optJSONObject(key);
				if( groupsJson != null ) {
					Object[] children = collectActions(groupsJson, builder, kit, allowed, menu).toArray() ;
					for( int i = 0; i < children.length; i++ ) {
						String child = children[i].toString();
						// Hard code in the proper handling...
						if( child.equalsIgnoreCase(thesaurusContextKey) || child.equalsIgnoreCase(spellCheckContextKey) || child
								.equalsIgnoreCase(fontFamilyContextKey) ) {
							set.add(child);
						} else {
							// isAllowed needs the name, or the builder's current group, in the
							// allowed set, and also needs the kit to have an action of that name.
							if( builder.isAllowed(child) == true ) {
								set.add(child);
							}
						}
					}
				} else {
					String name = actionsJson.getString(key);
					// Hard code in the proper handling...
					if( name.equalsIgnoreCase(thesaurusContextKey) || name.equalsIgnoreCase(spellCheckContextKey) || name
							.equalsIgnoreCase(fontFamilyContextKey) ) {
						set.add(name);
					} else {
						if( builder.isAllowed(name) == true ) {
							set.add(name);
						}
					}
				}
			}
		}
		return set;
    }

    /**
     * Expects three levels of objects below rootObject and turns every third-level group that has
     * a "name" into a ScrollableMenu titled through getLocaleCodeFromString. Each submenu gets a
     * fresh builder with no group but the same allowed set, and is filled by recursing into
     * addEntries. Groups without "name" are skipped, and any non-object value along the way throws
     * JSONException.
     */
    private LinkedHashSet buildSubmenus( JSONObject rootObject, MenuBuilder builder, XHTMLEditorKitExt kit, HashSet allowed, JComponent menu ) throws JSONException {
    	LinkedHashSet set = new LinkedHashSet();
	    Iterator actionsKeys = rootObject.keySet().stream().sorted().iterator();
		while(actionsKeys.hasNext()) {
			String actionID = actionsKeys.next().toString();
			JSONObject actionsJson = rootObject.getJSONObject(actionID);
			String key = null;
		    Iterator keys = actionsJson.keySet().stream().sorted().iterator();
			while(keys.hasNext()) {
				key = keys.next().toString();
				JSONObject groupsJson = actionsJson.getJSONObject(key);
	    	    Iterator groupKeys = groupsJson.keySet().stream().sorted().iterator();
	    		while(groupKeys.hasNext()) {
	    			key = groupKeys.next().toString();
	    			JSONObject groupJson = groupsJson.getJSONObject(key);
	    			if( groupJson.has("name") ) {
	    				String name = groupJson.getString("name");
	    				String menuName = editor.getLocaleCodeFromString(name);

	    				// Make the submenu...
	    				ScrollableMenu submenu = new ScrollableMenu(menuName);
	    				MenuBuilder submenuBuilder = new MenuBuilder(kit, editor, allowed);
	    		    	submenuBuilder.setGroup(null);
	    		    	submenuBuilder.setTargetMenu(submenu);

	    		    	addEntries(groupJson, submenuBuilder, kit, allowed, submenu);

	    		    	// A submenu is kept as soon as it holds an item; an empty one is dropped.
	    		    	if(submenu.getItemCount() > 0) {
	    		    		set.add(submenu);
	    		    	}
	    			}
	    		}
			}
		}
		return set;
    }

    /**
     * Walks the entries of a grouping object; a group is only added when it yields allowed actions.
     * @param groupingData JSONObject holding the groups.
     * @param builder Builder to help create the menu.
     * @param kit Editor kit.
     * @param allowed HashSet to keep track of what is allowed in context.
     * @param menu JComponent that is the parent menu of whatever we are adding.
     * @throws JSONException
     */
    private void addGroupEntries(JSONObject groupingData, MenuBuilder builder, XHTMLEditorKitExt kit, HashSet allowed, JComponent menu) throws JSONException {
		// Skips the "name" label key. A key containing "group" anywhere, such as "group1" or
		// "subgroup", becomes the builder's group, so its actions pass when that group name is
		// itself allowed. The group stays set for later keys until another such key replaces it,
		// and the group object is entered only when collectActions over that group object yields
		// something.
		Iterator groupKeys = groupingData.keySet().stream().sorted().iterator();
		while(groupKeys.hasNext()) {
			String key = groupKeys.next().toString();
			if( key.equals("name")) {
				continue;
			}
			if( key.indexOf("group") != -1 ) {
				builder.setGroup(key);
				JSONObject groupObject = groupingData.getJSONObject(key);
				LinkedHashSet items = collectActions(groupObject, builder, kit, allowed, menu );
				if( !items.isEmpty() ) {
					addEntries(groupObject, builder, kit, allowed, menu);
				}
			} else {
				// Keys without "group" are recursed into and leave the current group unchanged.
				JSONObject groupObject = groupingData.getJSONObject(key);
				addEntries(groupObject, builder, kit, allowed, menu);
			}
		}
    }

    /**
     * Holds the helpers to add different kinds of names to our menu.
     */
	private class MenuBuilder {
		private XHTMLEditorKitExt editorKit = null;
		private Editor editor = null;
		private HashSet allowedNames = null;
		/**
		 * When this is non-null and is itself in allowedNames, every name counts as allowed.
		 */
		private String group = null;
		/**
		 * targetMenu and targetPopup are exclusive: each setter clears the other, and with neither
		 * set, the add methods return false.
		 */
		private JMenu targetMenu = null;
		private JPopupMenu targetPopup = null;

		/**
		 * Constructor.
		 *
		 * @param _editorKit Initialize to XHTML editor kit from editor passed in.
		 * @param _editor Editor passed in.
		 * @param _allowedNames Names of the actions that are currently allowed.
		 */
		public MenuBuilder(XHTMLEditorKitExt _editorKit, Editor _editor, HashSet _allowedNames) {
			editorKit = _editorKit;
			editor = _editor;
			allowedNames = _allowedNames;
		}

		/**
		 * Sets a menu to add items to.
		 * @param _targetMenu Menu to add to...
		 */
		public void setTargetMenu(JMenu _targetMenu) {
			targetPopup = null;
			targetMenu = _targetMenu;
		}

		public JMenu getMenu() {
			return targetMenu;
		}

		public void setTargetPopup(JPopupMenu _targetPopup) {
			targetMenu = null;
			targetPopup = _targetPopup;
		}

		public void setGroup(String _group) {
			group = _group;
		}

		public boolean addCheckBoxItem(String name) {
			if(!((allowedNames.contains(name)) || ((group != null) && allowedNames.contains(group)))) {
				return false;
			}
			if( targetMenu != null ) {
				// The lookup key comes from the name, so "insert-table" becomes "L_INSERT_TABLE".
				// The kit's action is renamed with the getLocaleCodeFromString result before the
				// check box item is created.
				String menuKey = ("L_"+name.replaceAll("-","_")).toUpperCase();
				XMLAction action = editorKit.getAction(name);
				action.setName(editor.getLocaleCodeFromString(menuKey));
				JCheckBoxMenuItem item = editor.createXMLCheckBoxMenuItem(name);
				targetMenu.add(item);
			} else if( targetPopup != null ) {
				String menuKey = ("L_"+name.replaceAll("-","_")).toUpperCase();
				XMLAction action = editorKit.getAction(name);
				action.setName(editor.getLocaleCodeFromString(menuKey));
				JCheckBoxMenuItem item = editor.createXMLCheckBoxMenuItem(name);
				targetPopup.add(item);
			} else {
				return false;
			}
			return true;
		}

		/**
		 * Works like addCheckBoxItem but adds the action itself as a plain item. replace and
		 * replaceAll give the same key here, because "-" has no special meaning in a regular
		 * expression.
		 */
		public boolean addActionItem(String name) {
			if(!((allowedNames.contains(name)) || ((group != null) && allowedNames.contains(group)))) {
				return false;
			}
			XMLAction action = editorKit.getAction(name);
			if( targetMenu != null ) {
				String menuKey = ("L_"+name.replace("-","_")).toUpperCase();
				action.setName(editor.getLocaleCodeFromString(menuKey));
				targetMenu.add(action);
			} else if( targetPopup != null ) {
				String menuKey = ("L_"+name.replace("-","_")).toUpperCase();
				action.setName(editor.getLocaleCodeFromString(menuKey));
				targetPopup.add(action);
			} else {
				return false;
			}
			return true;
		}

		public boolean isAllowed( String name ) {
			if(!((allowedNames.contains(name)) || ((group != null) && allowedNames.contains(group)))) {
				return false;
			}
			XMLAction action = editorKit.getAction(name);
			if( action == null ) {
				return false;
			}
			return true;
		}

		public boolean addNamedAction(String name) {
			String title = null;
			try {
				JSONObject getNameFromJSON;
				// The title lookup runs before the allowed check, so a name missing from the menu
				// JSON prints the exception and returns false even when the action is allowed.
				getNameFromJSON = menuJson.getJSONObject(name);
				title = editor.getLocaleCodeFromString(getNameFromJSON.getString("title"));
			} catch ( JSONException e ) {
				e.printStackTrace();
				return false;
			}

			if( !isAllowed(name) ) {
				return false;
			}
			XMLAction action = editorKit.getAction(name);
			if( action == null ) {
				editor.getLogger().severe("Could not determine XMLAction in context menu: " + name);
				return false;
			}
			if( targetMenu != null ) {
				// The action is renamed to the configured title and then added to whichever target
				// is set.
				action.setName(title);
				targetMenu.add(action);
			} else if( targetPopup != null ) {
				action.setName(title);
				targetPopup.add(action);
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * This builds the spelling menu.
	 * @return JMenu to add to some context.
	 */
	private JMenu buildSpellCheckMenu() {
		// Construct the spell checker menu.
		JXMLComponentExt xmlComponent = editor.getXMLComponent();
		SpellCheckMenuItemBuilder builder = xmlComponent.getSpellChecker().getMenuItemBuilder();
		// Uses the caret's minimum boundary point, so with a selection, the word at its start is
		// checked. The method returns null when that point is not misspelled.
		BoundaryPoint position = xmlComponent.getCaret().getMinBoundaryPoint();
		JMenu menu = null;
		if( builder.isMisspelled(position) ) {
			Action[] actions = builder.getSuggestionActions(position);
			menu = new JMenu(editor.getLocaleCodeFromString("L_SUGGESTIONS"));
			// The separator follows only when there is at least one suggestion, so a word without
			// suggestions shows just the ignore and dictionary entries, each only when its builder
			// returns an action.
			if( (actions != null) && (actions.length > 0) ) {
				for( int i = 0; i < actions.length; i++ ) {
					JMenuItem item = new JMenuItem(actions[i]);
					menu.add(item);
				}
				menu.addSeparator();
			}
			Action action1 = builder.createIgnoreAllAction(editor.getLocaleCodeFromString("L_IGNORE_ALL"), position);
			Action action2 = builder.createAddToDictionaryAction(editor.getLocaleCodeFromString("L_ADD_TO_DICTIONARY"), position);
			if (action1!=null||action2!=null) {
				if (action1!=null) {
					JMenuItem item1 = new JMenuItem(action1);
					menu.add(item1);
				}
				if (action2!=null) {
					JMenuItem item2 = new JMenuItem(action2);
					menu.add(item2);
				}
			}
		}
		return menu;
	}

	/**
	 * This builds the font family menu.
	 * @param parentMenu Menu that receives the font family items.
	 * @return JMenu to add to some context.
	 */
	private JMenu buildFontFamilyMenu(ScrollableMenu parentMenu) {
		String[] fontNames = getFontFamilyNames();
		JCheckBoxMenuItem[] checkMenuItems = new JCheckBoxMenuItem[fontNames.length];
		// Makes one check item per family, with "[Default]" first. Each item gets a new
		// SetFontFamilyAction registered in the kit via putAction, and the action's
		// "SelectedState" is bound to the item so that the check mark follows it.
		for( int i = 0; i < fontNames.length; i++ ) {
			checkMenuItems[i] = new JCheckBoxMenuItem(fontNames[i]);
			XHTMLEditorKit.SetFontFamilyAction action = new XHTMLEditorKit.SetFontFamilyAction(fontNames[i], false,  editor.getXHTMLEditorKitExt(), fontNames[i], fontNames[i]);
			ActionProperties.bind(action, "SelectedState", checkMenuItems[i]);
			editor.getXHTMLEditorKitExt().putAction(action);
			checkMenuItems[i].setAction(action);
			parentMenu.add(checkMenuItems[i]);
		}
		// Returns the same menu it was given, now holding the font items.
		return parentMenu;
	}

	/**
	 * Builds the thesaurus menu.
	 * @return JMenu to add to some context.
	 */
	private JMenu buildThesaurusMenu() {
		// Construct the thesaurus menu.
		JXMLComponentExt xmlComponent = editor.getXMLComponent();
		// Each vector for the caret's dot is one group: its first action labels the submenu and
		// the rest become items, so a vector of three actions yields a submenu with two synonyms.
		Vector[] vectors = xmlComponent.getThesaurus().getMenuItemBuilder().getSynonymActions(xmlComponent.getCaret().getDot());
		JMenu synonymsMenu = new JMenu(editor.getLocaleCodeFromString("L_SYNONYMS"));
		if( (vectors != null) && (vectors.length > 0) ) {
			for( int i = 0; i < vectors.length; i++ ) {
				Vector actionVector = vectors[i];
				ScrollableMenu synonymMenu = new ScrollableMenu(((Action)actionVector.firstElement()).getValue(Action.NAME).toString());
				for( int j = 1; j < actionVector.size(); j++ ) {
					JMenuItem item = new JMenuItem((Action)actionVector.elementAt(j));
					synonymMenu.add(item);
				}
				synonymsMenu.add(synonymMenu);
			}
			synonymsMenu.addSeparator();
			JMenuItem moreMenu = new JMenuItem();
			moreMenu.setAction(editor.getXMLAction("thesaurus-dialog"));
			// Calling setText after setAction replaces the text that the action supplied.
			moreMenu.setText("Thesaurus Dialog");
			synonymsMenu.add(moreMenu);
			return synonymsMenu;
		}
		// null when there are no vectors, so addEntries leaves the thesaurus entry out.
		return null;
	}

	/**
	 * Gets the name of the font families installed on the system.
	 * @return String array of available font families.
	 */
	private String[] getFontFamilyNames() {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] rawList = environment.getAvailableFontFamilyNames();
		// The result is one longer than the installed list, with "[Default]" at index 0 and the
		// families shifted up by one; 120 families give 121 entries.
		String[] result = new String[rawList.length+1];
		result[0] = "[Default]";
		System.arraycopy(rawList, 0, result, 1, rawList.length);
		return result;
	}
}
