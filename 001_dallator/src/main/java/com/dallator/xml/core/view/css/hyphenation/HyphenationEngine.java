package com.dallator.xml.core.view.css.hyphenation;

import org.w3c.dom.css.CSSValue;

/**
 * An interface that allows to plug in a hyphenation engine
 * to the CSS engine.
 * An instance of this class is plugged into a single {@link com.dallator.xml.core.view.css.ViewRoot}.
 * @noextend This interface is not intended to be extended by clients.
 * @noimplement This interface is not intended to be implemented by clients.
 */
public interface HyphenationEngine {

  /**
   * Hyphenates a word.
   * The hyphenation takes into account also hyphenation resources provided for
   * a specific text element in XML or HTML. These resources are given as the value
   * of the <code>hyphenate-resource</code> property.
   * All resources are already loaded and merged to this hyphenation resource. The hyphenation
   * resource can be used for this particular word alone.
   * @param languageAndCountry The language (and optionally country) string, for example <code>"en_US"</code>.
   * @param resource The resource descriptor, providing the location of the hyphenation patterns.
   * See {@link TextData#getHyphenateResource()} for further details.
   * @param word The text-values of the word to hyphenate
   * @return The Hyphenation result, or <code>null</code> if no hyphenation
   * can be found. This hyphenation contains all permitted hyphenation positions.
   */
  HyphenationBreak hyphenate(String languageAndCountry, CSSValue resource, String word);

  /**
   * The result of hyphenating a single word, holding all permitted
   * hyphenation positions.
   * @noextend This interface is not intended to be extended by clients.
   * @noimplement This interface is not intended to be implemented by clients.
   */
  public static interface HyphenationBreak {

     /**
      * Retrieve the number of hyphenation points of the word.
      * @return the number of hyphenation points.
      */
     public int length();

    /**
      * Retrieve the index-th hyphenation point.
      * @param index The index of the hyphenation point (must be 0 &lt;= index &lt; count).
      * @return The index position of the hyphenation point. The returned value is the
      * the 0-based position in hyphenated word. This means that the value 3 the position
      * before the 4th character is hyphenated. The return value is -1 when the specified index
      * is out of range.
      */
    public int getHyphenationPoint(int index);

    /**
     * Retrieve the pre-break text of the line. Note that no hyphenation-sign (typically '-')
     * is contained.
     * @param index The index of the hyphenation point.
     * @return The text before the hyphenation, or <code>null</code> if the specified index
     * is out of range.
     */
    public String getPreHyphenText(int index);

    /**
     * Retrieve the post-break text of the line.
     * @param index The index of the hyphenation point.
     * @return The text after the hyphenation, or <code>null</code> if the specified index
     * is out of range.
     */
    public String getPostHyphenText(int index);

 }

}
