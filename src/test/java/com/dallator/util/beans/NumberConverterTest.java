/*
 * Checks the float and integer converters that turn a number into display text and back, with
 * scaling, rounding, offset, suffix and a default for text that does not parse.
 */
package com.dallator.util.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The converters behind the string states of the number property actions.
 */
class NumberConverterTest {

	@Test
	void zoomIsShownAsRoundedPercentAndParsedBack() {
		FloatNumberConverter converter = new FloatNumberConverter();
		// With base 100, 1.0f shows as 100, and rounding turns 1.2549 × 100 = 125.49 into "125%".
		// Parsing divides by the base, so "150 %" gives 1.5, while "big" or empty text gives the
		// default 0.75.
		converter.setBase(100f);
		converter.setRoundValue(true);
		converter.setSuffix("%");
		converter.setDefaultValue(0.75f);
		assertEquals("100%", converter.floatToString(1.0f));
		assertEquals("125%", converter.floatToString(1.2549f));
		assertEquals(1.5f, converter.stringToFloat("150 %"), 1e-6);
		assertEquals(2f, converter.stringToFloat("200"), 1e-6);
		assertEquals(0.75f, converter.stringToFloat("big"), 1e-6);
		assertEquals(0.75f, converter.stringToFloat(""), 1e-6);
	}

	@Test
	void pageIndexIsShownWithOffsetAndSuffix() {
		IntegerNumberConverter converter = new IntegerNumberConverter();
		// With offset 1, index 0 shows as "1 / 7" and "5 / 7" parses back to 4; "5.5" is not an
		// integer and falls back to the default 3.
		converter.setOffset(1);
		converter.setSuffix(" / 7");
		converter.setDefaultValue(3);
		assertEquals("1 / 7", converter.intToString(0));
		assertEquals(4, converter.stringToInt("5 / 7"));
		assertEquals(3, converter.stringToInt("5.5"));
	}
}
