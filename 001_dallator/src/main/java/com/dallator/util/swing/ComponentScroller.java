/*
 * Adds middle-button autoscrolling to one Swing component. A middle press while enabled anchors a
 * point, pointer movement sets an offset from that anchor, and a repeating Swing timer scrolls the
 * component by a scaled share of that offset on every tick until scrolling stops. setComponent
 * attaches the four listeners that drive this state and removes them from the previous component.
 * Anchor and offset are kept in the coordinates of the scroll parent supplied by KeyStrokeFactory,
 * which also performs the scrolling and reports which axes can scroll. paint draws the cursor-like
 * indicator at the anchor, and nothing here calls it, so it shows only if the component's own
 * painting invokes it.
 */
package com.dallator.util.swing;

import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.textdraw.ShapePainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A ComponentScroller provides logic and output to support <em>scrolling</em> of a component
 * by pressing the middle mouse button and then moving the mouse over the component.
 */
public class ComponentScroller extends BeanObject
{
	/*------------------------------------------------------------------------------------------------------
	 * PRIVATE STATIC CONSTANTS
	 *-----------------------------------------------------------------------------------------------------*/
	
	/**
	 * The color to use when filling the outer ring of the scroll indicator.
	 */
	private static final Color highlightColor = new Color(255, 255, 255, 127);
	/**
	 * The color to use when drawing the arrows (if not enabled).
	 */
	private static final Color inactiveArrowColor = new Color(63, 63, 63, 31);
	/**
	 * The color to use when drawing shadows.
	 */
	private static final Color shadowColor = new Color(127, 127, 127, 127);
	/**
	 * The line stroke to use.
	 */
	private final static BasicStroke outlineStroke = new BasicStroke(1.0f);

	/*------------------------------------------------------------------------------------------------------
	 * PRIVATE FIELDS
	 *-----------------------------------------------------------------------------------------------------*/
	
	/**
	 * The JComponent that is subject to scrolling.
	 */
	private JComponent component;
	/**
	 * The enabled state.
	 */
	private boolean enabled;
	/**
	 * The scrolling state.
	 */
	private boolean scrolling;
	/**
	 * Half the outermost diameter of the scroll cursor, in pixels.
	 */
	private int size = 15;
	/**
	 * The scrolling speed factor. 0 means no scrolling, anything greater than 0 factors the scroll speed.
	 */
	private float speed = 1.0f;

	/**
	 * Anchor of the current scroll in scroll-parent coordinates, set by startScroll and reset to
	 * zero by stopScroll.
	 */
	private int startX;
	private int startY;
	/**
	 * Current pointer offset from the anchor in pixels; scrollStep scales it into each tick's
	 * distance, so a larger offset scrolls faster.
	 */
	private int deltaX;
	private int deltaY;
	/**
	 * Offset of every drop shadow from its shape: one pixel right and one pixel down.
	 */
	private float shadowX = 1;
	private float shadowY = 1;
	/**
	 * Exists only while scrolling: created in startScroll, then stopped and dropped in stopScroll.
	 */
	private Timer scrollTimer;

	/**
	 * Kept so that setComponent can detach exactly these listener instances from the previous
	 * component.
	 */
	private EscapeKeyListener keyListener;
	private PressListener pressListener;
	private DragListener dragListener;
	private WheelListener wheelListener;

	/*------------------------------------------------------------------------------------------------------
	 * CONSTRUCTORS
	 *-----------------------------------------------------------------------------------------------------*/
	
	/**
	 * Creates an uninitialized ComponentScroller.
	 */
	public ComponentScroller()
	{
		super();
	}

	/**
	 * Creates a new ComponentScroller that will provide logic and output for the specified component.
	 * 
	 * @param component
	 *            The component to enable scrolling on.
	 */
	public ComponentScroller(final JComponent component)
	{
		super();
		setComponent(component);
	}

