package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a container in a grid of the given number of
 * columns, filled row by row, with gaps between the cells.  Unlike
 * GridLayout, each column is as wide as its widest component and each row as
 * tall as its tallest, so captions and values keep their natural sizes; the
 * last column takes the width left over.
 */
public class PaddedGridLayout implements LayoutManager {

	private final int columns;
	private final int hgap;
	private final int vgap;

	/**
	 * @param columns the number of columns, at least 1
	 * @param hgap the gap between columns
	 * @param vgap the gap between rows
	 */
	public PaddedGridLayout(int columns, int hgap, int vgap) {
		this.columns = Math.max(1, columns);
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component component) {
		// the grid order follows the order of the container's components
	}

	public void removeLayoutComponent(Component component) {
		// the grid order follows the order of the container's components
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		int[] widths = new int[columns];
		int[] heights = new int[rowCount(parent)];
		measure(parent, preferred, widths, heights);
		Insets insets = parent.getInsets();
		return new Dimension(insets.left + insets.right + sum(widths, hgap),
			insets.top + insets.bottom + sum(heights, vgap));
	}

	public void layoutContainer(Container parent) {
		int[] widths = new int[columns];
		int[] heights = new int[rowCount(parent)];
		measure(parent, true, widths, heights);
		Insets insets = parent.getInsets();
		int available = parent.getWidth() - insets.left - insets.right;
		int used = sum(widths, hgap);
		widths[columns - 1] = Math.max(0, widths[columns - 1] + available - used);
		int n = parent.getComponentCount();
		int y = insets.top;
		for (int row = 0; row < heights.length; row++) {
			int x = insets.left;
			for (int column = 0; column < columns; column++) {
				int index = row * columns + column;
				if (index < n) {
					parent.getComponent(index).setBounds(x, y, widths[column], heights[row]);
				}
				x += widths[column] + hgap;
			}
			y += heights[row] + vgap;
		}
	}

	private int rowCount(Container parent) {
		return (parent.getComponentCount() + columns - 1) / columns;
	}

	private void measure(Container parent, boolean preferred, int[] widths, int[] heights) {
		for (int i = 0, n = parent.getComponentCount(); i < n; i++) {
			Component c = parent.getComponent(i);
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			int column = i % columns;
			int row = i / columns;
			widths[column] = Math.max(widths[column], d.width);
			heights[row] = Math.max(heights[row], d.height);
		}
	}

	private static int sum(int[] values, int gap) {
		int total = 0;
		for (int i = 0; i < values.length; i++) {
			total += values[i];
		}
		return values.length > 0 ? total + gap * (values.length - 1) : 0;
	}
}
