/*
 * Detaches a node from its parent and, when a new parent is set, re-adds it there as the first or
 * last child. performEditOperation stores the current parent in a field. It then runs the inner
 * Adjustment over the operation's boundary containers while the node is still in place, and only
 * after that changes the tree. The Adjustment reads node, parentNode, newParent and insertAtStart
 * from the outer instance, so it is meaningful only during that call, and the finally block clears
 * parentNode afterwards.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class ChildDeletion extends EditOperation {
    /**
     * The node to detach; when it is null or has no parent, performEditOperation leaves performed
     * false.
     */
    Node node;
    
    /**
     * Optional destination; null means the node is simply removed, and points inside it are pulled
     * out to its former position.
     */
    Node newParent;
    
    /**
     * Holds the node's parent for the Adjustment while performEditOperation runs; the finally
     * block resets it to null.
     */
    Node parentNode;
    
    boolean insertAtStart;
    
    private boolean performed;
    
    private Adjustment adjustment;
    
    
    public ChildDeletion() {
        this(null);
    }
    
    public ChildDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Child Deletion");
    }
    
    public void setNode(Node node) {
        this.node = node;
    }
    
    public Node getNode() {
        return node;
    }
    
    public void setNewParent(Node newParent) {
        this.newParent = newParent;
    }
    
    public Node getNewParent() {
        return newParent;
    }
    
    public void setInsertAtStart(boolean insertAtStart) {
        this.insertAtStart = insertAtStart;
    }
    
    public boolean getInsertAtStart() {
        return insertAtStart;
    }
    
    public boolean hasBeenPerformed() {
        return performed;
    }
    
    
    @Override
    public void performEditOperation() {
        resetPerformed();
        
        try {
            if (node != null) {
                parentNode = node.getParentNode();
                XMLEditorKit ek = getEditorKit();
                // The ignore-read-only flag bypasses both restriction tests; otherwise neither the
                // node (tested with false) nor its parent (tested with true) may report
                // NOT_EDITABLE.
                if (parentNode != null && (getIgnoreReadOnly() || !ek.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE))) {
                    // The check must run before removeChild, because the Adjustment computes the
                    // node's index from its current place in the parent.
                    ensureAdjustment();
                    // Adjust prior to actual deletion
                    adjustment.check(getBoundaryContainerList());
                    parentNode.removeChild(node);
                    // When the new parent is empty its first child is null, and insertBefore with
                    // null appends, so the start branch also works on an empty parent.
                    if (newParent != null)
                        if (insertAtStart)
                            newParent.insertBefore(node, newParent.getFirstChild());
                        else
                            newParent.appendChild(node);
                        
                    performed = true;
                }
            }
        }
        finally {
            clearParentNode();
        }
    }
    
    
    public boolean canBePerformed() {
        if (node != null) {
            parentNode = node.getParentNode();
            XMLEditorKit ek = getEditorKit();
            if (parentNode != null && (getIgnoreReadOnly() || !ek.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE)))
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    
    private final void resetPerformed() {
        performed = false;
    }
    
    private final void clearParentNode() {
        parentNode = null;
    }
    
    
    private final void ensureAdjustment() {
        if (adjustment == null)
            adjustment = new Adjustment();
    }
    
    
    final class Adjustment extends AbstractAdjustment {
        private int cachedIndex;
        
        @Override
        public void check(List rangeList) {
            // -2 marks the index as not yet computed, so each check looks it up at most once, from
            // the tree before it changes.
            cachedIndex = -2;
            super.check(rangeList);
        }
        
        @Override
        protected void adjust() {
            Node container = getContainer();
            
            // Only points in the old parent have their offsets shifted. Points inside the node are
            // pulled back to its former index only when it is removed outright; with a new parent
            // they travel with it unchanged.
            if (container == parentNode) {
                int offset = getOffset();
                int index = nodeIndex();
                if (offset == index) {
                    // Boundary point before node
                    if (newParent != null && isForwards()) {
                        // With the node at index 3, a point at offset 3 sits before it. If it
                        // leans forwards and there is a new parent, it follows the node: offset 0
                        // for a start insertion, or the pre-append child count, which ends up just
                        // before the appended node. Otherwise it keeps offset 3 and lands before
                        // the old next sibling.
                        if (insertAtStart) 
                            setValues(newParent, 0);
                        else
                            setValues(newParent, DOMToolkit.getChildCount(newParent));
                    }
                }
                else if (offset == index + 1) {
                    // Boundary point after node
                    if (newParent != null && !isForwards()) {
                        // A backwards-leaning point at offset 4, just after the node, follows it:
                        // offset 1 is past a node inserted at the start, and count + 1 is past an
                        // appended one. Every other point after the node moves down by one as the
                        // removal closes the gap.
                        if (insertAtStart) 
                            setValues(newParent, 1);
                        else
                            setValues(newParent, DOMToolkit.getChildCount(newParent) + 1);
                    }
                    else
                        setOffset(offset - 1);
                }
                else if (offset > index + 1)
                    setOffset(offset - 1);
            }
            else if (newParent == null && (container == node || DOMToolkit.hasAncestorNode(container, node)))
                setValues(parentNode, nodeIndex());
            // Inserted at the start, the node shifts the new parent's children by one; a
            // backwards-leaning point at offset 0 stays before it.
            else if (container == newParent && insertAtStart && (getOffset() > 0 || isForwards()))
                setOffset(getOffset() + 1);
        }
        
        /**
         * Returns the node's index within its parent, cached for the rest of the current check.
         */
        private int nodeIndex() {
            if (cachedIndex == -2)
                cachedIndex = DOMToolkit.indexOf(node);
            return cachedIndex;
        }
    }
}
