/*
 * Shows a modal dialog for picking one character from a fixed 192-cell grid or from the editor's
 * configured special characters, then inserts it at the caret in the chosen font family. The
 * constructor builds the font list first, because that sets lastState and currentFont, which every
 * grid cell reads when it is built. It then builds both tabs and the control panel, and only then
 * selects a cell. Clicks, arrow keys, tab switches and font changes all go through
 * JwLabel.select() or the listener methods. These update the preview and the LastState object that
 * the caller can pass into the next dialog.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretBinder;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.editop.EditorKitOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.inline.InlineFormattingOperation;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.Editor;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.textdraw.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog is its own listener: buttons send action events, the tabbed pane sends change events,
 * and the font combo box sends item events.
 */
public class SpecialCharacterDialog extends JDialog
    implements ActionListener,
               ChangeListener,
               ItemListener{
    /**
     * Shared by all instances; InsertAction derives from it, through withValue, the style it
     * applies to each inserted fragment.
     */
    static final StyleFormat fontFamilyAttr   = new StyleFormat("font-family");
    /**
     * The default tab fills exactly these cells: 95 codes from 32 to 126, the euro and trade mark
     * signs, and 95 codes from 161 to 255, giving 95+2+95 = 192.
     */
    private final int		 GRID_CELLS		  = 192; // 6*32

  /**
   * Index of the selected cell within the tab it belongs to. The two tabs share this field, so
   * stateChanged reselects a cell after every tab switch to keep it in step.
   */
  private int selectedIndex;
  private char[] chars = new char[0];

  private Editor editor;
  private JTabbedPane tabbedPane;
  private JLabel previewLabel;
  private EscapeKeyListener escapeListener = new EscapeKeyListener();
  private JComboBox fontComboBox;
  private Font currentFont;
  private JwLabel selectedLabel;
  private JwLabel[] defaultLabels = new JwLabel[GRID_CELLS];
  /**
   * Stays null when the configuration gives no special characters, because the constructor only
   * allocates it for a non-empty list.
   */
  private JwLabel[] customLabels;
  /**
   * Holds each configured character as a one-character String, in configuration order; a cell's
   * index in customLabels equals its position here.
   */
  private ArrayList characterList = new ArrayList();
  /**
   * Width 548 holds 32 cells of 17 pixels (544); arrow-key row steps in the custom tab depend on
   * this.
   */
  private Dimension scrollSize = new Dimension(548, 106);
  private Dimension cellSize = new Dimension(17,17);
  //Remember the last cursor place for each tab, as well as the selected tab and font family.
  private LastState lastState;
  /**
   * One instance is reused for every insertion, whether it comes from the Insert button, a double
   * click or Enter.
   */
  private InsertAction insertAction;

  public SpecialCharacterDialog(Editor _editor, Object _state) {
    super();
    selectedIndex       = 0;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle(_editor.getLocaleCodeFromString("L_INSERT_SPECIAL_CHARACTER_DIALOG"));
    setResizable(false);
    setModal(true);
    editor = _editor;
    insertAction        = new InsertAction();
    chars = editor.getEditorConfiguration().getSpecialCharacters();
    for(int i=0;i<chars.length;i++)
      characterList.add(String.valueOf(chars[i]));
    // The characterList null test can never be true here, since the field is initialised at its
    // declaration.
    if(null != characterList && 0 < characterList.size())
      customLabels = new JwLabel[characterList.size()];
    // Must run before either tab is built, because JwLabel's constructor reads currentFont and
    // select() reads lastState.
    fontComboBox        = createFontComboBox(_state);
    // Update lastState as a side effect of above function.
    LastState state     = getLastState();
    tabbedPane          = new JTabbedPane(JTabbedPane.BOTTOM);
    tabbedPane.addTab(_editor.getLocaleCodeFromString("L_SPECIALCHAR_DEFAULT_TAB"), createDefaultTab());
    tabbedPane.addTab(_editor.getLocaleCodeFromString("L_SPECIALCHAR_CUSTOM_TAB"), createCustomTab());
    // With two tabs, a remembered tab of 2 or more, or of 1 when the custom tab is empty, falls
    // back to 0; any smaller value is kept.
    tabbedPane.setSelectedIndex(state.clampTab(null == customLabels ? 1 : 2)); // Can't select empty tab.
    tabbedPane.setEnabledAt(1, null != customLabels);
    tabbedPane.addChangeListener(this);
    tabbedPane.setBorder(BorderFactory.createEmptyBorder());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    // createControlPanel creates previewLabel, which select() writes to, so selecting the
    // remembered cell has to come after this call.
    getContentPane().add(createControlPanel(), BorderLayout.SOUTH);
    GuiUtils.packAndCenterOnOwner(this);
    // A CaretBinder is created here with this dialog and the XHTML kit's caret; no reference to it
    // is kept.
    new CaretBinder(this, _editor.getXHTMLEditorKitExt().getCaret());
    // Select cell after font family.
    state.pickLabel(defaultLabels, customLabels).select();
    pack();
    
    setLocationRelativeTo(_editor.getMainPanel());
  }
  /**
   * Produce the "close" and "insert" buttons, font family list, and preview.
   * @return The control panel.
   */
  private JPanel createControlPanel(){
    // The font list goes on a top row, the Insert button and a 32-pixel preview on the left, and
    // Close on the right.
    JPanel controlPanel = new JPanel(new BorderLayout());
    JPanel topPanel = new JPanel(new BorderLayout());
    JPanel fontpanel = new JPanel();
    fontpanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    fontComboBox.addItemListener(this);
    fontComboBox.addKeyListener(escapeListener);
    // Restore last font chosen. Maybe not the current one.
    fontComboBox.setSelectedItem(getLastState().fontFamily);
    fontpanel.add(fontComboBox);
    topPanel.add(fontpanel, BorderLayout.NORTH);
    JPanel bottompanel = new JPanel();
    bottompanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    JButton insertButton = new JButton(editor.getLocaleCodeFromString("L_INSERT_BUTTON"));
    insertButton.setActionCommand("Insert");
    insertButton.addActionListener(this);
    insertButton.addKeyListener(escapeListener);
    bottompanel.add(insertButton);
    previewLabel = new JLabel();
    // currentFont is already set by createFontComboBox, so the preview starts in the same family
    // at 22 points.
    previewLabel.setFont(currentFont.deriveFont(Font.PLAIN, 22));
    previewLabel.setBackground(Color.white);
    previewLabel.setForeground(Color.black);
    previewLabel.setOpaque(true);
    previewLabel.setPreferredSize(new Dimension(32, 32));
    previewLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));
    previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
    previewLabel.setVerticalAlignment(SwingConstants.CENTER);
    bottompanel.add(previewLabel);
    JPanel btnpanel = new JPanel();
    btnpanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    JButton closeButton = new JButton(editor.getLocaleCodeFromString("L_CLOSE_BUTTON"));
    closeButton.setActionCommand("Close");
    closeButton.addActionListener(this);
    closeButton.addKeyListener(escapeListener);
    btnpanel.add(closeButton);
    controlPanel.add(topPanel, BorderLayout.NORTH);
    controlPanel.add(bottompanel,BorderLayout.WEST);
    controlPanel.add(btnpanel,BorderLayout.EAST);
    return controlPanel;
  }

  private JPanel createDefaultTab() {
    JPanel result       = new JPanel();
    result.setLayout(new BorderLayout(3,3));
    JPanel chkPanel     = new JPanel();
    // Six rows of 32 columns match GRID_CELLS, and keyPressed relies on this when it moves up or
    // down by 32.
    chkPanel.setLayout(new GridLayout(6, 32));
    chkPanel.setBorder (BorderFactory.createBevelBorder (BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));
    int index = 0;
    int code = 32;
    while (code <= 126) {
      defaultLabels[index] = new JwLabel (String.valueOf ( (char) code), index, false);
      chkPanel.add (defaultLabels[index]);
      code++;
      index++;
    }
    // Insert euro sign.
    defaultLabels[index] = new JwLabel (String.valueOf ( (char) 8364), index, false);
    chkPanel.add (defaultLabels[index]);
    index++;
    // Insert tm sign.
    defaultLabels[index] = new JwLabel (String.valueOf ( (char) 8482), index, false);
    chkPanel.add (defaultLabels[index]);
    index++;
    code = 161;
    while (code <= 255) {
      defaultLabels[index] = new JwLabel (String.valueOf ( (char) code), index, false);
      chkPanel.add (defaultLabels[index]);
      code++;
      index++;
    }
    // The test uses the size of the custom character list, not this tab's own 192 cells, to decide
    // whether the default grid gets a scroll pane.
    if(null != characterList && characterList.size() > GRID_CELLS)
      result.add("Center", new JScrollPane(chkPanel));
    else
      result.add("Center", chkPanel);
    return result;
  }

  private JPanel createCustomTab() {
    JPanel result      = new JPanel();
    result.setLayout(new BorderLayout(3,3));
    JPanel panel       = new JPanel();
    panel.setBackground(Color.WHITE);
    // Zero gaps let each 17-pixel cell sit flush, so the panel width decides how many cells fit in
    // one row.
    FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
    panel.setLayout(layout);

    if(characterList.size() <= GRID_CELLS)
      panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));
    int index = 0;
    int cnt = 0;
    while(cnt < characterList.size()){
      customLabels[index] = new JwLabel((String)characterList.get(cnt),index, true);
      panel.add(customLabels[index]);
      cnt++;
      index++;
    }

    // A scrolling panel is 31 cells wide (527 pixels), so up and down in keyPressed step by 31.
    // With 200 characters, ceil(200/31) = 7 rows give a height of 7*17+4 = 123.
    if(characterList.size() > GRID_CELLS){
      panel.setPreferredSize(new Dimension((int)(31*cellSize.getHeight()),(int)(Math.ceil(index/31.0) * cellSize.getHeight()) + 4));
      layout.layoutContainer(panel);
      JScrollPane scroller = new JScrollPane(panel);
      scroller.setPreferredSize(scrollSize);
      result.add("Center", scroller);
    }
    else{
      // Without scrolling the panel takes the full 548-pixel width, so 32 cells fit per row and up
      // and down step by 32.
      panel.setPreferredSize(scrollSize);
      layout.layoutContainer(panel);
      result.add("Center", panel);
    }
    return result;
  }

  public void actionPerformed(ActionEvent e) {
		// "Close" disposes the dialog at once; "Insert" runs only when the preview shows a
		// character.
		if(e.getActionCommand() == "Close")
			dispose();
		else if (e.getActionCommand() == "Insert") {
			// Don't allow empty insertion.
			if(0 != previewLabel.getText().length()) {
				insertAction.execute();
				// Maybe focus is lost to button: return to grid.
				getLastState().pickLabel(defaultLabels, customLabels)
						.requestFocus();
			}
		}
	}

  public void stateChanged(ChangeEvent e){
    // Records the newly shown tab, then selects that tab's remembered cell, which refreshes the
    // preview and selectedIndex.
    LastState state  = getLastState();
    int newState     = ((JTabbedPane)e.getSource()).getSelectedIndex();
    state.tab    = newState;
    state.pickLabel(defaultLabels, customLabels).select();
    return;
  }

  public void itemStateChanged(ItemEvent e){
	// createFont also stores the chosen family in lastState, so later insertions and the next
	// dialog use it.
	currentFont      = getLastState().createFont((String)fontComboBox.getSelectedItem());
	if(null != defaultLabels)
	  for(int cnt=0;cnt < defaultLabels.length;cnt++)
	    if(null != defaultLabels[cnt])
	      defaultLabels[cnt].setFont(currentFont);
	if(null != customLabels)
	  for(int cnt=0;cnt < customLabels.length;cnt++)
	    if(null != customLabels[cnt])
	      customLabels[cnt].setFont(currentFont);
	if(null != previewLabel && null != currentFont)
	  previewLabel.setFont(currentFont.deriveFont(Font.PLAIN, 22));
	return;
  }

  /**
   * Find currently selected font family.
   *   Return the current value or "[Default]" when not specified.
   * @return The CSS value for the "font-family" style property.
   */
  private String currentFontFamily(){
	// Casts the editor kit to XHTMLEditorKit, so this depends on the editor component using that
	// kit.
	Format currentFontFamily = ((XHTMLEditorKit)(editor.getXMLComponent().getEditorKit())).getFontFamilyFormat();
	// Returns "[Default]" both when there is no format and when the format is present but not
	// specified.
	return (null == currentFontFamily || ! currentFontFamily.isSpecified())
	?
	  "[Default]" : currentFontFamily.getValue();
  }

  /**
   * Try to restore font family from current selection.
   * Sets the last state and the current font as side effects.
   * @return The font family combo box.
   */
  private JComboBox createFontComboBox(Object _state) {
	// restored means a non-empty remembered family is waiting to be matched. lastFontFound means
	// it was matched. found means some usable family, remembered or current, is in the list.
	boolean restored = false;
	boolean lastFontFound = false;
	boolean found = false;
	String febChoice    = "[Default]";
	// Shadows the currentFont field; the field itself is set only at the end of this method.
	String currentFont  = currentFontFamily();

	// Get current selected font family.
	if(null != _state && _state instanceof LastState){
	  // Restore last font.
	  lastState         = (LastState)_state;
	  if(null != lastState.fontFamily && 0 < lastState.fontFamily.length()){
	    restored = true;
	  }
	}
	else
	  lastState = new LastState();

	// Fill fontcombo and highlight current value.
	String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    JComboBox fontComboBox0 = new JComboBox();
	// Each pass checks febChoice and then adds it. "[Default]" is handled on the first pass and
	// availableFonts[i-1] on pass i. The loop breaks after adding the last font, so with n fonts
	// it adds n+1 items and checks them all.
	for(int i=0; ; i++){
	  if(restored && lastState.fontFamily.equals(febChoice)){
	    restored = false;
	    lastFontFound = true;
	    found = true;
	  }
	  else if(!found && currentFont.equals(febChoice))
	    found = true;
	  fontComboBox0.addItem(febChoice);
	  if(i < availableFonts.length)
		febChoice = availableFonts[i];
	  else
		break;
	}
	// When the remembered family is not installed, fall back to the editor's current family if
	// listed, or else "[Default]".
	if(!lastFontFound)
	  // New state value.
	  lastState.fontFamily  = found ? currentFont : "[Default]";
	this.currentFont  = lastState.createFont(lastState.fontFamily); // Also records the font family in the state.
	return fontComboBox0;
  }

  public LastState getLastState() {
    return lastState;
  }

  /**
   * The part of the state we remember from one dialog to the next:
   * <ul>
   * <li>Which <tt>tab</tt> was selected.
   * <li>Where was the <tt>cursor</tt> placed in <b>each tab</b>.
   * <li>Which <tt>fontFamily</tt> was selected.
   * </ul>
   * Be careful, first cursor is 0!
   */
  public static final class LastState {
    int tab;
    /**
     * One remembered cursor per tab, indexed by tab.
     */
    int[]	cursors = new int[2];
    String  fontFamily;
    LastState(){}
    Font createFont(String _fontFamily){
      fontFamily = _fontFamily;
      // 0 means Font.PLAIN.
      return new Font(_fontFamily != null ? _fontFamily : "Serif", Font.PLAIN, 11);
    }
    /**
     * Restore previously remembered selected tab.
     * @param _max The maximum value.
     * @return A safe tab value.
     */
    int clampTab(int _max){
      // A zero or negative limit leaves tab unchanged, so the other methods call clampTab(-1) only
      // to read the current tab.
      if(0 < _max)
        if(_max <= tab)
          tab         = 0;   // Safe value.
      return tab;
    }
    /**
     * Restore previously remembered last cursor place in a given tab.
     * @param _max The maximum value.
     * @return A safe value.
     */
    int wrapCursor(int _max){
      // Reads the current tab's cursor. When a positive limit is given and the cursor is at or
      // past it, the cursor resets to 0 and that 0 is stored. Example: a cursor of 50 with 40
      // custom cells becomes 0.
      int cursor = cursors[clampTab(-1)];
      if(0 < _max && _max <= cursor)
        setCursor(cursor = 0); // Safe value.
        return cursor;
    }
    /**
     * Remember selected cell in current tab.
     * @param _cursor New cursor value.
     */
    void setCursor(int _cursor){
    	// Writes into the slot of whichever tab is current, so tab must be updated before a cell
    	// is selected in a new tab.
    	cursors[clampTab(-1)] = _cursor;
    }
    /**
     * Pick the previously remembered label in the selected tab.
     * @param _defaultLabels Default label set (ASCII tab).
     * @param _customLabels Custom label set (other tab).
     * @return The selected label.
     */
    JwLabel pickLabel(JwLabel[] _defaultLabels, JwLabel[] _customLabels){
      // Tab 0 uses the default grid and any other tab uses the custom cells.
      JwLabel result[] = 0 == clampTab(-1) ? _defaultLabels : _customLabels;
      return result[wrapCursor(result.length)];
    }
  }

  /**
   * A JLabel that has two special behaviors:
   * <ul>
   * <li>When double-clicked, then Insert action is launched.
   * <li>Focus follows Arrows of label under cursor in a grid.
   * </ul>
   */
  private class JwLabel
    extends JLabel
    implements MouseListener,
               KeyListener
  {
    private Color backgroundColor = null;
    /**
     * Separate from the dialog's own cellSize field, but with the same 17 by 17 value.
     */
    Dimension cellSize = new Dimension(17,17);
    private int index;
    private boolean custom;

    public JwLabel(String _label, int _index, boolean _custom) {
      super(_label, SwingConstants.CENTER);
      addMouseListener(this);
      addKeyListener(this);
      setFont(currentFont);
      // The colour that reset() restores when another cell takes the selection.
      backgroundColor = Color.white;
      index = _index;
      custom = _custom;
      setPreferredSize(new Dimension(30, 30));
      setOpaque(true);
      setBackground(Color.white);
      setForeground(Color.black);
    }
    public void reset(){
    	setBackground(backgroundColor);
    }
    public void mouseReleased(MouseEvent me) {}
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    public void mouseClicked(MouseEvent me) {
      // The first click's mousePressed has already selected this cell, so the preview holds its
      // character when the insert runs.
      if(2 == me.getClickCount())
        insertAction.execute();
    }

    /**
     * Always returns the 17 by 17 cellSize, so this is the size layouts read, not the 30 by 30 set
     * in the constructor.
     */
    public Dimension getPreferredSize(){
      return cellSize;
    }

    public void mousePressed(MouseEvent me) {
      select();
    }
    public void select(){
      setBackground(Color.yellow);
      // Only the previously selected cell is cleared, so at most one cell is highlighted at a
      // time.
      if(null != selectedLabel && !selectedLabel.equals(this))
        selectedLabel.reset();
      selectedLabel = this;
      previewLabel.setText(this.getText());
      // Stores this index both in selectedIndex and as the current tab's cursor in lastState.
      getLastState().setCursor(selectedIndex = index);
      this.requestFocus();
    }
    public void keyPressed(KeyEvent ke) {
      switch(ke.getKeyCode()){
      case KeyEvent.VK_ENTER:
        insertAction.execute();
      break;
      case KeyEvent.VK_LEFT:
        // Left and right move one cell in index order, wrapping to the end of the previous row.
        // Moves past either end of the tab are ignored.
        int i = selectedIndex - 1;
        if(!custom){
          if(i >= 0){
            defaultLabels[i].select();
          }
        }
        else {
          if(i >= 0){
            customLabels[i].select();
          }
        }
        break;
      case KeyEvent.VK_RIGHT:
        i = selectedIndex + 1;
        if(!custom){
          if(i < GRID_CELLS){
            defaultLabels[i].select();
          }
        }
        else {
          if(i < characterList.size()){
            customLabels[i].select();
          }
        }
      break;
      case KeyEvent.VK_UP:
        if(!custom){
          // Default grid rows are 32 wide. From index 40, Up goes to 8; from 170, Down gives 202,
          // which is 192 or more, so nothing happens.
          i = selectedIndex - 32;
          if(i >= 0){
            defaultLabels[i].select();
          }
        }
        else {
          // Uses 31 or 32 to match the row width that createCustomTab chose for the custom panel.
          i = characterList.size() > GRID_CELLS ? selectedIndex - 31 : selectedIndex - 32;
          if(i >= 0){
            customLabels[i].select();
          }
        }
      break;
      case KeyEvent.VK_DOWN:
        if(!custom){
          i = selectedIndex + 32;
          if(i < GRID_CELLS){
            defaultLabels[i].select();
          }
        }
        else {
            i = characterList.size() >GRID_CELLS ? selectedIndex + 31 : selectedIndex + 32;
          if(i < characterList.size()){
            customLabels[i].select();
          }
        }
      break;
      default:
      break;
      }
    }
    public void keyReleased(KeyEvent ke) {}
    public void keyTyped(KeyEvent ke) {}
  }

  /**
   * Escape key closes dialog. Can be attached to any component.
   */
  final class EscapeKeyListener
    extends KeyAdapter
  {
    public EscapeKeyListener(){}
    /**
     * Attached only to the combo box and the two buttons; grid cells do not close the dialog on
     * Escape.
     */
    public void keyPressed(KeyEvent ke) {
      // Esc should exit.
      if(ke.getKeyCode() == KeyEvent.VK_ESCAPE)
        dispose();
    }
  }

  private class InsertAction
    extends EditorKitOperation
  {
    public InsertAction() {
      super(editor.getXMLComponent().getEditorKit());
    }
    public void perform() {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Inserts whatever the preview shows, which is always the last selected cell's text.
        String characters = previewLabel.getText();
        setDescription("Inserted: \"" + characters + "\"");
        ElementEdit ee = new ElementEdit(xmlEditorKit);
        ee.setText(characters);
        // A selection in the document is replaced by the character rather than kept.
        ee.setReplaceSelection(true);
        ee.insert();
        DomFragment df = ee.getInsertedFragment();
        if(null != df){
          // Apply the chosen font family to the inserted characters.
          BlockRange range = new BlockRange(df.getPosition(), xmlEditorKit);
          InlineFormattingOperation iFormatOp = new InlineFormattingOperation(xmlEditorKit);
          // Applies lastState's family, so the style follows the combo box choice, not the
          // editor's formatting at the caret.
          iFormatOp.setFormat(fontFamilyAttr.withValue(getLastState().fontFamily));
          iFormatOp.setRange(range);
          iFormatOp.setFragment(df);
          iFormatOp.applyFormatting();
          // Moves the caret to the position of the inserted fragment, as that fragment reports it.
          xmlEditorKit.getComponent().getCaret().move(df.getPosition());
        }
      }
    }
  }
}
