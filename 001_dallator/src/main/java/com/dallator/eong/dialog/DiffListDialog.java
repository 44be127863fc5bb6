/*
 * Lists the differences held by a DiffManager in a two-column table of diff type and text, and
 * lets the user accept or reject either the selected diff or all of them. The table model copies
 * the manager's list of Elements once, at construction. Each action first resolves diffs through
 * the DiffManager and then removes rows from that copy, so the dialog itself keeps the two in
 * step. Selecting a row asks the manager to select that diff's node. Once no rows remain, all four
 * buttons are disabled.
 */
package com.dallator.eong.dialog;

import org.apache.xerces.dom.NodeImpl;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffType;
import com.dallator.eong.Editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

public class DiffListDialog
  extends JDialog
  implements ActionListener, TableModelListener
  {
  static final String INSERT = "insert";
  static final String DELETE = "delete";
  static final String FORMAT = "format";

  private LocaleStrings locale;
  DiffManager diffManager;
  JButton acceptButton;
  JButton rejectButton;
  JButton acceptAllButton;
  JButton rejectAllButton;
  JTable diffTable;
  DiffTableModel diffTableModel;

  public DiffListDialog(Editor editor, boolean modal, DiffManager diffManager)
    {
    super(editor.getMainPanel().getFrame(editor.getApplet()), modal);
    locale = editor.getLocaleCode();
    setTitle(locale.getLocaleCode("L_DIFF_LIST_DIALOG"));
    setResizable(true);
    // The model copies the manager's diff list. The two localized headings also fix the table's
    // column count at two.
    diffTableModel = new DiffTableModel(diffManager.getListDiff(),
                                        new String[] 
                                        {
                                          locale.getLocaleCode("L_DIFF_LIST_TYPE"), 
                                          locale.getLocaleCode("L_DIFF_LIST_CONTENT")
                                        });
    // Assigned before buildUi and the initial row selection, because the selection listener calls
    // selectNode, which uses diffManager.
    this.diffManager = diffManager;
    buildUi();
    // An empty list disables every action at once. Otherwise the first row is selected, which goes
    // through the selection listener and asks the manager to select that row's node.
    if (diffTableModel.getRowCount() == 0)
      disableActions();
    else
      diffTable.setRowSelectionInterval(0, 0);
    setLocationRelativeTo(editor.getApplet());
    }
        
  public void actionPerformed(ActionEvent e)
    {
    if (e.getSource().equals(acceptButton))
      {
      // getSelectedRow returns -1 when nothing is selected, and in that case the button does
      // nothing.
      int row = diffTable.getSelectedRow();
      if (row < 0)
        return;
      acceptDiff(diffTableModel.rowAt(row));
      }
    else if (e.getSource().equals(rejectButton))
      {
      int row = diffTable.getSelectedRow();
      if (row < 0)
        return;
      rejectDiff(diffTableModel.rowAt(row));
      }
    else if (e.getSource().equals(acceptAllButton))
      {
       // The bulk actions return early and disable the buttons unconditionally, because clearRows
       // always leaves the table empty.
       acceptAll();
       disableActions();
       return;
      }
    else if (e.getSource().equals(rejectAllButton))
      {
      rejectAll();
      disableActions();
      return;
      }
   // After a single accept or reject, the buttons stay enabled while any rows remain.
   if (diffTableModel.getRowCount() == 0)
      disableActions();
    }
    
  public void tableChanged(TableModelEvent e)
    {
    // Any change to the rows re-lays out the dialog.
    doLayout();
    }
    
  private void disableActions()
    {
    acceptButton.setEnabled(false);
    rejectButton.setEnabled(false);
    acceptAllButton.setEnabled(false);
    rejectAllButton.setEnabled(false);
    }

  private void buildUi()
    {
    JScrollPane tableHolder = new JScrollPane();
    diffTable = new JTable();
    JPanel buttonsPanel = new JPanel();
    acceptButton = new JButton();
    rejectButton = new JButton();
    JLabel separator = new JLabel();
    acceptAllButton = new JButton();
    rejectAllButton = new JButton();
    GridBagConstraints gridBagConstraints;

    getContentPane().setLayout(new GridBagLayout());

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(0, 3, 3, 0);
    gridBagConstraints.gridwidth = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

    diffTable.setModel(diffTableModel);
    diffTable.getModel().addTableModelListener(this);
    diffTable.setDragEnabled(false);
    diffTable.setColumnSelectionAllowed(false);
    diffTable.setRowSelectionAllowed(true);
    // Column widths are taken from text: the content column from the longest diff text, and the
    // type column from the longest of the three localized type labels.
    String longestContent = diffTableModel.longestContent();
    if (longestContent == null)
      longestContent = "";
    String longestType = "";
    String[] types = new String[3];
    types[0] = locale.getLocaleCode("L_DIFF_LIST_DIALOG_INSERTION");
    types[1] = locale.getLocaleCode("L_DIFF_LIST_DIALOG_DELETION");
    types[2] = locale.getLocaleCode("L_DIFF_LIST_DIALOG_FORMATTING");
    for (int i = 0; i < types.length; i++)
      if (longestType.length() < types[i].length())
        longestType = types[i];
    // A JLabel's preferred width measures the text in the label font. The minimum width adds 5
    // pixels of slack, so a label measuring 60 pixels gives a minimum of 65.
    int typeWidth = new JLabel(longestType).getPreferredSize().width;
    diffTable.getColumnModel().getColumn(0).setMinWidth(typeWidth + 5);
    diffTable.getColumnModel().getColumn(0).setPreferredWidth(typeWidth);
    int contentWidth = new JLabel(longestContent).getPreferredSize().width;
    // The content column is never made narrower than the type column: with a type width of 60 and
    // a content width of 40, it is set to 60.
    contentWidth = (typeWidth > contentWidth) ? typeWidth : contentWidth;
    diffTable.getColumnModel().getColumn(1).setPreferredWidth(contentWidth);
    diffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    diffTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
        public void valueChanged(ListSelectionEvent e)
          {
          // The minimum index is -1 when the selection is cleared, for example after the last row
          // is removed, and then no node is selected.
          int row = diffTable.getSelectionModel().getMinSelectionIndex();
          if (row != -1)
            selectNode(diffTableModel.rowAt(row));
          }});
    tableHolder.setViewportView(diffTable);

    gridBagConstraints = new GridBagConstraints();
    // gridwidth 0 is GridBagConstraints.REMAINDER, so the table and the button panel each fill a
    // whole row and stack vertically. Only the table has weight, so it takes all extra space when
    // the dialog is resized.
    gridBagConstraints.gridwidth = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    getContentPane().add(tableHolder, gridBagConstraints);

    acceptButton.setText(locale.getLocaleCode("L_ACCEPT_DIFF"));
    acceptButton.addActionListener(this);
    buttonsPanel.add(acceptButton);

    rejectButton.setText(locale.getLocaleCode("L_REJECT_DIFF"));
    rejectButton.addActionListener(this);
    buttonsPanel.add(rejectButton);

    // An empty label sits between the single-diff buttons and the bulk buttons in the flow layout.
    buttonsPanel.add(separator);

    acceptAllButton.setText(locale.getLocaleCode("L_ACCEPT_ALL_DIFF"));
    acceptAllButton.addActionListener(this);
    buttonsPanel.add(acceptAllButton);

    rejectAllButton.setText(locale.getLocaleCode("L_REJECT_ALL_DIFF"));
    rejectAllButton.addActionListener(this);
    buttonsPanel.add(rejectAllButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    getContentPane().add(buttonsPanel, gridBagConstraints);

    // Sets a fixed starting size; the dialog stays resizable, as set in the constructor.
    setSize(600, 300);
    acceptButton.requestFocus();    
    }

  void acceptAll()
    {
    diffManager.resolveAllDiff(true, "accept all diff action");
    clearRows();
    }
  
  void acceptDiff(Element node)
    {
    // The second argument chooses acceptance, since rejectDiff passes false in the same position.
    // The row is removed only after the manager has resolved the diff.
    diffManager.resolveDiff(node, true, false, "accept diff action");
    removeSelectedRow();    
    }    

  void rejectAll()
    {
    diffManager.resolveAllDiff(false, "reject all diff action");
    clearRows();
    }
  
  void rejectDiff(Element node)
    {
    diffManager.resolveDiff(node, false, false, "reject diff action");
    removeSelectedRow();    
    }     

  void clearRows()
    {
    diffTableModel.clearRows();
    }
  
  void removeSelectedRow()
    {
    // Keeps a selection after removal: the same index if rows remain after it, otherwise the new
    // last row. For example, with 3 rows and row 2 selected, 2 rows remain, so row becomes 1 and
    // is selected.
    int row = diffTable.getSelectedRow();
    diffTableModel.removeRow(row);
    if (diffTableModel.getRowCount() > 0)
      {
      if (row == diffTableModel.getRowCount())
        row--;
      diffTable.setRowSelectionInterval(row, row); 
      }
    }

  void selectNode(Element node)
    {
    if (node != null)
      diffManager.selectDiffNode(node);
    }

  class DiffTableModel
  extends AbstractTableModel
  {
  /**
   * Owned by the model: filled once by copying in the constructor and only shrunk after that.
   */
  final List rows = new ArrayList();
  String[] columnNames;
  
  DiffTableModel(List rows, String[] columnNames)
    {
    this.rows.addAll(rows);
    this.columnNames = columnNames;
    }
    
  public Class getColumnClass(int col)
    {
    return String.class;
    }
    
  public int getColumnCount()
    {
    return columnNames.length;
    }
    
  public String getColumnName(int col)
    {
    return columnNames[col];
    }

  public Element rowAt(int row)
    {
    return (Element)rows.get(row);
    }
  
  /**
   * Returns the longest text content among the rows, or null when there are none; on equal lengths
   * the first one is kept. Rows must be Xerces NodeImpl instances because of the cast.
   */
  public String longestContent()
    {
    String longest = null;
    for (Iterator iter = rows.iterator(); iter.hasNext();)
      {
      NodeImpl element = (NodeImpl)iter.next();
      String content = element.getTextContent();
      if (longest == null)
        longest = content;
      else
        if (longest.length() < content.length())
          longest = content;
      }
    return longest;
    }

  public int getRowCount()
    {
    return rows.size();
    }
    
  public Object getValueAt(int row, int col)
    {
    NodeImpl elem = (NodeImpl)rows.get(row);
    if (col == 0)
      {
      // The type label is looked up per row from the DiffManager. A null or unrecognized type
      // gives an empty string.
      DiffType diffType = diffManager.getDiffType((Element) elem);
      if (null != diffType)
        switch (diffType.getType())
          {
        case DiffType.INSERTION:
          return locale.getLocaleCode("L_DIFF_LIST_DIALOG_INSERTION");
        case DiffType.DELETION:
          return locale.getLocaleCode("L_DIFF_LIST_DIALOG_DELETION");
        case DiffType.FORMATTING:
          return locale.getLocaleCode("L_DIFF_LIST_DIALOG_FORMATTING");
          }
      return "";
      }
    else
      return elem.getTextContent();
    }
    
  public boolean isCellEditable(int row, int col)
    {
    return false;
    }
    
  public void clearRows()
    {
    // Fires one deletion event covering the whole former range, 0 to size-1, and no event when the
    // list is already empty.
    int end = rows.size();
    if (end > 0)
      {
      rows.clear();
      fireTableRowsDeleted(0, end - 1);
      }
    }
    
  public void removeRow(int row)
    {
    // A row index at or past the end is ignored.
    if (row >= rows.size())
      return;
    rows.remove(row);
    fireTableRowsDeleted(row, row);  
    }
  }
  }
