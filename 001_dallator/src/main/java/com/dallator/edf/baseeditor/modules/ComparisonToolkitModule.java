/*
 * Sets up document comparison in an editor: a DiffToolkit bound to the kit and styled with a diff
 * stylesheet, plus accept, reject, navigation and display actions. Each compare method obtains two
 * XHTML texts, from URLs resolved against the settings' base URL, from strings or from the
 * editor's serialized content, diffs them with the DiffManager and loads the marked-up result into
 * the document view. Two requirement objects hold the mode: every diff action is tied to
 * comparisonModeRequirement, which startComparisonMode raises and endComparisonMode lowers, both
 * also clearing the undo history. init must run after construction for the actions to exist.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.BaseEditor;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.baseeditor.templates.TemplateResources;
import com.dallator.edf.baseeditor.modules.requirements.ComparisonRequirement;
import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.url.URLToolkit;

import java.io.StringReader;

import org.xml.sax.InputSource;

public class ComparisonToolkitModule extends BeanObject {

    /**
     * Keys under which init registers the diff actions in the kit.
     */
    public static String requiresComparisonModeDisabledCommand = "requires-comparison-mode-disabled";
    public static final String compareDocumentsCommand = "compare-documents";
    public static final String acceptDiffCommand = "accept-diff";
    public static final String rejectDiffCommand = "reject-diff";
    public static final String acceptDiffGoNextCommand = "accept-diff-gonext";
    public static final String rejectDiffGoNextCommand = "reject-diff-gonext";
    public static final String gotoNextDiffCommand = "goto-next-diff";
    public static final String gotoPrevDiffCommand = "goto-prev-diff";
    public static final String acceptAllDiffCommand = "accept-all-diff";
    public static final String rejectAllDiffCommand = "reject-all-diff";
    public static final String showChangesInlineDiffCommand = "show-changes-inline-diff";
    public static final String showChangesInsertionsDiffCommand = "show-changes-insertions-diff";
    public static final String showChangesDeletionsDiffCommand = "show-changes-deletions-diff";

    private DiffToolkit diffToolkit;
    private EditorSettings editorContext;
    private BaseEditor documentView;
    /**
     * Set only by the compare methods around loading; startComparisonMode and endComparisonMode do
     * not touch it.
     */
    private boolean comparisonMode;
    private DiffManager diffManager;


    /**
     * Kept as an opposite pair: the constructor and both mode methods always set one true and the
     * other false.
     */
    protected ComparisonRequirement normalModeRequirement = new ComparisonRequirement();
    protected ComparisonRequirement comparisonModeRequirement = new ComparisonRequirement();


    public ComparisonToolkitModule(XMLEditorKit editorKit, BaseEditor documentView, EditorSettings editorContext) {
        super();
        this.editorKit = editorKit;
        this.documentView = documentView;
        this.editorContext = editorContext;
        // The manager comes from this toolkit, so the diffs computed here and the actions built on
        // the toolkit in init share the same manager.
        this.diffToolkit = new DiffToolkit(editorKit);
        this.diffManager = diffToolkit.getDiffManager();
        diffToolkit.setUserAgentStyleSheet(new UserAgentStyleSheet(editorKit.getComponent(), URLToolkit.getResource(TemplateResources.class, "diffStyles.css")));

        // Starts in normal mode, so the comparison requirement is false for every action init
        // attaches it to until startComparisonMode runs.
        normalModeRequirement.updateBooleanValue(true);
        comparisonModeRequirement.updateBooleanValue(false);


    }

    /**
     * Creates the eleven diff actions, ties each one to comparisonModeRequirement and registers it
     * in the kit. Until this runs, all the action fields are null.
     */
    public void init() {
        acceptDiffAction = new DiffToolkit.AcceptDiffAction(acceptDiffCommand, true, diffToolkit, "Accept Change");
        rejectDiffAction = new DiffToolkit.RejectDiffAction(rejectDiffCommand, true, diffToolkit, "Reject Change");
        acceptDiffGoNextAction = new DiffToolkit.AcceptDiffFindNextAction(acceptDiffGoNextCommand, true, diffToolkit, "Accept and Move to Next Change");
        rejectDiffGoNextAction = new DiffToolkit.RejectDiffFindNextAction(rejectDiffGoNextCommand, true, diffToolkit, "Reject and Move to Next Change");
        gotoNextDiffAction = new DiffToolkit.GotoNextDiffAction(gotoNextDiffCommand, true, diffToolkit, "Next Change");
        gotoPrevDiffAction = new DiffToolkit.GotoPrevDiffAction(gotoPrevDiffCommand, true, diffToolkit, "Previous Change");
        acceptAllDiffAction = new DiffToolkit.AcceptAllDiffAction(acceptAllDiffCommand, true, diffToolkit, "Accept all Changes");
        rejectAllDiffAction = new DiffToolkit.RejectAllDiffAction(rejectAllDiffCommand, true, diffToolkit, "Reject all Changes");
        // The inline mode is also what endComparisonMode restores.
        showChangesInlineAction = new DiffToolkit.ShowChangesAction(showChangesInlineDiffCommand, diffToolkit, "Inline", DiffToolkit.DISPLAY_MODE_INLINE);
        showChangesInsertionsAction = new DiffToolkit.ShowChangesAction(showChangesInsertionsDiffCommand, diffToolkit, "Insertion Bubbles", DiffToolkit.DISPLAY_MODE_INSERTIONS);
        showChangesDeletionsAction = new DiffToolkit.ShowChangesAction(showChangesDeletionsDiffCommand, diffToolkit, "Deletion Bubbles", DiffToolkit.DISPLAY_MODE_DELETIONS);


        acceptDiffAction.addEnabledStateRequirement(comparisonModeRequirement);
        rejectDiffAction.addEnabledStateRequirement(comparisonModeRequirement);
        acceptDiffGoNextAction.addEnabledStateRequirement(comparisonModeRequirement);
        rejectDiffGoNextAction.addEnabledStateRequirement(comparisonModeRequirement);
        gotoNextDiffAction.addEnabledStateRequirement(comparisonModeRequirement);
        gotoPrevDiffAction.addEnabledStateRequirement(comparisonModeRequirement);
        acceptAllDiffAction.addEnabledStateRequirement(comparisonModeRequirement);
        rejectAllDiffAction.addEnabledStateRequirement(comparisonModeRequirement);

        showChangesInsertionsAction.addEnabledStateRequirement(comparisonModeRequirement);
        showChangesDeletionsAction.addEnabledStateRequirement(comparisonModeRequirement);
        showChangesInlineAction.addEnabledStateRequirement(comparisonModeRequirement);

        editorKit.putAction(acceptDiffAction);
        editorKit.putAction(rejectDiffAction);
        editorKit.putAction(acceptDiffGoNextAction);
        editorKit.putAction(rejectDiffGoNextAction);
        editorKit.putAction(gotoNextDiffAction);
        editorKit.putAction(gotoPrevDiffAction);
        editorKit.putAction(acceptAllDiffAction);
        editorKit.putAction(rejectAllDiffAction);
        editorKit.putAction(showChangesInlineAction);
        editorKit.putAction(showChangesInsertionsAction);
        editorKit.putAction(showChangesDeletionsAction);

    }


    /**
     * The first URL doubles as the caption.
     */
    public void compareDocumentsFromURL(String urlStr, String urlStr2) {
        compareDocumentsFromURL(urlStr, urlStr2, urlStr);
    }

    /**
     * Both URLs are resolved against the settings' base URL, loaded as XHTML and diffed first
     * against second. Nothing happens when either URL is null, and any exception is printed and
     * swallowed, so a failure before loading leaves the view as it was.
     */
    public void compareDocumentsFromURL(String urlStr, String urlStr2, String caption) {
        try {
            if (urlStr != null && urlStr2 != null) {


                String inputUrl = URLToolkit.newURL(editorContext.getBaseUrl().toString(), urlStr).toString();
                String inputUrl2back = URLToolkit.newURL(editorContext.getBaseUrl().toString(), urlStr2).toString();
                XMLLoader loader = new XMLLoader();
                loader.setXHTML(true);
                String content1 = loader.load(URLToolkit.makeInputSource(inputUrl)).getDocument();
                String content2 = loader.load(URLToolkit.makeInputSource(inputUrl2back)).getDocument();

                // Every compare method sets the base diff index to 0 right before calling diff, so
                // each comparison starts from the same base.
                diffManager.setBaseDiffIndex(0);
                String diffed = diffManager.diff(content1, content2);
                InputSource diffSource = new InputSource(new StringReader(diffed));
                // The second document's URL becomes the system id, so relative references in the
                // diffed markup resolve against that document.
                diffSource.setSystemId(inputUrl2back);
                // comparisonMode is true only while loadSource runs, which lets code triggered
                // during loading tell a diff load apart from a normal one. If loading throws, the
                // flag is still cleared.
                comparisonMode = true;
                try {
                    // A null or empty caption selects the loadSource overload that takes no
                    // caption.
                    if (caption != null && !caption.equals("")) {
                        documentView.loadSource(diffSource, 0, caption);
                    } else {
                        documentView.loadSource(diffSource, 0);
                    }
                } finally {
                    comparisonMode = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void compareDocumentsFromContent(String cont1, String cont2) {
        compareDocumentsFromContent(cont1, cont2, null);
    }

    /**
     * The strings are diffed as given, and the result goes through loadMarkup or loadMarkupWith
     * rather than an InputSource, so no system id is attached. A null for either string does
     * nothing.
     */
    public void compareDocumentsFromContent(String cont1, String cont2, String caption) {
        try {
            if (cont1 != null && cont2 != null) {
                XMLLoader loader = new XMLLoader();
                loader.setXHTML(true);
                String content1 = cont1;
                String content2 = cont2;
                diffManager.setBaseDiffIndex(0);
                String diffed = diffManager.diff(content1, content2);
                comparisonMode = true;
                if (caption != null && !caption.equals("")) {
                    documentView.loadMarkupWith(diffed, caption);
                } else {
                    documentView.loadMarkup(diffed);
                }
                comparisonMode = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The URL doubles as the caption.
     */
    public void compareDocumentURLToEditorContent(String urlStr) {
        compareDocumentURLToEditorContent(urlStr, urlStr);
    }

    /**
     * The fetched document is the first side and the editor's current serialized content the
     * second; the diffed result is then loaded into the view with no system id.
     */
    public void compareDocumentURLToEditorContent(String urlStr, String caption) {
        try {
            if (urlStr != null) {
                String inputUrl = URLToolkit.newURL(editorContext.getBaseUrl().toString(), urlStr).toString();
                XMLLoader loader = new XMLLoader();
                loader.setXHTML(true);
                String content1 = loader.load(URLToolkit.makeInputSource(inputUrl)).getDocument();
                diffManager.setBaseDiffIndex(0);
                String convertedContent2 = documentView.getSerializedContent();
                String diffed = diffManager.diff(content1, convertedContent2);
                InputSource diffSource = new InputSource(new StringReader(diffed));
                comparisonMode = true;
                try {
                    if (caption != null && !caption.equals("")) {
                        documentView.loadSource(diffSource, 0, caption);
                    } else {
                        documentView.loadSource(diffSource, 0);
                    }
                } finally {
                    comparisonMode = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the URL variant with the first side given as markup; the editor content is
     * serialized at call time, before the view is loaded with the diff.
     */
    public void compareDocumentContentToEditorContent(String cont1, String caption) {
        try {
            XMLLoader loader = new XMLLoader();
            loader.setXHTML(true);
            String content1 = cont1;
            diffManager.setBaseDiffIndex(0);
            String convertedContent2 = documentView.getSerializedContent();
            String diffed = diffManager.diff(content1, convertedContent2);
            InputSource diffSource = new InputSource(new StringReader(diffed));
            comparisonMode = true;
            try {
                if (caption != null && !caption.equals("")) {
                    documentView.loadSource(diffSource, 0, caption);
                } else {
                    documentView.loadSource(diffSource, 0);
                }
            } finally {
                comparisonMode = false;
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All null until init runs.
     */
    DiffToolkit.AcceptDiffAction acceptDiffAction = null;
    DiffToolkit.RejectDiffAction rejectDiffAction = null;
    DiffToolkit.AcceptDiffFindNextAction acceptDiffGoNextAction = null;
    DiffToolkit.RejectDiffFindNextAction rejectDiffGoNextAction = null;
    DiffToolkit.GotoNextDiffAction gotoNextDiffAction = null;
    DiffToolkit.GotoPrevDiffAction gotoPrevDiffAction = null;
    DiffToolkit.AcceptAllDiffAction acceptAllDiffAction = null;
    DiffToolkit.RejectAllDiffAction rejectAllDiffAction = null;
    DiffToolkit.ShowChangesAction showChangesInlineAction = null;
    DiffToolkit.ShowChangesAction showChangesInsertionsAction = null;
    DiffToolkit.ShowChangesAction showChangesDeletionsAction = null;

    protected XMLEditorKit editorKit;


    /**
     * Flips both requirements back to normal mode and discards every recorded edit, so undo cannot
     * step back into or past the diffed document.
     */
    public void endComparisonMode() {
        this.normalModeRequirement.updateBooleanValue(true);
        this.comparisonModeRequirement.updateBooleanValue(false);
        this.diffToolkit.setChangesDisplayMode(DiffToolkit.DISPLAY_MODE_INLINE);
        documentView.getUndoManager().discardAllEdits();
    }

    /**
     * Leaves the display mode and the comparisonMode flag as they are; clearing the undo history
     * keeps edits made before the comparison from being undone into the diffed view.
     */
    public void startComparisonMode() {

        this.normalModeRequirement.updateBooleanValue(false);
        this.comparisonModeRequirement.updateBooleanValue(true);
        documentView.getUndoManager().discardAllEdits();
    }

    /**
     * Reflects only the loading window inside the compare methods, not the mode set by
     * startComparisonMode.
     */
    public boolean isComparisonMode() {
        return comparisonMode;
    }

    /**
     * Returns the normal-mode requirement, which is true outside comparison mode and false after
     * startComparisonMode.
     */
    public ComparisonRequirement getComparisonRequirement() {
        return normalModeRequirement;
    }

    /**
     * A null diff list counts as no changes, the same as an empty one.
     */
    public boolean hasChanges() {
        if (diffToolkit.getDiffManager().getListDiff() != null && diffToolkit.getDiffManager().getListDiff().size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public DiffToolkit getDiffToolkit() {
        return diffToolkit;
    }


}
