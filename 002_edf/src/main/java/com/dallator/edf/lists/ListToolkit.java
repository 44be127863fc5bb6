package com.dallator.edf.lists;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * @see ListConfig
 * @see BlockLevelCollector
 * @see XMLEditorKit
 */
public class ListToolkit extends BaseToolkit {

    /**
     * Depth value for {@link #getListItem(BoundaryPoint, int)} that makes the call also look up the containing list item.
     */
    public static final int DEPTH_DOCUMENT_ROOT = 0;

    /**
     * Depth value for {@link #getListItem(BoundaryPoint, int)}.
     */
    public static final int DEPTH_EDIT_ROOT = 1;

    /**
     * Reference to the XMLEditorKit.
     */
    XMLEditorKit editorKit;

    /**
     * The <code>ListConfig</code> describes the list editing capabilities of this toolkit.
     */
    private ListConfig listConfig = new DefaultListConfig();

    /**
     * The list collector retrieves list boundaries from a range.
     */
    private BlockLevelCollector listCollector;

    /**
     * The list item collector retrieves list item boundaries from a range.
     */
    private BlockLevelCollector listItemCollector;

    /**
     * Provides formatting for listable elements.
     */
    private ListableElementFormatProvider listableElementFormatProvider = new ListableElementFormatProvider(this);

    /**
     * Names of the root elements of lists.
     */
    private String[] listRootElements = StringToolkit.EMPTY_STRING_ARRAY;

    /**
     * Names of the elements that are list items.
     */
    private String[] listItemElements = StringToolkit.EMPTY_STRING_ARRAY;

    /**
     * Reflects the listable elements at the dot.
     */
    private ListableElementList listableElements = new ListableElementList();

    /**
     * The collection of the lists at the dots position.
     */
    private ListElementList listElements = new ListElementList();

    /**
     * Provides formats for lists.
     */
    private NodeFormatProvider listFormatProvider = new NodeFormatProvider();

    /**
     * The collection of the list items at the dots position.
     */
    private ListItemElementList listItems = new ListItemElementList();

    /**
     * Provides formats for list items.
     */
    private NodeFormatProvider listItemFormatProvider = new NodeFormatProvider();

    /**
     * The list of the formats applied to the listable elements at the dot.
     */
    private FormatList listFormatList = new FormatList();

    /**
     * Specific list formatting rules.
     */
    private ListFormattingRuleList listFormattingRuleList;

    /**
     * Creates a new <code>ListToolkit</code>.
     *
     * @param editorKit
     *         The reference to the owning <code>XMLEditorKit</code>.
     */
    public ListToolkit(final XMLEditorKit editorKit) {
        super(editorKit);
        this.editorKit = editorKit;
        // Collectors and element lists are set up only when an editor kit is given. Without one,
        // the collect methods have no collector to call.
        if (editorKit != null) {
            // Initialize configuration
            applyConfig(listConfig);
            // Initialize the list collector
            listCollector = new BlockLevelCollector(editorKit);
            // The list collector and the list item collector share the editor kit and differ only
            // in their element configuration.
            listCollector.setElementConfig(BlockLevelConfig.LISTS);
            // The callers read the collected elements as nodes.
            listCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
            // Initialize the list item collector
            listItemCollector = new BlockLevelCollector(editorKit);
            listItemCollector.setElementConfig(BlockLevelConfig.LIST_ITEMS);
            // The callers read the collected elements as nodes.
            listItemCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
            // Initialize context related collections
            listableElements.setEditorKit(editorKit);
            listElements.setEditorKit(editorKit);
            listItems.setEditorKit(editorKit);
            // Set the mechanism used to retrieve formats
            listFormatList.setElementList(listableElements);
            listFormatList.setFormatProvider(listableElementFormatProvider);
        }
    }

    /**
     * Sets the new <code>ListConfig</code> to be used by this <code>ListToolkit</code>.
     *
     * @param listConfig
     *         The new <code>ListConfig</code> to use.
     */
    public void setListConfig(final ListConfig listConfig) {
        // Equal configurations do nothing and fire no event.
        if (!SystemToolkit.objectEquals(listConfig, this.listConfig)) {
            // The old value is kept so the event reports both values.
            ListConfig oldListConfig = this.listConfig;
            this.listConfig = listConfig;
            try {
                // The finally block fires the change event even when applying the configuration
                // throws, so listeners always see the new config object.
                applyConfig(this.listConfig);
            } finally {
                firePropertyChange("listConfig", oldListConfig, this.listConfig);
            }
        }
    }

    /**
     * Returns the <code>ListConfig</code> used by this toolkit.
     *
     * @return The <code>ListConfig</code> used by this toolkit.
     */
    public ListConfig getListConfig() {
        return listConfig;
    }

    /**
     * Applies the given configuration to the fields of the toolkit.
     *
     * @param config
     *         The configuration to apply.
     */
    private void applyConfig(final ListConfig config) {
        // A null configuration resets both name arrays to empty, after which no node is a list and
        // no name matches a list item name.
        if (config != null) {
            // Keep the global list root elements
            listRootElements = config.getListRootElements();
            // Null arrays from the configuration are replaced so that the name loops never
            // dereference null.
            if (listRootElements == null) {
                listRootElements = StringToolkit.EMPTY_STRING_ARRAY;
            }
            // Keep the global list item elements
            listItemElements = config.getListItemElements();
            // Same null handling as for the list root names.
            if (listItemElements == null) {
                listItemElements = StringToolkit.EMPTY_STRING_ARRAY;
            }
        } else {
            // Set default values
            listRootElements = StringToolkit.EMPTY_STRING_ARRAY;
            listItemElements = StringToolkit.EMPTY_STRING_ARRAY;
        }
    }

    /**
     * Returns the list of lists at the <code>Dot</code> position.
     *
     * @return The <code>ElementList</code> of lists at the <code>Dot</code> position.
     */
    public ElementList getLists() {
        return listElements;
    }

    /**
     * Returns the <code>FormatProvider</code> to retrieve list formats from.
     *
     * @return The list <code>FormatProvider</code>.
     */
    public FormatProvider getListFormatProvider() {
        return listFormatProvider;
    }

    /**
     * Returns the format list for formats applied to the listable elements at the <code>Dot</code> position.
     *
     * @return The <code>FormatList</code> of list formats.
     */
    public final FormatList getListFormatList() {
        return listFormatList;
    }

    /**
     * Convenience method to forward the request to the internal <code>FormatList</code>.
     *
     * @param format
     *         The <code>Format</code> instance to add to the format list.
     */
    public final void addListFormat(final Format format) {
        listFormatList.addFormat(format);
    }

    /**
     * Convenience method to forward the request to the internal <code>FormatList</code>.
     *
     * @param format
     *         The <code>Format</code> instance to remove from the format list.
     */
    public final void removeListFormat(final Format format) {
        listFormatList.removeFormat(format);
    }

    /**
     * Convenience method to forward the request to the internal <code>FormatList</code>.
     *
     * @return The number of <code>Format</code> instances contained in this list format list.
     */
    public final int getListFormatCount() {
        return listFormatList.getFormatCount();
    }

    /**
     * Convenience method to forward the request to the internal <code>FormatList</code>.
     *
     * @param index
     *         The specified index.
     * @return The <code>Format</code> instance at the index position.
     */
    public final Format getListFormat(final int index) {
        return listFormatList.getFormat(index);
    }

    /**
     * Returns the list format used by the given <code>ElementList</code>. This call forwards the request to the list format list.
     *
     * @param listableElements
     *         The <code>ElementList</code> to get a list format for.
     * @param reference
     *         The reference format that is used to decide whether the list format is the same or not.
     * @return The list format used in the set <code>ElementList</code>.
     * @see FormatList
     * @see FormatDescriptor
     */
    public Format getListFormatForElementList(final ElementList listableElements, final FormatDescriptor reference) {
        return listFormatList.getFormat(listableElements, reference);
    }

