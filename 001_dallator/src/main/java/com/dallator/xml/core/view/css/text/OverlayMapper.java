package com.dallator.xml.core.view.css.text;

/**
 * The {@link OverlayMapper} is used by the {@link TextDecorator} to map unvisible chracters, like
 * explicit and optional hyphens, to type-area characters that get overlaid onto these other
 * characters.
 *
 */
public interface OverlayMapper {

  /**
   * The default overlay mapper which only converts non-breaking hyphens.
   *
   */
  public final static OverlayMapper DEFAULT_MAPPER = new DefaultMapper();

  /**
   * The highlight overlay mapper which converts white spaces and every screw-linebreaker.
   *
   */
  public final static OverlayMapper HIGHLIGHT_MAPPER = new HighlightMapper();

  /**
   * Returns the string of the given character which will be overlaid to the character. Returns
   * <code>null</code> if no character overlay are required.
   *
   * @param character
   *          the character
   * @return the overlay string which may be <code>null</code>
   */
  public String getOverlayText(char character);

  /**
   * The default overlay mapper which only converts non-breaking hyphens.
   *
   */
  final static class DefaultMapper implements OverlayMapper {

    /**
     * Every character except the non-breaking hyphen returns null, so only that character receives
     * an overlay.
     */
    public String getOverlayText(char character) {
      switch (character) {
        case '\u2011': // non-break hyphen
          return "\u00ad"; // soft hyphen
        default:
          return null;

      }
    }

  }

  /**
   * The highlight overlay mapper which converts white spaces and every screw-linebreaker.
   *
   */
  final static class HighlightMapper implements OverlayMapper {

    /**
     * The four no-break space variants share one marker, so they look alike when highlighted, and
     * an ordinary space gets its own. All other characters return null.
     */
    public String getOverlayText(char character) {
      switch (character) {
        case '\u00a0': // no-break space
        case '\u202f': // narrow no-break space
        case '\u2007': // figure space
        case '\u180e': // mongolian vowel separator
          return "\u00ba"; // masculine ordinal indicator
        case ' ':
          return "\u00b7"; // middle dot
        case '\u00ad': // soft hyphen
          return "\u00ac"; // not sign
        case '\u2011': // non-break hyphen
          return "\u2013"; // en dash
        default:
          return null;

      }
    }

  }

}
