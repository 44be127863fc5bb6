package com.dallator.util.swing;

/**
 * Tells the listeners of a PageScroller the direction of the page scroll
 * that starts.
 */
public class PageScrollerStartEvent {

	private final boolean up;

	public PageScrollerStartEvent(boolean up) {
		this.up = up;
	}

	/**
	 * Return true if the scroll goes up, false if it goes down.
	 */
	public boolean isUp() {
		return up;
	}
}
