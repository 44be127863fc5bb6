/*
 * Stand-in for the thesaurus file type of the thesaurus library that the program was built
 * against (its classes carry the renamed names com.b.c.*; the names the program uses are kept).
 *
 * A thesaurus file is in the plain text form of the MyThes thesauri (as Debian's mythes-en-us
 * package serves them): a first line naming the character encoding, then for each head word a
 * line "word|n" followed by n meaning lines "(part of speech)|term|term ...", where a term may be
 * marked "(antonym)", "(similar term)", "(related term)" or "(generic term)".
 */
package com.b.c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class k {

  /**
   * The meaning lines of each head word, by the head word in lower case.
   */
  private final Map<String, String[]> entries = new HashMap<String, String[]>();

  /**
   * The head words as written in the file, by the head word in lower case.
   */
  private final Map<String, String> headWords = new HashMap<String, String>();

  protected k() {
  }

  /**
   * Reads the entries of a thesaurus file.
   */
  protected void read(InputStream in) throws IOException {
    byte[] data = in.readAllBytes();
    in.close();
    int firstLineEnd = 0;
    while (firstLineEnd < data.length && data[firstLineEnd] != '\n') {
      firstLineEnd++;
    }
    Charset charset = StandardCharsets.UTF_8;
    try {
      charset = Charset.forName(new String(data, 0, firstLineEnd, StandardCharsets.US_ASCII).trim());
    } catch (RuntimeException e) {
      // no encoding line: UTF-8
      firstLineEnd = -1;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new java.io.ByteArrayInputStream(data, firstLineEnd + 1, data.length - firstLineEnd - 1), charset));
    String line;
    while ((line = reader.readLine()) != null) {
      int bar = line.lastIndexOf('|');
      if (bar <= 0 || line.startsWith("(")) {
        continue;
      }
      String word = line.substring(0, bar);
      int count;
      try {
        count = Integer.parseInt(line.substring(bar + 1).trim());
      } catch (NumberFormatException e) {
        continue;
      }
      String[] meanings = new String[count];
      for (int i = 0; i < count && (meanings[i] = reader.readLine()) != null; i++) {
      }
      add(word, meanings);
    }
  }

  /**
   * Adds the meanings of a head word.
   */
  protected void add(String word, String[] meanings) {
    String key = word.toLowerCase(Locale.ROOT);
    String[] known = entries.get(key);
    if (known != null) {
      String[] merged = new String[known.length + meanings.length];
      System.arraycopy(known, 0, merged, 0, known.length);
      System.arraycopy(meanings, 0, merged, known.length, meanings.length);
      meanings = merged;
    }
    entries.put(key, meanings);
    if (!headWords.containsKey(key)) {
      headWords.put(key, word);
    }
  }

  /**
   * Returns the head word of the file written as in the file, or null.
   */
  String findHeadWord(String word) {
    return headWords.get(word.toLowerCase(Locale.ROOT));
  }

  /**
   * Adds the synonyms of the head word to the list, or, with antonyms true, its antonyms.
   */
  void collectTerms(String headWord, boolean antonyms, List<String> result) {
    String[] meanings = entries.get(headWord.toLowerCase(Locale.ROOT));
    if (meanings == null) {
      return;
    }
    for (int i = 0; i < meanings.length; i++) {
      if (meanings[i] == null) {
        continue;
      }
      String[] terms = meanings[i].split("\\|");
      // terms[0] is the part of speech
      for (int j = 1; j < terms.length; j++) {
        String term = terms[j].trim();
        boolean antonym = term.endsWith("(antonym)");
        if (antonym == antonyms) {
          int mark = term.indexOf(" (");
          String plain = mark > 0 ? term.substring(0, mark) : term;
          if (!plain.equalsIgnoreCase(headWord) && !result.contains(plain)) {
            result.add(plain);
          }
        }
      }
    }
  }

  static List<String> newList() {
    return new ArrayList<String>();
  }
}
