package com.dallator.edf.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Paragraphs made a list, the list's type changed, a list item's level increased.
 */
class ListFormattingTest {

  private static void list(XHTMLFixture f, String type, int... paragraphs) {
    List blocks = new ArrayList();
    for (int i = 0; i < paragraphs.length; i++) {
      blocks.add(f.block(f.element("p", paragraphs[i]).getFirstChild(), 0));
    }
    ListFormattingOperation operation = new ListFormattingOperation(f.kit);
    operation.setElementList(new DefaultElementList(blocks, null));
    operation.setFormat(XHTMLEditorKit.LIST_DESCRIPTOR.getFormat(type));
    operation.perform();
  }

  @Test
  void twoParagraphsBecomeOneList() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>One</p><p>Two</p><p>After</p>");
    list(f, "ul", 0, 1);
    assertEquals("<ul><li>One</li><li>Two</li></ul><p>After</p>", f.body());
  }

  @Test
  void aListJoinsTheListBeforeIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<ol><li>One</li></ol><p>Two</p>");
    list(f, "ol", 0);
    assertEquals("<ol><li>One</li><li>Two</li></ol>", f.body());
  }

  @Test
  void increasedItemGoesIntoASubListOfThePreviousItem() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<ul><li>One</li><li>Two</li><li>Three</li></ul>");
    ListLevelFormatting level = new ListLevelFormatting(f.kit);
    List items = new ArrayList();
    items.add(f.element("li", 1));
    level.setListItemList(items);
    level.setIncrease(true);
    level.perform();
    assertEquals("<ul><li>One<ul><li>Two</li></ul></li><li>Three</li></ul>", f.body());
  }
}
