/*
 * A JComponent that hands all scrolling to a ScrollSupport built for it and adds two switchable
 * behaviours: redispatching mouse wheel events after it has processed them, and clipping
 * scrollRectToVisible requests to its own bounds. The scroll, scrollToViewport and unit or block
 * methods delegate to ScrollSupport; their short forms use a count of 1 and no animation. The
 * increment getters and getValidateRoot ask KeyStrokeFactory instead. Two inner listeners,
 * registered in the constructor, re-fire ScrollSupport's viewport and scrollPane property changes
 * from this component, so clients can listen here instead of on ScrollSupport.
 */
package com.dallator.util.swing;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import com.dallator.util.ObjectUtils;
import com.dallator.util.textdraw.GuiUtils;

/**
 * A JComponent which uses a {@link ScrollSupport} and offers convenience methods
 * for scrolling.
 * <p/>
 * Note that this component forwards the viewport and scrollPane property from the
 * underlying ScrollSupport.
 *
 * @see ScrollSupport
 */
public class ScrollableComponent extends JComponent {

	/**
	 * The viewport property name
	 */
	public static final String VIEWPORT_PROPERTY_NAME = "viewport";

	/**
	 * The viewport property default value
	 */
	public static final JViewport VIEWPORT_DEFAULT_VALUE = null;

	/**
	 * The scroll pane property name
	 */
	public static final String SCROLL_PANE_PROPERTY_NAME = "scrollPane";

	/**
	 * The scroll pane property default value
	 */
	public static final JScrollPane SCROLL_PANE_DEFAULT_VALUE = null;

	/**
	 * The redispatch mouse wheel events property name
	 */
	public static final String REDISPATCH_MOUSE_WHEEL_EVENTS_PROPERTY_NAME = "redispatchMouseWheelEvents";

	/**
	 * The redispatch mouse wheel events property default value
	 */
	public static final boolean REDISPATCH_MOUSE_WHEEL_EVENTS_DEFAULT_VALUE = false;

	/**
	 * The clip scroll requests property name
	 */
	public static final String CLIP_SCROLL_REQUESTS_PROPERTY_NAME = "clipScrollRequests";

	/**
	 * The clip scroll requests property default value
	 */
	public static final boolean CLIP_SCROLL_REQUESTS_DEFAULT_VALUE = false;

	/**
	 * The helper object to handle scrolling.
	 */
	private final ScrollSupport scrollSupport = new ScrollSupport(this);

	/**
	 * If set, mouse wheel events are redispatched after being processed.
	 */
	private boolean redispatchMouseWheel = REDISPATCH_MOUSE_WHEEL_EVENTS_DEFAULT_VALUE;

	/**
	 * If set, scroll requests are clipped to the bounds of this component.
	 */
	private boolean clipScroll = CLIP_SCROLL_REQUESTS_DEFAULT_VALUE;

	/**
	 * Creates a new ScrollableComponent with a default {@link ScrollSupport}.
	 */
	public ScrollableComponent() {
		// Re-fires ScrollSupport's viewport changes, through onViewportChanged, as this
		// component's own property change, so listeners added to the component see them.
		scrollSupport.addPropertyChangeListener(VIEWPORT_PROPERTY_NAME, new ViewportChangeListener());
		// Same forwarding for the scroll pane property, through onScrollPaneChanged.
		scrollSupport.addPropertyChangeListener(SCROLL_PANE_PROPERTY_NAME, new ScrollPaneChangeListener());
	}

	/**
	 * The scroll-support object used by this component.
	 * @return The scroll-support object used by this component.
	 */
	public final ScrollSupport getScrollableSupport() {
		// Returns the instance created at construction; the field is final and never replaced, so
		// callers may keep the reference.
		return scrollSupport;
	}

