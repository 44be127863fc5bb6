/*
 * Moves the caret to just after a finalized change once a ChangeFinalization has run.
 * prepareCaretUpdate picks the single change, or else the last section of the list. It stores a
 * boundary point after that section's end node and registers it as the operation's update list.
 * performCaretUpdate then moves the operation's caret there and clears both fields. Without a
 * prior prepare it does nothing.
 */
package com.dallator.edf.changes;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;

import java.util.ArrayList;

import javax.swing.ListModel;

final class ChangeFinalizationCaretUpdate extends CaretUpdate
{
  private BoundaryPoint caretPoint;

  private ArrayList updateList;

  @Override
  public void prepareCaretUpdate(EditOperation editOperation)
  {
    if (editOperation instanceof ChangeFinalization)
    {
      Section change_ = resolveSection((ChangeFinalization)editOperation);
      
      if (change_ != null)
      {
        caretPoint = BoundaryPoint.createAfter(change_.getEndNode());
    
        if (caretPoint != null)
        {
          updateList = new ArrayList();
          updateList.add(caretPoint);
          editOperation.setUpdateList(updateList);
        }
      }
    }
  }

  private Section resolveSection(ChangeFinalization changeFinalization)
  {
    Section change_ = changeFinalization.getChange();
    
    if (change_ != null)
    {
      return change_;
    }
    
    ListModel changeList = changeFinalization.getChangeList();
    
    if (changeList != null)
    {
      int length = changeList.getSize();
      
      if (length > 0)
      {
        // For a list, only the last element counts. With three changes, the point follows the end
        // node of element 2.
        return (Section)changeList.getElementAt(length - 1);
      }
    }
    
    return null;
  }

  @Override
  public void performCaretUpdate(EditOperation editOperation)
  {
    if (editOperation != null && caretPoint != null)
    {
      try
      {
        // The operation's boundary container list is dropped before moving. The finally block
        // forgets the point even if the move throws.
        editOperation.setBoundaryContainerList(null);
        Caret caret = editOperation.getCaret();
  
        if (caret != null)
        {
          caret.move(caretPoint);
        }
      }
      finally
      {
        updateList = null;
        caretPoint = null;
      }
    }
  }
}
