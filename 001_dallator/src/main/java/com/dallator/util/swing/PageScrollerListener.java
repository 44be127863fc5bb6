package com.dallator.util.swing;

/**
 * Listener of a PageScroller under the names of the scroll session: a
 * session starts with the first page scroll and ends when the user stops
 * paging; within it each page scroll starts and ends, and reaching the top
 * or bottom is reported as end reached.  The ViewportListener calls the
 * PageScroller makes are passed on to these methods.
 */
public interface PageScrollerListener extends ViewportListener {

	/** The first page scroll of a session starts. */
	void sessionStart(PageScrollerStartEvent event);

	/** The session has ended. */
	void sessionEnd();

	/** A page scroll starts. */
	void scrollingStart(PageScrollerStartEvent event);

	/** The page scroll has ended. */
	void scrollingEnd();

	/** No further page can be scrolled in the direction of the event. */
	void endReached(PageScrollerStartEvent event);

	default void selectEntry(PageScrollEvent e) {
		sessionStart(e);
	}

	default void clearAll() {
		sessionEnd();
	}

	default void updateEntry(PageScrollEvent e) {
		scrollingStart(e);
	}

	default void reset() {
		scrollingEnd();
	}

	default void addEntry(PageScrollEvent e) {
		endReached(e);
	}
}
