package com.dallator.edf.format;

/**
 * A FormatProvider that a format collection uses to read the formats of its elements.
 */
public interface FormatFilter extends FormatProvider {
}
