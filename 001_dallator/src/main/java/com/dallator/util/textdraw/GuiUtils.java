/*
 * Static helpers for Swing and AWT work: window placement against an owner or the screen, building
 * and converting mouse and action events, mapping points between pixels and fractions of a
 * component's size, rectangle arithmetic, resizing a rectangle by a drag, and deferring focus and
 * cursor changes with SwingUtilities.invokeLater. Two pieces of static state are shared across
 * calls: the escape key listener registered with the default Toolkit, and a single CursorUpdater
 * that batches every cursor request made before its scheduled run.
 */
package com.dallator.util.textdraw;

import com.dallator.util.ObjectUtils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuDragMouseEvent;

/**
 * Class with some methods to manage <code>Component</code>s and related
 * classes.
 * 
 */
public class GuiUtils
{
	/***********************************************************************
	 * Escape key listener for the app.
	 */
	private static EscapeKeyListener escapeListener = null;
	
    /***********************************************************************
     * Activates or deactivates the escape key listener.
     */
	public static void setEscapeDismissEnabled(boolean bEnabled)
	{
		if (bEnabled)
		{
			// The null check keeps repeated enabling from registering a second listener, so at
			// most one escape listener is active at a time.
			if (escapeListener == null)
			{
				escapeListener = new EscapeKeyListener();
				Toolkit.getDefaultToolkit().addAWTEventListener(escapeListener, AWTEvent.KEY_EVENT_MASK);
			}
		}
		else if (escapeListener != null)
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(escapeListener);
			// Clearing the field lets a later call register a fresh listener; disabling when
			// nothing is registered does nothing.
			escapeListener = null;
		}
	}
		
	/***********************************************************************
	 * Creates a rectangle of 80% of the screen width and 65% of the screen
	 * height, centered horizontally and placed above the vertical center
	 * of the screen.
	 * @return the created rectangle
	 */
	public static Rectangle getCenteredScreenBounds()
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer arithmetic truncates. On a 1920x1080 screen the size is 1536x702.
		Dimension size = new Dimension(screenSize.width * 8 / 10 , screenSize.height * 13 / 20);
		// The vertical margin is scaled by 7/10 to move the box above the center. On 1920x1080: x
		// = 384 / 2 = 192, y = 378 / 2 = 189, then 189 * 7 / 10 = 132.
		return new Rectangle((screenSize.width-size.width) / 2, 
			(screenSize.height-size.height) / 2 * 7 / 10, size.width, size.height);
	}
	
	/***********************************************************************
	 * Packs the window and centers its position according to the bounds of the
	 * owning window.
	 */
	public static void packAndCenterOnOwner(Window window)
	{
		if (window != null)
		{
			// Packing first makes the preferred size reflect the current contents before it is
			// used as the new size.
			window.pack();
			Dimension preferredSize = window.getPreferredSize();
			centerOnOwner(window, preferredSize.width, preferredSize.height);
		}
	}

	/***********************************************************************
	 * Moves and resizes the given window so that it is centered on the
	 * bounds of the owning window.
	 */
	public static void centerOnOwner(Window window, int newWidth, int newHeight)
	{
		if (window != null)
		{
			// Without an owner, the whole screen at the origin is used as the centering area.
			Rectangle ownerBounds = getBoundsOrScreen(window.getOwner());
			// Example: owner at (100,50) sized 800x600 and new size 400x300 give x = 100 + 400 -
			// 200 = 300 and y = 50 + 300 - 150 = 200.
			int newX = ownerBounds.x + ownerBounds.width  / 2 - newWidth /2;
			int newY = ownerBounds.y + ownerBounds.height / 2 - newHeight/2;
			window.setBounds(newX, newY, newWidth, newHeight);
		}
	}

	/***********************************************************************
	 * Moves and resizes the given window so that it is centered on the
	 * bounds of the provided window.
	 * @param window the window
	 * @param newWidth the width to set into the window
	 * @param newHeight the height to set into the window
	 * @param centeringWindow the window to take the rectangle over which the
	 * The original window is centered
	 */
	public static void centerOnWindow(Window window, int newWidth, int newHeight, Window centeringWindow)
	{
		if (window != null)
		{
			// Same arithmetic as centerOnOwner; only the reference window differs, and a null
			// reference falls back to the screen.
			Rectangle ownerBounds = getBoundsOrScreen(centeringWindow);
			int newX = ownerBounds.x + ownerBounds.width  / 2 - newWidth /2;
			int newY = ownerBounds.y + ownerBounds.height / 2 - newHeight/2;
			window.setBounds(newX, newY, newWidth, newHeight);
		}
	}
	/***********************************************************************
	 * Returns the bounds of the given window or if it is null, 
	 * returns a rectangle with the screen bounds.
	 */
	private static Rectangle getBoundsOrScreen(Window window)
	{
		Rectangle bounds;
		if (window != null)
		{
			bounds = window.getBounds();
		}
		else
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			bounds = new Rectangle(0, 0, screenSize.width, screenSize.height);
		}
		return bounds;
	}
		
	
	/***********************************************************************
	 * Returns the default menu shortcut key mask of the toolkit.
	 */
	public static int getMenuShortcutKeyMask2()
	{
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}
	
	/***********************************************************************
	 * Returns true if the menu shortcut modifier is pressed for the given
	 * key event.
	 */
	public static boolean hasMenuShortcutModifier(InputEvent eventArg)
	{
		// A null event counts as having no modifier. The test is on the old-style modifier bits,
		// so any overlap with the toolkit mask is enough.
		return eventArg != null  &&  (eventArg.getModifiers() & getMenuShortcutKeyMask2()) != 0;
	}
	

	/***********************************************************************
	 * Returns the modifiers for the current event being processed in the
	 * event queue.
	 */
	public static int getCurrentModifiers()
	{
		int modifiers = 0;
		
		// This is null when the call is not made on the event dispatch thread, and then the result
		// stays 0.
		AWTEvent awtEvent = EventQueue.getCurrentEvent();
		
		if (awtEvent instanceof InputEvent)
		{
			modifiers = ((InputEvent)awtEvent).getModifiers();
		}
		else if (awtEvent instanceof ActionEvent)
		{
			// ActionEvent is not an InputEvent, so it is checked on its own to keep modifiers from
			// menu and button actions.
			modifiers = ((ActionEvent)awtEvent).getModifiers();
		}
		
		return modifiers;
	}
	
	/***********************************************************************
	 * Creates an action event for the give source and with the given 
	 * action command.
	 */
	public static ActionEvent createActionEvent(Object source, String actionCommand)
	{
		// The timestamp and modifiers come from the event being dispatched, so the new event looks
		// as if the current user input produced it.
		ActionEvent actionEvent =
			new ActionEvent(source, ActionEvent.ACTION_PERFORMED,
				actionCommand,
				EventQueue.getMostRecentEventTime(), GuiUtils.getCurrentModifiers());
		
		return actionEvent;
	}
	
	
	/***********************************************************************
	 * A mouse event for a component is converted to a mouse event for a 
	 * target. The arguments must not be null to get a result.
	 */
	public static MouseEvent convertMouseEvent(Component comp,  MouseEvent event, Component target)
	{
		MouseEvent result = null;
		
		if (comp != null  &&  event != null  &&  target != null)
		{
			// The source point is mapped through the component hierarchy into the target's
			// coordinate space. Example: a click at (5,5) in a child placed at (20,30) in its
			// parent becomes (25,35) in the parent.
			Point convertedPoint  = 
				SwingUtilities.convertPoint(comp, new Point(event.getX(), event.getY()), target);
			
			// Subclasses are checked first so that wheel scroll data or menu path data survives;
			// the plain MouseEvent branch would drop them.
			if (event instanceof MouseWheelEvent)
			{
				result = new MouseWheelEvent(target, event.getID(),
							event.getWhen(), event.getModifiers(),
							convertedPoint.x, convertedPoint.y,
							event.getClickCount(), event.isPopupTrigger(),
							((MouseWheelEvent)event).getScrollType(),
							((MouseWheelEvent)event).getScrollAmount(),
							((MouseWheelEvent)event).getWheelRotation());
			}
			else if (event instanceof MenuDragMouseEvent)
			{
				result = new MenuDragMouseEvent(target, event.getID(),
							event.getWhen(), event.getModifiers(),
							convertedPoint.x, convertedPoint.y,
							event.getClickCount(), event.isPopupTrigger(),
							((MenuDragMouseEvent)event).getPath(),
							((MenuDragMouseEvent)event).getMenuSelectionManager());
			}
			else
			{
				result = new MouseEvent(target, event.getID(),
					event.getWhen(), event.getModifiers(),
					convertedPoint.x, convertedPoint.y,
					event.getClickCount(), event.isPopupTrigger(),	
					MouseEvent.NOBUTTON); // The button is not taken over from the original event.
			}
		}
		
		return result;
	}
	
	/***********************************************************************
	 * Passes a mouse event that happened to a component up to its parent.
	 * The arguments must not be null.
	 */
	public static void redispatchMouseEvent(Component comp, MouseEvent event)
	{
		try
		{		
			// Consumed events are not passed on, so a component that handled the event stops it
			// here.
			if (comp != null  &&  event != null  &&  ! event.isConsumed())
			{
				Container parent = comp.getParent();
				if (parent != null)
				{
					// The event is rebuilt in the parent's coordinates before dispatch, so the
					// parent sees positions relative to itself.
					MouseEvent convertedEvent = convertMouseEvent(comp, event, parent);
					parent.dispatchEvent(convertedEvent);
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure during conversion or dispatch is printed and swallowed, so callers never
			// see an exception.
			e.printStackTrace();
		}
	}
	
	/***********************************************************************
	 * Returns the given location as a relative position (from 0.0 to 1.0) 
	 * inside the given area. 
	 */
	public static final Point2D.Double toRelativePoint(Component component, int x, int y)
	{
		Point2D.Double result = null;
		
		if (component != null)
		{
			result = new Point2D.Double();
			// Example: x = 50 in a component 200 pixels wide gives 0.25. A zero width or height
			// gives an infinite or NaN fraction by double division. Values outside the component
			// fall outside 0.0 to 1.0.
			result.x = (double) x / component.getWidth();
			result.y = (double) y / component.getHeight();
		}
		
		return result;
	}

	/***********************************************************************
	 * Returns the given location as a relative position (from 0.0 to 1.0) 
	 * inside the given area. 
	 */
	public static final Point2D.Double toRelativePoint(Component component, Point absolutePoint)
	{
		Point2D.Double result = null;
		
		if (absolutePoint != null)
		{
			result = toRelativePoint(component, absolutePoint.x, absolutePoint.y);
		}
		
		return result;
	}

	/***********************************************************************
	 * Returns the given relative position (from 0.0 to 1.0) as an absolute
	 * location inside the given area. 
	 */
	public static final Point toAbsolutePoint(Component component, Point2D.Double relativePoint)
	{
		Point result = null;
		
		if (relativePoint != null)
		{
			// Inverse of toRelativePoint, rounded to the nearest pixel: 0.25 of a width of 200
			// gives 50.
			result = new Point((int) Math.round(component.getWidth() * relativePoint.x),
						(int) Math.round (component.getHeight() * relativePoint.y));
		}
		
		return result;
	}

	/***********************************************************************
	 * Returns the location at the given relative coordinates inside the
	 * rectangle as a relative position (from 0.0 to 1.0) inside the given
	 * area. 
	 */
	public static final Point2D.Double toRelativePointInRectangle(Component component, Rectangle rectangle, double relativeX, double relativeY)
	{
		Point2D.Double result = null;
		
		if (rectangle != null)
		{
			// The fractions address pixels inside the rectangle, with 1.0 landing on the last
			// pixel (width - 1), not one past it. That pixel is then expressed as a fraction of
			// the whole component.
			result = toRelativePoint(component, 
				rectangle.x  +  (int) Math.round((rectangle.width-1)  * relativeX),
				rectangle.y  +  (int) Math.round((rectangle.height-1) * relativeY));
		}
		
		return result;
	}

	/***********************************************************************
	 * Updates the first values in the rectangle by the intersection with the
	 * second set of values.
	 */
	public static final void intersectRectangle(Rectangle rectangle, int x, int y, int width, int height)
	{
		if (rectangle != null)
		{
			// The rectangle is changed in place. Example: (0,0,10,10) with (5,5,10,10) becomes
			// (5,5,5,5). With no overlap the width or height comes out zero or negative.
			int newX = Math.max(rectangle.x, x);
			int newY = Math.max(rectangle.y, y);
			int newWidth = Math.min(rectangle.x + rectangle.width,  x + width) - newX;
			int newHeight = Math.min(rectangle.y + rectangle.height,  y + height) - newY;
			rectangle.setBounds(newX, newY, newWidth, newHeight);
		}
	}
	
	/***********************************************************************
	 * Updates the first values in the rectangle by the union with the
	 * second set of values.
	 */
	public static final void unionRectangle(Rectangle rectangle, int x, int y, int width, int height)
	{
		if (rectangle != null)
		{
			// Changed in place. Example: (0,0,10,10) with (5,5,10,10) becomes (0,0,15,15).
			int newX = Math.min(rectangle.x, x);
			int newY = Math.min(rectangle.y, y);
			int newWidth = Math.max(rectangle.x + rectangle.width,  x + width) - newX;
			int newHeight = Math.max(rectangle.y + rectangle.height,  y + height) - newY;
			rectangle.setBounds(newX, newY, newWidth, newHeight);
		}
	}
	
	/***********************************************************************
	 * Sets into the result rectangle the original bounds resized by the
	 * given movement on the affected sides and returns it.
	 */
	public static Rectangle resizeRectangle(Rectangle originalBounds, 
		Rectangle resultBounds, int affectedSideX, int affectedSideY, 
		int movementX, int movementY, boolean keepRatio, 
		boolean resizeFromCenter, int maxWidth, int maxHeight)
	{
		// With null rectangles, or with both affected sides 0, nothing is computed and
		// resultBounds is returned as it is, possibly null.
		if (originalBounds != null  &&  resultBounds != null  &&  
			(affectedSideX != 0  ||  affectedSideY != 0))
		{
			// The result always starts from the original bounds, so each call computes from the
			// drag start rather than adding to an earlier result.
			resultBounds.setBounds(originalBounds);
			
			float ratio = (float) originalBounds.width / (float) originalBounds.height;
			// The side values act as signs, so dragging a left or top edge outward also gives a
			// positive movement, which means growth.
			int movementXInPixels = movementX * affectedSideX;
			int movementYInPixels = movementY * affectedSideY;
			
			// Determine base offsets
			int offsetX = maxWidth - originalBounds.width;
			// The offsets act as lower limits on the movement. Example: width 100 and maxWidth 20
			// give offsetX = -80, so a movement of -90 is raised to -80 and the width ends at 20.
			int offsetY = maxHeight - originalBounds.height;
			// The negative offsets mark how far a centered resize may shrink before the movement
			// is mirrored below.
			int negativeOffsetX = (- maxWidth - originalBounds.width) / 2;
			int negativeOffsetY = (- maxHeight - originalBounds.height) / 2;

			// Determine offsets in case we have to resize by one side only and keep ratio
			int ratioOffset;
			if (resizeFromCenter)
			{
				// From the center, each side moves by the movement, so the size changes twice as
				// much and the limit is halved.
				offsetX /= 2;
				offsetY /= 2;
			}

			if (keepRatio)
			{
				if (affectedSideY == 0)
				// resize width only
				{
					// With one side dragged, the other side follows the ratio. The width limit is
					// raised to the width that matches maxHeight, so the derived height also keeps
					// within its limit.
					ratioOffset = Math.round(maxHeight * ratio) - originalBounds.width;
					if (resizeFromCenter)
						ratioOffset /= 2;
					if (ratioOffset > offsetX)
						offsetX = ratioOffset;
					ratioOffset = (- Math.round(maxHeight * ratio) - originalBounds.width) / 2;
					if (ratioOffset < negativeOffsetX)
						negativeOffsetX = ratioOffset;
				}
				else
				if (affectedSideX == 0)
				// resize height only
				{
					ratioOffset = Math.round(maxWidth / ratio) - originalBounds.height;
					if (resizeFromCenter)
						ratioOffset /= 2;
					if (ratioOffset > offsetY)
						offsetY = ratioOffset;
					ratioOffset = (- Math.round(maxWidth / ratio) - originalBounds.height) / 2;
					if (ratioOffset < negativeOffsetY)
						negativeOffsetY = ratioOffset;
				}
			}
			
			// Calculate the real increment
			if (resizeFromCenter)
			{
				// A centered movement below negativeOffsetX is mirrored to -width - movement, so a
				// drag past collapse grows the box again instead of inverting it.
				if (movementXInPixels < negativeOffsetX)
					movementXInPixels = -originalBounds.width - movementXInPixels;
				else
				if (movementXInPixels < offsetX)
					movementXInPixels = offsetX;

				if (movementYInPixels < negativeOffsetY)
					movementYInPixels = -originalBounds.height - movementYInPixels;
				else
				if (movementYInPixels < offsetY)
					movementYInPixels = offsetY;
			}
			else
			{
				if (movementXInPixels < offsetX)
					movementXInPixels = offsetX;
				if (movementYInPixels < offsetY)
					movementYInPixels = offsetY;
			}

			if (keepRatio)
			{
				if (affectedSideY == 0)
				// resize width only
				{
					// With keepRatio the other axis is derived from the dragged one. Example:
					// ratio 2 and a width movement of 40 give a height movement of 20.
					movementYInPixels = Math.round(movementXInPixels / ratio);
				}
				else
				if (affectedSideX == 0)
				// resize height only
				{
					movementXInPixels = Math.round(movementYInPixels * ratio);
				}
				else
				// resize bottom right
				{
					// For a corner drag the axis that would grow more relative to the ratio leads.
					// Example: 200x100 (ratio 2) with movements 40 and 10: 240 > 110 * 2, so the
					// height movement becomes round(40 / 2) = 20.
					if (resultBounds.width + movementXInPixels > (resultBounds.height + movementYInPixels) * ratio)
						movementYInPixels = Math.round(movementXInPixels / ratio);
					else
						movementXInPixels = Math.round(movementYInPixels * ratio);
				}
			}
			
			if (resizeFromCenter)
			{
				// From the center the origin moves back by the movement and the size grows by
				// twice that, so the center point stays put.
				resultBounds.x -= movementXInPixels;
				resultBounds.width += movementXInPixels * 2;
				resultBounds.y -= movementYInPixels;
				resultBounds.height += movementYInPixels * 2;
			}
			else
			{
				// For a left or top side, the origin moves with the drag so the opposite edge
				// stays fixed. For the other sides only the size changes.
				if (affectedSideX < 0)
					resultBounds.x -= movementXInPixels;
				resultBounds.width += movementXInPixels;
				if (affectedSideY < 0)
					resultBounds.y -= movementYInPixels;
				resultBounds.height += movementYInPixels;
			}
		}

		return resultBounds;
	}

	/***********************************************************************
	 * Makes the component take input again after a window working on it (a
	 * dialog, for instance) has gone: the focus returns to it in a later event.
	 */
	public static void reset(final Component component)
	{
		requestFocusLater(component);
	}

	/***********************************************************************
	 * Requests the focus for the component in a later event.
	 */
	public static void requestFocusLater(final Component component)
	{
		if (component != null)
		{
			// invokeLater runs the request after the events already queued, so focus is requested
			// once the current event handling has finished. A null component does nothing.
			SwingUtilities.invokeLater(new Runnable(){
				public void run()
				{
					component.requestFocus();
				}
			});
		}
	}
	
	
   /**
	* Requests the focus for the component in a later event.
	*/
   public static void requestFocusInWindowLater(final Component component)
   {
	   if (component != null)
	   {
		   // Same deferral as requestFocusLater, but it uses requestFocusInWindow, which asks for
		   // focus only within the component's window.
		   SwingUtilities.invokeLater(new Runnable(){
			   public void run()
			   {
				   component.requestFocusInWindow();
			   }
		   });
	   }
   }

   /***********************************************************************
	* Request the transfer of role for focus owner to the next component in a later event.
	*/
   public static void transferFocusLater(final Component component)
   {
	   if (component != null)
	   {
		   // Deferred so the move to the next component happens after the events already queued.
		   SwingUtilities.invokeLater(new Runnable(){
			   public void run()
			   {
				   component.transferFocus();
			   }
		   });
	   }
   }

   /***********************************************************************
	* Request the transfer of role for focus owner to the previous component in a later event.
	*/
   public static void transferFocusBackwardLater(final Component component)
   {
	   if (component != null)
	   {
		   // Deferred like transferFocusLater, moving to the previous component in the traversal
		   // order.
		   SwingUtilities.invokeLater(new Runnable(){
			   public void run()
			   {
				   component.transferFocusBackward();
			   }
		   });
	   }
   }

   /***********************************************************************
	* Request the transfer of role for focus owner to one of the foci in
	* its focus traversal cycle in a later event.
	*/
   public static void transferFocusDownCycleLater(final Container container)
   {
	   if (container != null)
	   {
		   // Deferred; moves focus down into the container's own traversal cycle.
		   SwingUtilities.invokeLater(new Runnable(){
			   public void run()
			   {
				   container.transferFocusDownCycle();
			   }
		   });
	   }
   }

   /***********************************************************************
	* Request the transfer of role for focus owner to one of the foci in
	* its focus traversal cycle in a later event.
	*/
   public static void transferFocusUpCycleLater(final Container container)
   {
	   if (container != null)
	   {
		   // Deferred; moves focus up out of the container's traversal cycle.
		   SwingUtilities.invokeLater(new Runnable(){
			   public void run()
			   {
				   container.transferFocusUpCycle();
			   }
		   });
	   }
   }

	
	/***********************************************************************
	 * Sets a value for a cursor on a component in a later event.
	 * Cursors requested before that event runs are collected and set
	 * together.
	 */
	public static void setCursorLater(final Component c, final Cursor cursor)
	{
		// The request is skipped if the component already shows that cursor and no batch is
		// pending; while a batch is pending the request joins it, so the last request wins.
		if (c != null  &&  cursor != null  &&  (cursorUpdater != null  ||  ! ObjectUtils.areEqual(cursor, c.getCursor())))
		{
			// Only the first request of a batch schedules a run. Later requests join the pending
			// map, so many cursor changes before the run cost one scheduled task.
			if (cursorUpdater == null)
			{
				cursorUpdater = new CursorUpdater(c, cursor);
				SwingUtilities.invokeLater(cursorUpdater);
			}
			else
			{
				// A second request for the same component replaces the first, so the last cursor
				// requested wins.
				cursorUpdater.addPendingCursor(c, cursor);
			}
		}
	}
	
	/***********************************************************************
	 * Class to allow escape key dismissing dialogs. 
	 */
	static final class EscapeKeyListener implements AWTEventListener
		{
			/**
			 * The listener sees every key event of the application, because it is registered with
			 * the Toolkit for the whole key event mask.
			 */
			public void eventDispatched(AWTEvent awtEvent)
			{
				if (awtEvent instanceof KeyEvent)
				{
					KeyEvent keyEvent = (KeyEvent) awtEvent;
					if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						Object source = awtEvent.getSource();
						// Only Swing components are handled; key events from heavyweight AWT
						// sources are ignored.
						if (source instanceof JComponent)
						{
							JDialog dialog = findAncestorDialog((Container) source);
							// Only a focused, visible dialog is disposed, so Escape in a window
							// behind another one does not close it.
							if (dialog != null  &&  dialog.isFocused()  && dialog.isVisible())
							{
								dialog.dispose();
							}
						}
					}
				}
			}
			
			private JDialog findAncestorDialog(Container container)
			{
				// Walks up the parent chain and returns the nearest JDialog, or null when the top
				// is reached without one.
				while (container != null)
				{
					if (container instanceof JDialog)
					{
						return (JDialog) container;
					}
					container = container.getParent();
				}
				
				return null;
			}
		}
		
	/**************************************************************
	 * Helper class to process the setting of cursors in components
	 * in a single later event.
	 */
	static final class CursorUpdater implements Runnable
	{
		/**
		 * Maps each component to its requested cursor; a raw HashMap keeps one entry per
		 * component.
		 */
		private HashMap pendingCursors;
		
		public CursorUpdater(Component c, Cursor cursor)
		{
			// Filling the map in the constructor ensures it is never null by the time run is
			// called.
			addPendingCursor(c, cursor);
		}
	
		public void addPendingCursor(Component c, Cursor cursor)
		{
			if (pendingCursors == null)
			{
				pendingCursors = new HashMap();
			}
			pendingCursors.put(c, cursor);
		}
		
		public void run()
		{
			// The shared field is cleared first, so a setCursorLater call made during or after
			// this run starts a new batch instead of adding to a map already being processed.
			cursorUpdater = null;
			
			Set entries = pendingCursors.entrySet();
			for (Iterator itPendingCursors = entries.iterator(); itPendingCursors.hasNext();)
			{ 
				Map.Entry entry = (Map.Entry) itPendingCursors.next();
				Component c = (Component) entry.getKey();
				Cursor cursor = (Cursor) entry.getValue();
				// Checked again because the cursor may have been changed some other way between
				// the request and this run.
				if (! ObjectUtils.areEqual(c.getCursor(), cursor))
				{
					c.setCursor(cursor);
				}
			}
		}
	}
	
	/**************************************************************
	 * Helper instance for cursors to be set in components.
	 * @see #setCursorLater
	 */
	static CursorUpdater cursorUpdater = null;
}
