package com.dallator.edf.caret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.Point;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The caret of an editor on a small XHTML document: how a selection grows with the caret moves
 * (the caret after edits and undo: XMLEditorKitTest).
 */
class CaretEditingTest {

  private final JXMLComponent component = new JXMLComponent();
  private final XHTMLEditorKit kit = new XHTMLEditorKit();

  private Caret open(String body) throws Throwable {
    XMLSource source = new XMLSource();
    source.setDocument("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head><body>"
        + body + "</body></html>");
    XMLProcessor processor = new XMLProcessor();
    processor.setCleanup(3);
    XMLContainer container = processor.process(source);
    // The size reaches the layout through the resize event that setSize queues on the Event
    // Dispatch Thread; it runs there before the caret moves that onEdt queues after it.
    onEdt(() -> {
      component.setEditorKit(kit);
      component.setSize(600, 800);
      component.init(container);
    });
    return component.getCaret();
  }

  /** Runs the steps on the Event Dispatch Thread, as the program drives the component. */
  private static void onEdt(Runnable steps) throws Throwable {
    try {
      SwingUtilities.invokeAndWait(steps);
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  private Node text(int paragraph) {
    return component.getDocument().getElementsByTagName("p").item(paragraph).getFirstChild();
  }

  @Test
  void selectionGrowsWithCaretMoves() throws Throwable {
    Caret caret = open("<p>Hello world</p><p>Second line</p>");
    onEdt(() -> {
      caret.move(text(0), 0);
      caret.selectRight();
      caret.selectRight();
      assertEquals("He", caret.getSelectedText());
      caret.selectWordRight();
      caret.selectWordRight();
      assertEquals("Hello world", caret.getSelectedText(), "the word move stops at the end of the block");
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
    });
  }
}
