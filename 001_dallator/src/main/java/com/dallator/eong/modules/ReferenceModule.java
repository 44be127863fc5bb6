/*
 * Connects bookmark and hyperlink editing to the editor kit and reports the current bookmark and
 * hyperlink state as JSON. registerActions installs this module's own action subclasses alongside
 * three ReferenceToolkit actions. The actions take their input from the event's action command: a
 * plain bookmark name for the bookmark actions, and a JSON object string for hyperlink insertion.
 * In the other direction, getBookmarkJson and getHyperlinkJson read state through BookmarkInfo and
 * HyperlinkInfo and return only the non-empty fields, or null when none apply. The static title
 * and target descriptors are shared by insertion, removal and reading, so the same attribute
 * formats are written, cleared and reported.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.references.BookmarkEditing;
import com.dallator.edf.references.HyperlinkEditing;
import com.dallator.edf.references.HyperlinkRemoval;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.eong.resources.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class ReferenceModule {

	public static final String changeBookmarkAction = "change-bookmark";
	public static final String insertBookmarkAction = "insert-bookmark";
	public static final String insertHyperlinkAction = "insert-hyperlink";
	public static final String moveToBookmarkAction = "move-to-bookmark";
	public static final String removeHyperlinkAction = "remove-hyperlink";
	public static final String moveToNextBookmarkAction = "move-to-next-bookmark";
	public static final String moveToPreviousBookmarkAction = "move-to-previous-bookmark";
	public static final String removeBookmarkAction = "remove-bookmark";
	public static final String targetAttribute = "target";
	public static final String hrefAttribute = "href";
	public static final String titleAttribute = "title";
	public static final String textAttribute = "text";
	public static final String nameAttribute = "name";

	/**
	 * Used by insertHyperLink, RemoveHyperlinkActionImpl and HyperlinkInfo alike, so changing the
	 * element or attribute name here changes all three at once.
	 */
	public static final AttributeFormatDescriptor targetFormat = new AttributeFormatDescriptor("a", "target", new String[]{""},  true);
	public static final AttributeFormatDescriptor titleFormat = new AttributeFormatDescriptor("a", "title", new String[]{""},  true);
	
	private XMLEditorKit editorKit = null;
	private LocalizedStrings resources = null;
	/**
	 * Created on first use and then kept. This is sound because BookmarkInfo asks the toolkit
	 * afresh on every call.
	 */
	private BookmarkInfo bookmarkInfo = null;
	/**
	 * Unlike bookmarkInfo, this holds values captured once in the HyperlinkInfo constructor, which
	 * is why getHyperlinkJson discards it after each use.
	 */
	private HyperlinkInfo hyperlinkInfo = null;
			
	public ReferenceModule(XMLEditorKit editorKit, LocalizedStrings resources) {
		super();
		this.editorKit = editorKit;
		this.resources = resources;
	}

	public void registerActions() {
		editorKit.putAction(new ReferenceModule.InsertBookmarkActionImpl(insertBookmarkAction, editorKit, resources.getString("L_INSERT_BOOKMARK")));
		editorKit.putAction(new ReferenceModule.MoveToBookmarkAction(moveToBookmarkAction, false, editorKit, resources.getString("L_MOVE_TO_BOOKMARK")));
		editorKit.putAction(new ReferenceModule.RemoveHyperlinkActionImpl(removeHyperlinkAction, editorKit, resources.getString("L_REMOVE_HYPERLINK")));
		editorKit.putAction(new ReferenceModule.ChangeBookmarkActionImpl(changeBookmarkAction, editorKit, resources.getString("L_CHANGE_BOOKMARK")));
		editorKit.putAction(new ReferenceModule.InsertHyperlinkAction(insertHyperlinkAction, false, editorKit, resources.getString("L_INSERT_HYPERLINK_DIALOG")));
		editorKit.putAction(new ReferenceToolkit.MoveToNextBookmarkAction(moveToNextBookmarkAction, false, editorKit, resources.getString("L_MOVE_TO_NEXT_BOOKMARK")));
		editorKit.putAction(new ReferenceToolkit.MoveToPreviousBookmarkAction(moveToPreviousBookmarkAction, false, editorKit, resources.getString("L_MOVE_TO_PREVIOUS_BOOKMARK")));
		editorKit.putAction(new ReferenceToolkit.RemoveBookmarkAction(removeBookmarkAction, false, editorKit, resources.getString("L_REMOVE_BOOKMARK")));
	}
		
	/**
	 * Returns a new JSONArray of every name the toolkit's bookmark name collector finds.
	 */
	public JSONArray getBookmarkNames() {
		bookmarkInfo = bookmarkInfo == null ? new BookmarkInfo(editorKit) : bookmarkInfo;
		return bookmarkInfo.getBookmarkNames();
	}

	/**
	 * Returns an object with only a name key when the toolkit reports exactly one bookmark, and
	 * null otherwise. For example, with two bookmarks reported, getBookmarkAnchor yields an empty
	 * string and this method returns null. If put throws JSONException, the object built so far is
	 * returned instead of null.
	 */
	public JSONObject getBookmarkJson() {
		JSONObject json = new JSONObject();
		bookmarkInfo = bookmarkInfo == null ? new BookmarkInfo(editorKit) : bookmarkInfo;
	    try {
			if(!bookmarkInfo.getBookmarkAnchor().equals("")) {
        		json.put( nameAttribute, bookmarkInfo.getBookmarkAnchor() );
        	}
	    	if(json.length() > 0) {
	    		return json;
	    	}
	    	return null;
	    } catch (JSONException e) {
			e.printStackTrace();
		}
		      
		return json;
	}

	/**
	 * Each call builds a new HyperlinkInfo from the current toolkit state, and the finally block
	 * clears the field, so no call sees values from an earlier one. Only non-empty fields are
	 * added. For example, a link with href #top and text Top but no title or target gives
	 * {"href":"#top","text":"Top"}. An object with no fields is returned as null.
	 */
	public JSONObject getHyperlinkJson() {
		JSONObject json = new JSONObject();
		hyperlinkInfo = hyperlinkInfo == null ? new HyperlinkInfo(editorKit.getReferenceToolkit()) : hyperlinkInfo;
		try {
			
        	if(!hyperlinkInfo.getTarget().equals("")) {
        		json.put( targetAttribute, hyperlinkInfo.getTarget() );
        	}
        	if(!hyperlinkInfo.getTitle().equals("")) {
        		json.put( titleAttribute, hyperlinkInfo.getTitle() );
        	}
        	if(!hyperlinkInfo.getHref().equals("")) {
        		json.put( hrefAttribute, hyperlinkInfo.getHref() );
        	}
        	if(!hyperlinkInfo.getText().equals("")) {
        		json.put( textAttribute, hyperlinkInfo.getText() );
        	}
        	if(json.length() > 0) {
        		return json;
        	}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			hyperlinkInfo = null;
		}
		return null;
	}
		
	
	/**
	* This class defines an action to insert a bookmark.
	*/
	public static class InsertBookmarkActionImpl extends ReferenceToolkit.InsertBookmarkAction {

		XMLEditorKit editorKit7 = null;

		public InsertBookmarkActionImpl(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label);
			editorKit7 = editorKit;
		}

		/**
		 * The action command becomes the new bookmark's name, applied to the elements the toolkit
		 * lists as bookmarkable.
		 */
		protected void actionPerformedImpl(ActionEvent e) {
			BookmarkEditing editing = new BookmarkEditing(editorKit7);
			editing.setElements(getReferenceToolkit().createBookmarkableElementList());
			editing.setBookmarkName(e.getActionCommand());
			editing.execute();
					
		}
	}
	
	
	public static class InsertHyperlinkAction extends InsertionAction {
		
		private String defaultHref = "";
		private XMLEditorKit editorKit2 = null;

		public InsertHyperlinkAction(String name, boolean enabled, XMLEditorKit editorKit, String label) {
			super(name, enabled, editorKit, label);
			this.editorKit2 = editorKit;
		}

		/**
		 * The action command must be a JSON object string; if it cannot be parsed, the stack trace
		 * is printed and nothing is inserted.
		 */
		protected void actionPerformedImpl(ActionEvent e) {
			try {
				insertHyperLink( new JSONObject(e.getActionCommand()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * Builds value formats only for the keys that are present, title before target. It returns
		 * null rather than an empty list when neither key is given, so {"href":"x"} yields null.
		 */
		private List createAttributeFormats(JSONObject json) throws JSONException {
			 List formats = new ArrayList();
			 
			 if(json.has(titleAttribute)) {
				 formats.add(titleFormat.createValueFormat(json.getString(titleAttribute)));
			 }
			 if(json.has(targetAttribute)) {
				 formats.add(targetFormat.createValueFormat(json.getString(targetAttribute)));
			 }
			 
			 if(formats.isEmpty()) {
				 return null;
			 }
				 
			return formats;
		}

		/**
		 * A missing href falls back to an empty string and a missing text to null. The editing
		 * object is filled completely before execute. A JSONException from any getString call,
		 * including those inside createAttributeFormats, skips execute, so nothing is inserted in
		 * that case.
		 */
		public void insertHyperLink(JSONObject json) {
			
			try {

				String href = "";
				if(json.has(hrefAttribute)) {
					href = json.getString(hrefAttribute);
				}
				
				String text = null;
				if(json.has(textAttribute)) {
					text = json.getString(textAttribute);
				}
					
				ElementList candidates = getReferenceToolkit().createHyperlinkableElementList();
				HyperlinkEditing dialog = new HyperlinkEditing(editorKit2);
				dialog.setElements(candidates);
				dialog.setText(text);
				dialog.setHref(href);
				dialog.setAttributeFormats(createAttributeFormats(json));
				dialog.setInsertMode(true);
				dialog.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class RemoveHyperlinkActionImpl extends ReferenceToolkit.RemoveHyperlinkAction {

		public RemoveHyperlinkActionImpl(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			// Runs only when the toolkit reports selected hyperlinks. Before execute, the title
			// and target formats that insertHyperLink can add are passed to removeFormat.
			ElementList candidates = getSelectedHyperlinks();
			if (candidates != null) {
				HyperlinkRemoval editing = new HyperlinkRemoval(getEditorKit());
				editing.setElements(candidates);
				editing.removeFormat(titleFormat);
				editing.removeFormat(targetFormat);
				editing.execute();
			}
		}
	}

	
	/**
	* This class defines an action to move the caret to a given bookmark.
	*/
	public static class MoveToBookmarkAction extends DefaultXMLAction {

		public MoveToBookmarkAction(String name, boolean enabled, XMLEditorKit editorKit, String label) {
			super(name, enabled, editorKit, label, 39);
		}

		/**
		 * The action command is the name of the bookmark to select. A null event, caret or toolkit
		 * leaves the caret unchanged.
		 */
		protected void actionPerformedImpl(ActionEvent e) {
			if (e != null) {
				Caret caret = getCaret();
				ReferenceToolkit referenceToolkit = getReferenceToolkit();
				if ((caret != null) && (referenceToolkit != null)) {
					caret.selectNode(referenceToolkit.findBookmark(e.getActionCommand()));
				}
			}
		}
	}
	
	
	/**
	* This class defines an action to change a bookmark.
	*/
	public static class ChangeBookmarkActionImpl extends ReferenceToolkit.ChangeBookmarkAction {

		XMLEditorKit editorKit6 = null;

		public ChangeBookmarkActionImpl(String name, XMLEditorKit editorKit, String label) {
			super(name, true, editorKit, label);
			editorKit6 = editorKit;
		}

		protected void actionPerformedImpl(ActionEvent e) {
			// Acts only when getCurrentBookmark finds a bookmark. The candidates are built around
			// that node, and the action command supplies the name.
			Node bookmark = getCurrentBookmark();
			if (bookmark != null) {
				ElementList candidates = getReferenceToolkit().createBookmarkableElementList(bookmark);
				BookmarkEditing editing = new BookmarkEditing(editorKit6);
				editing.setElements(candidates);
				editing.setBookmarkName(e.getActionCommand());
				editing.setDescription("Bookmark Editing");
				editing.execute();
			}
		}

	}
	
	public static class BookmarkInfo {

		private ReferenceToolkit toolkit = null;
		private XMLEditorKit editorKit = null;
		
		public BookmarkInfo(XMLEditorKit kit) {
			super();
			editorKit = kit;
			toolkit = kit.getReferenceToolkit();
		}
		
		public JSONArray getBookmarkNames() {
			return new JSONArray(toolkit.createBookmarkNameCollector().getNames());
		}
		
		/**
		 * Returns an empty string unless a caret exists and the toolkit reports exactly one
		 * bookmark, which is why getBookmarkJson compares against an empty string.
		 */
		public String getBookmarkAnchor() {
			String name = "";
			
			ElementList bookmarks = toolkit.getBookmarks();
			Caret caret = editorKit.getCaret();
			if(bookmarks != null && caret != null) {
				if(bookmarks.getSize() == 1) {
					name = toolkit.getBookmarkAnchorValue((Node) bookmarks.getElementAt(0));
				}
			}
			return name;
		}
		
	}
	public static class HyperlinkInfo {

		private String targetValue = "";
		private String textValue = "";
		private String titleValue = "";
		private String hrefValue = "";
		
		/**
		 * All four values start empty and are filled only when the toolkit reports exactly one
		 * hyperlink. With none or several, only the text is taken, from the hyperlinkable element
		 * list, so href, title and target stay empty.
		 */
		public HyperlinkInfo(ReferenceToolkit toolkit) {			

			Node hyperlink = null;
			if (toolkit != null) {
				ElementList hyperlinks = toolkit.getHyperlinks();
				if (hyperlinks != null) {
					if (hyperlinks.getSize() == 1) {
						hyperlink = (Node) hyperlinks.getElementAt(0);
					}
				}
			}
			
			if (hyperlink != null) {
				textValue = toolkit.getHyperlinkText(toolkit.createHyperlinkableElementList(hyperlink));
				hrefValue = toolkit.getHyperlinkAnchorIdValue(hyperlink);
				// Title and target are copied only when the node has a format that holds a value;
				// otherwise the empty default is kept.
				Format f = titleFormat.getNodeFormat(hyperlink);
				if(f != null && f.hasValue() ) {
					titleValue = f.getValue();
				}
				f = targetFormat.getNodeFormat(hyperlink);
				if(f != null && f.hasValue() ) {
					targetValue = f.getValue();
				}
				
			}
			else {
				textValue = toolkit.getHyperlinkText(toolkit.createHyperlinkableElementList());
			}
			
		}
		
		public String getTarget() {
			return targetValue;
		}
		
		public String getTitle() {
			return titleValue;
		}

		public String getHref() {
			return hrefValue;
		}

		public String getText() {
			return textValue;
		}
		
	}
}
