/*
 * Holds at most one owner of a working sequence on a document at a time. beginSequence takes
 * ownership only when the owner is non-null and none is active; a second begin is ignored.
 * endSequence releases only for the same owner object, compared by identity, so another caller
 * cannot end someone else's sequence. Both transitions notify the registered listeners in order.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.util.ListenerList;

/**
 * Tracks the owner of a working sequence on a document and notifies the
 * registered listeners when a sequence begins or ends.
 */
public class SequenceManager
{
    /**
     * Constructor for SequenceManager.
     */
    public SequenceManager(ValidatingDocument document)
    {
        super();
        this.document = document;
    }


    /**
     * @return the document this manager belongs to
     */
    public ValidatingDocument getDocument()
    {
        return this.document;
    }


    /**
     * Registers a listener.
     *
     * @param listener the listener to add
     */
    public void addListener(final LayoutBox listener)
    {
        this.listeners.add(listener);
    }


    public void removeListener(final LayoutBox listener)
    {
        this.listeners.remove(listener);
    }


    /**
     * Registers a listener whose callbacks are named sequenceStart and sequenceEnd.
     */
    public void addSequenceListener(final SequenceListener listener)
    {
        addListener(listener);
    }


    public void removeSequenceListener(final SequenceListener listener)
    {
        removeListener(listener);
    }


    /**
     * Begin working sequence.
     */
    public void beginSequence(Object owner)
    {
        // Nested or competing begins are ignored while an owner is active, and listeners are told
        // only about the first.
        if ((owner != null) && (this.sequenceOwner == null)) {
            this.sequenceOwner = owner;
            notifyBegin();
        }
    }


    /**
     * Same as beginSequence.
     */
    public void startSequence(Object owner)
    {
        beginSequence(owner);
    }


    /**
     * Ends a working sequence.
     */
    public void endSequence(final Object owner)
    {
        // Ends only when called with the object that began the sequence; any other object, or
        // null, is ignored.
        if ((owner != null) && (this.sequenceOwner == owner)) {
            this.sequenceOwner = null;
            notifyEnd();
        }
    }


    /**
     * Returns the currently active sequence owner.
     *
     * @return the sequence owner
     */
    public Object getSequenceOwner()
    {
        return this.sequenceOwner;
    }


    /**
     * Notify begin of working sequence.
     */
    private void notifyBegin()
    {
        // The size is read once, so listeners added during notification are not called in this
        // pass; each call is guarded so one failing listener does not stop the rest.
        final int len = this.listeners.size();
        for (int i=0; i < len; i++) {
            try {
                ((LayoutBox) this.listeners.get(i)).sequenceStarted();
            }
            catch (Throwable ex) {
                // listener failures are ignored
            }
        }
    }


    /**
     * Notify end of working sequence.
     */
    private void notifyEnd()
    {
        // Same rule as notifyBegin: the size is read once and each listener's failure is
        // contained.
        final int len = this.listeners.size();
        for (int i=0; i < len; i++) {
            try {
                ((LayoutBox) this.listeners.get(i)).sequenceEnded();
            }
            catch (Throwable ex) {
                // listener failures are ignored
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////////

    private ValidatingDocument document = null;

    private ListenerList listeners = new ListenerList();

    /**
     * Null whenever no sequence is running.
     */
    private Object sequenceOwner = null;

}
