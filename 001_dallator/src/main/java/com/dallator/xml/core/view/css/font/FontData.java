package com.dallator.xml.core.view.css.font;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.FontPool;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.w3c.dom.DOMException;

/**
 * Diese Klasse übernimmt Berechnung und Caching der zur Darstellung
 * notwendigen Informationen zur Schriftart einer {@link BoxView}.
 */
public final class FontData {

	private static final float SMALL_CAPS_SCALE = 0.8f;

	private final BoxView box;
	private String fontFamily;
	private float fontSize;
	private float fontWeight;
	private short fontStyle;
	private short textDecoration;
	private float letterSpacing;
	private Font font;
	private Map<TextAttribute, Object> fontAttributes;
	private Font smallCapsFont;

	public FontData( BoxView box ) {
		this.box = box;
	}

	/**
	 * setzt alle lokalen Caches auf <code>null</code>
	 */
	public void reset() {
		font = null;
		fontAttributes = null;
		smallCapsFont = null;
	}

	/**
	 * <p>Aktualisiert alle relevanten Eigenschaften zur Darstellung
	 * einer Schrift.</p>
	 * @param box die Box, deren Stil-Eigenschaften gelesen werden
	 */
	public void updateStyleProperties( BoxView box ) {
		// Computes only once; later calls return at once until reset() clears font. Without a view
		// root nothing is computed and font stays null.
		if ( font != null || box.getViewRoot() == null ) {
			return;
		}

		// Setting CurrentFont
		updateFontFamily();
		// These updates must come before getFontAttributes, which reads the bold, italic and
		// decoration flags from the fields set here.
		updateFontSize();
		updateFontWeight();
		updateFontStyle();
		updateTextDecoration();
		updateLetterSpacing();

		FontMatcher fontMatcher = box.getViewRoot().getFontMatcher();
		// Letter spacing is passed relative to the font size, e.g. 2 px at 16 px gives 0.125.
		fontAttributes = fontMatcher.getFontAttributes( fontFamily, fontSize, getFontWeightIsBold(), getFontStyleIsItalic(), getTextDecorationHasUnderline(), getTextDecorationHasLineThrough(), letterSpacing / fontSize );
		font = (Font)fontAttributes.get( TextAttribute.FONT );

		if ( box.getCSSNumericalStringValue( "font-variant" ) == 233 ) {
			// The small-caps font uses 80 % of the size, e.g. 16 px gives 12.8 px, while letter
			// spacing stays relative to the full size.
			smallCapsFont = (Font)fontMatcher.getFontAttributes( fontFamily, fontSize * SMALL_CAPS_SCALE, getFontWeightIsBold(), getFontStyleIsItalic(), getTextDecorationHasUnderline(), getTextDecorationHasLineThrough(), letterSpacing / fontSize ).get( TextAttribute.FONT );
		}
		else {
			smallCapsFont = null;
		}
	}

	/**
	 * @return der Name der Schriftart
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	private void updateFontFamily() {
		fontFamily = readFontFamilyProperty();
	}

	private String readFontFamilyProperty() {
		return box.getPropertyValue( "font-family" );
	}

	/**
	 * @return die gewählte Fontgröße
	 */
	public float getFontSizeProperty() {
		return fontSize;
	}

	private void updateFontSize() {
		fontSize = computeFontSize();
	}

	private float computeFontSize() {
		try {
			// If the box value cannot be converted, the initial-style font-size is used instead.
			// Both paths apply the same size multiplier.
			return box.getViewRoot().getCorePixel( box.getCSSValue( "font-size" ).getFloatValue( (short)5, box.getViewRoot().getCssPixelResolution() ) ) * box.getViewRoot().getFontSizeMultiplier();
		}
		catch ( DOMException domExc ) {
			return box.getViewRoot().getCorePixel( ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw( "font-size" ).getValue().getFloatValue( (short)5, box.getViewRoot().getCssPixelResolution() ) ) * box.getViewRoot().getFontSizeMultiplier();
		}
	}

	/**
	 * @return die Schriftstärke
	 */
	public float getFontWeight() {
		return fontWeight;
	}

	/**
	 * Liefert, ob die lokal gecachte Schriftstärke fett ist
	 */
	public boolean getFontWeightIsBold() {
		return FontMatcher.isBold( fontWeight );
	}

