package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Static helpers for Swing: the key strokes of the editing commands, which
 * follow the conventions of the platform (the Command key instead of Control
 * and Option for word moves on the Mac), look and feel colours, and scrolling
 * of components shown in a JViewport.
 * <p>
 * Scroll distances are signed: the up and left increments are negative, the
 * down and right increments positive, so they can be passed to scrollBy as
 * they are.
 */
public class SwingToolkit {

	/** Unit increment used for components that are not Scrollable. */
	static final int DEFAULT_UNIT_INCREMENT = 16;

	protected SwingToolkit() {
	}

	// === key strokes

	/**
	 * Return the modifier of menu shortcuts: Command on the Mac, Control
	 * elsewhere.
	 */
	static int getPrimaryModifier() {
		return SystemToolkit.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	}

	/**
	 * Return the modifier of word and paragraph moves: Option on the Mac,
	 * Control elsewhere.
	 */
	static int getWordModifier() {
		return SystemToolkit.isMac() ? InputEvent.ALT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
	}

	/**
	 * Return the key stroke of the key code with the primary (menu shortcut),
	 * shift and alt modifiers as given.
	 */
	public static KeyStroke getKeyStroke(int keyCode, boolean primary, boolean shift, boolean alt) {
		int modifiers = 0;
		if (primary) {
			modifiers |= getPrimaryModifier();
		}
		if (shift) {
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		if (alt) {
			modifiers |= InputEvent.ALT_DOWN_MASK;
		}
		return KeyStroke.getKeyStroke(keyCode, modifiers);
	}

	private static KeyStroke withSelect(int keyCode, int modifiers, boolean select) {
		return KeyStroke.getKeyStroke(keyCode, select ? modifiers | InputEvent.SHIFT_DOWN_MASK : modifiers);
	}

	/**
	 * Key stroke moving (or, with select, selecting) one word to the right or
	 * to the left.
	 */
	public static KeyStroke getWordKeyStroke(boolean right, boolean select) {
		return withSelect(right ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT, getWordModifier(), select);
	}

	/**
	 * Key stroke deleting the word before (backward) or after the caret.
	 */
	public static KeyStroke getWordDeletionKeyStroke(boolean backward) {
		return KeyStroke.getKeyStroke(backward ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, getWordModifier());
	}

	/**
	 * Key stroke moving (or selecting) to the next or the previous block.
	 */
	public static KeyStroke getBlockKeyStroke(boolean next, boolean select) {
		return withSelect(next ? KeyEvent.VK_DOWN : KeyEvent.VK_UP, getWordModifier(), select);
	}

	/**
	 * Key stroke moving (or selecting) to the start or the end of the line.
	 */
	public static KeyStroke getLineKeyStroke(boolean start, boolean select) {
		if (SystemToolkit.isMac()) {
			return withSelect(start ? KeyEvent.VK_LEFT : KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK, select);
		}
		return withSelect(start ? KeyEvent.VK_HOME : KeyEvent.VK_END, 0, select);
	}

	/**
	 * Key stroke moving (or selecting) to the start or the end of the document.
	 */
	public static KeyStroke getDocumentKeyStroke(boolean start, boolean select) {
		if (SystemToolkit.isMac()) {
			return withSelect(start ? KeyEvent.VK_UP : KeyEvent.VK_DOWN, InputEvent.META_DOWN_MASK, select);
		}
		return withSelect(start ? KeyEvent.VK_HOME : KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK, select);
	}

	/**
	 * Key stroke scrolling the view one unit up or down without moving the
	 * caret.
	 */
	public static KeyStroke getScrollKeyStroke(boolean up) {
		int modifiers = SystemToolkit.isMac() ? InputEvent.CTRL_DOWN_MASK : InputEvent.ALT_DOWN_MASK;
		return KeyStroke.getKeyStroke(up ? KeyEvent.VK_UP : KeyEvent.VK_DOWN, modifiers);
	}

	public static KeyStroke getCutKeyStroke() {
		return getKeyStroke(KeyEvent.VK_X, true, false, false);
	}

	public static KeyStroke getCopyKeyStroke() {
		return getKeyStroke(KeyEvent.VK_C, true, false, false);
	}

	public static KeyStroke getPasteKeyStroke() {
		return getKeyStroke(KeyEvent.VK_V, true, false, false);
	}

	public static KeyStroke getCopyFormatKeyStroke() {
		return getKeyStroke(KeyEvent.VK_C, true, true, false);
	}

	public static KeyStroke getPasteFormatKeyStroke() {
		return getKeyStroke(KeyEvent.VK_V, true, true, false);
	}

	/**
	 * Same as getKeyStroke(keyCode, primary, shift, alt).
	 */
	public static KeyStroke createKeyStroke(int keyCode, boolean primary, boolean shift, boolean alt) {
		return getKeyStroke(keyCode, primary, shift, alt);
	}

	/**
	 * Same as getScrollKeyStroke(up).
	 */
	public static KeyStroke createKeyStroke(boolean up) {
		return getScrollKeyStroke(up);
	}

	// === look and feel

	/**
	 * Return the text field colour of the look and feel with the given key,
	 * such as "background", "selectionForeground" or "caretForeground".
	 */
	public static Color getDefaultTextFieldColor(String key) {
		return UIManager.getColor("TextField." + key);
	}

	/**
	 * Same as getDefaultTextFieldColor(key).
	 */
	public static Color getUIColor(String key) {
		return getDefaultTextFieldColor(key);
	}

	/**
	 * Show the image as icon of the label; a null image removes the icon.
	 */
	public static void applyIcon(JLabel label, Image image) {
		label.setIcon(image != null ? new ImageIcon(image) : null);
	}

	// === scrolling

	/**
	 * Return the viewport showing the component, or null if its parent is no
	 * JViewport.
	 */
	public static JViewport getViewport(Component component) {
		if (component != null && component.getParent() instanceof JViewport) {
			return (JViewport) component.getParent();
		}
		return null;
	}

	/**
	 * Return the scroll pane whose viewport shows the component, or null.
	 */
	public static JScrollPane getScrollPane(Component component) {
		JViewport viewport = getViewport(component);
		if (viewport != null && viewport.getParent() instanceof JScrollPane) {
			JScrollPane scrollPane = (JScrollPane) viewport.getParent();
			if (scrollPane.getViewport() == viewport) {
				return scrollPane;
			}
		}
		return null;
	}

	/**
	 * Return the component that stays in place while the component scrolls:
	 * its viewport, or the component itself if it is not in a viewport.
	 */
	public static Component getScrollParent(Component component) {
		JViewport viewport = getViewport(component);
		return viewport != null ? (Component) viewport : component;
	}

	/**
	 * Return the nearest validate root containing the component (a scroll
	 * pane, for instance), or the component itself if there is none.
	 */
	public static JComponent getValidateRoot(JComponent component) {
		for (Container c = component; c != null; c = c.getParent()) {
			if (c instanceof JComponent && ((JComponent) c).isValidateRoot()) {
				return (JComponent) c;
			}
		}
		return component;
	}

	/**
	 * Move the view of the component's viewport by the given distance,
	 * keeping it within the view.  Nothing happens outside a viewport.
	 */
	public static void scrollBy(Component component, int deltaX, int deltaY) {
		JViewport viewport = getViewport(component);
		if (viewport != null && (deltaX != 0 || deltaY != 0)) {
			Point position = viewport.getViewPosition();
			Dimension extent = viewport.getExtentSize();
			Dimension size = viewport.getViewSize();
			int x = Math.max(0, Math.min(position.x + deltaX, size.width - extent.width));
			int y = Math.max(0, Math.min(position.y + deltaY, size.height - extent.height));
			if (x != position.x || y != position.y) {
				viewport.setViewPosition(new Point(x, y));
			}
		}
	}

	public static boolean canScrollUp(Component component) {
		JViewport viewport = getViewport(component);
		return viewport != null && viewport.getViewPosition().y > 0;
	}

	public static boolean canScrollDown(Component component) {
		JViewport viewport = getViewport(component);
		return viewport != null
			&& viewport.getViewPosition().y + viewport.getExtentSize().height < viewport.getViewSize().height;
	}

	public static boolean isVerticallyScrollable(Component component) {
		JViewport viewport = getViewport(component);
		return viewport != null && viewport.getViewSize().height > viewport.getExtentSize().height;
	}

	public static boolean isHorizontallyScrollable(Component component) {
		JViewport viewport = getViewport(component);
		return viewport != null && viewport.getViewSize().width > viewport.getExtentSize().width;
	}

	/**
	 * Return the signed distance of one unit or one block of scrolling in the
	 * given direction: the component's own increment if it is Scrollable,
	 * else a fixed unit or the visible extent.
	 */
	static int getIncrement(Component component, boolean block, int orientation, int direction) {
		JViewport viewport = getViewport(component);
		if (viewport == null) {
			return 0;
		}
		Rectangle visible = viewport.getViewRect();
		int increment;
		if (component instanceof Scrollable) {
			Scrollable scrollable = (Scrollable) component;
			increment = block
				? scrollable.getScrollableBlockIncrement(visible, orientation, direction)
				: scrollable.getScrollableUnitIncrement(visible, orientation, direction);
		} else if (block) {
			increment = orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
		} else {
			increment = DEFAULT_UNIT_INCREMENT;
		}
		return direction < 0 ? -Math.abs(increment) : Math.abs(increment);
	}

	public static int getUnitUpIncrement(Component component) {
		return getIncrement(component, false, SwingConstants.VERTICAL, -1);
	}

	public static int getUnitDownIncrement(Component component) {
		return getIncrement(component, false, SwingConstants.VERTICAL, 1);
	}

	public static int getUnitLeftIncrement(Component component) {
		return getIncrement(component, false, SwingConstants.HORIZONTAL, -1);
	}

	public static int getUnitRightIncrement(Component component) {
		return getIncrement(component, false, SwingConstants.HORIZONTAL, 1);
	}

	public static int getBlockUpIncrement(Component component) {
		return getIncrement(component, true, SwingConstants.VERTICAL, -1);
	}

	public static int getBlockDownIncrement(Component component) {
		return getIncrement(component, true, SwingConstants.VERTICAL, 1);
	}

	public static int getBlockLeftIncrement(Component component) {
		return getIncrement(component, true, SwingConstants.HORIZONTAL, -1);
	}

	public static int getBlockRightIncrement(Component component) {
		return getIncrement(component, true, SwingConstants.HORIZONTAL, 1);
	}

	/** Same as getUnitUpIncrement(component). */
	public static int getUnitIncrementUp(Component component) {
		return getUnitUpIncrement(component);
	}

	public static int getUnitIncrementDown(Component component) {
		return getUnitDownIncrement(component);
	}

	public static int getUnitIncrementLeft(Component component) {
		return getUnitLeftIncrement(component);
	}

	public static int getUnitIncrementRight(Component component) {
		return getUnitRightIncrement(component);
	}

	public static int getBlockIncrementUp(Component component) {
		return getBlockUpIncrement(component);
	}

	public static int getBlockIncrementDown(Component component) {
		return getBlockDownIncrement(component);
	}

	public static int getBlockIncrementLeft(Component component) {
		return getBlockLeftIncrement(component);
	}

	public static int getBlockIncrementRight(Component component) {
		return getBlockRightIncrement(component);
	}
}
