/*
 * Provides an incremental find bar for a SourceTextArea. Typing in the field searches forward from
 * an anchor, and the buttons, the Enter key and the case checkbox step through or repeat matches.
 * All searches share three offsets: searchAnchor, where typing-driven searches start, and
 * matchStart/matchEnd, the current selection. setTextArea must be called before the panel is
 * shown, because setVisible(true) reads the caret from it to set all three offsets. When case
 * sensitivity is off, each search lowercases both the text and the query; it then selects the hit
 * in the text area and turns the state indicator green or red.
 */
package com.dallator.edf.sourceview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindPanel extends JPanel {

  // References
  private SourceTextArea textArea = null;

  // Visuals
  private JToolBar toolBar = null;
  private JButton closeButton = null;
  private JTextField findField = null;
  private StatePanel statePanel = null;
  private JButton findNextButton = null;
  private JButton findPreviousButton = null;
  private JCheckBox caseSensitiveCheckBox = null;

  /**
   * Offset where typing-driven searches begin. It is set to the caret when the panel is shown,
   * moved to each hit found by the step buttons, and reset to 0 or to the text length when
   * stepping runs off an end.
   */
  private int searchAnchor = 0;
  /**
   * Bounds of the current selection; findNext and findPrevious step relative to matchStart, so it
   * decides where the next step begins.
   */
  private int matchStart = 0;
  private int matchEnd = 0;
  private JLabel findLabel = null;

  /**
   * Creates a new FindPanel.
   */
  public FindPanel() {
    super(new BorderLayout());

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder( new EmptyBorder(2, 2, 2, 2) );
    add(panel, BorderLayout.CENTER);
    // The separator along the top divides the bar from the text area, which sits above it in
    // SourceView's layout.
    add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);

    toolBar = new JToolBar();
    toolBar.setBorder( new EmptyBorder(0, 0, 0, 0) );
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    panel.add(toolBar, BorderLayout.WEST);

    closeButton = new JButton("Close");
    closeButton.setToolTipText("Close (Escape)");
    closeButton.addActionListener( new CloseButtonListener() );
    toolBar.add(closeButton);

    toolBar.add( new ElementSeparator(true) );

    // Create panel
    JPanel fieldPanel = new JPanel( new BorderLayout() );
    fieldPanel.setBorder( new EmptyBorder(0, 2, 0, 0) );
    toolBar.add(fieldPanel);

    // Add field
    findField = new JTextField();
    findField.setColumns(20);
    // Every edit of the query re-runs the search from the anchor, so the match follows the text as
    // it is typed or deleted.
    findField.getDocument().addDocumentListener( new SearchTextListener() );
    // A JTextField fires its action on Enter, so pressing Enter in the field steps to the next
    // match just as the Find Next button does.
    findField.addActionListener( new FindNextListener() );
    fieldPanel.add(findField, BorderLayout.CENTER);
    findLabel = new JLabel("Find: ");
    fieldPanel.add(findLabel, BorderLayout.WEST);

    statePanel = new StatePanel();
    toolBar.add(statePanel);

    toolBar.add( new ElementSeparator(true) );

    findPreviousButton = new JButton("Find Previous");
    findPreviousButton.setToolTipText("Find Previous (F2)");
    findPreviousButton.addActionListener( new FindPreviousListener() );
    toolBar.add(findPreviousButton);

    toolBar.add( new ElementSeparator(true) );

    findNextButton = new JButton("Find Next");
    findNextButton.setToolTipText("Find Next (F3)");
    findNextButton.addActionListener( new FindNextListener() );
    toolBar.add(findNextButton);

    toolBar.add( new ElementSeparator(true) );

    JPanel checkboxPanel = new JPanel( new BorderLayout() );
    caseSensitiveCheckBox = new JCheckBox("Case Sensitive");
    caseSensitiveCheckBox.addActionListener( new CaseSensitiveListener() );
    checkboxPanel.add(caseSensitiveCheckBox, BorderLayout.CENTER);
    toolBar.add(checkboxPanel);

    toolBar.add( new JPanel() );
  }

  /**
   * getter for the close button of the toolbar
   * @return
   */
  public JButton getCloseButton(){
    return closeButton;
  }
  
  /**
   * getter for the find label
   * @return
   */
  public JLabel getFindLabel(){
    return findLabel;
  }
  
  /**
   * getter for the find previous button
   * @return
   */
  public JButton getFindPreviousButton(){
    return findPreviousButton;
  }
  
  /**
   * getter for the find next button
   * @return
   */
  public JButton getFindNextButton(){
    return findNextButton;
  }
  
  /**
   * getter for the case sensitive check box
   * @return
   */
  public JCheckBox getCaseSensitiveCheckBox(){
    return caseSensitiveCheckBox;
  }

  /**
   * Sets this FindPanel's icon pool.
   * @param iconPool the new Icon pool.
   */
  public void setIconPool( Map iconPool ) {
    // A null pool leaves the text labels. With a pool, each button whose icon is found switches to
    // icon-only, while its tooltip still names the action.
    if (iconPool != null) {
      setButtonIcon(closeButton, (Icon) iconPool.get("no.png"));
      setButtonIcon(findNextButton, (Icon) iconPool.get("forward.png"));
      setButtonIcon(findPreviousButton, (Icon) iconPool.get("back.png"));
    }
  }

  /*
   * Sets the icon for a given button.
   */
  private void setButtonIcon( AbstractButton button, Icon icon ) {
    if (button != null && icon != null) {
      // Clearing the text leaves only the icon shown; a missing icon leaves the button's text
      // label in place.
      button.setText(null);
      button.setIcon(icon);
    }
  }

  /**
   * Sets the text area to search in.
   * @param textArea the text area
   */
  public void setTextArea(SourceTextArea textArea) {
    this.textArea = textArea;
  }

  /**
   * Overriden to set field focus.
   * @see javax.swing.JComponent#setVisible(boolean)
   */
  public void setVisible(boolean visible) {
    // Opening records the caret as the new anchor and collapses the match there, so typing starts
    // searching from where the user was; hiding leaves the offsets unchanged.
    if (visible) {
      searchAnchor = textArea.getCaretPosition();
      matchStart = searchAnchor;
      matchEnd = searchAnchor;
    }

    super.setVisible(visible);
    findField.requestFocus();
  }

  /*
   * Searches text starting from the search anchor.
   */
  private void searchFromAnchor() {
    // Searching from the anchor rather than from the previous hit lets the match move back as the
    // query changes. For example, with the anchor at 5, typing "ab" and then "abc" re-searches
    // from 5 each time.
    String text = textArea.getText();
    String findText = findField.getText();
    if (!caseSensitiveCheckBox.isSelected()) {
      text = text.toLowerCase();
      findText = findText.toLowerCase();
    }

    int index = text.indexOf(findText, searchAnchor);
    if (index != -1) {
      matchStart = index;
      matchEnd = index + findText.length();
      textArea.select(matchStart, matchEnd);
      statePanel.setStateFound();
    } else {
      matchStart = searchAnchor;
      matchEnd = searchAnchor;
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }

  /**
   * Finds the next occurrence.
   */
  public void findNext() {
    String text = textArea.getText();
    String findText = findField.getText();
    if (!caseSensitiveCheckBox.isSelected()) {
      text = text.toLowerCase();
      findText = findText.toLowerCase();
    }

    // Starting one past matchStart skips the current hit. With a match at 10 the search starts at
    // 11, so overlapping matches such as "aa" at 10 and 11 in "aaa" are both visited.
    int index = text.indexOf(findText, matchStart+1);
    if (index != -1) {
      matchStart = index;
      matchEnd = matchStart + findText.length();
      searchAnchor = index;
      textArea.select(matchStart, matchEnd);
      statePanel.setStateFound();
    } else {
      searchAnchor = 0;
      matchStart = searchAnchor - 1;
      matchEnd = searchAnchor;
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }

  /**
   * Finds the previous occurrence.
   */
  public void findPrevious() {
    String text = textArea.getText();
    String findText = findField.getText();
    if (!caseSensitiveCheckBox.isSelected()) {
      text = text.toLowerCase();
      findText = findText.toLowerCase();
    }

    // lastIndexOf from matchStart-1 only finds hits that begin before the current one; with a
    // match at 10 it considers starts at 9 and below.
    int index = text.lastIndexOf(findText, matchStart-1);
    if (index != -1) {
      matchStart = index;
      matchEnd = matchStart + findText.length();
      searchAnchor = index;
      textArea.select(matchStart, matchEnd);
      statePanel.setStateFound();
    } else {
      // On a miss the anchor wraps to the end of the text, so the next step searches backward from
      // the last character.
      searchAnchor = text.length();
      matchStart = searchAnchor;
      matchEnd = searchAnchor;
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }


  ///////////////////////////////////
  ////  ActionListener instances
  ///////////////////////////////////


  /*
   * Closes the panel.
   */
  private class CloseButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Hiding goes through the overridden setVisible, the same path Escape takes in SourceView.
      setVisible(false);
    }
  }

  /*
   * Listens for changes to the field document.
   */
  private class SearchTextListener implements DocumentListener {

    /**
     * All three document notifications re-run the anchored search, so inserts, deletes and
     * attribute changes are treated alike.
     */
    public void changedUpdate(DocumentEvent e) {
      searchFromAnchor();
    }

    public void insertUpdate(DocumentEvent e) {
      searchFromAnchor();
    }

    public void removeUpdate(DocumentEvent e) {
      searchFromAnchor();
    }

  }

  /*
   * Find next onaction.
   */
  private class FindNextListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      findNext();
    }
  }

  /*
   * Find previous onaction.
   */
  private class FindPreviousListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      findPrevious();
    }
  }

  /*
   * Repeats the search from the anchor when case sensitivity is toggled.
   */
  private class CaseSensitiveListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Toggling case sensitivity re-searches from the anchor rather than stepping, so the current
      // hit is re-evaluated under the new rule.
      searchFromAnchor();
    }
  }

  /*
   * Indicator panel displays whether the last search found a match.
   */
  private class StatePanel extends JPanel {

    /**
     * Plain panel whose background color is the found/not-found signal; it starts green, before
     * any search has run.
     */
    private JPanel indicator = null;

    public StatePanel() {
      super(new BorderLayout());
      setBorder( new CompoundBorder( new EmptyBorder(3, 4, 3, 4), new LineBorder(Color.GRAY, 1) ) );
      indicator = new JPanel();
      indicator.setBackground(Color.GREEN);
      add(indicator, BorderLayout.CENTER);
    }

    public void setStateFound() {
      indicator.setBackground(Color.GREEN);
    }

    public void setStateNotFound() {
      indicator.setBackground(Color.RED);
    }
  }

  /*
   * Element Separator.
   */
  private class ElementSeparator extends JPanel {

    /**
     * Padded spacer between toolbar items; every use here passes true, so each one draws a
     * vertical line.
     */
    public ElementSeparator(boolean displaySeparator) {
      setLayout( new BorderLayout() );
      setBorder( new EmptyBorder(2, 2, 2, 2) );
      if (displaySeparator) {
        add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
      }
    }

  }

}
