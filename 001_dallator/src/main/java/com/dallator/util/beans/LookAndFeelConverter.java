package com.dallator.util.beans;

/**
 * Converts look and feel class names to their display names.
 */
public interface LookAndFeelConverter {

	/**
	 * Return the display name of the look and feel class, or null if it is
	 * unknown.
	 */
	public String getName(String className);
}
