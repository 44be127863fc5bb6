/*
 * list() takes the block of each given element's text and runs a ListFormattingOperation with the
 * list descriptor's format for the type; listItemBreak() places the caret in a list item's text,
 * fires the insert-list-item-break action and returns the body. The other test runs
 * ListLevelFormatting directly on one item.
 */
package com.dallator.edf.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Lists joined and their type changed, a list item's level increased, Return before and in a
 * sub-list (paragraphs made a list, Return in an item: FormattingJobsTest).
 */
class ListFormattingTest {

  private static void list(XHTMLFixture f, String type, Node... elements) {
    List blocks = new ArrayList();
    for (Node element : elements) {
      // Every element passed in must have a first child, since the block is looked up at offset 0
      // of that child.
      blocks.add(f.block(element.getFirstChild(), 0));
    }
    ListFormattingOperation operation = new ListFormattingOperation(f.kit);
    operation.setElementList(new DefaultElementList(blocks, null));
    operation.setFormat(XHTMLEditorKit.LIST_DESCRIPTOR.getFormat(type));
    operation.perform();
  }

  @Test
  void aListJoinsTheListBeforeIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<ol><li>One</li></ol><p>Two</p>");
    // The paragraph sits right after an ol and becomes ol too, so it is appended to that list as a
    // new item instead of forming a second list.
    list(f, "ol", f.element("p", 0));
    assertEquals("<ol><li>One</li><li>Two</li></ol>", f.body());
  }

  @Test
  void aParagraphAndTheListAfterItBecomeOneListOfTheNewType() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Zero</p><ul><li>One</li><li>Two</li></ul>");
    // The paragraph and the first ul item become ol, and the remaining ul item joins them, so the
    // ul is replaced by a single ol holding all three items.
    list(f, "ol", f.element("p", 0), f.element("li", 0));
    assertEquals("<ol><li>Zero</li><li>One</li><li>Two</li></ol>", f.body());
  }

  @Test
  void increasedItemGoesIntoASubListOfThePreviousItem() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<ul><li>One</li><li>Two</li><li>Three</li></ul>");
    ListLevelFormatting level = new ListLevelFormatting(f.kit);
    List items = new ArrayList();
    // Index 1 is "Two"; raising its level moves it into a new ul nested in "One", while "Three"
    // stays at the outer level.
    items.add(f.element("li", 1));
    level.setListItemList(items);
    level.setIncrease(true);
    level.perform();
    assertEquals("<ul><li>One<ul><li>Two</li></ul></li><li>Three</li></ul>", f.body());
  }

  /**
   * getElementsByTagName counts items in document order, so a nested item comes right after the
   * item that holds it.
   */
  private static String listItemBreak(String body, int item, int offset) throws Exception {
    XHTMLFixture f = new XHTMLFixture(body);
    f.kit.getCaret().move(f.element("li", item).getFirstChild(), offset);
    f.kit.getAction("insert-list-item-break").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "insert-list-item-break"));
    return f.body();
  }

  @Test
  void returnAtTheEndOfAnItemBeforeItsSubListOpensAnEmptyItemHoldingTheSubList() throws Exception {
    // Offset 3 is the end of "two", just before its sub-list; the break leaves "two" alone and
    // opens an item holding a no-break space and the sub-list.
    assertEquals("<ul><li>two</li><li>\u00a0<ul><li>sub</li></ul></li></ul>",
        listItemBreak("<ul><li>two<ul><li>sub</li></ul></li></ul>", 0, 3));
  }

  @Test
  void returnInANestedItemStaysInTheSubList() throws Exception {
    // Item 1 is the nested "sub"; offset 1 splits it into "s" and "ub", and both stay in the
    // sub-list.
    assertEquals("<ul><li>two<ul><li>s</li><li>ub</li></ul></li></ul>",
        listItemBreak("<ul><li>two<ul><li>sub</li></ul></li></ul>", 1, 1));
  }
}