	/**
	 * Sets the value of the <em>component</em> property.
	 * 
	 * @param newComponent
	 *            The new component that this scroller is attached to.
	 */
	public void setComponent(final JComponent newComponent)
	{
		// When the component is unchanged according to ObjectUtils.areEqual, nothing happens, so
		// listeners are never doubled and no property change fires.
		if (!ObjectUtils.areEqual(newComponent, component))
		{
			try
			{
				// Listeners leave the old component first so it stops driving this scroller; a
				// failure here is printed and does not block attaching to the new component.
				if (component != null)
				{
					component.removeKeyListener(keyListener);
					keyListener = null;
					component.removeMouseListener(pressListener);
					pressListener = null;
					component.removeMouseMotionListener(dragListener);
					dragListener = null;
					component.removeMouseWheelListener(wheelListener);
					wheelListener = null;
				}
			} catch (final Throwable t)
			{
				t.printStackTrace();
			}
			final JComponent oldComponent = component;
			component = newComponent;
			try
			{
				if (component != null)
				{
					keyListener = new EscapeKeyListener();
					component.addKeyListener(keyListener);
					pressListener = new PressListener();
					component.addMouseListener(pressListener);
					dragListener = new DragListener();
					component.addMouseMotionListener(dragListener);
					wheelListener = new WheelListener();
					component.addMouseWheelListener(wheelListener);
				}
			} catch (final Throwable t)
			{
				t.printStackTrace();
			}
			// Fired only after the new listeners are in place, with the old value captured before
			// the field was overwritten.
			firePropertyChange("component", oldComponent, component);
		}
	}

	/**
	 * Gets the value of the <em>component</em> property.
	 * 
	 * @return The component that is curently attached to this scroller.
	 */
	public JComponent getComponent()
	{
		return component;
	}

	/**
	 * Sets the value of the <em>speed</em> property.
	 * 
	 * @param newSpeed
	 *            The new scrolling speed factor. 0 means no scrolling, positive values factor the scrolling
	 *            speed; negative values are treated as 0.
	 */
	public void setSpeed(final float newSpeed)
	{
		// Negative input becomes 0, which rounds every step to zero. Example: -2 becomes 0, while
		// 1.5 stays 1.5.
		speed = Math.max(0, newSpeed);
	}

	/**
	 * Gets the value of the <em>speed</em> property.
	 * 
	 * @return The current value.
	 */
	public float getSpeed()
	{
		return speed;
	}

	/**
	 * Sets the value of the <em>size</em> property.
	 * 
	 * @param newSize
	 *            The new value, half the outermost diameter of the scroll cursor, in pixels.
	 */
	public void setSize(final int newSize)
	{
		// Only a real change repaints, so an active indicator is redrawn at its new size.
		if (newSize != size)
		{
			size = newSize;
			if (component != null)
			{
				component.repaint();
			}
		}
	}

	/**
	 * Gets the value of the <em>size</em> property.
	 * 
	 * @return The current value.
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the value of the <em>enabled</em> property.
	 * 
	 * @param newEnabled
	 *            The new value. Disabling this scroller will also stop its scrolling activity.
	 */
	public void setEnabled(final boolean newEnabled)
	{
		if (newEnabled != enabled)
		{
			enabled = newEnabled;
			// Disabling mid-scroll ends it at once; because enabled starts false, the scroller
			// ignores presses until setEnabled(true) is called.
			if (!enabled)
			{
				stopScroll();
			}
		}
	}

	/**
	 * Gets the value of the <em>enabled</em> property.
	 * 
	 * @return The current value.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Gets the value of the <em>scrolling</em> property.
	 * 
	 * @return <code>true</code> if scrolling is currently active, otherwise <code>false</code>.
	 */
	public boolean isScrollingEnabled()
	{
		// Reports whether a scroll is active, not the enabled property.
		return scrolling;
	}

	/*------------------------------------------------------------------------------------------------------
	 * SCROLL SUPPORT
	 *-----------------------------------------------------------------------------------------------------*/
	
	/**
	 * Starts scrolling on the current component for the given mouse press.
	 * 
	 * @param event
	 *            The mouse event that started the scrolling.
	 */
	void startScroll(final MouseEvent event)
	{
		// Any running scroll is ended first, so the !scrolling test below always holds and only
		// enabled decides whether a new scroll starts.
		stopScroll();
		if ((!scrolling) && (enabled))
		{
			scrolling = true;
			// The press point is stored in the scroll parent's coordinates; paint converts it back
			// into component coordinates each time it draws.
			final Point componentPos = SwingUtilities.convertPoint(component,
					event.getX(), event.getY(),
					KeyStrokeFactory.getScrollParent(component));
			startX = componentPos.x;
			startY = componentPos.y;
			deltaX = 0;
			deltaY = 0;
			// A zero-delay repeating timer calls scrollStep again and again on the event thread,
			// each tick using the offset current at that moment.
			scrollTimer = new Timer(0, new ScrollTimerListener());
			scrollTimer.setRepeats(true);
			scrollTimer.start();
			component.repaint();
		}
	}

