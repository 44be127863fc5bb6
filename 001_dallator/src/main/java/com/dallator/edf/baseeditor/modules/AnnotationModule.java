/*
 * Registers annotation actions with an XML editor kit: insert, edit and remove, plus three
 * display-mode actions that take the place of the kit's generic comment display ones. Insert and
 * edit each work through a state object that reloads the author (the settings prefix, or the
 * system user name when that is empty) and a fresh timestamp, then builds and performs a
 * CommentInsertion or CommentChange. The module can keep its own copies of these states, created
 * by the initialize methods, and reports their values as JSON through the property getters.
 * Removal deletes the comment list at the current position through a CommentDeletion.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.comments.CommentChange;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentDeletion;
import com.dallator.edf.comments.CommentInsertion;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.Section;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AnnotationModule {



    /**
     * Static, so every module instance shares it; its uid, author, date and text names match the
     * attribute constants below.
     */
    public final static CommentConfig  commentConfig = new CommentConfig("http://editor-vendor.example/review", "ro" , "annotationstart", "annotationend","uid",2, "author", "date", "text");



    /**
     * Keys in the kit's action map: installActions registers under these, and AnnotationEditor
     * looks the edit action up by editAnnotationCommand to read its enabled state.
     */
    public static final String editAnnotationCommand = "edit-annotation";
    public static final String insertAnnotationCommand = "insert-annotation";
    public static final String removeAnnotationCommand = "remove-annotation";

    public static final String showAnnotationsBubblesCommand = "show-annotations-bubbles";
    public static final String showAnnotationsDisabledCommand = "show-annotations-disabled";
    public static final String showAnnotationsInlineCommand = "show-annotations-inline";

    /**
     * Keys of the JSON objects built by the property getters; the insert getter stores its
     * initials under the uid key.
     */
    public static final String  authorAttribute  = "author";
    public static final String  dateAttribute = "date";
    public static final String  textAttribute ="text" ;
    public static final String  uidAttribute ="uid" ;
    public static final String  enabledAttribute ="enabled" ;


    private XMLEditorKit editorKit = null;
    private EditorSettings localContext;

    /**
     * Both stay null until the matching initialize method runs; installActions passes whatever
     * value they hold at that moment.
     */
    private AnnotationEditor editState = null;
    private AnnotationInserter insertState = null;

    private LocaleStrings localizer = null;


    /**
     * The editor and inserter states start out null and are only created by initializeEditAnnotationHelper and
     * initializeInsertAnnotationHelper, so the get...AnnotationProperties methods return null until one of those has run.
     */
    public AnnotationModule(XMLEditorKit editorKit, LocaleStrings localizer, EditorSettings localContext) {
        super();
        this.editorKit = editorKit;
        this.localizer = localizer;
        this.localContext = localContext;
    }

    /**
     * The edit and insert actions get the state fields as they are at this moment. When this runs
     * before initializeEditAnnotationHelper or initializeInsertAnnotationHelper, each action receives null and creates its own state, so it
     * never shares one with this module.
     */
    public void installActions(){
        editorKit.putAction(new InsertAnnotationAction(insertAnnotationCommand,
                editorKit,localizer.getLocaleCode("L_INSERT_ANNOTATION_DIALOG"),insertState,localContext));
        editorKit.putAction(new EditAnnotationAction(editAnnotationCommand,
                editorKit,localizer.getLocaleCode("L_EDIT_ANNOTATION_DIALOG"),editState,localContext));
        editorKit.putAction(new RemoveAnnotationAction(removeAnnotationCommand,editorKit,localizer.getLocaleCode("L_REMOVE_ANNOTATION")));

        // replace the generic comment display actions with annotation-specific ones
        editorKit.removeAction(editorKit.getAction("show-comments-bubbles"));
        editorKit.removeAction(editorKit.getAction("show-comments-inline"));
        editorKit.removeAction(editorKit.getAction("show-comments-disabled"));

        // Display modes: disabled, inline and bubbles.
        editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(showAnnotationsDisabledCommand,editorKit,localizer
                .getLocaleCode("L_SHOW_ANNOTATIONS_DISABLED"),CommentListStyleRange.DISPLAY_MODE_DISABLED));
        editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(showAnnotationsInlineCommand,editorKit,localizer
                .getLocaleCode("L_SHOW_ANNOTATIONS_INLINE"),CommentListStyleRange.DISPLAY_MODE_INLINE));
        editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(showAnnotationsBubblesCommand,editorKit,localizer
                .getLocaleCode("L_SHOW_ANNOTATIONS_BUBBLES"),CommentListStyleRange.DISPLAY_MODE_BUBBLES));
    }



    /**
     * Creates the edit state on the first call and reuses it afterwards; loadAll then refreshes
     * the comment, author, date and enabled flag, so a later call picks up whatever comment the
     * comment toolkit now reports as current.
     */
    public void initializeEditAnnotationHelper(){
        if (editState==null) {
            editState = new AnnotationEditor(editorKit,localContext);
        }
        editState.loadAll();
    }

    public void initializeInsertAnnotationHelper(){
        if (insertState==null) {
            insertState = new AnnotationInserter(editorKit,localContext);
        }
        insertState.loadAll();
    }

    /**
     * Text and uid are read live from the comment toolkit's configuration for the stored comment,
     * while author and date are those of the last load. Empty strings are left out, but enabled is
     * always put, so once editState exists the result is never null; null only comes back before
     * initializeEditAnnotationHelper has run.
     */
    public JSONObject getEditAnnotationProperties(){
        if (editState == null) {
            return null;
        } else {
            JSONObject jo = new JSONObject();
            if (! editState.getAuthor().equals("")) jo.put(authorAttribute, editState.getAuthor());
            if (! editState.getDate().equals("")) jo.put(dateAttribute, editState.getDate());
            if (! editState.getText().equals("")) jo.put(textAttribute, editState.getText());
            if (! editState.getUid().equals("")) jo.put(uidAttribute, editState.getUid());
            jo.put(enabledAttribute, Boolean.valueOf(editState.isEnabled2()) );


            return (jo.length()>0? jo: null);
        }

    }

    /**
     * Only author, date and initials are reported, and empty ones are skipped, so when all three
     * are empty the method returns null rather than an empty object.
     */
    public  JSONObject getInsertAnnotationProperties() {
        if (insertState == null) {
            return null;
        } else {
            JSONObject jo = new JSONObject();
            if (! insertState.getAuthor().equals("")) jo.put(authorAttribute, insertState.getAuthor());
            if (! insertState.getDate().equals("")) jo.put(dateAttribute, insertState.getDate());
            if (! insertState.getInitials().equals("")) jo.put(uidAttribute, insertState.getInitials());

            return (jo.length()>0? jo: null);
        }

    }


    /**
     * Edit action for the current annotation. It keeps the state handed in at construction and
     * otherwise creates one on its first run, then reuses that state on later runs.
     */
    public static class EditAnnotationAction extends CommentToolkit.EditCommentAction {
        private XMLEditorKit editorKit = null;
        private AnnotationEditor editState = null;
        private EditorSettings localContext= null;

        public EditAnnotationAction(String actionCommand, XMLEditorKit kit, String displayName,AnnotationEditor editState,EditorSettings localContext) {
            super(actionCommand, true, kit, displayName);
            this.editorKit=kit;
            this.localContext=localContext;
            this.editState=editState;
        }

        @Override
        protected void actionPerformedImpl(ActionEvent ae) {
            if (editState==null) {
                editState = new AnnotationEditor(editorKit,localContext);
            }
            // Reloading right before the commit stamps the change with the current author and time
            // and targets the comment that is current now, not the one current when the state was
            // made.
            editState.loadAll();
            // the action command carries the new annotation text
            editState.commit(ae.getActionCommand());

        }
    }


    /**
     * Snapshot of what an edit needs: the current comment section, author, timestamp and the edit
     * action's enabled state. Fields keep the values of the last loadAll; text and uid are not
     * stored but read from the comment configuration on each call.
     */
    public static class AnnotationEditor {
        private String author = "";
        private String date = "";
        private Section comment;
        private XMLEditorKit editorKit;
        private EditorSettings context;
        private boolean enabled = false;

        public AnnotationEditor(XMLEditorKit editorKit,EditorSettings localContext) {
            super();
            this.editorKit = editorKit;
            this.context = localContext;
            this.loadAll();
        }

        /**
         * Any failure while building or performing the change is rethrown as an unchecked
         * exception, so the caller sees that the edit did not happen.
         */
        public void commit(String  newText) {
            try {
                // The new text replaces that of the stored comment, with author and date from the
                // last load, so commit should follow loadAll, as the edit action does.
                CommentChange ce = new CommentChange(editorKit);

                ce.setPresentationName("Annotation Edited");
                ce.setComment(comment);
                ce.setAuthor(author);
                ce.setDate(date);
                ce.setText(newText);
                ce.perform();
            } catch (Exception e){
                throw new RuntimeException(e);
            }

        }

        /**
         * When StringToolkit.isEmpty reports the settings prefix as empty, the system user name is
         * used as the author instead.
         */
        private void loadAuthor() {
            if (!StringToolkit.isEmpty(context.getPrefix()))

            {
                this.author = context.getPrefix();
            }
            else
            {
                this.author = SystemToolkit.getUserName();
            }
        }

        /**
         * commit, getText and getUid all act on the section stored here until the next load.
         */
        public void loadComment() {
            this.comment = editorKit.getCommentToolkit().getCurrentComment();
        }


        /**
         * Gives a sortable timestamp with 24-hour time to the second, so five past three in the
         * afternoon shows as 15:05; the formatter is built per call and uses the default time
         * zone.
         */
        private void loadDate() {
            date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }



        /**
         * Copies the enabled state of the action registered under editAnnotationCommand at load
         * time; later changes to that action are not seen until the next load.
         */
        private void loadEnabled() {
            enabled = editorKit.getAction(AnnotationModule.editAnnotationCommand).isEnabled();
        }

        public String getAuthor() {
            return author;
        }

        public String getDate() {
            return date;
        }

        /**
         * Returns an empty string when the comment toolkit has no configuration; otherwise the
         * configuration reads the text from the stored comment.
         */
        public String getText() {
            CommentConfig conf = editorKit.getCommentToolkit().getCommentConfig();
            if (conf != null) return conf.getText(comment);
            else return "";
        }

        public String getUid() {
            CommentConfig conf = editorKit.getCommentToolkit().getCommentConfig();
            if (conf != null) return conf.getUID(comment);
            else return "";
        }


        /**
         * @return the enabled
         */
        public boolean isEnabled2() {
            return enabled;
        }


        public void loadAll() {
            loadComment();
            loadAuthor();
            loadDate();
            loadEnabled();
        }


    }


    public static class InsertAnnotationAction extends CommentToolkit.InsertCommentAction {
        private AnnotationInserter insertState = null;
        private XMLEditorKit editorKit = null;
        private EditorSettings localContext= null;

        public InsertAnnotationAction(String actionCommand, XMLEditorKit kit, String displayName, AnnotationInserter insertState, EditorSettings localContext) {
            super(actionCommand, true, kit, displayName);
            this.insertState=insertState;
            this.editorKit=kit;
            this.localContext=localContext;
        }

        @Override
        protected void actionPerformedImpl(ActionEvent ae) {
            if (insertState==null) {
                insertState = new AnnotationInserter(editorKit,localContext);
            }
            insertState.loadAll();
            String author = insertState.getAuthor();
            String initials = insertState.getInitials();
            // The text carried by the action command is escaped with escapeXml before insertion,
            // while author and initials come from the state just reloaded.
            String text = CaretContentUtils.escapeXml(ae.getActionCommand());
            insertState.insert(text,author,initials);


        }
    }

    /**
     * Holds author, initials and timestamp for a new annotation; all three start null and are
     * filled by loadAll, which the constructor already calls.
     */
    public static class AnnotationInserter {

        private String author = null;
        private String initials = null;
        private String date = null;
        private XMLEditorKit editorKit = null;
        private EditorSettings context;

        public AnnotationInserter(XMLEditorKit editorKit, EditorSettings context) {
            super();
            this.editorKit = editorKit;
            this.context = context;
            loadAll();
        }

        private void loadAuthor() {
            if (!StringToolkit.isEmpty(context.getPrefix())) {
                this.author = context.getPrefix();
            } else {
                this.author = SystemToolkit.getUserName();
            }
        }

        /**
         * Uses the settings suffix when it is not empty, otherwise derives initials from the
         * author, which is why loadAll runs loadAuthor first.
         */
        private void loadInitials() {
            if (!StringToolkit.isEmpty(context.getSuffix())) {
                this.initials = context.getSuffix();
            } else {
                this.initials = SystemToolkit.getUserInitials(author);
            }
        }

        private void loadDate() {
            date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }


        public String getAuthor() {
            return author;
        }

        public String getInitials() {
            return initials;
        }

        public String getDate() {
            return date;
        }


        public void loadAll() {
            loadAuthor();
            loadInitials();
            loadDate();
        }

        /**
         * Author and initials come from the arguments, but the date comes from this object's last
         * load, so a stale load means a stale date.
         */
        public void insert(String text,String author,String initials){
            CommentInsertion ins = new CommentInsertion(editorKit);
            ins.setPresentationName("Annotation Inserted");
            ins.setAuthor(author);
            ins.setInitials(initials);
            ins.setDate(date);
            ins.setText(text);
            ins.perform();
        }

    }


    /**
     * Deletes the comment list that the inherited getCurrentCommentList reports, as one change
     * named for display.
     */
    public static class RemoveAnnotationAction extends CommentToolkit.RemoveCommentAction {


        public RemoveAnnotationAction(String actionCommand, XMLEditorKit kit, String displayName) {
            super(actionCommand, true, kit, displayName);
        }


        @Override
        protected void actionPerformedImpl(ActionEvent ae) {
            CommentDeletion del = new CommentDeletion(getEditorKit());
            del.setPresentationName("Annotation Deleted");
            del.setCommentList(getCurrentCommentList());
            del.perform();
        }
    }

}
