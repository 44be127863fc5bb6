/*
 * Converts a length format of one kind into the equal format of this iterator's descriptor, going
 * between attribute formats and CSS style formats. When the source and target kinds match, the
 * value text is just looked up again. Otherwise the text is parsed as a CSS value, with a pixel
 * unit added to bare attribute numbers, and rebuilt in the target's notation. Any unsupported
 * pairing, failed parse or non-primitive value gives null.
 */
package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.css.CSSToolkit;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

public class LengthIterator implements FormatIterator {

    /**
     * A parser with this handler reports no errors, so bad input shows only as a null or partial
     * parse result.
     */
    final class EmptyErrorHandler implements ErrorHandler {

        public void error(CSSParseException e) throws CSSException {
        }

        public void fatalError(CSSParseException exception) throws CSSException {
        }

        public void warning(CSSParseException exception) throws CSSException {
        }

    }

    private final FormatDescriptor descriptor;

    public LengthIterator(FormatDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Format next(Format source) {
        // Only the AttributeFormat and StyleFormat sources, each paired with an attribute or style
        // descriptor, are handled; any other combination falls through to null.
        if (source instanceof AttributeFormat ) {
            if (descriptor instanceof AttributeFormatDescriptor) {
                return descriptor.getFormat(source.getValueText());
            } else if (descriptor instanceof StyleFormatDescriptor) {
                return toFormat(parseLength(source.getValueText()));
            }
        } else if (source instanceof StyleFormat ) {
            if (descriptor instanceof StyleFormatDescriptor) {
                return descriptor.getFormat(source.getValueText());
            } else if (descriptor instanceof AttributeFormatDescriptor) {
                return toFormat(parseCssValue(source.getValueText()));
            }
        }
        return null;
    }

    private CSSValueImpl parseLength(String valueText) {
        // A plain attribute number gets the pixel unit appended before it is parsed; percentages
        // keep their sign and lengths their unit.
        if (valueText.length() > 0 && Character.isDigit(valueText.charAt(valueText.length() - 1))) {
            valueText += CSSToolkit.getUnitString(CSSValueImpl.CSS_PX);
        }
        return parseCssValue(valueText);
    }

    private CSSValueImpl parseCssValue(String valueText) {
        try {
            CSSOMParser parser = new CSSOMParser();
            // Ignore parse errors
            parser.setErrorHandler(new EmptyErrorHandler());
            return (CSSValueImpl)parser.parsePropertyValue(CSSToolkit.createInputSource(valueText));
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private Format toFormat(CSSValueImpl value) {
        if (value != null && value.isPrimitiveValue()) {
            short unit = value.getPrimitiveType();
            if (descriptor instanceof AttributeFormatDescriptor) {
                if (value.isRelativeLengthOrPercentage()) {
                    // Relative lengths and percentages keep their float value and unit. Absolute
                    // lengths are converted to pixels and rounded to a whole number without a
                    // unit, for example 12.6px becomes "13" and 1in becomes "96".
                    return descriptor.getFormat(value.getFloatValue(unit) + CSSToolkit.getUnitString(unit));
                } else if (value.isAbsoluteLength()) {
                    return descriptor.getFormat("" + Math.round(value.getFloatValue(CSSValueImpl.CSS_PX)));
                }
            } else if (descriptor instanceof StyleFormatDescriptor) {
                if (value.isRelativeLengthOrPercentage()
                        || value.isAbsoluteLength()) {
                    // A style format keeps the parsed unit. Concatenating a float with a string
                    // prints it in Java float form, so 50% becomes "50.0%".
                    return descriptor.getFormat(value.getFloatValue(unit) + CSSToolkit.getUnitString(unit));
                }
            }
        }
        return null;
    }

}
