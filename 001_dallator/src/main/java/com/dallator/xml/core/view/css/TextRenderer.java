/*
 * Turns the text of one text node into styled, direction-aware attributed strings used for
 * painting, caret positions, hit tests and span reporting. The styled string is built lazily from
 * the formatter's font attributes, text color and the node's direction and cached until
 * refreshFormatter or setText clears it. Reporting spans builds a separate layout string that
 * stays until clearLayoutString, and getCurrentString prefers it, so once spans are reported,
 * painting and geometry use that string. paint draws the text, then per-character overlays, then
 * wiggly underlines, sharing one TextLayout between the last two.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.span.SpanConsumer;
import com.dallator.xml.core.view.css.text.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.ranges.Range;

public class TextRenderer
{
    /**
     * Text attribute key describing an overlay which is painted over
     * the characters of its run.
     * <p/>
     * The associated value should be a constant string.
     */
    public static final TextAttributes.Key textOverlayKey = new TextAttributes.Key( "text overlay" );
    /**
     * This optional key can be used to set a special color for a
     * text overlay.
     */
    public static final TextAttributes.Key textOverlayColorKey = new TextAttributes.Key( "text overlay color" );

    /**
     * We use the following text attribute key to describe a wiggly
     * underline.
     */
    public static final TextAttributes.Key wiggleUnderlineKey = new TextAttributes.Key( "wiggly underline" );

    /**
     * The following array is passed to <code>getIterator()</code> to
     * select the keys for our additional text markers.
     */
    private static final TextAttributes.Key[] decorationKeys = new TextAttributes.Key[]{wiggleUnderlineKey};

    /**
     * Size of the wiggly line in points (more exactly in coordinate
     * system units).
     */
    private static final float wiggleHeight = 0.7f;

    /**
     * Lengths of wiggle vertices along the baseline
     */
    private static final float wiggleWidth = 2.0f;

    /**
     * We use text attribute value of -1 and -2 to describe a chunk
     * with right to left and left to right direction, respectively.
     */
    private static final Integer rtlEmbedding = new Integer( -1 );
    /**
     * In java.awt.font a negative BIDI_EMBEDDING value is an override at its absolute level, so
     * level 1 forces right to left and level 2 left to right regardless of the characters.
     */
    private static final Integer ltrEmbedding = new Integer( -2 );

    /**
     * <code>TextNode</code> to be rendered.
     */
    private final TextNode owner;

    /**
     * The text string rendered by this renderer.
     */
    private String text;

    /**
     * The surrounding text formatter.
     */
    private TextFormatter formatter;

    /**
     * Styled version of our text.
     * <p/>
     * It is kept and reused until the formatter is refreshed.
     */
    private AttributedString styledText;

    /**
     * Styled version of our text which will be passed to the text
     * layout. It is created lazily from the styled text and reused
     * until it is cleared explicitly.
     */
    private AttributedString layoutString;

    /**
     * @param textNode the TextNode of this Renderer. It may not be
     *                 null.
     */
    public TextRenderer( TextNode textNode )
    {
        // text stays null until setText, so until then buildStyledText returns null and paint does
        // nothing.
        assert textNode != null;

        owner = textNode;
        refreshFormatter();
    }

    /**
     * During layout, new text may be set.
     */
    void setText( String someText )
    {
        assert someText != null;

        // Setting text drops the cached styled string, but a layout string already built stays in
        // use until clearLayoutString.
        text = someText;
        refreshFormatter();
    }

    private final ContentBox getContent()
    {return owner.getContentBox();}

    /**
     * Resets text formatter from the related BoxView. Call this
     * method, if the style or text may have changed.
     */
    void refreshFormatter()
    {
        // The formatter is re-read from the content box each time, and only the styled string
        // cache is dropped here.
        formatter = ( TextFormatter ) getContent().formatter;
        styledText = null;
    }


    /**
     * Layout string should be reinitialized in case of relayout
     */
    void clearLayoutString()
    {
        layoutString = null;
    }

    /**
     * Creates a styled version of the text string from the
     * <code>fontAttributes</code> of the formatter, if it does not
     * exist yet.
     */
    private AttributedString buildStyledText()
    {
        if ( styledText == null )
        {
            if ( text == null )
                return styledText;

            if ( !formatter.isFontVariantSmallCaps() )
            {styledText = new AttributedString( text, formatter.fontAttributes );}
            else
            {
                // Small caps work on the upper-cased text; applySmallCaps then gives the small
                // caps font to the characters that upper-casing changed.
                char[] upperChars = text.toCharArray();
                for ( int c = 0; c < upperChars.length; c++ )
                    upperChars[ c ] = Character.toUpperCase( upperChars[ c ] );
                String upperText = new String( upperChars );
                styledText = new AttributedString( upperText, formatter.fontAttributes );
                applySmallCaps( styledText, text, upperText, formatter.getSmallCapsFont() );
            }

            // Color and direction are added over the whole string after the font attributes, so
            // they replace any matching key from fontAttributes.
            styledText.addAttribute( TextAttribute.FOREGROUND,
                                     formatter.getTextColor() );

            // The whole text gets the embedding and run direction
            // of the owner.
            if ( owner.isLeftToRight() )
            {
                styledText.addAttribute( TextAttribute.BIDI_EMBEDDING,
                                         ltrEmbedding );
                styledText.addAttribute( TextAttribute.RUN_DIRECTION,
                                         TextAttribute.RUN_DIRECTION_LTR );
            }
            else
            {
                styledText.addAttribute( TextAttribute.BIDI_EMBEDDING,
                                         rtlEmbedding );
                styledText.addAttribute( TextAttribute.RUN_DIRECTION,
                                         TextAttribute.RUN_DIRECTION_RTL );
            }
        }

        return styledText;
    }


    /**
     * Returns the styled string for <code>TextLayout</code>.  The
     * client is free to report spans and the like.
     */
    private final AttributedString getLayoutString()
    {
        if ( layoutString == null )
        {layoutString = new AttributedString( buildStyledText().getIterator() );}

        return layoutString;
    }

    /**
     * Returns the current string, which may be the layout string.
     */
    private final AttributedString getCurrentString()
    {
        // Once a layout string exists it is preferred, so painting and caret queries use it rather
        // than the styled string.
        return layoutString != null ? layoutString : buildStyledText();
    }


    /**
     * Gives smallCapsFont to each run of characters that upper-casing changed, leaving existing
     * capitals in the normal font: for "aBc" the runs are [0,1) changed, [1,2) unchanged, [2,3)
     * changed, so 'a' and 'c' get the font. The first character is read before the loop, so the
     * text must not be empty.
     */
    private static void applySmallCaps( final AttributedString asu, final String naturalText, final String uppercaseText, final Font smallCapsFont )
    {
        final int len = naturalText.length();
        int runLimit = 0;
        int i = 0;

        // Preload the context with the capitalization state of the
        // first position.
        boolean currentContext = uppercaseText.charAt( i ) != naturalText.charAt( i );

        // The loop runs up to i == len so the last run is closed at the end of the text.
        for ( ; i <= len; ++i )
        {
            // If the context is not changing, we let the index grow.
            if ( i < len && currentContext == ( uppercaseText.charAt( i ) != naturalText.charAt( i ) ) )
                continue;

            // The context has changed or the end is reached. We set
            // the attribute for the ended run, if it was capitalized
            // and is non-empty, and switch the context.
            if ( currentContext && runLimit < i )
            {asu.addAttribute( TextAttribute.FONT,
                               smallCapsFont,
                               runLimit,
                               i );}
            runLimit = i;
            currentContext = !currentContext;
        }
    }

    // The add*() methods report ranges to the span consumer.


    void addSpan( SpanConsumer span,
                  int startIndex,
                  final int endIndex )
    {
        // Clamps the range to the text: start -3 and end 50 on a 10 character text report [0,10);
        // an empty result reports nothing.
        if ( startIndex < 0 )
            startIndex = 0;

        final int limit = Math.min( endIndex, text.length() );

        if ( startIndex < limit )
            span.addSpan( getLayoutString(),
                          startIndex, limit );
    }

    /**
     * Returns a text layout to be used for querying this text for its
     * geometry.
     *
     * @param gr the graphics to be rendered on or null, if that is
     *           not specified.
     */
    private final TextLayout createTextLayout( final Graphics2D gr )
    {return new TextLayout( getCurrentString().getIterator(),
                            gr != null ? gr.getFontRenderContext() : formatter.view.viewRoot.getFontRenderContext() );}


    /**
     * Returns the x position of the caret for the given text cursor
     * position.
     *
     * @param pos the cursor position.
     */
    public final float getCaretX( final int pos )
    {return computeCaretX( null, pos );}

    /**
     * Returns the x position of the caret at the given insertion
     * offset.
     *
     * @param u      the text layout to use or null to create one.
     * @param offset the text cursor position.
     */
    private float computeCaretX( TextLayout u, final int offset )
    {
        if ( u == null )
            u = createTextLayout( ( Graphics2D ) null );

        // Positions after the first character are converted to the
        // trailing edge of the preceding character.
        boolean leading = true;
        int index = offset;

        // For example offset 3 queries the trailing edge of character 2, and offset 0 the leading
        // edge of character 0.
        if ( index > 0 )
        {
            leading = false;
            --index;
        }

        float[] caret
                = u.getCaretInfo( leading ? TextHitInfo.leading( index )
                                            : TextHitInfo.trailing( index ) );

        // The first element of the caret info is the caret's x position.
        return caret[ 0 ];
    }


    public int hitTestIndex( float xOffset )
    {
        // Hit tests along y = 0 and returns an insertion index, which lies between 0 and the text
        // length.
        return createTextLayout( ( Graphics2D ) null ).hitTestChar( xOffset, 0.0f ).getInsertionIndex();
    }

    /**
     * Adds the whole text.
     */
    void addAllText( SpanConsumer span )
    {
        span.addAll( getLayoutString() );
    }

    /**
     * Reports the spans in <code>ranges</code> up to the first null
     * entry.
     */
    void addRanges( SpanConsumer span, Range[] ranges )
    {
        if ( ranges != null )
        {
            int rangesLen = ranges.length;

            // Walks the array until a null entry or its end; a null or empty array reports
            // nothing.
            if ( rangesLen > 0 )
                for ( int i = 0; ; i++ )
                {
                    Range r = ranges[ i ];

                    if ( r == null )
                        break;
                    addRange( span, r );
                    if ( i + 1 >= rangesLen )
                        break;
                }
        }
    }

    /**
     * Reports the span of the given <code>range</code>.  The range is
     * converted into a range of text indexes, which is reported to
     * the <code>span</code> object.
     */
    void addRange( SpanConsumer span, Range range )
    {
        int position = -1;

        if ( range == null || range.getCollapsed() )
            return;

        ContentBox content = getContent();
        // Result 0 reports nothing, 1 and 2 report the whole text, and 3 to 5 are handled below
        // only when the content has editable content.
        short cliped = content.clipRange( range );

        if ( cliped == 0 )
            return;
        else if ( cliped == 1 ||
                  cliped == 2 )
            addAllText( span );
        else if ( content.hasEditableContent() )
        {
            int startPosition = -1;
            int endPosition = -1;
            // Positions from toTextPosition become offsets in this node by subtracting textStart.
            int textStart = owner.getTextOffset();
            int textLen = owner.getText().length();

            switch ( cliped )
            {
            case 3:
            {
                // Both ends are used: with textStart 100 and length 20, text positions 105 and 112
                // report [5,12). A start past the text or an end before it reports nothing.
                int start = range.getStartOffset();
                int end = range.getEndOffset();

                startPosition = formatter.toTextPosition( start );
                if ( startPosition > textStart + textLen )
                    break;

                endPosition = formatter.toTextPosition( end );

                assert ( startPosition <= endPosition );

                if ( endPosition < textStart || startPosition >= endPosition )
                    break;

                addSpan( span, startPosition - textStart, endPosition - textStart );
            }
            break;

            case 4:
            {
                // Only the range start is used and the span runs to the end of the text, so
                // position 105 gives [5,20).
                position = range.getStartOffset();
                startPosition = formatter.toTextPosition( position );
                if ( startPosition >= textStart + textLen )
                    break;
                addSpan( span, startPosition - textStart, textLen );
            }
            break;

            case 5:
            {
                // Only the range end is used and the span runs from the start of the text, so
                // position 112 gives [0,12).
                position = range.getEndOffset();
                endPosition = formatter.toTextPosition( position );
                if ( endPosition <= textStart )
                    break;
                addSpan( span, 0, endPosition - textStart );
            }
            break;

            default:
                assert false;
                break;

            } // end switch
        }
    }


    /**
     * Paints a wiggle into <code>gr</code>
     */
    private void paintWiggle( Graphics2D gr,
                              float originX,
                              float baseline,
                              float left,
                              float right,
                              float width,
                              float height,
                              Color color )
    {
        gr.setColor( color );
        // The wiggle runs from originX + left to originX + right along the baseline.
        getContent().getViewRoot().getBoxPainter().drawWiggle( gr,
                                                               originX + left,
                                                               originX + right,
                                                               baseline,
                                                               width * 2f,
                                                               width,
                                                               width,
                                                               height );
    }


    /**
     * Paints the whole collection of wiggles in <code>g</code>
     *
     * @param g        the rendering <code>Graphics2D</code>.
     * @param onx, ony the upper left origin of the rendering.
     * @param u        a text layout for computing wiggle coordinates
     *                 or null, if it is created on demand.
     */
    private void paintWiggles( Graphics2D g,
                               TextLayout u,
                               float onx,
                               float ony )
    {
        // The iterator only sees the wiggle key, so run limits fall only where that attribute
        // changes.
        final AttributedCharacterIterator runIterator
                = getCurrentString().getIterator( decorationKeys );
        final int end = runIterator.getEndIndex();

        assert end > 0;

        int runLimit = runIterator.getRunLimit( wiggleUnderlineKey );
        Object attribute = runIterator.getAttribute( wiggleUnderlineKey );

        // Nothing is drawn when a single run without a wiggle attribute covers the whole text.
        if ( runLimit < end || attribute != null )
        {
            final ViewRoot viewRoot = formatter.view.viewRoot;
            final float w = viewRoot.getCorePixel( wiggleWidth );
            final float h = viewRoot.getCorePixel( wiggleHeight );
            // For right to left text the first run starts at the
            // caret position of the text start.
            double currentOffset = 0;
            float left = 0f;

            if ( !owner.isLeftToRight() )
            {
                left = computeCaretX( u, 0 );
                currentOffset = left;
            }

            // We walk through the runs and paint the underlines for
            // the runs having a color.
            while ( true )
            {
                // The run's far edge is the caret x at its limit; the layout is created lazily and
                // reused for the following runs.
                if ( attribute != null || runLimit < end )
                {
                    if ( u == null )
                        u = createTextLayout( g );
                    currentOffset = computeCaretX( u, runLimit );
                }
                // Only runs whose attribute is a Color get a wiggle, drawn at ony + 1 in that
                // color.
                if ( attribute != null && attribute instanceof Color )
                {
                    paintWiggle( g, onx, ony + 1f,
                                 left, ( float ) currentOffset,
                                 w, h,
                                 ( Color ) attribute );
                }

                if ( runLimit >= end )
                    break; // The last frame, completed
                runIterator.setIndex( runLimit );
                runLimit = runIterator.getRunLimit( wiggleUnderlineKey );
                attribute = runIterator.getAttribute( wiggleUnderlineKey );
                // The next run begins where this one ended.
                left = ( float ) currentOffset;
            }
        }
    }

    /**
     * Paints all overlays
     *
     * @param gr       the rendering <code>Graphics</code>,
     * @param r        the text renderer which is used for
     *                 all rendering.
     * @param onx, ony the upper left origin of the rendering.
     * @return the text layout used for rendering or null.
     */
    private TextLayout paintOverlays( Graphics2D gr,
                                      com.dallator.util.textdraw.TextRenderer r,
                                      float onx,
                                      float ony )
    {
        // This iterator carries all attributes, so getRunLimit() ends a run at any attribute
        // change, not only at the overlay key.
        AttributedCharacterIterator it = getCurrentString().getIterator();
        int end = it.getEndIndex();

        assert end > 0;

        TextLayout u = null;

        Object attribute = it.getAttribute( textOverlayKey );
        int rangeEnd = it.getRunLimit();

        if ( attribute != null || rangeEnd < end )
        {
            float currentOffset;
            int rangeStart = 0;
            HashMap colorAdaptedAttributes = null;

            while ( true )
            {
                if ( attribute != null && attribute instanceof String )
                {
                    if ( u == null )
                        u = createTextLayout( gr );

                    String overlay = ( String ) attribute;
                    // Negative half the overlay's width, used to center the overlay over each
                    // character.
                    double centerX = -formatter.getStringWidthDouble( overlay ) / 2;
                    Map runAttributes = it.getAttributes();
                    Object overlayColor = runAttributes.get( textOverlayColorKey );

                    // A reused copy of the run's attributes gets the overlay color as foreground,
                    // so the iterator's own map is not written to.
                    if ( overlayColor != null )
                    {
                        // The overlay text is drawn in this special
                        // color.
                        if ( colorAdaptedAttributes == null )
                            colorAdaptedAttributes = new HashMap( runAttributes );
                        else
                        {
                            colorAdaptedAttributes.clear();
                            colorAdaptedAttributes.putAll( runAttributes );
                        }
                        runAttributes = colorAdaptedAttributes;
                        runAttributes.put( TextAttribute.FOREGROUND, overlayColor );
                    }

                    AttributedString overlayStyle = new AttributedString( overlay,
                                                                          runAttributes );

                    // Every character in the range gets the full overlay
                    // painted, centered over the character.
                    do
                    {
                        // x = caret x + half the character width (negated for right to left) -
                        // half the overlay width; caret 40, character width 8 and overlay width 6
                        // give 41.
                        double caretHalfWidth = formatter.getStringWidthDouble( text.substring( rangeStart, rangeStart + 1 ) ) / 2;

                        currentOffset = computeCaretX( u, rangeStart );
                        if ( !owner.isLeftToRight() )
                            caretHalfWidth = -caretHalfWidth;
                        r.drawAttributedString( gr,
                                                overlayStyle.getIterator(),
                                                onx + ( float ) ( currentOffset + caretHalfWidth + centerX ),
                                                ony );
                    }
                    while ( ++rangeStart < rangeEnd );
                }

                if ( rangeEnd >= end )
                    break; // The last frame, completed
                rangeStart = rangeEnd;
                it.setIndex( rangeStart );
                rangeEnd = it.getRunLimit();
                attribute = it.getAttribute( textOverlayKey );
            }
        }

        // The layout, if one was created, is handed back so paintWiggles can reuse it.
        return u;
    }


    /**
     * Paints the laid out text into <code>gr</code>.
     *
     * @param gr   the <code>Graphics</code> to be rendered on,
     * @param x, y the origin of the rendering.
     */
    public void paint( Graphics2D gr, float x, float y )
    {
        // Returning on empty text keeps the end > 0 assertions of the overlay and wiggle painters
        // true.
        if ( text != null && text.length() <= 0 )
            return;

        AttributedString str = getCurrentString();

        if ( str == null )
            return;

        final ViewRoot viewRoot = formatter.view.viewRoot;
        final com.dallator.util.textdraw.TextRenderer r = viewRoot.textRenderer;

        // The text is drawn first, so overlays and wiggles appear on top; wiggles are drawn only
        // when the view root enables the misspelled marker.
        r.drawAttributedString( gr,
                                str.getIterator(),
                                x, y );

        TextLayout u = paintOverlays( gr, r, x, y );

        if ( viewRoot.isEnableMisspelledMarker() )
            paintWiggles( gr, u, x, y );
    }

}
