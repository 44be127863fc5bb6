/*
 * The thesaurus dialog. It looks a word up in the thesaurus source of the XML component: the
 * categories (head words) under which the word is found, the antonym and the synonyms of the
 * selected category. Insert replaces the word in the document (the selection, or else the word
 * at the caret) by the selected synonym, or by the category when no synonym is selected. The
 * dialog is created once and reused for each lookup.
 */
package com.dallator.eong.thesaurus;

import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.eong.Editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ThesaurusDialog extends JDialog {

	private final Editor editor;
	private final JTextField wordField = new JTextField(20);
	/**
	 * Filled only by lookUp and showCategory, each of which clears its model first, so the lists
	 * show one result at a time.
	 */
	private final DefaultListModel categoryModel = new DefaultListModel();
	private final DefaultListModel synonymModel = new DefaultListModel();
	private final JList categoryList = new JList(categoryModel);
	private final JList synonymList = new JList(synonymModel);
	private final JLabel antonymLabel = new JLabel(" ");
	/**
	 * The localized prefix is read once here and put before each antonym that showCategory shows.
	 */
	private final String antonymText;

	public ThesaurusDialog(Editor editor, Frame owner, String word) {
		super(owner, editor.getLocaleCodeFromString(LocaleStrings.THESAURUSDIALOG_TITLE), true);
		this.editor = editor;
		this.antonymText = editor.getLocaleCodeFromString(LocaleStrings.THESAURUSDIALOG_ANT);
		// Closing hides the dialog instead of disposing it, so the same instance can be shown
		// again and refilled with lookUp.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JButton lookUpButton = new JButton(editor.getLocaleCodeFromString(LocaleStrings.THESAURUSDIALOG_LOOKUP));
		// One listener serves the button and Enter in the word field, so both look up the text as
		// typed.
		ActionListener lookUpListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lookUp(wordField.getText());
			}
		};
		lookUpButton.addActionListener(lookUpListener);
		wordField.addActionListener(lookUpListener);
		JPanel wordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		wordPanel.add(new JLabel(editor.getLocaleCodeFromString(LocaleStrings.THESAURUSDIALOG_WORD)));
		wordPanel.add(wordField);
		wordPanel.add(lookUpButton);

		// With single selection, the category listener and insertSelected each see at most one
		// selected value.
		categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		synonymList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		categoryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change is handled, so the synonyms are
				// fetched once per change and not for every step of a drag.
				if (!e.getValueIsAdjusting()) {
					// A null selected value reaches showCategory, which then leaves the synonyms
					// and antonym empty.
					showCategory((String) categoryList.getSelectedValue());
				}
			}
		});
		JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
		lists.add(titled(new JScrollPane(categoryList), LocaleStrings.THESAURUSDIALOG_CAT));
		lists.add(titled(new JScrollPane(synonymList), LocaleStrings.THESAURUSDIALOG_SYN));

		JButton insertButton = new JButton(editor.getLocaleCodeFromString(LocaleStrings.THESAURUSDIALOG_INS));
		insertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertSelected();
			}
		});
		JButton closeButton = new JButton(editor.getLocaleCodeFromString(LocaleStrings.CLOSE_BUTTON));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(insertButton);
		buttons.add(closeButton);

		JPanel south = new JPanel(new BorderLayout());
		south.add(antonymLabel, BorderLayout.WEST);
		south.add(buttons, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(wordPanel, BorderLayout.NORTH);
		content.add(lists, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);

		// The first lookup runs before the dialog is shown, so its categories are already listed
		// when it opens.
		lookUp(word);
		setSize(460, 320);
		setLocationRelativeTo(editor.getMainPanel());
	}

	private JPanel titled(JScrollPane pane, String key) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(editor.getLocaleCodeFromString(key)));
		panel.add(pane);
		return panel;
	}

	private ThesaurusProvider getProvider() {
		return editor.getXMLComponent().getThesaurus().getProvider();
	}

	private String getLanguage() {
		return editor.getEditorConfiguration().getDefaultThesaurusLanguage();
	}

	/**
	 * Looks the word up and shows its categories, the first one selected.
	 */
	public void lookUp(String word) {
		wordField.setText(word == null ? "" : word);
		categoryModel.clear();
		synonymModel.clear();
		antonymLabel.setText(" ");
		ThesaurusProvider provider = getProvider();
		// A null or empty word, or no loaded source, leaves the lists empty after the clearing
		// above, with the field showing the word or nothing.
		if (word == null || word.length() == 0 || provider == null) {
			return;
		}
		Enumeration categories = provider.getCategoryNames(word, getLanguage());
		// A null enumeration counts as no categories; Collections.list copies the enumeration into
		// a list so the loop can iterate it.
		for (Object category : categories == null ? Collections.emptyList() : Collections.list(categories)) {
			categoryModel.addElement(category);
		}
		if (!categoryModel.isEmpty()) {
			// Selecting index 0 fires the category listener, which fills the synonyms and antonym
			// of the first category; with categories [a, b], the synonyms of a are shown.
			categoryList.setSelectedIndex(0);
		}
	}

	private void showCategory(String category) {
		synonymModel.clear();
		antonymLabel.setText(" ");
		ThesaurusProvider provider = getProvider();
		if (category == null || provider == null) {
			return;
		}
		// The category is passed as the head word whose synonyms are listed.
		Enumeration synonyms = provider.getSynonyms(category, getLanguage());
		for (Object synonym : synonyms == null ? Collections.emptyList() : Collections.list(synonyms)) {
			synonymModel.addElement(synonym);
		}
		String antonym = provider.getCategoryAntonym(category, getLanguage());
		if (antonym != null) {
			// Shown as the localized prefix, a colon and a space, then the antonym; without an
			// antonym the label stays blank.
			antonymLabel.setText(antonymText + ": " + antonym);
		}
	}

	private void insertSelected() {
		Object chosen = synonymList.getSelectedValue();
		// With no synonym selected, the selected category is inserted instead.
		if (chosen == null) {
			chosen = categoryList.getSelectedValue();
		}
		// If neither list has a selection, the document is unchanged and the dialog stays open.
		if (chosen != null) {
			// The word replaced is the editor's current selection or the word at its caret, not
			// the text in the word field.
			editor.getXMLComponent().getThesaurus().replaceCurrentWord(chosen.toString());
			setVisible(false);
		}
	}

}
