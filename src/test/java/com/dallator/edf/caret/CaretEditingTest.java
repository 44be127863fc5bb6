package com.dallator.edf.caret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The caret of an editor on a small XHTML document: where it stands after an insertion and a
 * deletion, and how a selection grows with the caret moves.
 */
class CaretEditingTest {

  private final JXMLComponent component = new JXMLComponent();
  private final XHTMLEditorKit kit = new XHTMLEditorKit();

  private Caret open(String body) throws Exception {
    component.setEditorKit(kit);
    component.setSize(600, 800);
    XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head><body>"
        + body + "</body></html>");
    XMLProcessor processor = new XMLProcessor();
    processor.setCleanup(3);
    component.init(processor.process(source));
    return component.getCaret();
  }

  private Node text(int paragraph) {
    return component.getDocument().getElementsByTagName("p").item(paragraph).getFirstChild();
  }

  /**
   * Runs the steps on the event dispatch thread, where the editor's timers run too.
   */
  static void onEventThread(Steps steps) throws Throwable {
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          steps.run();
        } catch (Exception ex) {
          throw new IllegalStateException(ex);
        }
      });
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  interface Steps {
    void run() throws Exception;
  }

  @Test
  void caretAfterInsertionAndDeletion() throws Throwable {
    onEventThread(this::insertAndDelete);
  }

  @Test
  void selectionGrowsWithCaretMoves() throws Throwable {
    onEventThread(this::growSelection);
  }

  private void insertAndDelete() throws Exception {
    Caret caret = open("<p>Hello world</p><p>Second</p>");
    UndoManager undoManager = new UndoManager();
    component.getUndoableEditManager().addUndoableEditListener(undoManager);
    component.getUndoableEditManager().setEnabled(true);
    assertEquals(0, caret.getDotIndex(), "a new document puts the caret at its start");
    List<CaretEvent> events = new ArrayList<CaretEvent>();
    caret.addCaretListener(events::add);

    caret.move(text(0), 5);
    assertEquals(5, caret.getDotIndex());
    assertTrue(events.get(0).isDotChanged());

    Insertion insertion = new Insertion(kit);
    insertion.setNodeByString(",");
    insertion.setCaretUpdate(3);
    insertion.perform();
    assertEquals("Hello, world\nSecond", component.getViewCharSequence().toString());
    assertEquals(6, caret.getDotIndex(), "typed text leaves the caret behind it");

    Node paragraph = component.getDocument().getElementsByTagName("p").item(0);
    BoundaryContainer range = component.getViewCharSequence().getBoundaryContainer(1, 3);
    Deletion deletion = new Deletion(kit);
    deletion.setRange(range);
    deletion.perform();
    assertEquals("Hlo, world", paragraph.getTextContent());
    assertEquals(1, caret.getDotIndex(), "the caret stands where the deleted text was");
    assertFalse(caret.hasSelection());

    undoManager.undo();
    assertEquals("Hello, world", paragraph.getTextContent());
    assertEquals(6, caret.getDotIndex(), "undo puts the caret back where the deletion began");
  }

  private void growSelection() throws Exception {
    Caret caret = open("<p>Hello world</p><p>Second line</p>");
    caret.move(text(0), 0);
    caret.selectRight();
    caret.selectRight();
    assertEquals("He", caret.getSelectedText());
    caret.selectWordRight();
    assertEquals("Hello ", caret.getSelectedText(), "the word move ends at the start of the next word");
    caret.selectWordRight();
    assertEquals("Hello world", caret.getSelectedText(), "and stops at the end of the block");
    caret.selectDown();
    assertEquals(0, caret.getMarkIndex(), "the mark stays where the selection began");
    assertTrue(caret.getSelectedText().startsWith("Hello world\nSecon"), caret.getSelectedText());
    caret.selectUp();
    assertEquals("Hello world", caret.getSelectedText(), "up and down keep the horizontal place");

    caret.moveRight();
    assertFalse(caret.hasSelection(), "a plain move drops the selection");

    caret.move(text(1), 0);
    Point end = caret.getBoxViewBoundary(text(1), 6).getPosition();
    caret.selectToPoint(end.x, end.y);
    assertEquals("Second", caret.getSelectedText(), "a shift-click selects from the dot to the point");
  }
}
