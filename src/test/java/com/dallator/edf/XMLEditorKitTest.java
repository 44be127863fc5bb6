/*
 * Each test calls open() to load the same two-paragraph XHTML document into a JXMLComponent with a
 * fresh XHTMLEditorKit, edits it through a kit method, a kit action or an edit operation, compares
 * body() with the expected markup, and then undoes to check that the document is back to BODY.
 * open() sets the kit and document fields, so body() and text() work only after it has run. All
 * undo steps collect in the one UndoManager that open() registers on the document's undoable edit
 * manager.
 */
package com.dallator.edf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The kit's own edit commands and edit operations on a small XHTML document: serialized result,
 * caret, undo (typing, Return and undo from the program's start: EditingJobsTest).
 */
class XMLEditorKitTest {

  /**
   * BODY is spliced into the loaded markup and is also the expected output of body() once
   * everything is undone, so changing it changes both the input and those checks.
   */
  private static final String BODY = "<body><p>Hello</p><p>World</p></body>";

  private XHTMLEditorKit kit;
  private ValidatingDocument document;
  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so each test starts
   * with an empty undo history.
   */
  private UndoManager undo = new UndoManager();

  /**
   * The listener is added and recording is enabled only after init, so this manager receives only
   * the edits the test itself makes, and undoAll stops at the loaded document.
   */
  private Caret open() throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
        + "<head><title>T</title></head>" + BODY + "</html>");
    XMLContainer container = new XMLProcessor().process(source);
    JXMLComponent component = new JXMLComponent();
    kit = new XHTMLEditorKit();
    component.setEditorKit(kit);
    component.init(container);
    document = container.getDocument();
    document.getUndoableEditManager().addUndoableEditListener(undo);
    document.getUndoableEditManager().setEnabled(true);
    // The tests move the component's caret and then call kit methods that act at the kit's caret,
    // so both must be the same object, with the caret pointing back to this kit.
    assertSame(component.getCaret(), kit.getCaret());
    assertSame(kit, kit.getCaret().getEditorKit());
    return kit.getCaret();
  }

  /**
   * The whole body element is serialized, including its own tags, so expected strings start with
   * <body> and carry no XML declaration.
   */
  private String body() throws Exception {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    return serializer.serialize(document.getElementsByTagName("body").item(0));
  }

  /**
   * Returns the first child of the n-th p, which in BODY is the text node "Hello" (0) or "World"
   * (1); every offset the tests pass is an index into one of these strings.
   */
  private Node text(int paragraph) {
    return document.getElementsByTagName("p").item(paragraph).getFirstChild();
  }

  /**
   * Loops until nothing is left to undo, so the check works however many undo steps an edit
   * recorded.
   */
  private void undoAll() {
    while (undo.canUndo()) {
      undo.undo();
    }
  }

  @Test
  void insertStringAtTheCaretMovesTheCaretBehindTheText() throws Exception {
    Caret caret = open();
    // Offset 2 puts the dot between "He" and "llo"; inserting the two characters "XY" there should
    // move the dot index by exactly 2.
    caret.move(text(0), 2);
    int index = caret.getDotIndex();
    kit.insertString("XY", "Typing");
    assertEquals("<body><p>HeXYllo</p><p>World</p></body>", body());
    assertEquals(index + 2, caret.getDotIndex());
    undoAll();
    assertEquals(BODY, body());
  }

  @Test
  void deleteOfASelectionAcrossTwoParagraphsLeavesTheCaretAtItsStart() throws Exception {
    Caret caret = open();
    // Offset 2 in "Hello" to offset 3 in "World" selects "llo", the break between the blocks (read
    // as a newline), and "Wor".
    caret.select(text(0), 2, text(1), 3);
    assertEquals("llo\nWor", caret.getSelectedText());
    int start = caret.getSelectionStartIndex();
    // Deleting across the block boundary joins what is left of both paragraphs: "He" plus "ld"
    // gives the single paragraph "Held".
    kit.delete(start, caret.getSelectionEndIndex(), "Delete");
    assertEquals("<body><p>Held</p></body>", body());
    assertEquals(false, caret.hasSelection());
    assertEquals(start, caret.getDotIndex());
    undoAll();
    assertEquals(BODY, body());
    assertEquals("llo\nWor", caret.getSelectedText(), "undo selects again what the deletion took");
  }

  /**
   * Runs on the event dispatch thread, as the program's actions do: the kit and the edit post work
   * there (scripts, statistics recount) that reads the new elements, and Xerces switches the
   * document's mutation events off while an element is first read, so an edit made meanwhile on
   * another thread would go unrecorded and its undo would not restore the document.
   */
  @Test
  void boldOnASelectionAcrossTwoParagraphsKeepsTheSelection() throws Exception {
    // The FutureTask catches any assertion error thrown on the event dispatch thread, so
    // invokeAndWait returns normally and test.get() rethrows the error wrapped in an
    // ExecutionException, which fails the test.
    FutureTask<Void> test = new FutureTask<>(() -> {
      Caret caret = open();
      caret.select(text(0), 2, text(1), 3);
      // The selection spans two blocks, so bold yields one strong element inside each paragraph,
      // and the caret must still select the same text afterwards.
      kit.getAction(XHTMLEditorKit.BOLD_ACTION).actionPerformed(new ActionEvent(kit.getComponent(), 0, "bold"));
      assertEquals("<body><p>He<strong>llo</strong></p><p><strong>Wor</strong>ld</p></body>", body());
      assertEquals("llo\nWor", caret.getSelectedText());
      undoAll();
      assertEquals(BODY, body());
      return null;
    });
    SwingUtilities.invokeAndWait(test);
    test.get();
  }

  @Test
  void formattingOfTheParagraphsOfARangeIsUndone() throws Exception {
    open();
    List paragraphs = new ArrayList();
    // The collector gathers the sibling elements that the range from "He|llo" to "Wor|ld" touches,
    // here both paragraphs.
    new ElementSiblingCollector(kit).collect(new BoundaryContainer(text(0), 2, text(1), 3), paragraphs, false);
    ElementFormattingOperation formatting = new ElementFormattingOperation(kit);
    formatting.setElementList(new DefaultElementList(paragraphs, null));
    // Centering is applied to each collected element as its own style attribute, and one undo pass
    // must remove both attributes.
    formatting.setFormat(new StyleFormatDescriptor("text-align").getFormat("center"));
    formatting.perform();
    assertEquals("<body><p style=\"text-align: center\">Hello</p><p style=\"text-align: center\">World</p></body>", body());
    undoAll();
    assertEquals(BODY, body());
  }

  @Test
  void typingJoinsOneUndoStepWhileOtherEditsMakeTheirOwn() throws Exception {
    open();
    // Both insertions get the same id and automatic start and end undo types, which is what merges
    // them into a single undo step.
    Object typing = new Object();
    for (int i = 0; i < 2; i++) {
      Insertion insertion = new Insertion(kit);
      // Each insertion goes to offset 0 of the first paragraph, so the second "!" lands before the
      // first and gives "!!Hello".
      insertion.setPosition(new BoundaryPoint(text(0), 0));
      insertion.setNodeByString("!");
      insertion.setStartUndoType(EditOperation.UNDO_AUTO);
      insertion.setEndUndoType(EditOperation.UNDO_AUTO);
      insertion.setUndoAutoModeId(typing);
      insertion.perform();
    }
    // This insertion keeps the default undo types and no id, so it is recorded as its own step.
    Insertion other = new Insertion(kit);
    other.setPosition(new BoundaryPoint(text(1), 0));
    other.setNodeByString("?");
    other.perform();
    assertEquals("<body><p>!!Hello</p><p>?World</p></body>", body());
    // The first undo removes only "?"; the second removes both "!" at once, which proves the two
    // typed insertions formed one step.
    undo.undo();
    assertEquals("<body><p>!!Hello</p><p>World</p></body>", body());
    undo.undo();
    assertEquals(BODY, body());
  }
}
