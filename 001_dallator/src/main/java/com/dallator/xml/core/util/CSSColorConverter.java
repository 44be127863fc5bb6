/*
 * Converts between CSS color text and colors, and holds the context colors that editor modules
 * register for the view.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.color.ColorParser;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;

import org.w3c.dom.css.RGBColor;

/**
 * CSS color conversion with context colors.
 */
public class CSSColorConverter extends ColorParser {

    private final ContextColorProvider contextColorProvider = new ContextColorProvider();

    public CSSColorConverter() {
        super();
    }

    /**
     * @return the color of the CSS text, or null when it names none
     */
    public Color getColorFromString(String text) {
        return parse(text);
    }

    /**
     * @return the CSS text of the color, or null for null
     */
    public String getColorAsString(Color color) {
        return format(color);
    }

    /**
     * Converts a computed color value: a color, "transparent", or a context color, which the
     * context color provider answers for the box (the box may be null).
     *
     * @throws DallaTorException when the value is no color
     */
    public Color parseColor(CSSValueImpl value, BoxView boxView) throws DallaTorException {
        if (value == null) {
            throw new DallaTorException("No color value");
        }
        if (value.isNumericalStringValue(CSSPropertyConstants.CSS_TRANSPARENT)) {
            return new Color(0, 0, 0, 0);
        }
        if (value.isColor()) {
            final RGBColor rgb = value.getRGBColorValue();
            return new Color(channel(rgb.getRed()), channel(rgb.getGreen()), channel(rgb.getBlue()));
        }
        final Color context = this.contextColorProvider.getColor(value, boxView);
        if (context != null) {
            return context;
        }
        final Color parsed = parse(value.getCssText());
        if (parsed == null) {
            throw new DallaTorException("Not a color: " + value.getCssText());
        }
        return parsed;
    }

    private static int channel(org.w3c.dom.css.CSSPrimitiveValue value) {
        return Math.max(0, Math.min(255,
            Math.round(value.getFloatValue(org.w3c.dom.css.CSSPrimitiveValue.CSS_NUMBER))));
    }

    public ContextColorProvider getContextColorProvider() {
        return this.contextColorProvider;
    }
}