	/**
	 * berechnet und speichert die stärke der verwendeten Schriftart
	 */
	private void updateFontWeight() {
		fontWeight = computeFontWeight();
	}

	/**
	 * berechnet die stärke der verwendeten Schriftart und liefert diese
	 * (nicht gecached).
	 * 
	 * @return die errechnete Schriftstärke
	 */
	private float computeFontWeight() {
		return FontMatcher.getFontWeight( box.getCSSValue( "font-weight" ) );
	}

	/**
	 * Liefert einen Wert für den Stil der verwendeten Schriftart
	 */
	public short getFontStyle() {
		return fontStyle;
	}

	/**
	 * Liefert true, wenn die verwendete Schriftart kursiv auszugeben ist.
	 */
	public boolean getFontStyleIsItalic() {
		return FontMatcher.isItalic( fontStyle );
	}

	private void updateFontStyle() {
		fontStyle = computeFontStyle();
	}

	private short computeFontStyle() {
		return box.getCSSValue( "font-style" ).getNumericalStringValue();
	}

	public short getTextDecoration() {
		return textDecoration;
	}

	/**
	 * @return wenn die Schriftart unterstrichen zeichnen soll
	 */
	public boolean getTextDecorationHasUnderline() {
		// The value 1 in textDecoration marks underline and the value 4 marks line-through.
		return ( textDecoration & 1 ) > 0;
	}

	/**
	 * @return wenn die Schriftart durchgestrichen zeichnen soll
	 */
	public boolean getTextDecorationHasLineThrough() {
		return ( textDecoration & 4 ) > 0;
	}

	private void updateTextDecoration() {
		textDecoration = computeTextDecoration();
	}

	private short computeTextDecoration() {
		return box.determineTextDecoration( (short)5, (short)0 );
	}

	/**
	 * @return den Abstand zwischen den Buchstaben
	 */
	public float getLetterSpacing() {
		return letterSpacing;
	}

	private void updateLetterSpacing() {
		letterSpacing = computeLetterSpacing();
	}

	private float computeLetterSpacing() {
		// Nur absolute Längen werden berücksichtigt, sonst 0.
		PropertyInterface letterSpacingDeclaration = box.getComputedStyle().getPropertyDeclarationInherited( "letter-spacing" );
		if ( letterSpacingDeclaration != null ) {
			CSSValueImpl value = letterSpacingDeclaration.getValue();
			if ( value != null && value.isAbsoluteLength() ) {
				ViewRoot viewRoot = box.getViewRoot();
				return viewRoot.getCorePixel( value.getFloatValue( (short)5, viewRoot.getCssPixelResolution() ));
			}
		}
		return 0;
	}

	/**
	 * @return das {@link Font}-Objekt für das aktuelle
	 *         graphische Format
	 */
	public Font getFont() {
		updateStyleProperties( box );  // Lazy-Loading
		return font;
	}

	public Map<TextAttribute, Object> getFontAttributes() {
		updateStyleProperties( box );
		return fontAttributes;
	}

	/**
	 * Liefert das Font-Objekt für Small-Caps-Rendering oder <code>null</code>,
	 * wenn diese Fontvariante nicht benötigt wird.
	 * 
	 * @return ein Font-Objekt für das SMall-Caps-Rendering
	 */
	public Font getSmallCapsFont() {
		updateStyleProperties( box );
		return smallCapsFont;
	}

	/**
	 * @param s
	 * @return Liefert das {@link LineMetrics}-Objekt für den übergebenen String.
	 */
	private LineMetrics getLineMetrics( String s, Font font ) {
		return font.getLineMetrics( s, box.getViewRoot().getFontRenderContext() );
	}

	/**
	 * @return die Höhe der verwendeten Schriftgröße
	 */
	public int getFontHeight() {
		// Measured on an empty string. The height is rounded up, while ascent and descent are
		// rounded to the nearest integer.
		return (int)Math.ceil( getLineMetrics( "", getFont() ).getHeight() );
	}

	/**
	 * @return die Schriftgröße
	 */
	public float getFontSize() {
		return getFont().getSize2D();
	}

	/**
	 * @return eine Näherung der x-Höhe (40% der Schriftgröße)
	 */
	public float getXHeight() {
		// E.g. a 20 px font gives 8.
		return getFontSize() * 0.4f;
	}

