/*
 * Stand-in for the spelling session of the spell checking library behind com.b.d (renamed names
 * kept): checks words against word lists and suggests the closest words of the lists.
 *
 * The properties describe the dictionary: "MainLexicon" names the word list (a plain list, one
 * word per line, such as Debian's /usr/share/dict/words) and "UserLexicon" optionally a user
 * dictionary file. A name is taken as a URL when it has a scheme, as an absolute path, or else
 * relative to the folder given for it.
 */
package com.b.d;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class ab {

  /**
   * Result of a check: the word is in a word list.
   */
  public static final int OK = 0;

  /**
   * Result of a check: the word is in no word list.
   */
  public static final int MISSPELLED = 1;

  /**
   * Suggestions are at most this many edits away from the word.
   */
  private static final int MAX_DISTANCE = 3;

  private v[] lexicons;
  private bb[] userLexicons;
  private final v temporaryLexicon = new v();

  /**
   * @param properties the dictionary description, or null for none
   * @param mainLexicons word lists to check against besides those the properties name, or null
   * @param userLexicons user dictionaries besides the one the properties name, or null
   * @param lexiconPath the folder of the word lists named in the properties
   * @param userLexiconPath the folder of the user dictionary named in the properties
   */
  public ab(Properties properties, v[] mainLexicons, bb[] userLexicons, String lexiconPath, String userLexiconPath) {
    List<v> all = new ArrayList<v>();
    List<bb> users = new ArrayList<bb>();
    if (mainLexicons != null) {
      all.addAll(Arrays.asList(mainLexicons));
    }
    if (userLexicons != null) {
      users.addAll(Arrays.asList(userLexicons));
    }
    if (properties != null) {
      String main = properties.getProperty("MainLexicon");
      if (main != null) {
        all.add(openList(main, lexiconPath));
      }
      String user = properties.getProperty("UserLexicon");
      if (user != null) {
        try {
          users.add(new bb(resolveFile(user, userLexiconPath)));
        } catch (IOException e) {
          throw new IllegalArgumentException("Cannot read the user dictionary " + user, e);
        }
      }
    }
    all.addAll(users);
    this.lexicons = all.toArray(new v[all.size()]);
    this.userLexicons = users.isEmpty() ? null : users.toArray(new bb[users.size()]);
  }

  private static v openList(String name, String folder) {
    v list = new v();
    try {
      InputStream in = name.indexOf(":/") > 1 ? new URL(name).openStream()
          : new java.io.FileInputStream(resolveFile(name, folder));
      list.read(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read the word list " + name, e);
    }
    return list;
  }

  private static String resolveFile(String name, String folder) {
    File file = new File(name);
    if (!file.isAbsolute() && folder != null) {
      file = new File(folder, name);
    }
    return file.getPath();
  }

  /**
   * All lexicons checked against (word lists and user dictionaries).
   */
  public v[] d() {
    return lexicons.clone();
  }

  /**
   * Sets the lexicons checked against.
   */
  public void b(v[] lexicons) {
    this.lexicons = lexicons.clone();
  }

  /**
   * The user dictionaries named in the properties, or null.
   */
  public bb[] h() {
    return userLexicons == null ? null : userLexicons.clone();
  }

  /**
   * The lexicon of words accepted for this session only (ignored words).
   */
  public v j() {
    return temporaryLexicon;
  }

  /**
   * Checks a word: {@link #OK} if a lexicon accepts it, {@link #MISSPELLED} otherwise.
   */
  public int c(String word) {
    if (temporaryLexicon.contains(word)) {
      return OK;
    }
    for (int i = 0; i < lexicons.length; i++) {
      if (lexicons[i].contains(word)) {
        return OK;
      }
    }
    return MISSPELLED;
  }

  /**
   * Puts into the suggestion set up to the given number of words of the lexicons closest to the
   * word by the comparator, closest first (words at the same distance in alphabetical order).
   * Suggestions take the capitalization of the word.
   */
  public void b(String word, int count, k comparator, u suggestions) {
    final List<Object[]> found = new ArrayList<Object[]>();
    for (int i = 0; i < lexicons.length; i++) {
      for (String candidate : lexicons[i].getWords()) {
        int distance = comparator.distance(word, candidate, MAX_DISTANCE);
        if (distance <= MAX_DISTANCE && !candidate.equals(word)) {
          found.add(new Object[] { Integer.valueOf(distance), candidate });
        }
      }
    }
    Collections.sort(found, new Comparator<Object[]>() {
      public int compare(Object[] a, Object[] b) {
        int byDistance = ((Integer) a[0]).compareTo((Integer) b[0]);
        return byDistance != 0 ? byDistance : ((String) a[1]).compareTo((String) b[1]);
      }
    });
    boolean capitalized = word.length() > 0 && Character.isUpperCase(word.charAt(0));
    for (int i = 0; i < found.size() && suggestions.d() < count; i++) {
      String candidate = (String) found.get(i)[1];
      suggestions.add(capitalized ? v.capitalize(candidate) : candidate);
    }
  }
}
