/*
 * Tests the editor end to end. The class launches the applet once, through AppletLauncher, before
 * all tests and waits until the page log reports the editorLoaded callback. The tests then share
 * the static applet, canvas and api fields. Each test replaces the document through the API and
 * drives the canvas with synthetic key and mouse events on the event thread. Results are read back
 * as serialized body markup, caret state or captured page-log messages. Because the session is
 * shared, every test loads its own document first and does not depend on what an earlier test left
 * behind.
 */
package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.baseeditor.importer.WordPasteFlavor;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.eong.api.APIWrapper;
import com.dallator.util.swing.FindPanel;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import launcher.AppletLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * Typing, caret and selection, undo, clipboard and find/replace as a user does them: key and
 * mouse events sent to the canvas of the started applet, its actions and the page's API calls.
 * One editor session for all (the demo runs 300 seconds).
 */
class EditingJobsTest {

  @TempDir
  static File codeBase;

  /**
   * Every message sent to the page logger lands here. The list is copy-on-write because the
   * handler may add messages from another thread while a test streams over them.
   */
  private static final List<String> page = new CopyOnWriteArrayList<String>();
  // Held here: a logger nobody references may be collected, and its handlers with it.
  private static final Logger pageLogger = Logger.getLogger("launcher.page");
  /**
   * Kept so stop() can detach the same handler instance it attached.
   */
  private static Handler pageLog;
  private static Main applet;
  private static JXMLComponentExt canvas;
  private static APIWrapper api;

  @BeforeAll
  static void start() throws Exception {
    // Released once, by the first page message that carries the editorLoaded callback.
    final CountDownLatch loaded = new CountDownLatch(1);
    pageLog = new Handler() {
      public void publish(LogRecord record) {
        page.add(record.getMessage());
        if (record.getMessage().contains("callEventHandler(editorLoaded)")) {
          loaded.countDown();
        }
      }
      public void flush() { }
      public void close() { }
    };
    // The handler is attached before launch, so the editorLoaded message cannot be published
    // before anyone is listening for it.
    pageLogger.addHandler(pageLog);
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("WIDTH", "800");
    params.put("HEIGHT", "600");
    params.put("CODEBASE", codeBase.getPath());
    params.put("JSOBJECT", "editorApi");
    params.put("ONEDITORLOADED", "editorLoaded");
    // The document palette is switched on here; the breadcrumb test waits for the
    // updateDocumentPalette messages this enables.
    params.put("CONFIG", "{\"enabledocumentpalette\":\"true\"}");
    applet = AppletLauncher.launch(params, false);
    // Fails the whole class if the applet does not report itself loaded within 60 seconds; api and
    // canvas are only read after this.
    assertTrue(loaded.await(60, TimeUnit.SECONDS), "ONEDITORLOADED");
    api = applet.editor.getAPIWrapper();
    canvas = applet.editor.getXMLComponent();
  }

  @AfterAll
  static void stop() {
    // The handler is detached before the applet is torn down, so messages logged during shutdown
    // are not collected.
    pageLogger.removeHandler(pageLog);
    applet.stop();
    applet.destroy();
  }

  // ------------------------------------------------------------------ the user's hands

  private static void load(String body) throws Exception {
    // Wraps the given body in a fixed XHTML document with a head, so tests only write the body
    // content.
    api.loadDocument("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body>"
        + body + "</body></html>");
    settle();
  }