    /**
     * Returns the list format used by the given <code>List</code> of elements. This call forwards the request to the list format list.
     *
     * @param listableElements
     *         The <code>List</code> to get a list format for.
     * @param reference
     *         The reference format that is used to decide whether the list format is the same or not.
     * @return The list format used in the given <code>List</code>.
     * @see FormatList
     * @see FormatDescriptor
     */
    public Format getListFormatForElementList(final List listableElements, final FormatDescriptor reference) {
        return listFormatList.getFormat(listableElements, reference);
    }

    /**
     * Returns the list format of the list the requested element belongs to.
     *
     * @param element
     *         The element to get list format from.
     * @param reference
     *         The reference format that is used to decide whether the list format is the same or not.
     * @return The list format at the set <code>Range</code> position.
     * @see FormatList
     * @see FormatDescriptor
     */
    public Format getListFormatForElement(final Range element, final FormatDescriptor reference) {
        // Null input returns null, while a missing list or a format mismatch returns the
        // reference's empty format. Callers can tell "not asked" apart from "no list format".
        if (element != null && reference != null) {
            Node listItemNode = getListItemForElement(element);
            Node listNode = getListForListItem(listItemNode);
            // The list format is reported only for the first element of a list item. Later blocks
            // in the same item fall through to the empty format, so one item does not show its
            // list format more than once.
            if (listItemNode != null && listNode != null && element.equals(getFirstElement(listItemNode)) && reference.isSameFormat(listNode)) {
                return reference.getFormat(listNode);
            }
            // Reached for elements outside any list, for non-first blocks of an item, and when the
            // list's format differs from the reference.
            return reference.getEmptyFormat();
        }
        return null;
    }

    /**
     * Keeps all list formatting rules to be applied.
     *
     * @return The <code>ListFormattingRuleList</code> of this toolkit.
     */
    public final ListFormattingRuleList getListFormattingRuleList() {
        // Created lazily on first access. The count and getter below treat an unset list as empty
        // instead of creating one.
        if (listFormattingRuleList == null) {
            listFormattingRuleList = new ListFormattingRuleList();
        }
        return listFormattingRuleList;
    }

    /**
     * Adds the given <code>ListFormattingRule</code> to the rule list.
     *
     * @param rule
     *         The <code>ListFormattingRule</code> to add.
     */
    public void addListFormattingRule(final ListFormattingRule rule) {
        getListFormattingRuleList().addRule(rule);
    }

    /**
     * Removes the given <code>ListFormattingRule</code> from the rule list.
     *
     * @param rule
     *         The <code>ListFormattingRule</code> to remove.
     */
    public void removeListFormattingRule(final ListFormattingRule rule) {
        getListFormattingRuleList().removeRule(rule);
    }

    /**
     * Returns the number of list formatting rules added to the rule list.
     *
     * @return The number of list formatting rules.
     */
    public int getListFormattingRuleCount() {
        // Reading the count does not create the rule list.
        return listFormattingRuleList != null ? listFormattingRuleList.getRuleCount() : 0;
    }

    /**
     * Returns the <code>ListFormattingRule</code> at the given index position.
     *
     * @param index
     *         The index of the <code>ListFormattingRule</code> to return.
     * @return The <code>ListFormattingRule</code> at the given index position, or <code>null</code> if there are no rules.
     */
    public ListFormattingRule getListFormattingRule(final int index) {
        // Gives null instead of creating the rule list when no rule has been added.
        return (listFormattingRuleList != null ? listFormattingRuleList.getRule(index) : null);
    }

    /**
     * Creates a copy of the buffered list collector.
     *
     * @return A copy of the local list collector.
     */
    public final BlockLevelCollector createListCollector() {
        // Returns a clone, so a caller can reconfigure it without touching the shared collector.
        return (BlockLevelCollector) listCollector.clone();
    }

    /**
     * Collects all list elements of the given <code>Range</code>.
     *
     * @param range
     *         The <code>Range</code> to collect list elements from.
     * @param list
     *         The <code>Collection</code> that list boundaries are appended to.
     */
    public void collectLists(final Range range, final Collection list) {
        listCollector.collect(range, list);
    }

    /**
     * Collects list elements from an array of ranges.
     *
     * @param listItems
     *         The ranges to collect list elements from.
     * @param list
     *         The <code>Collection</code> that list boundaries are appended to.
     */
    public void collectLists(final Range[] listItems, final Collection list) {
        listCollector.collect(listItems, list);
    }

    /**
     * Collects the ancestor lists of the given node.
     *
     * @param startNode
     *         The node to start the collection from.
     * @param includeRoot
     *         A flag passed to the ancestor iteration.
     * @param collection
     *         The collection to store the list boundaries in.
     * @param clearBeforeCollect
     *         If <code>true</code> the
     *         <code>collection</code> is cleared before collecting elements.
     */
    public void collectAncestorLists(final Node startNode, final boolean includeRoot, final Collection collection, final boolean clearBeforeCollect) {
        // A null collection makes this a no-op, and the ancestors are not iterated.
        if (collection != null) {
            // Without clearing, the found list ranges are appended to whatever the collection
            // already holds.
            if (clearBeforeCollect) {
                // Clear the collection
                collection.clear();
            }
            // Iterate the ancestors
            editorKit.getBlockLevelIterator().iterateAncestors(new BoundaryContainer(startNode), includeRoot, null, false, BlockLevelConfig.LISTS,
                new ElementHandler() {
                    /**
                     * Collects the list.
                     *
                     * @param range
                     *         The list found
                     * @return Continue the iteration.
                     */
                    public boolean handleElement(final Range range) {
                        collection.add(range);
                        // Returning false keeps the iteration going, so every ancestor list is
                        // added.
                        return false;
                    }
                }, false);
        }
    }

    /**
     * Returns the <code>ElementList</code> of list items that is located at the <code>Dot</code> position.
     *
     * @return The <code>ElementList</code> of list items at the <code>Dot</code> position.
     */
    public ElementList getListItems() {
        return listItems;
    }

    /**
     * Returns the <code>FormatProvider</code> to retrieve list item formats from.
     *
     * @return The list item <code>FormatProvider</code>.
     */
    public FormatProvider getListItemFormatProvider() {
        return listItemFormatProvider;
    }

    /**
     * Returns the list item format of the list item the requested element belongs to.
     *
     * @param element
     *         The element to get list item format from.
     * @param reference
     *         The reference format that is used to decide whether the list item format is the same or not.
     * @return The list item format at the set <code>Range</code> position.
     * @see FormatList
     * @see FormatDescriptor
     */
    public Format getListItemFormatForElement(final Range element, final FormatDescriptor reference) {
        // Unlike getListFormatForElement, a null element is not checked here and is passed on to
        // getListItemForElement, which returns null for it. The result is then the empty format.
        if (reference != null) {
            Node listItemNode = getListItemForElement(element);
            if (listItemNode != null) {
                // As with list formats, only the first element of the item carries the item's
                // format.
                if (element.equals(getFirstElement(listItemNode)) && reference.isSameFormat(listItemNode)) {
                    return reference.getFormat(listItemNode);
                }
            }
            return reference.getEmptyFormat();
        }
        return null;
    }

    /**
     * Creates a copy of the buffered list item collector.
     *
     * @return A copy of the local list item collector.
     */
    public final BlockLevelCollector createListItemCollector() {
        // Returns a clone for the same reason as createListCollector.
        return (BlockLevelCollector) listItemCollector.clone();
    }

