/*
 * Stands in for the mutation hooks of the modified Xerces document class that the product built
 * its DOM on. Stock Xerces 2.12 keeps these hooks package-private and passes less data to them, so
 * this class, placed in the Xerces DOM package, overrides the stock hooks and hands them on as the
 * protected hooks the program's document overrides: insertingNode with the inserted child,
 * removedNode with the removed child and its former parent, renamedElement and renamedAttrNode
 * with the old namespace and name, dispatchEventToSubtree by event type, isSubtreeEventType, and
 * the listener counts as the lcount field.
 */
package org.apache.xerces.dom;

import java.util.ArrayList;

import org.apache.xerces.dom.events.MutationEventImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PSVI document that passes the full data of each mutation to protected hooks.
 */
public class PSVIDocumentHooksImpl extends PSVIDocumentImpl {

    private static final long serialVersionUID = 7061428913652385112L;

    /**
     * Counts of the registered listeners per event type, as Xerces keeps them.
     */
    protected final transient ListenerCounts lcount = new ListenerCounts();

    /** The child last checked by isKidOK, which Xerces does just before insertingNode. */
    private transient Node pendingChild = null;

    /** Children being removed, innermost removal last. */
    private final transient ArrayList removals = new ArrayList();

    /** Namespace and name of nodes being renamed, innermost rename last. */
    private final transient ArrayList renames = new ArrayList();

    public PSVIDocumentHooksImpl() {
        super();
    }

    public PSVIDocumentHooksImpl(DocumentType doctype) {
        super(doctype);
    }

    /**
     * Remembers the child, so that the insertingNode hook that follows knows it.
     */
    protected boolean isKidOK(Node parent, Node child) {
        this.pendingChild = child;
        return super.isKidOK(parent, child);
    }

    void insertingNode(NodeImpl node, boolean replace) {
        final Node child = this.pendingChild;
        this.pendingChild = null;
        insertingNode(node, (child instanceof NodeImpl) ? (NodeImpl) child : null, replace);
    }

    /**
     * Called before node is inserted into parent.
     */
    protected void insertingNode(NodeImpl parent, NodeImpl node, boolean replace) {
        super.insertingNode(parent, replace);
    }

    void removingNode(NodeImpl node, NodeImpl oldChild, boolean replace) {
        this.removals.add(oldChild);
        try {
            super.removingNode(node, oldChild, replace);
        } catch (RuntimeException e) {
            // the removal is abandoned, so removedNode will not follow
            this.removals.remove(this.removals.size() - 1);
            throw e;
        }
    }

    void removedNode(NodeImpl node, boolean replace) {
        final Node oldChild = this.removals.isEmpty()
            ? null : (Node) this.removals.remove(this.removals.size() - 1);
        removedNode(node, oldChild, node, replace);
    }

    /**
     * Called after oldchild has been removed from node, its former parent oldParent.
     */
    protected void removedNode(NodeImpl node, Node oldchild, Node oldParent, boolean replace) {
        super.removedNode(node, replace);
    }

    /**
     * Records the current namespace and name of the node, which renamedElement and
     * renamedAttrNode then pass on as the old ones.
     */
    public Node renameNode(Node n, String namespaceURI, String name) throws DOMException {
        this.renames.add(new String[] { n.getNamespaceURI(), n.getNodeName() });
        try {
            return super.renameNode(n, namespaceURI, name);
        } finally {
            this.renames.remove(this.renames.size() - 1);
        }
    }

    private String[] currentRename(Node n) {
        return this.renames.isEmpty()
            ? new String[] { n.getNamespaceURI(), n.getNodeName() }
            : (String[]) this.renames.get(this.renames.size() - 1);
    }

    void renamedElement(Element oldEl, Element newEl) {
        final String[] old = currentRename(oldEl);
        renamedElement(old[0], old[1], oldEl, newEl);
    }

    /**
     * Called after an element has been renamed; oldElement and newElement are the same node when
     * the element was renamed in place.
     */
    protected void renamedElement(String oldNamespaceURI, String oldLocalName, Element oldElement, Element newElement) {
        super.renamedElement(oldElement, newElement);
    }

    void renamedAttrNode(Attr oldAt, Attr newAt) {
        final String[] old = currentRename(oldAt);
        renamedAttrNode(old[0], old[1], oldAt, newAt);
    }

    /**
     * Called after an attribute has been renamed.
     */
    protected void renamedAttrNode(String oldNamespaceURI, String oldLocalName, Attr oldAttr, Attr newAttr) {
        super.renamedAttrNode(oldAttr, newAttr);
    }

    /**
     * Sends a mutation event of the given type, with node as related node, to n. A subtree event
     * type reaches n, its attributes and all its descendants; other types reach n only. Nothing is
     * created while no listener for the type is registered.
     */
    protected void dispatchEventToSubtree(NodeImpl node, NodeImpl n, String type) {
        if (n == null || this.lcount.lookup(type).total <= 0) {
            return;
        }
        final MutationEventImpl me = new MutationEventImpl();
        me.initMutationEvent(type, false, false, node, null, null, null, (short) 0);
        if (isSubtreeEventType(type)) {
            dispatchEventToSubtree(n, me);
        } else {
            dispatchEvent(n, me);
        }
    }

    /**
     * Tells whether events of this type go to every node of a subtree.
     */
    protected boolean isSubtreeEventType(String type) {
        return MutationEventImpl.DOM_NODE_REMOVED_FROM_DOCUMENT.equals(type)
            || MutationEventImpl.DOM_NODE_INSERTED_INTO_DOCUMENT.equals(type);
    }

    /**
     * The registered listener counts of one event type.
     */
    public static final class Count {
        public final int captures;
        public final int bubbles;
        public final int defaults;
        public final int total;

        Count(LCount count) {
            this.captures = count.captures;
            this.bubbles = count.bubbles;
            this.defaults = count.defaults;
            this.total = count.total;
        }
    }

    /**
     * Looks up the listener counts that Xerces keeps per event type.
     */
    public static final class ListenerCounts {
        public Count lookup(String type) {
            return new Count(LCount.lookup(type));
        }
    }
}
