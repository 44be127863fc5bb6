/*
 * Records every change of its document as undoable edits, while it is enabled. It listens on the
 * document for node insertions and removals, character data changes, attribute changes and
 * in-place element renames, and turns each into an atomic edit that knows how to reverse and
 * repeat the change on the same node objects. Atomic edits are grouped into transactions: the
 * first change after a boundary opens a transaction, which is handed at once to the registered
 * UndoableEditListeners (an undo manager), and which collects the following changes until
 * endUndoableEdit or markBoundary closes it. DocumentEditListeners and UndoableEditGroupListeners
 * are told when a transaction (undo group) opens and before it closes, so they can add edits of their own to it. Every recorded change,
 * undo and redo moves the current DocumentState, which DocumentStateListeners are told about.
 * Changes made while undoing or redoing are not recorded.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.util.ArrayList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Undo/redo handling facility of a document.
 */
public class UndoableEditManager {

    /** The mutation event types that are recorded. */
    private static final String[] RECORDED_TYPES = {
        "DOMNodeInserted", "DOMNodeRemoved", "DOMCharacterDataModified", "DOMAttrModified",
        "DOMElementNameChanged"
    };

    private final Document document;

    private final EventListener recorder = new MutationRecorder();

    private final ListenerList undoableEditListeners = new ListenerList();

    private final ListenerList editListeners = new ListenerList();

    private final ListenerList stateListeners = new ListenerList();

    private final ListenerList groupListeners = new ListenerList();

    private boolean enabled = false;

    /** True while edits are undone or redone, so that their changes are not recorded. */
    private boolean replaying = false;

    /** The open transaction, or null at a boundary. */
    private Transaction transaction = null;

    /** The transaction closed last. */
    private Transaction lastTransaction = null;

    private DocumentState currentState;

    private long stateSerial = 0;

    /** Names given for the open transaction, or for the next one while none is open. */
    private String presentationName = null;
    private String undoPresentationName = null;
    private String redoPresentationName = null;

    /** Owner given for the next transaction while none is open. */
    private Object pendingAutoModeId = null;

