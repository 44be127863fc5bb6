/*
 * A modal dialog that walks the document's spelling problems one at a time, shows each one with
 * its suggestions, and passes the user's choice (replace, ignore, add to dictionary) to the spell
 * checker's menu item builder. findNext drives everything: it clears the controls, asks the
 * SpellCheckWalker for the next problem boundary, detects when the check is over or must wrap to
 * the top, fills the fields, selects the problem in the editor and moves the dialog or view so the
 * selection stays visible. setVisible(true) runs the first findNext before the dialog appears.
 * Hiding the dialog sets resyncRequired, so the next search restarts from the caret mark. Losing
 * focus to a non-dialog window turns the Ignore button into a resume button that resynchronises
 * the walker.
 */
package com.dallator.eong.spellcheck;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.spellcheck.SpellCheckMenuItemBuilder;
import com.dallator.edf.spellcheck.SpellChecker;
import com.dallator.edf.spellcheck.SpellCheckWalker;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.textdraw.GuiUtils;
import com.dallator.xml.core.layout.TextBoxInfo;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Node;

/**
 * Implements ChangeListener so that any change event hides (and resets) the dialog. Implements
 * WindowFocusListener so that focus moving to an ordinary window switches the dialog into resume
 * mode.
 */
public class SpellCheckerDialog extends JDialog implements ChangeListener, WindowFocusListener {

    /**
     * Owner frame of this modal dialog, used to centre it and as the parent of the add-word error
     * message.
     */
    private Frame parentFrame = null;
    /**
     * Must be an XHTMLEditorKitExt, because initLanguageNames casts it to read the language
     * module.
     */
    private XMLEditorKit editorKit = null;

    // UI Components
    private JButton addWordButton = null;
    private JButton closeButton = null;
    private JButton changeButton = null;
    private JButton changeAllButton = null;
    private JTextField changeTextField = null;

    private JButton ignoreButton = null;
    private JButton ignoreAllButton = null;
    private JTextField problemTextField = null;

    private JLabel problemLabel = null;
    private JLabel suggestionLabel = null;
    private JList suggestionList = null;
    private DefaultListModel suggestionListModel = null;

    private JLabel languageLabel = null;
    private JLabel currentLanguageLabel = null;
    private JButton changeLanguageButton = null;

    /**
     * Spell checker of the editor component. It supplies the menu item builder, and the walker
     * uses it to find problems.
     */
    private SpellChecker spellChecker;
    /**
     * Performs every edit the buttons ask for (replace, replaceAll, ignore, ignoreAll,
     * addToDictionary) and provides the suggestions for a boundary.
     */
    private SpellCheckMenuItemBuilder menuItemBuilder = null;

    // Spell Check Walker Instance
    private SpellCheckWalker checker = null;

    // Object to store current boundary
    private DomPosition currentRange = null;

    /**
     * True once the user has agreed to continue from the top of the document. From then on,
     * returning to currentRange or running out of boundaries ends the check.
     */
    private boolean wrapped = false;
    /**
     * Set whenever the dialog is hidden or resumed, so that the next findNext moves the walker to
     * the caret mark before searching.
     */
    private boolean resyncRequired = false;
    /**
     * Caret whose selection is reused to highlight each problem. scrollToSelection reads the same
     * selection back through the component.
     */
    private Caret caret = null;
    /**
     * Written by findNext when the check has ended. setVisible reads it right after calling
     * findNext so that the dialog is not shown.
     */
    private boolean finished = false;
    /**
     * Stays true until the first resync. While it is true the walker started at the document root,
     * so running out of problems ends the check without offering to wrap.
     */
    private boolean initialPass = true;


    /**
     * Document property key. Each text field's Document stores its tag under this key so that the
     * shared FieldChangeListener can tell which field fired.
     */
    private final String documentPropertyName = "NAME";
    private final String changeFieldTag = "CHANGETEXTFIELD";
    private final String problemFieldTag = "PROBLEMTEXTFIELD";

    // Editor Reference
    private Editor editor = null;

    /**
     * Maps the language module's codes to display names. Filled by initLanguageNames and looked up
     * with the result of toLocaleCode.
     */
    private HashMap<String, String> languageNames = null;
    /**
     * Maps two-letter language codes to the language-region form used as keys in languageNames.
     */
    private HashMap<String, String> localeCodes = null;

    //------------------------------------------------------------------------
    // Class Constructor
    //------------------------------------------------------------------------

