/*
 * Int constants zero to four, implicitly static and final.
 */
package com.dallator.xml.core.view;

public interface NumericFlags {
	public static int ZERO = 0;
	public static int ONE = 1;
	public static int TWO =2;
	public static int THREE = 3;
	public static int FOUR = 4;
}
