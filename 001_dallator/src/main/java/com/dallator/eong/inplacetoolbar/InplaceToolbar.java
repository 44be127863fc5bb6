package com.dallator.eong.inplacetoolbar;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.eong.Editor;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomFragment;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The small tool bar shown above a selection. Its rows are the actions that the in-place tool bar
 * configuration and the style sheets allow for the selected content (see
 * {@link InplaceToolbarManager#getSelectionActions}); each button performs the editor action of
 * its name and shows the loaded icon of that name, or the action's name without one. The tool bar
 * is hidden when the selection collapses, when the context menu opens and on other deactivation.
 */
public class InplaceToolbar implements CaretListener {

	private Editor editor = null;
	private JWindow window = null;
	private ArrayList<ArrayList<String>> shownRows = null;

	/**
	 * Starts following the selection of the editor's XML component.
	 */
	public void init(Editor editor) {
		this.editor = editor;
		editor.getXMLComponent().getCaret().addCaretListener(this);
	}

	public void caretUpdate(CaretEvent event) {
		Caret caret = editor.getXMLComponent().getCaret();
		InplaceToolbarManager manager = editor.getXHTMLEditorKitExt().getInplaceToolbarActionManager();
		if (manager == null || !caret.hasSelection()) {
			deactivateInplaceToolbar();
			return;
		}
		BoundaryContainer selection = caret.getSelection();
		ArrayList<ArrayList<String>> rows = manager.getSelectionActions(
			selection instanceof DomFragment ? (DomFragment) selection : new DomFragment(selection));
		if (rows == null) {
			deactivateInplaceToolbar();
		} else {
			activateInplaceToolbar(rows, caret.getDotPosition());
		}
	}

	/**
	 * Shows the given rows of actions above the given point of the XML component.
	 */
	private void activateInplaceToolbar(ArrayList<ArrayList<String>> rows, Point position) {
		Component component = editor.getXMLComponent();
		if (!component.isShowing() || position == null) {
			return;
		}
		if (window == null) {
			Window owner = SwingUtilities.getWindowAncestor(component);
			window = new JWindow(owner);
			window.setFocusableWindowState(false);
		}
		if (!rows.equals(shownRows)) {
			HashMap<String, Icon> icons = editor.getXHTMLEditorKitExt().getInplaceToolbarActionManager().getIcons();
			JPanel panel = new JPanel(new GridLayout(rows.size(), 1));
			for (int i = 0; i < rows.size(); i++) {
				JToolBar bar = new JToolBar();
				bar.setFloatable(false);
				ArrayList<String> row = rows.get(i);
				for (int j = 0; j < row.size(); j++) {
					Action action = editor.getAction(row.get(j));
					if (action != null) {
						JButton button = new JButton(action);
						button.setUI(new GradientButtonUI());
						button.setFocusable(false);
						Icon icon = icons != null ? icons.get(row.get(j)) : null;
						if (icon != null) {
							button.setIcon(icon);
							button.setHideActionText(true);
						}
						bar.add(button);
					}
				}
				panel.add(bar);
			}
			window.getContentPane().removeAll();
			window.getContentPane().add(panel);
			window.pack();
			shownRows = rows;
		}
		Point onScreen = new Point(position);
		SwingUtilities.convertPointToScreen(onScreen, component);
		window.setLocation(onScreen.x, Math.max(0, onScreen.y - window.getHeight() - 4));
		window.setVisible(true);
	}

	/**
	 * Hides the tool bar.
	 */
	public void deactivateInplaceToolbar() {
		if (window != null) {
			window.setVisible(false);
		}
	}
}