  /**
   * The first empty task runs after all events already queued. The second runs after any events
   * those events queued in turn, so one level of follow-up work is finished too.
   */
  private static void settle() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  /**
   * Runs the task on the event thread and waits for it, then settles, so assertions see the editor
   * after it reacted to the dispatched events.
   */
  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
    settle();
  }

  /** Clicks (count times) into the first text of the index-th element of the tag. */
  private static void click(String tag, int index, int offset, int count, int modifiers) throws Exception {
    // Finds the position by asking the caret for the box boundary at the given offset of the text
    // node. So index must name an existing element whose first child is text.
    onEdt(() -> {
      Node text = canvas.getDocument().getElementsByTagName(tag).item(index).getFirstChild();
      Point p = canvas.getCaret().getBoxViewBoundary(text, offset).getPosition();
      // Each round sends press, release and click with click count i. A triple click is therefore
      // delivered as counts 1, 2 and 3, as a real mouse would send them. The button-down mask is
      // only set on the press.
      for (int i = 1; i <= count; i++) {
        mouse(MouseEvent.MOUSE_PRESSED, p, i, modifiers | InputEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, p, i, modifiers);
        mouse(MouseEvent.MOUSE_CLICKED, p, i, modifiers);
      }
    });
  }

  private static void mouse(int id, Point p, int count, int modifiers) {
    // The event is placed 4 pixels above the boundary's position; drags in
    // caretMovesSelectionAndBreadcrumb use the same shift.
    canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, p.x, p.y - 4, count, false,
        MouseEvent.BUTTON1));
  }

  private static void type(String text) throws Exception {
    onEdt(() -> {
      for (char c : text.toCharArray()) {
        // For a character without a key of its own, this returns VK_UNDEFINED; the typed event
        // below still carries the character.
        int code = KeyEvent.getExtendedKeyCodeForChar(c);
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
        // AWT requires a KEY_TYPED event to have VK_UNDEFINED as its key code, so only the
        // character identifies it.
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
      }
    });
  }

  /**
   * Sends press and release only, with no typed event. Keys like Enter or Backspace are handled
   * through their key codes, and a modifier mask such as CTRL turns them into shortcuts.
   */
  private static void key(int code, int modifiers) throws Exception {
    onEdt(() -> {
      canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code,
          KeyEvent.CHAR_UNDEFINED));
      canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code,
          KeyEvent.CHAR_UNDEFINED));
    });
  }

  private static void key(int code) throws Exception {
    key(code, 0);
  }

  /** The body as markup, a non-breaking space written as "~". */
  private static String body() throws Exception {
    // The XML declaration is turned off so the result starts with the body element itself.
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    // All three forms a non-breaking space can take, the raw character, the named entity and the
    // numeric one, become "~". The expected strings then do not depend on how the serializer
    // writes it.
    return serializer.serialize(canvas.getDocument().getElementsByTagName("body").item(0))
        .replace("\u00a0", "~").replace("&nbsp;", "~").replace("&#160;", "~");
  }

  private static Caret caret() {
    return canvas.getCaret();
  }

  /**
   * Extended modifier masks, which the synthetic events carry in their modifiers argument.
   */
  private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
  private static final int CTRL = InputEvent.CTRL_DOWN_MASK;

  // ------------------------------------------------------------------ job 3

  @Test
  void typingDeletingAndReturn() throws Exception {
    // Trace: the click at offset 5 lands after "Hello", the comma gives "Hello, world", End and
    // "!" finish the line, and Return starts a new paragraph for "Next".
    load("<p>Hello world</p>");
    click("p", 0, 5, 1, 0);
    type(",");
    key(KeyEvent.VK_END);
    type("!");
    key(KeyEvent.VK_ENTER);
    type("Next");
    assertEquals("<body><p>Hello, world!</p><p>Next</p></body>", body(), "typed into the new paragraph, no NBSP left");

    // Four presses remove the four letters of "Next".
    for (int i = 0; i < 4; i++) {
      key(KeyEvent.VK_BACK_SPACE);
    }
    assertEquals("<body><p>Hello, world!</p><p>~</p></body>", body(), "an emptied paragraph keeps its placeholder");
    key(KeyEvent.VK_BACK_SPACE);
    assertEquals("<body><p>Hello, world!</p></body>", body(), "Backspace at a paragraph start merges");

    // Left moves before "!". Ctrl+Backspace then deletes "world", leaving "Hello, !" for "a  b" to
    // be typed into.
    key(KeyEvent.VK_LEFT);
    key(KeyEvent.VK_BACK_SPACE, CTRL);
    type("a  b");
    assertEquals("<body><p>Hello, a~ b!</p></body>", body(), "word deleted; a second space stays visible");
    key(KeyEvent.VK_ENTER, SHIFT);
    type("x");
    key(KeyEvent.VK_TAB);
    // After the tab, Shift+Left twice selects the two characters before the caret, and Delete
    // removes them. The expectation shows two spacing characters of the tab left after x.
    key(KeyEvent.VK_LEFT, SHIFT);
    key(KeyEvent.VK_LEFT, SHIFT);
    key(KeyEvent.VK_DELETE);
    assertEquals("<body><p>Hello, a~ b<br />x~~!</p></body>", body(), "line break, tab, selection deleted");

    load("<p>Hello</p><p>World</p>");
    // Ctrl+A selects across both paragraphs, so the typed character replaces the whole body.
    key(KeyEvent.VK_A, CTRL);
    type("Q");
    assertEquals("<body><p>Q</p></body>", body(), "typing over everything leaves one paragraph");

    load("<ul><li>One</li></ul>");
    click("li", 0, 3, 1, 0);
    key(KeyEvent.VK_ENTER);
    type("Two");
    assertEquals("<body><ul><li>One</li><li>Two</li></ul></body>", body());
    // The first Return makes a new empty item. The second, pressed in that empty item, turns it
    // into a paragraph after the list.
    key(KeyEvent.VK_ENTER);
    key(KeyEvent.VK_ENTER);
    assertEquals("<body><ul><li>One</li><li>Two</li></ul><p>~</p></body>", body(), "Return in an empty item leaves the list");
  }

  // ------------------------------------------------------------------ job 4

  @Test
  void caretMovesSelectionAndBreadcrumb() throws Exception {
    load("<p>Hello brave world</p><ul><li>Second line</li></ul>");
    // Offset 6 of "Hello brave world" is just before "brave".
    click("p", 0, 6, 1, 0);
    assertEquals(6, caret().getDotIndex(), "a click puts the dot under the mouse");
    key(KeyEvent.VK_RIGHT, SHIFT | CTRL);
    assertEquals("brave ", caret().getSelectedText());
    key(KeyEvent.VK_DOWN);
    // The paragraph text has 17 characters, so any dot index above 17 lies in the list item.
    assertTrue(caret().getDotIndex() > 17 && !caret().hasSelection(), "down moves into the next line");
    key(KeyEvent.VK_HOME, CTRL);
    key(KeyEvent.VK_END, SHIFT);
    assertEquals("Hello brave world", caret().getSelectedText());
    key(KeyEvent.VK_A, CTRL);
    // The selected text joins the two blocks with a newline.
    assertEquals("Hello brave world\nSecond line", caret().getSelectedText());

    // Collapses the Ctrl+A selection, so the drag below starts from a caret without a selection.
    key(KeyEvent.VK_RIGHT);
    onEdt(() -> {
      Node first = canvas.getDocument().getElementsByTagName("p").item(0).getFirstChild();
      Node second = canvas.getDocument().getElementsByTagName("li").item(0).getFirstChild();
      Point from = caret().getBoxViewBoundary(first, 2).getPosition();
      Point to = caret().getBoxViewBoundary(second, 3).getPosition();
      mouse(MouseEvent.MOUSE_PRESSED, from, 1, InputEvent.BUTTON1_DOWN_MASK);
      // The drag carries the button-down mask and uses the same 4-pixel shift as mouse(), then
      // ends at offset 3 of "Second line".
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, to.x, to.y - 4, 1, false, MouseEvent.BUTTON1));
      mouse(MouseEvent.MOUSE_RELEASED, to, 1, 0);
    });
    assertEquals("llo brave world\nSec", caret().getSelectedText(), "a drag selects");
    // Cleared so that the palette search below sees only messages caused by the following clicks.
    page.clear();
    // Offset 8 of "Second line" is inside "line".
    click("li", 0, 8, 2, 0);
    assertEquals("line", caret().getSelectedText(), "a double click selects the word");
    click("li", 0, 8, 3, 0);
    assertEquals("Second line", caret().getSelectedText(), "a triple click the block");
    // The expected prefix of the palette call; only the start is matched, so anything after it in
    // the message is ignored.
    String palette = "updateDocumentPalette([[\"Paragraph\",\"List\"],[\"List\"],[\"Item\"],[\"Item\"],[\"Paragraph\"]";
    // Polls up to 40 times at 50 ms, about two seconds, because the page message may arrive after
    // the click events were processed.
    for (int i = 0; i < 40 && page.stream().noneMatch(m -> m.contains(palette)); i++) {
      Thread.sleep(50);
    }
    assertTrue(page.stream().anyMatch(m -> m.contains(palette)), "the breadcrumb names the path to the block: " + page);

    api.moveCaretToDocumentEnd();
    settle();
    // 29 is 17 characters of the paragraph, one index for the block boundary, and 11 of "Second
    // line".
    assertEquals(29, caret().getDotIndex());
    // XPath with the html prefix; the caret position reported back is the same path in a
    // one-element JSON array.
    assertTrue(api.moveCaret("//html:body/html:p[1]", true));
    assertEquals("[\"//html:body/html:p[1]\"]", api.getCaretPosition());
    assertTrue(api.select("//html:body/html:ul[1]/html:li[1]"));
    assertEquals("Second line", caret().getSelectedText());
  }

  /** The page removes the attributes of the element around the caret that it names. */
  @Test
  void attributesOfTheNamedParentElementAreRemoved() throws Exception {
    load("<p class=\"intro\" title=\"t\">Some <b id=\"k\">bold</b> text</p>");
    // The caret is inside the b element. Removal therefore targets the enclosing p: its class and
    // title go, while the id of b stays.
    click("b", 0, 2, 1, 0);
    api.removeParentElementByNameAttributes("p");
    assertEquals("<body><p>Some <b id=\"k\">bold</b> text</p></body>", body());
  }

  // ------------------------------------------------------------------ job 5

  @Test
  void undoAndRedoOfEdits() throws Exception {
    load("<p>HelloWorld</p>");
    // Offset 5 splits "HelloWorld" between the two words.
    click("p", 0, 5, 1, 0);
    key(KeyEvent.VK_ENTER);
    type("X");
    assertEquals("<body><p>Hello</p><p>XWorld</p></body>", body());
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("<body><p>Hello</p><p>World</p></body>", body(), "the typing is one step");
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("<body><p>HelloWorld</p></body>", body());
    key(KeyEvent.VK_Y, CTRL);
    // Redo of the Return restores the split with "World" in the second paragraph, without the
    // typed X.
    assertEquals("<body><p>Hello</p><p>World</p></body>", body(), "redo of Return keeps the moved text");
    // Redo through the API action name performs the same step as the key, here restoring the typed
    // X.
    api.invokeAction("redo", null);
    settle();
    assertEquals("<body><p>Hello</p><p>XWorld</p></body>", body());
    type("Y");
    // Undo right after typing Y removes only that edit and brings back the state before it.
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("<body><p>Hello</p><p>XWorld</p></body>", body(), "an edit can be undone at once");
  }

  // ------------------------------------------------------------------ job 12

  @Test
  void copyCutPasteAndPasteSpecial() throws Exception {
    load("<p>Hello <b>bold</b> world</p><p>Second line</p>");
    // Offset 0 and Shift+End select the whole first paragraph, including the bold run.
    click("p", 0, 0, 1, 0);
    key(KeyEvent.VK_END, SHIFT);
    key(KeyEvent.VK_C, CTRL);
    assertEquals("Hello bold world",
        Toolkit.getDefaultToolkit().getSystemClipboard().getData(new DataFlavor("text/plain; class=java.lang.String")));
    // Offset 6 of "Second line" is right after "Second".
    click("p", 1, 6, 1, 0);
    key(KeyEvent.VK_V, CTRL);
    assertTrue(body().contains("<p>SecondHello <b>bold</b> world</p>"), body());
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("<body><p>Hello <b>bold</b> world</p><p>Second line</p></body>", body());

    click("p", 1, 6, 1, 0);
    // Chooses the plain-text flavor in the first list, so the paste carries no b element.
    pasteSpecial(lists -> select(lists.get(0), PlainTextImportFlavor.class));
    assertEquals("<body><p>Hello <b>bold</b> world</p><p>SecondHello bold world line</p></body>", body(),
        "paste special as plain text");

    click("p", 0, 0, 1, 0);
    // Ctrl+Shift+Right from the start selects "Hello ", and the cut leaves the paragraph starting
    // at the bold run.
    key(KeyEvent.VK_RIGHT, SHIFT | CTRL);
    key(KeyEvent.VK_X, CTRL);
    assertTrue(body().startsWith("<body><p><b>bold</b> world</p>"), body());

    htmlOnClipboard("<i>it</i> and ");
    click("p", 0, 0, 1, 0);
    key(KeyEvent.VK_V, CTRL);
    assertTrue(body().startsWith("<body><p><i>it</i> and <b>bold</b> world</p>"), "HTML of another program: " + body());

    // Word HTML: the Office filter takes its markup (o:p, mso- properties) away; the inline style
    // filter adds no font to runs that have the editor's own
    String word = "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"><body><!--StartFragment--><p class=\"MsoNormal\">"
        + "<span style=\"color:red;mso-bidi-font-size:11pt\">Word</span> text<o:p></o:p></p><!--EndFragment--></body></html>";
    htmlOnClipboard(word);
    load("<p>One</p>");
    click("p", 0, 3, 1, 0);
    key(KeyEvent.VK_V, CTRL);
    // Red stays as a normalized style, while the mso- property and the o:p element are gone.
    assertTrue(body().contains("<p>One<span style=\"color: red\">Word</span> text</p>"), "Word HTML: " + body());
  }

  /** In paste special the HTML filters can be chosen for HTML, and the chosen one is applied. */
  @Test
  void pasteSpecialWithTheChosenHtmlFilter() throws Exception {
    htmlOnClipboard("<p>A <b>bold</b> and <strong>strong</strong> word</p>");
    load("<p>One</p>");
    click("p", 0, 3, 1, 0);
    // A one-element array so the event-thread lambda can hand the value back to the test thread.
    boolean[] filtersEnabled = new boolean[1];
    pasteSpecial(lists -> {
      // The filters list is read after the Word flavor is selected, since its enabled state is
      // what the test checks.
      select(lists.get(0), WordPasteFlavor.class);
      filtersEnabled[0] = lists.get(1).isEnabled();
      // Index 1 chooses the second filter in the list, the one the expectation below relies on.
      lists.get(1).setSelectedIndex(1);
    });
    assertTrue(filtersEnabled[0], "the HTML filters are offered for HTML");
    // the structure filter: the standard one would put b around the strong
    assertTrue(body().contains("<p>OneA <b>bold</b> and <strong>strong</strong> word</p>"), body());
  }

  /** Puts the markup on the system clipboard as HTML. */
  /** An image with a relative source, copied from a page, points into the page's folder. */
  @Test
  void aRelativeImagePastedFromAPageResolvesInItsFolder() throws Exception {
    // Offers HTML together with a source URL flavor, so the paste can learn which page the
    // fragment came from.
    DataFlavor html = new DataFlavor("text/html; class=java.lang.String");
    DataFlavor source = new DataFlavor("text/x-msSourceUrl; charset=utf-16le");
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {html, source}; }
      public boolean isDataFlavorSupported(DataFlavor flavor) { return html.equals(flavor) || source.equals(flavor); }
      public Object getTransferData(DataFlavor flavor) {
        // The source URL is given as a UTF-16LE byte stream, to match the flavor's charset.
        return html.equals(flavor) ? "<img src=\"a.png\" alt=\"\" />"
          : new java.io.ByteArrayInputStream("file:/site/dir/page.html".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
      }
    }, null);
    load("<p>One</p>");
    click("p", 0, 3, 1, 0);
    key(KeyEvent.VK_V, CTRL);
    // The relative a.png is resolved against the folder of page.html, file:/site/dir/.
    assertTrue(body().contains("src=\"file:/site/dir/a.png\""), body());
  }

  /**
   * The transferable offers only the HTML flavor and returns the markup for whatever flavor is
   * requested.
   */
  private static void htmlOnClipboard(String markup) throws Exception {
    DataFlavor html = new DataFlavor("text/html; class=java.lang.String");
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {html}; }
      public boolean isDataFlavorSupported(DataFlavor flavor) { return html.equals(flavor); }
      public Object getTransferData(DataFlavor flavor) { return markup; }
    }, null);
  }

  /**
   * Opens the paste special dialog, lets the choice be made in its lists (the flavors, then the
   * HTML filters) on the event thread and presses OK.
   */
  private static void pasteSpecial(Consumer<List<JList>> choice) throws Exception {
    // Queued with invokeLater rather than invokeAndWait, so the test thread is free to look for
    // the dialog while the action is still running.
    SwingUtilities.invokeLater(() -> api.invokeAction("paste-special-dialog", null));
    JDialog dialog = null;
    // Polls every 50 ms, up to 100 times (about five seconds). When several dialogs are showing,
    // the last one in Window.getWindows() order is the one kept.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          dialog = (JDialog) w;
        }
      }
    }
    // An effectively final copy, so the lambda below can use it.
    JDialog shown = dialog;
    onEdt(() -> {
      // The lists are collected in the depth-first order components() returns. The consumer
      // therefore sees the flavors list first and the filters list second.
      List<JList> lists = new CopyOnWriteArrayList<JList>();
      for (Component c : components(shown.getContentPane())) {
        if (c instanceof JList) {
          lists.add((JList) c);
        }
      }
      choice.accept(lists);
      // Presses every button whose text is OK in any letter case, after the choice has been made.
      for (Component c : components(shown.getContentPane())) {
        if (c instanceof JButton && "OK".equalsIgnoreCase(((JButton) c).getText())) {
          ((JButton) c).doClick();
        }
      }
    });
  }

  /** Selects the list's first entry of the type. */
  private static void select(JList list, Class<?> type) {
    // Walks from the last entry to the first. The last selection made is therefore the lowest
    // matching index, the list's first entry of the type. If nothing matches, the selection stays
    // as it was.
    for (int i = list.getModel().getSize() - 1; i >= 0; i--) {
      if (type.isInstance(list.getModel().getElementAt(i))) {
        list.setSelectedIndex(i);
      }
    }
  }

  private static List<Component> components(Container root) {
    // Depth-first and starts with the root itself, so the order follows the component tree.
    List<Component> all = new CopyOnWriteArrayList<Component>();
    all.add(root);
    for (Component c : root.getComponents()) {
      // Swing components are all Containers, so nearly every child is searched recursively; plain
      // AWT leaves are added as they are.
      all.addAll(c instanceof Container ? components((Container) c) : List.of(c));
    }
    return all;
  }

  // ------------------------------------------------------------------ job 18

  @Test
  void findAndReplace() throws Exception {
    // "cat" occurs at index 4 of the first paragraph, after "The ", and as "Cat" in the second.
    load("<p>The cat sat on the mat.</p><p>Another Cat here, cat.</p>");
    click("p", 0, 0, 1, 0);
    key(KeyEvent.VK_F, CTRL);
    FindPanel find = applet.editor.getXHTMLEditorKitExt().getFindPanel();
    assertTrue(find.isShowing());
    // Only text is set, no button is pressed: the selection asserted next comes from the search
    // run while typing.
    onEdt(() -> find.getFindTextField().setText("cat"));
    assertEquals(4, caret().getSelectionStartIndex(), "the search runs while typing");
    onEdt(() -> find.getFindNextButton().doClick());
    assertEquals("Cat", caret().getSelectedText(), "case is ignored by default");
    onEdt(() -> {
      find.getReplaceTextField().setText("dog");
      find.getReplaceButton().doClick();
    });
    assertEquals("<body><p>The cat sat on the mat.</p><p>Another dog here, cat.</p></body>", body());
    key(KeyEvent.VK_F, CTRL);
    key(KeyEvent.VK_HOME, CTRL);
    key(KeyEvent.VK_F, CTRL);
    // "at" occurs four times: cat, sat and mat in the first paragraph and cat in the second.
    // "Another" does not contain it.
    onEdt(() -> {
      find.getFindTextField().setText("at");
      find.getReplaceTextField().setText("AT");
      find.getReplaceAllButton().doClick();
    });
    // Replace all may still be running after the click. The loop settles up to 100 times while the
    // button reports itself selected.
    for (int i = 0; i < 100 && find.getReplaceAllButton().isSelected(); i++) {
      settle();
    }
    assertEquals("<body><p>The cAT sAT on the mAT.</p><p>Another dog here, cAT.</p></body>", body());
    // A single undo takes back all four replacements; the earlier replacement of Cat by dog stays.
    key(KeyEvent.VK_Z, CTRL);
    assertEquals("<body><p>The cat sat on the mat.</p><p>Another dog here, cat.</p></body>", body(),
        "replace all is one undo step");
    key(KeyEvent.VK_F, CTRL);
  }

  // ------------------------------------------------------------------ the rules behind them

  /** Backspace at a block start takes an indent off while there is one, then merges. */
  @Test
  void backspaceAtAnIndentedParagraphStart() throws Exception {
    load("<p>A</p><p style=\"margin-left: 30pt\">B</p>");
    // The caret goes to the start of the indented second paragraph.
    click("p", 1, 0, 1, 0);
    key(KeyEvent.VK_BACK_SPACE);
    // The first Backspace only takes the margin off: both paragraphs remain, and 30pt is gone from
    // the markup.
    assertEquals(2, canvas.getDocument().getElementsByTagName("p").getLength());
    assertTrue(!body().contains("30pt"), body());
    // With no indent left, the second Backspace merges B into the first paragraph.
    key(KeyEvent.VK_BACK_SPACE);
    assertEquals("<body><p>AB</p></body>", body());
  }
}