    /**
     * Collects all list item elements of the given <code>Range</code>.
     *
     * @param range
     *         The <code>Range</code> to collect list item elements from.
     * @param list
     *         The <code>Collection</code> that list item boundaries are appended to.
     */
    public void collectListItems(final Range range, final Collection list) {
        listItemCollector.collect(range, list);
    }

    /**
     * Collects list item elements from an array of ranges.
     *
     * @param listItems
     *         The ranges to collect list item elements from.
     * @param list
     *         The <code>Collection</code> that list item boundaries are appended to.
     */
    public void collectListItems(final Range[] listItems, final Collection list) {
        listItemCollector.collect(listItems, list);
    }

    /**
     * Returns the <code>ElementList</code> of listable elements that is located at the <code>Dot</code> position.
     *
     * @return The <code>ElementList</code> of listable elements at the <code>Dot</code> position.
     */
    public ElementList getListableElements() {
        return listableElements;
    }

    /**
     * Returns the <code>FormatProvider</code> to retrieve listable element formats from.
     *
     * @return The listable element <code>FormatProvider</code>.
     */
    public FormatProvider getListableElementFormatProvider() {
        return listableElementFormatProvider;
    }

    /**
     * Returns whether the given node represents a list root element.
     *
     * @param node
     *         The node to test for being a list root element.
     * @return <code>true</code> if the
     *         <code>node</code>
     * represents a list root element (that means its local name matches one of listRootElements, ignoring case), <code>false</code>
     * otherwise.
     */
    public boolean isList(final Node node) {
        return hasListName(node);
    }