    public SpellCheckerDialog(Editor editor, XMLEditorKit editorKit) {

        // Modal dialog owned by the editor window. editor.getWindow() must be a Frame, or these
        // casts throw ClassCastException.
        super((Frame) editor.getWindow(), true);
        this.parentFrame = (Frame) editor.getWindow();
        this.editor = editor;
        this.editorKit = editorKit;

        this.setResizable(false);

        // The spell checker and caret come from the same component that the editor kit shows, so
        // selections made here appear in the editor.
        this.spellChecker = editorKit.getComponent().getSpellChecker();
        this.caret = editorKit.getComponent().getCaret();


        // Range covering the whole document
        final Node documentRoot = editorKit.getDocumentRoot();
        // The range runs from offset 0 inside the root to the end of the root's parent, so it
        // covers every child of the root element.
        final DomPosition start = new DomPosition(documentRoot, 0);
        final DomPosition end = new DomPosition(documentRoot.getParentNode(), DomPosition.getLength(documentRoot.getParentNode()));

        // Initialize menu item builder
        this.menuItemBuilder = spellChecker.getMenuItemBuilder();
        // Suggestion and replacement positions given to the builder are relative to this start.
        menuItemBuilder.setStartPosition(start);

        // Fragment the walker iterates. rewind() returns the walker to its start.
        final DomFragment walkerDR = new DomFragment(start, end);

        // Initialize checker
        checker = new SpellCheckWalker(spellChecker, walkerDR);

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel panelPrime = new JPanel();
        problemLabel = new JLabel();
        problemTextField = new JTextField();
        // Tag the Document before attaching the listener, because FieldChangeListener calls equals
        // on this property and would throw a NullPointerException on an untagged Document.
        problemTextField.getDocument().putProperty(documentPropertyName, problemFieldTag);
        problemTextField.getDocument().addDocumentListener(new FieldChangeListener());

        changeTextField = new JTextField();
        changeTextField.getDocument().putProperty(documentPropertyName, changeFieldTag);
        changeTextField.getDocument().addDocumentListener(new FieldChangeListener());

        suggestionLabel = new JLabel();
        JScrollPane suggestionScrollPane = new JScrollPane();
        suggestionListModel = new DefaultListModel();
        suggestionList = new JList(suggestionListModel);

        JPanel panelPrimeButtons = new JPanel();
        ignoreButton = new JButton();
        ignoreAllButton = new JButton();
        addWordButton = new JButton();
        changeButton = new JButton();
        changeAllButton = new JButton();
        closeButton = new JButton();

        languageNames = new HashMap<String, String>();
        initLanguageNames();

        localeCodes = new HashMap<String, String>();
        initLocaleCodes();

        languageLabel = new JLabel();
        currentLanguageLabel = new JLabel();
        changeLanguageButton = new JButton();

        panelPrime.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelPrime.add(problemLabel, gridBagConstraints);

        problemTextField.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelPrime.add(problemTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        panelPrime.add(suggestionLabel, gridBagConstraints);

        changeTextField.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelPrime.add(changeTextField, gridBagConstraints);

        // A prototype value makes JList size every cell from this one string instead of measuring
        // each suggestion.
        suggestionList.setPrototypeCellValue("12345");
        suggestionScrollPane.setViewportView(suggestionList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // REMAINDER height with BOTH fill gives the suggestion list all the vertical space left in
        // the left column.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelPrime.add(suggestionScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The 20-pixel right inset separates the field column from the button column.
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        panel.add(panelPrime, gridBagConstraints);

        panelPrimeButtons.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 0, 5, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelPrimeButtons.add(ignoreButton, gridBagConstraints);

        // Only the first button keeps the 10-pixel top inset. The following buttons reuse the
        // constraints object with a 5-pixel bottom gap.
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelPrimeButtons.add(ignoreAllButton, gridBagConstraints);
        panelPrimeButtons.add(changeButton, gridBagConstraints);
        panelPrimeButtons.add(changeAllButton, gridBagConstraints);
        panelPrimeButtons.add(addWordButton, gridBagConstraints);

        // Add Separator
        gridBagConstraints.insets = new Insets(10, 0, 5, 0);
        panelPrimeButtons.add(new JSeparator(), gridBagConstraints);

        // Language
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // The language labels are right-aligned at their natural size instead of being stretched
        // like the buttons.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panelPrimeButtons.add(languageLabel, gridBagConstraints);

        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelPrimeButtons.add(currentLanguageLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 0, 5, 5);
        panel.add(panelPrimeButtons, gridBagConstraints);

        // Add separator
        gridBagConstraints = new GridBagConstraints();
        // Row 1 under both columns. REMAINDER width makes the separator span the whole dialog.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JSeparator(), gridBagConstraints);

        // Add close button
        JPanel closeButtonPanel = new JPanel();
        closeButtonPanel.add(closeButton);
        gridBagConstraints = new GridBagConstraints();
        // Row 2 holds the close button, right-aligned below the separator.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panel.add(closeButtonPanel, gridBagConstraints);

        // Everything sits on a single panel inside the content pane, so pack() sizes the dialog
        // from this layout.
        getContentPane().add(panel);

        // Setup components
        problemTextField.getDocument().putProperty(documentPropertyName, problemFieldTag);
        problemTextField.getDocument().addDocumentListener(new FieldChangeListener());
        changeTextField.getDocument().putProperty(documentPropertyName, changeFieldTag);
        changeTextField.getDocument().addDocumentListener(new FieldChangeListener());
        // All visible texts are looked up by key through the editor, so they follow the editor's
        // UI language.
        problemLabel.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_NID"));
        suggestionLabel.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_SGTN"));
        suggestionList.setPrototypeCellValue("12345");
        suggestionScrollPane.setViewportView(suggestionList);
        ignoreButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGN"));
        ignoreAllButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGNALL"));
        addWordButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_ADD_WORD"));
        changeButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHG"));
        changeAllButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHGALL"));
        closeButton.setText(editor.getLocaleCodeFromString("L_CLOSE_BUTTON"));

        languageLabel.setText(editor.getLocaleCodeFromString("L_LANGUAGE") + ":");
        changeLanguageButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHGLANG"));

        // The dialog listens for its own focus changes. See windowLostFocus.
        this.addWindowFocusListener(this);
        this.addWindowListener(new WindowCloseListener());

        ButtonActionListener buttonListener = new ButtonActionListener();
        ignoreButton.addActionListener(buttonListener);
        // Ignore All has its own listener: it ignores every occurrence of the current problem,
        // then advances to the next one.
        ignoreAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                SpellCheckerDialog.this.menuItemBuilder.ignoreAll(SpellCheckerDialog.this.checker.getProblem());
                SpellCheckerDialog.this.findNext();
            }
        });
        addWordButton.addActionListener(buttonListener);
        changeButton.addActionListener(buttonListener);
        changeAllButton.addActionListener(buttonListener);
        closeButton.addActionListener(buttonListener);
        changeLanguageButton.addActionListener(buttonListener);