    public UndoableEditManager(UndoableDocument document) {
        this.document = (Document) document;
        this.currentState = newState();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Starts or stops recording. Stopping closes the open transaction, so changes made while
     * disabled never fall into a recorded step.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            final EventTarget target = (EventTarget) this.document;
            if (enabled) {
                for (int i = 0; i < RECORDED_TYPES.length; i++) {
                    target.addEventListener(RECORDED_TYPES[i], this.recorder, true);
                }
            } else {
                closeTransaction();
                for (int i = RECORDED_TYPES.length - 1; i >= 0; i--) {
                    target.removeEventListener(RECORDED_TYPES[i], this.recorder, true);
                }
            }
            this.enabled = enabled;
        }
    }

    // ------------------------------------------------------------------ listeners

    public void addUndoableEditListener(UndoableEditListener listener) {
        this.undoableEditListeners.add(listener);
    }

    public void removeUndoableEditListener(UndoableEditListener listener) {
        this.undoableEditListeners.remove(listener);
    }

    public void addEditListener(DocumentEditListener listener) {
        this.editListeners.add(listener);
    }

    public void removeEditListener(DocumentEditListener listener) {
        this.editListeners.remove(listener);
    }

    public void addUndoableEditGroupListener(UndoableEditGroupListener listener) {
        this.groupListeners.add(listener);
    }

    public void removeUndoableEditGroupListener(UndoableEditGroupListener listener) {
        this.groupListeners.remove(listener);
    }

    public void addDocumentStateListener(DocumentStateListener listener) {
        this.stateListeners.add(listener);
    }

    public void removeDocumentStateListener(DocumentStateListener listener) {
        this.stateListeners.remove(listener);
    }

    // ------------------------------------------------------------------ transactions

    /**
     * Closes the open transaction, so the next change starts a new undo step.
     */
    public void endUndoableEdit() {
        closeTransaction();
    }

    /**
     * Marks a boundary between two undo steps; same as endUndoableEdit.
     */
    public void markBoundary() {
        closeTransaction();
    }

    /**
     * @return the open transaction, or else the transaction closed last, or null
     */
    public Object getLastEdit() {
        return (this.transaction != null) ? this.transaction : this.lastTransaction;
    }

    /**
     * @return the open transaction (the current undo group), or null
     */
    public CompoundEdit getCurrentGroup() {
        return this.transaction;
    }

    /**
     * @return the owner of the open transaction set with setAutoModeId, or null when no
     *         transaction is open or it has no owner
     */
    public Object getAutoModeId() {
        return (this.transaction != null) ? this.transaction.autoModeId : null;
    }

    /**
     * Names the owner of the open transaction, or of the next one: an operation that finds itself
     * as the owner may add its changes to the open transaction instead of starting a new one.
     */
    public void setAutoModeId(Object autoModeId) {
        if (this.transaction != null) {
            this.transaction.autoModeId = autoModeId;
        } else {
            this.pendingAutoModeId = autoModeId;
        }
    }

    /**
     * Names the open transaction, or the next one.
     */
    public void setEditName(String name) {
        setPresentationName(name);
    }

    public void setPresentationName(String name) {
        if (this.transaction != null) {
            this.transaction.name = name;
        } else {
            this.presentationName = name;
        }
    }

    public void setUndoPresentationName(String name) {
        if (this.transaction != null) {
            this.transaction.undoName = name;
        } else {
            this.undoPresentationName = name;
        }
    }

    public void setRedoPresentationName(String name) {
        if (this.transaction != null) {
            this.transaction.redoName = name;
        } else {
            this.redoPresentationName = name;
        }
    }

    /**
     * @return the state the document is in now
     */
    public DocumentState getCurrentDocumentState() {
        return this.currentState;
    }

    private DocumentState newState() {
        return new DocumentState(this, ++this.stateSerial);
    }

    private void setCurrentState(DocumentState state) {
        final DocumentState oldState = this.currentState;
        if (oldState != state) {
            this.currentState = state;
            final DocumentStateEvent event = new DocumentStateEvent(this, oldState, state);
            final Object[] listeners = this.stateListeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                ((DocumentStateListener) listeners[i]).stateChanged(event);
            }
        }
    }

    private Transaction openTransaction() {
        if (this.transaction == null) {
            final Transaction opened = new Transaction(this.currentState);
            opened.name = this.presentationName;
            opened.undoName = this.undoPresentationName;
            opened.redoName = this.redoPresentationName;
            opened.autoModeId = this.pendingAutoModeId;
            this.pendingAutoModeId = null;
            this.presentationName = null;
            this.undoPresentationName = null;
            this.redoPresentationName = null;
            this.transaction = opened;

            final LayoutBox event = new LayoutBox(this, opened);
            final Object[] listeners = this.editListeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                ((DocumentEditListener) listeners[i]).editStarted(event);
            }
            final UndoableEditGroupEvent groupEvent = new UndoableEditGroupEvent(this);
            final Object[] groupListeners = this.groupListeners.toArray();
            for (int i = 0; i < groupListeners.length; i++) {
                ((UndoableEditGroupListener) groupListeners[i]).groupCreated(groupEvent);
            }

        }
        return this.transaction;
    }

    /**
     * Hands the transaction to the undo listeners once it holds its first change, so an undo
     * manager asked then (for its undo state) finds a step that can be undone.
     */
    private void handOver(Transaction opened) {
        final UndoableEditEvent editEvent = new UndoableEditEvent(this, opened);
        final Object[] undoListeners = this.undoableEditListeners.toArray();
        for (int i = 0; i < undoListeners.length; i++) {
            ((UndoableEditListener) undoListeners[i]).undoableEditHappened(editEvent);
        }
    }

    private void closeTransaction() {
        final Transaction closing = this.transaction;
        if (closing != null) {
            final LayoutBox event = new LayoutBox(this, closing);
            final Object[] listeners = this.editListeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                ((DocumentEditListener) listeners[i]).editEnded(event);
            }
            final UndoableEditGroupEvent groupEvent = new UndoableEditGroupEvent(this);
            final Object[] groupListeners = this.groupListeners.toArray();
            for (int i = 0; i < groupListeners.length; i++) {
                ((UndoableEditGroupListener) groupListeners[i]).groupClosed(groupEvent);
            }
            closing.endState = this.currentState;
            closing.end();
            this.transaction = null;
            this.lastTransaction = closing;
        }
    }

    /**
     * Adds a change to the open transaction, opening one if needed.
     */
    void record(DocumentChange change) {
        final Transaction open = openTransaction();
        change.stateBefore = this.currentState;
        change.stateAfter = newState();
        open.addEdit(change);
        open.changes.add(change);
        if (!open.handedOver) {
            open.handedOver = true;
            handOver(open);
        }
        setCurrentState(change.stateAfter);
    }

    /**
     * Undoes the changes of the open transaction recorded after the given state.
     */
    void undoAllFollowing(DocumentState state) {
        final Transaction open = this.transaction;
        if (open == null) {
            return;
        }
        int keep;
        if (state == open.startState) {
            keep = 0;
        } else {
            keep = -1;
            for (int i = 0; i < open.changes.size(); i++) {
                if (((DocumentChange) open.changes.get(i)).stateAfter == state) {
                    keep = i + 1;
                    break;
                }
            }
            if (keep < 0) {
                return;
            }
        }
        final boolean wasReplaying = this.replaying;
        this.replaying = true;
        try {
            for (int i = open.changes.size() - 1; i >= keep; i--) {
                final DocumentChange change = (DocumentChange) open.changes.remove(i);
                change.undo();
                open.removeChange(change);
            }
        } finally {
            this.replaying = wasReplaying;
        }
        setCurrentState(state);
    }

    /**
     * An undo step: the changes recorded between two boundaries, together with the edits that
     * listeners added to it.
     */
    public final class Transaction extends CompoundEdit {

        private static final long serialVersionUID = -8937264106224301779L;

        final DocumentState startState;

        DocumentState endState = null;

        /** The recorded document changes, in recording order. */
        final ArrayList changes = new ArrayList();

        String name;
        String undoName;
        String redoName;

        Object autoModeId;

        /** Set once the transaction has gone to the undo listeners. */
        boolean handedOver;

        Transaction(DocumentState startState) {
            this.startState = startState;
        }

        /**
         * @return the compound edit that holds this transaction's edits
         */
        public CompoundEdit getCompoundEdit() {
            return this;
        }

        void removeChange(DocumentChange change) {
            this.edits.remove(change);
        }

        /**
         * An open transaction can be undone; it is closed first.
         */
        public boolean canUndo() {
            return isInProgress() ? !this.changes.isEmpty() : super.canUndo();
        }

        public void undo() throws CannotUndoException {
            if (isInProgress()) {
                if (UndoableEditManager.this.transaction == this) {
                    closeTransaction();
                } else {
                    end();
                }
            }
            final boolean wasReplaying = UndoableEditManager.this.replaying;
            UndoableEditManager.this.replaying = true;
            try {
                super.undo();
            } finally {
                UndoableEditManager.this.replaying = wasReplaying;
            }
            setCurrentState(this.startState);
        }

        public void redo() throws CannotRedoException {
            final boolean wasReplaying = UndoableEditManager.this.replaying;
            UndoableEditManager.this.replaying = true;
            try {
                super.redo();
            } finally {
                UndoableEditManager.this.replaying = wasReplaying;
            }
            setCurrentState(this.endState);
        }

        /**
         * A step whose document changes were all taken back by undoAllFollowing only holds
         * listener edits and is undone together with the step before it.
         */
        public boolean isSignificant() {
            return !this.changes.isEmpty();
        }

        public String getPresentationName() {
            return (this.name != null) ? this.name : "";
        }

        public String getUndoPresentationName() {
            return (this.undoName != null) ? this.undoName : super.getUndoPresentationName();
        }

        public String getRedoPresentationName() {
            return (this.redoName != null) ? this.redoName : super.getRedoPresentationName();
        }
    }

    // ------------------------------------------------------------------ recorded changes

    /**
     * One recorded change of the document.
     */
    abstract static class DocumentChange extends AbstractUndoableEdit {

        private static final long serialVersionUID = 4713862519075146101L;

        DocumentState stateBefore;

        DocumentState stateAfter;

        public void undo() throws CannotUndoException {
            super.undo();
            revert();
        }

        public void redo() throws CannotRedoException {
            super.redo();
            apply();
        }

        /** Takes the change back. */
        abstract void revert();

        /** Makes the change again. */
        abstract void apply();
    }

    /**
     * A node was inserted; next is the sibling it was inserted before. The subtree is kept as it
     * was inserted: it was built outside the document, where no change is recorded, and undoing
     * later changes may have moved nodes out of it.
     */
    static final class NodeInsertion extends DocumentChange {

        private static final long serialVersionUID = -3025178810216958723L;

        private final Node parent;
        private final Node child;
        private final Node next;
        private final ContentSnapshot content;

        NodeInsertion(Node parent, Node child, Node next) {
            this.parent = parent;
            this.child = child;
            this.next = next;
            this.content = new ContentSnapshot(child);
        }

        void revert() {
            this.parent.removeChild(this.child);
        }

        void apply() {
            this.content.restore();
            this.parent.insertBefore(this.child, this.next);
        }
    }

    /**
     * A node was removed; next is the sibling it stood before. The subtree is kept as it was
     * removed, since it may be changed unrecorded while out of the document.
     */
    static final class NodeRemoval extends DocumentChange {

        private static final long serialVersionUID = 1929011365012436648L;

        private final Node parent;
        private final Node child;
        private final Node next;
        private final ContentSnapshot content;

        NodeRemoval(Node parent, Node child, Node next) {
            this.parent = parent;
            this.child = child;
            this.next = next;
            this.content = new ContentSnapshot(child);
        }

        void revert() {
            this.content.restore();
            this.parent.insertBefore(this.child, this.next);
        }

        void apply() {
            this.parent.removeChild(this.child);
        }
    }

    /**
     * The children and character data of every node of a subtree at one moment; restore puts the
     * same nodes back in that order.
     */
    static final class ContentSnapshot implements java.io.Serializable {

        private static final long serialVersionUID = 5526281935377093201L;

        private final ArrayList nodes = new ArrayList();
        private final ArrayList children = new ArrayList();
        private final ArrayList data = new ArrayList();

        ContentSnapshot(Node root) {
            add(root);
        }

        private void add(Node node) {
            final ArrayList list = new ArrayList();
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                list.add(c);
            }
            this.nodes.add(node);
            this.children.add(list);
            this.data.add(node instanceof CharacterData ? ((CharacterData) node).getData() : null);
            for (int i = 0; i < list.size(); i++) {
                add((Node) list.get(i));
            }
        }

        void restore() {
            for (int i = 0; i < this.nodes.size(); i++) {
                final Node node = (Node) this.nodes.get(i);
                final String text = (String) this.data.get(i);
                if (text != null && !text.equals(((CharacterData) node).getData())) {
                    ((CharacterData) node).setData(text);
                }
                final ArrayList list = (ArrayList) this.children.get(i);
                boolean same = true;
                Node c = node.getFirstChild();
                for (int j = 0; j < list.size() && same; j++, c = c != null ? c.getNextSibling() : null) {
                    same = c == list.get(j);
                }
                if (same && c == null) {
                    continue;
                }
                while (node.getFirstChild() != null) {
                    node.removeChild(node.getFirstChild());
                }
                for (int j = 0; j < list.size(); j++) {
                    node.appendChild((Node) list.get(j));
                }
            }
        }
    }

    /**
     * The data of a text, comment or similar node changed.
     */
    static final class DataChange extends DocumentChange {

        private static final long serialVersionUID = -2478920301953740917L;

        private final CharacterData node;
        private final String prevValue;
        private final String newValue;

        DataChange(CharacterData node, String prevValue, String newValue) {
            this.node = node;
            this.prevValue = prevValue;
            this.newValue = newValue;
        }

        void revert() {
            this.node.setData(this.prevValue);
        }

        void apply() {
            this.node.setData(this.newValue);
        }
    }

    /**
     * An attribute was added, removed or changed its value.
     */
    static final class AttributeChange extends DocumentChange {

        private static final long serialVersionUID = 6640159880215637125L;

        private final Element element;
        private final Attr attr;
        private final short attrChange;
        private final String prevValue;
        private final String newValue;

        AttributeChange(Element element, Attr attr, short attrChange, String prevValue, String newValue) {
            this.element = element;
            this.attr = attr;
            this.attrChange = attrChange;
            this.prevValue = prevValue;
            this.newValue = newValue;
        }

        void revert() {
            switch (this.attrChange) {
            case MutationEvent.ADDITION:
                this.element.removeAttributeNode(this.attr);
                break;
            case MutationEvent.REMOVAL:
                addAttribute();
                break;
            default:
                this.attr.setValue(this.prevValue);
                break;
            }
        }

        void apply() {
            switch (this.attrChange) {
            case MutationEvent.ADDITION:
                addAttribute();
                break;
            case MutationEvent.REMOVAL:
                this.element.removeAttributeNode(this.attr);
                break;
            default:
                this.attr.setValue(this.newValue);
                break;
            }
        }

        private void addAttribute() {
            if (this.attr.getLocalName() != null) {
                this.element.setAttributeNodeNS(this.attr);
            } else {
                this.element.setAttributeNode(this.attr);
            }
        }
    }

    /**
     * An element was renamed in place.
     */
    final class ElementRename extends DocumentChange {

        private static final long serialVersionUID = -5317650460227418841L;

        private final Element element;
        private final String prevNamespaceURI;
        private final String prevName;
        private final String newNamespaceURI;
        private final String newName;

        ElementRename(Element element, String prevNamespaceURI, String prevName) {
            this.element = element;
            this.prevNamespaceURI = prevNamespaceURI;
            this.prevName = prevName;
            this.newNamespaceURI = element.getNamespaceURI();
            this.newName = element.getNodeName();
        }

        void revert() {
            UndoableEditManager.this.document.renameNode(this.element, this.prevNamespaceURI, this.prevName);
        }

        void apply() {
            UndoableEditManager.this.document.renameNode(this.element, this.newNamespaceURI, this.newName);
        }
    }

    /**
     * The children and attributes of a renamed element moved to the new element that replaced it.
     */
    static final class ElementReplacement extends DocumentChange {

        private static final long serialVersionUID = 3397015524126873150L;

        private final Element oldElement;
        private final Element newElement;

        ElementReplacement(Element oldElement, Element newElement) {
            this.oldElement = oldElement;
            this.newElement = newElement;
        }

        void revert() {
            moveContent(this.newElement, this.oldElement);
        }

        void apply() {
            moveContent(this.oldElement, this.newElement);
        }

        private static void moveContent(Element from, Element to) {
            while (from.getFirstChild() != null) {
                to.appendChild(from.getFirstChild());
            }
            final NamedNodeMap attributes = from.getAttributes();
            final Attr[] moved = new Attr[attributes.getLength()];
            for (int i = 0; i < moved.length; i++) {
                moved[i] = (Attr) attributes.item(i);
            }
            for (int i = 0; i < moved.length; i++) {
                if (moved[i].getSpecified()) {
                    from.removeAttributeNode(moved[i]);
                    if (moved[i].getLocalName() != null) {
                        to.setAttributeNodeNS(moved[i]);
                    } else {
                        to.setAttributeNode(moved[i]);
                    }
                }
            }
        }
    }

    /**
     * Turns the mutation events of the document into recorded changes.
     */
    final class MutationRecorder implements EventListener {

        public void handleEvent(Event evt) {
            if (!UndoableEditManager.this.enabled || UndoableEditManager.this.replaying) {
                return;
            }
            final String type = evt.getType();
            final MutationEvent event = (MutationEvent) evt;
            final Node target = (Node) evt.getTarget();
            if ("DOMNodeInserted".equals(type)) {
                record(new NodeInsertion(event.getRelatedNode(), target, target.getNextSibling()));
            } else if ("DOMNodeRemoved".equals(type)) {
                record(new NodeRemoval(event.getRelatedNode(), target, target.getNextSibling()));
            } else if ("DOMCharacterDataModified".equals(type)) {
                record(new DataChange((CharacterData) target, event.getPrevValue(), event.getNewValue()));
            } else if ("DOMAttrModified".equals(type)) {
                record(new AttributeChange((Element) target, (Attr) event.getRelatedNode(),
                    event.getAttrChange(), event.getPrevValue(), event.getNewValue()));
            } else if ("DOMElementNameChanged".equals(type) && evt instanceof ElementNameChangedEvent) {
                final ElementNameChangedEvent nameEvent = (ElementNameChangedEvent) evt;
                if (event.getRelatedNode() == target) {
                    record(new ElementRename((Element) target, nameEvent.getPrevNamespaceURI(),
                        nameEvent.getPrevNodeName()));
                } else {
                    // The element was replaced by a new one: its removal and the insertion of the
                    // new element are recorded already, the move of its content while it was
                    // out of the document is recorded here.
                    record(new ElementReplacement((Element) event.getRelatedNode(), (Element) target));
                }
            }
        }
    }
}