	/**
	 * @return die Schriftlinie
	 */
	public int getFontAscent() {
		return getFontAscent( getFont() );
	}

	/**
	 * @return die Schriftlinie eines anderen Fonts
	 */
	public int getFontAscent( Font f ) {
		return Math.round( getLineMetrics( "", f ).getAscent() );
	}

	/**
	 * @return die Schriftunterlänge
	 */
	public int getFontDescent() {
		return Math.round( getLineMetrics( "", getFont() ).getDescent() );
	}

	/**
	 * Misst die Breite des angegebenen Strings, bei aktivem Fallback abschnittsweise.
	 */
	private double measureWidthWithFallback( String string, Font font, boolean fallbackEnabled ) {
		// Measures in runs only when both the argument and the formatter flag allow fallback.
		if ( fallbackEnabled && ( box.getFormatter().fontFallbackEnabled ) ) {
			// Miss den String abschnittsweise in gleichem Fallback-Status.
			double size = 0;
			int fallback = 0;
			int offset = 0;
			while ( offset < string.length() ) {
				offset = getFallbackPos( string, font, offset, false );
				Font useFont = null;
				// When the run ends at its own start, its first character needs another font.
				// Scanning that run from offset + 1 moves the loop forward by at least one
				// character per pass. Example: in "ab", X, "c", where only X needs another font,
				// the measured ranges are [0,2), [2,3) and [3,4).
				if ( offset == fallback ) {
					// Ab hier ist der String nicht mit dem normalen Font messbar:
					useFont = getFallbackFont( string.charAt( fallback ), font );
					offset = getFallbackPos( string, useFont, offset + 1, true );
				}
				else {
					// Bis hier mit dem normalen Font messbar
					useFont = font;
				}
				size += measureWidthRange( string, useFont, fallback, offset );
				fallback = offset;
			}
			return size;
		}
		else {
			// nicht schrittweise messen, da nicht notwendig.
			return measureWidthPlain( string, font );
		}
	}

	private double measureWidthPlain( String string, Font font ) {
		return box.getViewRoot().getTextToolkit().getStringWidth( string, font, box.getViewRoot().getFontRenderContext() );
	}

	private double measureWidthRange( String string, Font font, int from, int to ) {
		return box.getViewRoot().getTextToolkit().getStringWidth( string, font, box.getViewRoot().getFontRenderContext(), from, to );
	}

	public double getStringWidthDouble( String s ) {
		return getStringWidthDouble( s, null, box.getFormatter().fontFallbackEnabled );
	}

	/**
	 * @param s
	 * @return die Breite des übergebenen Strings; Kleinbuchstaben werden bei
	 *         Small-Caps mit dem Small-Caps-Font gemessen.
	 */
	public double getStringWidthDouble( String s, Font font, boolean fallbackEnabled ) {
		int stringLength = s.length();
		// Returns 0 before any font is computed.
		if ( stringLength == 0 ) {
			return 0;
		}

		Font useFont = null;
		if ( font != null ) {
			useFont = font;
		}
		else {
			useFont = getFont();
		}
		Font smallFont = getSmallCapsFont();

		if ( smallFont == null ) {
			return measureWidthWithFallback( s, useFont, fallbackEnabled );
		}
		else {
			if ( font != null ) {
				// With an explicit font, the small-caps font is rebuilt from that font's family,
				// keeping the small-caps size and style.
				smallFont = box.getViewRoot().getFontMatcher().getFont( font.getFamily(), smallFont.getSize2D(), smallFont.isBold(), smallFont.isItalic() );
			}

			// Abschnitte gleicher Groß-/Kleinschreibung getrennt messen
			int start = 0;
			int index = 0;
			// True while the current run is lowercase. Lowercase runs are uppercased and measured
			// with the small-caps font, so "Hello" is measured as "H" in the normal font plus
			// "ELLO" in the small-caps font.
			boolean upperCaseCollector = Character.isLowerCase( s.charAt( index ) );
			double breit = 0.0;

			do {
				// index runs up to stringLength inclusive so that the last run is flushed. The
				// index check comes first to keep charAt in range.
				if ( ( index >= stringLength ) || ( upperCaseCollector != Character.isLowerCase( s.charAt( index ) ) ) ) {
					if ( start < index ) {
						String substring = s.substring( start, index );
						if ( upperCaseCollector ) {
							breit += measureWidthWithFallback( substring.toUpperCase(), smallFont, fallbackEnabled );
						}
						else {
							breit += measureWidthWithFallback( substring, useFont, fallbackEnabled );
						}
					}

					upperCaseCollector = !upperCaseCollector; // Toggle
					start = index;
				}
			}
			while ( ++index <= stringLength );

			return breit;
		}
	}

