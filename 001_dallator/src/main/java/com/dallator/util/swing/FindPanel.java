/*
 * Builds a two-row find-and-replace bar that searches any SearchableText and drives its selection
 * and edits. Typing in either field or toggling case sensitivity reruns an incremental search from
 * the caret. The buttons and Enter keys step forward or backward and replace matches. The panel
 * keeps its own caret and selection offsets; setCurrentPosition updates them from outside, every
 * search rewrites them, and the replace actions only act when that selection is non-empty. Layout
 * helpers give both toolbars and both labels matching sizes so the two rows line up like a grid.
 */
package com.dallator.util.swing;

import com.dallator.util.TextSearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindPanel extends JPanel {

  /**
   * Text the panel can search. The CharSequence side supplies characters and length to TextSearch,
   * while these methods let the panel select matches and make single, ranged or bulk replacements.
   * finishReplace is called once a Replace All run ends.
   */
  public static interface SearchableText extends CharSequence {
    void selectRange(int start,int end);
    void replaceRange(int start,int end,String findText,String replaceText);
    void replaceAllMatches(String findText,String replaceText);
    void replaceInRange(int start,int end,String replaceText);
    void finishReplace();
  }

  /**
   * Color of the state indicator's line border, read from the current look and feel when the panel
   * is created.
   */
  private Color borderColor = UIManager.getColor("Table.gridColor");
  
  // Find panel widgets
  private JTextField findTextField = null;
  private JTextField replaceTextField = null;
  private StatePanel statePanel = null;
  private JLabelExt findLabel = null;
  private JButton findNextButton = null;
  private JButton findPreviousButton = null;
  private JCheckBox caseSensitiveCheckBox = null;
  
  // Replace panel widgets
  private JLabelExt replaceWithLabel = null;
  private JButton replaceButton = null;
  private JButton replaceFindNextButton = null;
  private JToggleButton replaceAllButton = null;
  
  private JButton closeButton = null;
  
  /**
   * Last component of the replace toolbar; setReplaceWidth sizes it so the replace row is as wide
   * as the find row.
   */
  private JPanel replaceSpacer;

  /**
   * The two toolbars are linked as peers in the constructor, so each reports the taller height of
   * the pair.
   */
  private ExtendedToolBar findToolBar;

  private ExtendedToolBar replaceToolBar;

  // The current position of the caret in the document
  private int caretPosition = 0;
  // The current position of the start of the document selection
  private int selectionStart = 0;
  // The current position of the end of the document selection
  private int selectionEnd = 0;
  
  // The character sequence that is searched and used in the text replacement
  private SearchableText characterSequence = null;
  
  // Ignores position callbacks while this panel selects a range itself.
  private boolean suppressCallback = false;

  /**
   * Puts the find row in the north of a BorderLayout and the replace row in the south. The panel
   * is made its own focus cycle root so Tab stays among the components that the custom policy
   * lists.
   */
  public FindPanel() {
    setLayout(new BorderLayout(1,1));
    setBorder(new EmptyBorder(3,3,3,3));
    setFocusTraversalPolicy(new FindPanelFocusPolicy());
    setFocusCycleRoot(true);
    
    JPanel findToolBarPanel = new JPanel();
    findToolBarPanel.setLayout(new BorderLayout());
    add(findToolBarPanel,BorderLayout.NORTH);
    
    findToolBar = new ExtendedToolBar();
    findToolBarPanel.add(findToolBar,BorderLayout.NORTH);
    
    JPanel replaceToolBarPanel = new JPanel();
    replaceToolBarPanel.setLayout(new BorderLayout());
    add(replaceToolBarPanel,BorderLayout.SOUTH);
    
    replaceToolBar = new ExtendedToolBar();
    replaceToolBarPanel.add(replaceToolBar,BorderLayout.SOUTH);
    
    // Peer links are set both ways because each toolbar, and later each label, reads only its own
    // peer when computing its preferred size.
    findToolBar.setComponent(replaceToolBar);
    replaceToolBar.setComponent(findToolBar);
    
    findLabel = new JLabelExt("Find:");
    findLabel.setBorder(new EmptyBorder(0,0,0,4));
    findToolBar.add(findLabel);
    findTextField = new JTextField();
    findTextField.setColumns(20);    
    // Pinning preferred, maximum and minimum at the 20-column size stops the X_AXIS BoxLayout from
    // stretching or shrinking the field.
    findTextField.setPreferredSize(findTextField.getPreferredSize());
    findTextField.setMaximumSize(findTextField.getPreferredSize());
    findTextField.setMinimumSize(findTextField.getPreferredSize());
    // Every edit of the find text reruns the incremental search.
    findTextField.getDocument().addDocumentListener(new FindTextListener());
    // Enter in the find field acts like Find Next.
    findTextField.addActionListener(new FindNextAction());
    findTextField.addKeyListener(new EscapeKeyListener());
    findTextField.setAlignmentY(0.5f);
    findToolBar.add(findTextField);
    findToolBar.add(new Separator());
    // Square indicator that turns green on a match, red on a miss and blank when the find text is
    // empty.
    statePanel = new StatePanel();
    findToolBar.add(statePanel);
    findToolBar.addSeparator();
    findNextButton = new JButton("Find Next");
    findNextButton.setAlignmentY(0.5f);
    findNextButton.setEnabled(false);
    findNextButton.setToolTipText("Find Next");
    findNextButton.addActionListener(new FindNextAction());    
    findToolBar.add(findNextButton);
    findToolBar.addSeparator();
    findPreviousButton = new JButton("Find Previous");
    findPreviousButton.setAlignmentY(0.5f);
    findPreviousButton.setEnabled(false);
    findPreviousButton.setToolTipText("Find Previous");
    findPreviousButton.addActionListener(new FindPreviousAction());
    findToolBar.add(findPreviousButton);
    findToolBar.addSeparator();
    caseSensitiveCheckBox = new JCheckBox("Case Sensitive");
    caseSensitiveCheckBox.setAlignmentY(0.5f);
    caseSensitiveCheckBox.addActionListener(new CaseSensitiveAction());
    caseSensitiveCheckBox.addKeyListener(new EscapeKeyListener());
    findToolBar.add(caseSensitiveCheckBox);
    // Spacer with no size limits that soaks up leftover width, pushing the Close button to the
    // right end of the row.
    JPanel findToolBarSpacer = new JPanel();
    findToolBarSpacer.setOpaque(true);
    findToolBar.add(findToolBarSpacer);
    closeButton = new JButton("Close");
    closeButton.setToolTipText("Close");
    closeButton.addActionListener(new CloseAction());
    findToolBar.add(closeButton);
    
    replaceWithLabel = new JLabelExt("Replace:");
    replaceWithLabel.setBorder(new EmptyBorder(0,0,0,4));
    replaceToolBar.add(replaceWithLabel);
    replaceTextField = new JTextField();
    replaceTextField.setColumns(20);
    // The replace field shares the find-text listener, so editing the replacement also reruns the
    // search from the caret and may move the selection.
    replaceTextField.getDocument().addDocumentListener(new FindTextListener());
    // Enter in the replace field replaces the current match and moves on to the next one.
    replaceTextField.addActionListener(new ReplaceFindNextAction());
    replaceTextField.addKeyListener(new EscapeKeyListener());
    replaceTextField.setAlignmentY(0.5f);
    // Only preferred and maximum are pinned here, unlike the find field, so BoxLayout may still
    // shrink this field below 20 columns.
    replaceTextField.setPreferredSize(replaceTextField.getPreferredSize());
    replaceTextField.setMaximumSize(replaceTextField.getPreferredSize());
    replaceToolBar.add(replaceTextField);
    replaceToolBar.add(new Separator());
    replaceButton = new JButton("Replace");
    replaceButton.setAlignmentY(0.5f);
    replaceButton.setEnabled(false);
    replaceButton.setToolTipText("Replace");
    replaceButton.addActionListener(new ReplaceAction());    
    replaceToolBar.add(replaceButton);
    replaceToolBar.addSeparator();
    replaceFindNextButton = new JButton("Replace / Find Next");
    replaceFindNextButton.setAlignmentY(0.5f);
    replaceFindNextButton.setEnabled(false);
    replaceFindNextButton.setToolTipText("Replace / Find Next");
    replaceFindNextButton.addActionListener(new ReplaceFindNextAction());    
    replaceToolBar.add(replaceFindNextButton);
    replaceToolBar.addSeparator();
    // A toggle rather than a plain button: it stays pressed while a Replace All run is in progress
    // and each step checks it, so unpressing it stops the run.
    replaceAllButton = new JToggleButton("Replace All");
    replaceAllButton.setAlignmentY(0.5f);
    replaceAllButton.setEnabled(false);
    replaceAllButton.setToolTipText("Replace All");
    replaceAllButton.addActionListener(new ReplaceAllAction());
    replaceToolBar.add(replaceAllButton);
    // Its width is set later by setReplaceWidth; until then it only fills leftover space like the
    // find row's spacer.
    replaceSpacer = new JPanel();
    replaceSpacer.setOpaque(true);
    replaceToolBar.add(replaceSpacer);
    
    // Linked labels both report the larger of their two natural sizes, so both text fields start
    // at the same x position.
    findLabel.setComponent(replaceWithLabel);
    replaceWithLabel.setComponent(findLabel);
    
    // The minimum is set to the shared preferred size so BoxLayout cannot narrow a label and break
    // the column alignment.
    findLabel.setMinimumSize(findLabel.getPreferredSize());
    replaceWithLabel.setMinimumSize(replaceWithLabel.getPreferredSize());    
  }

  /**
   * Sizes the replace spacer so both rows end at the same x, using current laid-out widths, so it
   * only gives a useful result after the panel has been laid out. Example: if the find row's
   * components sum to 600 pixels and the replace row's, without the spacer, to 450, the spacer
   * gets 150.
   */
  public void setReplaceWidth() {
    Dimension size = new Dimension();

    int find = 0;
    for(int i = 0;i < findToolBar.getComponentCount();++i) {
      find += findToolBar.getComponentAtIndex(i).getWidth();
    }
    
    int replace = 0;
    // Stops one short of the count to leave out the spacer itself, which is the last component
    // added to this toolbar.
    for(int i = 0;i < replaceToolBar.getComponentCount()-1;++i) {
      replace += replaceToolBar.getComponentAtIndex(i).getWidth();
    }
    
    // Negative if the replace row is already wider than the find row.
    size.width = find - replace;
    replaceSpacer.setMinimumSize(size);    
    replaceSpacer.setPreferredSize(size);    
  }
  
  public JLabel getFindLabel() {
    return findLabel;
  }
  
  public JLabel getReplaceWithLabel() {
    return replaceWithLabel;
  }
  
  public JButton getReplaceButton() {
    return replaceButton;
  }

  public JToggleButton getReplaceAllButton() {
    return replaceAllButton;
  }

  public JTextField getReplaceTextField() {
    return replaceTextField;
  }

  public JButton getReplaceFindNextButton() {
    return replaceFindNextButton;
  }
  
  public JCheckBox getCaseSensitiveCheckBox() {
    return caseSensitiveCheckBox;
  }

  public JTextField getFindTextField() {
    return findTextField;
  }

  public JButton getFindNextButton() {
    return findNextButton;
  }

  public JButton getFindPreviousButton() {
    return findPreviousButton;
  }

  public JButton getCloseButton() {
    return closeButton;
  }

  /**
   * The stored caret and selection offsets are not reset here; they keep their old values until
   * the next setCurrentPosition call or search.
   */
  public void setCharacterSequence(SearchableText sequence) {
    this.characterSequence = sequence;
  }
  public SearchableText getCharacterSequence() {
    return characterSequence;
  }
  
  // Updates the caret position unless this panel is selecting a range itself.
  public void setCurrentPosition(int position) {
    // If the text reports the new selection's position back while selectRange runs, ignoring it
    // keeps the match range from collapsing. A collapsed range would make Replace see an empty
    // selection and Find Next start at the match instead of past it.
    if(!suppressCallback) {
      caretPosition = position;
      // Collapse the selection range to the position
      selectionStart = position;
      selectionEnd = position;
    }
  }
  
  // The root method that centralizes the incremental search. 
  private void refreshSearch() {
    // All search and replace buttons are enabled only while the find text is non-empty. This runs
    // even when no text is attached.
    boolean buttonsState = findTextField.getText().length() > 0;
    findNextButton.setEnabled(buttonsState);
    findPreviousButton.setEnabled(buttonsState);
    replaceButton.setEnabled(buttonsState);
    replaceFindNextButton.setEnabled(buttonsState);
    replaceAllButton.setEnabled(buttonsState);
    
    // The search starts at caretPosition, not at the selection, so each keystroke re-matches from
    // the same place. With the caret at 5, typing "a" may select a match at 8, and typing "ab"
    // then searches again from 5 rather than from 8.
    if(characterSequence != null)
    {
      // Update the search criteria
      String findText = findTextField.getText();
      // Search from the caret position
      int index = TextSearch.indexOf(characterSequence, caretPosition, findText, caseSensitiveCheckBox.isSelected());
      // If the match was found
      if(index != -1) {
        // then select the match
        selectionStart = index;
        selectionEnd = index+findText.length();
        // And select in the editor
        selectRange(selectionStart, selectionEnd);
        // And set the found status indicator
        statePanel.setStateFound();
      }
      else{
        // else move the caret to the caret position
        selectionStart = caretPosition;
        // A miss collapses the selection to the caret, which keeps the replace actions from doing
        // anything until a later search matches.
        selectionEnd = caretPosition;
        // And select in the editor
        selectRange(caretPosition, caretPosition);
        // And set the not found status indicator
        statePanel.setStateNotFound();
      }
      // An empty find text blanks the indicator, overriding the found or not-found state set just
      // above.
      if(findText.length() == 0) {
        statePanel.setStateEmpty();
      }      
    }
  } // refreshSearch()

  /**
   * Moves to the next match after the current selection and reports whether one was found; always
   * returns false when no text is attached.
   */
  public boolean findNext() {  
    return findNextFrom(null);
  }
  
  /**
   * Shared forward search. replaceText is null for a plain Find Next and holds the inserted text
   * after a replace, so the search steps over it.
   */
  boolean findNextFrom(String replaceText) {
    if(characterSequence != null)
    {
      // The search text
      String findText = findTextField.getText();
      
      // Start the search from the selection start
      int fromIndex = selectionStart;
      // Unless the selection is empty
      if(selectionStart != selectionEnd) {
        // move past the replaced text, or one character
        fromIndex += (replaceText != null) ? replaceText.length() : 1;
      }        
      
      // Example: a selected "abc" at 10..13 gives a search from 11, so overlapping matches such as
      // "aa" inside "aaa" are still found. After replacing it with "xy", the search starts at 12,
      // just past the new text.
      int index = TextSearch.indexOf(characterSequence,fromIndex, findText, caseSensitiveCheckBox.isSelected());
      if(index != -1) {
        selectionStart = index;
        selectionEnd = index+findText.length();
        caretPosition = index;
        selectRange(selectionStart, selectionEnd);
        statePanel.setStateFound();
        return true;
      }
      else{
        // A miss resets the caret to 0, so the next Find Next wraps around to the start of the
        // text.
        caretPosition = 0;
        selectionStart = caretPosition;
        selectionEnd = caretPosition;
        selectRange(caretPosition, caretPosition);
        statePanel.setStateNotFound();
      }
    }
    return false;    
  }
  
  /**
   * Steps backward to the previous match and reports whether one was found. On a miss the caret
   * moves to the end of the text, so the next call wraps around from there.
   */
  public boolean findPrevious() {
    if(characterSequence != null)
    {
      // Update the search criteria
      String findText = findTextField.getText();
      // Search backwards from the selection start
      int fromIndex = selectionStart;
      // If the selection is not empty
      if(selectionStart != selectionEnd) {
        // then back up one character
        fromIndex -= 1;
      }
      // The backward search starts at fromIndex; with "abc" selected at 10..13 it starts at 9.
      int index = TextSearch.lastIndexOf(characterSequence,fromIndex, findText, caseSensitiveCheckBox.isSelected());
      if(index != -1) {
        // then select the match
        selectionStart = index;
        selectionEnd = index+findText.length();
        // Move the caret to the start of the match
        caretPosition = index;
        // And select in the editor
        selectRange(selectionStart, selectionEnd);
        // And set the found status indicator
        statePanel.setStateFound();
        return true;
      }
      else{
        // else move the caret to end of the character sequence
        caretPosition = characterSequence.length();
        selectionStart = caretPosition;
        selectionEnd = caretPosition;
        // And select in the editor
        selectRange(caretPosition, caretPosition);
        // And set the not found status indicator
        statePanel.setStateNotFound();
      }
    }
    return false;    
  }

  // Selects the range
  private void selectRange(int start,int end) {
    // The flag tells setCurrentPosition to ignore positions reported while this selection is being
    // applied.
    suppressCallback = true;
    try {
      if(characterSequence != null) {
        characterSequence.selectRange(start, end);
      }
    }
    catch(Throwable e) {
      // If there is an exception on the UI thread, log and move on
      e.printStackTrace();
    }
    // Reached even when the text's selectRange throws, because the catch swallows every Throwable,
    // so the flag never stays set.
    suppressCallback = false;
  }
  
  /**
   * Shared by both text fields; any insert, removal or attribute change reruns refreshSearch.
   */
  private class FindTextListener implements DocumentListener {
    public void changedUpdate(DocumentEvent e) {
      refreshSearch();
    }
    public void insertUpdate(DocumentEvent e) {
      refreshSearch();
    }
    public void removeUpdate(DocumentEvent e) {
      refreshSearch();
    }    
  }

  /**
   * Attached to both text fields and the checkbox, so Escape hides the panel from any of them.
   */
  private class EscapeKeyListener implements KeyListener {
    public void keyPressed(KeyEvent e) {
      if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        setVisible(false);
      }
    }
    public void keyReleased(KeyEvent e) {
    }
    public void keyTyped(KeyEvent e) {
    }    
  }
  
  /**
   * Used both by the Find Next button and by Enter in the find field.
   */
  private class FindNextAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        findNext();
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
    }    
  }
  
  private class FindPreviousAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        findPrevious();
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
    }    
  }

  /**
   * Replaces only the selected match and leaves the selection offsets unchanged. The next Find
   * Next therefore steps one character past the old start rather than past the new text.
   */
  private class ReplaceAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // Replace the range
        if(     (characterSequence != null) 
             && (selectionStart != selectionEnd)
             && (findTextField.getText().length() > 0) ){
          characterSequence.replaceRange(selectionStart, selectionEnd, findTextField.getText(), replaceTextField.getText());
        }
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
    }    
  }
  
  /**
   * Replaces the current match, then searches on past the replacement. A failed replace is logged
   * and the search still runs.
   */
  private class ReplaceFindNextAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // Replace the range
        if(     (characterSequence != null) 
             && (selectionStart != selectionEnd)
             && (findTextField.getText().length() > 0) ){
          
          // Read once so the same text is both inserted and used to step past it.
          String replaceText = replaceTextField.getText();
          
          try {
            characterSequence.replaceRange(selectionStart, selectionEnd, findTextField.getText(), replaceText);
          }
          catch(Throwable t)
          {
            t.printStackTrace();
          }
          // Start the search after the replaced text
          findNextFrom(replaceText);
        }
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
    }    
  }
  
  private class ReplaceAllAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Posts the first step instead of running it here; each step runs as its own event, so the
      // UI keeps handling input between steps.
      SwingUtilities.invokeLater(new ReplaceAllTask(true));
    }
  }

  /**
   * One step of a Replace All run. The first step (replaceAll true) also calls replaceAllMatches;
   * every step replaces the current selection and chains a follow-up step while further matches
   * are found.
   */
  private class ReplaceAllTask implements Runnable {
    private boolean replaceAll = false;
    public ReplaceAllTask(boolean replaceAll) {
      this.replaceAll = replaceAll;
    }
    
    public void run() {
      // Stays true unless another step is posted, so only the last step of a run calls
      // finishReplace and releases the toggle.
      boolean mode_completed = true;
      boolean replaced_all = false;
      
      try {
        // Checking the toggle here means that unpressing it between steps ends the chain at the
        // next step.
        if(     (characterSequence != null) 
             && (selectionStart != selectionEnd)
             && (findTextField.getText().length() > 0) 
             && replaceAllButton.isSelected()
          ){
          String replaceText = replaceTextField.getText();
          if(replaceAll) {
            // replaced_all is set only after this call returns; if it throws, the first step skips
            // finishReplace.
            characterSequence.replaceAllMatches(findTextField.getText(),replaceText);
            replaced_all = true;
          }
          // Replace the current match                
          characterSequence.replaceInRange(selectionStart, selectionEnd, replaceText);
          // A further match posts another step instead of looping here, so other events can run
          // between replacements.
          if(findNextFrom(replaceText)) {
            // Post another replace for the found match
            SwingUtilities.invokeLater(new ReplaceAllTask(false));
            mode_completed = false;
          }
        }       
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
      try {
        if(mode_completed) {
          try {
            // finishReplace runs after any follow-up step, or after a first step whose
            // replaceAllMatches call completed.
            if((replaceAll && replaced_all) || !replaceAll) {
              // Let the character sequence know the replacements are complete.
              characterSequence.finishReplace();
            }
          }
          catch(Throwable t)
          {
            t.printStackTrace();
          }
          // Release the Replace All toggle
          replaceAllButton.setSelected(false);
        }
      }
      catch(Throwable t) {
        // If there is an exception on the UI thread, log and move on
        t.printStackTrace();
      }
    }
  }
  
  /**
   * Toggling case sensitivity reruns the incremental search from the caret.
   */
  private class CaseSensitiveAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      refreshSearch();
    }
  }

  /**
   * Hides the panel, the same as pressing Escape in a field.
   */
  private class CloseAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }    
  }  
  
  /**
   * Square indicator in the find row; the inner panel's background shows the search state.
   */
  private class StatePanel extends JPanel {
    private JPanel indicator = null;
    
    public StatePanel() {
      setLayout(new BorderLayout());
      // 18 by 18 pixels, with 3 pixels of padding and a 1-pixel border around the colored area.
      setPreferredSize(new Dimension(18,18));
      setBorder(new CompoundBorder(new EmptyBorder(3,3,3,3),new LineBorder(borderColor,1)));
      indicator = new JPanel();
      // A null background makes the inner panel take its parent's color, which serves as the blank
      // state.
      indicator.setBackground(null);
      add(indicator,BorderLayout.CENTER);
    }
    
    public void setStateFound() {
      indicator.setBackground(Color.green);
    }
    
    public void setStateNotFound() {
      indicator.setBackground(Color.red);
    }    
    
    public void setStateEmpty() {
      indicator.setBackground(null);
    }
    
    /**
     * Capping at the preferred size stops the toolbar's BoxLayout from stretching the square.
     */
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }
  }  

  // Take care of aligning the panels to give the appearance of two rows
  private class JLabelExt extends JLabel {
    private JLabelExt peerLabel = null;
    public JLabelExt(String caption) {
      super(caption);
    }
    public void setComponent(JLabelExt peerLabel) {
      this.peerLabel = peerLabel;
    }
    private Dimension getLabelPreferredSize() {
      return super.getPreferredSize();
    }
    /**
     * With a peer, reports the larger width and height of the two labels. It reads the peer's
     * unadjusted size through getLabelPreferredSize, so the two labels never call each other in a
     * loop.
     */
    public Dimension getPreferredSize() {
      if(peerLabel != null) {
        Dimension findSize = getLabelPreferredSize();
        Dimension replaceSize = peerLabel.getLabelPreferredSize();
        return new Dimension(
                             Math.max(findSize.width,replaceSize.width), 
                             Math.max(findSize.height,replaceSize.height)
                             );
      }
      else{
        return super.getPreferredSize();
      }
    }
  }
  
  // Take care of aligning the panels to give the appearance of two rows
  private class ExtendedToolBar extends JToolBar {
    private ExtendedToolBar peerToolBar = null;
    public ExtendedToolBar() {
      setBorder(new EmptyBorder(0,0,0,0));
      setOpaque(false);
      setRollover(true);
      setFloatable(false);
      // The X_AXIS BoxLayout honors the maximum sizes set on the fields, indicator and separators.
      setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
    }
    public void setComponent(ExtendedToolBar peerToolBar) {
      this.peerToolBar = peerToolBar;
    }
    public Dimension getSuperPreferredSize() {
      return super.getPreferredSize();
    }
    /**
     * Keeps its own width but takes the taller height of the pair, again through the unadjusted
     * getSuperPreferredSize to avoid mutual recursion.
     */
    public Dimension getPreferredSize() {
      if(peerToolBar != null) {
        Dimension findSize = getSuperPreferredSize();
        Dimension replaceSize = peerToolBar.getSuperPreferredSize();
        return new Dimension(
                             findSize.width, 
                             Math.max(findSize.height,replaceSize.height)
                             );
      }
      else{
        return super.getPreferredSize();
      }
    }
  }
  
  /**
   * Fixed 6 by 6 transparent gap; equal minimum, preferred and maximum sizes keep BoxLayout from
   * resizing it.
   */
  private class Separator extends JPanel {
    public Separator() {
      setPreferredSize(new Dimension(6,6));
      setMaximumSize(getPreferredSize());
      setMinimumSize(getPreferredSize());
      setOpaque(false);
    }
  }
  
  /**
   * Tab cycles through the find field, the replace field and the case checkbox, then back to the
   * find field; buttons are never returned, so they are skipped. From any other component, focus
   * moves forward to the find field and backward to the checkbox.
   */
  private class FindPanelFocusPolicy extends FocusTraversalPolicy {

    public Component getComponentAfter(Container aContainer, Component aComponent) {
      if(aComponent.equals(findTextField)) {
        return replaceTextField;
      }
      else if(aComponent.equals(replaceTextField)) {
        return caseSensitiveCheckBox;
      }
      else{
        return findTextField;
      }
    }

    public Component getComponentBefore(Container aContainer, Component aComponent) {
      if(aComponent.equals(caseSensitiveCheckBox)) {
        return replaceTextField;
      }
      else if(aComponent.equals(replaceTextField)) {
        return findTextField;
      }
      else{
        return caseSensitiveCheckBox;
      }
    }

    public Component getDefaultComponent(Container aContainer) {
      return findTextField;
    }

    public Component getFirstComponent(Container aContainer) {
      return findTextField;
    }

    public Component getLastComponent(Container aContainer) {
      return caseSensitiveCheckBox;
    }
    
  }
  
} // class FindPanel
