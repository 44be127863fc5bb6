/*
 * Maps keyword strings to byte token values in a chained hash table that is queried directly with
 * a region of a Segment, so no String is built per lookup. put prepends an entry to its bucket.
 * lookup walks the chain, comparing length first and then the characters, with case folding when
 * ignoreCase is set.
 */
package com.dallator.edf.sourceview;

import javax.swing.text.Segment;

/**
 * Provides a fast map based on a {@link javax.swing.text.Segment}.
 */
public class SegmentByteMap {

  protected int tableSize;
  private SegmentMapEntry[] kws;
  private boolean ignoreCase;

  /**
   * Creates a new SegmentByteMap.
   */
  public SegmentByteMap(boolean ignoreCase) {
    this(ignoreCase, 52);
    this.ignoreCase = ignoreCase;
  }

  /**
   * Creates a new SegmentByteMap.
   * @param ignoreCase true if case insensitive
   * @param tableSize size of hash table
   */
  public SegmentByteMap(boolean ignoreCase, int tableSize) {
    this.tableSize = tableSize;
    this.ignoreCase = ignoreCase;
    kws = new SegmentMapEntry[tableSize];
  }

  /**
   * Looks up a key based on a given {@link Segment}.
   * @param segment Segment containing the key
   * @param offset offset to the key in the specified segment
   * @param length length of the key in the specified segment
   * @return the token value
   */
  public byte lookup(Segment segment, int offset, int length) {
    // An empty region returns 0 before hashing, since hashing reads the first and last characters.
    // 0 also means not found, so a stored value of 0 cannot be told apart from a miss.
    if (length == 0) {
      return 0;
    }
    SegmentMapEntry key = kws[hashSegment(segment, offset, length)];
    while (key != null) {
      if (length != key.chars.length) {
        key = key.next;
        continue;
      }
      if (SyntaxUtilities.regionMatches( ignoreCase, segment, offset, key.chars)) {
        return key.value;
      }
      key = key.next;
    }
    return 0;
  }

  /**
   * Adds a key and its token value.
   * @param key the key
   * @param tokenvalue token value
   */
  public void put( String key, byte tokenvalue ) {
    int hashvalue = hashKey(key);
    // New entries go to the head of the chain, so putting the same key twice makes the newer value
    // win in lookup while the older entry stays behind it.
    kws[hashvalue] = new SegmentMapEntry(
        key.toCharArray(),
        tokenvalue,
        kws[hashvalue]);
  }

  /**
   * Gets the ignoreCase.
   * @return Returns the ignoreCase.
   */
  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  /**
   * Sets the ignoreCase.
   * @param ignoreCase The ignoreCase to set.
   */
  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  /*
   * Hash string.
   */
  protected int hashKey( String key ) {
    // The hash uses only the uppercased first and last characters, so case variants land in the
    // same bucket, which ignoreCase lookups need. For "if" with 52 slots: ('I' 73 + 'F' 70) % 52 =
    // 39.
    return ( Character.toUpperCase( key.charAt(0) ) +
        Character.toUpperCase( key.charAt(key.length()-1) )) %
        tableSize;
  }

  /*
   * Hash segment.
   */
  protected int hashSegment( Segment segment, int offset, int length ) {
    return ( Character.toUpperCase( segment.array[offset] ) +
        Character.toUpperCase( segment.array[offset+length-1] )) %
        tableSize;
  }

  /*
   * Segment map entry.
   */
  class SegmentMapEntry {

    public char[] chars;
    public byte value;
    public SegmentMapEntry next;

    /**
     * Creates a new SegmentMapEntry.
     */
    public SegmentMapEntry(char[] chars, byte value, SegmentMapEntry next) {
      this.chars = chars;
      this.value = value;
      this.next = next;
    }

  }
}
