/*
 * A small arrow button that opens popupMenu just below a target component and keeps its enabled
 * state equal to the target's.
 */
package com.dallator.eong.util.ui;

import com.dallator.eong.Editor;
import com.dallator.eong.images.ResourceImages;
import com.dallator.util.url.ImportHandler;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ToolBarButton extends JButton {
	private JComponent target = null;
	private JPopupMenu popupMenu = null;

	public ToolBarButton(Editor editor, JComponent _target, JPopupMenu _popupMenu) {
		ImageIcon im = new ImageIcon(ImportHandler.getResource(ResourceImages.class, "arrow-down.png"));
		target = _target;
		popupMenu = _popupMenu;
		setIcon(im);
		setPreferredSize(new Dimension(16, 22));

		// Every property change of the target is heard, but only "enabled" triggers
		// refreshEnabled; the call at the end of the constructor copies the initial state.
		target.addPropertyChangeListener(new EnabledChangeListener());
		addActionListener(new PopupShowListener());

		refreshEnabled();
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	private void refreshEnabled() {
		setEnabled(target.isEnabled());
	}

	private class EnabledChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equalsIgnoreCase("enabled")) {
				refreshEnabled();
			}
		}
	}

	private class PopupShowListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Applies the current look and feel to the popup before each show, then places it at
			// the target's left edge, directly below it (y equals the target's height).
			SwingUtilities.updateComponentTreeUI(popupMenu);
			popupMenu.show(target, 0, target.getHeight());
		}
	}
}
