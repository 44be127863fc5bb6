/*
 * Shows a grid of colour swatches in a popup. A click on a swatch hides the popup and performs the
 * action given through setAction, with the swatch's RGB value as a decimal action command (as
 * Color.getRGB() gives it, so new Color(Integer.parseInt(command)) restores the colour).
 */
package com.dallator.eong.util.ui;

import com.dallator.eong.Editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ColorPopupMenu extends JPopupMenu {

	/**
	 * The swatches, row by row: greys, then dark, full and light tones of red, orange, yellow,
	 * green, cyan, blue, violet and magenta.
	 */
	private static final int[] COLORS = {
		0x000000, 0x333333, 0x666666, 0x808080, 0x999999, 0xC0C0C0, 0xE0E0E0, 0xFFFFFF,
		0x800000, 0x804000, 0x808000, 0x008000, 0x008080, 0x000080, 0x400080, 0x800080,
		0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0x8000FF, 0xFF00FF,
		0xFF8080, 0xFFC080, 0xFFFF80, 0x80FF80, 0x80FFFF, 0x8080FF, 0xC080FF, 0xFF80FF
	};

	private Action action = null;

	public ColorPopupMenu(Editor editor) {
		JPanel grid = new JPanel(new GridLayout(0, 8, 2, 2));
		grid.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		for (int i = 0; i < COLORS.length; i++) {
			grid.add(new Swatch(new Color(COLORS[i])));
		}
		add(grid);
	}

	public void setAction(Action action) {
		this.action = action;
	}

	private class Swatch extends JLabel {

		Swatch(final Color color) {
			setOpaque(true);
			setBackground(color);
			setPreferredSize(new Dimension(14, 14));
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
			setToolTipText("#" + Integer.toHexString(color.getRGB() & 0xFFFFFF));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					ColorPopupMenu.this.setVisible(false);
					if (action != null) {
						action.actionPerformed(new ActionEvent(ColorPopupMenu.this, ActionEvent.ACTION_PERFORMED,
							String.valueOf(color.getRGB())));
					}
				}
			});
		}
	}
}
