/*
 * Accepts or rejects one tracked change section, or every section in a list, as a single edit
 * operation. performEditOperation gets the change toolkit from the editor kit and asks it for a
 * handler for each section. When that handler allows the chosen mode, it runs the handler's
 * acception or rejection with this operation's boundary list, case and read-only settings, then
 * runs a shared ChangeDeletion on the same section. The editor kit and toolkit are held only for
 * one call. ChangeFinalizationCaretUpdate decides where the caret goes afterwards.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.Section;

import javax.swing.ListModel;

final class ChangeFinalization extends EditOperation
{
  private Section change;

  private ListModel changeList;

  private int mode = ChangeToolkit.FINALIZATION_TYPE_UNDEFINED;

  private XMLEditorKit editorKit;

  private ChangeToolkit changeToolkit;

  private ChangeDeletion changeDeletion;

  public ChangeFinalization()
  {
    this(null);
  }

  public ChangeFinalization(XMLEditorKit editorKit)
  {
    super(editorKit, "Change Finalization");
  }

  /**
   * Setting a single change clears any list, and setChangeList does the reverse, so
   * performEditOperation always works from exactly one source.
   */
  public void setChange(Section newChange)
  {
    change = newChange;
    changeList = null;
  }

  public Section getChange()
  {
    return change;
  }

  public void setChangeList(ListModel newChangeList)
  {
    changeList = newChangeList;
    change = null;
  }

  public ListModel getChangeList()
  {
    return changeList;
  }

  /**
   * Expected to be one of ChangeToolkit's finalization types. While it stays
   * FINALIZATION_TYPE_UNDEFINED, performEditOperation does nothing.
   */
  public void setMode(int newMode)
  {
    mode = newMode;
  }

  public int getMode()
  {
    return mode;
  }

  /**
   * Keeps an already created deletion on the same kit. If none exists yet, ensureChangeDeletion
   * passes it the kit in use at creation.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);

    if (changeDeletion != null)
    {
      changeDeletion.setEditorKit(editorKit);
    }
  }

  @Override
  public void performEditOperation()
  {
    prepareOperation();

    try
    {
      editorKit = getEditorKit();
      changeToolkit = editorKit != null ? editorKit.getChangeToolkit() : null;
  
      // mode 0 means no finalization was requested
      if (editorKit != null && changeToolkit != null && mode != ChangeToolkit.FINALIZATION_TYPE_UNDEFINED)
      {
        if (change != null)
        {
          finalizeChange(change);
        }
        else if (changeList != null)
        {
          // Elements are cast to Section, so a list model holding any other type throws
          // ClassCastException partway through. Changes finalized before that point stay
          // finalized.
          Object[] changes = SystemToolkit.listModelToArray(changeList);
  
          for (Object element : changes)
          {
            finalizeChange((Section)element);
          }
        }
      }
    }
    finally
    {
      // Runs even if a finalization throws, so the kit and toolkit references never outlive the
      // call.
      clearState();
    }
  }
  
  private void finalizeChange(Section change_)
  {
    if (change_ != null)
    {
      FinalizationHandler handler = changeToolkit.getFinalizationHandler(change_);
      
      // A section with no handler, or whose handler refuses the mode, is skipped entirely,
      // including the deletion step.
      if (handler != null && handler.canBeFinalized(mode))
      {
        switch (mode)
        {
          // accept the change
          case ChangeToolkit.FINALIZATION_TYPE_ACCEPT:
            // Names are reset and then copied from the acception for each change. With a list, the
            // names of the last finalized change are the ones kept.
            setUndoPresentationName(null);
            setRedoPresentationName(null);
            setPresentationName(null);
            setDefaultPresentationName("Acception");
  
            AbstractAcception acception = handler.getAcception();
    
            if (acception != null)
            {
              acception.setEditorKit(editorKit);
              acception.setBoundaryContainerList(getBoundaryContainerList());
              acception.setIgnoreCase(isIgnoreCase());
              acception.setIgnoreReadOnly(getIgnoreReadOnly());
              acception.setChange(change_);
              setUndoPresentationName(acception.getUndoPresentationName());
              setRedoPresentationName(acception.getRedoPresentationName());
              setPresentationName(acception.getPresentationName());
              acception.performEditOperation();
            }
            
            break;
  
          // reject the change
          case ChangeToolkit.FINALIZATION_TYPE_REJECT:
            setUndoPresentationName(null);
            setRedoPresentationName(null);
            setPresentationName(null);
            setDefaultPresentationName("Rejection");
            
            AbstractRejection rejection = handler.getRejection();
    
            if (rejection != null)
            {
              rejection.setEditorKit(editorKit);
              rejection.setBoundaryContainerList(getBoundaryContainerList());
              rejection.setIgnoreCase(isIgnoreCase());
              rejection.setIgnoreReadOnly(getIgnoreReadOnly());
              rejection.setChange(change_);
              setUndoPresentationName(rejection.getUndoPresentationName());
              setRedoPresentationName(rejection.getRedoPresentationName());
              setPresentationName(rejection.getPresentationName());
              rejection.performEditOperation();
            }
            
            break;
        }
    
        // Runs whenever the handler allowed the mode, even if it returned no acception or
        // rejection, or the mode matched neither case. The single ChangeDeletion instance is
        // reused for every section.
        ensureChangeDeletion();
        changeDeletion.setBoundaryContainerList(getBoundaryContainerList());
        changeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
        changeDeletion.setChange(change_);
        changeDeletion.performEditOperation();
      }
    }
  }

  @Override
  protected CaretUpdate createDefaultCaretUpdate()
  {
    return new ChangeFinalizationCaretUpdate();
  }

  private void prepareOperation()
  {
  }

  /**
   * The change, list and mode are kept, so the same operation can be performed again with the same
   * settings.
   */
  private void clearState()
  {
    editorKit = null;
    changeToolkit = null;
  }

  private void ensureChangeDeletion()
  {
    if (changeDeletion == null)
    {
      // Created with the kit of the current call. Later kit changes reach it through setEditorKit.
      changeDeletion = new ChangeDeletion(editorKit);
    }
  }
}
