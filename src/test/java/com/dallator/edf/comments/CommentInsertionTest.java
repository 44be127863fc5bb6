package com.dallator.edf.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.Section;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * A comment on a word: a start and an end marker around it, paired by their UID, with author,
 * date and text on the end marker.
 */
class CommentInsertionTest {

  @Test
  void addACommentToAWord() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello big world</p>");
    Node text = f.element("p", 0).getFirstChild();
    CommentList comments = new CommentList(new CommentConfig("urn:review", "ro", "annotationstart",
        "annotationend", "uid", CommentConfig.PROPERTY_LOCATION_END, "author", "date", "text"));
    comments.setDocument(f.document);
    f.kit.getCommentToolkit().setCommentList(comments);
    f.kit.getCaret().select(text, 6, text, 9);
    CommentInsertion insertion = new CommentInsertion(f.kit);
    insertion.setAuthor("ann");
    insertion.setDate("2024-01-02T10:00:00");
    insertion.setText("which size?");
    insertion.perform();
    Section comment = insertion.getComment();
    assertNotNull(comment);
    assertEquals("<p>Hello <ro:annotationstart uid=\"U\"></ro:annotationstart>big<ro:annotationend author=\"ann\""
        + " date=\"2024-01-02T10:00:00\" text=\"which size?\" uid=\"U\"></ro:annotationend> world</p>",
        f.body().replaceAll(" xmlns:ro=\"[^\"]*\"", "").replaceAll("uid=\"[^\"]*\"", "uid=\"U\""));
    comments.update();
    assertEquals(1, comments.getSize());
    assertEquals("which size?", comments.getCommentConfig().getText(comments.getSection(0)));
    assertEquals("ann", comments.getCommentConfig().getAuthor(comments.getSection(0)));
  }
}
