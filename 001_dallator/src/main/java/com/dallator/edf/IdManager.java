/*
 * Keeps a map from element id strings to DOM nodes, built from the boxes the current component's
 * view lays out, and creates fresh ids that do not collide with that map. The constructor
 * registers two kit listeners. On a component change, the single BoxIdListener moves from the old
 * component's box list manager to the new one. On a document change, the CSS configuration is
 * refreshed from the styled document. Boxes are counted per node, so a node's id stays mapped
 * while at least one of its boxes exists, and getIdForNode finds nothing until a configuration is
 * set.
 */
package com.dallator.edf;

import com.dallator.css.CSSConfiguration;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSelector;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.boxlist.BoxListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ranges.Range;

public class IdManager extends BaseToolkit {
    /**
     * nodeEntries maps each node to an IdEntry holding its id and live box count, and idToNode is
     * the reverse lookup by id; only BoxIdListener writes to either map.
     */
    final HashMap nodeEntries = new HashMap();
    final HashMap idToNode = new HashMap();
    /**
     * Created lazily when the first non-null component arrives, reused across component switches,
     * and dropped when the component becomes null.
     */
    BoxIdListener boxListener;
    /**
     * Null until a document with a style engine is set; while null, getIdForNode always returns
     * null, so no box is accepted and no id is tracked.
     */
    private CSSConfiguration configuration;
    /**
     * Only ever grows, so numbers skipped because their id was taken are never tried again.
     */
    private int nextIdNumber = 1;
    /**
     * Reused across calls of nextIdValue and cleared each time instead of allocating a new buffer
     * per id.
     */
    private StringBuffer idBuffer;
    /**
     * While null, createIdFormat and createEmptyIdFormat both return null.
     */
    private FormatSelector idFormatDescriptor;

    public IdManager(XMLEditorKit kit) {
        super(kit);
        // With a null kit no listeners are registered, so the configuration and the id maps are
        // never filled.
        if (kit != null) {
            kit.addPropertyChangeListener("component", new ComponentListener());
            kit.addPropertyChangeListener("document", new DocumentListener2());
        }
    }

    /**
     * Sets the format descriptor for IDs.
     */
    public void setIdFormatDescriptor(FormatSelector formatDescriptor) {
        idFormatDescriptor = formatDescriptor;
    }

    /**
     * Returns the format descriptor for IDs.
     */
    public FormatSelector getIdFormatDescriptor() {
        return idFormatDescriptor;
    }

    /**
     * Creates a new ID attribute Format for the given content.
     *
     * @param content the content value to create the new Format for
     */
    public Format createIdFormat(String content) {
        if (idFormatDescriptor != null) {
            return idFormatDescriptor.createFormat(content);
        }
        return null;
    }

    /**
     * Creates a new empty ID attribute format.
     */
    public Format createEmptyIdFormat() {
        if (idFormatDescriptor != null) {
            return idFormatDescriptor.createEmptyFormat();
        }
        return null;
    }

