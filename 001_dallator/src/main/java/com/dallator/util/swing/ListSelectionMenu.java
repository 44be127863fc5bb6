/*
 * Popup that lets the user pick a leading run of list items, always from the first row down to a
 * chosen row. Hovering extends the selection to the row under the pointer, and a status line
 * reports how many rows are chosen. A click, Enter or Space hides the popup and passes the list to
 * the dispatcher's fireActionPerformed, while Cancel only hides it.
 */
package com.dallator.util.swing;

import com.dallator.util.textdraw.ActionDispatcher;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionMenu extends JPopupMenu {

  // EVENT LISTENER MANAGEMENT
  private ActionDispatcher actionSupport = new ActionDispatcher();

  private JList list = null;
  private JLabel statusLabel = null;
  /**
   * Total number of items, and the number currently selected from the top.
   */
  private int maxRows = 0;
  private int rows = 0;
  private String itemName = null;
  private String singularSuffix = null;
  private String pluralSuffix = null;
  
  /**
   * itemName and the two suffixes build the status text. It starts as "List is empty." because no
   * data has been set yet.
   */
  public ListSelectionMenu(String itemName,String itemSingularSuffix,String itemPluralSuffix) {
    super();
    setFocusCycleRoot(true);
    this.itemName = itemName;
    this.singularSuffix = itemSingularSuffix;
    this.pluralSuffix = itemPluralSuffix;
    
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setBorder(new EmptyBorder(2,2,2,2));
    add(panel);
    
    // Create and add the cancel button and status panel
    JPanel panelSouth = new JPanel();
    panelSouth.setLayout(new BorderLayout());
    panelSouth.setBorder(new EmptyBorder(2,0,0,0));
    panel.add(panelSouth,BorderLayout.SOUTH);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new CancelAction());
    panelSouth.add(cancelButton,BorderLayout.WEST);
    statusLabel = new JLabel();
    statusLabel.setBorder(new EmptyBorder(0,5,0,0));
    panelSouth.add(statusLabel,BorderLayout.CENTER);
    updateStatusText();
    
    list = new JList();
    list.addKeyListener(new ListKeyListener());
    list.addMouseListener(new ListClickListener());
    list.addMouseMotionListener(new ListHoverListener());
    list.addListSelectionListener(new ListSelectionTracker());
    list.setVisibleRowCount(8);
    
    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    panel.add(scrollPane,BorderLayout.CENTER);
  }
  
  public void setAction(Action action) {
    actionSupport.setAction(action);
  }
  
  public Action getAction() {
    return actionSupport.getAction();
  }

  public  void  addActionListener(ActionListener listener) {
    actionSupport.addActionListener(listener);
  }

  public  void  removeActionListener(ActionListener listener) {
    actionSupport.removeActionListener(listener);
  }

  /**
   * A non-null array resets the total to its length and the count to 1. The selection is then set
   * to the first row, which is scrolled into view.
   */
  public void setListData(String[] data) {
    if(data != null) {
      maxRows = data.length;
      rows = 1;
      updateStatusText();
    }
    list.setListData(data);
    list.setSelectionInterval(0,0);
    Rectangle bounds = list.getCellBounds(0,0);
    // getCellBounds returns null when the list has no rows.
    if(bounds != null) {
      list.scrollRectToVisible(bounds);
    }
  }
  
  public int getMaxRows() {
    return maxRows;
  }
  
  public int getRows() {
    return rows;
  }
  
  /**
   * With 10 items and 4 selected, the text reads itemName 4 of 10 pluralSuffix. A one-item list
   * shows only itemName, 1 and singularSuffix.
   */
  private void updateStatusText() {
    if(maxRows > 1) {
      statusLabel.setText(itemName+" "+rows+" of "+maxRows+" "+pluralSuffix);
    }
    else if(maxRows == 1) {
      statusLabel.setText(itemName+" 1 "+singularSuffix);
    }
    else{
      statusLabel.setText("List is empty.");
    }
  }
  
  private class CancelAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }    
  }  
  
  private class ListKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      int code = e.getKeyCode();
      if((code == KeyEvent.VK_ENTER) || (code == KeyEvent.VK_SPACE)) {
        // The popup is hidden before the listeners are notified.
        setVisible(false);
        actionSupport.fireActionPerformed(list);
      }
    }
  }
  
  private class ListClickListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      setVisible(false);
      actionSupport.fireActionPerformed(list);
    }
  }
  
  private class ListHoverListener extends MouseMotionAdapter {
    public void mouseMoved(MouseEvent e) { 
      // Hover extends the selection only while the popup is shown, always from row 0 to the
      // hovered row.
      if(isVisible()) {
        int index = list.locationToIndex(e.getPoint());
        if(index != -1) {
          list.getSelectionModel().setSelectionInterval(0,index);
        }
      }
    }  
  }  

  private class ListSelectionTracker implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      ListSelectionModel model = list.getSelectionModel();
      int min = model.getMinSelectionIndex();
      int max = model.getMaxSelectionIndex();
      
      // Forces the selection to start at row 0 whatever the user did; a range of 2..5 becomes
      // 0..5. The change fires this listener again, where min is then 0.
      if(min != 0) {
        list.setSelectionInterval(0,max);
      }
      
      // The count is one more than the last selected index, so rows 0..3 count as 4.
      rows = max+1;
      updateStatusText();
    }    
  } // class ListSelectionTracker

} // class ListSelectionMenu