        SuggestionSelectionListener suggestionListener = new SuggestionSelectionListener();
        suggestionList.addListSelectionListener(suggestionListener);
        suggestionList.setModel(suggestionListModel);

        // Pack the dialog
        pack();
    }

    //------------------------------------------------------------------------
    // Action Handlers
    //------------------------------------------------------------------------

    void hideOnWindowClose(WindowEvent e) {
        // Goes through the overridden setVisible, so closing the window resets wrap state and
        // requests a resync, just as the Close button does.
        this.setVisible(false);
    }

    /**
     * Same effect as closing the window: the overridden setVisible(false) resets the state.
     */
    void closeDialog(ActionEvent e) {
        this.setVisible(false);
    }

    /**
     * Skips the replacement when the change text equals the problem text, but always advances to
     * the next problem.
     */
    void changeAll(ActionEvent e) {
        if (!this.problemTextField.getText().equals(changeTextField.getText())) {
            this.menuItemBuilder.replaceAll(this.checker.getProblem(), changeTextField.getText(), true);
        }
        this.findNext();
    }

    /**
     * Replaces only the current problem with the change field's text. The Change button is enabled
     * only while that field is non-empty.
     */
    void change(ActionEvent e) {
        menuItemBuilder.replace(checker.getProblem(), changeTextField.getText());
        this.findNext();
    }


    /**
     * Ignores every occurrence of the current problem word, then advances.
     */
    void ignoreAll(ActionEvent e) {
        menuItemBuilder.ignoreAll(checker.getProblem());
        this.findNext();
    }

    /**
     * If the dictionary rejects the word with a RuntimeException, an error is shown and findNext
     * is skipped, so the same problem stays selected.
     */
    void addWord(ActionEvent e) {
        try {
            menuItemBuilder.addToDictionary(checker.getProblem());
            this.findNext();
        } catch (RuntimeException exception) {
            // There was a problem adding a word
            JOptionPane.showMessageDialog(this.parentFrame, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CANTADD"), editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_ADDFAIL"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Ignores only this occurrence, then advances.
     */
    void ignore(ActionEvent e) {
        menuItemBuilder.ignore(checker.getProblem());
        this.findNext();
    }

    /**
     * Gets the next problem and shows it, or ends the check. When the walker runs out it may offer
     * to wrap to the top, and on OK it calls itself once with wrapped set. It ends by selecting
     * the problem in the editor, from its boundary offset for the length of the problem text.
     */
    protected void findNext() {

        // Initialize UI components
        this.suggestionListModel.removeAllElements();
        // Setting empty texts fires removeUpdate, which disables the buttons. Setting the problem
        // and suggestion texts below fires insertUpdate, which enables them again, but only while
        // the Ignore button shows its normal label.
        this.problemTextField.setText("");
        this.changeTextField.setText("");
        this.changeButton.setEnabled(false);
        this.changeAllButton.setEnabled(false);
        this.ignoreAllButton.setEnabled(false);
        this.addWordButton.setEnabled(false);

        // Initialize variables
        String currentProblem = null;
        // Reset on every search so that setVisible sees only this call's result.
        finished = false;

        // Resync current caret position, if required
        DomPosition currentBoundary;
        // After the dialog was hidden or resumed, the search restarts at the caret mark, so edits
        // made in the editor meanwhile are taken into account.
        if (this.resyncRequired) {

            // Moves the walker to the caret mark. The first boundary found from there becomes
            // currentRange, the stop point for a later wrap.
            checker.setPosition(editorKit.getComponent().getCaret().getMark());
            currentBoundary = getStartBoundary();

            // Save boundary object
            currentRange = currentBoundary;

            // Resync completed
            this.resyncRequired = false;

            // Change state
            initialPass = false;
        } else {
            currentBoundary = getStartBoundary();
        }

        // If wrapping has occurred and we are back to our initial position, we are finished
        if (wrapped && currentRange != null && (currentBoundary == null || currentBoundary.compareTo(currentRange) == 0)) {

            // Reset wrapping
            wrapped = false;
            // Reached when a wrapped pass is back at the saved start boundary (compareTo equals 0)
            // or has no boundary left, meaning the whole document has been covered once.
            currentRange = null;

            // Spell check is complete
            JOptionPane.showMessageDialog(this, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
            finished = true;
            this.setVisible(false);
            return;
        }

        // Text of the problem the walker just reached. A null or empty value means no further
        // problem was found.
        currentProblem = checker.getProblemText();

        // Check if we have a problem or not
        if (currentProblem != null && currentProblem.length() > 0) {
            // We have a problem
            String language = languageNames.get(this.toLocaleCode(editorKit.getComponent().getSpellCheckEngine().getLanguage()));
            currentLanguageLabel.setText(language);
            setTitle(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_TITLE") + " : " + language);

            this.problemTextField.setText(currentProblem);

            // Suggestions are fetched for the boundary position. The first one is copied into the
            // change field so that Change works without picking from the list.
            String[] suggestions = menuItemBuilder.getSuggestions(currentBoundary, false);

            if (suggestions != null && suggestions.length > 0) {
                changeTextField.setText(suggestions[0]);
                for (int i = 0; i < suggestions.length; i++) {
                    this.suggestionListModel.addElement(suggestions[i]);
                }
            }
        } else {
            // We have no problem
            // Check if this is our initial pass or if wrapping has occurred
            if (initialPass || wrapped) {
                // Spell check has completed
                JOptionPane.showMessageDialog(this, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
                // No problem left and either the walker started at the document root or the top
                // has already been revisited, so nothing remains unchecked.
                finished = true;
                this.setVisible(false);
                return;
            }

            // -1 stays when no prompt is shown. That value is neither OK_OPTION nor CANCEL_OPTION.
            int option = -1;
            // Rewind and probe with one call to next() to learn whether anything exists from the
            // top. The probe advances the walker, which is why it is rewound again before the
            // wrapped search.
            checker.rewind();
            DomPosition nextBoundary = this.getStartBoundary();

            // Check if more boundaries exist
            if (nextBoundary != null) {
                // Prompt for wrap
                option = JOptionPane.showConfirmDialog(this, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_STARTTOP"), editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_RESTART"), JOptionPane.OK_CANCEL_OPTION);

                // Check answer
                if (option == JOptionPane.OK_OPTION) {
                    // Wrap
                    checker.rewind();
                    // With wrapped set, the recursive findNext ends the check once it reaches
                    // currentRange again.
                    wrapped = true;

                    // Restart spell check
                    findNext();
                }
            }

            // Ends the check when the top of the document holds no boundaries or the user
            // cancelled the wrap.
            if (nextBoundary == null || option != JOptionPane.OK_OPTION) {
                // Spell check has completed
                JOptionPane.showMessageDialog(this, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
                finished = true;
                this.setVisible(false);
                return;
            }
        }

        // Select the problem in question
        if (currentBoundary != null) {
            // The selection assumes the whole problem lies in the boundary's node. For example, a
            // boundary at offset 4 and problem "teh" select offsets 4 to 7 of that node.
            Node selectedEndNode = currentBoundary.getNode();
            int offset = currentBoundary.getOffset();

            // The caret's own selection fragment is changed and passed back to select, instead of
            // building a new one.
            final BoundaryContainer domFragment = caret.getSelection();
            domFragment.setStartBoundaryPoint(currentBoundary);
            domFragment.setEndBoundaryPoint(new DomPosition(selectedEndNode, offset + currentProblem.length()));
            caret.select(domFragment);
            // Scrolling is best effort. Any failure while measuring the layout is swallowed so
            // that it cannot stop the check.
            try {
                this.scrollToSelection();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Returns the walker's next boundary. If next() throws, a warning is shown and the method
     * calls itself again, so it returns only a value that next() produced without throwing.
     */
    private DomPosition getStartBoundary() {
        try {
            return checker.next();
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(this, editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_EXC2"), editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_EXC1"), JOptionPane.WARNING_MESSAGE);
            return getStartBoundary();
        }
    }

    /**
     * Resume path: drops any wrap in progress and resynchronises the walker to the caret before
     * searching.
     */
    private void restart() {
        this.resyncRequired = true;
        this.wrapped = false;
        this.findNext();
    }

    /**
     * Showing runs findNext first. If that ended the check, the dialog stays hidden, because
     * findNext has already called setVisible(false) and gone through the reset branch. Otherwise
     * the buttons are re-enabled from the field contents and the dialog is packed and centred on
     * the parent. Hiding resets the wrap state and requests a resync.
     */
    public void setVisible(boolean bool) {
        if (bool) {
            findNext();
            if (finished) {
                super.setVisible(false);
                return;
            }

            // Puts back the normal Ignore label in case a focus loss left the button in resume
            // mode.
            ignoreButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGN"));
            // findNext disabled these buttons. Whether they are enabled again depends only on
            // whether it filled the fields.
            if (changeTextField.getText().length() > 0) {
                changeButton.setEnabled(true);
                changeAllButton.setEnabled(true);
            }

            if (problemTextField.getText().length() > 0) {
                ignoreAllButton.setEnabled(true);
                addWordButton.setEnabled(true);
            }

            // The dialog is re-packed because label and suggestion widths change with each
            // problem.
            pack();
            setLocationRelativeTo(this.parentFrame);
        } else {
            // Reinitialize dialog
            this.wrapped = false;
            // Forces the next show to resume from the caret instead of from the walker's old
            // position.
            this.resyncRequired = true;

            // Called on every hide, including the hide inside findNext when the check finishes.
            GuiUtils.reset(this.editorKit.getComponent());
        }
        super.setVisible(bool);
        // Repeated after the super call, because scrollToSelection returns immediately while the
        // dialog is not visible.
        if (bool) {
            try {
                this.scrollToSelection();
            } catch (Throwable t) {
            }
        }
    }

    //-------------------------------------------------------------------------
    // Action Handlers
    //-------------------------------------------------------------------------

    void selectSuggestion(ListSelectionEvent e) {
        // Index is -1 when the selection is cleared, for example by removeAllElements in findNext.
        // The change field is then left as it is.
        int index = suggestionList.getSelectedIndex();
        if (index >= 0) {
            String change = (String) suggestionListModel.getElementAt(index);
            changeTextField.setText(change);
        }
    }

    //-------------------------------------------------------------------------
    // Change listeners
    //-------------------------------------------------------------------------

    public void stateChanged(ChangeEvent changeEvent) {
        // Any change event closes the dialog through the resetting setVisible path.
        this.setVisible(false);
    }

    //-------------------------------------------------------------------------
    // Focus Listeners
    //-------------------------------------------------------------------------

    public void windowGainedFocus(WindowEvent e) {
    }

    /**
     * Only a switch to an ordinary window counts. A null opposite window (another application) or
     * a JDialog, such as this class's message boxes, leaves the buttons alone. Afterwards the
     * Ignore button acts as Resume, and the action buttons stay disabled until the user resumes.
     */
    public void windowLostFocus(WindowEvent e) {
        if (e.getOppositeWindow() != null && !(e.getOppositeWindow() instanceof JDialog)) {
            ignoreButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_RESUME"));
            ignoreAllButton.setEnabled(false);
            changeButton.setEnabled(false);
            changeAllButton.setEnabled(false);
            addWordButton.setEnabled(false);
        }
    }

    //-------------------------------------------------------------------------
    // Inner Classes
    //-------------------------------------------------------------------------

    class WindowCloseListener extends WindowAdapter {
        /**
         * The source check ignores closing events that come from any other window.
         */
        public void windowClosing(WindowEvent event) {
            if (event.getSource() == SpellCheckerDialog.this)
                hideOnWindowClose(event);
        }
    }

    /**
     * Forwards selection changes of the suggestion list only.
     */
    class SuggestionSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            if (event.getSource() == suggestionList)
                selectSuggestion(event);
        }
    }

    /**
     * One listener for several buttons, dispatching on the event source. Ignore has two meanings,
     * chosen by comparing its current label with the localized resume text.
     */
    class ButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == ignoreButton) {
                // If we are in a resume state, resume (we can tell by the text in the button)
                // otherwise we need to call the ignore method.
                if (ignoreButton.getText().equals(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_RESUME"))) {
                    // restart() runs findNext, which disables the action buttons. They are
                    // re-enabled right after, together with the normal Ignore label.
                    restart();
                    ignoreButton.setText(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGN"));
                    ignoreAllButton.setEnabled(true);
                    addWordButton.setEnabled(true);
                    changeButton.setEnabled(changeTextField.getText().length() > 0);
                    changeAllButton.setEnabled(changeTextField.getText().length() > 0);
                } else {
                    ignore(event);
                }
            } else if (source == ignoreAllButton) {
                ignoreAll(event);
            } else if (source == addWordButton) {
                addWord(event);
            } else if (source == changeButton) {
                change(event);
            } else if (source == changeAllButton) {
                changeAll(event);
            } else if (source == closeButton) {
                closeDialog(event);
            }
        }
    }

    /**
     * Keeps the button states in step with the two text fields, identified by the tag stored in
     * their Documents. Every Document it listens to must carry the tag, or equals is called on
     * null.
     */
    class FieldChangeListener implements DocumentListener {
        public void changedUpdate(DocumentEvent event) {
        }

        public void insertUpdate(DocumentEvent event) {
            // Typing enables the buttons only while the Ignore button shows its normal label. In
            // resume mode they stay disabled even when the fields change.
            if (event.getDocument().getProperty(documentPropertyName).equals(changeFieldTag) &&
                    ignoreButton.getText().equals(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGN"))) {
                changeButton.setEnabled(true);
                changeAllButton.setEnabled(true);
            } else if (event.getDocument().getProperty(documentPropertyName).equals(problemFieldTag) &&
                    ignoreButton.getText().equals(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGN"))) {
                ignoreAllButton.setEnabled(true);
                addWordButton.setEnabled(true);
            }
        }

        public void removeUpdate(DocumentEvent event) {

            // Buttons are disabled only when the field becomes empty. Partial deletions leave them
            // enabled.
            if (event.getDocument().getProperty(documentPropertyName).equals(changeFieldTag) &&
                    changeTextField.getText().length() == 0) {
                // Disable change buttons if there is no change field text
                changeButton.setEnabled(false);
                changeAllButton.setEnabled(false);
            } else if (event.getDocument().getProperty(documentPropertyName).equals(problemFieldTag) &&
                    problemTextField.getText().length() == 0) {
                // Disable ignore all button if there is no problem field text
                ignoreAllButton.setEnabled(false);
                addWordButton.setEnabled(false);
            }
        }
    }


    /**
     * Keeps the selected problem from being hidden behind the dialog. When the dialog on screen
     * overlaps a selected text box in the visible area, it first tries to scroll the view so that
     * the selection sits just below or just above the dialog. If scrolling alone cannot do that,
     * it moves the dialog, optionally combined with a planned scroll held in maximalGoal. All
     * rectangles are in screen coordinates.
     */
    private void scrollToSelection() throws Throwable {
        if (!isVisible())
            return;

        final JXMLComponent component = editorKit.getComponent();
        final ViewRoot viewRoot = component.getViewRoot();
        final JViewport viewport = component.getViewport();

        // componentBounds pairs the component's screen origin with the full view size. viewBounds
        // is the visible part of the view, moved into screen coordinates.
        final Rectangle componentBounds = new Rectangle(component.getLocationOnScreen(), viewport.getViewSize());
        final Rectangle viewBounds = component.getViewport().getViewRect();
        viewBounds.translate(componentBounds.x, componentBounds.y);

        // getBounds is relative to the parent, so the location is replaced with the on-screen
        // position to match the other rectangles.
        final Rectangle dialogBounds = getBounds();
        dialogBounds.setLocation(getLocationOnScreen());

        // Only act if the dialog overlaps the visible part of the component
        if (dialogBounds.intersects(viewBounds)) {
            final BoundaryContainer selection = component.getCaret().getSelection();
            final ViewCharSequence viewCharSequence = viewRoot.getViewCharSequence();
            // Text boxes covering the selection, found by converting its start and end positions
            // into character indices of the view.
            final ArrayList<TextBoxInfo> viewInfoForText = viewRoot.getViewInfoForText(viewCharSequence.getFirstIndexForBoundaryPoint(selection.getStartBoundaryPoint()), viewCharSequence.getFirstIndexForBoundaryPoint(selection.getEndBoundaryPoint()));
            if (null != viewInfoForText && !viewInfoForText.isEmpty()) {

                // Box bounds are unzoomed layout values. They are scaled unless the zoom is
                // exactly 1.
                final float zoom = component.getZoom();

                boolean scrollFlag = false;
                // Over all boxes, minY and maxY give the vertical extent of a selection that may
                // span several lines.
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                {
                    final Rectangle box = new Rectangle();
                    for (TextBoxInfo viewTextInfo : viewInfoForText) {
                        box.setRect(viewTextInfo.getBounds());
                        if (1.0f != zoom)
                            box.setRect(zoom * box.x, zoom * box.y, zoom * box.width, zoom * box.height);
                        box.translate(componentBounds.x, componentBounds.y);

                        // Check the minimal vertical position
                        final int top = (int) box.getY();
                        if (minY > top)
                            minY = top;
                        // Check the maximal vertical position
                        final int bottom = (int) box.getMaxY();
                        if (maxY < bottom)
                            maxY = bottom;
                        // Check whether the dialog covers the selection, if not found yet
                        if (!scrollFlag && dialogBounds.intersects(box)) {
                            // The dialog only counts as covering the selection if the overlapping
                            // part is itself inside the visible area.
                            Rectangle.intersect(dialogBounds, box, box);
                            scrollFlag = viewBounds.intersects(box);
                        }
                    }
                }

                // Nothing to do
                if (!scrollFlag)
                    return;

                // Set the appropriate rectangle
                final Rectangle compoundBounds = new Rectangle();
                // Combines the dialog's horizontal band with the selection's vertical extent. Only
                // its y values are used below.
                compoundBounds.setRect(dialogBounds.getX(), minY, dialogBounds.getWidth(), maxY - minY);

                Point location;
                // Example with the view at screen y 100 to 700, the dialog at 300 to 500 and the
                // selection at 350 to 370: dialogContact is 150 (dialog bottom below selection
                // top), componentContact is 70 (selection bottom below dialog top), free space
                // below the dialog is 200 and free space above is 200.
                final double dialogContactLength = dialogBounds.getMaxY() - compoundBounds.getY();
                final double componentContactLength = compoundBounds.getMaxY() - dialogBounds.getY();
                final double componentFreeScreenLength = viewBounds.getMaxY() - dialogBounds.getMaxY();
                final double screenFreeComponentLength = dialogBounds.getY() - viewBounds.getY();

                // Try scrolling the view first
                final double distanceOnScreen = Math.min(componentFreeScreenLength - compoundBounds.getHeight(), viewBounds.getY() - componentBounds.getY() - dialogContactLength);
                double flipDistance;
                // Moving the content down is preferred when it is possible and the space above the
                // dialog is not larger than the space below. Otherwise flipDistance tests the
                // upward move: room above the dialog and content left below the view.
                if (0. < distanceOnScreen && screenFreeComponentLength <= componentFreeScreenLength) {
                    flipDistance = 0.;
                } else {
                    flipDistance = Math.min(screenFreeComponentLength - compoundBounds.getHeight(), componentBounds.getMaxY() - viewBounds.getMaxY() - componentContactLength);
                }

                // Scrolls so that the selection's bottom meets the dialog's top. A larger y view
                // position moves the content up on screen.
                if (0 < flipDistance) {
                    location = viewport.getViewPosition();
                    location.translate(0, (int) componentContactLength);
                    viewport.setViewPosition(location);
                    return;
                }

                // Scrolls back by dialogContactLength so that the selection's top lands at the
                // dialog's bottom. In the example the view position drops by 150.
                if (0 < distanceOnScreen) {
                    location = viewport.getViewPosition();
                    location.translate(0, (int) -dialogContactLength);
                    viewport.setViewPosition(location);
                    return;
                }

                // Place a dialog in the most appropriate place
                int maximalGoal = 0;

                // Moves the dialog instead. maximalGoal is an extra scroll offset that the
                // selection is assumed to shift by. It starts at 0 and is set at most from the
                // block below.
                screenHeightLoop:
                while (true) {
                    // Distance the dialog must move up so that its bottom meets the (shifted)
                    // selection top, limited at the view top. The second value is the distance
                    // down so that its top meets the selection bottom, limited at the view bottom.
                    double resultlessAboveLength = dialogBounds.getMaxY() - Math.max(viewBounds.getY(), compoundBounds.getY() + maximalGoal);
                    double resultlessBelowLength = Math.min(compoundBounds.getMaxY() + maximalGoal, viewBounds.getMaxY()) - dialogBounds.getY();

                    // True when the dialog's centre lies below the component's centre, with the
                    // centre shifted by the goal. Sums are compared to avoid halving.
                    boolean hadScreenBottomFlag = (dialogBounds.getY() + dialogBounds.getMaxY() > maximalGoal * 2 + componentBounds.getY() + componentBounds.getMaxY());

                    // Screen
                    double screenResultlessAboveLength = dialogBounds.getY() - resultlessAboveLength;
                    double screenResultlessBelowLength;
                    double screenSize;
                    // A dialog in the lower half that can move up stays above the selection, so
                    // the downward option is forced to 0.
                    if (0. < screenResultlessAboveLength && hadScreenBottomFlag) {
                        screenResultlessBelowLength = 0.;
                        screenSize = 0.;
                    } else {
                        // Space left between the moved dialog's bottom and the screen height.
                        screenSize = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
                        screenResultlessBelowLength = screenSize - dialogBounds.getMaxY() - resultlessBelowLength;
                    }

                    // The dialog moves down when it stays on screen there. Otherwise it moves up
                    // when its new top stays at or below screen y 0.
                    if (0. < screenResultlessBelowLength) {
                        location = dialogBounds.getLocation();
                        location.translate(0, (int) resultlessBelowLength);
                        setLocation(location);
                        break;
                    }

                    if (0. < screenResultlessAboveLength) {
                        location = dialogBounds.getLocation();
                        location.translate(0, (int) -resultlessAboveLength);
                        setLocation(location);
                        break;
                    }

                    // Moving the dialog alone failed, try also scrolling the view
                    if (0 == maximalGoal && compoundBounds.getHeight() < viewBounds.getHeight()) {

                        // Neither move fits. How far the view could scroll to shift the selection
                        // toward the view top (dialogDistanceToAbove) or the view bottom
                        // (dialogDistanceToBelow) is limited both by the selection's place in the
                        // view and by the content beyond it.
                        final double dialogDistanceToAbove = Math.min(compoundBounds.getY() - viewBounds.getY(), componentBounds.getMaxY() - viewBounds.getMaxY());
                        final double dialogDistanceToBelow = Math.min(viewBounds.getMaxY() - compoundBounds.getMaxY(), viewBounds.getY() - componentBounds.getY());

                        // True when the dialog's height fits above the selection once it is
                        // shifted down by dialogDistanceToBelow.
                        final boolean spaceBelowSufficient = dialogBounds.getHeight() < compoundBounds.getY() + dialogDistanceToBelow;
                        boolean spaceAboveSufficient;
                        if (hadScreenBottomFlag && spaceBelowSufficient) {
                            spaceAboveSufficient = false;
                        } else {
                            // True when the dialog's height fits between the selection's bottom,
                            // shifted up by dialogDistanceToAbove, and the screen height.
                            spaceAboveSufficient = dialogBounds.getHeight() < screenSize - compoundBounds.getMaxY() + dialogDistanceToAbove;
                        }

                        if (spaceAboveSufficient) {
                            // A negative goal means the selection moves up. The loop re-evaluates
                            // the dialog placement with that shift, and a non-zero goal skips this
                            // block on the next pass.
                            maximalGoal = (int) -dialogDistanceToAbove;
                            continue screenHeightLoop;
                        }
                        if (spaceBelowSufficient) {
                            maximalGoal = (int) dialogDistanceToBelow;
                            continue screenHeightLoop;
                        }
                    }

                    // Nothing to do
                    return;
                }

                // Set based on goal
                if (0 != maximalGoal) {
                    // The planned scroll is applied only after the dialog has been placed.
                    // Translating by -maximalGoal reproduces the shift assumed in the loop.
                    location = viewport.getViewPosition();
                    location.translate(0, -maximalGoal);
                    viewport.setViewPosition(location);
                }

                return;
            }
        }
    }

    /**
     * Returns the mapped form, or the input unchanged when no mapping exists. For example, "en"
     * gives "en-US" and "pl" gives "pl".
     */
    private String toLocaleCode(String language) {
        String localeCode = localeCodes.get(language);
        if (localeCode == null) {
            return language;
        } else {
            return localeCode;
        }
    }

    /**
     * Fixed table of the region forms used as keys for the display names.
     */
    private void initLocaleCodes() {
        localeCodes.put("en", "en-US");
        localeCodes.put("da", "da-DK");
        localeCodes.put("fi", "fi-FI");
        localeCodes.put("fr", "fr-FR");
        localeCodes.put("de", "de-DE");
        localeCodes.put("it", "it-IT");
        localeCodes.put("no", "no-NO");
        localeCodes.put("pt", "pt-PT");
        localeCodes.put("es", "es-ES");
        localeCodes.put("sv", "sv-SE");
        localeCodes.put("nl", "nl-NL");
    }

    /**
     * Code and name arrays are paired by index, so displayNames must be at least as long as names.
     * Requires the editor kit to be an XHTMLEditorKitExt.
     */
    private void initLanguageNames() {
        String[] names = ((XHTMLEditorKitExt) editorKit).getLanguageModule().getLanguageCodes();
        String[] displayNames = ((XHTMLEditorKitExt) editorKit).getLanguageModule().getLanguageNames();
        for (int i = 0; i < names.length; i++) {
            languageNames.put(names[i], displayNames[i]);
        }
    }
}
