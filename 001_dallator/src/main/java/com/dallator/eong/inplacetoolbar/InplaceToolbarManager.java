/*
 * Decides which in-place toolbar buttons to offer for a caret position or a selection in a styled
 * document, and loads their icons. Action names come from computed style properties: each node and
 * all its ancestors contribute values of the add and remove properties, removals are subtracted,
 * and what is left filters the button rows of a JSON toolbar configuration. Style sheets are kept
 * in a list that outlives any single editor; they are pushed into the editor's document on attach
 * and pulled out on detach. getSelectionActions returns nothing until loadConfig has succeeded,
 * and loadIcons needs an attached editor to resolve its jar path.
 */
package com.dallator.eong.inplacetoolbar;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;

public class InplaceToolbarManager
{
	public static final String ADD_ACTION = "-ro-inplacetoolbaraction-add";
	public static final String REMOVE_ACTION = "-ro-inplacetoolbaraction-remove";

	/**
	 * The order must match ADD_INDEX and REMOVE_INDEX, because collectPropertySets returns one set
	 * per name at the same position.
	 */
	private static final String[] ACTION_NAMES = new String[] { ADD_ACTION, REMOVE_ACTION };
	private static final int ADD_INDEX = 0;
	private static final int REMOVE_INDEX = 1;

	private ArrayList<CSSStyleSheet> styleSheets = null;
	private XHTMLEditorKitExt editorKit = null;
	private HashMap<String, Icon> icons = null;
	private JSONObject toolbarConfig = null;

	/**
	 * Creates a new InplaceToolbarManager.
	 */
	public InplaceToolbarManager(XHTMLEditorKitExt editorKit)
	{
		this.styleSheets = new ArrayList<CSSStyleSheet>();
		this.editorKit = editorKit;
	}

	public void loadConfig(String data) throws JSONException
	{
		// Accepts wrapped data such as "({...})" by dropping the first and last characters; only
		// the opening parenthesis is checked, so the last character is dropped whatever it is.
		if (data.startsWith("("))
			data = data.substring(1, data.length() - 1);
		JSONObject json = new JSONObject(data);
		// The first top-level child that holds an "inplacetoolbar" entry wins; every value must be
		// an object or getJSONObject throws, and if no child matches, toolbarConfig keeps its
		// earlier value.
		Iterator langs = json.keys();
		while (langs.hasNext()) {
			JSONObject lang = json.getJSONObject(langs.next().toString());
			if (lang.has("inplacetoolbar")) {
				toolbarConfig = lang.getJSONObject("inplacetoolbar");
				break;
			}
		}
	}

