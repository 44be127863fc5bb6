package com.dallator.xml.core.view.css.text;

import static java.awt.font.TextAttribute.BACKGROUND;
import static java.awt.font.TextAttribute.FONT;
import static java.awt.font.TextAttribute.FOREGROUND;
import static java.awt.font.TextAttribute.RUN_DIRECTION;
import static java.awt.font.TextAttribute.STRIKETHROUGH;
import static java.awt.font.TextAttribute.STRIKETHROUGH_ON;
import static java.awt.font.TextAttribute.UNDERLINE;
import static java.awt.font.TextAttribute.UNDERLINE_ON;
import static com.dallator.xml.core.view.css.text.TextToolkit.OVERLAY_TEXT;
import static com.dallator.xml.core.view.css.text.TextToolkit.OVERLINE;
import static com.dallator.xml.core.view.css.text.TextToolkit.OVERLINE_COLOR;
import static com.dallator.xml.core.view.css.text.TextToolkit.OVERLINE_ON;
import static com.dallator.xml.core.view.css.text.TextToolkit.OVERLINE_STYLE;
import static com.dallator.xml.core.view.css.text.TextToolkit.SECONDARY_UNDERLINE;
import static com.dallator.xml.core.view.css.text.TextToolkit.SECONDARY_UNDERLINE_COLOR;
import static com.dallator.xml.core.view.css.text.TextToolkit.SECONDARY_UNDERLINE_ON;
import static com.dallator.xml.core.view.css.text.TextToolkit.SECONDARY_UNDERLINE_STYLE;
import static com.dallator.xml.core.view.css.text.TextToolkit.SHADOW;
import static com.dallator.xml.core.view.css.text.TextToolkit.STRIKETHROUGH_COLOR;
import static com.dallator.xml.core.view.css.text.TextToolkit.STRIKETHROUGH_STYLE;
import static com.dallator.xml.core.view.css.text.TextToolkit.UNDERLINE_COLOR;
import static com.dallator.xml.core.view.css.text.TextToolkit.UNDERLINE_STYLE;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.Map;

/**
 * Lays out an attributed text as a sequence of items.
 *
 */
final class TextRenderer {

    /* The TextToolkit in which this object works. */
    private final TextToolkit toolkit;
    /** The Text being processed. */
    private Text text;
    /** The Layout on which text is rendered. */
    private Layout layout;
    /** The string buffer used to collect the characters of a run. */
    private final StringBuffer buffer = new StringBuffer();

    /**
     * Creates a new TextRenderer.
     * @param toolkit the text toolkit in which this renderer works.
     */
    public TextRenderer(TextToolkit toolkit) {
        this.toolkit = toolkit;
    }