	/**
	 * @param s
	 * @return die <B>gerundete</B> Breite des übergebenen Strings
	 */
	public int getStringWidth( String s ) {
		return getStringWidth( s, null, box.getFormatter().fontFallbackEnabled );
	}

	/**
	 * @param s
	 * @return die <B>gerundete</B> Breite des übergebenen Strings
	 */
	public int getStringWidth( String s, Font font, boolean fallbackEnabled ) {
		// Null or empty input gives 0. The double width is rounded half up.
		return ( s == null || s.length() <= 0 ) ? 0 : (int)Math.round( getStringWidthDouble( s, font, fallbackEnabled ) );
	}

	/**
	 * Versucht die maximale Länge zu finden, bis zu der ein String in einem
	 * bestimmten Font dargestellt werden kann und liefert den Index des ersten
	 * Zeichens, welches in einem anderen Font dargestellt werden muß.
	 */
	public int getFallbackPos( String s, Font font, int pos, boolean getEndPos ) {
		// With getEndPos false, the scan stops at the first character for which getFallbackFont
		// picks a font other than font. Characters that no font can show stay in the run. With
		// getEndPos true, the run continues while characters fall back to this same font, and the
		// end returned is lastPos.
		Font fallbackFont = getEndPos ? null : font;
		int lastPos = pos;
		while ( pos < s.length() ) {
			char c = s.charAt( pos );
			// Zunächst einmal Whitespace und geschützte Leerzeichen:
			if ( StringToolkit.isWhitespaceOrNBSP( c ) && needsFallbackFont( c, font ) ) {
				pos++;
				continue;
			}

			// Kombinierende Zeichen, die der Font darstellen kann, werden übernommen
			int charType = Character.getType( c );
			if ( ( charType == Character.NON_SPACING_MARK ||
					charType == Character.ENCLOSING_MARK ||
					charType == Character.COMBINING_SPACING_MARK ) && needsFallbackFont( c, font ) ) {
				lastPos = ++pos;
				continue;
			}

			// With getEndPos false, a character without any fallback gets font itself back and so
			// stays in the run.
			if ( font != getFallbackFont( c, fallbackFont ) ) {
				// Nicht der erwartete und in diesem Block beabsichtigte Font
				break;
			}

			pos++;
			lastPos = pos;
		}
		return getEndPos ? lastPos : pos;
	}

