/*
 * Wraps a run of consecutive children of a parent in a new parent node and puts that node where
 * the run was. The run is given by optional start and end children, which default to the first and
 * last child, or by a Range through setParentAndChildren. performEditOperation resolves the run
 * into firstMoved and lastMoved, runs the inner Adjustment over the boundary containers while the
 * run is still in place, moves the nodes, and finally clears the resolved ends. The Adjustment
 * reads parent, newParent, firstMoved and lastMoved from the outer instance.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class NodeInjection extends EditOperation {
    Node parent;
    
    Node newParent;
    
    /**
     * Resolved first and last nodes of the run; they are set at the start of each run and cleared
     * in the finally block.
     */
    Node firstMoved;
    
    Node lastMoved;
    
    private Node startChild;
    
    private Node endChild;
    
    
    private boolean performed;
    
    private Adjustment adjustment;
    
    
    public NodeInjection() {
        this(null);
    }
    
    public NodeInjection(XMLEditorKit editorKit) {
        super(editorKit, "Node Injection");
    }
    
    
    public void setParent(Node parent) {
        this.parent = parent;
    }
    
    public Node getParent() {
        return parent;
    }
    
    public void setStartChild(Node startChild) {
        this.startChild = startChild;
    }
    
    public Node getStartChild() {
        return startChild;
    }
    
    public void setEndChild(Node endChild) {
        this.endChild = endChild;
    }
    
    public Node getEndChild() {
        return endChild;
    }
    
    public void setNewParent(Node newParent) {
        this.newParent = newParent;
    }
    
    public Node getNewParent() {
        return newParent;
    }
    
    
    public void setParentAndChildren(Range range) {
        // Only a non-collapsed range accepted by RangeToolkit.isFragment sets the fields. The end
        // child is the one before the end offset, so start offset 2 and end offset 5 select
        // children 2 through 4. Anything else clears all three fields, and performEditOperation
        // then does nothing.
        if (RangeToolkit.isFragment(range) && !range.getCollapsed()) {
            setParent(range.getStartContainer());
            setStartChild(DOMToolkit.getChild(range.getStartContainer(), range.getStartOffset()));
            setEndChild(DOMToolkit.getChild(range.getEndContainer(), range.getEndOffset() - 1));
        }
        else {
            setParent(null);
            setStartChild(null);
            setEndChild(null);
        }
    }
    
    
    public boolean hasBeenPerformed() {
        return performed;
    }
    
    
    @Override
    public void performEditOperation() {
        resetPerformed();
        
        try {
            // A new parent must be set and must differ from the parent whose children are moved.
            if (parent != null && newParent != null && parent != newParent) {
                firstMoved = findStart();
                lastMoved = findEnd();
                
                // A start or end child that is no longer under the parent has already resolved to
                // null before this comparison.
                if (DOMToolkit.compareSiblings(lastMoved, firstMoved) >= 0) {
                    XMLEditorKit ek = getEditorKit();
                    // Only the parent is tested for restrictions; the new parent is not.
                    if (getIgnoreReadOnly() || !ek.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE)) {
                        ensureAdjustment();
                        // Adjust prior to actual move
                        adjustment.check(getBoundaryContainerList());
                        // The next sibling is taken first so the new parent can go into the run's
                        // old slot; null means the run ended the child list, and the new parent is
                        // appended.
                        Node nextSibling = lastMoved.getNextSibling();
                        Node node = lastMoved;
                        Node prevSibling;
                        // Walking back from the last node and inserting each one at the new
                        // parent's front keeps the run's order and places it before any children
                        // the new parent already had. The previous sibling is read before each
                        // move, because the move changes it.
                        while (node != null) {
                            prevSibling = node.getPreviousSibling();
                            newParent.insertBefore(node, newParent.getFirstChild());
                            if (node == firstMoved)
                                break;
                            else
                                node = prevSibling;
                        }
                        parent.insertBefore(newParent, nextSibling);
                        
                        performed = true;
                   }
                }
            }
        }
        finally {
            clearRange();
        }
    }
    
    
    public boolean canBePerformed() {
        if (parent != null) {
            // newParent is not checked here, so true does not mean performEditOperation will act.
            Node firstChild = findStart();
            Node lastChild = findEnd();
            
            if (DOMToolkit.compareSiblings(lastChild, firstChild) >= 0) {
                XMLEditorKit ek = getEditorKit();
                return getIgnoreReadOnly() || !ek.isRestrictedNode(parent, true, RestrictionSet.NOT_EDITABLE);
            }
            else
                return false;
        }
        else
            return false;
    }
    
    
    private Node findStart() {
        if (startChild != null) {
            if (startChild.getParentNode() == parent)
                return startChild;
            else
                return null;
        }
        else if (parent != null)
            return parent.getFirstChild();
        else
            return null;
    }
    
    private Node findEnd() {
        if (endChild != null) {
            if (endChild.getParentNode() == parent)
                return endChild;
            else
                return null;
        }
        else if (parent != null)
            return parent.getLastChild();
        else
            return null;
    }
    
    
    private final void resetPerformed() {
        performed = false;
    }
    
    private final void clearRange() {
        firstMoved = null;
        lastMoved = null;
    }
    
    
    private final void ensureAdjustment() {
        if (adjustment == null)
            adjustment = new Adjustment();
    }
    
    
    final class Adjustment extends AbstractAdjustment {
        private int cachedStartIndex;
        private int cachedEndIndex;
        
        @Override
        public void check(List rangeList) {
            cachedStartIndex = -2;
            cachedEndIndex = -2;
            super.check(rangeList);
        }
        
        @Override
        protected void adjust() {
            // With firstMoved at 2 and lastMoved at 4, startIndex is 2 and endIndex is 5, and
            // three nodes become one. A point at 6 moves to 4, points at 2 through 5 move into the
            // new parent at 0 through 3, and points below 2 stay.
            if (getContainer() == parent) {
                int offset = getOffset();
                
                // The raw cached fields are read only after the calls in the conditions have
                // filled them for this check.
                if (offset > endIndex())
                    setOffset(offset - (cachedEndIndex - startIndex() - 1));
                else if (offset >= startIndex())
                    setValues(newParent, offset - cachedStartIndex);
            }
        }
        
        private int startIndex() {
            if (cachedStartIndex == -2)
                cachedStartIndex = DOMToolkit.indexOf(firstMoved);
            return cachedStartIndex;
        }
        
        /**
         * Index just past lastMoved, so the run spans startIndex up to but not including this
         * value.
         */
        private int endIndex() {
            if (cachedEndIndex == -2)
                cachedEndIndex = DOMToolkit.indexOf(lastMoved) + 1;
            return cachedEndIndex;
        }
    }
}