	public void addStyleSheet(String stylesheet)
	{
		CSSOMParser parser = new CSSOMParser();

		try {
			// On IOException the trace is printed and the sheet is neither stored nor applied.
			CSSStyleSheet sheet = parser.parseStyleSheet(new InputSource(stylesheet));
			// The sheet is stored even without an editor so that attachEditor can apply it later.
			this.styleSheets.add(sheet);
			if (isEditorAttached())	{
				editorKit.getStyledDocument().addStyleSheet((CSSStyleSheetImpl) sheet);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void removeStyleSheet(CSSStyleSheet sheet)
	{
		if (this.styleSheets.contains(sheet)) {
			if (isEditorAttached())
				editorKit.getStyledDocument().removeStyleSheet((CSSStyleSheetImpl) sheet);
			this.styleSheets.remove(sheet);
		}
	}

	public boolean isEditorAttached()
	{
		return this.editorKit != null;
	}

	public void attachEditor(XHTMLEditorKitExt editor)
	{
		// A null argument leaves the current editor in place; the document of a previously
		// attached editor is not touched here.
		if (editor != null) {
			this.editorKit = editor;
			for (int i = 0; i < this.styleSheets.size(); i++)
				editor.getStyledDocument().addStyleSheet((CSSStyleSheetImpl) this.styleSheets.get(i));
		}
	}

	public void detachEditor()
	{
		if (this.editorKit != null) {
			for (int i = 0; i < this.styleSheets.size(); i++)
				this.editorKit.getStyledDocument().removeStyleSheet((CSSStyleSheetImpl) this.styleSheets.get(i));
			this.editorKit = null;
		}
	}

	/**
	 * Returns the configured rows filtered to the actions valid for the range, in configuration
	 * order with empty rows dropped; returns null when there is no config, no editor or no match.
	 */
	public ArrayList<ArrayList<String>> getSelectionActions(DomFragment range)
	{
		if (this.toolbarConfig == null)	return null;

		LinkedHashSet validActions = this.getRangeActions(range);
		if (validActions == null) return null;

		ArrayList<ArrayList<String>> actions = new ArrayList<ArrayList<String>>();
		try {
			// fetch top to bottom
			int rowCount = this.toolbarConfig.length();
			// Counting i down from rowCount still visits rows in order: with two rows, i=2 reads
			// key "0" and its "row1", then i=1 reads "1" and "row2".
			for (int i = rowCount; i > 0; i--) {
				JSONObject row = this.toolbarConfig.getJSONObject(String.valueOf(rowCount - i)).getJSONObject("row" + String.valueOf(rowCount - i + 1));
				ArrayList<String> rowActions = new ArrayList<String>();
				int buttonCount = row.length();
				for (int j = buttonCount; j > 0; j--) {
					// Buttons are looked up under unpadded keys "0", "1" and so on.
					if (validActions.contains(row.getString(String.valueOf(buttonCount - j))))
						rowActions.add(row.getString(String.valueOf(buttonCount - j)));
				}
				if (rowActions.size() > 0)
					actions.add(rowActions);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (actions.size() > 0)
			return actions;
		else
			return null;
	}

	private LinkedHashSet getRangeActions(DomFragment range)
	{
		if (this.editorKit != null) {
			// The caller's range is changed in place.
			this.normalizeRange(range);

			if (range.isCollapsed())
				return this.getNodeActions(new DomPosition(range.getStartNode(), 0));
			else {
				// For a selection, the result is the intersection over every contained node except
				// the common ancestor. The ancestor's own actions, which already include its
				// ancestors', are added afterwards. Example: node sets {bold,link} and {bold} give
				// {bold}; adding the root's {table} gives {bold,table}.
				ArrayList<Node> allNodes = DomRanges.getContainedNodes(range);
				Node root = range.getCommonAncestorContainer();
				allNodes.remove(root);
				LinkedHashSet effectiveActions = new LinkedHashSet();
				for (int i = 0; i < allNodes.size(); i++) {
					Node node = allNodes.get(i);
					LinkedHashSet nodeActions = this.getNodeActions(new DomPosition(node, 0));
					// The first node's set starts the running set; every later set is intersected
					// with it.
					if (i == 0)
						effectiveActions = nodeActions;
					else
						effectiveActions.retainAll(nodeActions);
				}
				// merge root actions into effective actions
				effectiveActions.addAll(this.getNodeActions(new DomPosition(root, 0)));
				return effectiveActions;
			}
		}
		else
			return null;
	}

	private LinkedHashSet getNodeActions(DomPosition cursor)
	{
		if (this.editorKit != null) {
			LinkedHashSet[] actions = this.collectPropertySets(cursor, ACTION_NAMES);
			// A remove entry wins over an add entry whichever ancestor declared either one.
			actions[ADD_INDEX].removeAll(actions[REMOVE_INDEX]);
			return actions[ADD_INDEX];
		}
		else
			return null;
	}

	/**
	 * Works like getSelectionActions for a single position, but checks neither the config nor a
	 * range. Buttons are looked up under the same unpadded keys "0", "1" and so on.
	 */
	public ArrayList<ArrayList<String>> getActionRows(DomPosition cursor)
	{
		LinkedHashSet[] actions = this.collectPropertySets(cursor, ACTION_NAMES);
		if (actions == null) return null;
		actions[ADD_INDEX].removeAll(actions[REMOVE_INDEX]);

		LinkedHashSet validActions = actions[ADD_INDEX];
		if (validActions == null) return null;

		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		try {
			// fetch top to bottom
			int rowCount = this.toolbarConfig.length();
			for (int i = rowCount; i > 0; i--) {
				JSONObject row = this.toolbarConfig.getJSONObject(String.valueOf(rowCount - i)).getJSONObject("row" + String.valueOf(rowCount - i + 1));
				ArrayList<String> rowActions = new ArrayList<String>();
				int buttonCount = row.length();
				for (int j = buttonCount; j > 0; j--) {
					String key = String.valueOf(buttonCount - j);
					String val = row.getString(key);
					if (validActions.contains(val))
						rowActions.add(val);
				}
				if (rowActions.size() > 0)
					rows.add(rowActions);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (rows.size() > 0)
			return rows;
		else
			return null;
	}

	protected LinkedHashSet[] collectPropertySets(DomPosition cursor, String[] properties)
	{
		if (!(cursor == null || this.editorKit == null)) {
			LinkedHashSet[] values = new LinkedHashSet[properties.length];
			for (int i = 0; i < values.length; i++)
				values[i] = new LinkedHashSet();
			// One shared set per property collects values from the node up through every ancestor,
			// so each set holds the union along that path in nearest-first insertion order.
			return this.collectAncestorValues(cursor.getNode(), values, properties);
		}
		else
			return null;
	}

	private LinkedHashSet[] collectAncestorValues(Node node, LinkedHashSet[] actions, String[] properties)
	{
		if (!(node == null || this.editorKit == null || actions == null)) {
			for (int i = 0; i < actions.length; i++)
				actions[i].addAll(this.getPropertyValues(node, properties[i]));
			// Recursion ends when getParentNode yields null, so its depth equals the node's depth
			// in the tree.
			this.collectAncestorValues(node.getParentNode(), actions, properties);
		}
		return actions;
	}

	private ArrayList getPropertyValues(Node node, String property)
	{
		ArrayList actions = new ArrayList();
		// A null or empty computed value adds nothing for this node.
		String[] values = this.splitPropertyValue(this.editorKit.getComputedPropertyValue(node, property));
		if (values != null) {
			for (int i = 0; i < values.length; i++)
				actions.add(values[i]);
		}
		return actions;
	}

	private String[] splitPropertyValue(String value)
	{
		// For example, "bold, italic;" becomes ["bold","italic"]; only space characters are
		// stripped, not tabs.
		if (value != null && value.length() > 0) {
			// remove whitespace
			value = value.replaceAll(" ", "");
			// split at comma
			String[] values = value.split(",");
			String lastValue = values[values.length - 1];
			if (lastValue.endsWith(";"))
				// remove trailing semicolon
				values[values.length - 1] = lastValue.substring(0, lastValue.length() - 1);
			return values;
		}
		else
			return null;
	}

	/**
	 * Moves the start of the range forward while it sits at the end of its node
	 * and the end of the range backward while it sits at the start of its node,
	 * stopping at the common ancestor container.
	 *
	 * @param range the range to adjust
	 */
	private void normalizeRange(DomFragment range)
	{
		Node root = range.getCommonAncestorContainer();
		DomPosition start = range.getStartPosition();
		while (start != null) {
			// The start moves forward while it sits at its node's end, for example offset 5 in a
			// 5-character text node, so a node the selection merely touches is skipped. The walk
			// stops at the common ancestor.
			if (!(start.getOffset() == DomPosition.getNodeLength(start.getNode()) && !start.getNode().equals(root)))
				break;
			start = start.next();
		}
		// If next() runs out to null, the original start is kept.
		if (start != null)
			range.setStartPosition(start);

		DomPosition end = range.getEndPosition();
		while (end != null) {
			// Mirror of the start loop: the end moves back while it sits at offset 0 of a node
			// other than the common ancestor.
			if (!(end.getOffset() == 0 && !end.getNode().equals(root)))
				break;
			end = end.previous();
		}
		if (end != null)
			range.setEndPosition(end);
	}

	/**
	 * Gets the loaded value of icons.
	 *
	 * @return the loaded value of icons
	 */
	public HashMap<String, Icon> getIcons()
	{
		return this.icons;
	}

	/**
	 * Resolves the jar path against the editor's code base and opens it through a jar: URL. Each
	 * entry that decodes as an image is mapped under its name minus the last extension, so
	 * "icons/bold.png" becomes "icons/bold". If the jar cannot be opened, icons stays as it was.
	 */
	public void loadIcons(String iconsJar)
	{
		if (iconsJar == null || iconsJar.equals("")) return;

		JarURLConnection connection = null;
		JarFile jar = null;
		try {
			URL url = new URL(editorKit.getEditor().getCodeBase(), iconsJar);
			connection = (JarURLConnection) new URL("jar", "", url + "!/").openConnection();
			connection.setUseCaches(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (connection == null)	return;

		try {
			jar = connection.getJarFile();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (jar == null) return;
		// The map is replaced only after the jar has opened.
		this.icons = new HashMap<String, Icon>();

		Enumeration<JarEntry> iter = jar.entries();
		while (iter.hasMoreElements()) {
			JarEntry entry = iter.nextElement();
			Icon img = null;
			InputStream in = null;
			try {
				// only read files which are valid images
				in = jar.getInputStream(entry);
				img = new ImageIcon(ImageIO.read(in));
			}
			catch (Exception e) {
				continue;
			}
			finally {
				if (in != null)
					try { in.close(); } catch (IOException e) { }
			}
			if (img != null) {
				int index = entry.getName().lastIndexOf('.');
				// Entries whose name has no dot are not stored.
				if (index > -1)
					icons.put(entry.getName().substring(0, index), img);
			}
		}
		try { jar.close(); } catch (IOException e) { }
	}
}