	/**
	 * Sets the cursor, but only if it differs from the current one.
	 *
	 * @param cursor new cursor for this component
	 */
	public void setCursor(final Cursor cursor) {
		// ObjectUtils.areEqual decides equality, so setting the current cursor again skips
		// super.setCursor and whatever work it triggers.
		if(!ObjectUtils.areEqual(cursor, getCursor())) {
			super.setCursor(cursor);
		}
	}

	/**
	 * Sets the cursor in a deferred fashion.
	 *
	 * @param cursor new cursor for this component
	 * @see #setCursor(java.awt.Cursor)
	 */
	public void setCursorLater(final Cursor cursor) {
		// Hands this component and the cursor to GuiUtils.setCursorLater, which decides when the
		// change is applied.
		GuiUtils.setCursorLater(this, cursor);
	}

	/**
	 * Enables or disables redispatching of mouse wheel events. 
	 *
	 * @param set if true redispatching will be performed, if false redispatching will not be performed
	 */
	public void setRedispatchMouseWheelEvents(final boolean set) {
		// An event is fired only on a real change, for example from false to true; setting the
		// current value again is silent.
		if(redispatchMouseWheel != set) {
			final boolean oldValue = redispatchMouseWheel;
			redispatchMouseWheel = set;
			firePropertyChange(REDISPATCH_MOUSE_WHEEL_EVENTS_PROPERTY_NAME, oldValue, set);
		}
	}

	/**
	 * Returns true if mouse wheel events will be redispatched.
	 * @return true if mouse wheel events will be redispatched, false if not
	 */
	public boolean isRedispatchMouseWheelEvents() {
		return redispatchMouseWheel;
	}

	/**
	 * Enables or disables clipping of scroll requests to the bounds of this component. 
	 *
	 * @param set if true clipping will be performed, if false it will not be performed
	 */
	public void setClipScrollRequests(final boolean set) {
		// Works like setRedispatchMouseWheelEvents: no event when the value is unchanged,
		// otherwise an event carrying the old and new flag. The flag takes effect on the next
		// scrollRectToVisible call.
		if(clipScroll != set) {
			final boolean oldValue = clipScroll;
			clipScroll = set;
			firePropertyChange(CLIP_SCROLL_REQUESTS_PROPERTY_NAME, oldValue, set);
		}
	}

	/**
	 * Returns true if scroll requests will be clipped. See {@link #setClipScrollRequests} for details.
	 *
	 * @return true if scroll requests will be clipped, false if not
	 *
	 * @see #scrollRectToVisible
	 */
	public boolean isClipScrollRequests() {
		return clipScroll;
	}
	
	// === scroll support

	final void onViewportChanged(final PropertyChangeEvent event) {
		// The old and new values are copied from ScrollSupport's event, but the new event's source
		// is this component; firePropertyChange fires nothing when both values are equal and
		// non-null.
		firePropertyChange(VIEWPORT_PROPERTY_NAME, event.getOldValue(), event.getNewValue());
	}
	/**
	 * Returns this ScrollSupport's viewport or null if there's no viewport.
	 * @return this ScrollSupport's viewport or null if there's no viewport.
	 */

	public JViewport getViewport() {
		// Answers straight from ScrollSupport; changes to the answer are announced under
		// VIEWPORT_PROPERTY_NAME.
		return scrollSupport.getViewport();
	}

	/**
	 * Returns true if this ScrollSupport has a viewport.
	 * @return true if this ScrollSupport has a viewport.
	 */
	public boolean hasViewport() {
		return scrollSupport.hasViewport();
	}

	/**
	 * Sets the scroll mode of the viewport, if there is one.
	 *
	 * @param scrollMode Specifies the ScrollMode to use with the viewport. 
	 *          Valid values are JViewport.BLIT_SCROLL_MODE, JViewport.BACKINGSTORE_SCROLL_MODE and JViewport.SIMPLE_SCROLL_MODE.
	 * @see javax.swing.JViewport
	 */
	public void setViewportScrollMode(final int scrollMode) {
		// Without a viewport the mode is discarded, not kept for a later viewport.
		final JViewport vp = scrollSupport.getViewport(); 
		if(vp != null) {
			vp.setScrollMode(scrollMode);
		}
	}