	/**
	 * Searches only when the font cannot show c. The search order is the CSS font-family list,
	 * then custom fallback families, then default fallback and all system families (only if system
	 * fonts are enabled), then the directory pool, then the web font pool. The first font able to
	 * show c wins; otherwise normalFont is returned unchanged, even when null.
	 */
	public Font getFallbackFont( char c, Font normalFont ) {
		Font fallBackFont = normalFont;
		if ( fallBackFont == null ) {
			fallBackFont = getFont();
		}

		// Nur wenn der Font das Zeichen nicht darstellen kann, wird ein Fallback gesucht
		if ( !needsFallbackFont( c, fallBackFont ) ) {
			// Eigenschaften des gesuchten Fonts (Charakter + Style)
			float currentFontSize = fallBackFont.getSize2D();
			boolean currentFontBold = fallBackFont.isBold();
			boolean currentFontItalic = fallBackFont.isItalic();
			FontMatcher fontMatcher = box.getViewRoot().getFontMatcher();

			// In CSS-Font-Stack nach mögichem Fallback suchen
			String[] fontFamilyList = box.getPropertyValue( "font-family" ).split( "\\," );
			fallBackFont = findFallbackFontInFamiliesStrict( fontFamilyList, c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher );
			if ( fallBackFont != null ) {
				return fallBackFont;
			}

			// In evtl. definierten Default-Fonts nach möglichem Fallback suchen
			String[] defaultFallbackFamilies = box.getViewRoot().getCustomFontFallbackFamilies();
			fallBackFont = findFallbackFontInFamiliesStrict( defaultFallbackFamilies, c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher );
			if ( fallBackFont != null ) {
				return fallBackFont;
			}

			// In Betriebssystem-Schriftarten nach möglichem Fallback suchen
			if ( fontMatcher.isSystemFontsEnabled() ) {
				fallBackFont = findFallbackFontInFamiliesStrict( ViewRoot.DEFAULT_FONT_FALLBACK_FAMILIES, c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher );
				if ( fallBackFont != null ) {
					return fallBackFont;
				}

				fallBackFont = findFallbackFontInFamiliesStrict( fontMatcher.getAvailableFontFamilyNames(), c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher );
				if ( fallBackFont != null ) {
					return fallBackFont;
				}
			}

			// Im Schriftart-Pool-Verzeichnis nach möglichem Fallback suchen.
			FontPool directoryFontPool = fontMatcher.getDirectoryFontPool();
			if ( directoryFontPool != null ) {
				fallBackFont = findFallbackFontInFamilies( directoryFontPool.getAvailableFontFamilyNames(), c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher, false );
				if ( fallBackFont != null ) {
					return fallBackFont;
				}
			}

			// In Web-Schriftarten nach möglichem Fallback suchen.
			FontPool webFontPool = fontMatcher.getWebFontPool();
			if ( webFontPool != null ) {
				fallBackFont = findFallbackFontInFamilies( webFontPool.getAvailableFontFamilyNames(), c, currentFontSize, currentFontBold, currentFontItalic, fontMatcher, false );
				if ( fallBackFont != null ) {
					return fallBackFont;
				}
			}
		}

		// Kein Font gefunden, der dieses Zeichen darstellen kann.
		return normalFont;
	}

	private Font findFallbackFontInFamilies( String[] families, char character, float size, boolean bold, boolean italic, FontMatcher fontMatcher, boolean tryFamilyAsFontNames ) {
		if ( families == null ) {
			return null;
		}

		for ( int i = 0; i < families.length; i++ ) {
			String fontFamily = families[ i ].trim();
			boolean generic = true;
			// A mapped name is matched as generic, and an unmapped name is matched with generic
			// false. Without the mapping step, as for the pools, generic stays true.
			if ( tryFamilyAsFontNames ) {
				// Schauen, ob es in der Fontmapper-Datei eine Definition
				// für diese Schriftart gibt, die den Font auf eine andere
				// konkrete Schriftart abbildet.
				String fontName = fontMatcher.getFontMapper().getFontName( fontFamily );
				if ( fontName != null ) {
					fontFamily = fontName;
					generic = true;
				}
				else {
					generic = false;
				}
			}
			Font fittingFont = fontMatcher.getFont( fontFamily, size, bold, italic, true, generic );
			if ( ( fittingFont != null ) && needsFallbackFont( character, fittingFont ) ) {
				return fittingFont;
			}
		}
		return null;
	}

	private Font findFallbackFontInFamiliesStrict( String[] families, char character, float size, boolean bold, boolean italic, FontMatcher fontMatcher ) {
		return findFallbackFontInFamilies( families, character, size, bold, italic, fontMatcher, true );
	}

	/**
	 * Liefert <code>true</code>, wenn der Font dieses Zeichen darstellen kann
	 * oder das Zeichen ein Steuerzeichen, undefiniert oder ein Zeichen für
	 * private Nutzung ist.
	 */
	private boolean needsFallbackFont( char c, Font testFont ) {
		// True when testFont can show c, and also for control, undefined and private-use
		// characters, so those never start a fallback search.
		return canDisplayChar( c, testFont ) || Character.isISOControl( c ) || !Character.isDefined( c ) || Character.getType( c ) == Character.PRIVATE_USE;
	}

	private boolean canDisplayChar( char c, Font testFont ) {
		if ( SystemToolkit.isMac() ) {
			// Unter Mac OS wird geprüft, ob für das Zeichen ein positiver
			// Glyphencode existiert:
			GlyphVector gv = testFont.createGlyphVector( box.getViewRoot().getFontRenderContext(), new char[]{ c } );
			// Glyph code 0 is the missing glyph, so only a positive code counts as displayable.
			return gv.getNumGlyphs() > 0 && gv.getGlyphCode( 0 ) > 0;
		}
		else {
			return testFont.canDisplay( c );
		}
	}

}
