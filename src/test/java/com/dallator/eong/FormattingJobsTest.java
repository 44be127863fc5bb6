/*
 * Starts the editor once through the applet launcher and runs formatting, list, table, link, image
 * and autocorrect actions against small XHTML bodies, comparing the serialized body after each
 * step. start() attaches a log handler to the "launcher.page" logger before launching and blocks
 * until a logged message reports the editor-loaded callback. Each test calls load(), which strips
 * the "[", "]" and "|" markers, loads the clean document through the API wrapper and then places
 * the selection or caret on the event dispatch thread; locate() and next() turn a marker's
 * position into a text node and offset. Every test shares one applet and its document, so each one
 * loads its own body first.
 */
package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.tables.TableMatrix;
import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.dialog.ListPropertiesDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import launcher.AppletLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The formatting and insertion jobs from one start through the launcher: inline formatting (6),
 * block formatting (7), lists (8) with the list properties dialog, tables (9), links and bookmarks
 * (10), images and objects (11), and the caps-lock fix of autocorrect (17) as typing formats words.
 * The caret is set on the canvas' caret, the actions are invoked by name as the page does, keys
 * and typed characters go to the canvas.
 */
class FormattingJobsTest {

    /**
     * The one launched applet that every test uses; stop() stops and destroys it after all tests.
     */
    static Main applet;
    /**
     * Fetched only after the editor-loaded callback, so the tests never use it before the editor
     * exists.
     */
    static APIWrapper api;
    /**
     * Temporary folder passed as CODEBASE.
     */
    static Path folder;
    /** Held, so the logger (weakly kept by the log manager) keeps the handler. */
    static final Logger page = Logger.getLogger("launcher.page");

