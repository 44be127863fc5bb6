/*
 * Stand-in for the word list ("lexicon") type of the spell checking library that the program was
 * built against (its classes carry the renamed names com.b.d.*; the names the program uses are
 * kept). A lexicon is a set of words: a lower-case word also accepts its capitalized and
 * upper-case forms, a word with capitals accepts itself and its upper-case form.
 */
package com.b.d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class v {

  protected final Set<String> words = new LinkedHashSet<String>();

  public v() {
  }

  /**
   * Reads a word list: one word per line; empty lines and lines starting with '#' (the header of
   * a text lexicon) are skipped.
   */
  protected void read(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && line.charAt(0) != '#') {
          words.add(line);
        }
      }
    } finally {
      reader.close();
    }
  }

  /**
   * Adds a word.
   */
  public void c(String word) {
    words.add(word);
  }

  /**
   * Removes a word.
   */
  public void b(String word) {
    words.remove(word);
  }

  /**
   * Returns true if the word, as written, is accepted by this lexicon.
   */
  public boolean contains(String word) {
    if (words.contains(word)) {
      return true;
    }
    String lower = word.toLowerCase(Locale.ROOT);
    if (word.equals(word.toUpperCase(Locale.ROOT))) {
      // an upper-case word: any spelling of it in the list
      for (String form : new String[] { lower, capitalize(lower) }) {
        if (words.contains(form)) {
          return true;
        }
      }
      return false;
    }
    // a capitalized word also stands for the lower-case word at the start of a sentence
    return word.equals(capitalize(lower)) && words.contains(lower);
  }

  /**
   * The words of the lexicon.
   */
  public Collection<String> getWords() {
    return words;
  }

  static String capitalize(String word) {
    return word.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
  }
}
