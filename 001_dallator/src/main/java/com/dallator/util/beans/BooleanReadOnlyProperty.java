package com.dallator.util.beans;

/**
 * A boolean property whose value may be read and observed, but not set
 * through this interface.
 *
 * @see BooleanValue
 */
public interface BooleanReadOnlyProperty extends Boundary {
}
