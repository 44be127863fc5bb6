/*
 * Adds annotation (comment) support to an XMLEditorKit. It registers insert, edit and remove
 * actions and replaces the kit's three comment-display actions with annotation-named ones. Insert
 * and edit work through two state holders that capture the current user name and a "yyyy-MM-dd
 * HH:mm:ss" timestamp, plus either a freshly generated uid or the comment at the caret.
 * showInsertDialog and showEditDialog create or reload those holders, and the two *AnnotationJson
 * methods export their fields as JSON. The insert action reads author, uid and text from a JSON
 * action command; the edit action takes its action command as the new text.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.comments.CommentInsertEdit;
import com.dallator.edf.comments.CommentEditor;
import com.dallator.edf.comments.CommentDeleter;
import com.dallator.edf.comments.Comment2;
import com.dallator.eong.localization.LocalizedStrings;
import com.dallator.util.ObjectUtils;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationModule {

	public static final String insertAnnotation = "insert-annotation";

	public static final String removeAnnotation = "remove-annotation";

	public static final String EDIT_ANNOTATION = "edit-annotation";

	public static final String showAnnotationsDisabled = "show-annotations-disabled";
	public static final String showAnnotationsInline = "show-annotations-inline";
	public static final String showAnnotationsBubbles = "show-annotations-bubbles";

	/**
	 * Keys used both when exporting state to JSON and when parsing the insert action's JSON
	 * command.
	 */
	public final static String authorKey = "author";
	public final static String dateKey = "date";
	public final static String textKey = "text";
	public final static String uidKey = "uid";

	private XMLEditorKit editorKit = null;
	private LocalizedStrings resources = null;
	/**
	 * Both states stay null until showEditDialog or showInsertDialog creates them.
	 */
	private EditAnnotationState editState = null;
	private InsertAnnotationState insertState = null;

	public AnnotationModule(XMLEditorKit editorKit,
			LocalizedStrings localizedStrings) {
		this.editorKit = editorKit;
		resources = localizedStrings;
	}

	/**
	 * The states passed to the actions are whatever the fields hold at this moment. If neither
	 * show method has run yet they are null, and each action then creates its own state on first
	 * use, separate from this module's fields.
	 */
	public void registerActions() {

		editorKit.putAction(new InsertAnnotationAction(insertAnnotation,
				editorKit, resources
						.getString("L_INSERT_ANNOTATION_DIALOG"),
				insertState));


		editorKit.putAction(new EditAnnotationAction(EDIT_ANNOTATION,
				editorKit, resources
						.getString("L_EDIT_ANNOTATION_DIALOG"),
				editState));
		
		editorKit.putAction(new RemoveAnnotationAction(removeAnnotation,
				editorKit, resources
						.getString("L_REMOVE_ANNOTATION")));
		
		// replace comment toolkit actions
		editorKit.removeAction(editorKit.getAction("show-comments-bubbles"));
		editorKit.removeAction(editorKit.getAction("show-comments-inline"));
		editorKit.removeAction(editorKit.getAction("show-comments-disabled"));
		
		// Each display mode number is paired with the id naming that mode: 0 with disabled, 1 with
		// inline, 2 with bubbles.
		editorKit
		.putAction(new CommentToolkit.ShowCommentsAction(
				showAnnotationsDisabled, editorKit, resources
						.getString("L_SHOW_ANNOTATIONS_DISABLED"),
				0));

		editorKit.putAction(new CommentToolkit.ShowCommentsAction(
				showAnnotationsInline, editorKit, resources
						.getString("L_SHOW_ANNOTATIONS_INLINE"),
				1));

		editorKit.putAction(new CommentToolkit.ShowCommentsAction(
				showAnnotationsBubbles, editorKit, resources
						.getString("L_SHOW_ANNOTATIONS_BUBBLES"),
				2));

	}

	public void showEditDialog(){
		if (editState == null){
			editState = new EditAnnotationState(editorKit);
		}

		// An existing state is refreshed too, so every call recaptures the comment at the caret,
		// the user name and the timestamp.
		editState.refresh();
	}

	public void showInsertDialog(){
		if (insertState == null){
			insertState = new InsertAnnotationState(editorKit);
		}

		// init also regenerates the uid, so each call picks the lowest free id at that moment.
		insertState.init();
	}

	/**
	 * Returns null when no edit state exists, when every field is empty, or when JSON building
	 * fails. Empty strings are left out rather than written as "".
	 */
	public JSONObject editAnnotationJson(){
		if (editState != null && editState.currentComment != null){
			JSONObject bundleJSON = new JSONObject();
			try{
				if (!editState.getAuthor().equals("")){
					bundleJSON.put(authorKey, editState.getAuthor());
				}
				if (!editState.getDate().equals("")){
					bundleJSON.put(dateKey, editState.getDate());
				}
				if (!editState.getText().equals("")){
					bundleJSON.put(textKey, editState.getText());
				}
				if (!editState.getUid().equals("")){
					bundleJSON.put(uidKey, editState.getUid());
				}

				if (bundleJSON.length() > 0){
					return bundleJSON;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Same scheme as editAnnotationJson, but without a text key, because the insert state carries
	 * no text.
	 */
	public JSONObject insertAnnotationJson(){
		if (insertState != null){
			JSONObject bundleJSON = new JSONObject();
			try{
				if (!insertState.getAuthor().equals("")){
					bundleJSON.put(authorKey, insertState.getAuthor());
				}
				if (!insertState.getDate().equals("")){
					bundleJSON.put(dateKey, insertState.getDate());
				}
				if (!insertState.getUid().equals("")){
					bundleJSON.put(uidKey, insertState.getUid());
				}

				if (bundleJSON.length() > 0){
					return bundleJSON;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Values for a new annotation. All of them are captured together by init, which the
	 * constructor already runs.
	 */
	public static class InsertAnnotationState{
		private String author = null;
		private String date = null;
		private String uid = null;
		private XMLEditorKit editorKit = null;

		public InsertAnnotationState(XMLEditorKit editorKit){
			this.editorKit = editorKit;
			init();
		}

		private void loadAuthor(){
			author = ObjectUtils.getUserName();
		}

		private void loadDate(){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = sdf.format(new Date());
		}

		/**
		 * Collects the document's comments into a map keyed by uid, then counts up from 1 until
		 * prefix plus counter is unused. For example, prefix "jd" with "jd1" and "jd2" present
		 * yields "jd3".
		 */
		private void generateUid(){
			HashMap<String, Comment2> commentMap = new HashMap<String, Comment2>();
			editorKit.getCommentToolkit().findAllComments(commentMap);

			String prefix = generateIdPrefix();
			int counter = 1;

			String generatedId = prefix + counter;
			while (commentMap.containsKey(generatedId)){
				counter++;
				generatedId = prefix + counter;
			}

			uid = generatedId;
		}

		public String getAuthor(){
			return author;
		}
		
		public String getDate(){
			return date;
		}
		
		public String getUid(){
			return uid;
		}

		/**
		 * Reads the user name afresh rather than the author field. With a period after the first
		 * character, it takes the first letter and the letter after the first period: "john.doe"
		 * gives "jd". Otherwise it takes the first two characters if both are letters: "jdoe"
		 * gives "jd". Anything else, such as null, "j" or "1abc", gives "id".
		 */
		private String generateIdPrefix() {
			String author = ObjectUtils.getUserName();

			if (author != null){
				int nameLen = author.length();
				int indexOfPeriod = author.indexOf('.');
				if (indexOfPeriod != -1 && indexOfPeriod > 0){
					if (indexOfPeriod + 1 < nameLen 
							&& Character.isLetter(author.charAt(0)) && Character.isLetter(author.charAt(indexOfPeriod + 1))){
						return author.charAt(0) + "" + author.charAt(indexOfPeriod + 1);
					}
				} 

				if (nameLen >= 2 && Character.isLetter(author.charAt(0)) && Character.isLetter(author.charAt(1))){
					return author.substring(0,2);
				}
			}

			return "id";
		}

		public void init(){
			loadAuthor();
			loadDate();
			generateUid();
		}

		public void insertComment(String text){
			CommentInsertEdit edit = new CommentInsertEdit(editorKit);
			edit.setDescription("Comment Inserted");
			edit.setAuthor(author);
			edit.setUid(uid);
			edit.setDate(date);
			edit.setText(text);
			edit.execute();
		}
		
		/**
		 * Author and uid come from the arguments, but the date is still the one captured by the
		 * last init.
		 */
		public void insertCommentFor(String text, String author, String uid){
			CommentInsertEdit edit = new CommentInsertEdit(editorKit);
			edit.setDescription("Comment Inserted");
			edit.setAuthor(author);
			edit.setUid(uid);
			edit.setDate(date);
			edit.setText(text);
			edit.execute();
		}
	}

	public static class EditAnnotationState{
		private String author = "";
		private String date = "";
		private String uid = "";

		private Comment2 currentComment;

		private XMLEditorKit editorKit;

		public EditAnnotationState(XMLEditorKit editorKit){
			this.editorKit = editorKit;
			refresh();
		}

		/**
		 * Edits the comment captured by the last refresh, stamping it with that refresh's author
		 * and date. Any exception is printed and swallowed, so the caller gets no signal of
		 * failure.
		 */
		public void saveEdit(String newCommentText){
			try {
				CommentEditor commentEditor = new CommentEditor(editorKit);
				commentEditor.setDescription("Comment Edited");

				commentEditor.setComment(currentComment);

				commentEditor.setAuthor(author);
				commentEditor.setDate(date);
				commentEditor.setText(newCommentText);

				commentEditor.execute();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void loadAuthor(){
			author = ObjectUtils.getUserName();
		}

		public void loadCurrentComment(){
			currentComment = editorKit.getCommentToolkit().getCurrentComment();
		}

		private void loadDate(){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = sdf.format(new Date());
		}

		public String getAuthor(){
			return author;
		}
		
		public String getDate(){
			return date;
		}
		
		/**
		 * Text and uid are read live from the captured comment, so a comment must have been found
		 * by the last refresh.
		 */
		public String getText(){
			return currentComment.getText();
		}
		
		public String getUid(){
			return currentComment.getUid();
		}
		
		/**
		 * The comment is loaded first, then author and date.
		 */
		public void refresh(){
			loadCurrentComment();
			loadAuthor();
			loadDate();
		}
	}

    public static class EditAnnotationAction extends DefaultXMLAction {
        private XMLEditorKit editorKit = null;
        private EditAnnotationState editState = null;

        public EditAnnotationAction(String id, XMLEditorKit editorKit, String actionName, EditAnnotationState editState) {
            super(id, true, editorKit, actionName, 39);
            this.editorKit = editorKit;
            this.editState = editState;
        }

        @Override
        protected void actionPerformedImpl(ActionEvent event) {
        	if (editState == null){
            	editState = new EditAnnotationState(editorKit);
            }
        	
        	// Refreshing here makes the edit target the comment at the caret when the action
        	// fires, not when a dialog was opened.
        	editState.refresh();
        	// The action command is used verbatim as the new comment text, with no JSON parsing.
        	editState.saveEdit(event.getActionCommand());
        }
    }

    public static class InsertAnnotationAction extends DefaultXMLAction {
        private InsertAnnotationState insertState = null;
        private XMLEditorKit editorKit = null;

        public InsertAnnotationAction(String id, XMLEditorKit editorKit, String actionName, InsertAnnotationState insertState) {
            super(id, true, editorKit, actionName, 39);

            this.insertState = insertState;
            this.editorKit = editorKit;
        }

        @Override
        protected void actionPerformedImpl(ActionEvent event) {
            if (insertState == null){
            	insertState = new InsertAnnotationState(editorKit);
            }
            insertState.init();
            
            // Defaults come from the state's last init; text defaults to empty.
            String ann_author = insertState.getAuthor();
            String ann_uid = insertState.getUid();
            String ann_text = "";

            //parse actionCommand json
            try {
            	// The command must be a JSON object, otherwise nothing is inserted. Keys that are
            	// absent keep their defaults, so {"text":"Check this"} inserts with the state's
            	// author and uid.
            	JSONObject commentOpts = new JSONObject(
            			event.getActionCommand());
            	if (commentOpts.has(authorKey)){
            		ann_author = commentOpts.getString(authorKey);
            	}

            	if (commentOpts.has(uidKey)){
            		ann_uid = commentOpts.getString(uidKey);
            	}

            	if (commentOpts.has(textKey)){
            		ann_text = commentOpts.getString(textKey);
            	}

            } catch (JSONException e) {

            	return;
            }
            
            insertState.insertCommentFor(ann_text, ann_author, ann_uid);
            
            
        }
    }
    
    /**
     * Deletes the comment at the caret and does nothing when there is none.
     */
    public static class RemoveAnnotationAction extends CommentToolkit.CommentAction{

		public RemoveAnnotationAction(String id, XMLEditorKit editorKit,
				String actionName) {
			super(id, true, editorKit, actionName);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent event) {
			Comment2 currentComment = getCurrentComment();

			if (currentComment != null) {
				CommentDeleter commentDeleter = new CommentDeleter(
						getEditorKit());
				commentDeleter.setDescription("Annotation Deleted");
				commentDeleter.setComment(currentComment);
				commentDeleter.execute();
			}
			
		}
    	
    }
}
