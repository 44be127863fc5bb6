/*
 * Presents a ListModel of change Sections as a read-only table with four columns: row number,
 * change type, author and date. Cell values are computed on demand through the TrackChangesModule.
 * An inner listener forwards the list's add, change and remove events as row events, so the table
 * stays in step with the list.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.baseeditor.modules.TrackChangesModule;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.Section;
import com.dallator.util.swing.AbstractTableModel;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ChangeListTableModel
  extends AbstractTableModel
  {
  private TrackChangesModule moduleHost;
  private ListModel listModel;
  private ListListener listListener;
  
  public ChangeListTableModel(TrackChangesModule moduleHost)
    {
    this.moduleHost = moduleHost;
    }
    
  /**
   * Moves the single listener from the old model to the new one. When SystemToolkit.objectEquals
   * reports the new model equal to the current one, nothing changes, so the listener is never
   * registered twice on the same model.
   */
  public void setListModel(ListModel model)
    {
    if (!SystemToolkit.objectEquals(model, listModel))
      {
      if (listModel != null)
        {
        listModel.removeListDataListener(listListener);
        }
      listModel = model;
      if (listModel != null)
        {
        if (listListener == null)
          {
          listListener = new ListListener();
          }
        listModel.addListDataListener(listListener);
        }
      else
        {
        // With no model the listener is dropped, and a later non-null model gets a fresh one.
        listListener = null;
        }
      }
    }
  
  public int getColumnCount()
    {
    return 4;
    }
    
  public String getColumnName(int index)
    {
   	switch (index)
      {
      case 0:
        // The row-number column has an empty header.
        return "";
      case 1:
        return moduleHost.getStrings().getLocaleCode("L_FILTER_ACTION");
      case 2:
        return moduleHost.getStrings().getLocaleCode("L_FILTER_AUTHOR");
   		case 3:
   		  return moduleHost.getStrings().getLocaleCode("L_FILTER_DATE");
   		}
   	return null;
    }
    
  public Class getColumnClass(int col)
    {
   	switch (col)
      {
      case 0:
        return String.class;
      case 1:
        return String.class;
      case 2:
        return String.class;
   		case 3:
   		  return String.class;
   		}
   	return Object.class;
    }
    
  public int getRowCount()
    {
    // The count is read live from the list model, so setListModel must have been given a non-null
    // model before the table asks for rows.
    return listModel.getSize();
    }
   
  public Object getValueAt(int row, int col)
    {
   	switch (col)
      {
      case 0:
        // Row numbers are 1-based: row 0 shows "1".
        return Integer.toString(row + 1);
      case 1:
        // Each element is cast to Section, so the list model must hold only Section objects.
        return moduleHost.getChangeToolkit().getPresentableType((Section)listModel.getElementAt(row));
      case 2:
      	{
        String author = moduleHost.getChangeConfig2().getAuthor((Section)listModel.getElementAt(row)); 
        // An author with no content falls back to the fixed label "Unknown User".
        return StringToolkit.hasContent(author) ? author : "Unknown User";
      	}
   		case 3:
   		  return moduleHost.formatDate(moduleHost.getChangeConfig2().getDate((Section)listModel.getElementAt(row)));
   		}
		return null;
    }
    
  public boolean isCellEditable(int row, int col)
    {
    return false;
    }

  /**
   * Left empty because isCellEditable reports every cell as not editable.
   */
  public void setValueAt(Object value, int row, int col)
    {
    }
  
  final class ListListener
    implements ListDataListener
    {
    public void intervalAdded(ListDataEvent ev)
      {
      // ListDataEvent indices are passed through unchanged as table rows, because row i shows
      // element i.
      fireRowsInserted(ev.getIndex0(), ev.getIndex1());
      }
    
    public void contentsChanged(ListDataEvent ev)
      {
      fireRowsChanged(ev.getIndex0(), ev.getIndex1());
      }
        
    public void intervalRemoved(ListDataEvent ev)
      {
      fireRowsDeleted(ev.getIndex0(), ev.getIndex1());
      }
    }    
  }
