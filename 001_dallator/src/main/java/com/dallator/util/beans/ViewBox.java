package com.dallator.util.beans;

/**
 * Common base of the number formats of this package.
 *
 * @see IntegerFormat
 */
public interface ViewBox {
}
