package com.dallator.edf.editop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edit operations on a small XHTML document: each edit is checked on the serialized body and
 * undone through the document's undo history.
 */
class EditOperationTest {

  private static final String BODY = "<body><p>Hello</p><p>World</p></body>";

  private XHTMLEditorKit kit;
  private ValidatingDocument document;
  private UndoManager undo;

  private void open() throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head>" + BODY + "</html>");
    XMLProcessor processor = new XMLProcessor();
    XMLContainer container = processor.process(source);
    JXMLComponent component = new JXMLComponent();
    kit = new XHTMLEditorKit();
    component.setEditorKit(kit);
    component.init(container);
    document = container.getDocument();
    UndoableEditManager edits = document.getUndoableEditManager();
    undo = new UndoManager();
    edits.addUndoableEditListener(undo);
    edits.setEnabled(true);
  }

  private String body() throws Exception {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    return serializer.serialize(document.getElementsByTagName("body").item(0));
  }

  private Node text(int paragraph) {
    return document.getElementsByTagName("p").item(paragraph).getFirstChild();
  }

  private void undoAll() {
    while (undo.canUndo()) {
      undo.undo();
    }
  }

  @Test
  void insertionOfTextIsUndone() throws Exception {
    open();
    Insertion insertion = new Insertion(kit);
    insertion.setPosition(new BoundaryPoint(text(0), 2));
    insertion.setNodeByString("XY");
    insertion.perform();
    assertEquals("<body><p>HeXYllo</p><p>World</p></body>", body());
    undoAll();
    assertEquals(BODY, body());
  }

  @Test
  void deletionAcrossTwoParagraphsMergesThemAndIsUndone() throws Exception {
    open();
    Deletion deletion = new Deletion(kit);
    deletion.setRange(new BoundaryContainer(text(0), 2, text(1), 3));
    deletion.perform();
    assertEquals("<body><p>Held</p></body>", body());
    undoAll();
    assertEquals(BODY, body());
  }

  @Test
  void formattingOfTheParagraphsOfARangeIsUndone() throws Exception {
    open();
    java.util.ArrayList paragraphs = new java.util.ArrayList();
    new ElementSiblingCollector(kit).collect(new BoundaryContainer(text(0), 2, text(1), 3), paragraphs, false);
    ElementFormattingOperation formatting = new ElementFormattingOperation(kit);
    formatting.setElementList(new DefaultElementList(paragraphs, null));
    formatting.setFormat(new StyleFormatDescriptor("text-align").getFormat("center"));
    formatting.perform();
    assertEquals("<body><p style=\"text-align: center\">Hello</p><p style=\"text-align: center\">World</p></body>", body());
    undoAll();
    assertEquals(BODY, body());
  }

  @Test
  void typingJoinsOneUndoStepWhileOtherEditsMakeTheirOwn() throws Exception {
    open();
    Object typing = new Object();
    Node hello = text(0);
    for (int i = 0; i < 2; i++) {
      Insertion insertion = new Insertion(kit);
      insertion.setPosition(new BoundaryPoint(hello, 0));
      insertion.setNodeByString("!");
      insertion.setStartUndoType(EditOperation.UNDO_AUTO);
      insertion.setEndUndoType(EditOperation.UNDO_AUTO);
      insertion.setUndoAutoModeId(typing);
      insertion.perform();
    }
    Insertion other = new Insertion(kit);
    other.setPosition(new BoundaryPoint(text(1), 0));
    other.setNodeByString("?");
    other.perform();
    assertEquals("<body><p>!!Hello</p><p>?World</p></body>", body());
    undo.undo();
    assertEquals("<body><p>!!Hello</p><p>World</p></body>", body());
    undo.undo();
    assertEquals(BODY, body());
  }

  @Test
  void insertionWhileTrackingChangesIsMarkedAsInsertion() throws Exception {
    open();
    ChangeToolkit changeToolkit = kit.getChangeToolkit();
    ChangeList changes = new ChangeList(ChangeConfig.DEFAULT_CONFIG);
    changes.setDocument(document);
    changeToolkit.setChangeList(changes);
    changeToolkit.getRecorder().setAuthor("ann");
    changeToolkit.getRecorder().setEnabled(true);
    Insertion insertion = new Insertion(kit);
    insertion.setPosition(new BoundaryPoint(text(0), 5));
    insertion.setNodeByString(" there");
    insertion.setRecorderByChangeToolkit();
    insertion.perform();
    String body = body();
    assertTrue(body.matches(".*<p>Hello<ro:changestart [^>]*type=\"ro-edf-insertion\"[^>]*></ro:changestart> there<ro:changeend .*"), body);
    changes.update();
    assertEquals("ro-edf-insertion", changes.getChangeConfig().getType(changes.getSection(0)));
    assertEquals(1, changes.getSize());
  }
}
