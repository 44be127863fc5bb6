/*
 * Starts one editor through the launcher with a ruler, an in-place tool bar, a sized source view
 * font and configured context menu, tool bar and action titles, then drives it through its API,
 * synthetic mouse and key events and the Swing windows it opens. A logging handler collects every
 * message of the "launcher.page" logger in a shared list; tests read page calls such as the loaded
 * event and the ruler updates back from it. Each test loads its own document first, and helpers
 * turn DOM nodes into component points through their box views, paint the component into an image
 * and collect menu, tool bar and dialog contents.
 */
package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dallator.eong.ReviewJobsTest.edt;
import static com.dallator.eong.ReviewJobsTest.find;
import static com.dallator.eong.ReviewJobsTest.onEdt;
import static com.dallator.eong.ReviewJobsTest.waitFor;

import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.inplacetoolbar.InplaceToolbarManager;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import launcher.AppletLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The view jobs from one start through the launcher: the source view (19), the view settings
 * (20: zoom, pages, grids, ruler and page margins), the context menu, the in-place tool bar and
 * the information and exception dialogs (26), and the scripts, forms and canvas of the edited
 * document (27).
 */
class ViewJobsTest {

    /**
     * Shared by every test; set once in start and released in stop.
     */
    static Main applet;
    static Editor editor;
    static APIWrapper api;
    static JXMLComponentExt component;
    static final Logger pageLogger = Logger.getLogger("launcher.page");
    /**
     * Written by the logging handler from whatever thread logs, so it is a synchronized list and
     * readers iterate over a toArray snapshot instead of the list itself.
     */
    static final List<String> page = Collections.synchronizedList(new ArrayList<String>());
    static final Handler pageLog = new Handler() {
        public void publish(LogRecord record) {
            page.add(record.getMessage());
        }
        public void flush() { }
        public void close() { }
    };

    @BeforeAll
    static void start() throws Exception {
        // The handler is added before the launch so that the loaded event and the first ruler
        // update are not missed.
        pageLogger.addHandler(pageLog);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", Files.createTempDirectory("viewjobs").toString());
        params.put("JSOBJECT", "editorApi");
        params.put("ONEDITORLOADED", "editorLoaded");
        // The font size 19 and family Serif here are what the source view test expects before it
        // changes them.
        params.put("CONFIG", "{\"enableruler\":\"true\",\"enableinplacetoolbar\":\"true\","
            + "\"sourceview\":{\"fontsize\":\"19\",\"fontfamily\":\"Serif\"}}");
        // Context menu group 1 holds cut and copy, group 2 the table actions; the tool bar row
        // holds copy and the two hyperlink actions, which are filtered by where the caret is.
        params.put("UICONFIG", "{\"ui\":{\"contextmenu\":{\"1\":{\"actions\":{\"1\":\"cut\",\"2\":\"copy\"}},"
            + "\"2\":{\"actions\":{\"1\":\"table-properties\",\"2\":\"insert-row-after\"}}},"
            + "\"inplacetoolbar\":{\"0\":{\"row1\":{\"0\":\"copy\",\"1\":\"insert-hyperlink\",\"2\":\"remove-hyperlink\"}}}}}");
        // These titles are the texts the menu assertions compare against, such as "Table
        // Properties" and "Row After".
        params.put("ACTIONMAP", "{\"cut\":{\"title\":\"Cut\"},\"copy\":{\"title\":\"Copy\"},"
            + "\"table-properties\":{\"title\":\"Table Properties\"},\"insert-row-after\":{\"title\":\"Row After\"}}");
        applet = AppletLauncher.launch(params, false);
        // The launch counts as done only once the page has been asked to call the ONEDITORLOADED
        // handler.
        assertTrue(waitFor(() -> page.contains("window.editorApi.callEventHandler(editorLoaded)")), "ONEDITORLOADED");
        editor = applet.editor;
        api = editor.getAPIWrapper();
        component = editor.getXMLComponent();
    }

