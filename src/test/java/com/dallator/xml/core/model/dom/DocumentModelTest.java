/*
 * Tests the document model behind parsed XML and XHTML text. XMLProcessor turns an XMLSource into
 * a ValidatingDocument, XMLSerializer writes it back, and StyleEngine computes CSS from document
 * and user-agent sheets. Other tests record edits through the UndoableEditManager into a Swing
 * UndoManager, read HTML form collections, follow the IdMap through edits and catch a removal
 * mutation event. Each test parses its own copy of the fixture, often altered with String.replace,
 * so no document is shared.
 */
package com.dallator.xml.core.model.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.util.dom.IdMap;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.Test;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLHeadingElement;

/**
 * The document model: parsing and serializing XHTML text, computed styles, undo of edits,
 * mutation events.
 */
class DocumentModelTest {

  /**
   * The round-trip fixture holds a declaration, a doctype, a no-break space, escaped ampersand and
   * angle brackets, a br written as "<br />" and an empty p; serializing must give back this exact
   * string.
   */
  private static final String XHTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
      + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
      + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head>"
      + "<body><p class=\"note\" id=\"a\">Hello\u00a0<b>world</b> &amp; &lt;more&gt;</p><br /><p></p></body></html>";

  private static ValidatingDocument parse(String text) throws Exception {
    return parse(text, XMLContainer.DOCUMENT_TYPE_XML);
  }

