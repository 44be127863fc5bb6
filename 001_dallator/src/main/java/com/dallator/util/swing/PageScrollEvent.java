package com.dallator.util.swing;

/**
 * The event a PageScroller passes to its ViewportListeners: the direction
 * of the page scroll.
 */
public class PageScrollEvent extends PageScrollerStartEvent {

	public PageScrollEvent(boolean up) {
		super(up);
	}
}