	/**
	 * Returns a rectangle which represents the current "view port rectangle", either taken from the ScrollSupport or,
	 * if that doesn't have a viewport, the components visible rectangle.
	 * @return the current "view port rectangle" of the component
	 */
	public Rectangle getViewPortRectangle() {
		final JViewport vp = scrollSupport.getViewport(); 
		if(vp != null) {
			// The viewport's view rectangle is in its view's coordinates. Converting it into this
			// component's coordinates makes it match the getVisibleRect fallback, even when this
			// component is not the view itself.
			return SwingUtilities.convertRectangle(vp.getView(), vp.getViewRect(), this); 
		} else {
			// Without a viewport, the visible part of this component is used instead.
			return getVisibleRect();
		}
	}

	
	final void onScrollPaneChanged(final PropertyChangeEvent event) {
		// Same forwarding as onViewportChanged, for the scroll pane property.
		firePropertyChange(SCROLL_PANE_PROPERTY_NAME, event.getOldValue(), event.getNewValue());
	}
	/**
	 * Returns this ScrollSupport's scroll pane or null if there's no such scroll pane.
	 * @return this ScrollSupport's scroll pane or null if there's no such scroll pane.
	 */

	public JScrollPane getScrollPane() {
		return scrollSupport.getScrollPane();
	}

	/**
	 * Returns true if this ScrollSupport has a scroll pane.
	 * @return true if this ScrollSupport has a scroll pane.
	 */
	public boolean hasScrollPane() {
		return scrollSupport.hasScrollPane();
	}

	/**
	 * Returns the validate root of this component.
	 * @return the validate root of this component
	 */
	public JComponent getValidateRoot() {
		// Comes from KeyStrokeFactory, not from ScrollSupport.
		return KeyStrokeFactory.getValidateRoot(this);
	}

	/**
	 * Return a corresponding relative point for a given absolute point.
	 *
	 * @param x absolute x
	 * @param y absolute y
	 * @return relative point corresponding to given absolute point
	 */
	public Point2D.Double getPoint(final int x, final int y) {
		// All four getPoint overloads delegate to GuiUtils with this component as reference. The
		// argument types select the direction: a Point2D.Double argument converts back to an
		// absolute Point.
		return GuiUtils.toRelativePoint(this, x, y);
	}

	/**
	 * Return a corresponding relative point for a given absolute point.
	 *
	 * @param point absolute point
	 * @return relative point corresponding to given absolute point
	 */
	public Point2D.Double getPoint(final Point point) {
		return GuiUtils.toRelativePoint(this, point);
	}

	/**
	 * Return a corresponding absolute point for a given relative point.
	 *
	 * @param point relative point
	 * @return absolute point corresponding to given relative point
	 */
	public Point getPoint(final Point2D.Double point) {
		return GuiUtils.toAbsolutePoint(this, point);
	}

	/**
	 * Return a corresponding relative point for a given absolute point relative to a rectangle.
	 * @param r the reference rectangle
	 * @param ax the absolute X-offset
	 * @param ay the absolute Y-offset
	 *
	 * @return relative point corresponding to given absolute point
	 */
	public Point2D.Double getPoint(final Rectangle r, double ax, double ay) {
		return GuiUtils.toRelativePointInRectangle(this, r, ax, ay);
	}

	/**
	 * Scrolls a point into a viewport position specified by a relative point, without animation.
	 * @param point the target point
	 * @param relativePoint specifies the relative position in the viewport where the target point will be located
	 */
	public void scrollToViewport(final Point2D.Double point, final Point2D.Double relativePoint) {
		// Always passes false for animation to ScrollSupport, whose variant takes the animation
		// flag as its last argument.
		scrollSupport.scrollToViewport(point, relativePoint, false); 
	}

