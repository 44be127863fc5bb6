/*
 * Character text that converters read, which also reports the language at a given offset.
 */
package com.dallator.edf.inline;

interface CharConverterContext
    extends CharSequence
{

	String languageAt(int offset);

}
