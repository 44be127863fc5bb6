package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.Section;

/**
 * An AbstractRejection is the base class for an edit operation that rejects a
 * change.
 */

public abstract class AbstractRejection extends EditOperation
{
    /**
     * The change section this operation rejects; it stays null until setChange is called.
     */
    private Section change;

    public AbstractRejection()
    { }


    /**
     * Stores the section as given, null included; nothing is checked here.
     */
    public void setChange(Section change)
    {
        this.change=change;
    }


    public Section getChange()
    {
        return this.change;
    }
}
