/*
 * Removes a node or moves it to a new parent, as ChildDeletion does, with optional handling for
 * listed retained nodes. When retained nodes are given, it first runs a RangeAdjustment for the
 * gaps at the start and the end. Then, for each retained node inside the deleted node, it adjusts
 * again, unwraps that node with NodeCutting and reinserts it with ChildInsertion. When a node is
 * set, the last step hands it to ChildDeletion. All sub-operations receive this operation's
 * boundary container list and read-only flag, so each step adjusts the same boundary points.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class NodeDeletion extends EditOperation {
    Node node;
    
    Node newParent;
    
    boolean insertAtStart;
    
    /**
     * Ordered retained nodes: the first and last supply the ends of the outer gap checks, and only
     * those that descend from the deleted node are moved.
     */
    List retainNodes;
    
    
    private boolean performed;
    
    private RangeAdjustment rangeAdjustment;
    
    /**
     * Sub-operations are created on first use with the editor kit current at that time;
     * setEditorKit updates the ones that already exist.
     */
    private ChildDeletion childDeletion;
    
    private NodeCutting nodeCutting;
    
    private ChildInsertion childInsertion;
    
    
    public NodeDeletion() {
        this(null);
    }
    
    public NodeDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Node Deletion");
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
    
    public void setRetainNodes(List retainNodes) {
        this.retainNodes = retainNodes;
    }
    
    public List getRetainNodes() {
        return retainNodes;
    }
    
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        // Passes the new kit on to any sub-operation already created, so later runs use it too.
        super.setEditorKit(editorKit);
        if (childDeletion != null)
            childDeletion.setEditorKit(editorKit);
        if (nodeCutting != null)
            nodeCutting.setEditorKit(editorKit);
        if (childInsertion != null)
            childInsertion.setEditorKit(editorKit);
    }
    
    
    public boolean hasBeenPerformed() {
        return performed;
    }
    
    
    @Override
    public void performEditOperation() {
        resetPerformed();
        
        try {
            if (node != null) {
                if (retainNodes != null && !retainNodes.isEmpty()) {
                    int retainCount = retainNodes.size();
                    
                    ensureRangeAdjustment();
                    // The same RangeAdjustment, set once to false here, is reused for every gap
                    // check below.
                    rangeAdjustment.setForwards(false);
                    
                    ensureNodeCutting();
                    nodeCutting.setBoundaryContainerList(getBoundaryContainerList());
                    nodeCutting.setIgnoreReadOnly(getIgnoreReadOnly());
                    
                    ensureChildInsertion();
                    childInsertion.setBoundaryContainerList(getBoundaryContainerList());
                    childInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
                    
                    // Heal start gap
                    Node retainNode = (Node) retainNodes.get(0);
                    rangeAdjustment.setStart(node, false);
                    rangeAdjustment.setEnd(retainNode, false);
                    rangeAdjustment.check(getBoundaryContainerList());
                    
                    // Heal end gap
                    retainNode = (Node) retainNodes.get(retainCount - 1);
                    // With a single retained node, the start and end gap checks both use that same
                    // node.
                    rangeAdjustment.setStart(retainNode, true);
                    rangeAdjustment.setEnd(node, true);
                    rangeAdjustment.check(getBoundaryContainerList());
                    
                    // Heal internal gaps
                    for (int cx = 0; cx < retainCount; cx++) {
                        retainNode = (Node) retainNodes.get(cx);
                        // Retained nodes that do not descend from the deleted node are not moved.
                        if (DOMToolkit.hasAncestorNode(retainNode, node)) {
                            rangeAdjustment.setStart(node, false);
                            rangeAdjustment.setEnd(retainNode, false);
                            rangeAdjustment.check(getBoundaryContainerList());
                            
                            // Cut retain node from deletion span
                            nodeCutting.setNode(retainNode);
                            // NodeCutting moves the retained node's children into its parent and
                            // leaves the retained node detached and childless, so ChildInsertion
                            // places that emptied node.
                            nodeCutting.performEditOperation();
                            
                            // Insert cut retain node before deletion span
                            childInsertion.setPosition(node, false);
                            childInsertion.setNode(retainNode);
                            // Direction 2 makes ChildInsertion's Adjustment treat every point as
                            // backwards-leaning, so a point exactly at the insertion offset stays
                            // before the reinserted node.
                            childInsertion.setAdjustmentDirection(2);
                            childInsertion.performEditOperation();
                        }
                    }
                }
                
                ensureChildDeletion();
                childDeletion.setBoundaryContainerList(getBoundaryContainerList());
                childDeletion.setNode(node);
                childDeletion.setNewParent(newParent);
                childDeletion.setInsertAtStart(insertAtStart);
                childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
                // This runs whether or not the retain loop did anything, and performed reflects
                // only this final step.
                childDeletion.performEditOperation();
                performed = childDeletion.hasBeenPerformed();
            }
        }
        finally {
            finishEditing();
        }
    }
    
    
    public boolean canBePerformed() {
        // Always true; the actual tests happen inside ChildDeletion and the other sub-operations,
        // and hasBeenPerformed reports the outcome.
        return true;
    }
    
    
    private void resetPerformed() {
        performed = false;
    }
    
    private void finishEditing() {
        // Do nothing
    }
    
    
    private void ensureRangeAdjustment() {
        if (rangeAdjustment == null)
            rangeAdjustment = new RangeAdjustment();
    }
    
    private void ensureChildDeletion() {
        if (childDeletion == null)
            childDeletion = new ChildDeletion(getEditorKit());
    }
    
    private void ensureNodeCutting() {
        if (nodeCutting == null)
            nodeCutting = new NodeCutting(getEditorKit());
    }
    
    private void ensureChildInsertion() {
        if (childInsertion == null)
            childInsertion = new ChildInsertion(getEditorKit());
    }
}