	/**
	 * Immediately stops scrolling of the component.
	 */
	void stopScroll()
	{
		if (scrolling)
		{
			scrolling = false;
			startX = 0;
			startY = 0;
			deltaX = 0;
			deltaY = 0;
			// scrolling was true, so scrollTimer is non-null here; the repaint below removes the
			// indicator.
			scrollTimer.stop();
			scrollTimer = null;
			component.repaint();
		}
	}

	/**
	 * Updates scrolling depending on the mouse location from the specified event.
	 * 
	 * @param event
	 *            The mouse event holding the current mouse location.
	 */
	void updateScroll(final MouseEvent event)
	{
		if (scrolling)
		{
			final Point componentPos = SwingUtilities.convertPoint(component,
					event.getX(), event.getY(),
					KeyStrokeFactory.getScrollParent(component));
			// The offset is recomputed against the fixed anchor on each event, not accumulated.
			deltaX = componentPos.x - startX;
			deltaY = componentPos.y - startY;
			component.repaint();
		}
	}

	/**
	 * Executes a single scroll step.
	 */
	void scrollStep()
	{
		if (component != null)
		{
			// Each tick scrolls by offset / 5 * speed, rounded. Example: an offset of 23 at speed
			// 1 gives 4.6, rounded to 5 pixels per tick; offsets from -2 to 2 round to 0, leaving
			// a small dead zone around the anchor.
			KeyStrokeFactory.scrollBy(component, Math.round(deltaX / 5.0f
					* speed), Math.round(deltaY / 5.0f * speed));
		}
	}

	/*------------------------------------------------------------------------------------------------------
	 * Graphics support
	 *-----------------------------------------------------------------------------------------------------*/
	
	/**
	 * Paints the scroll cursor on the component.
	 * 
	 * @param graphics
	 *            The graphics context to use when drawing.
	 */
	public void paint(final Graphics graphics)
	{
		// Draws only while scrolling; the copied Graphics keeps the hint, stroke and colour
		// changes below out of the caller's context and is disposed afterwards.
		if (scrolling && (component != null))
		{
			final Graphics2D g2 = (Graphics2D) graphics.create();
			final Point compPos = SwingUtilities.convertPoint(KeyStrokeFactory
					.getScrollParent(component), startX, startY, component);
			// The half-pixel offset places the one-pixel outlines on pixel centres for
			// anti-aliased drawing.
			drawIndicator(g2, compPos.x + 0.5f, compPos.y + 0.5f);
			g2.dispose();
		}
	}

