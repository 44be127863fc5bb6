package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.Scrollable;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;

/**
 * A ScrollPaneLayout whose preferred size always leaves room for a vertical
 * scroll bar of the given width, so that scroll panes placed side by side
 * keep the same width whether their scroll bar shows or not.
 */
public class ScrollPaneLayoutExt extends ScrollPaneLayout {

	private final int scrollBarWidth;

	public ScrollPaneLayoutExt(int scrollBarWidth) {
		this.scrollBarWidth = scrollBarWidth;
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension size = super.preferredLayoutSize(parent);
		if (vsbPolicy != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER && !isScrollBarCounted()) {
			size.width += scrollBarWidth;
		}
		return size;
	}

	/**
	 * Return true if ScrollPaneLayout counts the vertical scroll bar in the
	 * preferred width: always with a scroll bar shown always, else when the
	 * view is taller than the viewport wants to be.
	 */
	private boolean isScrollBarCounted() {
		if (vsb == null) {
			return false;
		}
		if (vsbPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS) {
			return true;
		}
		if (viewport != null) {
			Component view = viewport.getView();
			if (view != null) {
				boolean canScroll = !(view instanceof Scrollable) || !((Scrollable) view).getScrollableTracksViewportHeight();
				return canScroll && view.getPreferredSize().height > viewport.getPreferredSize().height;
			}
		}
		return false;
	}
}