    /**
     * Creates an abstract layout of the given text.
     *
     * @param text the text to layout
     * @return the created layout.
     */
    public Layout createLayout(Text text) {
        // State is held in fields for the call and reset in finally, so a failed layout leaves no
        // stale text, layout or buffer behind.
        try {
            this.text = text;
            layout = new Layout(toolkit);
            AttributedCharacterIterator iterator = text.string;
            Map<Attribute, Object> attributes = null;
            // Go through all runs of the text and correct them by running bidi algorithm on them
            for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
                // A new attribute run starts here; the characters gathered so far are laid out
                // with the previous run's attributes first.
                if (iterator.getIndex() == iterator.getRunStart()) {
                    if (buffer.length() > 0) {
                        layoutRun(buffer.toString(), attributes);
                        buffer.setLength(0);
                    }
                    attributes = iterator.getAttributes();
                }
                buffer.append(c);
            }
            // Don't forget to layout the last run.
            if (buffer.length() > 0) {
                layoutRun(buffer.toString(), attributes);
            }
            // Reverse all RTL sequences.
            if (!toolkit.getIgnoreBidi()) {
                // Reordering happens only after all runs are added, because RTL sequences may
                // cover several items.
                layout.reverseRTLSequences();
            }
            return layout;
        } finally {
            this.text = null;
            layout = null;
            buffer.setLength(0);
        }
    }

    /**
     * Adds the given run to the layout of the renderer.
     *
     * @param run the run to add.
     * @param attributes the attributes used to render this run with.
     */
    private void layoutRun(String run, Map<Attribute, Object> attributes) {
        if (toolkit.getIgnoreBidi()) {
            addItem(run, attributes);
        } else {
            // Sequences must not cross a run so the start=0 index
            // is valid here.
            Object runDirection = attributes.get(RUN_DIRECTION);
            boolean reverse = runDirection instanceof Boolean
                    ? (Boolean) runDirection
                    : false;
            // The run is split into pieces of the same direction; each piece is reversed when its
            // direction goes against the run direction.
            RunData runData = findRun(run, 0, reverse);
            // Execute the below code as long an runs are found.
            while (runData != null) {
                String subString = run.substring(runData.index, runData.index
                        + runData.count);
                if (runData.reverse) {
                    // RTL
                    subString = reverseString(subString);
                }
                // Add this piece of the run to the layout.
                addItem(subString, attributes);
                // Search for the next run.
                runData = findRun(run, runData.index + runData.count, reverse);
            }
        }
    }

    /**
     * Searches the given string for the beginning of a next run.
     *
     * @param string
     *            the string to go through.
     * @param start
     *            the index to start searching for a run within the string.
     * @param reverse
     *            if set to <code>true</code>, layout from right
     *            to left
     * @return the data describing the found run or <code>null</code> if no
     *         run was found.
     */
    private RunData findRun(String string, int start, boolean reverse) {
        RunData result = null;
        final int length = string.length();
        // When start reaches the end, the result is null, and that ends the caller's loop.
        if (start < length) {
            char c = string.charAt(start);
            byte classValue = Character.getDirectionality(c);
            int directionValue = directionOf(classValue);
            int foundStart = start;
            start++;
            // Only check, if the same direction is running.
            // 0 == unknown direction, e.g. space.
            while (start < length) {
                c = string.charAt(start);
                classValue = Character.getDirectionality(c);
                int curDirection = directionOf(classValue);
                // If the direction changes.
                if (!sameDirection(directionValue, curDirection)) {
                    // Break out of the outer while loop.
                    break;
                } else {
                    // It might be that the current direction is unknown so just keep
                    // the last used direction.
                    if (curDirection != 0) {
                        directionValue = curDirection;
                    }
                }
                start++;
            }
            // reverse = true means right to left layout.
            boolean isForward = reverse ? directionValue >= 0 : directionValue < 0;
            result = new RunData(foundStart, start - foundStart, isForward);
        }
        return result;
    }

    /**
     * Creates an item for the given piece of the run.
     *
     * @param subString the piece of a run.
     * @param attributes the attributes that should be used for this item.
     */
    private void addItem(String subString, Map<Attribute, Object> attributes) {
        Object font = attributes.get(FONT);
        // Each item needs a Font for bounds and painting, so a missing font is rejected at once.
        if (!(font instanceof Font)) {
            throw new IllegalArgumentException("font must be specified and can not be null");
        }
        Color foreground = getColorAttribute(attributes, null, FOREGROUND);
        Item item = new Item();
        item.string = subString;
        item.font = (Font) font;
        item.rtl = isFlagSet(attributes, RUN_DIRECTION);
        Rectangle2D stringBounds = ((Font) font).getStringBounds(subString, text.getFontRenderContext());
        item.boundsX = (float) stringBounds.getX();
        item.boundsY = (float) stringBounds.getY();
        item.boundsWidth = (float) stringBounds.getWidth();
        item.boundsHeight = (float) stringBounds.getHeight();
        item.background = getColorAttribute(attributes, null, BACKGROUND);
        item.foreground = foreground;
        if (hasAttributeValue(attributes, UNDERLINE, UNDERLINE_ON)) {
            // Decoration colours fall back to the foreground when no colour of their own is set; a
            // fully transparent result is null unless transparent colours are used.
            item.underlineColor = getColorAttribute(attributes, foreground, UNDERLINE_COLOR);
            item.underlineStyle = getLineStyleAttribute(attributes, UNDERLINE_STYLE);
        }
        if (hasAttributeValue(attributes, SECONDARY_UNDERLINE, SECONDARY_UNDERLINE_ON)) {
            item.secondaryUnderlineColor = getColorAttribute(attributes, foreground, SECONDARY_UNDERLINE_COLOR);
            item.secondaryUnderlineStyle = getLineStyleAttribute(attributes, SECONDARY_UNDERLINE_STYLE);
        }
        if (hasAttributeValue(attributes, STRIKETHROUGH, STRIKETHROUGH_ON)) {
            item.strikethroughColor = getColorAttribute(attributes, foreground, STRIKETHROUGH_COLOR);
            item.strikethroughStyle = getLineStyleAttribute(attributes, STRIKETHROUGH_STYLE);
        }
        if (hasAttributeValue(attributes, OVERLINE, OVERLINE_ON)) {
            item.overlineColor = getColorAttribute(attributes, foreground, OVERLINE_COLOR);
            item.overlineStyle = getLineStyleAttribute(attributes, OVERLINE_STYLE);
        }
        // A non-String overlay value would fail here with a ClassCastException.
        item.overlayText = (String) attributes.get(OVERLAY_TEXT);
        // If text shadow is used, the defined shadow color must be used instead of the element color
        ShadowDescriptor shadowDescriptor = (ShadowDescriptor) attributes.get(SHADOW);
        if (shadowDescriptor != null) {
            Color shadowColor = shadowDescriptor.getColor();
            if (shadowColor == null) {
                shadowColor = foreground;
            }
            // The shadow values are converted to pixels.
            shadowDescriptor = new ShadowDescriptor(
                    toPixel(shadowDescriptor.getOffsetX()),
                    toPixel(shadowDescriptor.getOffsetY()),
                    toPixel(shadowDescriptor.getBlur()),
                    shadowColor);
        }
        item.shadowDescriptor = shadowDescriptor;
        layout.items.add(item);
    }

    /**
     * Convert the given length value into a pixel-based value.
     *
     * If the toolkit has no ViewRoot, the value will not be changed.
     *
     * @param value value to pixel-ize
     * @return pixel value
     */
    private int toPixel(int value) {
        int result = value;
        if (toolkit.viewRoot != null) {
            // The core pixel value is rounded to the nearest int, e.g. 2.5 gives 3.
            result = Math.round(toolkit.viewRoot.getCorePixel(value));
        }
        return result;
    }

    /**
     * Checks if the two given directions are the same.
     * @param directionValue1 direction value returned by <code>directionOf</code>.
     * @param directionValue2 direction value returned by <code>directionOf</code>.
     * @return true if the two given directions are the same.
     */
    private boolean sameDirection(int directionValue1, int directionValue2) {
        boolean result = true;
        // A neutral first value (0) matches any direction; a strong value matches its own sign or
        // neutral.
        if (directionValue1 > 0) {
            result = directionValue2 >= 0;
        } else if (directionValue1 < 0) {
            result = directionValue2 <= 0;
        }
        return result;
    }

    /**
     * Returns -1 for right to left, 1 for left to right and 0 for unknown.
     * @param classValue the directionality of a character.
     * @return direction for the given class.
     */
    private int directionOf(byte classValue) {
        switch (classValue) {
            // The unknown direction.
            case Character.DIRECTIONALITY_WHITESPACE:
                return 0;
            // The LTR directions.
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                return 1;
            // The RTL directions.
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Reverse the given string.
     * @param string the string to reverse.
     * @return the reversed string.
     */
    private String reverseString(String string) {
        final int length = string.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int i = length - 1; i > -1; i--) {
            char c = string.charAt(i);
            // Only a few bracket characters are mirrored.
            buffer.append(mirrorChar(c));
        }
        return buffer.toString();
    }

    /**
     * Mirrors the given character.
     * @param c the character.
     * @return the mirrored character or the given character there is no
     * counterpart.
     */
    private char mirrorChar(char c) {
        switch (c) {
            case '(':
                return ')';
            case ')':
                return '(';
            case '[':
                return ']';
            case ']':
                return '[';
            case '{':
                return '}';
            case '}':
                return '{';
            case '<':
                return '>';
            case '>':
                return '<';
        }
        return c;
    }

    /**
     * Checks if a flag is set.
     * @param attributes the attributes.
     * @param key the flag key.
     * @return <code>false</code> of the flag is not set.
     */
    private boolean isFlagSet(Map<Attribute, Object> attributes, Object key) {
        Object value = attributes.get(key);
        // Anything that is not a Boolean counts as false, including a missing key.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    /**
     * Checks if the given attributes contain the given value under the given key.
     * @param attributes the attributes to search.
     * @param key the key to search, e.g. {@link TextAttribute#UNDERLINE}
     * @param value the value to search.
     * @return <code>true</code> if the attributes contained the value under
     * the given key.
     */
    private boolean hasAttributeValue(Map<Attribute, Object> attributes, Object key, Object value) {
        // The expected value is the receiver of equals, so a missing or null entry simply gives
        // false.
        return value.equals(attributes.get(key));
    }

    /**
     * Returns the specified color attribute. Takes the fall back and the
     * transparency into account.
     * @param attributes where to search for the color.
     * @param fallBack if the color wasn't found, this color is returned.
     * @param key the key of the color attribute.
     * @return the color with the specified key or the fall back color.
     */
    private Color getColorAttribute(Map<Attribute, Object> attributes, Paint fallBack, Object key) {
        final Object colorObject = attributes.get(key);
        final Color result;
        if (colorObject instanceof Color) {
            final Color color = (Color) colorObject;
            // An alpha of zero yields null, so callers treat the colour as absent unless
            // transparent colours are turned on.
            if (color.getAlpha() > 0 || toolkit.getUseTransparentColors()) {
                result = color;
            } else {
                result = null;
            }
        } else {
            final Color color = fallBack instanceof Color ? (Color) fallBack : null;
            if (color != null
                    && (color.getAlpha() > 0 || toolkit.getUseTransparentColors())) {
                result = color;
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the specified line style attribute.
     * @param attributes where to search for the line style.
     * @param key the key of the line style attribute.
     * @return tha line style with the given key.
     */
    private LineStyle getLineStyleAttribute(Map<Attribute, Object> attributes, Object key) {
        // A missing key yields null; a value that is not a LineStyle throws ClassCastException.
        return (LineStyle) attributes.get(key);
    }
}
