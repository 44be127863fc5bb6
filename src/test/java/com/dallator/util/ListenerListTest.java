/*
 * Each test builds fresh collection helpers, feeds them a few values and asserts the order, size
 * or membership that results, so no state is shared between tests.
 */
package com.dallator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Listener lists, sorted lists and sets.
 */
class ListenerListTest {

  @Test
  void firesInOrderToASnapshotAndSurvivesFailingListeners() {
    final List<String> calls = new ArrayList<String>();
    final ListenerList list = new ListenerList();
    final Object second = "second";
    list.add("first");
    list.add(second);
    // "first" is added twice but counted once, so four adds leave a size of 3.
    list.add("first");
    list.add("third");
    assertEquals(3, list.size());
    // The handler for second removes "third" and then throws, yet calls still ends with third:e.
    // So firing runs over a snapshot taken beforehand, and one failing listener does not stop the
    // rest; the removal shows only afterwards, in size 2.
    list.fireEvent("e", new ListenerList.SingleParamHandler() {
      public void handleEvent(Object listener, Object param) {
        calls.add(listener + ":" + param);
        if (listener == second) {
          list.remove("third");
          throw new IllegalStateException("listener failure");
        }
      }
    });
    assertEquals("[first:e, second:e, third:e]", calls.toString());
    assertEquals(2, list.size());
    assertFalse(list.remove("missing"));
  }

  @Test
  void aHandlerAddedToAnEmptyHandlerListReachesTheNextSnapshot() {
    ObjectHandlerList list = new ObjectHandlerList();
    // This handler is taken while the list is empty; a handler taken after the add returns true,
    // while this earlier one still returns false.
    ObjectHandler empty = list.toObjectHandler();
    list.add(object -> true);
    assertTrue(list.toObjectHandler().handleObject("e"));
    assertFalse(empty.handleObject("e"));
  }

  @Test
  void keepsElementsSorted() {
    SortedArraySet<Integer> set = new SortedArraySet<Integer>();
    set.add(5);
    set.add(1);
    set.add(3);
    assertFalse(set.add(3));
    assertEquals(Integer.valueOf(1), set.first());
    assertEquals(Integer.valueOf(5), set.last());
    // In the ordered elements 1, 3, 5 the value 3 sits at index 1, and headSet(5) stops before 5.
    assertEquals(1, set.indexOf(3));
    assertEquals("[1, 3]", set.headSet(5).toString());

    // The order comes from the comparator by length, so "a", "bb", "ccc" end up at indexes 0 to 2
    // whatever the insertion order.
    SortedArrayList<String> list = new SortedArrayList<String>(Comparator.comparing(String::length));
    list.add("ccc");
    list.add("a");
    list.add("bb");
    assertEquals("a", list.get(0));
    assertEquals("ccc", list.get(2));
    assertTrue(list.contains("bb"));

    IntegerSet positive = IntegerSet.POSITIVE_INTEREGS;
    assertTrue(positive.contains(7));
    assertFalse(positive.contains(0));
    assertTrue(IntegerSet.ONE.contains(1));
    assertFalse(IntegerSet.ONE.contains(2));

    // With two groups, ann gets 0 and bob 1, a third new key cid gets 0 again, and bob keeps group
    // 1 when asked again.
    GroupMap groups = new GroupMap(2);
    assertEquals(0, groups.createGroupMapping("ann"));
    assertEquals(1, groups.createGroupMapping("bob"));
    assertEquals(0, groups.createGroupMapping("cid"));
    assertEquals(1, groups.createGroupMapping("bob"));
  }
}
