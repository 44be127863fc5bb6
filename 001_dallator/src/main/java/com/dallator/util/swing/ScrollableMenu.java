package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A menu for long lists of items (font families, for instance): its popup
 * shows as many items as fit on the screen and scrolls through the others
 * with the mouse wheel and when the keyboard selection moves beyond the
 * shown items.
 */
public class ScrollableMenu extends JMenu {

	/** Index of the first item shown. */
	int firstVisible;

	/** Number of items shown, computed when the popup is laid out. */
	int visibleCount = Integer.MAX_VALUE;

	public ScrollableMenu(String name) {
		super(name);
		JPopupMenu popup = getPopupMenu();
		popup.setLayout(new ScrollLayout());
		popup.addMouseWheelListener(new WheelListener());
		popup.addPopupMenuListener(new SelectionFollower());
	}

	/**
	 * Scroll the shown items so that the first shown one has the given
	 * index, within the bounds of the item list.
	 */
	void scrollTo(int first) {
		int count = getPopupMenu().getComponentCount();
		int max = Math.max(0, count - Math.min(visibleCount, count));
		first = Math.max(0, Math.min(first, max));
		if (first != firstVisible) {
			firstVisible = first;
			getPopupMenu().revalidate();
			getPopupMenu().repaint();
		}
	}

	/**
	 * Return the height available to the popup on the screen of this menu.
	 */
	int getAvailableHeight() {
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if (gc == null) {
			if (GraphicsEnvironment.isHeadless()) {
				return Integer.MAX_VALUE;
			}
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}
		Rectangle bounds = gc.getBounds();
		Insets insets = getToolkit().getScreenInsets(gc);
		return bounds.height - insets.top - insets.bottom;
	}

	/**
	 * Stacks the shown items of the popup and gives the others no room.
	 */
	final class ScrollLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component component) {
			// the items are the components of the popup
		}

		public void removeLayoutComponent(Component component) {
			// the items are the components of the popup
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int available = getAvailableHeight() - insets.top - insets.bottom;
			int width = 0;
			int count = parent.getComponentCount();
			for (int i = 0; i < count; i++) {
				width = Math.max(width, parent.getComponent(i).getPreferredSize().width);
			}
			// As many items as fit, taken from the first shown one on.
			int height = 0;
			int shown = 0;
			for (int i = firstVisible; i < count; i++) {
				int h = parent.getComponent(i).getPreferredSize().height;
				if (shown > 0 && height + h > available) {
					break;
				}
				height += h;
				shown++;
			}
			visibleCount = Math.max(1, shown);
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int y = insets.top;
			int count = parent.getComponentCount();
			for (int i = 0; i < count; i++) {
				Component c = parent.getComponent(i);
				if (i >= firstVisible && i < firstVisible + visibleCount) {
					int h = c.getPreferredSize().height;
					c.setBounds(insets.left, y, width, h);
					y += h;
				} else {
					c.setBounds(0, 0, 0, 0);
				}
			}
		}
	}

	final class WheelListener implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent event) {
			scrollTo(firstVisible + event.getWheelRotation());
			event.consume();
		}
	}

	/**
	 * While the popup shows, scrolls the items so that an item selected with
	 * the keyboard shows.
	 */
	final class SelectionFollower implements ChangeListener, PopupMenuListener {
		public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
			MenuSelectionManager.defaultManager().addChangeListener(this);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			MenuSelectionManager.defaultManager().removeChangeListener(this);
		}

		public void popupMenuCanceled(PopupMenuEvent event) {
			MenuSelectionManager.defaultManager().removeChangeListener(this);
		}

		public void stateChanged(ChangeEvent event) {
			JPopupMenu popup = getPopupMenu();
			if (popup.isVisible()) {
				MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
				if (path.length > 0) {
					Component selected = path[path.length - 1].getComponent();
					int index = popup.getComponentIndex(selected);
					if (index != -1) {
						if (index < firstVisible) {
							scrollTo(index);
						} else if (index >= firstVisible + visibleCount) {
							scrollTo(index - visibleCount + 1);
						}
					}
				}
			}
		}
	}
}
