/*
 * tracked() builds a fixture, gives the kit's change toolkit a ChangeList with the default config,
 * and turns on the toolkit's recorder with a fixed author and date; deleteRecorded then runs a
 * Deletion through that recorder, so the word is marked instead of removed. The tests call
 * update() on the change list before reading sections or accepting or rejecting changes. markup()
 * masks the generated values so the expected strings stay fixed. The collector test works on a
 * plain parsed DOM and needs no kit.
 */
package com.dallator.edf.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.editop.Deletion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeRelation;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * With change tracking on, deleting a word marks it as a deletion change with author and time
 * instead of removing it; accepting the change removes the word and the markup, rejecting it keeps
 * the word (recorded typing, accepted and rejected: ReviewJobsTest). The change collector finds
 * the next and the previous change from a point.
 */
class ChangeTrackingTest {

  /**
   * The change list is bound to the document before it is handed to the toolkit, and the recorder
   * is enabled last, once author, initials and date are set.
   */
  private static XHTMLFixture tracked(String body) throws Exception {
    XHTMLFixture f = new XHTMLFixture(body);
    ChangeList changes = new ChangeList(ChangeConfig.DEFAULT_CONFIG);
    changes.setDocument(f.document);
    ChangeToolkit toolkit = f.kit.getChangeToolkit();
    toolkit.setChangeList(changes);
    DefaultRecorder recorder = toolkit.getRecorder();
    recorder.setAuthor("ann");
    recorder.setInitials("AN");
    recorder.setDate(new Date(0));
    recorder.setEnabled(true);
    return f;
  }

  /**
   * The uid and date values are replaced with U and D so the expected markup depends neither on
   * generated ids nor on how the date is written, and the ro namespace declaration is removed.
   */
  private static String markup(XHTMLFixture f) {
    return f.body().replaceAll(" xmlns:ro=\"[^\"]*\"", "").replaceAll("uid=\"[^\"]*\"", "uid=\"U\"")
        .replaceAll("date=\"[^\"]*\"", "date=\"D\"");
  }

  /**
   * The range lies within one text node; taking the recorder from the change toolkit is what makes
   * the deletion produce change markup.
   */
  private static void deleteRecorded(XHTMLFixture f, Node text, int start, int end) {
    Deletion deletion = new Deletion(f.kit);
    deletion.setRange(new BoundaryContainer(text, start, text, end));
    deletion.setRecorderByChangeToolkit();
    deletion.perform();
  }

  /**
   * The deleted word "big" stays in place between an empty changestart, which carries author, date
   * and type, and a changeend that shares its uid.
   */
  private static final String DELETED = "<p>Hello <ro:changestart author=\"ann\" date=\"D\" type=\"ro-edf-deletion\" uid=\"U\">"
      + "</ro:changestart>big<ro:changeend uid=\"U\"></ro:changeend> world</p>";

  @Test
  void deletedWordIsMarkedWithAuthorAndTime() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    // Offsets 6 to 9 of "Hello big world" cover "big".
    deleteRecorded(f, f.element("p", 0).getFirstChild(), 6, 9);
    assertEquals(DELETED, markup(f));
    ChangeList changes = f.kit.getChangeToolkit().getChangeList();
    // update() rebuilds the sections from the markup in the document; without it the list would
    // not show the recorded change.
    changes.update();
    assertEquals(1, changes.getSize());
    assertEquals("ann", changes.getChangeConfig().getAuthor(changes.getSection(0)));
    assertEquals("ro-edf-deletion", changes.getChangeConfig().getType(changes.getSection(0)));
  }

  @Test
  void acceptingADeletionRemovesTheWord() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    deleteRecorded(f, f.element("p", 0).getFirstChild(), 6, 9);
    f.kit.getChangeToolkit().getChangeList().update();
    f.kit.getChangeToolkit().acceptAllChanges();
    // Only the word and the change markers go, so both spaces around "big" remain.
    assertEquals("<p>Hello  world</p>", markup(f));
  }

  @Test
  void rejectingADeletionKeepsTheWord() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    deleteRecorded(f, f.element("p", 0).getFirstChild(), 6, 9);
    f.kit.getChangeToolkit().getChangeList().update();
    f.kit.getChangeToolkit().rejectAllChanges();
    // Rejecting leaves no ro markup, so the unmasked body can be compared directly.
    assertEquals("<p>Hello big world</p>", f.body());
  }

  @Test
  void findsNextAndPreviousChangeFromAPoint() throws Exception {
    // Namespace awareness puts the ro-prefixed elements in REVIEW_NAMESPACE, which is where the
    // change list looks for its markers.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    String ro = ChangeConfig.REVIEW_NAMESPACE;
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
        "<r xmlns:ro='" + ro + "'>a<ro:changestart uid='1'/>b<ro:changeend uid='1'/>c<ro:changestart uid='2'/>d<ro:changeend uid='2'/>e</r>")));
    ChangeList changes = new ChangeList(ChangeConfig.DEFAULT_CONFIG);
    changes.setDocument(doc);
    Collector collector = changes.getChangeCollector();
    ChangeCollectorConfig config = new ChangeCollectorConfig();
    config.setRangeRelation(RangeRelation.START_INSIDE);
    Node[] text = new Node[5];
    // The children alternate text and marker (a, start 1, b, end 1, c, start 2, d, end 2, e), so
    // the even indexes 0, 2, 4, 6 and 8 give text[0] to text[4] = a, b, c, d, e.
    for (int i = 0, j = 0; i < doc.getDocumentElement().getChildNodes().getLength(); i += 2) {
      text[j++] = doc.getDocumentElement().getChildNodes().item(i);
    }
    // from "a" the next change is the first; from inside the first ("b") it is the second
    assertSame(changes.getSection(0), collector.findInDocument(new BoundaryPoint(text[0], 0), false, config));
    assertSame(changes.getSection(1), collector.findInDocument(new BoundaryPoint(text[1], 0), false, config));
    // From the end of "d" nothing starts further on, so the forward search finds nothing.
    assertNull(collector.findInDocument(new BoundaryPoint(text[3], 1), false, config));
    // backwards from inside the second ("d") the first comes back, not the one holding the point
    assertSame(changes.getSection(0), collector.findInDocument(new BoundaryPoint(text[3], 0), true, config));
    // From the end of "e", searching backwards reaches the second change first.
    assertSame(changes.getSection(1), collector.findInDocument(new BoundaryPoint(text[4], 1), true, config));
    // From the end of "b" the only earlier change is the one holding the point, which does not
    // count, so the result is null.
    assertNull(collector.findInDocument(new BoundaryPoint(text[1], 1), true, config));
  }

  @Test
  void plainTextOfAChangeCoversTextInOneNodeAndTablesWithEmptyRows() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello big world</p>");
    Node text = f.element("p", 0).getFirstChild();
    // A range of offsets 6 to 9 inside one text node yields just that substring.
    assertEquals("big", new DOMToPlainText().getPlainText(new BoundaryContainer(text, 6, text, 9)));
    // The empty tbody and the empty row add no text; the filled row gives its cells joined by a
    // space and ends with a newline.
    f = new XHTMLFixture("<table><tbody></tbody><tbody><tr></tr><tr><td>a</td><td>b</td></tr></tbody></table>");
    String table = new DOMToPlainText().getPlainText(BoundaryContainer.fromNodeContents(f.element("body", 0)));
    assertEquals("a b\n", table);
  }
}
