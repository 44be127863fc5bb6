/*
 * Stand-in for the word comparator type of the spell checking library behind com.b.d (renamed
 * names kept): rates how far a dictionary word is from a misspelled word when suggestions are
 * sought.
 */
package com.b.d;

public interface k {

  /**
   * Returns the distance of the candidate from the word (0 for the same word), or a value above
   * the limit when the candidate is further away than the limit.
   */
  int distance(String word, String candidate, int limit);
}
