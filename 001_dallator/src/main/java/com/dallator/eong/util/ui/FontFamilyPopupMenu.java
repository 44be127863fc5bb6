/*
 * Shows the installed font families in a scrollable single-selection list inside a popup, each
 * name drawn in its own font. On show it highlights the current family, read either from the
 * action's string state or from the source view's font. As the pointer hovers, the selection
 * follows it; a click, Enter or Space hides the popup and passes the chosen family name to
 * actionHolder, which also holds the action and listeners given through setAction and
 * addActionListener.
 */
package com.dallator.eong.util.ui;

import com.dallator.edf.XMLAction;
import com.dallator.eong.Editor;
import com.dallator.util.ObjectUtils;
import com.dallator.util.textdraw.ActionDispatcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class FontFamilyPopupMenu extends JPopupMenu {
	/**
	 * fontSize scales 18 pixels at 96 dpi to the screen resolution: 96 dpi gives 18, and 144 dpi
	 * gives 27 after rounding.
	 */
	private static final int effectivePixelSize = 18;
	private static final int fontSize;
	private ActionDispatcher actionHolder = new ActionDispatcher();
	private JLabel label;
	private JList fontList;
	private boolean enabled = true;
	private boolean useActionState = true;
	private Editor editor = null;
	static {
		float screenResolution = ObjectUtils.screenResolution;
		fontSize = Math.round((screenResolution / ObjectUtils.DEFAULT_RESOLUTION) * effectivePixelSize);
	}

	public FontFamilyPopupMenu(boolean _useActionState, Editor _editor) {
		useActionState = _useActionState;
		editor = _editor;
		setLayout(new BorderLayout());
		setFocusCycleRoot(true);
		populateList();
	}

	public void setAction(Action action) {
		actionHolder.setAction(action);
	}

	public Action getAction() {
		return actionHolder.getAction();
	}

	public void addActionListener(ActionListener listener) {
		actionHolder.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionHolder.removeActionListener(listener);
	}

	private void populateList() {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] rawList = environment.getAvailableFontFamilyNames();
		String[] fontNames = new String[rawList.length + 1];
		// "[Default]" heads the list, ahead of the installed families, in the same way as in
		// ContextMenu.
		fontNames[0] = "[Default]";
		System.arraycopy(rawList, 0, fontNames, 1, rawList.length);

		JScrollPane pane = new JScrollPane();
		pane.setBorder(new EmptyBorder(0, 0, 0, 0));
		pane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		add(pane, BorderLayout.CENTER);

		fontList = new JList();
		fontList.addKeyListener(new FontKeyListener());
		fontList.addMouseMotionListener(new FontHoverListener());
		fontList.addMouseListener(new FontClickListener());
		fontList.setCellRenderer(new FontCellRenderer());
		fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Rows are a quarter taller than the font; with integer division, 18 gives 22.
		fontList.setFixedCellHeight(fontSize * 5 / 4);
		fontList.setVisibleRowCount(12);
		pane.setViewportView(fontList);
		DefaultListModel listData = new DefaultListModel();

		for (int i = 0; i < fontNames.length; i++) {
			listData.addElement(new FontFamilyItem(fontNames[i]));
		}

		fontList.setModel(listData);

		revalidate();
		// The popup is built hidden; show makes it visible.
		setVisible(false);
	}

	@Override
	public Dimension getPreferredSize() {
		Component invoker = getInvoker();
		if (invoker != null) {
			int width = invoker.getWidth();
			Dimension ps = super.getPreferredSize();
			// The popup is at least as wide as its invoker: a 120-pixel invoker and a 90-pixel
			// preferred width give 120.
			return new Dimension(Math.max(width, ps.width), ps.height);
		} else {
			return super.getPreferredSize();
		}
	}

	@Override
	public void show(Component c, int x, int y) {
		super.show(c, x, y);
		setVisible(true);
		// With useActionState, the action must have been set through setAction and must be an
		// XMLAction. If no item name equals the current family, the previous selection remains.
		selectCurrentFont();
	}

	private void selectCurrentFont() {
		String fontCurrentFontFamily = "";
		if (useActionState) {
			fontCurrentFontFamily = ((XMLAction) actionHolder.getAction()).getStringState();
		} else {
			fontCurrentFontFamily = editor.getMainPanel().getSourceView().getFont().getFamily();
		}
		ListModel model = fontList.getModel();
		if (model != null) {
			int listSize = model.getSize();

			for (int i = 0; i < listSize; i++) {
				FontFamilyItem listItem = (FontFamilyItem) model.getElementAt(i);
				String itemName = listItem.getName();
				if (itemName.equals(fontCurrentFontFamily)) {
					fontList.setSelectedIndex(i);
					fontList.ensureIndexIsVisible(i);
					break;
				}
			}
		}
	}

	private void applySelection() {
		int selectedIndex = fontList.getSelectedIndex();
		// -1 means nothing is selected, so no event is fired.
		if (selectedIndex != -1) {
			FontFamilyItem fontItem = (FontFamilyItem) fontList.getModel().getElementAt(selectedIndex);
			actionHolder.fireActionPerformed(fontList, fontItem.getName());
		}
	}

	private class FontKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			int key = e.getKeyCode();

			if ((key == KeyEvent.VK_ENTER) || (key == KeyEvent.VK_SPACE)) {
				// The popup is hidden before the action fires, so the editor update is not covered
				// by the list.
				setVisible(false);
				applySelection();
			}
		}
	}

	private class FontHoverListener extends MouseMotionAdapter {
		@Override
		public void mouseMoved(MouseEvent e) {
			int hover = fontList.locationToIndex(e.getPoint());
			if (hover != -1) {
				// Because hovering moves the selection, Enter or Space applies the item under the
				// pointer.
				fontList.setSelectedIndex(hover);
			}
		}
	}

	private class FontClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			int hover = fontList.locationToIndex(e.getPoint());
			if (hover != -1) {
				fontList.setSelectedIndex(hover);
				setVisible(false);
				applySelection();
			}
		}
	}

	private class FontCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			FontFamilyItem item = (FontFamilyItem) value;
			// The text comes from the item name and the font from the item's display font,
			// replacing what the default renderer set.
			setText(item.getName());
			setFont(item.getDisplayFont());
			return this;
		}
	}

	private class FontFamilyItem {
		private String name = null;
		private Font nativeFont = null;
		private Font displayFont = null;

		public FontFamilyItem(String _name) {
			name = _name;
			// nativeFont is only exposed through getNativeFont; rendering uses displayFont.
			nativeFont = new Font(name, Font.PLAIN, fontSize);
			// Fall back to a generic font when the family cannot render its own name.
			if (nativeFont.canDisplayUpTo(name) != -1) {
				displayFont = new Font("SansSerif", Font.PLAIN, fontSize);
			} else {
				displayFont = nativeFont;
			}
		}

		public String getName() {
			return name;
		}

		public Font getNativeFont() {
			return nativeFont;
		}

		public Font getDisplayFont() {
			return displayFont;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