    @AfterAll
    static void stop() {
        // The handler is removed first so nothing is added to the page list while the applet shuts
        // down.
        pageLogger.removeHandler(pageLog);
        applet.stop();
        applet.destroy();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Runs after each test and is also called directly in the middle of the dialog test, so
        // one check's dialogs cannot be found by the next.
        edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible()) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    void sourceViewShowsTheSourceTakesAnEditBackAndSetsItsFont() throws Exception {
        load("", "<p>Hello world</p>");
        api.invokeAction("toggle-source-view", null);
        final XMLSourceView view = (XMLSourceView) editor.getMainPanel().getSourceView();
        assertTrue(waitFor(() -> onEdt(view::getText).contains("<p>Hello world</p>")), "the source is shown");
        final String source = onEdt(view::getText);
        // The source shown is a whole document carrying its charset, not only the body fragment.
        assertTrue(source.contains("charset=UTF-8"), source);
        // It opens in the font that CONFIG gives.
        assertEquals("Serif", onEdt(view::getFont).getFamily());
        assertEquals(19, onEdt(view::getFont).getSize());
        // its tool bar's buttons tell what they do, not the keys of their texts
        for (AbstractButton button : onEdt(() -> find(editor.getMainPanel().getSourceviewToolbar(), AbstractButton.class))) {
            // String.valueOf turns a missing tool tip into "null", which passes; only a text still
            // starting with "L_" fails.
            assertFalse(String.valueOf(button.getToolTipText()).startsWith("L_"), button.getToolTipText());
        }

        // The size actions carry their size as command key, as their menu items fire them.
        api.invokeAction("source-view-font-size-20", null);
        api.invokeAction("source-view-font-family", "Monospaced");
        Font font = onEdt(view::getFont);
        assertEquals(20, font.getSize());
        assertEquals("Monospaced", font.getFamily());

        edt(() -> {
            try {
                // The offset comes from the source read before the font changes, so "big " lands
                // just before "world" in the view's text.
                view.getTextArea().getDocument().insertString(source.indexOf("world"), "big ", null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Leaving the source view takes the edited source back into the document, as the body
        // fragment then shows.
        api.invokeAction("toggle-source-view", null);
        assertFalse(editor.getMainPanel().isSourceViewEnabled());
        assertEquals("<p>Hello big world</p>", api.getBodyFragment());
    }

    @Test
    void zoomPagesGridsRulerAndPageMargins() throws Exception {
        StringBuilder body = new StringBuilder("<table><tr><td>cell</td></tr></table><div><p>in a div</p></div>");
        // Forty paragraphs make the document long enough for at least two pages in single-sided
        // mode.
        for (int i = 0; i < 40; i++) {
            body.append("<p>Paragraph ").append(i).append("</p>");
        }
        load("<style type=\"text/css\">@page { margin: 2cm }</style>", body.toString());
        api.invokeAction("zoom-200", null);
        assertEquals(2f, component.getZoom());
        // The zoom goes back to 1 so the pixel counts and the ruler's centimetres below are taken
        // at zoom 1.
        api.invokeAction("zoom-100", null);

        // The table grid frames the cells in light grey, the container grid the div in blue-grey.
        IntPredicate grey = rgb -> (rgb >> 16 & 255) == (rgb & 255) && (rgb & 255) == (rgb >> 8 & 255)
            && (rgb & 255) >= 0xb0 && (rgb & 255) < 0xf8;
        // Blue channel more than 15 above red, for example 0x6080a0: red 96, blue 160, and 160 >
        // 111 passes, while any grey has equal channels and fails.
        IntPredicate blue = rgb -> (rgb & 255) > (rgb >> 16 & 255) + 15;
        // The grey count before the grid is a baseline, since the page already paints some greys;
        // the grid must add more than 50 such pixels.
        int greys = painted(grey);
        api.invokeAction("toggle-show-table-grid", null);
        assertTrue(painted(grey) > greys + 50, "table grid");
        // With only the table grid on, no blue-grey pixel may appear, so the container grid is
        // told apart by colour alone.
        assertEquals(0, painted(blue));
        api.invokeAction("toggle-show-container-grid", null);
        assertTrue(painted(blue) > 500, "container grid");
        // Both grids are switched off again so later paints in this editor are not coloured by
        // them.
        api.invokeAction("toggle-show-table-grid", null);
        api.invokeAction("toggle-show-container-grid", null);

        // Pages: the next page action is enabled once the pages are there.
        api.invokeAction("page-mode-single-sided", null);
        // Entering single-sided page mode must yield at least two pages before increase-page-index
        // can move to index 1.
        assertTrue(component.getPageCount() >= 2);
        api.invokeAction("increase-page-index", null);
        assertEquals(1, component.getPageIndex());

        // The ruler gets the page width and margins in cm; a page margin set through it is laid out
        // and the caret moves with the text.
        page.clear();
        // The page list is cleared first, so ruler() only sees updates sent after this margin
        // change.
        api.setPageMarginLeft("3cm");
        assertTrue(waitFor(() -> ruler() != null && ruler().getDouble("page-margin-left") > 2.9), "ruler " + ruler());
        assertEquals(21.0, ruler().getDouble("page-width"), 0.1, ruler().toString());
        // The right margin still comes from the style sheet's @page rule of 2cm, as only the left
        // one was set.
        assertEquals(2.0, ruler().getDouble("page-margin-right"), 0.1, ruler().toString());
        // core units: the caret's text starts behind the new 3cm (2835) margin of its page
        Point caret = onEdt(() -> editor.getXHTMLEditorKitExt().getCaret().getDotPosition());
        assertTrue(caret.x > onEdt(() -> component.getViewRoot().getPage(1).getX()) + 2835, "caret " + caret);
        // Continuous mode is restored so other tests lay out without pages.
        api.invokeAction("page-mode-continuous", null);
    }

    @Test
    void theFirstRulerOfAZoomedStartIsScaledByTheZoom() throws Exception {
        // A second editor with its own JSOBJECT name, so its ruler calls can be told from the main
        // editor's in the shared page list.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("WIDTH", "800");
        params.put("HEIGHT", "600");
        params.put("CODEBASE", Files.createTempDirectory("viewjobs").toString());
        params.put("JSOBJECT", "zoomedApi");
        params.put("CONFIG", "{\"enableruler\":\"true\",\"pagemode\":\"singlesided\",\"zoommode\":\"windowwidth\"}");
        Main zoomed = AppletLauncher.launch(params, false);
        try {
            assertTrue(waitFor(() -> ruler("zoomedApi") != null), "ruler");
            JSONObject first = ruler("zoomedApi");
            // an A4 page is 21cm wide at zoom 1
            assertEquals(21.0 * first.getDouble("zoom"), first.getDouble("page-width"), 0.1, first.toString());
        } finally {
            // Stopped and destroyed in finally so a failed assertion does not leave the second
            // editor running.
            zoomed.stop();
            zoomed.destroy();
        }
    }

    @Test
    void aPageHeaderReadBackGoesInAgainUnchanged() throws Exception {
        load("", "<p>Text</p>");
        api.setPageProperties("{\"default-page-hf-properties\":{\"top-center\":{\"xhtml-content\":\"<p class=\\\"h\\\">Head</p>\"}}}");
        String read = api.getPageProperties();
        // Writing back exactly what was read must keep the header's markup, class attribute
        // included, unchanged.
        api.setPageProperties(read);
        assertEquals("<p class=\"h\">Head</p>", new JSONObject(api.getPageProperties())
            .getJSONObject("default-page-hf-properties").getJSONObject("top-center").getString("xhtml-content"));
    }

    @Test
    void contextMenuInPlaceToolBarAndDialogs() throws Exception {
        load("", "<p>Some <a href=\"http://example.org/\">linked</a> text</p><table><tr><td>cell</td></tr></table>");
        Document document = component.getDocument();

        // The context menu offers the configured actions that the style sheets allow at the click.
        rightClick(document.getElementsByTagName("p").item(0));
        // In a paragraph only group 1 is allowed; the table group is added at a cell.
        assertEquals("[Cut, Copy]", menuItems());
        edt(() -> component.getContextMenu().setVisible(false));
        rightClick(document.getElementsByTagName("td").item(0));
        assertEquals("[Cut, Copy, Table Properties, Row After]", menuItems());
        // Child indexes include components that menuItems leaves out of its list; the child
        // clicked here must add the second row that the next line checks.
        edt(() -> ((AbstractButton) component.getContextMenu().getComponent(4)).doClick());
        assertEquals(2, document.getElementsByTagName("tr").getLength());

        // The in-place tool bar offers the configured actions allowed for the selection.
        assertTrue(api.select("//html:p"));
        // With a plain paragraph selected, Remove Hyperlink is left out and Insert Hyperlink
        // offered.
        assertEquals("[Copy, Insert Hyperlink...]", onEdt(ViewJobsTest::toolBarButtons));
        Node linked = document.getElementsByTagName("a").item(0).getFirstChild();
        // Selecting the link's text node swaps the hyperlink action, while Copy stays first.
        edt(() -> editor.getXHTMLEditorKitExt().getCaret().select(new BoundaryContainer[] {new BoundaryContainer(linked)}));
        assertEquals("[Copy, Remove Hyperlink]", onEdt(ViewJobsTest::toolBarButtons));

        // The dialog is opened later on the event thread so this thread stays free to look for it
        // while it is open.
        SwingUtilities.invokeLater(() -> editor.getActionPool().invokeAction("information-dialog", null));
        assertTrue(waitFor(() -> onEdt(() -> dialogButton("System Information")) != null), "information dialog");
        SwingUtilities.invokeLater(() -> dialogButton("System Information").doClick());
        assertTrue(waitFor(() -> onEdt(() -> dialog("System Information")) != null), "system information dialog");
        closeDialogs();

        // A file that does not exist makes the load fail, and the failure is expected to be shown
        // in the error dialog rather than thrown here.
        SwingUtilities.invokeLater(() -> api.loadDocumentFromURL("file:/nonexistent/document.html"));
        assertTrue(waitFor(() -> onEdt(() -> dialog("Sample Editor - Error")) != null), "exception dialog");
        assertTrue(onEdt(() -> text(dialog("Sample Editor - Error"))).contains("java.io.FileNotFoundException"));
    }

    @Test
    void inPlaceToolBarRowsAtAPosition() throws Exception {
        load("", "<p>Plain</p>");
        Node text = component.getDocument().getElementsByTagName("p").item(0).getFirstChild();
        InplaceToolbarManager manager = editor.getXHTMLEditorKitExt().getInplaceToolbarActionManager();
        // the configured row, filtered to the actions the style sheets allow in a paragraph
        assertEquals("[[copy, insert-hyperlink]]", String.valueOf(onEdt(() -> manager.getActionRows(new DomPosition(text, 0)))));
    }

    @Test
    void contextMenuGroupAndNamedSubmenuOfferTheirActions() throws Exception {
        load("", "<p>Grouped</p>");
        // Group 1 holds plain actions; group 2 holds a submenu named "Edit" with the same two
        // actions.
        component.getContextMenu().setContextMenuJSON("{\"ui\":{\"contextmenu\":{\"1\":{\"group1\":{\"actions\":{\"1\":\"cut\",\"2\":\"copy\"}}},"
            + "\"2\":{\"submenus\":{\"1\":{\"1\":{\"name\":\"Edit\",\"1\":{\"actions\":{\"1\":\"cut\",\"2\":\"copy\"}}}}}}}}}");
        try {
            rightClick(component.getDocument().getElementsByTagName("p").item(0));
            // The submenu shows up under its name, as JMenu is an AbstractButton too.
            assertEquals("[Cut, Copy, Edit]", menuItems());
            // the named submenu holds its two allowed actions
            assertEquals(2, onEdt(() -> ((JMenu) component.getContextMenu().getComponent(3)).getItemCount()));
        } finally {
            edt(() -> component.getContextMenu().setVisible(false));
            // The configured menu is put back from the applet's own UICONFIG parameter so other
            // tests see it unchanged.
            component.getContextMenu().setContextMenuJSON(applet.getParameter("UICONFIG"));
        }
    }

    @Test
    void documentScriptsDrawOnTheCanvasAnswerClicksAndFormsAreShown() throws Exception {
        api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><script type=\"text/javascript\">"
            + "function draw() { var g = document.getElementById('c').getContext('2d'); g.fillStyle = '#0000ff';"
            + " g.fillRect(0, 0, 60, 40); }</script></head><body onload=\"draw()\"><p id=\"x\" onclick=\""
            + "this.setAttribute('title', 'clicked')\">Click</p><canvas id=\"c\" width=\"60\" height=\"40\"/>"
            + "<form action=\"#\"><p><input type=\"text\" name=\"q\" value=\"typed\"/></p></form></body></html>");
        final Document document = component.getDocument();
        final Element canvas = document.getElementById("c");
        // The centre pixel (30, 20) of the 60 by 40 rectangle must be opaque blue in the canvas's
        // own image, which shows draw() ran.
        assertTrue(waitFor(() -> ((HTMLCanvasElementImpl) canvas).getCanvas().getImage() != null
            && ((BufferedImage) ((HTMLCanvasElementImpl) canvas).getCanvas().getImage()).getRGB(30, 20) == 0xff0000ff),
            "the onload script drew");
        Point at = onEdt(() -> location(canvas));
        // The same point offset from the canvas box's corner must also be blue on the painted
        // component; the alpha byte is masked away.
        assertEquals(0x0000ff, onEdt(() -> paint().getRGB(at.x + 30, at.y + 20)) & 0xffffff, "the canvas is painted");

        click(document.getElementById("x"));
        // A plain left click on the paragraph must run its onclick handler.
        assertEquals("clicked", document.getElementById("x").getAttribute("title"));

        Object formatter = onEdt(() -> box(document.getElementsByTagName("input").item(0)).getFormatter());
        assertEquals("typed", ((JTextField) ((FormElementFormatter) formatter).getComponent()).getText());
    }

    @Test
    void scriptsReadTheWindowSize() throws Exception {
        api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body onload=\""
            + "document.getElementById('x').setAttribute('title', 'w' + window.outerWidth)\"><p id=\"x\">x</p></body></html>");
        final Element x = component.getDocument().getElementById("x");
        assertTrue(waitFor(() -> x.hasAttribute("title")), "the onload script runs to its end");
        // The script sets its title only at its end, so "w0" shows the whole handler ran with an
        // outer width of 0.
        assertEquals("w0", x.getAttribute("title"));
    }

    @Test
    void formControlsAreLiveOnTheCanvasAndFollowTheScripts() throws Exception {
        api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body onload=\""
            + "document.getElementById('q').setAttribute('title', 'scripts run')\"><form action=\"#\"><p>"
            + "<input type=\"text\" id=\"q\" value=\"ab\"/> <input type=\"button\" id=\"b\" value=\"!\" onclick=\""
            + "document.getElementById('q').setAttribute('value', document.getElementById('q').getAttribute('value') + '!')\"/>"
            + "</p>"
            + "</form></body></html>");
        final Document document = component.getDocument();
        final Element input = document.getElementById("q");
        // Both scripts and layout are awaited: the title shows onload ran, and two children are
        // the text field and the button.
        assertTrue(waitFor(() -> input.hasAttribute("title") && onEdt(() -> component.getComponentCount() == 2)),
            "the scripts run and the two controls are on the canvas");
        // Four pixels inside the input's box reach the Swing field placed there.
        final JTextField field = onEdt(() -> (JTextField) SwingUtilities.getDeepestComponentAt(component,
            location(input).x + 4, location(input).y + 4));
        edt(() -> {
            field.setCaretPosition(2);
            // The caret is at the end of "ab", so a typed 'c' gives "abc", which must reach the
            // document's value attribute.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'c'));
        });
        assertEquals("abc", input.getAttribute("value"), "typing in the field changes the document");

        edt(() -> ((AbstractButton) SwingUtilities.getDeepestComponentAt(component, location(document.getElementById("b")).x + 4,
            location(document.getElementById("b")).y + 4)).doClick());
        // The button's script appends "!" to the attribute, and the same field object, not a new
        // one, must show "abc!".
        assertEquals("abc!", onEdt(field::getText), "the script's value shows in the same field");
        assertTrue(onEdt(() -> field == ((FormElementFormatter) box(input).getFormatter()).getComponent()));

        // an edit in the paragraph builds its boxes anew: new controls take the old ones' places
        edt(() -> input.getParentNode().insertBefore(document.createTextNode("Name "), input));
        // After the edit the old field is detached, two new controls replace it, and the button
        // already has a width, so it has been laid out.
        assertTrue(onEdt(() -> field.getParent() == null && component.getComponentCount() == 2
            && find(component, AbstractButton.class).get(0).getWidth() > 0), "the controls of the rebuilt paragraph");
    }

    /** The state first sent to the ruler of the page whose editor object has the given name. */
    static JSONObject ruler(String jsObject) {
        // Returns the first match only, or null. The JSON array lies between the first '(' and the
        // last ')', e.g. "..._updateRuler([{...}])" gives "[{...}]", whose first object is the
        // state.
        for (String call : page.toArray(new String[0])) {
            if (call.startsWith("window." + jsObject + ".toolkitInternal._updateRuler(")) {
                return new JSONArray(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'))).getJSONObject(0);
            }
        }
        return null;
    }

    /** The state last sent to the page's ruler. */
    static JSONObject ruler() {
        // Unlike ruler(String), any editor's update matches and later ones overwrite earlier ones,
        // so the last update wins.
        JSONObject ruler = null;
        for (String call : page.toArray(new String[0])) {
            if (call.contains("._updateRuler(")) {
                ruler = new JSONArray(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'))).getJSONObject(0);
            }
        }
        return ruler;
    }

    static void load(String head, String body) {
        api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title>" + head
            + "</head><body>" + body + "</body></html>");
    }

    static BoxView box(Node node) {
        // Only the first box of the node is used; the cast assumes a BoxView there.
        return (BoxView) component.getViewRoot().findBoxViewNodes(node).get(0);
    }

    static int toComponent(int coreUnits) {
        // Core units go to CSS pixels, are scaled by the zoom and truncated toward zero by the int
        // cast.
        return (int) (component.getViewRoot().getCssPixel(coreUnits) * component.getZoom());
    }

    /** The top left corner of the node's first box on the component. */
    static Point location(Node node) {
        BoxView box = box(node);
        // The absolute position is computed before reading X and Y, which are then converted to
        // component pixels.
        box.computeAbsolutePosition();
        return new Point(toComponent(box.getX()), toComponent(box.getY()));
    }

    static BufferedImage paint() {
        // TYPE_INT_RGB has no alpha, so getRGB on it always returns an opaque colour.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        component.paint(g);
        g.dispose();
        return image;
    }

    static int painted(IntPredicate colour) throws Exception {
        BufferedImage image = onEdt(ViewJobsTest::paint);
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Pixels are masked to 0xffffff so predicates test RGB alone; grey, for example,
                // counts 0xc0c0c0 but not white 0xffffff, which lies above 0xf8.
                count += colour.test(image.getRGB(x, y) & 0xffffff) ? 1 : 0;
            }
        }
        return count;
    }