	/**
	 * Draws the scroll indicator resembling the cursor.
	 * 
	 * @param g2
	 *            The graphics context to use when drawing.
	 * @param centerX
	 *            The center x location to draw at.
	 * @param centerY
	 *            The center y location to draw at.
	 */
	private void drawIndicator(final Graphics2D g2, final float centerX,
			final float centerY)
	{
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// All parts scale from size. With the default 15: cursor 30, dot 5, dot-to-arrow gap 6.67,
		// arrows 10 wide and 5 deep, ring radius 15, so the up arrow spans from 11.67 to 6.67
		// pixels above the centre, inside the ring.
		final float cursorSize = size * 2;
		final float dotSize = cursorSize / 6;
		final float dotDist = cursorSize / 4.5f;
		final float arrowLength = cursorSize / 6;
		final float arrowWidth = cursorSize / 3;
		final float d = dotSize / 2;
		final float r = cursorSize / 2;

		final Ellipse2D.Float dot = new Ellipse2D.Float(centerX - d, centerY - d,
				dotSize, dotSize);
		final Ellipse2D.Float dotShadow = new Ellipse2D.Float(centerX - d + shadowX,
				centerY - d + shadowY, dotSize, dotSize);
		final Ellipse2D.Float ring = new Ellipse2D.Float(centerX - r, centerY - r,
				cursorSize, cursorSize);
		final Ellipse2D.Float ringShadow = new Ellipse2D.Float(centerX - r + shadowX,
				centerY - r + shadowY, cursorSize, cursorSize);

		// The painting order layers the shapes: ring shadow outline, translucent ring fill, dot
		// shadow, then the black ring outline and dot on top.
		g2.setStroke(outlineStroke);
		g2.setColor(shadowColor);
		g2.draw(ringShadow);
		g2.setColor(highlightColor);
		g2.fill(ring);
		g2.setColor(shadowColor);
		g2.fill(dotShadow);
		g2.setColor(Color.BLACK);
		g2.draw(ring);
		g2.setColor(Color.BLACK);
		g2.fill(dot);

		// Each axis is queried separately so that a direction the component cannot scroll is shown
		// with faint arrows.
		final boolean enableVertical = KeyStrokeFactory.isVerticallyScrollable(component);
		final boolean enableHorizontal = KeyStrokeFactory.isHorizontallyScrollable(component);
		final ShapePainter painter = ShapePainter.getInstance();

		drawUpArrow(g2, centerX - arrowWidth / 2, centerY - dotDist
				- arrowLength, arrowWidth, arrowLength, enableVertical, painter);
		drawDownArrow(g2, centerX - arrowWidth / 2, centerY + dotDist, arrowWidth,
				arrowLength, enableVertical, painter);
		// Horizontal arrows pass length as width and width as height, turning the vertical arrow
		// box sideways.
		drawLeftArrow(g2, centerX - dotDist - arrowLength, centerY - arrowWidth / 2,
				arrowLength, arrowWidth, enableHorizontal, painter);
		drawRightArrow(g2, centerX + dotDist, centerY - arrowWidth / 2, arrowLength,
				arrowWidth, enableHorizontal, painter);
	}

	/**
	 * Gets the appropriate arrow color (depending on the arrow's enabled state)
	 * 
	 * @param enable
	 *            State of the arrow.
	 * @return The color to draw the arrow in.
	 */
	private Color arrowColor(final boolean enable)
	{
		return enable ? Color.BLACK : inactiveArrowColor;
	}

	/**
	 * Paints an up-facing arrow on the given graphics context at the given location and size, with the specified
	 * enabled state.
	 * If enabled, the arrow will be painted with a gray drop-shadow effect.
	 * 
	 * @param g2
	 *            The graphics context to paint on.
	 * @param x
	 *            The west-most x location of the arrow.
	 * @param y
	 *            The top-most y location of the arrow.
	 * @param width
	 *            The width of the arrow.
	 * @param height
	 *            The height of the arrow.
	 * @param enabled
	 *            <code>true</code> to enable, <code>false</code> to disable the arrow.
	 * @param painter
	 *            The ShapePainter instance to use.
	 */
	private void drawUpArrow(final Graphics2D g2, final float x, final float y,
			final float width, final float height, final boolean enabled,
			final ShapePainter painter)
	{
		if (enabled)
		{
			// The shadow is painted before the arrow so the arrow covers it and only the offset
			// edge shows; the other three arrow methods follow the same pattern.
			painter.paintUpArrow(g2, x + shadowX, y + shadowY, width, height,
					shadowColor);
		}
		painter.paintUpArrow(g2, x, y, width, height, arrowColor(enabled));
	}

	/**
	 * Paints a down-facing arrow on the given graphics context at the given location and size, with the specified
	 * enabled
	 * state.
	 * If enabled, the arrow will be painted with a gray drop-shadow effect.
	 * 
	 * @param g2
	 *            The graphics context to paint on.
	 * @param x
	 *            The west-most x location of the arrow.
	 * @param y
	 *            The top-most y location of the arrow.
	 * @param width
	 *            The width of the arrow.
	 * @param height
	 *            The height of the arrow.
	 * @param enabled
	 *            <code>true</code> to enable, <code>false</code> to disable the arrow.
	 * @param painter
	 *            The ShapePainter instance to use.
	 */
	private void drawDownArrow(final Graphics2D g2, final float x, final float y,
			final float width, final float height, final boolean enabled,
			final ShapePainter painter)
	{
		if (enabled)
		{
			painter.paintDownArrow(g2, x + shadowX, y + shadowY, width, height,
					shadowColor);
		}
		painter.paintDownArrow(g2, x, y, width, height, arrowColor(enabled));
	}