	/**
	 * Scrolls a point into a viewport position specified by the given coordinates, without animation.
	 * @param point the target point
	 * @param relativeX location of the target point on the horizontal axis
	 * @param relativeY location of the target point on the vertical axis
	 */
	public void scrollToViewport(final Point2D.Double point, final int relativeX, final int relativeY) {
		scrollSupport.scrollToViewport(point, relativeX, relativeY, false); 
	}

	/**
	 * Scrolls a point into a viewport position specified by the given coordinates, without animation.
	 * @param x the x coordinate to scroll to, in component coordinates
	 * @param y the y coordinate to scroll to, in component coordinates 
	 * @param relativeX location of the target point on the horizontal axis
	 * @param relativeY location of the target point on the vertical axis
	 */
	public void scrollToViewport(final int x, final int y, final int relativeX, final int relativeY) {
		scrollSupport.scrollToViewport(x, y, relativeX, relativeY, false); 
	}

	/**
	 * Scrolls to the given point.
	 * Doesn't animate the scroll operation.
	 * @param comp the point to scroll to
	 * @see #scroll(Point, boolean)
	 */
	public void scroll(final Point comp) {
		// Same as scroll(comp, false).
		scrollSupport.scroll(comp, false);
	}

	/**
	 * Scrolls to the given location.
	 * Doesn't animate the scroll operation.
	 *
	 * @see #scroll(int, int, boolean)
	 */
	public void scroll(final int x, final int y) {
		// Same as scroll(x, y, false).
		scrollSupport.scroll(x, y, false);
	}

	/**
	 * Scrolls to the given point.
	 * @param comp the point to scroll to
	 * @param animate true to animate the scrolling
	 */
	public void scroll(final Point comp, final boolean animate) {
		// Passes animate through unchanged; what animation does is up to ScrollSupport.
		scrollSupport.scroll(comp, animate);
	}

	/**
	 * Scrolls to the given location.
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param animate true if animation of the scroll operation is wanted
	 */
	public void scroll(final int x, final int y, final boolean animate) {
		scrollSupport.scroll(x, y, animate);
	}

	/**
	 * Scrolls the view by the amount indicated by the mouse wheel event.
	 *
	 * @param e The mouse wheel event.
	 * @param animate Specifies whether scroll operation is animated.
	 */
	public void scrollByMouseWheelEvent(final MouseWheelEvent e, final boolean animate) {
		// Independent of setRedispatchMouseWheelEvents, which only affects processMouseWheelEvent.
		scrollSupport.scrollByMouseWheelEvent(e, animate);
	}


	// === scroll actions
	
	
	/**
	 * Returns the unit increment for scrolling up.
	 *
	 * @return the unit increment for scrolling up
	 */
	public int getUnitIncrementUp() {
		// The increment comes from KeyStrokeFactory while the scroll itself goes through
		// ScrollSupport, so the getter and the scroll methods are computed by different helpers.
		return KeyStrokeFactory.getUnitIncrementUp(this);
	}

	/**
	 * Scrolls the view one unit up without animation.
	 *
	 * @see #scrollUnitUp(int, boolean)
	 */
	public void scrollUnitUp() {
		// Same as scrollUnitUp(1, false).
		scrollSupport.scrollUnitUp(1, false); 
	}

	/**
	 * Scrolls the view {@code units} units up. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param units Number of units to scroll up.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollUnitUp
	 * @see #getUnitIncrementUp
	 */
	public void scrollUnitUp(final int units, final boolean animate) {
		// units is passed on as given; no check for zero or negative counts is made here.
		scrollSupport.scrollUnitUp(units, animate);
	}

	/**
	 * Returns the block increment for scrolling up.
	 *
	 * @return the block increment for scrolling up
	 */
	public int getBlockIncrementUp() {
		// From KeyStrokeFactory, like getUnitIncrementUp.
		return KeyStrokeFactory.getBlockIncrementUp(this);
	}

