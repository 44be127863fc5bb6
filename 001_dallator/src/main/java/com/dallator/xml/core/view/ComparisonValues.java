/*
 * String constants naming the three outcomes of a comparison.
 */
package com.dallator.xml.core.view;

public interface ComparisonValues {

	public static String LESS = "-ro-less";
	public static String EQUAL = "-ro-equal";
	public static String GREATER = "-ro-greater";
}
