/*
 * Starts the editor once with a spell-check dictionary zip written into a temporary codebase, a
 * thesaurus properties file and an autocorrect configuration, then runs the comment,
 * tracked-change, spelling, thesaurus, autocorrect and comparison features in the order set by
 * @Order. Every "launcher.page" log message is gathered into a synchronized list for the whole
 * run, so paged() can check that page callbacks such as editorLoaded or allAccepted were called.
 * Swing work goes through edt()/onEdt(); waitFor() polls conditions that settle in the background;
 * openDialog() and the find/texts/listItems/button helpers reach into dialogs by class and
 * component tree. closeDialogs() disposes visible dialogs after each test. stop() restores or
 * removes the autocorrect file backed up in start() and deletes the dictionary cache.
 */
package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.changes.ChangeList;
import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.autocorrect.AutoCorrectDialog;
import com.dallator.eong.dialog.DiffListDialog;
import com.dallator.eong.modules.TrackChangesModuleExt;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.eong.spellcheck.SpellCheckerDialog;
import com.dallator.eong.thesaurus.ThesaurusDialog;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.marker.MarkerData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import launcher.AppletLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Node;

/**
 * The review jobs from one start through the launcher: comments (13), tracked changes (14, behind
 * the licence check), spell checking (15), thesaurus (16), autocorrect (17) and document
 * comparison (24, behind the licence check). The spell checker gets a dictionary zip of its own
 * (installed by the program into the editor's dictionary cache), the thesaurus Debian's
 * mythes-en-us.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReviewJobsTest {

    /**
     * Opening markup shared by load() and by the comparison tests, which close it with
     * "</body></html>".
     */
    static final String XHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>";
    /**
     * Namespace of the comment end elements, used by commentBox() to find them.
     */
    static final String REVIEW_NS = "http://editor-vendor.example/review";

    static Main applet;
    static Editor editor;
    static APIWrapper api;
    /**
     * Deleted before launch and again after the tests, so each run installs the dictionary zip
     * anew.
     */
    static File dictionaryCache;
    static File autoCorrections;
    /**
     * Null when no autocorrect file existed before the run; stop() then deletes the file the tests
     * created, and otherwise writes these bytes back.
     */
    static byte[] savedAutoCorrections;
    static final Logger pageLogger = Logger.getLogger("launcher.page");
    /**
     * Synchronized because log records may be published from any thread while paged() reads the
     * list.
     */
    static final List<String> page = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays attached until stop(), so callbacks fired late in the run, such as after accept-all,
     * are recorded too.
     */
    static final Handler pageLog = new Handler() {
        public void publish(LogRecord record) {
            page.add(record.getMessage());
        }
        public void flush() { }
        public void close() { }
    };

    @BeforeAll
    static void start() throws Exception {
        Path folder = Files.createTempDirectory("reviewjobs");
        // The zip has a properties entry that names the lexicon file and a word list without
        // "wrold" or "recieve", so those two are reported as misspelled.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("jobreview-en.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("jobreview-en.properties"));
            zip.write("MainLexicon=words.txt\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("words.txt"));
            zip.write("a\nand\nhello\nit\nreceive\nrelieve\nstart\nworld\nword\n".getBytes("UTF-8"));
        }
        // Points the thesaurus at a data file outside the project; the thesaurus test needs that
        // file to be installed.
        Files.writeString(folder.resolve("th_en.properties"), "MainThesaurusFile=file:/usr/share/mythes/th_en_US_v2.dat\n");
        dictionaryCache = new File(Editor.EONG_DATA_DIRECTORY, "dict" + File.separator + "jobreview-en_1");
        deleteFolder(dictionaryCache);
        autoCorrections = new File(Editor.EONG_DATA_DIRECTORY, "eong_auto_correct");
        savedAutoCorrections = autoCorrections.exists() ? Files.readAllBytes(autoCorrections.toPath()) : null;

        pageLogger.addHandler(pageLog);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", folder.toString());
        params.put("JSOBJECT", "editorApi");
        params.put("ONEDITORLOADED", "editorLoaded");
        // Makes the spell-check context entry the first item of the context menu; the context-menu
        // step reads component 0.
        params.put("UICONFIG", "{\"ui\":{\"contextmenu\":{\"1\":{\"actions\":{\"1\":\"spellcheck-context\"}}}}}");
        // The configured author is later put on the change recorder, and the tracked-insertion
        // markup must carry it.
        params.put("AUTHOR", "Ann Tester");
        // The names of these callbacks are later checked through paged() after accepting or
        // rejecting all differences.
        params.put("ONALLCHANGESACCEPTED", "allAccepted");
        params.put("ONALLCHANGESREJECTED", "allRejected");
        // Sets English as the default language, turns on background spell checking, points the
        // spell checker and thesaurus at the codebase files, and presets the correction "teh" to
        // "the".
        params.put("CONFIG", "{\"defaultlanguage\":\"en\",\"enableautospellcheck\":\"true\","
            + "\"spellchecker\":[{\"options\":{\"engine\":\"wintertree\"},\"languages\":[{\"language\":\"en\",\"dictionary\":\"jobreview-en.zip\",\"version\":\"1\"}]}],"
            + "\"thesaurus\":[{\"options\":{\"engine\":\"wintertree\"},\"languages\":[{\"language\":\"en\",\"dictionary\":\"th_en.properties\",\"version\":\"1\"}]}],"
            + "\"autocorrect\":{\"enabled\":\"true\",\"presetcorrections\":{\"en\":{\"teh\":\"the\"}}}}");
        applet = AppletLauncher.launch(params, false);
        // Waits up to about 15 seconds for the editorLoaded callback to be logged.
        assertTrue(waitFor(() -> paged("callEventHandler(editorLoaded)")), "ONEDITORLOADED");
        editor = applet.editor;
        api = editor.getAPIWrapper();
        // The spell-check engine becomes available later than the load callback, so every spelling
        // test first waits for it here.
        assertTrue(waitFor(() -> editor.getXMLComponent().getSpellCheckEngine() != null), "spell check engine");
    }

    @AfterAll
    static void stop() throws Exception {
        // Detached first, so shutting the applet down adds nothing to the shared list.
        pageLogger.removeHandler(pageLog);
        if (applet != null) {
            applet.stop();
            applet.destroy();
        }
        deleteFolder(dictionaryCache);
        if (savedAutoCorrections != null) {
            Files.write(autoCorrections.toPath(), savedAutoCorrections);
        } else {
            autoCorrections.delete();
        }
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Runs on the event dispatch thread; the tests also call it directly, so typing goes to
        // the canvas again once a dialog is gone.
        edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isVisible()) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    @Order(1)
    void commentsAreInsertedEditedShownAndRemoved() throws Exception {
        load("<p>Hello <em>big</em> world</p><p>Second <b>para</b></p>");
        // Selects the em element, so the comment spans exactly "big".
        assertTrue(api.select("//html:em"));
        api.invokeAction("insert-annotation", "which size?");
        // The back-reference \1 requires the start and end markers to share a uid; author and date
        // may be any value, and ".*" accepts the second paragraph after the first.
        assertTrue(body().matches("<p>Hello <ro:annotationstart uid=\"([^\"]+)\"></ro:annotationstart><em>big</em>"
            + "<ro:annotationend author=\"[^\"]+\" date=\"[^\"]+\" text=\"which size\\?\" uid=\"\\1\"></ro:annotationend> world</p>.*"), body());

        api.moveCaret("//html:em");
        // The helper is initialized at the caret first, and only then are the comment's properties
        // read or edited.
        api.initializeEditAnnotationHelper();
        assertTrue(api.getEditAnnotationProperties().contains("\"text\":\"which size?\""), api.getEditAnnotationProperties());
        api.invokeAction("edit-annotation", "bigger?");
        assertTrue(body().contains("text=\"bigger?\""), body());

        // Bubble display puts the comment in a bubble box; disabled display shows no comment box.
        api.invokeAction("show-annotations-bubbles", null);
        // Bubble mode is checked through the computed style of the box drawn for the comment's end
        // element.
        assertTrue(onEdt(() -> commentBox() != null && ((ComputedStyle) commentBox()).hasBubble()), "bubble");
        api.invokeAction("show-annotations-disabled", null);
        // With display disabled, no box exists for the end element, so commentBox() gives null.
        assertNull(onEdt(ReviewJobsTest::commentBox));
        // Switched back to inline display so the next steps and tests start from it.
        api.invokeAction("show-annotations-inline", null);

        api.invokeAction("remove-annotation", null);
        assertFalse(body().contains("annotation"), body());

        api.moveCaret("//html:em");
        api.select("//html:em");
        api.invokeAction("insert-annotation", "one");
        api.moveCaret("//html:b");
        api.select("//html:b");
        api.invokeAction("insert-annotation", "two");
        // Splitting on the end tag gives one piece more than the number of tags: two comments give
        // three pieces, so the count is 2.
        assertEquals(2, body().split("<ro:annotationend").length - 1, body());
        api.invokeAction("remove-all-comments", null);
        assertFalse(body().contains("annotation"), body());
    }

    @Test
    @Order(1)
    void editPropertiesOutsideAnyCommentHaveNoText() throws Exception {
        load("<p>Hello world</p>");
        api.moveCaret("//html:p", true);
        api.initializeEditAnnotationHelper();
        assertFalse(api.getEditAnnotationProperties().contains("\"text\""), api.getEditAnnotationProperties());
    }

    @Test
    @Order(2)
    void trackedChangesStayOffWithoutLicence() throws Exception {
        // Without a licence, neither the module nor the track-changes and accept-all actions
        // exist, so invoking "track-changes" through the API changes nothing and typing stays
        // plain.
        assertFalse(editor.getEditorConfiguration().isLicensed());
        assertNull(editor.getXHTMLEditorKitExt().getTrackChangesModule());
        assertNull(editor.getActionPool().getAction("track-changes"));
        assertNull(editor.getActionPool().getAction("accept-all-changes"));
        load("<p>Text</p>");
        api.invokeAction("track-changes", null);
        api.moveCaret("//html:p", true);
        type("s");
        assertEquals("<p>Texts</p>", body());
    }

    @Test
    @Order(3)
    void misspelledWordsAreMarkedWhileTypingAndCorrectedInTheDialog() throws Exception {
        load("<p>Hello</p>");
        api.moveCaret("//html:p", true);
        // "wrold" and "recieve" are not in the word list; the other words are.
        type(" wrold and recieve it ");
        // Markers are set by the background checker, so the test polls until both exist.
        assertTrue(waitFor(() -> onEdt(ReviewJobsTest::markerLengths).size() == 2), "two misspelled words");
        // The lengths 5 and 7 match "wrold" and "recieve", in document order.
        assertEquals(List.of(5, 7), onEdt(ReviewJobsTest::markerLengths));

        api.moveCaret("//html:p", false);
        Dialog dialog = openDialog("spellcheck-dialog", SpellCheckerDialog.class);
        // The first text field of the dialog shows the current misspelled word, and the first list
        // holds its suggestions.
        assertEquals("wrold", onEdt(() -> texts(dialog).get(0)));
        assertTrue(onEdt(() -> listItems(dialog).get(0)).contains("world"));
        edt(() -> button(dialog, "Change").doClick());
        assertTrue(body().startsWith("<p>Hello world and "), body());
        // After the change, the dialog moves on to the next misspelled word.
        assertEquals("recieve", onEdt(() -> texts(dialog).get(0)));
        // Clicked later rather than waited for; the engine is then polled until it accepts the
        // added word.
        SwingUtilities.invokeLater(() -> button(dialog, "Add Word").doClick());
        assertTrue(waitFor(() -> !editor.getXMLComponent().getSpellCheckEngine().isMisspelledWord("recieve", "en")),
            "learned into the user dictionary");
        closeDialogs();

        // The context menu offers the suggestions for the misspelled word at the caret.
        load("<p>Hello wrold</p>");
        assertTrue(waitFor(() -> onEdt(ReviewJobsTest::markerLengths).size() == 1), "checked in the background");
        // Offset 8 in "Hello wrold" falls inside "wrold", the word whose suggestions the menu
        // shows.
        edt(() -> editor.getXHTMLEditorKitExt().getCaret().move(paragraphText(), 8));
        Component component = editor.getXMLComponent();
        // Shift+F10 opens the context menu. It is dispatched later, and the test polls for the
        // menu to become visible.
        SwingUtilities.invokeLater(() -> component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(waitFor(() -> editor.getXMLComponent().getContextMenu().isVisible()), "context menu");
        edt(() -> {
            // Component 0 is the spell-check entry set by UICONFIG, and its first item is the
            // first suggestion.
            JMenu suggestions = (JMenu) editor.getXMLComponent().getContextMenu().getComponent(0);
            ((JMenuItem) suggestions.getMenuComponent(0)).doClick();
        });
        assertEquals("<p>Hello world</p>", body());
    }

    @Test
    @Order(3)
    void wordTypedAfterBritishEnglishSpanIsMarked() throws Exception {
        load("<p>Hello</p>");
        api.select("//html:p");
        // Wraps the selected paragraph text in a span marked as British English; the word typed
        // after it falls outside the span.
        api.invokeAction("language-british-english", null);
        api.moveCaret("//html:p", true);
        type(" wrold");
        assertTrue(waitFor(() -> onEdt(ReviewJobsTest::markerLengths).size() == 1), "checked in the background");
        // the span's last word, checked again at the end of the background pass, keeps the marker
        assertTrue(waitFor(() -> onEdt(() -> !editor.getXMLComponent().getSpellChecker().isBackgroundCheckerRunning())));
        assertEquals(List.of(5), onEdt(ReviewJobsTest::markerLengths));
        assertEquals("<p><span lang=\"en-GB\">Hello</span> wrold</p>", body());
    }

    @Test
    @Order(4)
    void thesaurusReplacesTheWordAtTheCaret() throws Exception {
        load("<p>A happy dog.</p>");
        // Each document load reads the thesaurus again, in the background.
        assertTrue(waitFor(() -> editor.getXMLComponent().getThesaurusHandler().getThesaurusSource() != null), "thesaurus");
        // Offset 4 in "A happy dog." falls inside "happy".
        edt(() -> editor.getXHTMLEditorKitExt().getCaret().move(paragraphText(), 4));
        Dialog dialog = openDialog("thesaurus-dialog", ThesaurusDialog.class);
        assertEquals("happy", onEdt(() -> texts(dialog).get(0)));
        // The second list in the dialog holds the synonyms.
        List<Object> synonyms = onEdt(() -> listItems(dialog).get(1));
        assertTrue(synonyms.contains("glad"), synonyms.toString());
        edt(() -> {
            find(dialog, JList.class).get(1).setSelectedValue("glad", false);
            button(dialog, "Replace").doClick();
        });
        assertEquals("<p>A glad dog.</p>", body());
    }

    @Test
    @Order(5)
    void typingIsAutocorrectedByTheConfiguredRules() throws Exception {
        load("<p>Start.</p>");
        api.moveCaret("//html:p", true);
        // After "Start." the first word gets a capital, "teh" is corrected by the preset rule, and
        // "THis" becomes "This".
        type(" this teh THis ");
        assertEquals("<p>Start. This the This </p>", body());
        // The rules of a language hold for its regional variants.
        assertEquals("the", editor.getXMLComponent().getAutoCorrectEngine().getAutoReplacementWord("teh", "en_GB"));

        Dialog dialog = openDialog("auto-correct-dialog", AutoCorrectDialog.class);
        // The dialog's first table lists the rules, with the typo in column 0 and the replacement
        // in column 1.
        JTable table = onEdt(() -> find(dialog, JTable.class).get(0));
        assertEquals("the", onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("teh".equals(table.getValueAt(row, 0))) {
                    return table.getValueAt(row, 1);
                }
            }
            return null;
        }));
        // A rule added in the dialog corrects from then on.
        edt(() -> {
            // The first text field takes the typo and the second its replacement.
            List<JTextComponent> fields = find(dialog, JTextComponent.class);
            fields.get(0).setText("adn");
            fields.get(1).setText("and");
            button(dialog, "Add").doClick();
        });
        // The dialog is closed first, so the typed keys reach the canvas.
        closeDialogs();
        type("adn ");
        assertEquals("<p>Start. This the This and </p>", body());
    }

    @Test
    @Order(5)
    void rulesLearnedWithoutALanguageAreAllKept() {
        AutoCorrectEngine engine = editor.getXMLComponent().getAutoCorrectEngine();
        // Two rules learned without a language; the first must still be found after the second is
        // added.
        engine.learnAutoCorrection("hte", "the", null, 4);
        engine.learnAutoCorrection("wrod", "word", null, 4);
        assertEquals("the", engine.getAutoReplacementWord("hte", null));
    }

    @Test
    @Order(6)
    void comparisonStaysOffWithoutLicence() throws Exception {
        load("<p>Mine</p>");
        // Neither comparison call has any effect without a licence: comparison mode stays off and
        // the editor's content is unchanged.
        api.compareDocumentsFromContent(XHTML + "<p>a</p></body></html>", XHTML + "<p>b</p></body></html>");
        api.compareDocumentContentToEditorContent(XHTML + "<p>a</p></body></html>");
        assertFalse(api.isComparisonMode());
        assertEquals("<p>Mine</p>", body());
        assertNull(editor.getActionPool().getAction("accept-all-diff"));
    }

    /**
     * The comparison module as the program joins it once licensed (Editor creates it, init() puts
     * its actions into the kit, the document manager starts the comparison mode); here it is
     * driven directly and never handed to the editor, so the licence check stays in force.
     */
    @Test
    @Order(7)
    void comparisonModuleMarksChangesAndResolvesThem() throws Exception {
        String before = XHTML + "<p>The quick fox.</p><p>Gone para.</p></body></html>";
        String after = XHTML + "<p>The slow fox.</p><p>New para.</p></body></html>";
        // Created and initialized on the event dispatch thread, so its actions are in the kit
        // before use.
        VersioTrackModule module = onEdt(() -> {
            VersioTrackModule created = new VersioTrackModule(editor.getXHTMLEditorKitExt(), editor);
            created.init();
            return created;
        });
        edt(() -> module.compareDocumentsFromContent(before, after));
        // A changed word is marked as a deletion followed by an insertion, each with its own
        // running index.
        assertTrue(body().contains("The <del rodiff:index=\"1\">quick</del><ins rodiff:index=\"2\">slow</ins> fox."), body());
        assertTrue(module.hasChanges());
        // Comparison mode is started before the list dialog and the accept or reject actions are
        // used.
        edt(module::startComparisonMode);
        // Invoked later, as openDialog does, and then polled for the dialog.
        SwingUtilities.invokeLater(() -> editor.getXHTMLEditorKitExt().getAction("diff-list-dialog").actionPerformed(
            new ActionEvent(editor.getXMLComponent(), ActionEvent.ACTION_PERFORMED, null)));
        assertTrue(waitFor(() -> onEdt(() -> visible(DiffListDialog.class) != null)), "diff list");
        // Four rows: a deletion and an insertion in each of the two paragraphs.
        assertEquals(4, onEdt(() -> find(visible(DiffListDialog.class), JTable.class).get(0).getRowCount()));
        closeDialogs();
        kitAction("accept-all-diff");
        assertEquals("<p>The slow fox.</p><p>New para.</p>", body());
        assertTrue(waitFor(() -> paged("callEventHandler(allAccepted)")), "ONALLCHANGESACCEPTED");

        // The documents are compared again from the same strings, so reject-all starts from fresh
        // marks.
        edt(() -> module.compareDocumentsFromContent(before, after));
        kitAction("reject-all-diff");
        assertEquals("<p>The quick fox.</p><p>Gone para.</p>", body());
        assertTrue(waitFor(() -> paged("callEventHandler(allRejected)")), "ONALLCHANGESREJECTED");
        // Ends comparison mode, so later tests do not run in it.
        edt(module::endComparisonMode);
    }

    /**
     * The track changes module as the program joins it once licensed (XHTMLEditorKitExt creates
     * it with the configured author, Editor hands the document's change list to the kit and the
     * view and activates it, the document manager gives the list the loaded document); here it is
     * driven directly, last, and never handed to the kit, so the licence check stays in force.
     */
    @Test
    @Order(8)
    void trackChangesModuleRecordsTypingAndResolvesIt() throws Exception {
        load("<p>Hello world</p>");
        edt(() -> {
            // Set up as the module is normally joined: the author comes from the configuration,
            // one change list is shared by the kit's toolkit and the view's style range, the
            // module is activated, and only then does the list get the document.
            TrackChangesModuleExt module = new TrackChangesModuleExt(editor.getXHTMLEditorKitExt(), editor.getLocaleCode(), editor);
            module.getChangeToolkit().getRecorder().setAuthor(editor.getEditorConfiguration().getAuthor());
            ChangeList changes = editor.getDocumentManager().getChangeList();
            editor.getXHTMLEditorKitExt().getChangeToolkit().setChangeList(changes);
            editor.getXMLComponent().getChangeListStyleRange().setChangeList(changes);
            module.activate();
            changes.setDocument(editor.getXHTMLEditorKitExt().getDocument());
        });
        // Switches recording on through the kit, where the action exists after activation, unlike
        // in the action pool.
        kitAction("track-changes");
        api.moveCaret("//html:p", true);
        type("ly");
        // The typed "ly" is wrapped in change start and end markers that share a uid, and the
        // start carries the configured author and the insertion type.
        assertTrue(body().matches("<p>Hello world<ro:changestart author=\"Ann Tester\" date=\"[^\"]+\" "
            + "type=\"ro-edf-insertion\" uid=\"([^\"]+)\"></ro:changestart>ly<ro:changeend uid=\"\\1\"></ro:changeend></p>"), body());
        kitAction("accept-all-changes");
        assertEquals("<p>Hello worldly</p>", body());
        type("s");
        // The "s" is still recorded, so rejecting all changes removes it again.
        kitAction("reject-all-changes");
        assertEquals("<p>Hello worldly</p>", body());
        // a space typed at the paragraph end keeps the caret behind it, in the change
        type(" again");
        kitAction("accept-all-changes");
        assertEquals("<p>Hello worldly again</p>", body());
    }

    // helpers

    static void deleteFolder(File folder) {
        // Deletes the folder's direct children and then the folder; a missing folder gives null
        // from listFiles, and the loop then does nothing.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
    }

    static void load(String bodyContent) throws Exception {
        api.loadDocument(XHTML + bodyContent + "</body></html>");
        // An empty task on the event dispatch thread waits for the events queued by the load to be
        // handled.
        edt(() -> { });
    }

    static String body() {
        // Removes the namespace declaration for "ro" so the expected markup can leave it out.
        return api.getBodyFragment().replaceAll(" xmlns:ro=\"[^\"]*\"", "");
    }

    static void type(String text) throws Exception {
        Component component = editor.getXMLComponent();
        for (char ch : text.toCharArray()) {
            // Each character is dispatched in its own waited task, and a final empty task handles
            // whatever those keys queued.
            edt(() -> component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, ch)));
        }
        edt(() -> { });
    }

    static void kitAction(String name) throws Exception {
        // Takes the action from the kit rather than the action pool, which reaches actions that
        // modules put into the kit.
        edt(() -> editor.getXHTMLEditorKitExt().getAction(name).actionPerformed(
            new ActionEvent(editor.getXMLComponent(), ActionEvent.ACTION_PERFORMED, null)));
    }

    static Node paragraphText() {
        // First child of the first paragraph, the text node that the caret positions and markers
        // are taken from.
        return editor.getXMLComponent().getDocument().getElementsByTagName("p").item(0).getFirstChild();
    }

    static BoxView commentBox() {
        Node end = editor.getXMLComponent().getDocument().getElementsByTagNameNS(REVIEW_NS, "annotationend").item(0);
        // The view is validated first, so a display-mode change is reflected; the result is null
        // when the comment end has no box.
        editor.getXMLComponent().getViewRoot().validate();
        return editor.getXMLComponent().getViewRoot().findBoxViewNode(end);
    }

    /** Lengths of the misspelled-word markers in the first paragraph, in document order. */
    static List<Integer> markerLengths() {
        List<Integer> lengths = new ArrayList<Integer>();
        // Only the paragraph's direct children are visited, starting from its first text node.
        for (Node text = paragraphText(); text != null; text = text.getNextSibling()) {
            MarkerData[] markers = editor.getXMLComponent().getViewRoot().getMisspelledMarkerHandler().getMarkerData(text);
            // A node without markers gives null, which is skipped.
            for (int i = 0; markers != null && i < markers.length; i++) {
                lengths.add(markers[i].getLength());
            }
        }
        return lengths;
    }

    /** Invokes the (modal) dialog action of the given name and waits for its dialog. */
    static Dialog openDialog(String action, Class<? extends Dialog> type) throws Exception {
        // Invoked later, because a modal dialog's show would not return until the dialog closed;
        // the action name is the failure message.
        SwingUtilities.invokeLater(() -> editor.getActionPool().invokeAction(action, null));
        assertTrue(waitFor(() -> onEdt(() -> visible(type) != null)), action);
        return onEdt(() -> visible(type));
    }

    static Dialog visible(Class<? extends Dialog> type) {
        // Returns the first visible window of the given class, or null.
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isVisible()) {
                return (Dialog) window;
            }
        }
        return null;
    }

    /**
     * Depth-first; unlike the starting container, every matching descendant is included, in
     * component order.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * One text per text component, in component order, so index 0 is the first field of the
     * dialog.
     */
    static List<String> texts(Container container) {
        List<String> texts = new ArrayList<String>();
        for (JTextComponent text : find(container, JTextComponent.class)) {
            texts.add(text.getText());
        }
        return texts;
    }

    /**
     * One list of values per JList, in component order.
     */
    static List<List<Object>> listItems(Container container) {
        List<List<Object>> items = new ArrayList<List<Object>>();
        for (JList<?> list : find(container, JList.class)) {
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                values.add(list.getModel().getElementAt(i));
            }
            items.add(values);
        }
        return items;
    }

    static AbstractButton button(Container container, String text) {
        // Returns the first button with exactly this text; if there is none, an AssertionError
        // names the text.
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static boolean paged(String call) {
        // Iterating a synchronized list needs the list's own lock; otherwise a publish during the
        // loop could break the iteration.
        synchronized (page) {
            for (String message : page) {
                if (message.contains(call)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void edt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    static <T> T onEdt(Callable<T> callable) throws Exception {
        // invokeAndWait runs the task on the event dispatch thread, and get() returns its value or
        // throws its exception wrapped.
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 150 times at 100 ms, about 15 seconds; a condition that is already true
        // returns at once, and exceptions from the condition propagate.
        for (int i = 0; i < 150; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
