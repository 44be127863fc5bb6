/*
 * Shows a non-modal table of tracked changes and lets the user accept or reject either the
 * selected rows or every change that passes the current filter. The table reads from a
 * FilteredListModel that wraps the change toolkit's change list and uses a handler from the track
 * changes module as its filter. These models are built the first time the window is activated and
 * released when it closes, with the loaded flag guarding both steps; selectedChanges and
 * allChanges read filteredModel, so they work only between those two events. Selecting rows
 * enables the per-change buttons and passes the selection to the toolkit. The filter button hands
 * the module's FilterSettings to a FilterDialog and, when it confirms, installs a new handler from
 * the module.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.baseeditor.modules.TrackChangesModule;
import com.dallator.edf.caret.InactivePolicySynchronizer;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.modules.TrackChangesModuleExt;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.swing.FilteredListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ReviewChangesDialog extends JDialog {

	Editor editor;
	JTable table;
	/**
	 * True from first activation until close, so windowActivated builds the models only once
	 * rather than on every focus change.
	 */
	boolean loaded;
	/**
	 * Null before first activation and after close; table rows index straight into it.
	 */
	FilteredListModel filteredModel;
	ChangeListTableModel tableModel;
	JButton acceptButton, rejectButton, acceptAllButton, rejectAllButton;
	
	public ReviewChangesDialog(Frame owner, Editor editor) {
		// Passing false makes the dialog non-modal, so the editor stays usable while changes are
		// reviewed.
		super(owner, false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(editor.getLocaleCode().getString("L_CHANGE_LIST_DIALOG"));
		addWindowListener(new WindowStateListener());
		this.editor = editor;

		JPanel demopanel = new JPanel();
		demopanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		demopanel.setLayout(new BorderLayout(4, 4));
		getContentPane().add(demopanel);
		
		JScrollPane scrollpane = new JScrollPane();
		demopanel.add(scrollpane, BorderLayout.CENTER);
		
		table = new TableExt();
		table.getSelectionModel().addListSelectionListener(new SelectionListener());
		scrollpane.setViewportView(table);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		demopanel.add(buttonPanel, BorderLayout.SOUTH);

		JPanel buttonpanel = new JPanel();
		buttonpanel.setLayout(new GridLayout(1, 0, 4, 4));
		buttonPanel.add(buttonpanel);

		acceptButton = new JButton(editor.getLocaleCode().getString("L_ACCEPT_CHANGE"));
		// Starts disabled because no row is selected yet; SelectionListener enables it once one
		// is.
		acceptButton.setEnabled(false);
		acceptButton.addActionListener(new AcceptSelectedListener());
		buttonpanel.add(acceptButton);

		rejectButton = new JButton(editor.getLocaleCode().getString("L_REJECT_CHANGE"));
		rejectButton.setEnabled(false);
		rejectButton.addActionListener(new RejectSelectedListener());
		buttonpanel.add(rejectButton);

		acceptAllButton = new JButton(editor.getLocaleCode().getString("L_ACCEPT_ALL_CHANGES"));
		acceptAllButton.addActionListener(new AcceptAllListener());
		buttonpanel.add(acceptAllButton);

		rejectAllButton = new JButton(editor.getLocaleCode().getString("L_REJECT_ALL_CHANGES"));
		rejectAllButton.addActionListener(new RejectAllListener());
		buttonpanel.add(rejectAllButton);

		JButton filterbutton = new JButton(editor.getLocaleCode().getString("L_FILTER"));
		filterbutton.addActionListener(new FilterListener());
		buttonpanel.add(filterbutton);

		AWTToolkit.center(this);
		
		new InactivePolicySynchronizer(this, editor.getXHTMLEditorKitExt().getCaret());
	}
	
	/**
	 * Looked up from the editor on every call rather than cached.
	 */
	ChangeToolkit changeToolkit() {
		return editor.getXHTMLEditorKitExt().getChangeToolkit();
	}
	
	TrackChangesModule trackChangesModule() {
		return editor.getXHTMLEditorKitExt().getTrackChangesModule();
	}
	
	/**
	 * @return the changes of the selected table rows, or null if nothing is selected
	 */
	ListModel selectedChanges() {
		if (table != null) {
			// The table has no row sorter, so view rows map directly to filteredModel positions;
			// selected rows {0, 2} give a two-element model holding elements 0 and 2.
			int[] indices = table.getSelectedRows();
			int size = indices.length;
			if (size > 0) {
				DefaultListModel selection = new DefaultListModel();
				for (int i = 0; i < size; i++) {
					selection.addElement(filteredModel.getElementAt(indices[i]));
				}
				return selection;
			}
		}
		// Null when no row is selected; the single-change buttons are disabled in that state.
		return null;
	}
	
	/**
	 * @return all changes that pass the current filter
	 */
	ListModel allChanges() {
		// Returns the live filtered model itself, so "all" means whatever passes the filter at
		// that moment.
		return filteredModel;
	}

	final class AcceptSelectedListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			changeToolkit().acceptChangeList(selectedChanges());
		}
		
	}
	
	final class RejectSelectedListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			changeToolkit().rejectChangeList(selectedChanges());
		}
		
	}
	
	final class AcceptAllListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			changeToolkit().acceptChangeList(allChanges());
		}
		
	}
	
	final class RejectAllListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			changeToolkit().rejectChangeList(allChanges());
		}
		
	}
	
	final class FilterListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			// The cast expects the editor kit's module to be a TrackChangesModuleExt; any other
			// type throws ClassCastException here.
			TrackChangesModuleExt module = (TrackChangesModuleExt) trackChangesModule();
			FilterSettings settings = module.getReviewFilter();
			FilterDialog dialog = new FilterDialog(ReviewChangesDialog.this, editor);
			dialog.setSelection(settings);
			// Settings are read back and the filter is rebuilt only when showDialog returns true.
			if (dialog.showDialog()) {
				dialog.getSelection(settings);
				// A new handler is created after the settings are read back, so the filter
				// reflects the edited values.
				filteredModel.setFilter(module.createChangeHandler());
			}
		}
		
	}

	/**
	 * Builds the table models on first activation and releases them when the dialog is closed.
	 */
	final class WindowStateListener extends WindowAdapter {

		public void windowActivated(WindowEvent event) {
			if ((!loaded)) {
				ChangeList list = changeToolkit().getChangeList();
				filteredModel = new FilteredListModel(list);
				filteredModel.setFilter(((TrackChangesModuleExt) trackChangesModule()).createChangeHandler());
				tableModel = new ChangeListTableModel(trackChangesModule());
				tableModel.setListModel(filteredModel);
				table.setModel(tableModel);
				TableCellRenderer cellrenderer = table.getTableHeader().getDefaultRenderer();
				TableColumn tablecolumn = table.getColumnModel().getColumn(0);
				tablecolumn.setResizable(false);
				// Fixes the first column's width at what the header renderer needs for "8888",
				// room for about four digits, and makes it non-resizable.
				tablecolumn.setMaxWidth(cellrenderer.getTableCellRendererComponent(table, "8888", false, false, 0, 0).getPreferredSize().width);
				// Selects the first row only when there is one; this fires SelectionListener,
				// which enables the buttons and selects that change in the editor.
				if (table.getRowCount() > 0) {
				table.getSelectionModel().setSelectionInterval(0, 0);
				}
				loaded = true;
			}
		}
		
		public void windowClosed(WindowEvent event) {
			if (loaded) {
				// Swaps in an empty model first so the table stops reading from the models that
				// are detached next.
				table.setModel(new DefaultTableModel());
				tableModel.setListModel(null);
				tableModel = null;
				// Detaching list and filter lets the next activation start from a fresh model
				// built from the current change list.
				filteredModel.setListModel(null);
				filteredModel.setFilter(null);
				filteredModel = null;
				loaded = false;
			}
		}
		
	}
	
	/**
	 * Table whose viewport is at least 600 pixels wide and 16 rows high.
	 */
	static final class TableExt extends JTable {
		
		/**
		 * Width is at least 600 pixels, and height is always 16 rows whatever the row count; for
		 * example, a 16-pixel row height, zero insets and a spacing height of 1 give 16*16+0+0+1 =
		 * 257.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			Dimension size = getPreferredSize();
			if (size.width < 600) {
				size.width = 600;
			}
			Insets insets = getInsets();
			Dimension spacing = getIntercellSpacing();
			size.height = (getRowHeight() * 16) + insets.top + insets.bottom + spacing.height;
			return size;
		}
		
	}

	final class SelectionListener implements ListSelectionListener {
		
		public void valueChanged(ListSelectionEvent event) {
			// The two steps are in separate try blocks, so a failure while updating the buttons
			// still lets the selection reach the toolkit; errors are printed, not rethrown.
			try {
				boolean selection = table.getSelectedRow() != -1;
				acceptButton.setEnabled(selection);
				rejectButton.setEnabled(selection);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			try {
				// Passes null when the selection becomes empty, since selectedChanges returns null
				// then.
				changeToolkit().selectChangeList(selectedChanges());
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		
	}

}
