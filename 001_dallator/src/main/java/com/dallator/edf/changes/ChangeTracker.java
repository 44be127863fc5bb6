/*
 * Tracks editing changes in a JXMLComponent's DOM. It moves the caret's selection to the next or
 * previous "change" marker element. It records deletions under a "changes" element kept as the
 * last child of the document element, and looks those records up again by id. Navigation walks the
 * DOM from the caret outward, then wraps around from the document root. An optional SearchListener
 * is asked before a wrapped result is accepted, and is told when nothing is found. Deletion
 * records are numbered from a per-tracker counter and returned as ChangeHandle objects bound to
 * the component's editor kit.
 */
package com.dallator.edf.changes;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.PageBox;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomWalker;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.ObjectUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ChangeTracker extends BeanObject {

    // Properties
    /**
     * Property <code>searchListener</code>.
     */
    public static final String searchListenerProperty = "searchListener";
    public static final SearchListener DEFAULT_SEARCH_LISTENER = null;

    /**
     * Property <code>enabled</code>.
     */
    public static final String enabledProperty = "enabled";
    public static final boolean DEFAULT_ENABLED = false;

    private JXMLComponent component = null;
    private SearchListener searchListener = DEFAULT_SEARCH_LISTENER;
    private boolean enabled = DEFAULT_ENABLED;
    private ArrayList changeList = new ArrayList();
    private PageBox insertionFormat = new PageBox("class", "inserted");
    /**
     * Next id for a deletion record. It is post-incremented, so the first record gets "1", the
     * next "2", and so on for the life of this tracker.
     */
    private int nextChangeId = 1;

    public ChangeTracker(JXMLComponent component) {
        this.component = component;
    }

    // Property searchListener
    /**
     * Sets the searchListener of this change tracker and fires a property change if it differs.
     *
     * @param searchListener the new searchListener of this change tracker.
     */
    public void setSearchListener(SearchListener searchListener) {
        // Equality goes through ObjectUtils.areEqual, so setting the same listener again fires
        // nothing.
        if (!ObjectUtils.areEqual(searchListener, this.searchListener)) {
            SearchListener oldSearchListener = this.searchListener;
            this.searchListener = searchListener;
            firePropertyChange(searchListenerProperty, oldSearchListener, searchListener);
        }
    }

    /**
     * Returns the searchListener of this change tracker.
     *
     * @return the searchListener of this change tracker.
     * @see #searchListenerProperty
     */
    public SearchListener getSearchListener() {
        return this.searchListener;
    }

    // Property enabled
    /**
     * Sets the enabled property of this change tracker and fires a property change if it differs.
     *
     * @param enabled the new enabled value of this change tracker.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            // The value has just flipped, so the old value is its negation: switching from false
            // to true fires (false, true).
            firePropertyChange(enabledProperty, !this.enabled, this.enabled);
        }
    }

    /**
     * Returns the enabled property of this change tracker.
     *
     * @return the enabled property of this change tracker.
     * @see #enabledProperty
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void acceptChange() {
    }

    public void acceptAllChanges() {
    }

    public void rejectChange() {
    }

    public void rejectAllChanges() {
    }

    /**
     * Selects the nearest change marker after the caret, wrapping to the document start. Nothing
     * happens when none is found or the listener refuses.
     */
    public void nextChange() {
        Node node = findNextChangeNode();
        if (node != null) selectChangeNode(node);
    }

    private Node findNextChangeNode() {
        if (component != null) {
            Caret caret = component.getCaret();
            // Without a dot there is no position to search from, so null is returned without
            // telling the listener.
            if (caret.hasDot()) {
                DomPosition pos = caret.getMaxBoundaryPoint() != null ? new DomPosition(caret.getMaxBoundaryPoint()) : null;
                if (pos != null) {
                    Node root = component.getXMLEditorKit().getDocumentRoot();
                    // The forward search starts at the node following the caret's maximum boundary
                    // point. It runs until the walk reaches the root or runs out of nodes.
                    Node left = DomPosition.getNodeAfter(pos.getNode(), pos.getOffset());
                    Node right = root;
                    // Find nearest change forward, i.e. start searching left and look through to right
                    Node change = findNextDeletedNode(left, right);
                    // A hit found before wrapping is returned at once, and the listener is not
                    // asked.
                    if (change != null) return change;
                    // Find nearest change forward, i.e. start searching from root to left
                    right = left;
                    left = root;
                    change = findNextDeletedNode(left, right);
                    if (change != null) {
                        try {
                            // A wrapped hit needs the listener's consent, and a refusal yields
                            // null. Any Throwable from the listener is printed and also yields
                            // null.
                            if ((searchListener != null) &&
                                (!searchListener.acceptNextChange(new ChangeEvent2(this)))) return null;
                            return change;
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return null;
                        }
                    }
                    // Reached only when both passes found nothing. A failure inside the listener
                    // is printed and ignored.
                    if (searchListener != null) try {
                        searchListener.onNoChangeFound(new ChangeEvent2(this));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first "change" node met while walking forward from left, with left included and
     * right excluded. Gives null when left is null or the walk ends first; a null right walks on to
     * the end of the document.
     */
    private Node findNextDeletedNode(Node left, Node right) {
        if (left != null) {
            DomWalker walker = new DomWalker(left);
            while ((walker.current != null) && (walker.current != right)) {
                if (isDeletedNode(walker.current)) return walker.current;
                walker.moveNext(DomWalker.DESCEND);
            }
        }
        return null;
    }

    public void previousChange() {
        Node node = findPreviousChangeNode();
        if (node != null) selectChangeNode(node);
    }

    /**
     * Mirrors findNextChangeNode, starting from the node before the caret's minimum boundary point
     * and asking acceptPreviousChange before returning a wrapped hit.
     */
    private Node findPreviousChangeNode() {
        if (component != null) {
            Caret caret = component.getCaret();
            if (caret.hasDot()) {
                DomPosition pos = caret.getMinBoundaryPoint() != null ? new DomPosition(caret.getMinBoundaryPoint()) : null;
                if (pos != null) {
                    Node root = component.getXMLEditorKit().getDocumentRoot();
                    Node left = DomPosition.getNodeBefore(pos.getNode(), pos.getOffset());
                    Node right = root;
                    // Find nearest change backward, i.e. start searching left and look through to right
                    Node change = findPreviousDeletedNode(left, right);
                    if (change != null) return change;
                    // Find nearest change backward, i.e. start searching from the document end to left
                    right = left;
                    left = root;
                    while ((left != null) && (left.getLastChild() != null)) left = left.getLastChild();
                    change = findPreviousDeletedNode(left, right);
                    if (change != null) {
                        try {
                            if ((searchListener != null) &&
                                (!searchListener.acceptPreviousChange(new ChangeEvent2(this)))) return null;
                            return change;
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return null;
                        }
                    }
                    if (searchListener != null) try {
                        searchListener.onNoChangeFound(new ChangeEvent2(this));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Includes left and excludes right and walks backwards from left; a null left gives null, a
     * null right walks on to the start of the document.
     */
    private Node findPreviousDeletedNode(Node left, Node right) {
        if (left != null) {
            DomWalker walker = new DomWalker(left);
            while ((walker.current != null) && (walker.current != right)) {
                if (isDeletedNode(walker.current)) return walker.current;
                walker.movePrevious(DomWalker.DESCEND);
            }
        }
        return null;
    }

    public JXMLComponent getComponent() {
        return this.component;
    }

    /**
     * Builds a new PageBox with class "inserted" on each call instead of sharing one instance.
     */
    public Format getInsertionFormat() {
        return new PageBox("class", "inserted");
    }

    public Format getEmptyInsertionFormat() {
        return new PageBox("class", "");
    }

    /**
     * Creates a "change" marker element through the editor kit with id "deleted". isDeletedNode
     * recognises it by name, and that is what navigation searches for. Null input gives null.
     */
    public Node getDeletedNode(Node child) {
        if (child != null) {
            Element element = this.getComponent().getXMLEditorKit().createElement(child, "change");
            DomUtils.setAttribute2(element, "id", "deleted", true);
            return element;
        }
        return null;
    }

    public boolean isDeletedNode(Node node) {
        // Matching is by node name only and ignores case, so "Change" also counts.
        if (node != null) return node.getNodeName().equalsIgnoreCase("change");
        else return false;
    }
    
    private void selectChangeNode(Node change) {
        if (component != null) {
            Caret caret = component.getCaret();
            if (caret != null) caret.selectNode(change);
        }
    }

    /**
     * Moves the node into a new "deletion" element, numbers it and appends it to the changes
     * element; DOM appendChild first detaches the node from any current parent. Returns null when
     * there is no component, document or changes element.
     */
    public ChangeHandle createNewDeletion(Node node) {
        if (component != null) {
            Node changesElement = this.getOrCreateChangesElement();
            if (changesElement != null) {
                Node deletionNode = createDocumentElement("deletion");
                if (deletionNode != null) {
                    deletionNode.appendChild(node);
                    // The counter advances after its value is read. For example, with nextChangeId
                    // 3 this record gets "3" and the next one gets "4".
                    DomUtils.setAttribute2(deletionNode, "id", "" + nextChangeId++, true);
                    changesElement.appendChild(deletionNode);
                    return new ChangeHandle(component.getXMLEditorKit(), deletionNode);
                }
            }
        }
        return null;
    }

    private Node getOrCreateChangesElement() {
        if (component != null) {
            Document document = component.getDocument();
            if (document != null) {
                Node documentElement = document.getDocumentElement();
                if (documentElement != null) {
                    Node lastChild = documentElement.getLastChild();
                    // Only the last child is checked, so a "changes" element elsewhere is not
                    // reused and a new one is appended. A document element with no children also
                    // gets a new one.
                    if ((lastChild != null) && lastChild.getNodeName().equals("changes")) return lastChild;
                    else {
                        Element element = document.createElement("changes");
                        documentElement.appendChild(element);
                        return element;
                    }
                }
            }
        }
        return null;
    }

    private Node createDocumentElement(String tagName) {
        Document document = getDocument();
        if (document != null) return document.createElement(tagName);
        else return null;
    }

    public ChangeHandle getChangeByNode(Node node) {
        // The node name check ignores case, but ids are compared exactly. Children of the changes
        // element without an id compare as "" and never match a non-empty id.
        if (node != null) if (node.getNodeName().equalsIgnoreCase("change")) {
            String id = DomUtils.getAttributeValue(node, "id", null, true);
            if (id != null) {
                // This lookup can append a new changes element as a side effect when the last
                // child is something else.
                Node changes = this.getOrCreateChangesElement();
                if (changes != null) {
                    for (Node change = changes.getFirstChild(); change != null; change = change.getNextSibling()) {
                        if (DomUtils.getAttributeValue(change, "id", "", true).equals(id))
                            return new ChangeHandle(this.getComponent().getXMLEditorKit(), change);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes the given change from the document.
     *
     * @param change the change to be deleted from the document.
     */
    public void deleteChange(ChangeHandle change) {
        // Removes the handle's node, for example a deletion record together with the node it
        // wraps. A null handle is ignored.
        if (change != null) DomUtils.removeNode(change.getNode());
    }

    private Document getDocument() {
        if (component != null) return component.getDocument();
        else return null;
    }

}
