package com.dallator.edf.format;

/**
 * A FormatIterator produces the next Format from a given seed Format.
 */
public interface FormatIterator
{
  public Format next(Format seed);

  public final static BreakFormatIterator BREAK_ITERATOR = new BreakFormatIterator();

  /**
   * Returns the empty Format of a valid seed, otherwise null.
   */
  final class BreakFormatIterator
      implements FormatIterator
  {
    /**
     * A null or invalid seed ends the iteration with null.
     */
    public Format next(Format seed)
    {
      if ( (seed != null) && seed.isValid())
      {
        return seed.getEmptyFormat();
      }

      return null;
    }
  }
}