    /**
     * The handler must be attached before launch, or the load message could be logged before
     * anyone listens; the latch lets the test thread block until then.
     */
    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("formatjobs");
        final CountDownLatch loaded = new CountDownLatch(1);
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Only the editor-loaded callback releases the latch; all other page messages are
                // ignored.
                if (record.getMessage().contains("callEventHandler(editorLoaded)")) {
                    loaded.countDown();
                }
            }
            public void flush() { }
            public void close() { }
        };
        // The static logger field keeps this logger, and with it the handler, alive during the
        // wait.
        page.addHandler(handler);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", folder.toString());
        params.put("JSOBJECT", "editorApi");
        params.put("ONEDITORLOADED", "editorLoaded");
        // Autocorrect with the word-start caps-lock corrector is switched on here; the caps-lock
        // typing test depends on it.
        params.put("CONFIG", "{\"autocorrect\":{\"enabled\":\"true\",\"correctors\":{\"wordstartcapslock\":\"true\"}}}");
        applet = AppletLauncher.launch(params, false);
        // Fails the whole class with the message "ONEDITORLOADED" if the callback is not logged
        // within 60 seconds.
        assertTrue(loaded.await(60, TimeUnit.SECONDS), "ONEDITORLOADED");
        // Removed again once loading is confirmed, so later page messages no longer reach the
        // latch.
        page.removeHandler(handler);
        api = applet.editor.getAPIWrapper();
    }

    @AfterAll
    static void stop() {
        applet.stop();
        applet.destroy();
    }

    /** Loads the body; "[...]" marks the selection, "|" the caret (in text). */
    static void load(String marked) throws Exception {
        // The markers are stripped before loading, so the document holds only real text; their
        // positions are taken from the marked string afterwards.
        api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>"
            + marked.replaceAll("[\\[\\]|]", "") + "</body></html>");
        // Precondition: the marked string has either a "[" "]" pair or a "|". When both are
        // present the selection wins and the "|" is only stripped, as in the bookmark step that
        // marks both.
        final int s = marked.indexOf('['), e = marked.indexOf(']'), c = marked.indexOf('|');
        // With no selection, the same text position serves as both start and end, and only the
        // caret is moved.
        final Object[] from = locate(marked, s >= 0 ? s : c), to = s >= 0 ? locate(marked, e) : from;
        // The caret is changed on the event dispatch thread, and load waits for it, so the next
        // action sees the new position.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (s >= 0) {
                    caret().select((Node) from[0], (Integer) from[1], (Node) to[0], (Integer) to[1]);
                }
                else {
                    caret().move((Node) from[0], (Integer) from[1]);
                }
            }
        });
    }

    /** The text node and offset of a marker: its place in the text without tags and markers. */
    static Object[] locate(String marked, int at) {
        // Counts only text before the marker. For "<p>Hello [big] world</p>", "[" gives "<p>Hello
        // " and then "Hello ", offset 6. "]" gives "<p>Hello [big" and then "Hello big", offset 9.
        int index = marked.substring(0, at).replaceAll("<[^>]*>", "").replaceAll("[\\[\\]|]", "").length();
        Node body = document().getElementsByTagName("body").item(0);
        Node text = null;
        // Walks the body's nodes in document order and subtracts each text node's length until the
        // offset fits in one node.
        for (Node n = body; n != null; n = next(n, body)) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                text = n;
                // The test is "<=", so an offset equal to a node's length stays at the end of that
                // node and does not move to the start of the next. This is why a caret placed
                // before a nested item's text lands at the end of the preceding text.
                if (index <= n.getNodeValue().length()) {
                    break;
                }
                index -= n.getNodeValue().length();
            }
        }
        // If the offset goes past all the text, the last text node is returned with the remaining
        // offset; if the body has no text node, the node is null.
        return new Object[] {text, index};
    }

    /**
     * Gives the pre-order successor of n, limited to the subtree of root, and null once the walk
     * would leave root.
     */
    static Node next(Node n, Node root) {
        if (n.getFirstChild() != null) {
            return n.getFirstChild();
        }
        // Climbs until an ancestor has a next sibling, but never past root, so nodes after the
        // body are never visited.
        while (n != root && n.getNextSibling() == null) {
            n = n.getParentNode();
        }
        return n == root ? null : n.getNextSibling();
    }

    static Caret caret() {
        return applet.editor.getXMLComponent().getCaret();
    }

    static Document document() {
        return applet.editor.getXMLComponent().getDocument();
    }

    /**
     * The value goes to the action unchanged: null, a JSON object string, or a plain name as in
     * the bookmark steps.
     */
    static void act(String action, String value) throws Exception {
        api.invokeAction(action, value);
    }

    /** Types the characters on the canvas. */
    static void type(final String text) throws Exception {
        // Only KEY_TYPED events are sent, with no press or release. invokeAndWait means type
        // returns only after every character has been dispatched.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Component canvas = applet.editor.getXMLComponent();
                for (char c : text.toCharArray()) {
                    canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_UNDEFINED, c));
                }
            }
        });
    }

    static String body() {
        // Removes each line break and the whitespace around it, so pretty-printed output matches
        // the one-line expectations; spaces inside a line, such as in "Hello big world", stay.
        return api.getBodyFragment().replaceAll("\\s*\\n\\s*", "");
    }

    @Test
    void inlineFormatsAndTheFormatPainter() throws Exception {
        load("<p>Hello [big] world</p>");
        act("bold", null);
        assertEquals("<p>Hello <b>big</b> world</p>", body());
        // Bold and then a font size are applied, and one clear-formatting removes both, as the
        // next assertion shows.
        act("font-size-14", null);
        act("clear-formatting", null);
        assertEquals("<p>Hello big world</p>", body());

        // the formats at the caret go onto the selection; computed values (serif, 12pt, black)
        // already there add nothing
        load("<p>Hello <i>b|ig</i> world</p>");
        // The formats are read at a caret inside the italic element, then applied to a selection
        // loaded into a new document.
        act("copy-format", null);
        load("<p>Hello big [world]</p>");
        act("paste-format", null);
        assertEquals("<p>Hello big <i>world</i></p>", body());
    }

    @Test
    void clearFormattingTakesTheFormatsOffTheSelectedTextOnly() throws Exception {
        load("<p><b>He[ll]o</b></p>");
        act("clear-formatting", null);
        // Clearing inside a bold run splits it, so the parts outside the selection stay bold.
        assertEquals("<p><b>He</b>ll<b>o</b></p>", body());

        // an inline element the selection only touches keeps its style; no empty element is left
        load("<p><span style=\"color:red\">Hel[lo</span> wor]ld</p>");
        act("clear-formatting", null);
        assertEquals("<p><span style=\"color:red\">Hel</span>lo world</p>", body());
    }

    @Test
    void blockFormatsApplyToEverySelectedParagraph() throws Exception {
        // The selection starts in the first paragraph and ends in the second, so both are affected
        // and the third is not.
        load("<p>O[ne</p><p>Tw]o</p><p>Three</p>");
        act("style-template-heading2", null);
        assertEquals("<h2>One</h2><h2>Two</h2><p>Three</p>", body());
        // taking the template off leaves paragraphs, not bare text
        act("style-template-default", null);
        assertEquals("<p>One</p><p>Two</p><p>Three</p>", body());

        // taking the alignment off keeps the paragraph
        load("<p>Hel|lo</p>");
        act("align-center", null);
        assertEquals("<p style=\"text-align: center\">Hello</p>", body());
        act("align-default", null);
        assertEquals("<p>Hello</p>", body());
        // The JSON object's attributes are set on the block holding the caret, after the alignment
        // has been removed.
        api.setBlockElementAttributes("{\"class\":\"note\"}");
        assertEquals("<p class=\"note\">Hello</p>", body());
    }

    @Test
    void aParagraphInsertedBeforeATableGoesAfterTheParagraphBeforeIt() throws Exception {
        load("<p>First</p><table border=\"1\"><tr><td>ce|ll</td></tr></table>");
        act("insert-paragraph-before-table", null);
        // The typed text goes into the new paragraph, which shows the caret moved there.
        type("NEW");
        assertEquals("<p>First</p><p>NEW</p><table border=\"1\"><tr><td>cell</td></tr></table>", body());
    }

    @Test
    void listsAreMadeSplitAndRestyledInTheListDialog() throws Exception {
        load("<p>O[ne</p><p>Tw]o</p>");
        act("list-ordered", null);
        assertEquals("<ol><li>One</li><li>Two</li></ol>", body());

        load("<ul><li>One</li><li>Tw|o</li></ul><p>After</p>");
        // The caret sits between "Tw" and "o", so the return key splits that item into two items
        // and leaves the following paragraph alone.
        act("return-key", null);
        assertEquals("<ul><li>One</li><li>Tw</li><li>o</li></ul><p>After</p>", body());

        // the list properties dialog: bullet tab, second style (circle), OK
        load("<ol><li>O|ne</li><li>Two</li></ol>");
        final Dialog dialog = openDialog("list-properties-dialog");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                List<Component> all = new ArrayList<Component>();
                collect(dialog, all);
                // Counts only toggle buttons that are showing, so the hidden ones on other tabs do
                // not shift the count.
                int toggles = 0;
                for (Component c : all) {
                    // Selecting the first tab first makes its toggle buttons the showing ones.
                    if (c instanceof JTabbedPane) {
                        ((JTabbedPane) c).setSelectedIndex(0);
                    }
                }
                for (Component c : all) {
                    // The post-increment counts every showing toggle and clicks only the second
                    // one (count 1); the OK button is clicked wherever it comes in the component
                    // order.
                    if (c instanceof JToggleButton && c.isShowing() && toggles++ == 1) {
                        ((JToggleButton) c).doClick();
                    }
                    else if (c instanceof JButton && "OK".equals(((JButton) c).getText())) {
                        ((JButton) c).doClick();
                    }
                }
            }
        });
        // The ordered list becomes an unordered list with circle bullets.
        assertEquals("<ul style=\"list-style-type: circle\"><li>One</li><li>Two</li></ul>", body());
    }

    @Test
    void theListDialogOpensOnAnOutlineList() throws Exception {
        load("<ol class=\"multilist-template1\"><li>O|ne</li></ol>");
        final Dialog dialog = openDialog("list-properties-dialog");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The dialog only has to open; it is disposed on the event dispatch thread, and
                // the test then checks only its class.
                dialog.dispose();
            }
        });
        assertTrue(dialog instanceof ListPropertiesDialog);
    }

    @Test
    void shiftTabAtTheStartOfANestedItemMovesItUpOneLevel() throws Exception {
        load("<ul><li>One<ul><li>|Two</li></ul></li></ul>");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the marker would put the caret at the end of "One"
                caret().move(document().getElementsByTagName("li").item(1).getFirstChild(), 0);
                Component canvas = applet.editor.getXMLComponent();
                // A press and a release with Shift down make a Shift+Tab key stroke on the canvas.
                canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
                canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                    InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertEquals("<ul><li>One</li><li>Two</li></ul>", body());
    }

    /** Invokes the action later, as a menu does, and waits for the dialog it shows. */
    static Dialog openDialog(final String action) throws Exception {
        // Invoked later rather than waited for, because showing a modal dialog would block the
        // invoking call until it closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                applet.editor.getActionPool().invokeAction(action, null);
            }
        });
        // Polls up to 100 times at 100 ms, about 10 seconds, and returns the first showing Dialog
        // among all windows, whichever action opened it.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing()) {
                    return (Dialog) window;
                }
            }
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Depth-first collection that includes the starting component itself, then the children of
     * each container.
     */
    static void collect(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, all);
            }
        }
    }

    @Test
    void tablesAreInsertedEditedAndStayRectangular() throws Exception {
        load("<p>Hel|lo</p>");
        act("insert-table", "{\"tableRows\":\"2\",\"tableColumns\":\"3\"}");
        // Two rows of three cells give two "tr" and six "td" elements.
        assertEquals(2, document().getElementsByTagName("tr").getLength());
        assertEquals(6, document().getElementsByTagName("td").getLength());

        // deleting the row a cell spans from leaves that cell in the next row, one row shorter
        load("<table><tbody><tr><td rowspan=\"2\">A|</td><td>B</td></tr><tr><td>D</td></tr>"
            + "<tr><td>E</td><td>F</td></tr></tbody></table>");
        // The caret is in A, which spans two rows; after the first row is deleted, A joins the
        // second row in front of D, as the expected markup shows.
        act("delete-row", null);
        assertEquals("<table><tbody><tr><td>A</td><td>D</td></tr><tr><td>E</td><td>F</td></tr></tbody></table>", body());
        // The table matrix confirms the rows are rectangular after the deletion: both remaining
        // rows hold two cells.
        TableMatrix matrix = new TableMatrix(applet.editor.getXHTMLEditorKitExt().getTableToolkit(),
            document().getElementsByTagName("table").item(0));
        assertEquals(2, matrix.getCellsOfRow(0).size());
        assertEquals(2, matrix.getCellsOfRow(1).size());

        // The caret is still inside the table, so the caption is inserted as the table's first
        // child.
        act("insert-table-caption", null);
        assertEquals("caption", document().getElementsByTagName("table").item(0).getFirstChild().getNodeName());
        load("<table><tbody><tr><td>A|</td><td>B</td></tr></tbody></table>");
        // The JSON is keyed by row and then by cell, each index starting at 0. Here row 0, cell 0
        // gets class "x", and only the first cell changes.
        api.setSelectedRowsCellAttributes("{\"0\":{\"0\":{\"class\":\"x\"}}}");
        assertEquals("<table><tbody><tr><td class=\"x\">A</td><td>B</td></tr></tbody></table>", body());
    }

    @Test
    void rowPropertiesHandedBackAsReadLeaveRowsThatDifferAlone() throws Exception {
        // rows that differ report their alignment as undefined; the page hands it back as read
        String table = "<table><tbody><tr align=\"left\"><td>A</td></tr><tr align=\"right\"><td>B</td></tr></tbody></table>";
        // The selection runs from A in the first row to B in the second, so both rows, with their
        // different alignments, are selected.
        load(table.replace(">A<", ">[A<").replace(">B<", ">B]<"));
        // The properties read from the API are handed back unchanged, and the table must come out
        // identical.
        act("row-properties", api.getRowProperties());
        assertEquals(table, body());
    }

    @Test
    void hyperlinksAreInsertedEditedInPlaceAndRemoved() throws Exception {
        load("<p>Go [home] now</p>");
        act("insert-hyperlink", "{\"href\":\"http://a/\",\"title\":\"t\"}");
        assertEquals("<p>Go <a href=\"http://a/\" title=\"t\">home</a> now</p>", body());

        load("<p>Go <a href=\"http://a/\">ho|me</a> now</p>");
        // With the caret inside an existing link and no selection, the link's href and text are
        // replaced in place.
        act("insert-hyperlink", "{\"href\":\"http://b/\",\"text\":\"house\"}");
        assertEquals("<p>Go <a href=\"http://b/\">house</a> now</p>", body());
        act("remove-hyperlink", null);
        assertEquals("<p>Go house now</p>", body());

        load("<p>Go [home] now</p><p>Se|cond</p>");
        // The selection, not the "|" marker, decides where the bookmark goes, because load prefers
        // a selection.
        act("insert-bookmark", "bm1");
        assertEquals("[\"bm1\"]", api.getBookmarkList());
        act("move-to-bookmark", "bm1");
        // Moving to the bookmark selects the single "a" node that the bookmark is held in.
        assertEquals("a", caret().getSelection().getSingleNodeFragmentNode().getNodeName());
    }

    @Test
    void imagesAndHorizontalLinesAreInsertedWithTheirProperties() throws Exception {
        load("<p>Go |now</p>");
        act("insert-image", "{\"imageSource\":\"red.png\",\"imageAlt\":\"red\"}");
        assertEquals("<p>Go <img alt=\"red\" src=\"red.png\" />now</p>", body());
        // Selects the image node, so the properties action edits that image.
        caretOn("img");
        act("image-properties", "{\"imageAlt\":\"new\"}");
        assertEquals("<p>Go <img alt=\"new\" src=\"red.png\" />now</p>", body());

        // a horizontal line is a block: it splits the paragraph
        load("<p>Left|Right</p>");
        act("insert-horizontal-line", "{\"hrWidth\":\"50\",\"hrWidthUnit\":\"%\"}");
        assertEquals("<p>Left</p><hr style=\"width: 50%\" /><p>Right</p>", body());
        // at the end of a paragraph no empty paragraph is left behind it
        load("<p>Left|</p><p>Next</p>");
        // With a null value the line gets no width style.
        act("insert-horizontal-line", null);
        assertEquals("<p>Left</p><hr /><p>Next</p>", body());
    }

    @Test
    void anImageWidthGivenAsANumberIsApplied() throws Exception {
        load("<p>Go |<img alt=\"red\" src=\"red.png\" />now</p>");
        caretOn("img");
        // The width is given as a JSON number, not a string, and still ends up as the width
        // attribute.
        act("image-properties", "{\"imageWidth\":200,\"imageAlt\":\"new\"}");
        assertEquals("<p>Go <img alt=\"new\" src=\"red.png\" width=\"200\" />now</p>", body());
    }

    @Test
    void aWordTypedWithCapsLockOnGetsItsCaseSwapped() throws Exception {
        load("<p>Say |</p>");
        // When the trailing space is typed, the caps-lock corrector swaps the case of the word
        // "tHIS" to "This", as set up in the launch configuration.
        type("tHIS ");
        assertEquals("<p>Say This </p>", body());
    }

    @Test
    void cellAttributesReadAndWrittenBackStayAsTheyWere() throws Exception {
        load("<table><tbody><tr><td class=\"x\">A|</td><td>B</td></tr></tbody></table>");
        // The attributes read are written straight back, and the cell must keep its class.
        api.setSelectedRowsCellAttributes(api.getSelectedRowsCellAttributes());
        assertEquals("<table><tbody><tr><td class=\"x\">A</td><td>B</td></tr></tbody></table>", body());
    }

    @Test
    void aBookmarkSetAtTheCaretIsListedAndReached() throws Exception {
        load("<p>Go |now</p><p>Second</p>");
        // There is no selection here, so the bookmark is set at the caret.
        act("insert-bookmark", "bm2");
        assertEquals("[\"bm2\"]", api.getBookmarkList());
        act("move-to-bookmark", "bm2");
        // The selected node is cast to an element so its id can be compared with the bookmark
        // name.
        assertEquals("bm2", ((org.w3c.dom.Element) caret().getSelection().getSingleNodeFragmentNode()).getAttribute("id"));
    }

    @Test
    void aNewLinkAtTheCaretHasTheGivenText() throws Exception {
        load("<p>Go now|</p>");
        // The caret sits right after "now", and the expected result shows that word replaced by
        // the new link carrying the given text.
        act("insert-hyperlink", "{\"href\":\"http://example.org/\",\"text\":\"X site\"}");
        assertEquals("<p>Go <a href=\"http://example.org/\">X site</a></p>", body());
    }

    @Test
    void specialCharactersAreInsertedOneAfterTheOther() throws Exception {
        load("<p>A|</p>");
        final Dialog dialog = openDialog("insert-special-character-dialog");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                List<Component> all = new ArrayList<Component>();
                collect(dialog, all);
                // Each character is clicked in turn with a press and a click event on the first
                // label that shows it and has mouse listeners; break stops after that label.
                for (String character : new String[] {"\u00a7", "\u20ac"}) {
                    for (Component c : all) {
                        if (c instanceof javax.swing.JLabel && character.equals(((javax.swing.JLabel) c).getText())
                            && c.getMouseListeners().length > 0) {
                            c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false));
                            c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
                            break;
                        }
                    }
                }
                // The dialog is disposed inside the same event dispatch thread task, after both
                // clicks.
                dialog.dispose();
            }
        });
        // Both characters appear after "A", in the order they were clicked.
        assertEquals("A\u00a7\u20ac", document().getElementsByTagName("p").item(0).getTextContent());
    }

    static void caretOn(final String name) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Selects the whole first element with that tag name, so a properties action
                // applies to that element.
                caret().selectNode(document().getElementsByTagName(name).item(0));
            }
        });
    }
}
