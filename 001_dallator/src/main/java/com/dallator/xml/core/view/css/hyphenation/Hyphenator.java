package com.dallator.xml.core.view.css.hyphenation;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.view.LayoutState;
import com.dallator.xml.core.view.css.BoxFormatter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * A class that connects a pluggable hyphenation engine
 * to the CSS engine.
 * An instance of this class is linked to a single {@link com.dallator.xml.core.view.css.ViewRoot}.
 * @noextend This class is not intended to be extended by clients.
 */
public class Hyphenator {

  private static final boolean HYPHENATION_ENABLED = true;

  /**
   * Hyphenation is disabled.
   */
  public static final short HYPHENATE_MODE_NONE = 0,

      /** Hyphenation needs to be enabled explicitly by setting the <code>hyphenate</code> or the
       * enabling alias properties, for example on the BODY or HTML element.
       */
      HYPHENATE_MODE_CSS = 1,

      /** Hyphenation can be enabled implicitly, that is: having a non-empty <code>hyphenate-character</code> property
       * is sufficient to enable hyphenation. This is the "emulation" mode of old browser versions. This mode
       * is usually set by {@link #setHyphenateMode(int)}.
       */
      HYPHENATE_MODE_ALL = 2;

  /**
   * Default inheritence: hyphenation must be enabled explicitly through the <code>hyphenate</code>
   * (or ... alias porperties) and not by specifying <code>hyphenate-character</code>.
   * @see com.dallator.xml.core.view.css.boxData.TextData#isHyphenationPermitted()
   */
  public static final short HYPHENATE_MODE_DEFAULT = HYPHENATE_MODE_CSS;

  /**
   * If <code>hyphenate-before</code> or <code>hyphenate-after</code> is not set,
   * then 2 characters are the default of both.
   */
  public static final int HYPHENATE_BEFORE_AFTER_DEFAULT = 2;

  /**
   * The <code>hyphenate-before</code> value of the default style.
   */
  public static final int DEFAULT_HYPHENATE_BEFORE = readHyphenateProperty(ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE, "hyphenate-before");

  /**
   * The <code>hyphenate-after</code> value of the default style.
   */
  public static final int DEFAULT_HYPHENATE_AFTER = readHyphenateProperty(ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE, "hyphenate-after");

  /**
   * The string of the soft-hyphen symbol.
   */
  public static final String LINEHYPHEN_SYMBOL_STR = "\u00ad";

  /**
   * The language to consider for hyphenation if the language is unknown.
   * See the default <code>lang</code> property for elements.
   */
  public static final String DEFAULT_LANGUAGE = "en";

  private HyphenationEngine engine = null;
  private boolean initialized = false;
  private boolean active = false;

  private int hyphenateMode = HYPHENATE_MODE_DEFAULT;

  private ViewRoot viewRoot;