  /**
   * The caller picks the document type: DOCUMENT_TYPE_XML by default, DOCUMENT_TYPE_XHTML in the
   * tests that need HTML element classes or style elements.
   */
  private static ValidatingDocument parse(String text, int documentType) throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument(text);
    XMLProcessor processor = new XMLProcessor();
    processor.setDocumentType(documentType);
    return processor.process(source).getDocument();
  }

  private static Element firstParagraph(ValidatingDocument document) {
    return (Element) document.getElementsByTagName("p").item(0);
  }

  @Test
  void parsedXHTMLSerializesBackUnchanged() throws Exception {
    assertEquals(XHTML, new XMLSerializer().serialize(parse(XHTML)));
    // an entity of the XHTML DTD is read without loading the DTD
    assertEquals(XHTML, new XMLSerializer().serialize(parse(XHTML.replace("\u00a0", "&nbsp;"))));
  }

  @Test
  void editsAreUndoneAndRedoneExactly() throws Exception {
    ValidatingDocument document = parse(XHTML);
    XMLSerializer serializer = new XMLSerializer();
    UndoableEditManager edits = document.getUndoableEditManager();
    UndoManager undo = new UndoManager();
    // The UndoManager is registered and recording is enabled before any edit, and the state is
    // captured first so undo can be checked against it.
    edits.addUndoableEditListener(undo);
    edits.setEnabled(true);
    DocumentState before = edits.getCurrentDocumentState();

    Element paragraph = firstParagraph(document);
    paragraph.setAttribute("class", "changed");
    paragraph.removeAttribute("id");
    ((Text) paragraph.getFirstChild()).insertData(0, "Say ");
    paragraph.removeChild(paragraph.getElementsByTagName("b").item(0));
    paragraph.appendChild(document.createElement("i")).appendChild(document.createTextNode("!"));
    document.renameNode(paragraph, paragraph.getNamespaceURI(), "h1");
    // Closing the edit here groups all the changes above into one step, so a single undo() must
    // restore the parsed text exactly.
    edits.endUndoableEdit();
    String edited = serializer.serialize(document);
    assertTrue(edited.contains("<h1 class=\"changed\">Say Hello\u00a0 &amp; &lt;more&gt;<i>!</i></h1>"));
    assertNotSame(before, edits.getCurrentDocumentState());

    undo.undo();
    assertEquals(XHTML, serializer.serialize(document));
    // Undo brings back the same DocumentState object captured before the edits, not just an equal
    // one.
    assertSame(before, edits.getCurrentDocumentState());
    undo.redo();
    assertEquals(edited, serializer.serialize(document));
  }

  /**
   * A node filled while outside the document (a split paragraph) comes back with its content on
   * redo, though the filling itself was never recorded.
   */
  @Test
  void redoRestoresContentMovedOutsideTheDocument() throws Exception {
    ValidatingDocument document = parse("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>ab</p></body></html>");
    UndoableEditManager edits = document.getUndoableEditManager();
    UndoManager undo = new UndoManager();
    edits.addUndoableEditListener(undo);
    edits.setEnabled(true);
    Element p = firstParagraph(document);
    Node text = p.getFirstChild();
    // second is filled while detached; only its append to the body happens inside the document.
    Element second = document.createElementNS(p.getNamespaceURI(), "p");
    p.removeChild(text);
    second.appendChild(text);
    p.getParentNode().appendChild(second);
    edits.endUndoableEdit();
    assertTrue(undo.canUndo(), "the step is there as soon as it was made");
    undo.undo();
    assertEquals("ab", p.getTextContent());
    undo.redo();
    assertEquals("ab", second.getTextContent());
    // After redo the text sits in second again and p is empty.
    assertEquals("", p.getTextContent());
  }

  @Test
  void computedStyleComesFromTheDocumentStyleSheetAndFollowsAttributes() throws Exception {
    ValidatingDocument document = parse(XHTML);
    // The sheet is parsed by the document's own CSSOM parser and added to it. Both rules match the
    // paragraph, and p.note, being more specific, gives red, while margin-left comes only from the
    // first rule.
    document.addStyleSheet(document.getCSSOMParser().parseStyleSheet(new InputSource(new StringReader(
        "p.note { color: red; margin-left: 10px } p { color: blue }")), document));
    StyleEngine engine = new StyleEngine(document);
    Element paragraph = firstParagraph(document);
    assertEquals("red", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
    assertEquals("10px", engine.getComputedStyle(paragraph, null).getPropertyValue("margin-left"));
    // With class "plain" the p.note rule no longer matches, and the same engine now gives the blue
    // of the plain p rule.
    paragraph.setAttribute("class", "plain");
    assertEquals("blue", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));

    // the user agent sheet maps HTML's presentational attributes (as table/image properties set them)
    ValidatingDocument html = parse(XHTML.replace("<body>", "<body><table border=\"2\" cellpadding=\"5\" bgcolor=\"red\">"
        + "<tr><td align=\"right\">a</td></tr></table>"), XMLContainer.DOCUMENT_TYPE_XHTML);
    StyleEngine htmlEngine = new StyleEngine(html);
    // The XHTML user-agent sheet turns the table's border="2" into a 2px border, gives the cell a
    // 1px border, and maps cellpadding to cell padding and align to text-align.
    htmlEngine.addUserAgentStyleSheet(XHTMLToolkit.getXHTMLTransitionalStyleSheet());
    Node table = html.getElementsByTagName("table").item(0);
    Node cell = html.getElementsByTagName("td").item(0);
    assertEquals("2px", htmlEngine.getComputedStyle(table).getPropertyValue("border-top-width"));
    assertEquals("red", htmlEngine.getComputedStyle(table).getPropertyValue("background-color"));
    assertEquals("1px", htmlEngine.getComputedStyle(cell).getPropertyValue("border-top-width"));
    assertEquals("5px", htmlEngine.getComputedStyle(cell).getPropertyValue("padding-left"));
    assertEquals("right", htmlEngine.getComputedStyle(cell).getPropertyValue("text-align"));
  }

  @Test
  void embeddedStyleElementStylesTheXHTMLDocumentAndFollowsItsText() throws Exception {
    ValidatingDocument document = parse(XHTML.replace("<title>T</title>",
        "<title>T</title><style type=\"text/css\">p.note { color: green }</style>"), XMLContainer.DOCUMENT_TYPE_XHTML);
    // With DOCUMENT_TYPE_XHTML the parsed document is an HTMLDocument.
    assertTrue(document instanceof HTMLDocument);
    StyleEngine engine = new StyleEngine(document);
    Element paragraph = firstParagraph(document);
    assertEquals("green", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
    Node style = document.getElementsByTagName("style").item(0);
    // Replacing the style element's text changes the computed color to olive, and the serializer
    // writes the new text back.
    style.getFirstChild().setNodeValue("p { color: olive }");
    assertEquals("olive", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
    assertEquals(XHTML.replace("<title>T</title>", "<title>T</title><style type=\"text/css\">p { color: olive }</style>"),
        new XMLSerializer().serialize(document));
    // a renamed element gets the element class of its new name
    assertTrue(document.renameNode(paragraph, paragraph.getNamespaceURI(), "h1") instanceof HTMLHeadingElement);
  }

  @Test
  void aFormListsTheControlsGroupedInAFieldset() throws Exception {
    ValidatingDocument document = parse(XHTML.replace("<br />", "<form action=\"x\"><fieldset><legend>L</legend>"
        + "<input name=\"a\" /><textarea name=\"b\"></textarea></fieldset></form>"), XMLContainer.DOCUMENT_TYPE_XHTML);
    HTMLFormElement form = (HTMLFormElement) document.getElementsByTagName("form").item(0);
    // The form counts two controls, the input and the textarea inside the fieldset; the fieldset
    // and legend are not counted.
    assertEquals(2, form.getLength());
    assertSame(document.getElementsByTagName("input").item(0), form.getElements().item(0));
    // namedItem finds a control by its name attribute, here "b".
    assertSame(document.getElementsByTagName("textarea").item(0), form.getElements().namedItem("b"));
  }

  @Test
  void removingAnElementRestylesItsFollowingSibling() throws Exception {
    ValidatingDocument document = parse(XHTML.replace("<title>T</title>",
        "<title>T</title><style type=\"text/css\">br + p { color: green }</style>"), XMLContainer.DOCUMENT_TYPE_XHTML);
    StyleEngine engine = new StyleEngine(document);
    Element last = (Element) document.getElementsByTagName("p").item(1);
    // "br + p" matches the last p because br directly precedes it; once br is removed the first p
    // precedes it and the rule no longer applies.
    assertEquals("green", engine.getComputedStyle(last, null).getPropertyValue("color"));
    last.getParentNode().removeChild(last.getPreviousSibling());
    assertNotEquals("green", engine.getComputedStyle(last, null).getPropertyValue("color"));
  }

  @Test
  void styleElementLeavesWithTheElementAroundIt() throws Exception {
    ValidatingDocument document = parse(XHTML.replace("<br />",
        "<div><style type=\"text/css\">p.note { color: green }</style></div>"), XMLContainer.DOCUMENT_TYPE_XHTML);
    StyleEngine engine = new StyleEngine(document);
    Element paragraph = firstParagraph(document);
    assertEquals("green", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
    Node div = document.getElementsByTagName("div").item(0);
    // Removing the div takes its style element out of the document and the green rule stops
    // applying; appending the div back restores it.
    div.getParentNode().removeChild(div);
    assertNotEquals("green", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
    paragraph.getParentNode().appendChild(div);
    assertEquals("green", engine.getComputedStyle(paragraph, null).getPropertyValue("color"));
  }

  @Test
  void idMapFollowsTheDocumentAndCreatesFreeIds() throws Exception {
    ValidatingDocument document = parse(XHTML);
    Element paragraph = firstParagraph(document);
    IdMap ids = document.getIdMap();
    // The map is filled from the parsed id attribute "a".
    assertSame(paragraph, ids.getNodeForId("a"));
    assertEquals("a", ids.getIdForNode(paragraph));
    ((Element) document.getElementsByTagName("b").item(0)).setAttribute("id", "id1");
    // With "id1" taken by the b element, createId gives "id2".
    assertEquals("id2", ids.createId());
    assertFalse(ids.isIdAvailable("a"));
    paragraph.getParentNode().removeChild(paragraph);
    // Once the paragraph is removed, "a" is free again; "1a", which starts with a digit, is
    // expected to be invalid.
    assertTrue(ids.isIdValidAndAvailable("a"));
    assertFalse(ids.isIdValid("1a"));
  }

  @Test
  void removalEventReachesListener() throws Exception {
    ValidatingDocument document = parse(XHTML);
    List<MutationEvent> events = new ArrayList<MutationEvent>();
    ((EventTarget) document).addEventListener(ValidatingDocument.DOM_NODE_IS_REMOVED,
        event -> events.add((MutationEvent) event), false);
    Element paragraph = firstParagraph(document);
    Node bold = paragraph.getElementsByTagName("b").item(0);
    // The removal reaches the listener as one event whose target is the parent paragraph and whose
    // related node is the removed b.
    paragraph.removeChild(bold);
    assertEquals(1, events.size());
    assertSame(paragraph, events.get(0).getTarget());
    assertSame(bold, events.get(0).getRelatedNode());
  }
}
