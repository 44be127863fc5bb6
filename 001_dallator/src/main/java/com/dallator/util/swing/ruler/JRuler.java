package com.dallator.util.swing.ruler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ruler for the row or column header of a JScrollPane.  It follows the
 * view of the scroll pane it is placed in (the "viewportView" property), is
 * as long as that view and as thick as its extensions want, and paints its
 * extensions one after another.
 */
public class JRuler extends JComponent {

	public static final String VIEWPORT_VIEW_PROPERTY_NAME = "viewportView";

	/** Thickness used while no extension asks for one. */
	static final int DEFAULT_SIZE = 20;

	private final int orientation;

	private final ArrayList extensions = new ArrayList();

	private Component viewportView;

	private JViewport observedViewport;

	private final ViewportViewListener viewportListener = new ViewportViewListener();

	/**
	 * @param orientation SwingConstants.HORIZONTAL for a column header,
	 *        SwingConstants.VERTICAL for a row header
	 */
	public JRuler(int orientation) {
		this.orientation = orientation;
		setOpaque(true);
		addHierarchyListener(new ScrollPaneFinder());
	}

	public int getOrientation() {
		return orientation;
	}

	public void addExtension(RulerExtension extension) {
		if (extension != null && !extensions.contains(extension)) {
			extensions.add(extension);
			extension.attach(this);
			revalidate();
			repaint();
		}
	}

	/**
	 * Return the view of the scroll pane this ruler is placed in, or null.
	 */
	public Component getViewportView() {
		return viewportView;
	}

	void setViewportView(Component view) {
		if (view != viewportView) {
			Component oldView = viewportView;
			viewportView = view;
			firePropertyChange(VIEWPORT_VIEW_PROPERTY_NAME, oldView, view);
			revalidate();
		}
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		int thickness = 0;
		for (int i = 0; i < extensions.size(); i++) {
			thickness = Math.max(thickness, ((RulerExtension) extensions.get(i)).getPreferredRulerSize());
		}
		if (thickness < 1) {
			thickness = DEFAULT_SIZE;
		}
		Insets insets = getInsets();
		Dimension viewSize = viewportView != null ? viewportView.getPreferredSize() : new Dimension(0, 0);
		if (orientation == SwingConstants.VERTICAL) {
			return new Dimension(thickness + insets.left + insets.right, viewSize.height);
		}
		return new Dimension(viewSize.width, thickness + insets.top + insets.bottom);
	}

	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		for (int i = 0; i < extensions.size(); i++) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				((RulerExtension) extensions.get(i)).paintExtension(g2);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Follows the view of the main viewport of the scroll pane this ruler
	 * is placed in.
	 */
	final class ScrollPaneFinder implements HierarchyListener {
		public void hierarchyChanged(HierarchyEvent event) {
			if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				JScrollPane scrollPane = null;
				for (Container c = getParent(); c != null; c = c.getParent()) {
					if (c instanceof JScrollPane) {
						scrollPane = (JScrollPane) c;
						break;
					}
				}
				JViewport viewport = scrollPane != null ? scrollPane.getViewport() : null;
				if (viewport != observedViewport) {
					if (observedViewport != null) {
						observedViewport.removeChangeListener(viewportListener);
					}
					observedViewport = viewport;
					if (observedViewport != null) {
						observedViewport.addChangeListener(viewportListener);
					}
				}
				setViewportView(viewport != null ? viewport.getView() : null);
			}
		}
	}

	final class ViewportViewListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			setViewportView(observedViewport.getView());
		}
	}
}
