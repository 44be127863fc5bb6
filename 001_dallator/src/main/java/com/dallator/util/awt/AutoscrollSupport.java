package com.dallator.util.awt;

import com.dallator.util.beans.BeanObject;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Implements the autoscrolling of a component during drag and drop: when
 * the cursor comes within the autoscroll insets of the visible part, the
 * component is scrolled so that the insets around the cursor become
 * visible.  The "autoscrolls" and "autoscrollInsets" properties are bound.
 */
public class AutoscrollSupport extends BeanObject {

	public static final String AUTOSCROLLS_PROPERTY_NAME = "autoscrolls";

	public static final String AUTOSCROLL_INSETS_PROPERTY_NAME = "autoscrollInsets";

	private final JComponent component;

	private boolean autoscrolls = true;

	private Insets autoscrollInsets = new Insets(0, 0, 0, 0);

	public AutoscrollSupport(JComponent component) {
		this.component = component;
	}

	public void setAutoscrolls(boolean autoscrolls) {
		if (autoscrolls != this.autoscrolls) {
			this.autoscrolls = autoscrolls;
			firePropertyChange(AUTOSCROLLS_PROPERTY_NAME, !autoscrolls, autoscrolls);
		}
	}

	public boolean getAutoscrolls() {
		return autoscrolls;
	}

	/**
	 * Set the insets of the region along the visible edges that makes the
	 * component scroll; null means no such region.
	 */
	public void setAutoscrollInsets(Insets insets) {
		Insets newInsets = insets != null ? (Insets) insets.clone() : new Insets(0, 0, 0, 0);
		if (!newInsets.equals(autoscrollInsets)) {
			Insets oldInsets = autoscrollInsets;
			autoscrollInsets = newInsets;
			firePropertyChange(AUTOSCROLL_INSETS_PROPERTY_NAME, oldInsets, newInsets);
		}
	}

	public Insets getAutoscrollInsets() {
		return (Insets) autoscrollInsets.clone();
	}

	/**
	 * Scroll the component if the cursor location, in component coordinates,
	 * lies within the autoscroll insets of the visible rectangle.
	 */
	public void autoscroll(Point cursorLocation) {
		if (autoscrolls && cursorLocation != null) {
			Rectangle visible = component.getVisibleRect();
			Insets i = autoscrollInsets;
			boolean nearEdge = cursorLocation.x < visible.x + i.left
				|| cursorLocation.x >= visible.x + visible.width - i.right
				|| cursorLocation.y < visible.y + i.top
				|| cursorLocation.y >= visible.y + visible.height - i.bottom;
			if (nearEdge) {
				component.scrollRectToVisible(new Rectangle(cursorLocation.x - i.left, cursorLocation.y - i.top,
					i.left + i.right, i.top + i.bottom));
			}
		}
	}
}
