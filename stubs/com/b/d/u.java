/*
 * Stand-in for the suggestion set of the spell checking library behind com.b.d (renamed names
 * kept): the suggested words, closest first.
 */
package com.b.d;

import java.util.ArrayList;
import java.util.List;

public class u {

  private final List<String> words;

  public u(int capacity) {
    words = new ArrayList<String>(capacity);
  }

  void add(String word) {
    if (!words.contains(word)) {
      words.add(word);
    }
  }

  /**
   * The number of suggestions.
   */
  public int d() {
    return words.size();
  }

  /**
   * The suggestion at the given index.
   */
  public String b(int index) {
    return words.get(index);
  }
}
