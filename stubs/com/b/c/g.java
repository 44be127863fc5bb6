/*
 * Stand-in for the thesaurus of the thesaurus library behind com.b.c (renamed names kept): looks
 * words up in its thesaurus files. A word is found as written, in any case, or, for an inflected
 * form, as the head word it comes from ("walked", "walks", "walking" find "walk"). The head words
 * found stand for the word's meanings; their synonyms and antonyms come from all files.
 */
package com.b.c;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class g {

  private static final String[] ENDINGS = { "", "s", "es", "ed", "d", "ing", "ies", "ied" };

  private k[] files = new k[0];

  public g() {
  }

  /**
   * Sets the thesaurus files.
   */
  public void b(k[] files) {
    this.files = files.clone();
  }

  /**
   * The head words under which the word is found.
   */
  public Enumeration c(String word) {
    List<String> result = k.newList();
    String trimmed = word == null ? "" : word.trim();
    for (int e = 0; e < ENDINGS.length && trimmed.length() > 0; e++) {
      String ending = ENDINGS[e];
      if (trimmed.length() > ending.length() + 1 && trimmed.toLowerCase().endsWith(ending)) {
        String stem = trimmed.substring(0, trimmed.length() - ending.length());
        if (ending.startsWith("i")) {
          stem = stem + "y";
        }
        String head = findHeadWord(stem);
        if (head == null && (ending.equals("ed") || ending.equals("ing"))) {
          head = findHeadWord(stem + "e");
        }
        if (head != null && !result.contains(head)) {
          result.add(head);
        }
      }
    }
    return Collections.enumeration(result);
  }

  private String findHeadWord(String word) {
    for (int i = 0; i < files.length; i++) {
      String head = files[i].findHeadWord(word);
      if (head != null) {
        return head;
      }
    }
    return null;
  }

  /**
   * The synonyms of a head word.
   */
  public Enumeration b(String headWord) {
    List<String> result = k.newList();
    for (int i = 0; i < files.length; i++) {
      files[i].collectTerms(headWord, false, result);
    }
    return Collections.enumeration(result);
  }

  /**
   * The first antonym of a head word, or null.
   */
  public String d(String headWord) {
    List<String> result = k.newList();
    for (int i = 0; i < files.length; i++) {
      files[i].collectTerms(headWord, true, result);
    }
    return result.isEmpty() ? null : result.get(0);
  }
}