    static void click(Node node) throws Exception {
        mouse(node, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
    }

    static void rightClick(Node node) throws Exception {
        mouse(node, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
        // A right click counts only once the context menu is shown.
        assertTrue(waitFor(() -> component.getContextMenu().isVisible()), "context menu");
    }

    static void mouse(Node node, int button, int mask) throws Exception {
        edt(() -> {
            Point p = location(node);
            long now = System.currentTimeMillis();
            boolean popup = button == MouseEvent.BUTTON3;
            // The popup trigger is set only on the press of button 3; release and click carry no
            // modifiers. The +4 puts the point inside the box, not on its corner.
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, now, mask, p.x + 4, p.y + 4, 1, popup, button));
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, now, 0, p.x + 4, p.y + 4, 1, false, button));
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, now, 0, p.x + 4, p.y + 4, 1, false, button));
        });
        edt(() -> { });
    }

    static String menuItems() throws Exception {
        return onEdt(() -> {
            List<String> items = new ArrayList<String>();
            for (Component item : component.getContextMenu().getComponents()) {
                // Only buttons are listed, so other children such as separators are skipped while
                // named submenus are kept.
                if (item instanceof AbstractButton) {
                    items.add(((AbstractButton) item).getText());
                }
            }
            return items.toString();
        });
    }

    static String toolBarButtons() {
        // The first visible JWindow is taken as the in-place tool bar; null if none is shown.
        for (Window window : Window.getWindows()) {
            if (window instanceof JWindow && window.isVisible()) {
                List<String> names = new ArrayList<String>();
                for (AbstractButton button : find(window, AbstractButton.class)) {
                    names.add(button.getText());
                }
                return names.toString();
            }
        }
        return null;
    }

    static JDialog dialog(String title) {
        for (Window window : Window.getWindows()) {
            // The title must match exactly; null if no visible dialog has it.
            if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    static AbstractButton dialogButton(String text) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isVisible()) {
                for (AbstractButton button : find(window, AbstractButton.class)) {
                    // Returns the first button with exactly this text in any visible dialog, so
                    // the same text in two dialogs finds only one.
                    if (text.equals(button.getText())) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (javax.swing.text.JTextComponent part : find(container, javax.swing.text.JTextComponent.class)) {
            // Texts are joined with no separator, which is enough for the contains checks made on
            // it.
            text.append(part.getText());
        }
        return text.toString();
    }
}