    /**
     * Returns whether the node of the given <code>Range</code> represents a list root element.
     *
     * @param range
     *         The <code>Range</code> to test for being a list root element.
     * @return <code>true</code> if the <code>Range</code> node represents a list root element,
     *         <code>false</code>
     * otherwise.
     */
    public boolean isList(final Range range) {
        // A range is a list only when it wraps a single node that is a list.
        return hasListName(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Test for being an element contained in listRootElements only.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if the given node represents a list root element (defined by listRootElements), <code>false</code> otherwise.
     */
    public boolean hasListName(final Node node) {
        // Matching ignores case, so "UL" and "ul" count as the same list root name.
        String name = DOMToolkit.getLocalName(node);
        if (name != null) {
            // listRootElements is never null here because applyConfig swaps a null array for the
            // empty array. An empty configuration makes every node a non-list.
            for (int i = 0; i < listRootElements.length; i++) {
                if (name.equalsIgnoreCase(listRootElements[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the node represents an ordered list, that is its name matches to <code>ol</code>.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if
     *         <code>node</code> represents an ordered list, <code>false</code> otherwise.
     */
    public boolean isOrderedList(final Node node) {
        // isList runs first, so getLocalName is only called for nodes whose name already matched a
        // list root name and is therefore non-null.
        return isList(node) ? DOMToolkit.getLocalName(node).equalsIgnoreCase("ol") : false;
    }

    /**
     * Returns the number of list items within the given list.
     *
     * @param node
     *         The node to count the list items of.
     * @return The number of list items within this list, or <code>0</code> if <code>node</code>
     *         does not represent a list element at all.
     */
    public int getListItemCount(final Node node) {
        int count = 0;
        // Walks sibling items from the first one. A non-list gets a null start node, so the count
        // is 0.
        for (Node item = getFirstListItem(node); item != null; item = getNextListItem(item)) {
            count++;
        }
        return count;
    }

    /**
     * Test for being a node that is a list item.
     *
     * @param node
     *         The node to test for being a list item element.
     * @return <code>true</code> if the
     *         <code>node</code> represents a list item element, <code>false</code> otherwise.
     */
    public boolean isListItem(final Node node) {
        // Check display property
        return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_LIST_ITEM;
    }

    /**
     * Test for being a list item element. This call corresponds to the call
     * <tt>isListItem(RangeToolkit.getSingleNodeFragmentNode(range))</tt>.
     *
     * @param range
     *         The <code>Range</code> to test for being a list item element.
     * @return <code>true</code> if the <code>Range</code> node represents a list item element,
     *         <code>false</code>
     * otherwise.
     */
    public boolean isListItem(final Range range) {
        // Same display test as isListItem(Node), applied to the range's single node.
        return isListItem(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Test for being an element contained in listItemElements only.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if the given node represents a list item element (defined by
     *         listItemElements), <code>false</code> otherwise.
     */
    public boolean hasListItemName(final Node node) {
        String name = DOMToolkit.getLocalName(node);
        if (name != null) {
            // Same case-insensitive match as hasListName, against the list item names from the
            // configuration.
            for (int i = 0; i < listItemElements.length; i++) {
                if (name.equalsIgnoreCase(listItemElements[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first or the last list item of the given list.
     *
     * @param node
     *         The list to retrieve the list item from.
     * @param first
     *         If <code>true</code> this call retrieves the first list item, otherwise the last one.
     * @return The requested list item.
     */
    public Node getListItem(final Node node, final boolean first) {
        return first ? getFirstListItem(node) : getLastListItem(node);
    }

    /**
     * Returns the list item found from the given child index of the list. If <code>first</code> is set to
     * <code>true</code> the search starts at the child at <code>position</code> and moves forward, otherwise it starts at the child at
     * <code>position - 1</code> and moves backward.
     *
     * @param node
     *         The list to retrieve the list item from.
     * @param position
     *         The child index to start the search at.
     * @param first
     *         The search direction, <code>true</code> for forward.
     * @return The requested list item node, or <code>null</code> if none is found.
     */
    public Node getListItem(final Node node, final int position, final boolean first) {
        // Non-list nodes return null without looking at their children.
        if (isList(node)) {
            if (first) {
                // position is a gap index between children. With position 2, a forward search
                // starts at child 2 and a backward search at child 1, so both directions look away
                // from the same gap.
                for (Node item = DOMToolkit.getChild(node, position); item != null; item = item.getNextSibling()) {
                    if (isListItem(item)) {
                        return item;
                    }
                }
            } else {
                // position - 1 is the child just before the gap. position 0 therefore leaves
                // nothing behind it to search, provided DOMToolkit.getChild gives null for an
                // index outside the children.
                for (Node item = DOMToolkit.getChild(node, position - 1); item != null; item = item.getPreviousSibling()) {
                    if (isListItem(item)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first list item of this list in document order.
     *
     * @param node
     *         The node to retrieve the first list item from.
     * @return The first list item child if the node is a list, otherwise
     *         <code>null</code>.
     */
    public Node getFirstListItem(final Node node) {
        if (isList(node)) {
            // Children that are not list items, such as whitespace text, are skipped.
            for (Node item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
                if (isListItem(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last list item of this list in document order.
     *
     * @param node
     *         The node to retrieve the last list item from.
     * @return The last list item child if the node is a list, otherwise <code>null</code>.
     */
    public Node getLastListItem(final Node node) {
        if (isList(node)) {
            // Scans backward so the last list item is found even when trailing non-item nodes
            // follow it.
            for (Node item = node.getLastChild(); item != null; item = item.getPreviousSibling()) {
                if (isListItem(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the next sibling list item of this list item.
     *
     * @param node
     *         The node to retrieve the next list item from.
     * @return The next list item sibling, otherwise <code>null</code>.
     */
    public Node getNextListItem(final Node node) {
        if (isListItem(node)) {
            // Only sibling list items count. Nested items in child lists are not reached.
            for (Node item = node.getNextSibling(); item != null; item = item.getNextSibling()) {
                if (isListItem(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the previous sibling list item of this list item.
     *
     * @param node
     *         The node to retrieve the previous list item from.
     * @return The previous list item sibling, otherwise <code>null</code>.
     */
    public Node getPreviousListItem(final Node node) {
        if (isListItem(node)) {
            // Backward counterpart of getNextListItem. Non-items give null.
            for (Node item = node.getPreviousSibling(); item != null; item = item.getPreviousSibling()) {
                if (isListItem(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the parent of this list item if that parent is a list root element.
     *
     * @param node
     *         The node to retrieve the list root from.
     * @return list root element if this list item is a child of one, otherwise
     *         <code>null</code>.
     */
    public Node getListForListItem(final Node node) {
        if (isListItem(node)) {
            // The item must sit directly in a list root element. An item whose parent is not a
            // list gives null.
            Node list = node.getParentNode();
            if (isList(list)) {
                return list;
            }
        }
        return null;
    }

    /**
     * Returns whether this list item is the first list item of the list.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if this is a list item element and the first of the assigned
     *         list root element, otherwise <code>false</code> is returned.
     */
    public boolean isFirstListItemOfList(final Node node) {
        if (isListItem(node)) {
            Node list = getListForListItem(node);
            if (list != null) {
                // Compared by identity, because the first item is looked up again from the same
                // list.
                return node == getFirstListItem(list);
            }
        }
        return false;
    }

    /**
     * Returns whether this list item is the last list item of the list.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if this is a list item element and the last of the assigned
     *         list root element, otherwise <code>false</code> is returned.
     */
    public boolean isLastListItemOfList(final Node node) {
        if (isListItem(node)) {
            Node list = getListForListItem(node);
            if (list != null) {
                // Identity comparison against the last item found by a backward scan of the list's
                // children.
                return node == getLastListItem(list);
            }
        }
        return false;
    }

    /**
     * Returns whether this list item is the only list item of the owning list.
     *
     * @param node
     *         The node to test.
     * @return <code>true</code> if this list item element is both first and last of the assigned
     *         list element.
     */
    public boolean isOnlyChildListItem(final Node node) {
        // An item counts as the only one when no other list item sibling exists on either side.
        // Non-item siblings such as text are ignored. Items outside a list give false.
        return getListForListItem(node) != null && (getPreviousListItem(node) == null) && (getNextListItem(node) == null);
    }

    /**
     * Returns the first block level child of the given list item.
     *
     * @param listItem
     *         The list item element to get the first element from.
     * @return The first element of the list item. If the node is not a list item, the call returns
     *         <code>null</code>.
     */
    public BoundaryContainer getFirstElement(final Node listItem) {
        // Only list items have a first element here. Other nodes give null rather than their first
        // block-level child.
        return (isListItem(listItem) ? editorKit.getBlockLevelIterator().getFirstChild(listItem) : null);
    }

    /**
     * Returns the first element of this list item if it is a block.
     *
     * @param node
     *         The list item element to retrieve the first block from.
     * @return The first block of the list item, or <code>null</code> if the first element is no block or the node is
     *         not a list item.
     */
    public Block getFirstBlock(final Node node) {
        BoundaryContainer firstBlock = getFirstElement(node);
        // The first block-level child may be a container that is not a Block, such as a nested
        // list. In that case the result is null.
        if (firstBlock instanceof Block) {
            return (Block) firstBlock;
        }
        return null;
    }

    /**
     * Returns whether the given <code>Block</code> instance is at the first position of the given list item element.
     *
     * @param listItem
     *         The element to check the position for.
     * @param block
     *         The block to test.
     * @return <code>true</code> if the given block is the first block of the list item element.
     *         Otherwise
     *         <code>false</code>
     *         is returned.
     */
    public boolean isFirstBlock(final Node listItem, final Block block) {
        // A null block gives false even when the list item has no first block.
        return block != null ? block.equals(getFirstBlock(listItem)) : false;
    }

    /**
     * Returns the first list among the block level children of the given node.
     *
     * @param node
     *         The node to retrieve the first list element from.
     * @param firstOnly
     *         If set to <code>true</code>, only the first child is checked.
     *         If
     *         <code>false</code> the children are searched in order.
     * @return The found list, or <code>null</code>.
     */
    public Node getFirstListElement(final Node node, final boolean firstOnly) {
        // Searches block-level children, not DOM children, so text and inline nodes are never
        // candidates.
        BoundaryContainer child = editorKit.getBlockLevelIterator().getFirstChild(node);
        // With firstOnly set, a first child that is not a list ends the search at once with null.
        if (firstOnly) {
            if (child != null) {
                Node childNode = child.getSingleNodeFragmentNode();
                if (isList(childNode)) {
                    return childNode;
                }
            }
        } else {
            // Otherwise each block-level sibling is checked in order until a list is found.
            while (child != null) {
                Node childNode = child.getSingleNodeFragmentNode();
                if (isList(childNode)) {
                    return childNode;
                }
                child = editorKit.getBlockLevelIterator().getNextSibling(child);
            }
        }
        return null;
    }

    /**
     * Returns the last block level child of the given list item.
     *
     * @param listItem
     *         The list item to get the last element from.
     * @return The last element of the list item. If the node is not a list item, the return value is <code>null</code>.
     */
    public BoundaryContainer getLastElement(final Node listItem) {
        return (isListItem(listItem) ? editorKit.getBlockLevelIterator().getLastChild(listItem) : null);
    }

    /**
     * Returns the last element of this list item if it is a block.
     *
     * @param node
     *         The list item to get the last block from.
     * @return The last block of the list item, or <code>null</code> if the last element is no block or the node is
     *         not a list item.
     */
    public Block getLastBlock(final Node node) {
        BoundaryContainer lastBlock = getLastElement(node);
        // The last element may be something other than a Block, for example a trailing nested
        // list. That gives null.
        if (lastBlock instanceof Block) {
            return (Block) lastBlock;
        }
        return null;
    }

    /**
     * Returns whether the given <code>Block</code> instance is at the last position of the given list item element.
     *
     * @param listItem
     *         The list item to test.
     * @param block
     *         The block to test.
     * @return <code>true</code> if the given block is the last block of the list item element.
     *         Otherwise
     *         <code>false</code>
     *         is returned.
     */
    public boolean isLastBlock(final Node listItem, final Block block) {
        // A null block gives false.
        return block != null ? block.equals(getLastBlock(listItem)) : false;
    }

    /**
     * Returns the last list among the block level children of the given node.
     *
     * @param node
     *         The node to retrieve the last list from.
     * @param lastOnly
     *         If set to <code>true</code>, only the last child is checked.
     *         If
     *         <code>false</code> the children are searched backwards.
     * @return The found list, or <code>null</code>.
     */
    public Node getLastListElement(final Node node, final boolean lastOnly) {
        // Mirrors getFirstListElement, starting from the last block-level child.
        BoundaryContainer child = editorKit.getBlockLevelIterator().getLastChild(node);
        if (lastOnly) {
            if (child != null) {
                Node childNode = child.getSingleNodeFragmentNode();
                if (isList(childNode)) {
                    return childNode;
                }
            }
        } else {
            while (child != null) {
                Node childNode = child.getSingleNodeFragmentNode();
                if (isList(childNode)) {
                    return childNode;
                }
                child = editorKit.getBlockLevelIterator().getPreviousSibling(child);
            }
        }
        return null;
    }

    /**
     * Returns the next list among the block level siblings following the given range.
     *
     * @param range
     *         The range to retrieve list element relative to.
     * @param nextOnly
     *         If set to <code>true</code> only the directly following sibling is checked.
     *         If
     *         <code>false</code> the following siblings are searched in order.
     * @return The found list, or <code>null</code>.
     */
    public Node getNextListElement(final Range range, final boolean nextOnly) {
        // Siblings are block-level siblings of the range, so intervening inline content is
        // skipped.
        BoundaryContainer sibling = editorKit.getBlockLevelIterator().getNextSibling(range);
        if (nextOnly) {
            if (sibling != null) {
                Node siblingNode = sibling.getSingleNodeFragmentNode();
                if (isList(siblingNode)) {
                    return siblingNode;
                }
            }
        } else {
            while (sibling != null) {
                Node siblingNode = sibling.getSingleNodeFragmentNode();
                if (isList(siblingNode)) {
                    return siblingNode;
                }
                sibling = editorKit.getBlockLevelIterator().getNextSibling(sibling);
            }
        }
        return null;
    }

    /**
     * Returns the previous list among the block level siblings preceding the given range.
     *
     * @param range
     *         The range to retrieve list element relative to.
     * @param previousOnly
     *         If set to <code>true</code> only the directly preceding sibling is checked.
     *         If
     *         <code>false</code> the preceding siblings are searched backwards.
     * @return The found list, or <code>null</code>.
     */
    public Node getPreviousListElement(final Range range, final boolean previousOnly) {
        // Mirrors getNextListElement going backward.
        BoundaryContainer sibling = editorKit.getBlockLevelIterator().getPreviousSibling(range);
        if (previousOnly) {
            if (sibling != null) {
                Node siblingNode = sibling.getSingleNodeFragmentNode();
                if (isList(siblingNode)) {
                    return siblingNode;
                }
            }
        } else {
            while (sibling != null) {
                Node siblingNode = sibling.getSingleNodeFragmentNode();
                if (isList(siblingNode)) {
                    return siblingNode;
                }
                sibling = editorKit.getBlockLevelIterator().getPreviousSibling(sibling);
            }
        }
        return null;
    }

    /**
     * Returns the <em>list item</em> element the given element is a direct child of.
     *
     * @param range
     *         The range to test.
     * @return The <em>list item</em> element the element belongs to. <code>null</code> is returned if
     *         the parent of the element is not a <em>list item</em> element.
     */
    public Node getListItemForElement(final Range range) {
        if (range != null) {
            // For a Block the block parent is tried first. If it is no list item, the DOM parent
            // of the range's single node is tried as well.
            if (range instanceof Block) {
                Node parent = ((Block) range).getBlockParent();
                if (isListItem(parent)) {
                    return parent;
                }
            }
            // This fallback also covers plain ranges that are not Blocks.
            Node n = RangeToolkit.getSingleNodeFragmentNode(range);
            if (n != null) {
                Node parent = n.getParentNode();
                if (isListItem(parent)) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Returns the <em>list</em> element of the list item the given element belongs to.
     *
     * @param element
     *         The element to test.
     * @return The <em>list</em> element the element belongs to, or <code>null</code>.
     */
    public Node getListForElement(final Range element) {
        // Only the direct parent item and its direct parent list are considered, so an element
        // nested deeper inside an item gives null.
        return getListForListItem(getListItemForElement(element));
    }

    /**
     * Returns the first element of the first list item of this list (in document order).
     *
     * @param range
     *         The range to get the first element from.
     * @return The first element of the first list item or <code>null</code> if there is none.
     * @see #getFirstElement(Node)
     */
    public BoundaryContainer getFirstElementOfList(final Range range) {
        // A null range returns null before the single node lookup is made.
        return (range != null ? getFirstElementOfList(RangeToolkit.getSingleNodeFragmentNode(range)) : null);
    }

    /**
     * Returns the first element of the first list item of this list (in document order).
     *
     * @param node
     *         The node to get the first element from.
     * @return The first element of the first list item or <code>null</code> if there is none.
     * @see #getFirstElement(Node)
     */
    public BoundaryContainer getFirstElementOfList(final Node node) {
        // A non-list gives no first item, and getFirstElement turns that null into null.
        return getFirstElement(getFirstListItem(node));
    }

    /**
     * Returns the last element of the last list item of this list (in document order).
     *
     * @param range
     *         The range to get the last element from.
     * @return The last element of the last list item or <code>null</code> if there is none.
     * @see #getLastElement(Node)
     */
    public BoundaryContainer getLastElementOfList(final Range range) {
        return (range != null ? getLastElementOfList(RangeToolkit.getSingleNodeFragmentNode(range)) : null);
    }

    /**
     * Returns the last element of the last list item of this list (in document order).
     *
     * @param node
     *         The node to get the last element from.
     * @return The last element of the last list item or <code>null</code> if there is none.
     * @see #getLastElement(Node)
     */
    public BoundaryContainer getLastElementOfList(final Node node) {
        // Last element of the last item. An empty list gives null.
        return getLastElement(getLastListItem(node));
    }

    /**
     * Returns the list item that is the parent of this list.
     *
     * @param listItem
     *         The list to get the parent list item from.
     * @return The parent list item of this list. If no such element exists this call returns
     *         <code>null</code>.
     */
    public Node getParentListItemForList(final Node listItem) {
        return getParentListItemForList(listItem, false);
    }

    /**
     * Returns the list item owning this list. If
     * <code>useAncestorIterator</code> is set to <code>true</code> the call returns the nearest list item ancestor
     * of the list rather than the direct parent only.
     *
     * @param list
     *         The list to get the parent list item from.
     * @param useAncestorIterator
     *         Whether to return the nearest ancestor list item or only the direct parent list item.
     * @return The owning list item. If no such element exists this call returns <code>null</code>.
     */
    public Node getParentListItemForList(final Node list, final boolean useAncestorIterator) {
        if (isList(list)) {
            if (useAncestorIterator) {
                // The ancestor search may pass through intermediate non-item containers between
                // the list and its owning item.
                return editorKit.getBlockLevelIterator().getAncestorNode(list, BlockLevelConfig.LIST_ITEMS);
            } else {
                // Without the ancestor iterator, only a list placed directly in a list item counts
                // as owned.
                Node parent = list.getParentNode();
                if (isListItem(parent)) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Returns the parent list item of the list owning this list item.
     *
     * @param listItem
     *         The list item to get the parent list item from.
     * @return The parent list item. If no such element exists this call returns
     *         <code>null</code>.
     */
    public Node getParentListItemForListItem(final Node listItem) {
        // Chains item to list to owning item. A null at any step is passed on, because each step
        // returns null for input of the wrong kind.
        return getParentListItemForList(getListForListItem(listItem), false);
    }

    /**
     * Returns the parent list item of the list owning this list item.
     *
     * @param listItem
     *         The list item to get the parent list item from.
     * @param useAncestorIterator
     *         Whether to return the nearest ancestor list item or only the direct parent list item.
     * @return The parent list item. If no such element exists this call returns <code>null</code>.
     */
    public Node getParentListItemForListItem(final Node listItem, final boolean useAncestorIterator) {
        return getParentListItemForList(getListForListItem(listItem), useAncestorIterator);
    }

    /**
     * Returns the parent list of this list.
     *
     * @param list
     *         The list to get the parent list from.
     * @return The parent list. If no such element exists this call returns
     *         <code>null</code>.
     */
    public Node getParentListForList(final Node list) {
        // Goes list to owning item to that item's list, using direct parents only.
        return getListForListItem(getParentListItemForList(list, false));
    }

    /**
     * Returns the parent list of this list.
     *
     * @param list
     *         The list to get the parent list from.
     * @param useAncestorIterator
     *         Whether to use the nearest ancestor list item or only the direct parent list item.
     * @return The parent list. If no such element exists this call returns <code>null</code>.
     */
    public Node getParentListForList(final Node list, final boolean useAncestorIterator) {
        return getListForListItem(getParentListItemForList(list, useAncestorIterator));
    }

    /**
     * Returns the parent list of the list owning this list item.
     *
     * @param listItem
     *         The list item to get the parent list from.
     * @return The parent list. If no such element exists this call returns
     *         <code>null</code>.
     */
    public Node getParentListForListItem(final Node listItem) {
        return getListForListItem(getParentListItemForListItem(listItem));
    }

    /**
     * Returns the parent list of the list owning this list item.
     *
     * @param listItem
     *         The list item to get the parent list from.
     * @param useAncestorIterator
     *         Whether to use the nearest ancestor list item or only the direct parent list item.
     * @return The parent list. If no such element exists this call returns <code>null</code>.
     */
    public Node getParentListForListItem(final Node listItem, final boolean useAncestorIterator) {
        return getListForListItem(getParentListItemForListItem(listItem, useAncestorIterator));
    }

    /**
     * Returns the distance between the two given lists. This is equal to the number of parent lists
     * that are required to move up from <code>list1</code> to reach <code>list2</code>.
     *
     * @param list1
     *         The first list of the list pair.
     * @param list2
     *         The second list of the list pair.
     * @return The distance between the two given lists. If <code>list2</code> is not reached this call returns
     *         <code>-1</code>.
     */
    public int getListDistance(final Node list1, final Node list2) {
        return getListDistance(list1, list2, false);
    }

    /**
     * Returns the distance between the two given lists. This is equal to the number of parent lists
     * that are required to move up from <code>list1</code> to reach <code>list2</code>.
     *
     * @param list1
     *         The first list of the list pair.
     * @param list2
     *         The second list of the list pair.
     * @param useAncestorIterator
     *         Uses the ancestor iterator for moving upwards.
     * @return The distance between the two given lists. If <code>list2</code> is not reached this call returns
     *         <code>-1</code>.
     */
    public int getListDistance(final Node list1, final Node list2, final boolean useAncestorIterator) {
        // Both nodes must be lists. Otherwise the result is -1, even when the same node is passed
        // twice.
        if (isList(list1) && isList(list2)) {
            int distance = 0;
            // Moves upward one parent list per step. For example, if list1 is an ol inside an li
            // of list2, the first pass compares list1 (distance 0) and the second finds list2
            // (distance 1). Reaching the top without a match gives -1.
            for (Node list = list1; list != null; list = getParentListForList(list, useAncestorIterator)) {
                if (list == list2) {
                    return distance;
                }
                distance++;
            }
        }
        return -1;
    }

    /**
     * Returns the level of the given list, that is the number of list ancestors of it.
     *
     * @param list
     *         The list to get the level of.
     * @return The list level, or <code>-1</code> if the node is no list.
     */
    public int getListLevel(final Node list) {
        // Non-lists give -1, which keeps them apart from a top-level list at level 0.
        if (isList(list)) {
            int level = 0;
            // Counts every list ancestor up to the document root, whether or not a list item lies
            // between. For ul > li > ol, the ol has level 1 and the ul has level 0.
            for (Node parent = list.getParentNode(); parent != null; parent = parent.getParentNode()) {
                if (isList(parent)) {
                    level++;
                }
            }
            return level;
        }
        return -1;
    }

    /**
     * Returns the root list of the list.
     *
     * @param list
     *         The list to get the root list from.
     * @return The root list or <code>null</code> if the given node does not represent a list.
     * @see #getRootList(Node, boolean)
     */
    public Node getRootList(final Node list) {
        return getRootList(list, false);
    }

    /**
     * Returns the root list of this list.
     *
     * @param list
     *         The list to get the root list from.
     * @param useAncestorIterator
     *         Whether to use the nearest ancestor list item or only the direct parent list item when moving upwards.
     * @return The root list or <code>null</code> if the given node does not represent a list.
     */
    public Node getRootList(Node list, final boolean useAncestorIterator) {
        // Returns null for non-lists, so a null result tells a caller that the node itself was not
        // a list, not that it had no root.
        if (isList(list)) {
            // Each pass asks for the parent list of the list handed in, and the loop runs only
            // while that lookup returns a node. A list with no parent list is returned as its own
            // root.
            for (Node parent = getParentListForList(list, useAncestorIterator); parent != null; parent = getParentListForList(list, useAncestorIterator)) {
                list = parent;
            }
            return list;
        }
        return null;
    }

    /**
     * Returns the list item of the block at the given position.
     *
     * @param start
     *         The position to retrieve the list item from.
     * @param depth
     *         Can be set to
     *         <code>DEPTH_DOCUMENT_ROOT</code> or
     *         <code>DEPTH_EDIT_ROOT</code>.
     * @return The list item of the block at the given position.
     */
    public Node getListItem(final BoundaryPoint start, final int depth) {
        if (start != null) {
            // Get the current dot block element
            Block block = editorKit.getBlockToolkit().determineBlock(start);
            // Only the DEPTH_DOCUMENT_ROOT value reaches the containing-list-item lookup. Every
            // other depth value goes straight to the block's own list item.
            if (depth == DEPTH_DOCUMENT_ROOT) {
                return block.getContainingListItem();
            }
            return block.getListItem();
        }
        return null;
    }

    /**
     * Returns the list item at the caret's dot.
     *
     * @param depth
     *         The depth value passed to {@link #getListItem(BoundaryPoint, int)}.
     * @return The list item of the current dot position.
     */
    public Node getListItemForCaret(final int depth) {
        Caret caret = getCaret();
        return (caret != null ? getListItem(caret.getDot(), depth) : null);
    }

    /**
     * Returns whether the dot is located within the first element of a list item.
     *
     * @return <code>true</code> if the dot block is the first element of its list item.
     */
    final boolean isInsideFirstBlockOfListItemContext() {
        Caret caret = getCaret();
        if (caret != null && caret.hasDot()) {
            BoundaryPoint dot = caret.getDot();
            Block block = caret.getDotBlock();
            // Both the dot and its block must exist before the list item of the block is asked
            // for.
            if (dot != null && block != null) {
                Node listItemNode = block.getListItem();
                // True only when the dot block is the first block-level child of its list item.
                return listItemNode != null ? block.equals(getFirstElement(listItemNode)) : false;
            }
        }
        return false;
    }

    /**
     * Creates a new list item element having the name defined by {@link ListConfig}, that embeds the given
     * <code>contentText</code>.
     *
     * @param contentText
     *         The data for the new node.
     * @return The new element node containing the given content.
     */
    public Element createDefaultListItem(final String contentText) {
        return createListItem(contentText, null);
    }

    /**
     * Creates a new list item element having the name defined by {@link ListConfig}, that embeds the given
     * <code>contentText</code>.
     *
     * @param contentText
     *         The data for the new node.
     * @param referenceNode
     *         The reference node used to create the element.
     * @return The new element node containing the given content.
     */
    public Element createDefaultListItem(final String contentText, final Node referenceNode) {
        return createListItem(contentText, referenceNode);
    }

    /**
     * Creates a new list item element having the name defined by {@link ListConfig}, that embeds the given
     * <code>contentText</code>.
     *
     * @param contentText
     *         The data for the new node.
     * @param referenceNode
     *         The reference node used to create the element.
     * @return The new element node containing the given content.
     */
    private Element createListItem(final String contentText, final Node referenceNode) {
        // Check configuration
        ListConfig listConfig = editorKit.getListConfig();
        // The toolkit's own listConfig field is not used here. The element name comes from the
        // editor kit's configuration, so both must name the same elements for new items to be
        // recognised.
        if (listConfig != null) {
            Element listItem;
            // Create the given node
            if (referenceNode != null) {
                // Passing the reference node lets the new element be created in relation to that
                // node rather than in the default way.
                listItem = editorKit.createElement(referenceNode, listConfig.getDefaultListItemElement());
            } else {
                listItem = editorKit.createElement(listConfig.getDefaultListItemElement());
            }
            if (listItem != null) {
                // Append text
                Text textNode = editorKit.createTextNode(contentText);
                // If no text node can be made, the created element is dropped and null is
                // returned, so a caller never gets an empty item.
                if (textNode != null) {
                    listItem.appendChild(textNode);
                    return listItem;
                }
            }
        }
        return null;
    }

    /**
     * Creates a new list element having the name defined by {@link ListConfig} that embeds <code>itemCount</code> list items
     * with <code>listItemText</code> as their content.
     *
     * @param itemCount
     *         The number of list items this list contains.
     * @param listItemText
     *         The content of the list items.
     * @return The new list element.
     */
    public Element createDefaultList(final int itemCount, final String listItemText) {
        return createList(itemCount, listItemText, null);
    }

    /**
     * Creates a new list element having the name defined by {@link ListConfig} that embeds <code>itemCount</code> list items
     * with <code>listItemText</code> as their content.
     *
     * @param itemCount
     *         The number of list items this list contains.
     * @param listItemText
     *         The content of the list items.
     * @param referenceNode
     *         The reference node used to create the elements.
     * @return The new list element.
     */
    public Element createDefaultList(final int itemCount, final String listItemText, final Node referenceNode) {
        return createList(itemCount, listItemText, referenceNode);
    }

    /**
     * Creates a new list element having the name defined by {@link ListConfig} that embeds <code>itemCount</code> list items
     * with <code>listItemText</code> as their content.
     *
     * @param itemCount
     *         The number of list items this list contains.
     * @param listItemText
     *         The content of the list items.
     * @param referenceNode
     *         The reference node used to create the elements.
     * @return The new list element.
     */
    private Element createList(final int itemCount, final String listItemText, final Node referenceNode) {
        // Check configuration
        ListConfig listConfig = editorKit.getListConfig();
        if (listConfig != null) {
            // A configuration without a default list element name gives null and creates nothing.
            String listName = listConfig.getDefaultListElement();
            if (listName != null) {
                // Create list node
                Element list;
                if (referenceNode != null) {
                    list = editorKit.createElement(referenceNode, listName);
                } else {
                    list = editorKit.createElement(listName);
                }
                if (list != null) {
                    // Add the list items
                    for (int i = 0; i < itemCount; i++) {
                        // Items are created through the public method with the same reference node
                        // as the list.
                        Element listItem = createDefaultListItem(listItemText, referenceNode);
                        if (listItem != null) {
                            list.appendChild(listItem);
                        }
                    }
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Represents the element list containing all listable elements located at selection and dot position.
     */
    final class ListableElementList extends AbstractCaretElementList {

        /**
         * Collects all paragraphs of the selection.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForSelection(final Caret dispatcher, final List collection) {
            // Selection and dot both gather paragraphs, so list formats apply per paragraph.
            ListToolkit.this.editorKit.getBlockToolkit().collectParagraphs(dispatcher.getSelectionList(), collection, false);
        }

        /**
         * Collects all paragraphs at the dot position.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForDot(final Caret dispatcher, final List collection) {
            ListToolkit.this.editorKit.getBlockToolkit().collectParagraphs(dispatcher.getDotElement(), collection, false);
        }

        /**
         * Called if the list collection changed. Does nothing.
         *
         * @param collection
         *         The new collection data.
         */
        protected void listChanged(final List collection) {
        }
    }

    /**
     * Represents all lists located at the dots position.
     */
    final class ListElementList extends AbstractCaretElementList {

        /**
         * Collects all lists for a selection range.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForSelection(final Caret dispatcher, final List collection) {
            // Uses the array overload so that every range of a multi-range selection is collected.
            ListToolkit.this.collectLists(dispatcher.getSelectionList(), collection);
        }

        /**
         * Collects all lists for a dot position.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForDot(final Caret dispatcher, final List collection) {
            ListToolkit.this.collectLists(dispatcher.getDotElement(), collection);
        }

        /**
         * Called if the list collection changed. Does nothing.
         *
         * @param collection
         *         The new collection data.
         */
        protected void listChanged(final List collection) {
        }
    }

    /**
     * Represents all list items located at the dots position.
     */
    final class ListItemElementList extends AbstractCaretElementList {

        /**
         * Collects all list items for a selection range.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForSelection(final Caret dispatcher, final List collection) {
            // Uses the array overload for the same reason as ListElementList.
            ListToolkit.this.collectListItems(dispatcher.getSelectionList(), collection);
        }

        /**
         * Collects all list items for a dot position.
         *
         * @param dispatcher
         *         The caret reference to collect entries from.
         * @param collection
         *         The collection to fill.
         */
        protected void collectForDot(final Caret dispatcher, final List collection) {
            ListToolkit.this.collectListItems(dispatcher.getDotElement(), collection);
        }

        /**
         * Called if the list collection changed. Does nothing.
         *
         * @param collection
         *         The new collection data.
         */
        protected void listChanged(final List collection) {
        }
    }

    /**
     * Inserts a list item break at the dot block.
     */
    public static class InsertListItemBreakAction extends InsertionAction {

        /**
         * Creates a new InsertListItemBreakAction object.
         *
         * @param commandText
         *         The name of the action.
         * @param showText
         *         The flag passed to the superclass.
         * @param actionEditorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         */
        public InsertListItemBreakAction(final String commandText, final boolean showText, final XMLEditorKit actionEditorKit, final String action) {
            super(commandText, showText, actionEditorKit, action);
        }

        /**
         * Inserts a list item break created for the dot block.
         *
         * @param e
         *         The associated event.
         */
        protected void actionPerformedImpl(final ActionEvent e) {
            // The break node is built for the dot block and inserted under the name "New List
            // Item".
            insertNode(getEditorKit().createListItemBreak(getCaret().getDotBlock()), "New List Item");
        }
    }

    /**
     * Assigns a list format to the listable elements at the dot.
     */
    public static class ListFormattingAction extends FormattingAction {

        /**
         * Contains the requirement that restricts state of the action to editability of the Element the action is applied on.
         */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new list formatting action instance.
         *
         * @param presentationName
         *         The name of the action.
         * @param enabled
         *         The initial enable state of the action.
         * @param editorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         * @param format
         *         The reference format describing the new format to be set.
         * @param emptyFormat
         *         The reference format to use if the format of an element is set back to empty by this action. Can be
         *         <code>null</code>.
         * @param computeTerminalProposition
         *         The flag passed to the superclass.
         */
        public ListFormattingAction(final String presentationName, final boolean enabled, final XMLEditorKit editorKit, final String action,
            final Format format, final Format emptyFormat, final boolean computeTerminalProposition) {
            // The formatting operation works on the toolkit's listable elements at the dot.
            super(presentationName, enabled, editorKit, action, format, emptyFormat, computeTerminalProposition, new ListFormattingOperation(),
                editorKit.getListToolkit().getListableElements());
            // Init editability requirement
            editabilityRequirement.setParentConfig(BlockLevelConfig.LIST_ITEMS);
            editabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        /**
         * Connects the editability requirement with the listable elements.
         */
        public void init() {
            super.init();
            // Connected in init and cut in release, so the requirement follows the element list
            // only while the action is active.
            editabilityRequirement.setElementList(getListToolkit().getListableElements());
        }

        /**
         * Disconnects the editability requirement.
         */
        public void release() {
            super.release();
            // Dropping the element list in release keeps the requirement from following the caret
            // after the action is released.
            editabilityRequirement.setElementList(null);
        }
    }

    /**
     * Iterates list formats on the listable elements at the dot.
     */
    public static class ListFormatIterationAction extends FormatIterationAction {

        /**
         * Contains the requirement that restricts state of the action to editability of the Element the action is applied on.
         */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new list format iteration action instance.
         *
         * @param presentationName
         *         The name of the action.
         * @param enabled
         *         The initial enable state of the action.
         * @param editorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         * @param format
         *         The reference format.
         * @param iterator
         *         The format iterator used to compute the new format.
         */
        public ListFormatIterationAction(final String presentationName, final boolean enabled, final XMLEditorKit editorKit, final String action,
            final Format format, final FormatIterator iterator) {
            super(presentationName, enabled, editorKit, action, format, iterator, new ListFormattingOperation(),
                editorKit.getListToolkit().getListableElements());
            // Init editability requirement
            editabilityRequirement.setParentConfig(BlockLevelConfig.LIST_ITEMS);
            editabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        /**
         * Connects the editability requirement with the listable elements.
         */
        public void init() {
            super.init();
            // Connected only between init and release, as in ListFormattingAction.
            editabilityRequirement.setElementList(getListToolkit().getListableElements());
        }

        /**
         * Disconnects the editability requirement.
         */
        public void release() {
            super.release();
            editabilityRequirement.setElementList(null);
        }
    }

    /**
     * Increases the list level of the list items located at the dot.
     */
    public static class IncreaseListLevelAction extends DefaultXMLAction {

        /**
         * Contains the requirement that restricts state of the action to editability of the Element the action is applied on.
         */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new increase list level action instance.
         *
         * @param presentationName
         *         The name of the action.
         * @param enabled
         *         The initial enable state of the action.
         * @param editorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         */
        public IncreaseListLevelAction(final String presentationName, final boolean enabled, final XMLEditorKit editorKit, final String action) {
            super(presentationName, enabled, editorKit, action, 39);
            // Init editability requirement
            editabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        /**
         * Connects the editability requirement with the list items.
         */
        public void init() {
            super.init();
            // Enablement follows the editability of the list items at the dot.
            editabilityRequirement.setElementList(getListToolkit().getListItems());
        }

        /**
         * Disconnects the editability requirement.
         */
        public void release() {
            super.release();
            editabilityRequirement.setElementList(null);
        }

        /**
         * Executes the action.
         *
         * @param e
         *         The associated event.
         */
        protected void actionPerformedImpl(final ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                // Perform the list level change operation
                ListLevelFormatting levelFormatting = new ListLevelFormatting(editorKit);
                // The item list model is copied into a list first, so the operation works on a
                // snapshot of the items rather than the live model.
                levelFormatting.setListItemList((List) SystemToolkit.listModelToCollection(editorKit.getListToolkit().getListItems(), null, false));
                levelFormatting.setIncrease(true);
                // Change presentation name of the operation
                levelFormatting.setPresentationName(getName());
                // Change the operation recorder
                levelFormatting.setRecorderByChangeToolkit();
                // Perform list level change operation.
                levelFormatting.perform();
            }
        }

    }

    /**
     * Decreases the list level of the list items located at the dot.
     */
    public static class DecreaseListLevelAction extends DefaultXMLAction {

        /**
         * Contains the requirement that restricts state of the action to editability of the Element the action is applied on.
         */
        private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new decrease list level action instance.
         *
         * @param presentationName
         *         The name of the action.
         * @param enabled
         *         The initial enable state of the action.
         * @param editorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         */
        public DecreaseListLevelAction(final String presentationName, final boolean enabled, final XMLEditorKit editorKit, final String action) {
            super(presentationName, enabled, editorKit, action, 39);
            // Init editability requirement
            editabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(editabilityRequirement);
        }

        /**
         * Connects the editability requirement with the list items.
         */
        public void init() {
            super.init();
            editabilityRequirement.setElementList(getListToolkit().getListItems());
        }

        /**
         * Disconnects the editability requirement.
         */
        public void release() {
            super.release();
            editabilityRequirement.setElementList(null);
        }

        /**
         * Executes the action.
         *
         * @param e
         *         The associated event.
         */
        protected void actionPerformedImpl(final ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                // Perform the list level change operation
                ListLevelFormatting levelFormatting = new ListLevelFormatting(editorKit);
                // Same snapshot and recording as the increase action, with increase set to false.
                levelFormatting.setListItemList((List) SystemToolkit.listModelToCollection(editorKit.getListToolkit().getListItems(), null, false));
                levelFormatting.setIncrease(false);
                // Change presentation name of the operation
                levelFormatting.setPresentationName(getName());
                // Change the operation recorder
                levelFormatting.setRecorderByChangeToolkit();
                // Perform list level change operation.
                levelFormatting.perform();
            }
        }

    }

    /**
     * Removes the lists of the paragraphs at the dot.
     */
    public static class DisableListAction extends DefaultXMLAction {

        /**
         * Requires the list of lists to be not empty.
         */
        private ElementListRequirement listRequirement = new ElementListRequirement();

        /**
         * Creates a new disable list action instance.
         *
         * @param presentationName
         *         The name of the action.
         * @param editorKit
         *         The reference editor kit.
         * @param action
         *         The action command string.
         */
        public DisableListAction(final String presentationName, final XMLEditorKit editorKit, final String action) {
            // Starts disabled and becomes enabled only when the list requirement finds lists at
            // the dot.
            super(presentationName, false, editorKit, action, 39);
            addEnabledStateRequirement(listRequirement);
        }

        /**
         * Connects the list requirement with the lists.
         */
        public void init() {
            super.init();
            listRequirement.setElementList(getListToolkit().getLists());
        }

        /**
         * Disconnects the list requirement.
         */
        public void release() {
            super.release();
            listRequirement.setElementList(null);
        }

        /**
         * Executes the action.
         *
         * @param e
         *         The associated event.
         */
        protected void actionPerformedImpl(final ActionEvent e) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                // Create list removal operation
                ListRemoval listRemoval = new ListRemoval(editorKit);
                // Removal works on the paragraphs at the dot, not on the list elements that enable
                // the action.
                listRemoval.setElementList(editorKit.getBlockToolkit().getParagraphs());
                // Change presentation name of the operation
                listRemoval.setPresentationName(getName());
                // Perform list removal.
                listRemoval.perform();
            }
        }

    }

    /**
     * Context handler that invokes the list item break action when the dot is inside the first block of a list item.
     */
    public static final class InsertListItemBreakDotHandler extends ContextHandler {

        /**
         * The reference editor kit.
         */
        private XMLEditorKit editorKit;

        /**
         * Creates a new dot handler instance.
         *
         * @param editorKit
         *         The reference editor kit.
         */
        public InsertListItemBreakDotHandler(final XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        /**
         * Invokes the list item break action if applicable.
         *
         * @return <code>true</code> if the action was invoked.
         */
        public boolean handle() {
            Caret caret = editorKit.getCaret();
            // The caret is assumed to be non-null. Without a dot the handler declines at once.
            if (caret.hasDot()) {
                if (editorKit.getListToolkit().isInsideFirstBlockOfListItemContext()) {
                    // The action is invoked by its command name, so that name must match the
                    // registered list item break action.
                    editorKit.invokeAction("insert-list-item-break");
                    return true;
                }
            }
            return false;
        }
    }

    // ###################################################################
    // ## List Handler
    // ###################################################################

    /**
     * An element handler that answers whether an element is a list, optionally negated.
     */
    public static class ListHandler implements ElementHandler {

        /**
         * Reference to the editor kit.
         */
        private XMLEditorKit editorKit;

        /**
         * Indicates negation mode.
         */
        private boolean negate;

        /**
         * Creates a new list handler instance.
         *
         * @param editorKit
         *         Reference to the editor kit.
         * @param negate
         *         Indicates negation.
         */
        public ListHandler(final XMLEditorKit editorKit, final boolean negate) {
            super();
            this.editorKit = editorKit;
            this.negate = negate;
        }

        /**
         * @see com.dallator.edf.editop.ElementHandler#handleElement(org.w3c.dom.ranges.Range)
         */
        public boolean handleElement(final Range element) {
            // The range is tested by name through isList. negate flips the answer, so the same
            // handler can select lists or non-lists.
            if (editorKit.getListToolkit().isList(element)) {
                return !negate;
            } else {
                return negate;
            }
        }
    }
}
