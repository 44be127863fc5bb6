/*
 * Launches one editor through the applet launcher with page parameters, a template file, a
 * localized string table, an action map and a WebDAV repository served by a local Apache httpd.
 * Ordered tests then run against that single instance through its API wrapper. Calls the editor
 * makes to the page go to the "launcher.page" logger, and a handler collects the messages so
 * waitForPage can poll for them. Most tests load the document they need; some start a second
 * editor and stop it again. The user preferences file is saved before the launch and written back
 * afterwards.
 */
package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eong.api.APIWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import launcher.AppletLauncher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Node;

/**
 * The page's jobs from one start through the launcher: start (1), loading and reading documents
 * (2), statistics (21), style sheets (22), files and the WebDAV repository (23), preferences and
 * locale (25), custom actions and event handlers (28).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiJobsTest {

    /**
     * Holds the head and the opening body tag; tests append their body content and the closing
     * tags.
     */
    static final String XHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Doc</title></head><body>";

    static Path folder;
    static Main applet;
    static Editor editor;
    static APIWrapper api;
    static final Logger pageLogger = Logger.getLogger("launcher.page");
    /**
     * A Handler publishes on whichever thread logs while tests read on theirs, hence the
     * synchronized list; iterating it still has to hold its lock, as waitForPage does.
     */
    static final List<String> page = Collections.synchronizedList(new ArrayList<String>());
    static final Handler pageLog = new Handler() {
        public void publish(LogRecord record) {
            page.add(record.getMessage());
        }
        public void flush() { }
        public void close() { }
    };
    static File preferences;
    /**
     * Null when no preferences file existed before the run; stop then writes nothing back.
     */
    static byte[] savedPreferences;
    static String dav;
    static File httpdConf;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("apijobs");
        Path template = folder.resolve("template.html");
        Files.writeString(template, XHTML + "<h1>Template heading</h1><p>Template text</p></body></html>");
        // The file is read before the launch because the preferences test clears and rewrites it.
        preferences = new File(Editor.EONG_DATA_DIRECTORY, "eong_user_preferences");
        savedPreferences = preferences.exists() ? Files.readAllBytes(preferences.toPath()) : null;
        // The repository must run before the parameters are built, since CONFIG carries its port.
        // The handler must listen before the launch so the ONEDITORLOADED call is not missed.
        dav = startRepository();
        pageLogger.addHandler(pageLog);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", folder.toString());
        params.put("JSOBJECT", "editorApi");
        params.put("ONEDITORLOADED", "editorLoaded");
        params.put("ONCHARACTERCOUNTCHANGED", "counted");
        params.put("AUTHOR", "Tester");
        params.put("LOGLEVEL", "INFO");
        // The template at TEMPLATEURL is what new documents and imported legacy documents start
        // from.
        params.put("TEMPLATEURL", template.toUri().toString());
        // The three keys are the strings the new-document prompt shows, checked in the file dialog
        // test.
        params.put("LOCALE", "{\"L_NEW_DOCUMENT_DIALOG_PROMPT_TEXT\":\"Neues Dokument?\",\"L_YES_BUTTON\":\"Ja\",\"L_NO_BUTTON\":\"Nein\"}");
        // Shortcuts for the page's own action and for bold and italic, which the action map and
        // shortcut tests rely on.
        params.put("ACTIONMAP", "{\"pageAction\":{\"title\":\"Page action\",\"shortcut\":\"ctrl shift M\"},"
            + "\"bold\":{\"shortcut\":\"msck B\"},\"italic\":{\"shortcut\":\"msck I\"}}");
        // The user name and password match the one entry that startRepository writes with
        // htpasswd.
        params.put("CONFIG", "{\"filemanagement\":[{\"type\":\"document\",\"webdav\":{\"url\":\"" + dav
            + "\",\"username\":\"editor\",\"userpassword\":\"secret\"}}]}");
        applet = AppletLauncher.launch(params, false);
        // Waits up to about ten seconds for the editorLoaded call before any test runs.
        assertTrue(waitForPage("callEventHandler(editorLoaded)"), "ONEDITORLOADED");
        editor = applet.editor;
        api = editor.getAPIWrapper();
    }

    @AfterAll
    static void stop() throws Exception {
        // The handler is removed first so later output no longer fills the list. httpd is stopped
        // through the same configuration file it was started with.
        pageLogger.removeHandler(pageLog);
        if (applet != null) {
            applet.stop();
            applet.destroy();
        }
        run("/usr/sbin/apache2", "-f", httpdConf.getPath(), "-k", "stop");
        if (savedPreferences != null) {
            Files.write(preferences.toPath(), savedPreferences);
        }
    }

    /** Apache httpd with mod_dav on a free loopback port; the user "editor" may read and write. */
    static String startRepository() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed again so httpd can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File root = folder.resolve("dav").toFile();
        root.mkdirs();
        File users = folder.resolve("users").toFile();
        // -c creates the users file anew, holding the one user "editor" and its password.
        run("htpasswd", "-bc", users.getPath(), "editor", "secret");
        String modules = "/usr/lib/apache2/modules/mod_";
        // The server root, pid file, error log and DAV lock database all live in the temporary
        // folder, and httpd listens on the loopback address only.
        StringBuilder conf = new StringBuilder("ServerRoot " + folder + "\nPidFile " + folder + "/httpd.pid\nListen 127.0.0.1:"
            + port + "\nServerName 127.0.0.1\nErrorLog " + folder + "/error.log\nDavLockDB " + folder + "/DavLock\n");
        // Only the event MPM, the authentication and authorization modules and the two DAV modules
        // are loaded, from the system's apache2 module folder.
        for (String module : new String[] {"mpm_event", "authz_core", "authz_user", "authn_core", "authn_file", "auth_basic", "dav", "dav_fs"}) {
            conf.append("LoadModule " + module + "_module " + modules + module + ".so\n");
        }
        // When the tests run as root, httpd is told to run its workers as www-data.
        if ("root".equals(System.getProperty("user.name"))) {
            conf.append("User www-data\nGroup www-data\n");
        }
        // The document root is the DAV folder, and every request there needs Basic authentication
        // by a user from the users file.
        conf.append("DocumentRoot " + root + "\n<Directory " + root + ">\n Dav On\n AuthType Basic\n AuthName repository\n AuthUserFile "
            + users + "\n Require valid-user\n</Directory>\n");
        httpdConf = folder.resolve("httpd.conf").toFile();
        Files.writeString(httpdConf.toPath(), conf);
        Files.writeString(root.toPath().resolve("remote.html"), XHTML + "<p>Remote text</p></body></html>");
        // The folder, the DAV root, the users file and the remote document are opened to all
        // users, so a server worker running as another user can read and write them.
        for (File f : new File[] {folder.toFile(), root, users, root.toPath().resolve("remote.html").toFile()}) {
            f.setReadable(true, false);
            f.setWritable(true, false);
            f.setExecutable(true, false);
        }
        run("/usr/sbin/apache2", "-f", httpdConf.getPath(), "-k", "start");
        // The pid file appears once httpd has started. The loop gives it up to 50 × 100 ms = 5 s
        // and then goes on either way.
        for (int i = 0; i < 50 && !folder.resolve("httpd.pid").toFile().exists(); i++) {
            Thread.sleep(100);
        }
        return "http://127.0.0.1:" + port + "/";
    }

    static void run(String... command) throws Exception {
        // The child shares this process's output streams; a non-zero exit status fails the test
        // with the command line as the message.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    /**
     * Polls every 100 ms for up to 100 rounds, about ten seconds, for any collected message
     * containing the call. Old messages match too, which is why tests clear the list before they
     * wait.
     */
    static boolean waitForPage(String call) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (page) {
                for (String message : page) {
                    if (message.contains(call)) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Invokes the action while its modal dialog shows, answers the dialog on the event thread. */
    static <T extends Component> T answer(String action, String value, Class<T> type, Consumer<T> answer) throws Exception {
        // The action opens a modal dialog and blocks until it closes, so it runs on a thread of
        // its own while this thread looks for the dialog.
        Thread invoker = new Thread(() -> api.invokeAction(action, value));
        invoker.start();
        T found = null;
        // Searches every showing window, up to 100 times at 100 ms, for the first component of the
        // given type; found stays null if none shows in time.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && found == null) {
                    found = find(window, type);
                }
            }
        }
        final T dialog = found;
        SwingUtilities.invokeAndWait(() -> answer.accept(dialog));
        // Waits at most ten seconds for the action to return after the answer.
        invoker.join(10000);
        return dialog;
    }

    /**
     * Searches depth first: the component itself if it has the type, else the first match among
     * its children in their order.
     */
    static <T extends Component> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Order 1 runs first, while the editor still shows the document from TEMPLATEURL.
     */
    @Test
    @Order(1)
    void startShowsTheTemplateUrlDocumentInDemoMode() {
        assertTrue(api.getPlainText().startsWith("Template heading\nTemplate text"), api.getPlainText());
        assertEquals("Tester", editor.getEditorConfiguration().getAuthor());
        // No licence parameter is passed, so the level is other than 3 and the first label in the
        // main panel starts with "Demo mode".
        assertNotEquals(3, editor.getEditorConfiguration().getLicense().getLevel());
        assertTrue(find(editor.getMainPanel(), JLabel.class).getText().startsWith("Demo mode"));
    }

    @Test
    @Order(2)
    void documentsAreLoadedChangedAndReadBack() throws Exception {
        Path doc = folder.resolve("doc.html");
        // A style element in the head checks that head content is kept apart from the body
        // fragment.
        Files.writeString(doc, XHTML.replace("</head>", "<style type=\"text/css\">h1 { color: red; }</style></head>")
            + "<h1>Title</h1><p>First</p></body></html>");
        api.loadDocumentFromURL(doc.toUri().toString());
        assertEquals("<h1>Title</h1><p>First</p>", api.getBodyFragment());
        assertTrue(api.getHeadElementContent().contains("h1 { color: red; }"), api.getHeadElementContent());
        // A freshly loaded document counts as unchanged both through the API and in the document
        // manager.
        assertFalse(api.hasContentChanged());
        assertFalse(editor.getDocumentManager().isModified());
        // Inserting at the caret marks the document modified in both places.
        api.insertContent("<em>New</em>");
        assertTrue(api.hasContentChanged());
        assertTrue(editor.getDocumentManager().isModified());
        assertTrue(api.getBodyFragment().contains("<em>New</em>"), api.getBodyFragment());
        // select-all covers the whole body, so the markup of the selection includes paragraph
        // tags.
        api.invokeAction("select-all", null);
        assertTrue(api.getSelectionContent().contains("<p>"), api.getSelectionContent());

        api.setBodyFragment("<p>Replaced</p>");
        assertEquals("<p>Replaced</p>", api.getBodyFragment());
        Path fragment = folder.resolve("fragment.html");
        Files.writeString(fragment, XHTML + "<p>From URL</p></body></html>");
        // The fragment file is a whole XHTML document, and its paragraph must turn up in the body.
        api.insertContentFromURL(fragment.toUri().toString());
        assertTrue(api.getBodyFragment().contains("<p>From URL</p>"), api.getBodyFragment());

        // a legacy document goes into a new document made from the template
        api.importLegacyDocument("<html><body><p>Legacy <b>text</b></p></body></html>");
        assertTrue(api.getBodyFragment().contains("Legacy <b>text</b>"), api.getBodyFragment());
        assertTrue(api.getBodyFragment().contains("Template heading"), api.getBodyFragment());
    }

    /**
     * JUnit does not promise an order among tests that share an Order value, so each of these
     * loads its own document first.
     */
    @Test
    @Order(2)
    void fragmentsOfSeveralNodesOrTextAreInserted() {
        api.loadDocument(XHTML + "<p>Old</p></body></html>");
        api.setBodyFragment("<p>A</p><p>B</p>");
        assertEquals("<p>A</p><p>B</p>", api.getBodyFragment());
        // Text and inline elements side by side make a fragment of several nodes.
        api.insertContent("<b>X</b> and <i>Y</i>");
        assertTrue(api.getBodyFragment().contains("<b>X</b> and <i>Y</i>"), api.getBodyFragment());
    }

    @Test
    @Order(2)
    void aMalformedFragmentLeavesTheBodyAsItWas() {
        api.loadDocument(XHTML + "<p>Kept</p></body></html>");
        // "<p>unclosed" is not well-formed XML, so the set fails and the earlier body stays.
        api.setBodyFragment("<p>unclosed");
        assertEquals("<p>Kept</p>", api.getBodyFragment());
    }

    @Test
    @Order(2)
    void legacyHtmlThatIsNoXmlGoesIntoTheLegacyTemplate() {
        // without a TEMPLATEURL the built-in legacy template takes the document in
        String templateUrl = editor.getEditorConfiguration().getMediaType();
        // The media type is cleared only for this import and restored in finally, so later tests
        // that make new documents still find the template.
        editor.getEditorConfiguration().setMediaType(null);
        try {
            api.importLegacyDocument("<P ALIGN=center>One<P>Two <B>bold</B><BR>");
        } finally {
            editor.getEditorConfiguration().setMediaType(templateUrl);
        }
        String document = api.getDocument();
        // The legacy tags and attributes come out in lower case. The unclosed paragraphs are
        // closed, the attribute is quoted, and the br is written as an empty element inside the
        // XHTML root.
        assertTrue(document.contains("<html xmlns=\"http://www.w3.org/1999/xhtml\"") && document.contains("<p align=\"center\">One</p>")
            && document.contains("<p>Two <b>bold</b><br /></p>"), document);
    }

    @Test
    @Order(3)
    void statisticsCountTheTextOfTheBlocks() throws Exception {
        // Cleared first so that waitForPage cannot match the counter message of an earlier
        // document.
        page.clear();
        api.loadDocument(XHTML + "<p>One two.</p><p>Three <img src=\"a.png\" alt=\"\"/> four</p></body></html>");
        // a block boundary separates words: "two." and "Three" are two words
        assertEquals(4, api.getNumberOfWords());
        assertEquals(2, api.getNumberOfParagraphs());
        assertEquals(1, api.getNumberOfImages());
        // Without blanks the count is 3 + 4 + 5 + 4 = 16, the characters of "One", "two.", "Three"
        // and "four".
        assertEquals(16, api.getNumberOfCharacters(false));
        assertEquals(18, api.getNumberOfCharacters(true));
        // The count of 16 is also sent to the page's ONCHARACTERCOUNTCHANGED handler, named
        // counted.
        assertTrue(waitForPage("updateDocumentCounter(16, false, counted)"), page.toString());
    }

    @Test
    @Order(3)
    void countsAreSentAgainAfterTheEditorWasHidden() throws Exception {
        Window frame = SwingUtilities.getWindowAncestor(applet);
        SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        api.loadDocument(XHTML + "<p>Hidden</p></body></html>");
        // Five empty invokeAndWait calls let the events queued by the load while hidden run before
        // the frame shows again.
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        // Cleared after showing, so only the next load's message can match: "Shown again" has 5 +
        // 5 = 10 characters without the blank.
        page.clear();
        api.loadDocument(XHTML + "<p>Shown again</p></body></html>");
        assertTrue(waitForPage("updateDocumentCounter(10, false, counted)"), page.toString());
    }

    @Test
    @Order(4)
    void styleSheetsAreAddedAndCleared() {
        api.loadDocument(XHTML + "<p>Styled</p></body></html>");
        // Before any user style the paragraph's computed colour is black.
        assertEquals("black", style("color"));
        api.addUserStyles("{\"content\":\"p { color: blue; }\"}");
        assertEquals("blue", style("color"));
        api.clearUserStyles();
        assertEquals("black", style("color"));
        // User agent styles are given as JSON with a content string, like user styles.
        api.addUserAgentStyles("{\"content\":\"p { font-size: 30px; }\"}");
        assertEquals("30px", style("font-size"));
        api.clearUserAgentStyles();
        assertNotEquals("30px", style("font-size"));

        api.addEmbeddedStyles("p { color: green; }");
        assertEquals("green", style("color"));
        // The added style comes back normalized, with blanks around the braces and without the
        // last semicolon.
        assertEquals("p { color: green }", api.getEmbeddedStyles().trim());
        assertTrue(api.getHeadElementContent().contains("<style"), api.getHeadElementContent());
        // The string "null" is passed, not a null reference; the embedded styles end up empty and
        // the colour falls back to black.
        api.setEmbeddedStyles("null");
        assertEquals("", api.getEmbeddedStyles());
        assertEquals("black", style("color"));
    }

    @Test
    @Order(4)
    void embeddedStylesAreWrappedOnlyInTheirMedia() {
        api.loadDocument(XHTML.replace("</head>", "<style type=\"text/css\">p.a { color: red }</style>"
            + "<style type=\"text/css\" media=\"print\">p.b { color: blue }</style></head>") + "<p>Styled</p></body></html>");
        // The new rule is written without blanks and comes back as "p.note { color: #f00 }". The
        // style for print media keeps its rule inside "@media print {".
        api.addEmbeddedStyles("p.note{color:#f00}");
        String css = api.getEmbeddedStyles();
        assertTrue(css.startsWith("p.a { color: red }"), css);
        assertTrue(css.contains("p.note { color: #f00 }"), css);
        assertTrue(css.contains("@media print {"), css);
    }

    /**
     * Reads the computed value of a property for the document's first p from the main panel's
     * styled document.
     */
    static String style(String property) {
        Node p = editor.getXMLComponent().getDocument().getElementsByTagName("p").item(0);
        return editor.getMainPanel().getEditorKit().getStyledDocument().getComputedStyle(p).getPropertyValue(property);
    }

    @Test
    @Order(5)
    void filesAreOpenedSavedPrintedAndRenewedThroughTheDialogs() throws Exception {
        Path doc = folder.resolve("file.html");
        Files.writeString(doc, XHTML + "<p>On disk</p></body></html>");
        // The JSON array is passed to the open dialog action as its value; the answer picks the
        // file on disk and approves.
        answer("open-file-dialog", "[\"null\",\"document\"]", JFileChooser.class, chooser -> {
            chooser.setSelectedFile(doc.toFile());
            chooser.approveSelection();
        });
        assertEquals("<p>On disk</p>", api.getBodyFragment());
        api.insertContent("<b>Saved</b>");
        // save-document writes back to the file that was opened, without a dialog, and clears the
        // modified flag.
        api.invokeAction("save-document", null);
        assertTrue(Files.readString(doc).contains("<b>Saved</b>"));
        assertFalse(editor.getDocumentManager().isModified());
        answer("save-document-as-dialog", null, JFileChooser.class, chooser -> {
            // The name is chosen without an extension, and the copy is written as copy.html.
            chooser.setSelectedFile(folder.resolve("copy").toFile());
            chooser.approveSelection();
        });
        assertTrue(Files.readString(folder.resolve("copy.html")).contains("<b>Saved</b>"));

        assertTrue(editor.getActionPool().getAction("print").isEnabled());
        // Page 0 is rendered into a transparent 600 × 800 image, and hasInk then has to find at
        // least one dark pixel drawn on it.
        Pageable pages = editor.getXMLComponent().getPageable();
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_ARGB);
        assertEquals(Printable.PAGE_EXISTS, pages.getPrintable(0).print(image.createGraphics(), pages.getPageFormat(0), 0));
        assertTrue(hasInk(image));

        // the page's language: the new document prompt, and "Nein" keeps the document
        JOptionPane prompt = answer("new-document", null, JOptionPane.class, pane -> pane.setValue(pane.getOptions()[1]));
        assertEquals("Neues Dokument?", prompt.getMessage());
        assertEquals("Ja", prompt.getOptions()[0]);
        assertTrue(api.getBodyFragment().contains("Saved"));
        answer("new-document", null, JOptionPane.class, pane -> pane.setValue(pane.getOptions()[0]));
        assertTrue(api.getBodyFragment().startsWith("<h1>Template heading</h1>"), api.getBodyFragment());
    }

    @Test
    @Order(5)
    void aCancelledSaveAsWritesNothing() throws Exception {
        // The first save-as sets kept.html, which the cancelled second one must leave with its old
        // content.
        answer("save-document-as-dialog", null, JFileChooser.class, chooser -> {
            chooser.setSelectedFile(folder.resolve("kept").toFile());
            chooser.approveSelection();
        });
        api.setBodyFragment("<p>Not to be saved</p>");
        answer("save-document-as-dialog", null, JFileChooser.class, JFileChooser::cancelSelection);
        assertFalse(Files.readString(folder.resolve("kept.html")).contains("Not to be saved"));
    }

    /**
     * A pixel counts as ink when its alpha byte is not zero and its lowest byte, blue in ARGB, is
     * below 128. The untouched transparent background never counts, while opaque black 0xff000000
     * does.
     */
    static boolean hasInk(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) >>> 24) != 0 && (image.getRGB(x, y) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @Order(6)
    void repositoryDocumentsAreOpenedAndSaved() throws Exception {
        // Loading and saving go through the httpd DAV folder, which accepts only the user given in
        // CONFIG's webdav entry.
        api.loadDocumentFromURL(dav + "remote.html");
        assertEquals("<p>Remote text</p>", api.getBodyFragment());
        api.setBodyFragment("<p>Stored in the repository</p>");
        api.invokeAction("save-document", null);
        // The saved text must be found in the file httpd keeps under the DAV root.
        assertTrue(Files.readString(folder.resolve("dav/remote.html")).contains("Stored in the repository"));
    }

    @Test
    @Order(7)
    void preferencesAreMergedKeptInTheDataFolderAndCleared() throws Exception {
        // The LOCALE parameter from the launch supplies "Ja" for the yes button.
        assertEquals("Ja", editor.getLocaleCodeFromString("L_YES_BUTTON"));
        // the LOCALE strings replace the built-in ones: a key they lack stands for itself
        assertEquals("L_CANCEL_BUTTON", editor.getLocaleCodeFromString("L_CANCEL_BUTTON"));

        // Cleared first so the merge starts from empty preferences.
        api.clearUserPreferences();
        api.setUserPreferences("{\"zoom\":2,\"recent\":[\"a\"]}");
        // The second value is wrapped in parentheses and is still read as JSON. Merging keeps zoom
        // from the first value and appends "b" to the recent array, giving ["a","b"].
        api.setUserPreferences("({\"recent\":[\"b\"]})");
        JSONObject merged = new JSONObject(api.getUserPreferences());
        assertEquals(2, merged.getInt("zoom"));
        assertEquals("[\"a\",\"b\"]", merged.getJSONArray("recent").toString());
        // The merged preferences are also written to the file in the data directory; blanks are
        // removed before the comparison so the file's layout does not matter.
        assertTrue(Files.readString(preferences.toPath()).replaceAll("\\s", "").contains("\"recent\":[\"a\",\"b\"]"));
        api.clearUserPreferences();
        assertEquals("", api.getUserPreferences());
        // After clearing, the API reports an empty string while the file holds an empty JSON
        // object.
        assertEquals("{}", Files.readString(preferences.toPath()).trim());
    }

    /** Sends a key event to the editor's canvas on the event thread. */
    static void key(Editor target, int id, int modifiers, int code, char c) throws Exception {
        Component canvas = target.getXMLComponent();
        // The event carries the current time; callers pass CHAR_UNDEFINED for presses and the
        // typed char for KEY_TYPED.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, id, System.currentTimeMillis(), modifiers, code, c)));
    }

    /** Starts another editor, whose page has set up no handler and called no createActionMap. */
    static Main startAnother() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Only the codebase, a separate JSObject name and a separate loaded handler are passed, so
        // no template, action map or repository applies.
        params.put("CODEBASE", folder.toString());
        params.put("JSOBJECT", "anotherApi");
        params.put("ONEDITORLOADED", "anotherLoaded");
        // Cleared before the launch so the wait sees only the second editor's loaded call.
        page.clear();
        Main another = AppletLauncher.launch(params, false);
        assertTrue(waitForPage("callEventHandler(anotherLoaded)"), "ONEDITORLOADED");
        return another;
    }

    @Test
    @Order(9)
    void shortcutsOfTheStartActionMapFormatTheSelection() throws Exception {
        // Order 9 comes after the createActionMap call of the Order 8 test. select-all puts the
        // whole paragraph under the two shortcuts.
        api.loadDocument(XHTML + "<p>Shortcut</p></body></html>");
        api.invokeAction("select-all", null);
        // "msck" is the platform's menu key: ctrl, meta on macOS
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        key(editor, KeyEvent.KEY_PRESSED, menu, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED);
        key(editor, KeyEvent.KEY_PRESSED, menu, KeyEvent.VK_I, KeyEvent.CHAR_UNDEFINED);
        // Bold is applied first, so the later italic wraps the b element.
        assertEquals("<p><i><b>Shortcut</b></i></p>", api.getBodyFragment());
    }

    @Test
    @Order(10)
    void undoIsEnabledOnceTypingCanBeUndone() throws Exception {
        Main another = startAnother();
        try {
            APIWrapper anotherApi = another.editor.getAPIWrapper();
            // Nothing has been done yet in the second editor, so undo starts disabled.
            assertFalse(anotherApi.isActionEnabled("undo"));
            // A KEY_TYPED event with code VK_UNDEFINED carries the typed 'x'.
            key(another.editor, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, 'x');
            assertTrue(anotherApi.isActionEnabled("undo"));
        } finally {
            // The second editor is stopped in finally even when an assertion fails, which leaves
            // the shared one running.
            another.stop();
            another.destroy();
        }
    }

    @Test
    @Order(11)
    void handlersRegisteredAfterTheStartAreCalled() throws Exception {
        Main another = startAnother();
        try {
            APIWrapper anotherApi = another.editor.getAPIWrapper();
            // Both handlers are registered after the start, and the load then fires both; "Later"
            // gives 5 characters.
            anotherApi.registerEventHandler("ONDOCUMENTLOADED", "anotherDocument");
            anotherApi.registerEventHandler("ONCHARACTERCOUNTCHANGED", "anotherCounted");
            anotherApi.loadDocument(XHTML + "<p>Later</p></body></html>");
            assertTrue(waitForPage("callEventHandler(anotherDocument)"), page.toString());
            assertTrue(waitForPage("updateDocumentCounter(5, false, anotherCounted)"), page.toString());
        } finally {
            another.stop();
            another.destroy();
        }
    }

    /** The page's Java action: it keeps the command it was performed with. */
    public static class Recorder extends AbstractAction {
        /**
         * Static so the test reads the command without holding the action object, which the test
         * never creates itself.
         */
        static String command;

        public void actionPerformed(ActionEvent event) {
            command = event.getActionCommand();
        }
    }

    @Test
    @Order(8)
    void customActionsAndEventHandlersServeThePage() throws Exception {
        api.loadDocument(XHTML + "<p>Actions</p></body></html>");
        // The context ["*"] enables the action anywhere. Invoking it calls onPageAction on
        // window.editorApi, which the page logger records.
        api.createJavaScriptAction("pageAction", "editorApi", "[\"*\"]", "onPageAction", "ALWAYS");
        assertTrue(api.isActionEnabled("pageAction"));
        api.invokeAction("pageAction", null);
        assertTrue(waitForPage("window.editorApi.onPageAction()"), page.toString());
        api.createActionMap();
        // createActionMap binds the ACTIONMAP shortcut "ctrl shift M" to pageAction in the
        // canvas's input map.
        assertEquals("pageAction", editor.getXMLComponent().getInputMap().get(KeyStroke.getKeyStroke("ctrl shift M")));
        // enabled only inside a table
        api.createJavaScriptAction("tableAction", "editorApi", "[\"table\"]", "onTable", "ALWAYS");
        // With the context ["table"] and the caret in a paragraph, the action stays disabled.
        assertFalse(api.isActionEnabled("tableAction"));

        api.createCustomJavaAction("javaAction", Recorder.class.getName(), "[\"*\"]", "ALWAYS");
        // The value passed to invokeAction reaches the Java action as its action command.
        api.invokeAction("javaAction", "with value");
        assertEquals("with value", Recorder.command);

        api.registerEventHandler("ONCHARACTERCOUNTCHANGED", "recounted");
        api.loadDocument(XHTML + "<p>Counted again</p></body></html>");
        // "Counted again" has 7 + 5 = 12 characters without the blank, and the count goes to the
        // newly registered handler, recounted.
        assertTrue(waitForPage("updateDocumentCounter(12, false, recounted)"), page.toString());
    }
}