  /**
   * Creates the hyphenator.
   * @param viewRoot The owning view root.
   */
  public Hyphenator(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * Instructs the hyphenator to use hyphenation information provided via CSS.
   * Releases any hyphenation information if was enabled before.
   */
  public void init() {
    if (initialized) {
      release();
    }
    initialized = true;
    active = isActive();
  }

  /**
   * Disables hyphenation information provided via CSS.
   */
  public void release() {
    initialized = false;
    active = isActive();
  }

  /**
   * Returns null when the element has no language or the engine yields nothing. Engine failures
   * are logged and swallowed, so layout continues unhyphenated.
   */
  private HyphenationEngine.HyphenationBreak hyphenateWord(BoxView box, String token) {
    org.w3c.dom.Node node = box.getElementNode();
    String language = null;
    if (node != null) {
      // Assumes the box's node is always an Element; any other node type fails this cast.
      Element element = (Element)node;
      language = viewRoot.getCSSStyledDocument().getLanguage(element);
    }
    if (language != null && language.length() > 0) {
      HyphenationEngine.HyphenationBreak hyphenation = null;
      try {
        hyphenation = engine.hyphenate(language, box.getTextData().getHyphenateResource(), token);
      } catch (Throwable ex) {
        viewRoot.logException(ex);
      }
      return hyphenation;
    }
    return null;
  }

  /**
   * Determines the text that contains the first line-break and is hyphen-enabled.
   * @param box The box which contains the text to substring.
   * @param token The text to test.
   * Leading and trailing non-letter characters are handled outside the hyphenated area.
   * @return The hyphenated part of the word if possible, otherwise the original word.
   */
  public final String determineFirstHyphenationPrefix(BoxView box, String token) {
    String hyphenateCharacter = box.getTextData().getHyphenateCharacter();
    if (hyphenateCharacter == null) {
      return token;
    }
    // Only the letter core of the token is hyphenated. For "(word)," the bounds become 1..5, and
    // the leading "(" is copied back into the result.
    int fromIndex = 0;
    int tLength = token.length();
    // Remove leading and trailing non-word characters
    String tokenToTest = token;
    while (fromIndex < tLength && !Character.isLetter(token.charAt(fromIndex))) {
      ++fromIndex;
    }
    int toIndex = tLength;
    while (toIndex > fromIndex && !Character.isLetter(token.charAt(toIndex - 1))) {
      --toIndex;
    }
    int hyphenateBefore = box.getTextData().getHyphenateBefore();
    int hyphenateAfter = box.getTextData().getHyphenateAfter();
    // 173 is the soft-hyphen code point (see LINEHYPHEN_SYMBOL_STR). A token that already carries
    // a soft hyphen is left untouched, as is one whose letter core is shorter than before+after.
    if (toIndex <= fromIndex || toIndex - fromIndex < hyphenateBefore + hyphenateAfter
        || token.indexOf(173) >= 0)
    {
      return token;
    }
    if (fromIndex > 0 || toIndex < token.length()) {
      tokenToTest = token.substring(fromIndex, toIndex);
    }
    assert isHyphenAddable(box, tokenToTest);
    if (HYPHENATION_ENABLED) {
      try {
        HyphenationEngine.HyphenationBreak hyphenation = hyphenateWord(box, tokenToTest);
        if (hyphenation != null) {
          int count = hyphenation.length();
          if (count > 0) {
            int lowerLimitForPreHyphenLength = hyphenateBefore;
            // Hyphenation points are offsets into the trimmed core. For a 10-letter core with
            // before=2 and after=3, only points 2..7 are allowed.
            int upperLimitForPreHyphenLength = tokenToTest.length() - hyphenateAfter;
            for (int i = 0; i < count; ++i) {
              int hyphenationPoint = hyphenation.getHyphenationPoint(i);
              // Points are assumed to ascend, so once one passes the upper limit no later point
              // can qualify and the whole token is returned.
              if (hyphenationPoint > upperLimitForPreHyphenLength) {
                return token;
              } else if (hyphenationPoint >= lowerLimitForPreHyphenLength)
              {
                StringBuffer result = new StringBuffer();
                if (fromIndex > 0) {
                  result.append(token.substring(0, fromIndex));
                }
                // Trailing non-letters are dropped: the result is the leading non-letters, the
                // pre-hyphen text, then the hyphenate character.
                result.append(hyphenation.getPreHyphenText(i));
                result.append(box.getTextData().getHyphenateCharacter());
                return result.toString();
              }
            }
          }
        }
      } catch (Throwable ex) {
        viewRoot.logException(ex);
      }
    }
    return token;
  }


  /**
   * Determines the hyphenation text position in the token, given the
   * width already taken in the line and the maximum width which
   * the hyphenated token is allowed to take.
   * The hyphenation position must as well respect the hyphenateBefore and hyphenateAfter constraints.
   * Searching from the last hyphenation position backwards, the token is checked whether it can
   * be cut in that position given that the maximum width can be respected.
   * If no position fits, the offset 0 is returned.
   * @param box The leaf box to hyphenate.
   * @param token The text token; leading and trailing non-letter characters are not hyphenated.
   * @param tokenLeftW The width already taken in the line before the token
   * @param base The maximum width the line may take
   * @return The offset in the token after which the hyphen is placed. 0 means: the hyphenation is impossible.
   * @see #determineFirstHyphenationPrefix(BoxView, String)
   */
  public final int determineHyphenationOffset(BoxView box, String token, double tokenLeftW, int base) {
    // Unlike the prefix variant, this returns 0, not the token, for every case where no break is
    // possible.
    int fromIndex = 0;
    int tLength = token.length();
    int toIndex = tLength;
    // Remove leading and trailing non-word characters
    String tokenToTest = token;
    while (fromIndex < toIndex && !Character.isLetter(token.charAt(fromIndex))) {
      ++fromIndex;
    }
    while (toIndex > fromIndex && !Character.isLetter(token.charAt(toIndex - 1))) {
      --toIndex;
    }
    int hyphenateBefore = box.getTextData().getHyphenateBefore();
    int hyphenateAfter = box.getTextData().getHyphenateAfter();
    if (toIndex <= fromIndex || toIndex - fromIndex < hyphenateBefore + hyphenateAfter
        || token.indexOf(173) >= 0)
    {
      return 0;
    }
    if (fromIndex > 0 || toIndex < token.length()) {
      tokenToTest = token.substring(fromIndex, toIndex);
    }
    assert isHyphenAddable(box, tokenToTest);
    try {
      HyphenationEngine.HyphenationBreak hyphenation = hyphenateWord(box, tokenToTest);
      if (hyphenation != null) {
        int count = hyphenation.length();
        if (count > 0) {
          int lowerLimitForPreHyphenLength = hyphenateBefore;
          int upperLimitForPreHyphenLength = tokenToTest.length() - hyphenateAfter;
          double hyphenCharWidthX = -1.0f;
          int prefixLength = base;
          String hyphenateCharacter = box.getTextData().getHyphenateCharacter();
          // Walks the points from last to first so that the longest prefix that still fits the
          // line is chosen.
          for (int i = count - 1; i >= 0; --i) {
            int hyphenationPoint = hyphenation.getHyphenationPoint(i);
            // With ascending points, once a point falls below hyphenate-before no earlier point
            // can satisfy it, so the search stops.
            if (hyphenationPoint < lowerLimitForPreHyphenLength) {
              // no hyphenation is possible
              return 0;
            } else if (hyphenationPoint > upperLimitForPreHyphenLength) {
              // skip hyphenation point which is located on the right side
              // of hyphenationAfter
              continue;
            } else if (hyphenCharWidthX < 0.0f)
            {
              hyphenCharWidthX =  box.getFontData().getStringWidthDouble(hyphenateCharacter);
              // the leading non-letter characters take up space as well
              if (fromIndex > 0) {
                hyphenCharWidthX += box.getFontData().getStringWidthDouble(token.substring(0, fromIndex));
              }
            }
            String residualText = hyphenation.getPreHyphenText(i);
            double residualWidth = box.getFontData().getStringWidthDouble(residualText);
            // The total is rounded before it is compared with the integer base. For example, 40.3
            // + 25.4 + 4.2 = 69.9 rounds to 70 and still fits a base of 70.
            double fullWidth = Math.round(tokenLeftW + residualWidth + hyphenCharWidthX);
            if (fullWidth <= prefixLength) {
              // The offset is counted in the untrimmed token, so the leading non-letter characters
              // are added back in.
              return fromIndex + residualText.length();
            }
          }
        }
      }
    } catch (Throwable ex) {
      viewRoot.logException(ex);
    }
    return 0;
  }

  /**
   * Checks whether CSS-properties allow that this token can be
   * hyphenated. If the {@link #hyphenateMode} is 'none', then no
   * CSS-provided information is considered and this method returns <code>false</code>
   * in any case. Also this method returns <code>false</code> if a {@link #release()}() happened
   * before.
   * Only if the <code>hyphenate</code> command or any of its aliases has
   * a value which is not "none", it is possible that the hyphen-character is thrown in as
   * a post-fix of the token and that therefore, the token can be hyphenated.
   * @param hyphenate hyphenate command from the line box.
   * @return Whether one of the CSS-supplied properties still allows hyphenation.
   */
  public final boolean isHyphenationPermittedByCSS(short hyphenate) {
    if (active) {
    	// in the default mode, the hyphenate command decides
    	switch (hyphenateMode) {
    	    case HYPHENATE_MODE_NONE: return false;
    	    case HYPHENATE_MODE_ALL: return true;
    	    // The value 2 of the hyphenate command is the only one that enables hyphenation in CSS
    	    // mode; every other value disables it.
    	    default: return hyphenate == 2;
        }
    }
    return false;
  }

  /**
   * Checks whether under the given hyphenate-command and condition of the token,
   * the token can be hyphenated by the engine.
   * If this method returns <code>true</code>, a hyphenation might be, but may not be possible.
   * This method returns <code>true</code> regardless of whether the given token
   * can really be hyphenated.
   *
   * @param box The box to test
   * @param token the single word content which is supposed for hyphenation.
   * @return Whether the term can, in general, be hyphenated by the engine
   */
  public final boolean isHyphenAddable(BoxView box, String token) {
    BoxFormatter data = box.getTextData();
    // Checks the length of the token as passed in. The callers pass the trimmed letter core.
    return active && data.isHyphenationPermitted()
        && token.length() >= ( data.getHyphenateBefore()
                          + data.getHyphenateAfter());
  }

  /**
   * Retrieves the hyphenation engine.
   * @return The specific hyphenation engine.
   */
  public final HyphenationEngine getHyphenationEngine() {
    return engine;
  }

  /**
   * Sets the specific hyphenation engine.
   * @param engine The custom hyphenation engine.
   */
  public final void setHyphenationEngine(HyphenationEngine engine) {
    if (this.engine != engine) {
      this.engine = engine;
      refreshState();
    }
  }

  /**
   * Sets the hyphenation engine; see setHyphenationEngine.
   */
  public final void setEngine(HyphenationEngine engine) {
    setHyphenationEngine(engine);
  }

  /**
   * Sets the hyphenation mode; see setHyphenateMode.
   */
  public void setMode(int mode) {
    setHyphenateMode(mode);
  }

  /**
   * Retrieve the hyphenation mode.
   * @return The currently set hyphenation mode or the default ({@link #HYPHENATE_MODE_DEFAULT}) if
   * not set explicitly.
   * @see #setHyphenateMode(int)
   */
  public int getHyphenateMode() {
    return hyphenateMode;
  }

  /**
   * Set the hyphenation mode.
   * @param newHyphenateMode The desired hyphenation mode.
   * @see #getHyphenateMode()
   */
  public void setHyphenateMode(int newHyphenateMode) {
    // Values out of range fall back to the default mode instead of being rejected.
    if (newHyphenateMode < HYPHENATE_MODE_NONE || newHyphenateMode > HYPHENATE_MODE_ALL)
      newHyphenateMode = HYPHENATE_MODE_DEFAULT;
    if (hyphenateMode != newHyphenateMode) {
      hyphenateMode = newHyphenateMode;
      refreshState();
    }
  }



  /**
   * Computes the value for one of the properties
   * <code>hyphenate-before</code> or <code>hyphenate-after</code>.
   * @param style The style to read.
   * @param before Whether the <code>before</code> property is computed, or otherwise
   * <code>hyphenate-after</code>.
   * @return If the style does not have any valid value for one of the properties
   * then one of the defaults are applied. Always a non-negative number, in any case,
   * also if the computed style provides a negative number.
   */
  public static int computeBeforeAfterValue(ComputedCSSStyleDeclaration style, boolean before)
  {
    if (before) {
      return resolveHyphenateValue(style, "hyphenate-before", DEFAULT_HYPHENATE_BEFORE);
    } else {
      return resolveHyphenateValue(style, "hyphenate-after", DEFAULT_HYPHENATE_AFTER);
    }
  }

  /**
   * Resolve the hyphenate-value upon a specific default if the hyphenate-before or hyphenate-after
   * command is not set.
   * @param style The style to extract the declared hyphenate-before or hyphenate-after property.
   * @param propName Either hyphenate-before or hyphenate-after
   * @param defValue The default to fall back to.
   * @return The integer value or probably the default, or HYPHENATE_BEFORE_AFTER_DEFAULT.
   */
  private final static int resolveHyphenateValue(
      ComputedCSSStyleDeclaration style,
      String propName,
      int defValue )
  {
    try {
      int finalValue = readHyphenateProperty(style, propName);
      if (finalValue >= 0) return finalValue;
    } catch (DOMException ex) {}
    // A negative default, which happens when the default style has no number for the property,
    // falls back to 2.
    return defValue >= 0 ? defValue : HYPHENATE_BEFORE_AFTER_DEFAULT;
  }

  /**
   * Read a hyphenate property from a computed style
   * @param style The computed style to read.
   * @param propName Either hyphenate-before or hyphenate-after
   * @return The integer defined by the style declaration, if this is a valid
   * number. Otherwise a negative number is returned.
   */
  private final static int readHyphenateProperty(ComputedCSSStyleDeclaration style,
      String propName)
  {
    CSSValueImpl value = style.getPropertyDeclarationSimple(propName).getValue();
    if (value.getPrimitiveType() == org.w3c.dom.css.CSSPrimitiveValue.CSS_NUMBER) {
      // Fractional CSS numbers are rounded, so 2.5 becomes 3.
      return Math.round(value.getFloatValue(org.w3c.dom.css.CSSPrimitiveValue.CSS_NUMBER));
    }
    return -1;
  }

  /**
   * Computes the active state whether hyphenator is actually activated.
   * @return Whether hyphenator can be activated for runtime.
   */
  private final boolean isActive() {
    // The NONE mode and a missing engine both keep the hyphenator inactive even after init().
    return HYPHENATION_ENABLED && initialized && (hyphenateMode >= HYPHENATE_MODE_CSS)
        && engine != null;
  }

  /**
   * Refresh the state of the root document given the hyphenation settings.
   */
  private final void refreshState() {
    boolean nowActive = isActive();
    // A relayout is forced only if hyphenation was or now is active; toggling while it stays
    // inactive changes no output.
    if (nowActive || active) {
      viewRoot.invalidate(LayoutState.NEED_STYLE);
    }
    active = nowActive;
    viewRoot.validate();
  }


  /**
   * Checks if a loadable property is declared in a style declaration and
   * returns the loadable property if this is the case, otherwise <code>null</code>.
   * A destination property is everything which directly or indirectly leads to an external
   * resource. This includes <code>attr(...)</code>.
   * @param name The name of the property to test.
   * @param style The style to test for a destination property.
   * @return Either the destination value or <code>null</code> if
   * any property of that name does not exist or does not have a valid
   * destination property.
   */
  static final CSSValueImpl getLoadableProperty(String name,
      CSSStyleDeclarationImpl style) {
    CSSValueImpl result = style.getPropertyDeclarationSimple(name).getValue();
    if (result.isLoadableDestination()) {
      return result;
    } else {
      return null;
    }
  }

}