	/**
	 * Scrolls the view one block up without animation.
	 *
	 * @see #scrollBlockUp(int, boolean)
	 */
	public void scrollBlockUp() {
		// Same as scrollBlockUp(1, false).
		scrollSupport.scrollBlockUp(1, false);
	}

	/**
	 * Scrolls the view {@code blocks} blocks up. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param blocks Number of blocks to scroll up.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollBlockUp
	 * @see #getBlockIncrementUp
	 */
	public void scrollBlockUp(final int blocks, final boolean animate) {
		// blocks is passed on unchecked, like units in scrollUnitUp.
		scrollSupport.scrollBlockUp(blocks, animate);
	}

	/**
	 * Returns the unit increment for scrolling down.
	 *
	 * @return the unit increment for scrolling down
	 */
	public int getUnitIncrementDown() {
		return KeyStrokeFactory.getUnitIncrementDown(this);
	}

	/**
	 * Scrolls the view one unit down without animation.
	 *
	 * @see #scrollUnitDown(int, boolean)
	 */
	public void scrollUnitDown() {
		// Same as scrollUnitDown(1, false).
		scrollSupport.scrollUnitDown(1, false);
	}

	/**
	 * Scrolls the view {@code units} units down. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param units Number of units to scroll down.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollUnitDown
	 * @see #getUnitIncrementDown
	 */
	public void scrollUnitDown(final int units, final boolean animate) {
		// units is passed on unchecked.
		scrollSupport.scrollUnitDown(units, animate);
	}

	/**
	 * Returns the block increment for scrolling down.
	 *
	 * @return the block increment for scrolling down
	 */
	public int getBlockIncrementDown() {
		return KeyStrokeFactory.getBlockIncrementDown(this);
	}

	/**
	 * Scrolls the view one block down without animation.
	 *
	 * @see #scrollBlockDown(int, boolean)
	 */
	public void scrollBlockDown() {
		// Same as scrollBlockDown(1, false).
		scrollSupport.scrollBlockDown(1, false);
	}

	/**
	 * Scrolls the view {@code blocks} blocks down. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param blocks Number of blocks to scroll down.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollBlockDown
	 * @see #getBlockIncrementDown
	 */
	public void scrollBlockDown(final int blocks, final boolean animate) {
		scrollSupport.scrollBlockDown(blocks, animate);
	}

	/**
	 * Returns the unit increment for scrolling left.
	 *
	 * @return the unit increment for scrolling left
	 */
	public int getUnitIncrementLeft() {
		return KeyStrokeFactory.getUnitIncrementLeft(this);
	}

	/**
	 * Scrolls the view one unit left without animation.
	 *
	 * @see #scrollUnitLeft(int, boolean)
	 */
	public void scrollUnitLeft() {
		// Same as scrollUnitLeft(1, false).
		scrollSupport.scrollUnitLeft(1, false);
	}

	/**
	 * Scrolls the view {@code units} units left. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param units The number of units to scroll to the left.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollUnitLeft
	 * @see #getUnitIncrementLeft
	 */
	public void scrollUnitLeft(final int units, final boolean animate) {
		scrollSupport.scrollUnitLeft(units, animate);
	}

	/**
	 * Returns the block increment for scrolling left.
	 *
	 * @return the block increment for scrolling left
	 */
	public int getBlockIncrementLeft() {
		return KeyStrokeFactory.getBlockIncrementLeft(this);
	}

	/**
	 * Scrolls the view one block left without animation.
	 *
	 * @see #scrollBlockLeft(int, boolean)
	 */
	public void scrollBlockLeft() {
		// Same as scrollBlockLeft(1, false).
		scrollSupport.scrollBlockLeft(1, false);
	}

	/**
	 * Scrolls the view {@code blocks} blocks left. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param blocks The number of blocks to scroll to the left.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollBlockLeft
	 * @see #getBlockIncrementLeft
	 */
	public void scrollBlockLeft(final int blocks, final boolean animate) {
		scrollSupport.scrollBlockLeft(blocks, animate);
	}

