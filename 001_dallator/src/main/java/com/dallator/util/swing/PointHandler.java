/*
 * Callback interface that receives IntPoint values one at a time, plus a reset signal.
 */
package com.dallator.util.swing;

public interface PointHandler {

	void onPoint(IntPoint p);

	void onReset();
}
