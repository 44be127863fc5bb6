package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * ReSpellCheckListener represents the presumably the most common basic logic to emit recheck requests to its spell checker.
 * Hosting listeners following this logic implements a common priority feature associated with the positions 'before' or 'after'.
 *
 * A listener is able to notify the spell checker ticker by emitting a checking request for its document, or only for a mutation target.
 *
 */
public abstract class ReSpellCheckListener {

    //******************************
    //*** constants
    //******************************

    public static final short PRIORITY_MIN = 0;
    public static final short PRIORITY_MAX = 1;

    //******************************
    //*** fields
    //******************************

    private SpellChecker spellChecker = null;

    private short priority = PRIORITY_MAX;

    private boolean enabled = false;

    //*****************************
    //*** contract methods
    //*****************************

    /**
     * This method is enabled by listeners to request a recheck on their hosting spell checker.
     *
     * @param range Some text range likely to be damaged by a mutation, marked for recheck
     * @see SpellCheckTicker#setUnchecked(org.w3c.dom.ranges.Range, short)
     */
    protected void recheck(Range range) {
        // Both a spell checker and a range are required; without either the request is dropped
        // silently rather than failing.
        if (spellChecker != null && range != null) {
            // Only a listener at PRIORITY_MAX may queue at MAX, and only when its range lies
            // wholly inside the ticker's MAX range but is not that range itself; every other
            // request falls through to PRIORITY_MIN.
            if (priority == PRIORITY_MAX) {
                final Range pos = spellChecker.getTicker().getAllowedRange(PRIORITY_MAX);
                if (pos != null && !pos.equals(range) && RangeToolkit.inside(pos, RangeToolkit.getStartBoundaryPoint(range)) && RangeToolkit.inside(pos, RangeToolkit.getEndBoundaryPoint(range))) {
                    spellChecker.getTicker().setUnchecked(range, PRIORITY_MAX);
                    return;
                }
            }
            // Fallback for MIN listeners, for ranges not strictly inside the MAX range, and when
            // the ticker has no MAX range.
            spellChecker.getTicker().setUnchecked(range, PRIORITY_MIN);
        }
    }

    /**
     * This method is enabled by listeners to request a recheck on the spell checker associated with this class instance, see {@link #getSpellChecker()}.
     *
     * @param node A node to be checked, may be the document itself
     * @see SpellCheckTicker#setUnchecked(org.w3c.dom.ranges.Range, short)
     */
    protected void recheck(Node node) {
        if (spellChecker != null && node != null) {
            final SpellCheckTicker ticker = spellChecker.getTicker();
            final Range checkRange;

            // A document stands for the whole ticker range of this listener's priority, which may
            // be null and is then ignored by recheck(Range).
            if (node instanceof Document) {
                checkRange = ticker.getAllowedRange(priority);
            } else {
                final Node parent = node.getParentNode();
                final int index = DOMToolkit.indexOf(node);

                // Selects the node as one child slot of its parent, offsets index to index+1, so
                // its whole subtree is marked; a node without a parent is not handled here.
                checkRange = new BoundaryContainer(parent, index, parent, index+1);
            }
            recheck(checkRange);
        }
    }

    public abstract void setEnabled(boolean enabled);

    //*****************************
    //*** property methods
    //*****************************

    /**
     * Returns the document of the associated spell checker's editor kit, or null if there is none.
     */
    protected Document getDocument() {
        return spellChecker != null && spellChecker.getEditorKit() != null ? spellChecker.getEditorKit().getDocument() : null;
    }

    /**
     * Returns the associated SpellChecker instance, may be null if this instance is not yet registered at a checker.
     *
     * @return The associated SpellChecker instance, may be null
     * @see #setSpellChecker(SpellChecker)
     */
    protected SpellChecker getSpellChecker() {
        return spellChecker;
    }

    public final void setSpellChecker(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Calls the abstract hook only on a real state change, so repeated calls with the same value
     * do nothing.
     */
    final void setEnabledState(boolean enabled) {//shall be package state
        if (this.enabled != enabled) {
            this.enabled = enabled;
            setEnabled(enabled);
        }
    }

    public final short getPriority() {
        return priority;
    }

    /**
     * Sets a new position state as listener priority, must be either {@link #PRIORITY_MIN} or {@value #PRIORITY_MAX}.
     *
     * @param priority A new requested priority state, must be {@link #PRIORITY_MIN} or {@value #PRIORITY_MAX}
     */
    public final void setPriority(short priority) throws IllegalArgumentException {
        // Only the two constants are accepted; any other short, such as 2, throws and the old
        // priority stays.
        if (priority == PRIORITY_MAX || priority == PRIORITY_MIN) {
            this.priority = priority;
        } else {
            throw new IllegalArgumentException(getClass() + " does not accect this priority value.");
        }
    }
}