	/**
	 * Returns the unit increment for scrolling right.
	 *
	 * @return the unit increment for scrolling right
	 */
	public int getUnitIncrementRight() {
		return KeyStrokeFactory.getUnitIncrementRight(this);
	}

	/**
	 * Scrolls the view one unit to the right without animation.
	 *
	 * @see #scrollUnitRight(int, boolean)
	 */
	public void scrollUnitRight() {
		// Same as scrollUnitRight(1, false).
		scrollSupport.scrollUnitRight(1, false);
	}

	/**
	 * Scrolls the view {@code units} units right. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param units The number of units to scroll to the right.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollUnitRight
	 * @see #getUnitIncrementRight
	 */
	public void scrollUnitRight(final int units, final boolean animate) {
		scrollSupport.scrollUnitRight(units, animate);
	}

	/**
	 * Returns the block increment for scrolling right.
	 *
	 * @return the block increment for scrolling right
	 */
	public int getBlockIncrementRight() {
		return KeyStrokeFactory.getBlockIncrementRight(this);
	}

	/**
	 * Scrolls the view one block to the right without animation.
	 *
	 * @see #scrollBlockRight(int, boolean)
	 */
	public void scrollBlockRight() {
		// Same as scrollBlockRight(1, false).
		scrollSupport.scrollBlockRight(1, false);
	}

	/**
	 * Scrolls the view {@code blocks} blocks right. If
	 * {@code animate} is set to {@code true} the scroll operation is animated.
	 *
	 * @param blocks The number of blocks to scroll to the right.
	 * @param animate true, if scrolling should be animated.
	 *
	 * @see #scrollBlockRight
	 * @see #getBlockIncrementRight
	 */
	public void scrollBlockRight(final int blocks, final boolean animate) {
		scrollSupport.scrollBlockRight(blocks, animate);
	}
	
	// === listeners

	/**
	 * Redispatches mouse wheel events after processing if redispatching is enabled.
	 * @param event The event.
	 *
	 * @see #setRedispatchMouseWheelEvents
	 */
	protected void processMouseWheelEvent(final MouseWheelEvent event) {
		// super runs first, so this component's own wheel listeners get the event before a copy is
		// handed to GuiUtils.redispatchMouseEvent.
		super.processMouseWheelEvent(event);
		if(redispatchMouseWheel) {
			GuiUtils.redispatchMouseEvent(this, event);
		}
	}

	/**
	 * Scrolls the given rectangle into view. If clipping of scroll requests is
	 * enabled, the rectangle is first intersected with the bounds of this component.
	 * @param aRect the rectangle to scroll into view
	 *
	 * @see #setClipScrollRequests
	 */
	public void scrollRectToVisible(Rectangle aRect) {
		// A null rectangle skips clipping and goes straight to JComponent.scrollRectToVisible.
		if(clipScroll && aRect != null) {
			// These are the bounds in this component's own coordinates, the same space aRect is
			// expressed in.
			Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
			// Writes the intersection into r and leaves the caller's rectangle unchanged. For
			// example, a size of 200x100 and aRect (150, 80, 100, 50) give (150, 80, 50, 20).
			Rectangle.intersect(aRect, r, r);
			aRect = r;
		}
		super.scrollRectToVisible(aRect);
	}
	
	/**
	 * Registered in the constructor; forwards every viewport change to onViewportChanged.
	 */
	final class ViewportChangeListener implements PropertyChangeListener {

		public void propertyChange(final PropertyChangeEvent event) {
			onViewportChanged(event);
		}
	}

	/**
	 * Registered in the constructor; forwards every scroll pane change to onScrollPaneChanged.
	 */
	final class ScrollPaneChangeListener implements PropertyChangeListener {

		public void propertyChange(final PropertyChangeEvent event) {
			onScrollPaneChanged(event);
		}
		
	}
}