	/**
	 * Paints a left-facing arrow on the given graphics context at the given location and size, with the specified
	 * enabled
	 * state.
	 * If enabled, the arrow will be painted with a gray drop-shadow effect.
	 * 
	 * @param g2
	 *            The graphics context to paint on.
	 * @param x
	 *            The west-most x location of the arrow.
	 * @param y
	 *            The top-most y location of the arrow.
	 * @param width
	 *            The width of the arrow.
	 * @param height
	 *            The height of the arrow.
	 * @param enabled
	 *            <code>true</code> to enable, <code>false</code> to disable the arrow.
	 * @param painter
	 *            The ShapePainter instance to use.
	 */
	private void drawLeftArrow(final Graphics2D g2, final float x, final float y,
			final float width, final float height, final boolean enabled,
			final ShapePainter painter)
	{
		if (enabled)
		{
			painter.paintLeftArrow(g2, x + shadowX, y + shadowY, width, height,
					shadowColor);
		}
		painter.paintLeftArrow(g2, x, y, width, height, arrowColor(enabled));
	}

	/**
	 * Paints a right-facing arrow on the given graphics context at the given location and size, with the specified
	 * enabled state.
	 * If enabled, the arrow will be painted with a gray drop-shadow effect.
	 * 
	 * @param g2
	 *            The graphics context to paint on.
	 * @param x
	 *            The west-most x location of the arrow.
	 * @param y
	 *            The top-most y location of the arrow.
	 * @param width
	 *            The width of the arrow.
	 * @param height
	 *            The height of the arrow.
	 * @param enabled
	 *            <code>true</code> to enable, <code>false</code> to disable the arrow.
	 * @param painter
	 *            The ShapePainter instance to use.
	 */
	private void drawRightArrow(final Graphics2D g2, final float x, final float y,
			final float width, final float height, final boolean enabled,
			final ShapePainter painter)
	{
		if (enabled)
		{
			painter.paintRightArrow(g2, x + shadowX, y + shadowY, width, height,
					shadowColor);
		}
		painter.paintRightArrow(g2, x, y, width, height, arrowColor(enabled));
	}

	class EscapeKeyListener extends KeyAdapter
	{
		public void keyPressed(final KeyEvent event)
		{
			// Key events reach this only while the component has keyboard focus.
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				stopScroll();
			}
		}
	}

	class PressListener extends MouseAdapter
	{
		/**
		 * Crossing the component's edge also updates the offset, so while the pointer is outside
		 * and no drag is in progress, the offset from the crossing point keeps driving the scroll.
		 */
		public void mouseEntered(final MouseEvent event)
		{
			updateScroll(event);
		}

		public void mouseExited(final MouseEvent event)
		{
			updateScroll(event);
		}

		public void mousePressed(final MouseEvent event)
		{
			// Scrolling works as a toggle: a middle press starts it when idle, and any press while
			// scrolling, the middle button included, stops it. Releases are ignored, so scrolling
			// continues after the button is let go.
			if ((event.getButton() == MouseEvent.BUTTON2)
					&& (!isScrollingEnabled()))
			{
				startScroll(event);
			} else
			{
				stopScroll();
			}
		}
	}

	class DragListener extends MouseMotionAdapter
	{
		/**
		 * Both drags and plain moves update the offset, since the button need not be held while
		 * scrolling.
		 */
		public void mouseDragged(final MouseEvent event)
		{
			updateScroll(event);
		}

		public void mouseMoved(final MouseEvent event)
		{
			updateScroll(event);
		}
	}

	class WheelListener implements MouseWheelListener
	{
		public void mouseWheelMoved(final MouseWheelEvent event)
		{
			// Any wheel movement ends the scroll.
			stopScroll();
		}
	}

	class ScrollTimerListener implements ActionListener
	{
		public void actionPerformed(final ActionEvent event)
		{
			scrollStep();
		}
	}
}
