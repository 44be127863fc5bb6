/*
 * Unwraps a node: it removes the node from its parent and moves the node's children, in order,
 * into the slot it occupied. The inner Adjustment runs first over the operation's boundary
 * containers, while the node and its children are still in place. It reads node and parentNode
 * from the outer instance, and the finally block clears parentNode.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class NodeCutting extends EditOperation {
    Node node;
    
    Node parentNode;
    
    private boolean performed;
    
    private Adjustment adjustment;
    
    
    public NodeCutting() {
        this(null);
    }
    
    public NodeCutting(XMLEditorKit editorKit) {
        super(editorKit, "Node Cutting");
    }
    
    public void setNode(Node node) {
        this.node = node;
    }
    
    public Node getNode() {
        return node;
    }
    
    
    public boolean hasBeenPerformed() {
        return performed;
    }
    
    
    @Override
    public void performEditOperation() {
        resetPerformed();
        
        try {
            if (node != null) {
                XMLEditorKit ek = getEditorKit();
                parentNode = node.getParentNode();
                // Unless read-only is ignored, the parent is tested with true, and the node is
                // tested with both false and true; any NOT_EDITABLE result blocks the operation.
                if (parentNode != null && (getIgnoreReadOnly() || !ek.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(node, true, RestrictionSet.NOT_EDITABLE))) {
                    ensureAdjustment();
                    // Adjust prior to actual cutting
                    adjustment.check(getBoundaryContainerList());
                    
                    // The next sibling is taken before removal. Inserting each first child before
                    // it keeps the children's order, and a null next sibling makes each insertion
                    // an append.
                    Node nextSibling = node.getNextSibling();
                    parentNode.removeChild(node);
                    while (node.hasChildNodes()) {
                        parentNode.insertBefore(node.getFirstChild(), nextSibling);
                    }
                    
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
            XMLEditorKit ek = getEditorKit();
            Node parentNode = node.getParentNode();
            return parentNode != null && (getIgnoreReadOnly() || !ek.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(node, false, RestrictionSet.NOT_EDITABLE) && !ek.isRestrictedNode(node, true, RestrictionSet.NOT_EDITABLE));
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
        private int cachedNodeIndex;
        
        private int cachedChildCount;
        
        
        @Override
        public void check(List rangeList) {
            // -2 and -1 mark the index and the count as not yet computed, so each check measures
            // them once, from the unchanged tree.
            cachedNodeIndex = -2;
            cachedChildCount = -1;
            super.check(rangeList);
        }
        
        @Override
        protected void adjust() {
            Node container = getContainer();
            
            // Points directly inside the node move to the parent; with the node at index 3, offset
            // 2 in it becomes parent offset 5. Points deeper in its descendants need no change,
            // since those subtrees move intact.
            if (container == node)
                setValues(parentNode, getOffset() + nodeIndex());
            else if (container == parentNode) {
                int offset = getOffset();
                // The node's single slot is replaced by its children, so points after it shift by
                // childCount - 1. With 4 children, offset 5 becomes 8. A point at the node's own
                // index stays, and a childless node pulls later points back by one.
                if (offset > nodeIndex())
                    setOffset(offset + childCount() - 1);
            }
        }
        
        private int nodeIndex() {
            if (cachedNodeIndex == -2)
                cachedNodeIndex = DOMToolkit.indexOf(node);
            return cachedNodeIndex;
        }
        
        private int childCount() {
            if (cachedChildCount == -1)
                cachedChildCount = DOMToolkit.getChildCount(node);
            return cachedChildCount;
        }
    }
}
