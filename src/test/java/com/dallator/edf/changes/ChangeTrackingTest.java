package com.dallator.edf.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.editop.Deletion;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * With change tracking on, deleting a word marks it as a deletion change with author and time
 * instead of removing it; accepting the change removes the word and the markup, rejecting it keeps
 * the word. Marking a range as an insertion works the same way.
 */
class ChangeTrackingTest {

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

  private static String markup(XHTMLFixture f) {
    return f.body().replaceAll(" xmlns:ro=\"[^\"]*\"", "").replaceAll("uid=\"[^\"]*\"", "uid=\"U\"")
        .replaceAll("date=\"[^\"]*\"", "date=\"D\"");
  }

  private static void deleteRecorded(XHTMLFixture f, Node text, int start, int end) {
    Deletion deletion = new Deletion(f.kit);
    deletion.setRange(new BoundaryContainer(text, start, text, end));
    deletion.setRecorderByChangeToolkit();
    deletion.perform();
  }

  private static final String DELETED = "<p>Hello <ro:changestart author=\"ann\" date=\"D\" type=\"ro-edf-deletion\" uid=\"U\">"
      + "</ro:changestart>big<ro:changeend uid=\"U\"></ro:changeend> world</p>";

  @Test
  void deletedWordIsMarkedWithAuthorAndTime() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    deleteRecorded(f, f.element("p", 0).getFirstChild(), 6, 9);
    assertEquals(DELETED, markup(f));
    ChangeList changes = f.kit.getChangeToolkit().getChangeList();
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
    assertEquals("<p>Hello  world</p>", markup(f));
  }

  @Test
  void rejectingADeletionKeepsTheWord() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    deleteRecorded(f, f.element("p", 0).getFirstChild(), 6, 9);
    f.kit.getChangeToolkit().getChangeList().update();
    f.kit.getChangeToolkit().rejectAllChanges();
    assertEquals("<p>Hello big world</p>", f.body());
  }

  @Test
  void insertedTextIsMarkedAndAcceptingKeepsIt() throws Exception {
    XHTMLFixture f = tracked("<p>Hello big world</p>");
    Node text = f.element("p", 0).getFirstChild();
    ChangeInsertion insertion = new ChangeInsertion(f.kit);
    insertion.setType("ro-edf-insertion");
    insertion.setRange(new BoundaryContainer(text, 6, text, 9));
    insertion.setRecorderByChangeToolkit();
    insertion.perform();
    assertEquals("<p>Hello <ro:changestart author=\"ann\" date=\"D\" type=\"ro-edf-insertion\" uid=\"U\">"
        + "</ro:changestart>big<ro:changeend uid=\"U\"></ro:changeend> world</p>", markup(f));
    f.kit.getChangeToolkit().getChangeList().update();
    f.kit.getChangeToolkit().acceptAllChanges();
    assertEquals("<p>Hello big world</p>", f.body());
  }
}
