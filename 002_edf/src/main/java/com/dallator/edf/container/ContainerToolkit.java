/*
 * Tracks which container elements the editor treats as containers, keeps the caret's current
 * containers and split positions up to date, and provides the actions and Enter-key handlers that
 * work on them. An element counts as a container if its local name is in the configured list or
 * its computed style floats it or positions it absolutely or fixed. The config supplies the
 * container names and the default container name. Two caret-driven lists, one for containers and
 * one for split positions, fire property changes on this toolkit whenever they change. The nested
 * actions listen for those events to refresh their enabled state, then run insertion, deletion,
 * split, merge, selection or formatting operations against the same lists.
 */
package com.dallator.edf.container;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ContainerToolkit extends BaseToolkit {
    /**
     * Property name fired by setConfig, with the old and new configs as values.
     */
    public static final String CONTAINER_CONFIG_PROPERTY_NAME = "config";
    public static final String EDITORS_ENABLED_PROPERTY_NAME = "editorsEnabled";
    public static final boolean EDITORS_ENABLED_DEFAULT_VALUE = false;
    // Events
    public static final String CURRENT_CONTAINERS_PROPERTY_NAME = "currentContainers";
    /**
     * Fired whenever the split position list changes; SplitContainerAction subscribes to this
     * instead of the container list.
     */
    public static final String CURRENT_SPLIT_POSITIONS_PROPERTY_NAME = "currentSplitPositions";

    /**
     * Assigned only when a non-null kit is passed to the constructor.
     */
    XMLEditorKit editorKit;
    private ContainerConfig containerConfig;
    // XML elements
    private String[] containerElements = StringToolkit.EMPTY_STRING_ARRAY;
    private String defaultContainerElement;

    /**
     * Finds the container elements covered by a selection or by the dot element; configured once
     * in the constructor and shared by every collectContainer call.
     */
    private BlockLevelCollector containerCollector;
    private NodeFormatProvider containerFormatProvider = new NodeFormatProvider();
    /**
     * Containers under the current caret, recomputed by the caret-list base class through the
     * collect hooks of ContainerElementList.
     */
    private ContainerElementList containerElementList = new ContainerElementList();
    /**
     * Boundary points where the current containers could be split, computed by
     * ContainerSplitPositionList.
     */
    private ContainerSplitPositionList splitPositionList = new ContainerSplitPositionList();

    /**
     * Resolves one format for the whole current container list, reading the elements from
     * containerElementList and the candidate formats from containerFormatProvider.
     */
    private FormatList containerFormatList = new FormatList();
    private boolean editorsEnabled = EDITORS_ENABLED_DEFAULT_VALUE;

    /**
     * With a null kit, none of the wiring below happens, so the collector stays null and the two
     * caret lists and the format list are left unconnected.
     */
    public ContainerToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        if (editorKit != null) {
            this.editorKit = editorKit;
            // Restricts collection to the block-level elements that the container config of
            // BlockLevelConfig describes.
            containerCollector = new BlockLevelCollector(editorKit);
            containerCollector.setElementConfig(BlockLevelConfig.CONTAINERS);
            // The callers read the collected elements as nodes.
            containerCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);

            // Both caret lists need the kit to reach the caret and the block-level iterator.
            containerElementList.setEditorKit(editorKit);
            splitPositionList.setEditorKit(editorKit);

            // Connects the format list to the live container list, so getFormatForContainerList
            // and the formatting actions see the caret's current containers.
            containerFormatList.setElementList(containerElementList);
            containerFormatList.setFormatProvider(containerFormatProvider);
        }
    }

    // -- Getters&Setters
    public void setConfig(ContainerConfig containerConfig) {
        // Acts only when the new config differs by SystemToolkit.objectEquals, so setting an equal
        // config fires no event.
        if (!SystemToolkit.objectEquals(containerConfig, this.containerConfig)) {
            final ContainerConfig oldContainerConfig = this.containerConfig;
            this.containerConfig = containerConfig;
            // A failure while reading the config is logged rather than thrown, so the change event
            // below still fires; containerElements and defaultContainerElement then keep whatever
            // had been assigned before the failure.
            try {
                if (this.containerConfig != null) {
                    containerElements = this.containerConfig.getContainerElements();
                    defaultContainerElement = this.containerConfig.getDefaultContainerElement();
                } else {
                    containerElements = null;
                    defaultContainerElement = null;
                }
                // Covers both a null config and a config that returns no names.
                if (containerElements == null) {
                    containerElements = StringToolkit.EMPTY_STRING_ARRAY;
                }
            } catch (Throwable e) {
                getLog().throwable(e);
            }
            firePropertyChange(CONTAINER_CONFIG_PROPERTY_NAME, oldContainerConfig, containerConfig);
        }
    }

    public ContainerConfig getConfig() {
        return containerConfig;
    }

    public FormatProvider getContainerFormatProvider() {
        return containerFormatProvider;
    }

    public String[] getContainerElements() {
        return containerElements;
    }

    public String getDefaultContainerElement() {
        return defaultContainerElement;
    }

    /**
     * No event fires when the value is unchanged; otherwise the old value is the negation of the
     * new one, since a boolean can only have flipped.
     */
    public void setEditorsEnabled(final boolean editorsEnabled) {
        if (editorsEnabled != this.editorsEnabled) {
            this.editorsEnabled = editorsEnabled;
            firePropertyChange(EDITORS_ENABLED_PROPERTY_NAME, !this.editorsEnabled, this.editorsEnabled);
        }
    }

    public boolean getEditorsEnabled() {
        return editorsEnabled;
    }

    // Formats
    public void addContainerFormat(Format f) {
        containerFormatList.addFormat(f);
    }

    public void removeContainerFormat(Format f) {
        containerFormatList.removeFormat(f);
    }

    public int getContainerFormatCount() {
        return containerFormatList.getFormatCount();
    }

    public Format getContainerFormat(int index) {
        return containerFormatList.getFormat(index);
    }

    /**
     * Resolves the format of a single node through the kit, not through the container format list.
     */
    public Format getFormatForContainer(Node container, FormatDescriptor activeFormatDescriptor) {
        return editorKit.getFormatForNode(container, activeFormatDescriptor);
    }

    /**
     * Uses the format list's matching against the given containers; the overload below does the
     * same for an ElementList.
     */
    public Format getFormatForContainerList(List containers, FormatDescriptor activeFormatDescriptor) {
        return containerFormatList.getFormat(containers, activeFormatDescriptor);
    }

    public Format getFormatForContainerList(ElementList containers, FormatDescriptor activeFormatDescriptor) {
        return containerFormatList.getFormat(containers, activeFormatDescriptor);
    }

    /**
     * Builds a name-based format from the configured default element name; returns null when the
     * config gives no default.
     */
    public Format getDefaultContainerFormat() {
        if (defaultContainerElement != null) {
            return new NameFormatDescriptor(defaultContainerElement).getFormat(defaultContainerElement);
        }
        return null;
    }

    // Container operations
    public boolean hasContainerName(Range range) {
        // Tests only the single node that the range fragment reduces to.
        return hasContainerName(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Compares the node's local name against each configured name without regard to case; a node
     * with no local name, or an empty name list, yields false.
     */
    public boolean hasContainerName(Node node) {
        final String name = DOMToolkit.getLocalName(node);
        if (name != null) {
            final int len = containerElements.length;
            for (int i = 0; i < len; i++) {
                if (name.equalsIgnoreCase(containerElements[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A node counts as a container by name, or by computed style when the kit has a styled
     * document: floated left or right, or positioned absolute or fixed, while not being a table, a
     * list, or an element with a replaced-element class.
     */
    public boolean isContainer(Node node) {
        if (hasContainerName(node)) {
            return true;
        }
        // Without a styled document only the name test applies.
        final CSSStyledDocument styledDocument = editorKit.getStyledDocument();
        if (styledDocument != null) {
            ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle(node);
            // Tables, lists and replaced elements such as images can also float or be positioned,
            // so they are excluded to keep them from being treated as containers.
            if ((isFloating(style) || isAbsolutelyPositioned(style)) &&
                !editorKit.getTableToolkit().hasTableName(node) &&
                !editorKit.getListToolkit().hasListName(node) &&
                ReplacedElementProperty.getClassString(style) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for float left or right; any other value of the float property gives false.
     */
    private boolean isFloating(CSSStyleDeclarationImpl style) {
        final short floatValue = style.getPropertyDeclarationSimple("float").
            getNumericalStringValue();
        return (floatValue == CSSPropertyConstants.CSS_LEFT_NUM ||
            floatValue == CSSPropertyConstants.CSS_RIGHT_NUM);
    }

    /**
     * Absolute and fixed count; static and relative positioning do not.
     */
    private boolean isAbsolutelyPositioned(CSSStyleDeclarationImpl style) {
        final short position = style.getPropertyDeclarationSimple("position").
            getNumericalStringValue();
        return (position == CSSPropertyConstants.CSS_ABSOLUTE ||
            position == CSSPropertyConstants.CSS_FIXED);
    }

    public boolean isContainer(Range range) {
        return isContainer(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Returns the direct parent if it is a container; otherwise, when search is set, climbs
     * further up for the nearest container ancestor, and returns null when search is off or
     * nothing matches.
     */
    public Node getContainerForElement(Range element, boolean search) {
        if (element != null) {
            // A Block supplies its parent through getBlockParent; any other range is reduced to
            // its single fragment node, whose DOM parent is used.
            if (element instanceof Block) {
                final Block block = (Block) element;
                final Node parent = block.getBlockParent();
                if (isContainer(parent)) {
                    return parent;
                } else if (search) {
                    // getAncestorContainer starts at the parent's parent, since the parent itself
                    // has just been tested.
                    return getAncestorContainer(parent);
                }
            } else {
                final Node node = RangeToolkit.getSingleNodeFragmentNode(element);
                if (node != null) {
                    final Node parent = node.getParentNode();
                    if (isContainer(parent)) {
                        return parent;
                    } else if (search) {
                        return getAncestorContainer(parent);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The four element navigators below delegate to the kit's block-level iterator, so they yield
     * block-level children and siblings rather than raw DOM nodes.
     */
    public BoundaryContainer getFirstElement(Range range) {
        return editorKit.getBlockLevelIterator().getFirstChild(range);
    }

    public BoundaryContainer getFirstElement(Node node) {
        return editorKit.getBlockLevelIterator().getFirstChild(node);
    }

    public BoundaryContainer getLastElement(Range range) {
        return editorKit.getBlockLevelIterator().getLastChild(range);
    }

    public BoundaryContainer getLastElement(Node node) {
        return editorKit.getBlockLevelIterator().getLastChild(node);
    }

    public BoundaryContainer getNextElement(Range range) {
        return editorKit.getBlockLevelIterator().getNextSibling(range);
    }

    public BoundaryContainer getPreviousElement(Range range) {
        return editorKit.getBlockLevelIterator().getPreviousSibling(range);
    }

    /**
     * Returns a parent only when both the node and its direct DOM parent are containers; a
     * non-container element in between breaks the chain and gives null.
     */
    public Node getParentContainer(Node container) {
        if (isContainer(container)) {
            final Node parent = container.getParentNode();
            if(isContainer(parent)){
                return parent;
            }
        }
        return null;
    }

    /**
     * Climbs through direct container parents until one has no container parent; a container with
     * no container parent is its own root, and a non-container gives null.
     */
    public Node getRootContainer(Node container) {
        if (isContainer(container)) {
            Node root = container;
            Node parent = getParentContainer(container);
            while (parent != null) {
                // Keeps root at the highest container reached so far while advancing the climb.
                container = root = parent;
                parent = getParentContainer(container);
            }
            return root;
        }
        return null;
    }

    /**
     * Climbs from the first argument through direct container parents, counting steps until it
     * meets the second argument. For example, with containers A containing B containing C as
     * direct children, passing C and then A walks C, B, A and returns 2; -1 comes back when either
     * node is not a container or the climb never meets the second node.
     */
    public int getContainerDistance(Node ancestor, Node descendant) {
        if (isContainer(ancestor) && isContainer(descendant)) {
            Node current = ancestor;
            int distance = 0;
            while (current != null) {
                if (current == descendant) {
                    return distance;
                }
                // getParentContainer returns null at a non-container gap, which ends the loop and
                // yields -1.
                current = getParentContainer(current);
                distance++;
            }
        }
        return -1;
    }

    /**
     * Counts every container among all DOM ancestors, skipping non-container elements in between,
     * unlike getParentContainer. For example, a container inside a p inside another container has
     * level 1; an outermost container has level 0, and a non-container gives -1.
     */
    public int getContainerLevel(Node container) {
        if (isContainer(container)) {
            int level = 0;
            Node parent = container.getParentNode();
            while (parent != null) {
                if (isContainer(parent)) {
                    level++;
                }
                parent = parent.getParentNode();
            }
            return level;
        }
        return -1;
    }

    // -- Containers
    public final ElementList getContainers() {
        return containerElementList;
    }

    /**
     * Returns the list's current elements, as held by the caret list at the time of the call.
     */
    public List getCurrentContainers() {
        return containerElementList.getElements();
    }

    public int getCurrentContainerCount() {
        return containerElementList.getSize();
    }

    public Node getCurrentContainer(int index) {
        return (Node) containerElementList.getElementAt(index);
    }

    public List getCurrentSplitPositions() {
        return splitPositionList.getElements();
    }

    public int getCurrentSplitPositionCount() {
        return splitPositionList.getSize();
    }

    public BoundaryPoint getCurrentSplitPosition(int index) {
        return (BoundaryPoint) splitPositionList.getElementAt(index);
    }

    /**
     * Hands out a clone so that a caller can reconfigure its own collector without changing the
     * shared one used by the caret lists.
     */
    public final BlockLevelCollector createContainerCollector() {
        return (BlockLevelCollector) containerCollector.clone();
    }

    /**
     * Both overloads pass straight through to the shared collector; allowDuplicates decides
     * whether a container reached through several ranges is added once or once per range.
     */
    public void collectContainer(Range selection, Collection collector, boolean allowDuplicates) {
        containerCollector.collect(selection, collector, allowDuplicates);
    }

    public void collectContainer(Range[] selection, Collection collector, boolean allowDuplicates) {
        containerCollector.collect(selection, collector, allowDuplicates);
    }

    /**
     * Skips the marker itself and returns the nearest container among its strict ancestors, or
     * null.
     */
    private Node getAncestorContainer(Node marker) {
        if (marker != null) {
            marker = marker.getParentNode();
            while (marker != null) {
                if (isContainer(marker)) {
                    return marker;
                }
                marker = marker.getParentNode();
            }
        }
        return null;
    }

    // - Events
    void notifyContainerListChanged(List oldContainers) {
        firePropertyChange(CURRENT_CONTAINERS_PROPERTY_NAME, null, oldContainers);
    }

    void notifySplitPositionListChanged(List oldPositions) {
        firePropertyChange(CURRENT_SPLIT_POSITIONS_PROPERTY_NAME, null, oldPositions);
    }

    // -- List for selected containers
    final class ContainerElementList extends AbstractCaretElementList {
        protected void collectForSelection(Caret caret, List collection) {
            // Duplicates are disallowed, so a container spanned by several selection ranges
            // appears once.
            collectContainer(caret.getSelectionList(), collection, false);
        }

        protected void collectForDot(Caret caret, List collection) {
            collectContainer(caret.getDotElement(), collection, false);
        }

        protected void listChanged(List oldElements) {
            notifyContainerListChanged(oldElements);
        }
    }

    // -- List for split positions
    final class ContainerSplitPositionList extends AbstractCaretElementList {
        protected void collectForSelection(Caret caret, List collection) {
            // Takes the block-level element at the selection start and asks only for a leading
            // point, so a split falls just before the selection within its container.
            BoundaryPoint p = getSplitBoundaryPoint(editorKit.getBlockLevelIterator().getElement(caret.getMinBoundaryPoint(), false, false),
                true, false);
            if (p != null) {
                // The two selection points are locked before being stored; the point computed for
                // a lone dot is stored without locking.
                p.lock(true);
                collection.add(p);
            }
            // The element at the selection end gets only a trailing point, so the split falls just
            // after the selection.
            p = getSplitBoundaryPoint(editorKit.getBlockLevelIterator().getElement(caret.getMaxBoundaryPoint(), true, false),
                false, true);
            if (p != null) {
                p.lock(true);
                collection.add(p);
            }
        }

        /**
         * With both flags set, the dot's element prefers a split before itself and falls back to
         * one after itself.
         */
        protected void collectForDot(Caret caret, List collection) {
            final BoundaryPoint p = getSplitBoundaryPoint(caret.getDotElement(), true, true);
            if (p != null) {
                collection.add(p);
            }
        }

        protected void listChanged(List oldElements) {
            notifySplitPositionListChanged(oldElements);
        }

        /**
         * Lifts the range to its ancestor that sits directly in a container, then returns its
         * start if it has a previous sibling and leading is set, or else its end if it has a next
         * sibling and trailing is set. For example, in a container with three children, a dot in
         * the first child gives the point after it, a dot in the second gives the point before it,
         * and an only child gives null, since there is nothing to split off.
         */
        private BoundaryPoint getSplitBoundaryPoint(Range container, boolean leading, boolean trailing) {
            container = getContainerRange(container);
            if (container != null) {
                // A leading point needs a previous sibling, otherwise the split would leave an
                // empty first part.
                if (leading && editorKit.getBlockLevelIterator().getPreviousSibling(container) != null) {
                    return editorKit.getBoundaryPoint(container, true, true);
                } else if (trailing && editorKit.getBlockLevelIterator().getNextSibling(container) != null) {
                    return editorKit.getBoundaryPoint(container, false, true);
                }
            }
            return null;
        }

        /**
         * Returns the block itself if its parent is a container, otherwise the ancestor whose own
         * parent is a container; the climb stops before the document root and returns null if no
         * container is found.
         */
        private Range getContainerRange(Range block) {
            if (block != null) {
                BoundaryContainer parent = editorKit.getBlockLevelIterator().getParent(block);
                if (parent != null) {
                    // A block whose direct parent is a container is already the splittable unit.
                    if (isContainer(parent)) {
                        return block;
                    }
                    BoundaryContainer nextParent = editorKit.getBlockLevelIterator().getParent(parent);
                    // Each pass tests the next parent up and returns the child one level below it,
                    // because that child is the element that would be split off.
                    while (nextParent != null && !editorKit.isDocumentRoot(nextParent)) {
                        if (isContainer(nextParent)) {
                            return parent;
                        }
                        parent = nextParent;
                        nextParent = editorKit.getBlockLevelIterator().getParent(parent);
                    }
                }
            }
            return null;
        }

    }

    // -- Container Actions
    public static class ContainerAction extends DefaultXMLAction {
        private SelectedContainerListener selectedContainerListener;
        private boolean containerEnabled;

        public ContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand) {
            super(name, iconVisible, editorKit, actionCommand, 39);
        }

        /**
         * The listener is registered under getPropertyName, so subclasses can switch which list
         * they follow just by overriding that name.
         */
        public void init() {
            super.init();
            selectedContainerListener = new SelectedContainerListener();
            getContainerToolkit().addPropertyChangeListener(getPropertyName(), selectedContainerListener);
            updateEnabledState();
        }

        /**
         * The enabled state is recomputed after release; the subclasses have already nulled their
         * operations by then, so their determineEnabledState returns false.
         */
        public void release() {
            getContainerToolkit().removePropertyChangeListener(getPropertyName(), selectedContainerListener);
            selectedContainerListener = null;
            super.release();
            updateEnabledState();
        }

        /**
         * Subclasses override this to follow a different list; SplitContainerAction uses the split
         * position list.
         */
        protected String getPropertyName() {
            return CURRENT_CONTAINERS_PROPERTY_NAME;
        }

        /**
         * Both the container condition and the inherited conditions must hold.
         */
        protected boolean getEnabledState() {
            return containerEnabled && super.getEnabledState();
        }

        /**
         * By default the action is usable whenever the caret covers at least one container.
         */
        protected boolean determineEnabledState() {
            return getContainerToolkit().getCurrentContainerCount() > 0;
        }

        /**
         * Caches the container condition first, because getEnabledState reads the cached field
         * rather than recomputing it.
         */
        protected void updateEnabledState() {
            containerEnabled = determineEnabledState();
            setEnabled(getEnabledState());
        }

        class SelectedContainerListener implements PropertyChangeListener {
            public void propertyChange(PropertyChangeEvent event) {
                updateEnabledState();
            }
        }
    }

    /**
     * Wraps a ContainerInsertion that puts a container around the selection or at the dot, using
     * the given format; its enabled state also follows caret moves, not only container list
     * changes.
     */
    public static class InsertContainerAction extends ContainerAction {
        private ContainerInsertion containerInsertion;
        private CaretListener containerCaretListener;
        private Format format;

        public InsertContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand,
                                     Format format) {
            super(name, iconVisible, editorKit, actionCommand);
            this.format = format;
        }

        /**
         * super.init already calls updateEnabledState while containerInsertion is still null,
         * which gives false; the call at the end of this method recomputes once the insertion
         * exists.
         */
        public void init() {
            super.init();
            containerInsertion = new ContainerInsertion(getEditorKit());
            containerInsertion.setFormat(format);
            // Turns on inline format application for this insertion.
            containerInsertion.setApplyInlineFormats(true);
            // A caret listener is needed because an insertion can become possible at positions
            // where the container list does not change.
            containerCaretListener = new ContainerCaretListener();
            getCaret().addCaretListener(containerCaretListener);
            updateEnabledState();
        }

        public void release() {
            getCaret().removeCaretListener(containerCaretListener);
            containerCaretListener = null;
            containerInsertion.setEditorKit(null);
            containerInsertion = null;
            super.release();
        }

        /**
         * Reuses the single insertion object: the position is cleared first so a dot position from
         * an earlier call is not carried into a selection-based insertion.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            final XMLEditorKit xmlEditorKit = getEditorKit();
            final Caret caret = getCaret();
            if (xmlEditorKit != null) {
                containerInsertion.setPosition(null);
                // With a selection, the current ancestor fragment becomes the target, and
                // afterwards the caret goes to the last editable position.
                if (caret.hasSelection()) {
                    containerInsertion.setRange(xmlEditorKit.getCurrentAncestorFragment());
                    containerInsertion.setCaretUpdate(InsertionCaretUpdate.LAST_EDITABLE);
                    containerInsertion.perform();
                } else if (caret.hasDot()) {
                    containerInsertion.setPosition(caret.getDot());
                    containerInsertion.setCaretUpdate(InsertionCaretUpdate.FIRST_EDITABLE);
                    containerInsertion.perform();
                }
            }
        }

        /**
         * Configures the shared insertion with the same target as actionPerformedImpl, leaving the
         * caret update setting alone, and asks whether it can be performed; this leaves the
         * insertion configured for the current caret.
         */
        protected boolean determineEnabledState() {
            // Null both before init has created the insertion and after release has dropped it,
            // giving a disabled action at those times.
            if (containerInsertion != null) {
                final XMLEditorKit xmlEditorKit = getEditorKit();
                final Caret caret = getCaret();
                if (xmlEditorKit != null) {
                    containerInsertion.setPosition(null);
                    if (caret.hasSelection()) {
                        containerInsertion.setRange(xmlEditorKit.getCurrentAncestorFragment());
                    } else if (caret.hasDot()) {
                        containerInsertion.setPosition(caret.getDot());
                    }
                    return containerInsertion.canBePerformed();
                }
            }
            return false;
        }

        class ContainerCaretListener implements CaretListener {
            public void caretUpdate(CaretEvent event) {
                updateEnabledState();
            }
        }
    }

    /**
     * Deletes every current container in one multi-deletion; enabled only when that deletion
     * reports that it can be performed on the current list.
     */
    public static class DeleteContainerAction extends ContainerAction {
        private ContainerMultiDeletion containerMultiDeletion;

        public DeleteContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand) {
            super(name, iconVisible, editorKit, actionCommand);
        }

        /**
         * The same null guard as in InsertContainerAction applies: the recomputation at the end
         * runs after the deletion object exists.
         */
        public void init() {
            super.init();
            containerMultiDeletion = new ContainerMultiDeletion(getEditorKit());
            updateEnabledState();
        }

        public void release() {
            containerMultiDeletion.setEditorKit(null);
            containerMultiDeletion = null;
            super.release();
        }

        /**
         * The list is read again at the moment of the action, so the deletion acts on the
         * containers under the caret at that time.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            final ContainerToolkit containerToolkit = getContainerToolkit();
            if (containerToolkit != null) {
                containerMultiDeletion.setList(containerToolkit.getCurrentContainers());
                containerMultiDeletion.perform();
            }
        }

        protected boolean determineEnabledState() {
            if (containerMultiDeletion != null) {
                final ContainerToolkit containerToolkit = getContainerToolkit();
                if (containerToolkit != null) {
                    containerMultiDeletion.setList(containerToolkit.getCurrentContainers());
                    return containerMultiDeletion.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Splits the current containers at the computed split positions and follows the split position
     * property instead of the container list.
     */
    public static class SplitContainerAction extends ContainerAction {
        private ContainerMultiSplit containerMultiSplit;

        public SplitContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand) {
            super(name, iconVisible, editorKit, actionCommand);
        }

        /**
         * Split positions can change while the container list stays the same, so this property
         * drives the enabled state.
         */
        protected String getPropertyName() {
            return CURRENT_SPLIT_POSITIONS_PROPERTY_NAME;
        }

        public void init() {
            super.init();
            containerMultiSplit = new ContainerMultiSplit(getEditorKit());
            updateEnabledState();
        }

        public void release() {
            containerMultiSplit.setEditorKit(null);
            containerMultiSplit = null;
            super.release();
        }

        /**
         * All split positions from ContainerSplitPositionList are handed over at once: the
         * selection start and end points, or the single dot point.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            final ContainerToolkit containerToolkit = getContainerToolkit();
            if (containerToolkit != null) {
                containerMultiSplit.setSplitPositions(containerToolkit.getCurrentSplitPositions());
                containerMultiSplit.perform();
            }
        }

        protected boolean determineEnabledState() {
            if (containerMultiSplit != null) {
                final ContainerToolkit containerToolkit = getContainerToolkit();
                if (containerToolkit != null) {
                    containerMultiSplit.setSplitPositions(containerToolkit.getCurrentSplitPositions());
                    return containerMultiSplit.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Merges the current containers into one operation, enabled only when the merge reports that
     * it can be performed on the current list.
     */
    public static class MergeContainerAction extends ContainerAction {
        private ContainerMultiMerge containerMultiMerge;

        public MergeContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand) {
            super(name, iconVisible, editorKit, actionCommand);
        }

        public void init() {
            super.init();
            containerMultiMerge = new ContainerMultiMerge(getEditorKit());
            updateEnabledState();
        }

        public void release() {
            containerMultiMerge.setEditorKit(null);
            containerMultiMerge = null;
            super.release();
        }

        /**
         * The list is refreshed before perform, the same way determineEnabledState refreshes it.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            final ContainerToolkit containerToolkit = getContainerToolkit();
            if (containerToolkit != null) {
                containerMultiMerge.setList(containerToolkit.getCurrentContainers());
                containerMultiMerge.perform();
            }
        }

        protected boolean determineEnabledState() {
            if (containerMultiMerge != null) {
                final ContainerToolkit containerToolkit = getContainerToolkit();
                if (containerToolkit != null) {
                    containerMultiMerge.setList(containerToolkit.getCurrentContainers());
                    return containerMultiMerge.canBePerformed();
                }
            }
            return false;
        }
    }

    /**
     * Selects all current containers; its enabled state comes from an element list requirement
     * instead of a ContainerAction listener.
     */
    public static class SelectContainerAction extends DefaultXMLAction {
        private ElementListRequirement elementListRequirement = new ElementListRequirement();

        public SelectContainerAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand) {
            super(name, iconVisible, editorKit, actionCommand, 35);
            // The requirement is added in the constructor but has no list until init binds the
            // toolkit's container list; release unbinds it.
            addEnabledStateRequirement(elementListRequirement);
        }

        public void init() {
            super.init();
            elementListRequirement.setElementList(getContainerToolkit().getContainers());
        }

        public void release() {
            super.release();
            elementListRequirement.setElementList(null);
        }

        /**
         * Replaces the caret selection with the current container nodes; nothing happens when the
         * toolkit or the caret is missing.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            final ContainerToolkit containerToolkit = getContainerToolkit();
            final Caret caret = getCaret();
            if (containerToolkit != null && caret != null) {
                caret.selectNodes(containerToolkit.getContainers());
            }
        }
    }

    /**
     * Applies a format to the current containers through an element formatting operation,
     * requiring the containers to be editable.
     */
    public static class ContainerFormattingAction extends FormattingAction {
        private ElementEditabilityRequirement elementEditabilityRequirement = new ElementEditabilityRequirement();

        public ContainerFormattingAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand,
                                         Format format, Format defaultFormat, boolean overwriteAllowed) {
            // Calls getContainerToolkit on the kit inside the constructor, so this action cannot
            // be built with a null kit.
            super(name, iconVisible, editorKit, actionCommand, format, defaultFormat, overwriteAllowed,
                new ElementFormattingOperation(), editorKit.getContainerToolkit().getContainers());
            elementEditabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(elementEditabilityRequirement);
        }

        public void init() {
            super.init();
            elementEditabilityRequirement.setElementList(getContainerToolkit().getContainers());
        }

        public void release() {
            super.release();
            elementEditabilityRequirement.setElementList(null);
        }
    }

    /**
     * Cycles the current containers through the formats from the iterator, gated by the same
     * editability requirement as ContainerFormattingAction.
     */
    public static class ContainerFormatIterationAction extends FormatIterationAction {
        private ElementEditabilityRequirement iterationEditabilityRequirement = new ElementEditabilityRequirement();

        public ContainerFormatIterationAction(String name, boolean iconVisible, XMLEditorKit editorKit, String actionCommand,
                                              Format defaultFormat, FormatIterator formatIterator) {
            super(name, iconVisible, editorKit, actionCommand, defaultFormat, formatIterator,
                new ElementFormattingOperation(), editorKit.getContainerToolkit().getContainers());
            iterationEditabilityRequirement.setEditorKit(editorKit);
            addEnabledStateRequirement(iterationEditabilityRequirement);
        }

        public void init() {
            super.init();
            iterationEditabilityRequirement.setElementList(getContainerToolkit().getContainers());
        }

        public void release() {
            super.release();
            iterationEditabilityRequirement.setElementList(null);
        }
    }

    // -- Context Handlers
    public static final class InsertParagraphBeforeContainerDotHandler extends ContextHandler {
        private final XMLEditorKit editorKit;

        public InsertParagraphBeforeContainerDotHandler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        public boolean handle() {
            if (isDotAtContainerStart()) {
                editorKit.invokeAction("leave-element-before");
                return true;
            }
            return false;
        }

        /**
         * All of these must hold: a collapsed caret only, the dot at its block's first position,
         * the nearest edit root above the block (list items skipped) being a container that
         * contains the block, the block either barring insertion or lying outside a list item, and
         * no Block immediately before the container.
         */
        private boolean isDotAtContainerStart() {
            final Caret caret = editorKit.getCaret();
            if (caret != null && caret.hasDotOnly()) {
                Block dotBlock = caret.getDotBlock();
                if (dotBlock != null && dotBlock.isFirstPosition(caret.getDot())) {
                    final BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();
                    final ContainerToolkit containerToolkit = editorKit.getContainerToolkit();
                    // List items are skipped when looking for the edit root, so a dot inside a
                    // list within the container still resolves to the container.
                    final BoundaryContainer container = blockLevelIterator.getAncestor(dotBlock, BlockLevelConfig.EDIT_ROOTS_EXCEPT_LIST_ITEMS);
                    // The restriction branch lets a block that forbids insertion still leave its
                    // container; otherwise a dot inside a list item is left to the list handling.
                    if (containerToolkit.isContainer(container) &&
                        blockLevelIterator.isDescendantOf(dotBlock, container, false) &&
                        (editorKit.isRestrictedElement(dotBlock, false, RestrictionSet.NO_INSERTION) ||
                            dotBlock.getListItem() == null) &&
                        !(editorKit.getBlockLevelIterator().getPreviousSibling(container) instanceof Block)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Counterpart for the end of a container: when the dot's block is space-only or barred from
     * insertion, and no Block follows the container, it invokes the action that leaves the element
     * after it.
     */
    public static final class InsertParagraphAfterContainerDotHandler extends ContextHandler {
        private final XMLEditorKit editorKit;

        public InsertParagraphAfterContainerDotHandler(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        public boolean handle() {
            if (isDotAtContainerEnd()) {
                editorKit.invokeAction("leave-element-after");
                return true;
            }
            return false;
        }

        /**
         * Unlike the before-handler, the dot's position inside its block is not checked; instead
         * the block must be space-only, and isDescendantOf is called with true instead of false.
         */
        private boolean isDotAtContainerEnd() {
            final Caret caret = editorKit.getCaret();
            if (caret != null && caret.hasDotOnly()) {
                Block dotBlock = caret.getDotBlock();
                if (dotBlock != null) {
                    final BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();
                    final ContainerToolkit containerToolkit = editorKit.getContainerToolkit();
                    final BoundaryContainer container = blockLevelIterator.getAncestor(dotBlock, BlockLevelConfig.EDIT_ROOTS_EXCEPT_LIST_ITEMS);
                    if (containerToolkit.isContainer(container) &&
                        blockLevelIterator.isDescendantOf(dotBlock, container, true) &&
                        (editorKit.isRestrictedElement(dotBlock, false, RestrictionSet.NO_INSERTION) ||
                            (dotBlock.getListItem() == null && dotBlock.isSpaceOnly())) &&
                        !(editorKit.getBlockLevelIterator().getNextSibling(container) instanceof Block)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
