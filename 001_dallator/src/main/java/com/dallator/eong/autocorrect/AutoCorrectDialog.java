/*
 * The autocorrect dialog. The general tab switches each corrector of the AutoCorrectManager on or
 * off; the replacement tab lists the replacement rules of the component's autocorrect engine
 * (typed word, replacement, language) and adds or removes rules, which the engine keeps in its
 * file. A word must be given, may hold no blanks, and needs a replacement; removing needs a
 * selected row. The language of a new rule is the engine's language, or none (all languages).
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.eong.Editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The dialog is modal and owned by the editor's frame. Closing it only hides it, so the same
 * instance, with its table and fields, can be shown again. Rules change only through the add and
 * remove buttons, and each change rebuilds the table from the engine.
 */
public class AutoCorrectDialog extends JDialog {

	/**
	 * The engine writes a learned or unlearned rule to its file for this value.
	 */
	private static final int SAVE = 2;

	private final AutoCorrectManager manager;
	private final Editor editor;
	/**
	 * Each row is word, replacement, language, in the order fillTable adds them. removeEntry reads
	 * the row back by column index 0 to 2, so both places must keep the same column order.
	 */
	private final DefaultTableModel tableModel;
	private final JTable table;
	/**
	 * addEntry trims only the word, so blanks at either end of the replacement are kept as typed.
	 */
	private final JTextField wordField = new JTextField(12);
	private final JTextField replacementField = new JTextField(12);

	public AutoCorrectDialog(AutoCorrectManager manager, Editor editor) {
		// The owner frame and the title both come from the editor. The title uses the same key as
		// the replacement tab, and true makes the dialog modal.
		super(editor.getMainPanel().getFrame(editor.getApplet()), editor.getLocaleCodeFromString(LocaleStrings.AUTO_CORRECT_DIALOG), true);
		this.manager = manager;
		this.editor = editor;
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		tableModel = new DefaultTableModel(new Object[] {
				text(LocaleStrings.AUTO_CORRECT_COLUMN_WORD),
				text(LocaleStrings.AUTO_CORRECT_COLUMN_REPLACEMENT),
				text(LocaleStrings.AUTO_CORRECT_COLUMN_LANGUAGE) }, 0) {
			// No cell can be edited in place, so every change to a rule goes through the engine
			// and is then shown again by fillTable.
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(tableModel);
		// With single selection, getSelectedRow in removeEntry stands for exactly one rule, so one
		// click removes at most one rule.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(text(LocaleStrings.AUTO_CORRECT_GENERAL), createGeneralPanel());
		tabs.addTab(text(LocaleStrings.AUTO_CORRECT_DIALOG), createReplacementPanel());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);

		JButton closeButton = new JButton(text(LocaleStrings.CLOSE_BUTTON));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// fillTable reads the engine through editor.getXMLComponent(), so that component must
		// exist when the dialog is built.
		fillTable();
		pack();
		setLocationRelativeTo(editor.getMainPanel());
	}

	private String text(String key) {
		return editor.getLocaleCodeFromString(key);
	}

