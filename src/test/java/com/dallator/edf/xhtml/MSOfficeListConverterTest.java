/*
 * Builds Word-style list paragraphs, runs the list converter on the parsed document, and
 * serializes the body to compare it with the lists the paragraphs must become.
 */
package com.dallator.edf.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Office import filter: Word list paragraphs become real, nested lists.
 */
class MSOfficeListConverterTest {

  /**
   * The list id and the level go into the mso-list style. The marker, followed by two no-break
   * spaces, sits in an mso-list:Ignore span between conditional comments, ahead of the item text.
   */
  private static String item(String list, int level, String marker, String text) {
    return "<p class=\"MsoListParagraph\" style=\"margin-left:36pt;mso-list:" + list + " level" + level + " lfo1\">"
        + "<!--[if !supportLists]--><span style=\"mso-list:Ignore\">" + marker + "<span>\u00a0\u00a0</span></span><!--[endif]-->"
        + text + "</p>";
  }

  private static String convert(String body) throws Exception {
    // The default factory is not namespace aware. The body is the html element's first child, and
    // that is what gets serialized.
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader("<html><body>" + body + "</body></html>")));
    new MSOfficeListConverter().convert(document);
    XMLSerializer serializer = new XMLSerializer();
    serializer.setXMLDeclaration(false);
    return serializer.serialize(document.getDocumentElement().getFirstChild());
  }

  @Test
  void numberedParagraphsBecomeNestedOrderedList() throws Exception {
    String body = "<p>Before</p>" + item("l0", 1, "1.", "One") + item("l0", 2, "a.", "Sub") + item("l0", 1, "2.", "Two") + "<p>After</p>";
    assertEquals("<body><p>Before</p><ol><li>One<ol type=\"a\"><li>Sub</li></ol></li><li>Two</li></ol><p>After</p></body>", convert(body));
  }

  @Test
  void levelAfterSkippedLevelNestsUnderItsParentItem() throws Exception {
    String body = item("l0", 1, "1.", "One") + item("l0", 3, "i.", "Deep") + item("l0", 2, "a.", "Mid");
    // Level 3 straight after level 1 nests under One. The level 2 that follows opens its own list
    // beside it inside the same item, not under Deep.
    assertEquals("<body><ol><li>One<ol type=\"i\"><li>Deep</li></ol><ol type=\"a\"><li>Mid</li></ol></li></ol></body>", convert(body));
  }

  @Test
  void bulletsMakeUnorderedListAndOtherListStartsNewOne() throws Exception {
    String body = item("l0", 1, "\u00b7", "A") + item("l1", 1, "i.", "B");
    // The "·" marker gives an unordered list, and the change of list id from l0 to l1 closes that
    // list and opens an ordered one.
    assertEquals("<body><ul><li>A</li></ul><ol type=\"i\"><li>B</li></ol></body>", convert(body));
  }
}
