package com.dallator.edf.format;

import java.util.ArrayList;

/**
 * Transferable holding inline, block and list formats. It is used for internal
 * transfer of formatting and uses no external transferable capability.
 */
final class FormatTransferable {

  /** A list of inline formats. */
  private ArrayList<Format> inlineFormats;

  /** A list of block formats. */
  private ArrayList<Format> blockFormats;

  /** A list of list formats. */
  private ArrayList<Format> listFormats;

  /**
   * Create a new transferable object. Must be filled with add* methods.
   */
  public FormatTransferable() {
    super();
  }

  /**
   * Returns {@code true}, if at least one of the containers is filled with any
   * format.
   *
   * @return {@code true} if anything is stored in the format transferable,
   *         otherwise {@code false}.
   */
  public boolean hasContent() {
    // The lists are created lazily on the first non-null add, so a non-null list always holds at
    // least one format.
    return (this.inlineFormats != null) || (this.blockFormats != null) || (this.listFormats != null);
  }

  /**
   * Adds an inline format to the inline format container.
   *
   * @param newInlineFormat
   *          An inline format to be added.
   */
  public void addInlineFormat(Format newInlineFormat) {
    // Null formats are dropped, so an empty transferable never holds a list with null entries.
    if (newInlineFormat != null) {
      if (this.inlineFormats == null) {
        this.inlineFormats = new ArrayList<Format>();
      }
      this.inlineFormats.add(newInlineFormat);
    }
  }

  /**
   * Returns the count of inline format objects stored in this transferable.
   *
   * @return Count of inline formats.
   */
  public int getInlineFormatCount() {
    return (this.inlineFormats != null) ? this.inlineFormats.size() : 0;
  }

  /**
   * Returns the inline format at given index position.
   *
   * @param index
   *          Index position of the inline format to be retrieved. Should be
   *          within the range checked via {@link #getInlineFormatCount()}.
   *
   * @return An inline format at given position index.
   */
  public Format getInlineFormat(int index) {
    // Returns null when nothing was added; otherwise an out-of-range index throws from ArrayList.
    return (this.inlineFormats != null) ? this.inlineFormats.get(index) : null;
  }

  /**
   * Adds a block format to the list of block formats.
   *
   * @param newBlockFormat
   *          The block format to be stored.
   */
  public void addBlockFormat(Format newBlockFormat) {
    if (newBlockFormat != null) {
      if (this.blockFormats == null) {
        this.blockFormats = new ArrayList<Format>();
      }
      this.blockFormats.add(newBlockFormat);
    }
  }

  /**
   * Returns the count of block format objects stored in this transferable.
   *
   * @return Count of block formats.
   */
  public int getBlockFormatCount() {
    return (this.blockFormats != null) ? this.blockFormats.size() : 0;
  }

  /**
   * Returns the block format at given index position.
   *
   * @param index
   *          Index position of the block format to be retrieved. Should be
   *          within the range checked via {@link #getBlockFormatCount()}.
   *
   * @return A block format at given position index.
   */
  public Format getBlockFormat(int index) {
    // Returns null when nothing was added; otherwise an out-of-range index throws from ArrayList.
    return (this.blockFormats != null) ? this.blockFormats.get(index) : null;
  }

  /**
   * Adds a list format to the list of list formats.
   *
   * @param newListFormat
   *          The list format to be stored.
   */
  public void addListFormat(Format newListFormat) {
    if (newListFormat != null) {
      if (this.listFormats == null) {
        this.listFormats = new ArrayList<Format>();
      }
      this.listFormats.add(newListFormat);
    }
  }

  /**
   * Returns the count of list format objects stored in this transferable.
   *
   * @return Count of list formats.
   */
  public int getListFormatCount() {
    return (this.listFormats != null) ? this.listFormats.size() : 0;
  }

  /**
   * Returns the list format at given index position.
   *
   * @param index
   *          Index position of the list format to be retrieved. Should be
   *          within the range checked via {@link #getListFormatCount()}.
   *
   * @return A list format at given position index.
   */
  public Format getListFormat(int index) {
    // Returns null when nothing was added; otherwise an out-of-range index throws from ArrayList.
    return (this.listFormats != null) ? this.listFormats.get(index) : null;
  }

}