	/**
	 * One check box per corrector, labelled with its description.
	 */
	private JPanel createGeneralPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// The names are copied and sorted so the check boxes follow alphabetical order, whatever
		// order the manager hands them out in.
		ArrayList<String> names = new ArrayList<String>(manager.getListenerNames());
		java.util.Collections.sort(names);
		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			final String name = it.next();
			final AbstractTriggerListener listener = manager.getListener(name);
			// The box starts from the corrector's current state. manager.getListener must return a
			// listener for every listed name, because isEnabled is called on the result directly.
			final JCheckBox box = new JCheckBox(text(descriptionKey(name)), listener.isEnabled());
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					manager.setEnabled(name, box.isSelected());
				}
			});
			panel.add(box);
		}
		return panel;
	}

	/**
	 * The key of the description of a corrector registered under the given name.
	 */
	static String descriptionKey(String name) {
		// Each known corrector name maps to its description key. Any other name is returned
		// unchanged, so text() then looks up that name itself as a key.
		if (AutoCorrectManager.hyperlinkCorrection.equals(name)) {
			return LocaleStrings.AUTO_HYPERLINK_CORRECTOR_DESCRIPTION;
		} else if (AutoCorrectManager.cellStartCorrection.equals(name)) {
			return LocaleStrings.CELL_START_WORD_CORRECTOR_DESCRIPTION;
		} else if (AutoCorrectManager.expressionCorrection.equals(name)) {
			return LocaleStrings.EXPRESSION_CORRECTOR_DESCRIPTION;
		} else if (AutoCorrectManager.sentenceStartCorrection.equals(name)) {
			return LocaleStrings.SENTENCE_START_WORD_UPPER_CASE_CORRECTOR_DESCRIPTION;
		} else if (AutoCorrectManager.wordStartCapsLockCorrection.equals(name)) {
			return LocaleStrings.WORD_START_CAPS_LOCK_CORRECTOR_DESCRIPTION;
		}
		return name;
	}

	private JPanel createReplacementPanel() {
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JPanel fields = new JPanel(new GridLayout(2, 2, 4, 2));
		fields.add(new JLabel(text(LocaleStrings.AUTO_CORRECT_COLUMN_WORD)));
		fields.add(new JLabel(text(LocaleStrings.AUTO_CORRECT_COLUMN_REPLACEMENT)));
		fields.add(wordField);
		fields.add(replacementField);
		panel.add(fields, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);

		JButton addButton = new JButton(text(LocaleStrings.AUTO_CORRECT_ADD));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addEntry();
			}
		});
		JButton removeButton = new JButton(text(LocaleStrings.AUTO_CORRECT_REMOVE));
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeEntry();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}

	private AutoCorrectEngine getEngine() {
		return editor.getXMLComponent().getAutoCorrectEngine();
	}

	/**
	 * Lists the engine's rules sorted by word.
	 */
	private void fillTable() {
		// Clearing first means every call rebuilds all rows from the engine, with no duplicates
		// left from an earlier fill.
		tableModel.setRowCount(0);
		// The TreeMap copies sort the rules by word and, within a word, by language key. Each word
		// must map to a map from language to replacement. Example: {"teh": {"en": "the", "":
		// "the"}} gives the row teh/the/"" before the row teh/the/en.
		Map replacements = new TreeMap(getEngine().getAutoReplacements());
		for (Iterator words = replacements.entrySet().iterator(); words.hasNext();) {
			Map.Entry word = (Map.Entry) words.next();
			Map locales = new TreeMap((Map) word.getValue());
			for (Iterator it = locales.entrySet().iterator(); it.hasNext();) {
				Map.Entry locale = (Map.Entry) it.next();
				tableModel.addRow(new Object[] { word.getKey(), locale.getValue(), locale.getKey() });
			}
		}
	}

	private void addEntry() {
		// An all-blank word trims to "" and is then rejected by checkEntry.
		String word = wordField.getText().trim();
		String replacement = replacementField.getText();
		String problem = checkEntry(word, replacement);
		if (problem != null) {
			JOptionPane.showMessageDialog(this, text(problem));
			return;
		}
		// The rule is stored under the engine's current language, and SAVE has the engine write it
		// to its file. The fields are cleared and the table refilled only when this call returns
		// normally.
		getEngine().learnAutoCorrection(word, replacement, getEngine().getLanguage(), SAVE);
		wordField.setText("");
		replacementField.setText("");
		fillTable();
	}

	/**
	 * Returns the key of the message telling what is wrong with a new rule, or null if it can be
	 * added.
	 */
	static String checkEntry(String word, String replacement) {
		// The checks run in order and the first problem wins. Word "" with replacement "" gives
		// AUTO_CORRECT_NO_WORD, and word "a b" gives AUTO_CORRECT_NO_WHITESPACE before the
		// replacement is looked at.
		if (word.length() == 0) {
			return LocaleStrings.AUTO_CORRECT_NO_WORD;
		}
		for (int i = 0; i < word.length(); i++) {
			if (Character.isWhitespace(word.charAt(i))) {
				return LocaleStrings.AUTO_CORRECT_NO_WHITESPACE;
			}
		}
		if (replacement.length() == 0) {
			return LocaleStrings.AUTO_CORRECT_NO_REPLACEMENT;
		}
		return null;
	}

	private void removeEntry() {
		int row = table.getSelectedRow();
		// A result of -1 means no row is selected; the user is told, and getValueAt is never
		// called with it.
		if (row < 0) {
			JOptionPane.showMessageDialog(this, text(LocaleStrings.AUTO_CORRECT_NO_TABLE_ENTRY));
			return;
		}
		// An empty language cell is passed to the engine as null, which matches a rule kept for
		// all languages.
		String locale = (String) tableModel.getValueAt(row, 2);
		// Word and replacement come from columns 0 and 1, so the engine is asked to unlearn
		// exactly the pair shown in the row.
		getEngine().unlearnAutoCorrection((String) tableModel.getValueAt(row, 0), (String) tableModel.getValueAt(row, 1),
			locale.length() == 0 ? null : locale, SAVE);
		fillTable();
	}
}