    void setConfiguration(CSSConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Finds node for given id or <code>null</code> if the node is not found.
     */
    public org.w3c.dom.Node getNodeForId(String id) {
        // Only ids of elements that currently have at least one box reported to BoxIdListener are
        // found; an element that is not laid out returns null here.
        return (org.w3c.dom.Node) idToNode.get(id);
    }

    /**
     * Finds the range for a given id. If the node is referenced by an ID but does not reference a range the
     * full node will be used for the returned range.
     * @return Range or null
     */
    public Range getElementForId(String id) {
        org.w3c.dom.Node node = getNodeForId(id);
        if (node != null) {
            XMLEditorKit kit = getEditorKit();
            // A block node gets a BlockRange at offset 0, except when that range has no block node
            // and is an empty block, where a fragment selecting the node itself is returned
            // instead.
            if (kit.isBlock(node)) {
                BlockRange range = new BlockRange(node, 0, kit);
                if (range.getBlockNode() == null && range.isEmptyBlock()) {
                    // must use the node itself
                    return new DomFragment(node);
                }
                return range;
            }
            else if (kit.isInline(node)) {
                // An inline node is addressed through its parent, with the range starting at the
                // node's index among the parent's children.
                return new BlockRange(node.getParentNode(), DomUtils.indexInParent(node), kit);
            }
            else {
                // A node that is neither block nor inline becomes a fragment that selects the node
                // itself.
                return new DomFragment(node);
            }
        }
        return null;
    }

    /**
     * Returns the id for the ID attribute on the given node or <code>null</code> if the node does not have
     * an id set.
     */
    public String getIdForNode(org.w3c.dom.Node node) {
        // Returns the value of the first attribute the configuration marks as an id and that is
        // non-empty; an id attribute with an empty value is skipped and the scan continues with
        // the next attribute.
        if (node != null && node.hasAttributes() && configuration != null) {
            NamedNodeMap attrs = node.getAttributes();
            final int attrCount = attrs.getLength();
            for (int i = 0; i < attrCount; i++) {
                Attr attr = (Attr) attrs.item(i);
                if (configuration.isIdAttribute(attr)) {
                    String id = attr.getValue();
                    if (id != null && id.length() > 0) {
                        return id;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the id of the given range or <code>null</code> if the range does not have an id.
     */
    public String getIdForElement(Range range) {
        if (range instanceof BlockRange) {
            BlockRange br = (BlockRange) range;
            // A virtual block range carries no id of its own, so null is returned without looking
            // at any node.
            if (br.isVirtual()) {
                return null;
            }
            else {
                return getIdForNode(br.getBlockNode());
            }
        }
        // Non-block ranges are resolved to the node DomRanges derives from the range.
        return getIdForNode(DomRanges.getNode(range));
    }

    /**
     * Creates and returns a new and unique id.
     */
    public String createId() {
        // Only ids in idToNode count as taken; e.g. with "id1" and "id2" mapped and the counter at
        // 1, this returns "id3" and leaves the counter at 4.
        String id = nextIdValue();
        while (idToNode.containsKey(id)) {
            id = nextIdValue();
        }
        return id;
    }

    /**
     * Returns the id for the given range. If the id already exists in the document, then it is returned.
     * Otherwise a new and unique id is created.
     */
    public String createIdForElement(Range range) {
        if (range != null) {
            // An existing id is reused as is; a newly created one is only returned here and is not
            // written to the element.
            String id = getIdForElement(range);
            if (id != null) {
                return id;
            }
            else {
                return createId();
            }
        }
        return null;
    }

    /**
     * Checks the validity of the id (pattern). Latest warning: this method doesn't follow the W3C XML
     * specs!
     */
    public boolean isIdValid(String id) {
        // Null and empty strings are invalid; e.g. "a1:b-c" passes, "1a" fails on the leading
        // digit and "a b" fails on the space.
        if (id != null) {
            final int length = id.length();
            if (length > 0) {
                char ch = id.charAt(0);
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
                    // first char of id must be [a-z A-Z]
                    return false;
                }
                for (int i = 1; i < length; i++) {
                    ch = id.charAt(i);
                    if (!((ch >= 'a' && ch <= 'z') ||
                          (ch >= 'A' && ch <= 'Z') ||
                          (ch >= '0' && ch <= '9') ||
                          ch == ':' ||
                          ch == '.' ||
                          ch == '-' ||
                          ch == '_')) {
                        // chars must be [a-z A-Z 0-9:.-_]
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the id is available, meaning it doesn't exists in the document.
     */
    public boolean isIdAvailable(String id) {
        // Null is never available; otherwise only ids tracked in idToNode count as used.
        return id != null && !idToNode.containsKey(id);
    }

    /**
     * Checks whether the id is valid (as defined by {@link #isIdValid(String)
     * isIdValid()}&nbsp;<code>&amp;&amp;</code>&nbsp;{@link
     * #isIdAvailable(String) isIdAvailable()}.
     */
    public boolean isIdValidAndAvailable(String id) {
        return isIdValid(id) && isIdAvailable(id);
    }

    /**
     * Creates a new id and returns the corresponding string.
     */
    private String nextIdValue() {
        // The buffer is created on the first call and emptied on later calls before the new value
        // is built.
        if (idBuffer == null) {
            idBuffer = new StringBuffer();
        } else {
            idBuffer.delete(0, idBuffer.length());
        }
        idBuffer.append("id");
        // Post-increment, so the first call yields "id1", the next "id2", and so on.
        idBuffer.append(nextIdNumber++);
        return idBuffer.toString();
    }

    /**
     * Moves the one shared box listener from the old component's view to the new one whenever the
     * kit's component property changes.
     */
    final class ComponentListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            JXMLComponent oldComp = (JXMLComponent) e.getOldValue();
            JXMLComponent newComp = (JXMLComponent) e.getNewValue();
            if (oldComp != null) {
                // Removing from the old view first stops it from changing the maps once the new
                // component is in use.
                oldComp.getViewRoot().getBoxListManager().removeBoxListener(boxListener);
            }
            if (newComp != null) {
                if (boxListener == null) {
                    boxListener = new BoxIdListener();
                }
                newComp.getViewRoot().getBoxListManager().addBoxListener(boxListener);
            }
            else {
                // With no new component the listener is dropped, so the next component gets a
                // fresh BoxIdListener; the maps keep their current entries.
                boxListener = null;
            }
        }
    }

    final class DocumentListener2 implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // Runs on every document change and takes the configuration from the current styled
            // document, or null when there is none.
            StyleEngine styles = getEditorKit().getStyledDocument();
            if (styles != null) {
                setConfiguration(styles.getConfiguration());
            }
            else {
                setConfiguration(null);
            }
        }
    }

    final class BoxIdListener implements BoxListener {
        /**
         * A box is of interest only if its node carries a non-empty id attribute under the current
         * configuration.
         */
        public boolean accepts(BoxView box) {
            return getIdForNode(box.getNode()) != null;
        }

        public void boxAdded(BoxView box) {
            org.w3c.dom.Node node = box.getNode();
            IdEntry entry = (IdEntry) nodeEntries.get(node);
            // The id is read once, on a node's first box; later boxes of the same node only raise
            // the count, so an id changed meanwhile is not picked up here.
            if (entry == null) {
                entry = new IdEntry();
                entry.elementId = getIdForNode(node);
                nodeEntries.put(node, entry);
                idToNode.put(entry.elementId, node);
            }
            entry.refCount++;
        }

        public void boxRemoved(BoxView box) {
            org.w3c.dom.Node node = box.getNode();
            IdEntry entry = (IdEntry) nodeEntries.get(node);
            // E.g. after two boxes of one node were added, the first removal leaves the count at 1
            // and the id mapped; the second removal drops both map entries.
            entry.refCount--;
            if (entry.refCount == 0) {
                nodeEntries.remove(node);
                idToNode.remove(entry.elementId);
            }
        }

        public void reset() {}
    }

    /**
     * Per-node record: the id read when the node's first box was added and the number of its boxes
     * currently reported.
     */
    static final class IdEntry {
        public int refCount;
        public String elementId;
    }
}
