package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.Section;

/**
 * An AbstractAcception is the base class for an edit operation that accepts a
 * change.
 */

public abstract class AbstractAcception extends EditOperation
{
    /**
     * The change section this operation accepts; it stays null until setChange is called, and
     * subclasses read it through getChange.
     */
    private Section change;

    public AbstractAcception()
    { }


    /**
     *defines the change to accept. 
     *@param change The change value
     */
    public void setChange(Section change)
    {
        this.change=change;
    }


    /**
     *returns the change. 
     *@return The change value
     */
    public Section getChange()
    {
        return this.change;
    }
}
