/*
 * Inserts a node, or the children of a document fragment, into a container at the child offset
 * given by the inherited position. Before inserting, performEditOperation rewrites namespace
 * prefixes in the incoming elements against the insertion context. It then runs the inner
 * Adjustment over the inherited update list plus the position itself, so boundary points shift
 * past the new content. Afterwards it records nodeRange around what was inserted, and getNodeRange
 * hands this out as a new BoundaryContainer. The finally block clears node, container and the
 * pending list, while nodeRange and performed stay until the next run.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChildInsertion extends AbstractInsertion {
    /**
     * True when the inserted node is a DocumentFragment, whose children rather than the fragment
     * itself end up in the container.
     */
    boolean isFragment;
    
    Node node;
    
    Node container;
    
    /**
     * Value from DOMToolkit.getInsertionCount; the Adjustment shifts later points in the container
     * by this amount.
     */
    int insertionCount;
    
    /**
     * Insertion offset, read before the Adjustment runs because the check may move the position
     * object itself.
     */
    int offset;
    
    /**
     * Holds the inherited update list as one entry and the position as a second entry; it is
     * rebuilt on each run and emptied afterwards.
     */
    ArrayList pendingUpdates;
    
    private BoundaryContainer nodeRange;
    
    private boolean performed;
    
    private Adjustment adjustment;
    
    
    public ChildInsertion() {
        this(null);
    }
    
    public ChildInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Child Insertion");
    }
    
    public boolean hasBeenPerformed() {
        return performed;
    }
    
    @Override
    public com.dallator.util.dom.BoundaryContainer getNodeRange() {
        // Builds a new BoundaryContainer from the stored range instead of returning the stored
        // instance; null when the last run did not succeed.
        return nodeRange != null
                ? new BoundaryContainer(nodeRange)
                : null;
    }
    
    
    @Override
    public void performEditOperation() {
        resetState();
        
        try {
            XMLEditorKit ek = getEditorKit();
            
            BoundaryPoint position = getPosition();
            node = getNode();
            // Only the target container is tested for restrictions; the inserted node is not.
            if (position != null && node != null && (getIgnoreReadOnly() || !ek.isRestrictedNode(position.getContainer(), true, RestrictionSet.NOT_EDITABLE))) {
                container = position.getContainer();
                
                if (container != null) {
                    offset = position.getOffset();
                    
                    // Offsets from 0 up to and including the child count are valid, where the
                    // count means append; out-of-range positions leave performed false.
                    if (offset >= 0 && offset <= container.getChildNodes().getLength()) {
                        prepareUpdates();
                        // Because the position is in the list, it is adjusted too: a
                        // forwards-leaning position ends up after the inserted nodes.
                        pendingUpdates.add(position);
                        
                        isFragment = (node instanceof DocumentFragment);
                        insertionCount = DOMToolkit.getInsertionCount(node);
                        
                        // A zero count still runs the Adjustment, sets a collapsed range at the
                        // position and counts as performed.
                        if (insertionCount > 0) {
                            // Fix namespaces
                            fixNodeTree(node);
                            
                            ensureAdjustment();
                            // Adjust prior to actual insertion
                            adjustment.check(pendingUpdates);
                            
                            // First and last are read before insertBefore, because inserting a
                            // fragment moves its children out and leaves it empty.
                            Node firstChild = isFragment
                                    ? node.getFirstChild()
                                    : node;
                            Node lastChild = isFragment
                                    ? node.getLastChild()
                                    : node;
                            
                            // item(offset) is null when offset equals the child count, and
                            // insertBefore with null appends.
                            container.insertBefore(node, container.getChildNodes().item(offset));
                            
                            ensureNodeRange();
                            nodeRange.setStartBefore(firstChild);
                            nodeRange.setEndAfter(lastChild);
                            // With the start leaning forwards and the end backwards, this class's
                            // Adjustment places content later inserted exactly at either edge
                            // outside the range.
                            nodeRange.setStartForwards(true);
                            nodeRange.setEndForwards(false);
                        }
                        else {
                            ensureAdjustment();
                            // Adjust prior to actual insertion
                            adjustment.check(pendingUpdates);
                            
                            ensureNodeRange();
                            // With a zero count the Adjustment adds nothing to the offset, so the
                            // range collapses at the original insertion point.
                            nodeRange.setAll(position, position);
                            nodeRange.setStartForwards(true);
                            nodeRange.setEndForwards(false);
                        }
                        
                        performed = true;
                    }
                }
            }
        }
        finally {
            releaseState();
        }
    }
    
    
    public boolean canBePerformed() {
        BoundaryPoint position = getPosition();
        // Unlike performEditOperation, this does not test the offset range, so true does not
        // guarantee the insertion takes place.
        if (position != null && getNode() != null && (getIgnoreReadOnly() || !getEditorKit().isRestrictedNode(position.getContainer(), true, RestrictionSet.NOT_EDITABLE)))
            return true;
        else
            return false;
    }
    
    
    private final void fixNodeTree(Node node) {
        // Only elements are processed. A fragment has each element child fixed along with its
        // subtree, and other node types are left alone.
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                fixSubtreeNamespaces(node);
                break;
                
            case Node.DOCUMENT_FRAGMENT_NODE:
                Node child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.ELEMENT_NODE)
                        fixSubtreeNamespaces(child);
                    child = child.getNextSibling();
                }
                // Fall-through
                
            default:
        }
    }
    
    /**
     * Text and other non-element children fail the type test, so the recursion only walks
     * elements.
     */
    private final void fixSubtreeNamespaces(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Fix element node's prefix wrt ancestors in itself
            fixPrefix(node, node);
            fixAttributes(node);
            
            Node child = node.getFirstChild();
            while (child != null) {
                fixSubtreeNamespaces(child);
                child = child.getNextSibling();
            }
        }
    }
    
    private final void fixPrefix(Node node, Node ancestrysRoot) {
        String prefix = node.getPrefix();
        
        // Unprefixed names, and names in the xmlns or xml namespaces, are left untouched; those
        // two namespaces are bound by the Namespaces in XML standard without any declaration.
        if (prefix != null) {
            String nsuri = node.getNamespaceURI();
            
            if (nsuri != null && !nsuri.equals("http://www.w3.org/2000/xmlns/") && !nsuri.equals("http://www.w3.org/XML/1998/namespace")) {
                // Does the element's prefix resolve in the ancestry root ?
                String rootPrefixDecl = DOMToolkit.lookupPrefixDecl(ancestrysRoot, nsuri);
                
                if (rootPrefixDecl != null)
                    // Yes, the element's prefix resolves in the ancestry
                    applyPrefix(node, prefix, rootPrefixDecl);
                else {
                    // Does the element's prefix resolve in the insertion context ?
                    String insertPrefixDecl = DOMToolkit.lookupPrefixDecl(container, nsuri);
                    
                    if (insertPrefixDecl != null)
                        // Yes, the element's prefix resolves in the insertion context
                        applyPrefix(node, prefix, insertPrefixDecl);
                    else {
                        // No, the element's prefix doesn't resolve anywhere -> Declare it on the insertion context
                        String uniquePrefix = uniquePrefix(ancestrysRoot, prefix);
                        applyPrefix(node, prefix, uniquePrefix);
                        // The new declaration is written on the element returned by
                        // DOMToolkit.getDocumentElement for the container, not on the container
                        // itself.
                        DOMToolkit.setNamespaceAttribute(DOMToolkit.getDocumentElement(container), nsuri, uniquePrefix);
                    }
                }
            }
        }
    }
    
    private final void fixAttributes(Node node) {
        if (node.hasAttributes()) {
            NamedNodeMap attrs = node.getAttributes();
            int attrCount = attrs.getLength();
            for (int pos = 0; pos < attrCount; pos++) {
                Attr attrNode = (Attr) attrs.item(pos);
                // An attribute's owner element serves as its ancestry root, since that is where
                // the attribute's prefix must resolve.
                fixPrefix(attrNode, attrNode.getOwnerElement());
            }
        }
    }
    
    private final void applyPrefix(Node node, String orgPrefix, String newPrefix) {
        // The node is left untouched when the chosen prefix equals its current one.
        if (!orgPrefix.equals(newPrefix))
            node.setPrefix(newPrefix);
    }
    
    private final String uniquePrefix(Node node, String prefix) {
        // If "p" is bound in either place, the loop tries "p1", "p2" and so on, and returns the
        // first name bound in neither; an unbound prefix is returned unchanged.
        if (DOMToolkit.lookupNamespaceURIDecl(node, prefix) != null
        ||  DOMToolkit.lookupNamespaceURIDecl(container, prefix) != null) {
            StringBuffer buf = new StringBuffer();
            for (int ix = 1; ; ix++) {
                buf.setLength(0);
                buf.append(prefix);
                buf.append(ix);
                String str = buf.toString();
                if (DOMToolkit.lookupNamespaceURIDecl(node, str) == null
                &&  DOMToolkit.lookupNamespaceURIDecl(container, str) == null)
                    return str;
            }
        }
        else
            return prefix;
    }
    
    
    private void resetState() {
        performed = false;
        nodeRange = null;
    }
    
    /**
     * The operation drops its own references to the inserted node, the container and the pending
     * points, but keeps nodeRange for getNodeRange.
     */
    private void releaseState() {
        container = null;
        node = null;
        
        if (pendingUpdates != null)
            pendingUpdates.clear();
    }
    
    /**
     * The update list is added as a single element, not spread into pendingUpdates.
     */
    private void prepareUpdates() {
        if (pendingUpdates == null)
            pendingUpdates = new ArrayList();
        else
            pendingUpdates.clear();
        
        List updateList = getUpdateList();
        if (updateList != null)
            pendingUpdates.add(updateList);
    }
    
    
    private void ensureAdjustment() {
        if (adjustment == null)
            adjustment = new Adjustment();
    }
    
    private void ensureNodeRange() {
        if (nodeRange == null)
            nodeRange = new BoundaryContainer();
    }
    
    
    final class Adjustment extends AbstractAdjustment {
        @Override
        protected void adjust() {
            // Points inside an inserted fragment move into the container; for example, fragment
            // offset 1 with insertion offset 2 becomes container offset 3.
            Node container = getContainer();
            
            // With insertion offset 2 and three inserted nodes, a forwards point at 2 moves to 5,
            // a backwards point at 2 stays before the new nodes, and any point at 3 or more gains
            // 3.
            if (container == ChildInsertion.this.container) {
                int offset = getOffset();
                
                if (isForwards()) {
                    if (offset >= ChildInsertion.this.offset)
                        setOffset(offset + insertionCount);
                }
                else {
                    if (offset > ChildInsertion.this.offset)
                        setOffset(offset + insertionCount);
                }
            }
            else if (isFragment && container == node)
                setValues(ChildInsertion.this.container, ChildInsertion.this.offset + getOffset());
        }
        
        @Override
        protected boolean isForwards() {
            // A direction of 0 defers to the inherited lean, 1 forces forwards, and any other
            // value forces backwards, such as the 2 passed by NodeDeletion.
            int direction = ChildInsertion.this.getAdjustmentDirection();
            if (direction == 0)
                return super.isForwards();
            else
                return direction == 1;
        }
    }
}
