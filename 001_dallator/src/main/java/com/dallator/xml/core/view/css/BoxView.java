/*
 * Maintains a linked tree of layout boxes that mirrors a DOM document, and provides the
 * navigation, mutation and lookup that every box type shares. Children form a sibling list in
 * which the first child's previousSibling points back to the last child; insertBefore and detach
 * keep that ring, childCount, the root's registration and structure-change events in step. Twin
 * and fraternal-twin chains join boxes that show the same content in pieces, and document-order
 * insertion, position lookup and removal walk those chains. Layout moves through states 0
 * (NORMAL), 1 (NEED_LAYOUT) and 2 (NEED_STYLE): setLayoutState raises a box's state, and
 * revalidateLayout restyles ready subtrees from their top and then lowers them to 1. Computed
 * styles, char sequences and style-range states are cached per box and rebuilt lazily.
 */
package com.dallator.xml.core.view.css;

import org.apache.xerces.dom.NodeImpl;
import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.ListenerList;
import com.dallator.util.ObjectUtils;
import com.dallator.util.ResourceLoader;
import com.dallator.util.imageloader.ExternalImage;
import com.dallator.util.url.ImportHandler;
import com.dallator.xml.core.image.ImageResource;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.LayoutState;
import com.dallator.xml.core.view.ViewException;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.text.ChildrenViewCharSequence;
import com.dallator.xml.core.view.css.text.EmptyViewCharSequence;
import com.dallator.xml.core.view.css.text.TextViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceHolder;
import com.dallator.xml.core.view.css.text.ViewRootCharSequence;
import com.dallator.xml.core.view.css.events.StructureChangeEvent;
import com.dallator.xml.core.view.css.events.StructureChangeListener;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * <p/>
 * A BoxView is the abstract representation of a box in the view tree built for a DOM Document.
 * Boxes are usually associated with a DOM Node; anonymous boxes have none.
 */
public abstract class BoxView implements LayoutState, Comparable, BoxViewNode {

    /**
     * Type codes returned by getBoxViewType. The isXxx tests further down compare against them, so
     * a subclass selects every type-dependent branch in this class (edge checks, char sequences,
     * document-order insertion) through this one value.
     */
    public static final short UNKNOWN_BOX_VIEW_TYPE = -1;
    public static final short VIEWROOT_BOX_VIEW_TYPE = 0;
    public static final short INLINE_BOX_VIEW_TYPE = 1;
    public static final short BLOCK_BOX_VIEW_TYPE = 2;
    public static final short FLOATED_BOX_VIEW_TYPE = 3;
    public static final short TABLE_ROW_GROUP_BOX_VIEW_TYPE = 4;
    public static final short TABLE_ROW_BOX_VIEW_TYPE = 5;
    public static final short TABLE_CELL_BOX_VIEW_TYPE = 6;
    public static final short PAGE_BOX_VIEW_TYPE = 7;
    public static final short PAGE_MARGIN_BOX_VIEW_TYPE = 8;
    public static final short PAGE_NOTE_BOX_VIEW_TYPE = 9;
    public static final short COLUMN_BOX_VIEW_TYPE = 10;

    private static final short UNKNOWN_TYPE = -1;
    private static final short ROOT_TYPE = 0;
    private static final short INLINE_TYPE = 1;

    // The boxes form a linked tree. Every box knows its parent, its first child
    // and its siblings; the previous sibling of the first child is the last child.
    // Anonymous BoxViews are not mapped to DOM Nodes.

    /**
     * The DOM Node associated with this BoxView.
     */
    NodeImpl node;

    /**
     * Cached depth of the associated DOM node. A negative value means it has not been computed
     * yet, and getNodeDepth fills it on the first call. Nothing in this class resets it, so a box
     * that changes depth keeps its first value.
     */
    int nodeDepth = -1;

    /**
     * The id of the box view, unique in a certain context.
     */
    private final int boxId;

    /**
     * A reference to the ViewRoot, that has created this BoxView.
     */
    ViewRoot viewRoot = null;

    /**
     * The parent BoxView of this BoxView if any.
     */
    BoxView parent = null;

    /**
     * The first child BoxView of this BoxView if any.
     */
    BoxView firstChild = null;

    /**
     * The next sibling BoxView of this BoxView if any.
     */
    BoxView nextSibling = null;

    /**
     * The previous sibling BoxView of this BoxView if any.
     */
    private BoxView previousSibling = null;

    /**
     * The previous twin BoxView
     */
    private BoxView previousTwin = null;

    /**
     * The next Twin BoxView
     */
    private BoxView nextTwin = null;

    /**
     * The previous fraternal twin boxview
     */
    private BoxView previousFraternalTwin = null;

    /**
     * The next fraternal twin boxview
     */
    private BoxView nextFraternalTwin = null;

    /**
     * Float boundary stored through setBoundary and read through getBoundary; this class only
     * holds it.
     */
    FloatBox boundary = null;

    /**
     * The number of child BoxView's.
     */
    private int childCount = 0;

    /**
     * The current layout state.
     */
    private short layoutState = NEED_STYLE;

    /**
     * The computed style of this box
     */
    ComputedCSSStyleDeclaration computedStyle = null;

    /**
     * Used to store styleRangeStates of this BoxView, indexed by the key of the PaintListener.
     */
    private short[] styleRangeStates = null;

    /**
     * Used to store the the immutable Ranges on the respective PaintListener.
     */
    private Range[][] styleRanges;

    boolean dirty = false;

    /**
     * Built lazily by getViewCharSequence. resetViewCharSequence sets it back to null, while
     * invalidateLayout and invalidateViewCharSequence invalidate it in place.
     */
    ViewCharSequenceHolder viewCharSequence = null;

    /**
     * Created by the first addStructureChangeListener call, so a box nobody listens to carries no
     * list; fireStructureChanged, removeStructureChangeListener and hasListeners treat null as
     * empty.
     */
    private EventListenerList listenerList = null;

    public BoxView(final Node node, final ViewRoot viewRoot) {
        this.node = (NodeImpl) node;

        // Every box except the ViewRoot itself must be given a root. The assert calls the
        // overridable isViewRoot, so a subclass's getBoxViewType has to work before the subclass's
        // own fields are set.
        assert viewRoot != null || isViewRoot();

        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            // A box with a root takes its id from viewRoot.nextLayoutPass() and registers with
            // addBox at once; the root box itself gets id 0.
            boxId = viewRoot.nextLayoutPass();
            viewRoot.addBox(this);
        } else {
            boxId = 0;
        }
    }

    /**
     * Constructor for anonymous boxes: no DOM node, and the same root as the given parent. Only
     * the parent pointer is set. The box is not linked into the parent's child list, so childCount
     * and the sibling ring do not include it until a caller inserts it, for example with
     * insertBefore.
     */
    public BoxView(final BoxView parent) {
        this(null, parent.viewRoot);
        this.parent = parent;
    }

    /**
     * Returns the layout state as a debug message.
     *
     * @return - String
     */
    public String getLayoutStateMessage() {
        final StringBuffer buffer = new StringBuffer("[state: ");
        // Maps the three layout states to readable names; any other value is reported as
        // undefined.
        switch (getLayoutState()) {
            case NORMAL:
                buffer.append("NORMAL");
                break;
            case NEED_LAYOUT:
                buffer.append("NEED_LAYOUT");
                break;
            case NEED_STYLE:
                buffer.append("NEED_STYLE");
                break;
            default:
                buffer.append("UNDEFINED STATE !!!");
        }
        return buffer.append(']').toString();

    }

    /**
     * <p/>
     * Returns the id of a BoxView.
     *
     * @return - id - the box view id
     */
    public int getId() {
        return boxId;
    }

    public final BoxView getFirstChild() {
        return firstChild;
    }

    /**
     * Returns the first child in normal flow.
     *
     * @return - firstChild - the first child in normal flow
     */
    public final BoxView getFirstNormalFlowChild() {
        // A first child outside the normal flow is skipped by asking it for its next normal-flow
        // sibling, which recurses along the list. The result is null if no child is in normal
        // flow.
        if (firstChild != null && !firstChild.isNormalFlow()) {
            return firstChild.getNextNormalFlowSibling();
        }
        return firstChild;
    }

    /**
     * Returns the last child in normal flow.
     *
     * @return - lastChild - the last child in normal flow
     */
    public final BoxView getLastNormalFlowChild() {
        // The last child is read from the first child's previousSibling. If it is out of flow,
        // getPreviousNormalFlowSibling walks backward and stops with null at the first child.
        final BoxView lastChild = getLastChild();
        if (lastChild == null) {
            return null;
        } else {

            return lastChild.isNormalFlow() ? lastChild : lastChild
                .getPreviousNormalFlowSibling();
        }
    }

    /**
     * Returns the previous twin BoxView.
     *
     * @return previous Twin BoxView
     */
    public final BoxView getPreviousTwin() {
        return previousTwin;
    }

    /**
     * Sets the previous twin BoxView.
     *
     * @param previousTwin the previous twin BoxView.
     */
    final void setPreviousTwin(final BoxView previousTwin) {
        this.previousTwin = previousTwin;
    }

    /**
     * Has PreviousTwin
     *
     * @return true if this is not the first twin
     */
    public final boolean hasPreviousTwin() {
        return previousTwin != null;
    }

    /**
     * Get next twin BoxView
     *
     * @return BoxView next twin
     */
    public final BoxView getNextTwin() {
        return nextTwin;
    }

    /**
     * Set the next twin BoxView
     *
     * @param nextTwin the next twin BoxView
     */
    final void setNextTwin(final BoxView nextTwin) {
        this.nextTwin = nextTwin;
    }

    /**
     * Has next twin
     *
     * @return true if this is not the last twin
     */
    public final boolean hasNextTwin() {
        return nextTwin != null;
    }

    /**
     * Get previous fraternal twin
     *
     * @return BoxView previous fraternal twin
     */
    public final BoxView getPreviousFraternalTwin() {
        return previousFraternalTwin;
    }

    /**
     * Set previous fraternal twin.
     *
     * @param previousFraternalTwin the previous fraternal twin
     */
    final void setPreviousFraternalTwin(final BoxView previousFraternalTwin) {
        this.previousFraternalTwin = previousFraternalTwin;
    }

    /**
     * Has previous fraternal twin
     *
     * @return true if there is a previous fraternal twin
     */
    public final boolean hasPreviousFraternalTwin() {
        return previousFraternalTwin != null;
    }

    /**
     * get the previous any twin (normal or fraternal)
     *
     * @return BoxView the previous Any Twin
     */
    public final BoxView getPreviousAnyTwin() {
        // A box has at most one kind of predecessor twin; the assert checks that a regular twin
        // and a fraternal twin are not both set, so the order of the two tests does not change the
        // result.
        if (previousTwin != null) {
            assert previousFraternalTwin == null;
            return previousTwin;
        } else {
            return previousFraternalTwin;
        }
    }

    /**
     * has previous any twin (normal or fraternal)
     *
     * @return true if there is an Any twin before this one
     */
    public final boolean hasPreviousAnyTwin() {
        return previousTwin != null || previousFraternalTwin != null;
    }

    /**
     * Get next fraternal twin
     *
     * @return BoxView next fraternal twin
     */
    public final BoxView getNextFraternalTwin() {
        return nextFraternalTwin;
    }

    /**
     * Set next fraternal twin
     *
     * @param nextFraternalTwin the next fraternal boxview
     */
    final void setNextFraternalTwin(final BoxView nextFraternalTwin) {
        this.nextFraternalTwin = nextFraternalTwin;
    }

    /**
     * Has next fraternal twin
     *
     * @return true if there is a next fraternal twin
     */
    public final boolean hasNextFraternalTwin() {
        return nextFraternalTwin != null;
    }

    /**
     * Get next any twin (normal or fraternal)
     *
     * @return BoxView next Any twin
     */
    public final BoxView getNextAnyTwin() {
        // Same rule as getPreviousAnyTwin in the forward direction: the assert checks that only
        // one kind of next twin is set.
        if (nextTwin != null) {
            assert nextFraternalTwin == null;
            return nextTwin;
        } else {
            return nextFraternalTwin;
        }
    }

    /**
     * Has next any twin (normal or fraternal)
     *
     * @return true if there is a next Any twin
     */
    public final boolean hasNextAnyTwin() {
        return nextTwin != null || nextFraternalTwin != null;
    }

    /**
     * Has twin
     *
     * @return true if there is either a next or a previous twin
     */
    public final boolean hasTwins() {
        return nextTwin != null || previousTwin != null;
    }

    /**
     * Has fraternal twin
     *
     * @return true if there is either a next or previous fraternal twin
     */
    public final boolean hasFraternalTwins() {
        return nextFraternalTwin != null || previousFraternalTwin != null;
    }

    /**
     * Has any twins (normal or fraternal)
     *
     * @return true if there is any twin
     */
    public final boolean hasAnyTwins() {
        // Checks both kinds of twin in both directions; hasTwins and hasFraternalTwins each check
        // only one kind.
        return nextTwin != null
            || previousTwin != null
            || nextFraternalTwin != null
            || previousFraternalTwin != null;
    }

    /**
     * Get the first Twin. Navigate back to the previous twins until the first one is reached
     *
     * @return BoxView the first twin
     */
    public final BoxView getFirstTwin() {
        // Follows only regular twin links. A chain that continues through a fraternal twin stops
        // at that point; getFirstAnyTwin crosses both kinds.
        BoxView box = this;
        while (box.previousTwin != null) {
            box = box.previousTwin;
        }
        return box;
    }

    /**
     * Get the last Twin. Navigate forward until the last Twin is reached.
     *
     * @return BoxView the last twin
     */
    public final BoxView getLastTwin() {
        BoxView box = this;
        while (box.nextTwin != null) {
            box = box.nextTwin;
        }
        return box;
    }

    /**
     * Get the first any twin (normal or fraternal)
     *
     * @return BoxView the first any twin
     */
    public final BoxView getFirstAnyTwin() {
        // Each step takes the regular previous twin if present, else the fraternal one, so mixed
        // chains are crossed. Example: A has twin B and B has fraternal twin C; starting from C
        // this returns A.
        BoxView box = this;
        while (box.hasPreviousAnyTwin()) {
            box = box.getPreviousAnyTwin();
        }
        return box;
    }

    /**
     * Get the last any twin (normal or fraternal)
     *
     * @return BoxView the last any twin
     */
    public final BoxView getLastAnyTwin() {
        BoxView box = this;
        while (box.hasNextAnyTwin()) {
            box = box.getNextAnyTwin();
        }
        return box;
    }

    public final BoxView getNextSibling() {
        return nextSibling;
    }

    public final BoxView getNextNormalFlowSibling() {
        // Recursive walk to the right: each out-of-flow sibling delegates to its own next sibling,
        // so the recursion is as deep as the run of out-of-flow siblings.
        if (nextSibling != null && !nextSibling.isNormalFlow()) {
            return nextSibling.getNextNormalFlowSibling();
        } else {
            return nextSibling;
        }
    }

    /**
     * iterates next.
     *
     * @return - BoxView - the next box view node
     */
    public final BoxView iterateNextBoxViewNode() {
        // Pre-order step: descend into the first child, else move to the first box that follows
        // this subtree. Repeated calls visit the whole tree in document order and end with null.
        if (hasChildren()) {
            return firstChild;
        } else {
            return iterateNextBoxViewNodeSkipSubtree();
        }
    }

    /**
     * iterates next, skipping subtrees for this box view node
     *
     * @return - BoxView - the next box view node
     */
    public final BoxView iterateNextBoxViewNodeSkipSubtree() {
        // Climbs until this box or an ancestor has a next sibling and returns that sibling; null
        // once the root is passed without finding one. Example: for the last child of a parent
        // whose next sibling is S, the result is S.
        BoxView box = this;
        while (box != null && box.nextSibling == null) {
            box = box.parent;
        }
        return (box != null) ? box.nextSibling : null;
    }

    public final BoxView getPreviousSibling() {
        // The raw previousSibling of a first child points to the last child, because the ring
        // closes there, so a first child must report null here. Code that needs the last child
        // uses getLastChild instead.
        return (isFirstChild()) ? null : previousSibling;
    }

    /**
     * Returns the previous BoxView in normal flow.
     *
     * @return - BoxView - the previous BoxView
     */
    public final BoxView getPreviousNormalFlowSibling() {
        // Uses the same first-child guard as getPreviousSibling; the recursion walks left past
        // out-of-flow siblings and ends with null at the first child.
        return (isFirstChild()) ? null : ((previousSibling.isNormalFlow()) ? previousSibling
            : previousSibling.getPreviousNormalFlowSibling());
    }

    /**
     * Gets the last descendant box.
     *
     * @return - BoxView - the last descendant box
     */
    public final BoxView getLastDescendant() {
        // Follows last children down to a leaf and returns this on a leaf. The result is the last
        // box of the subtree in pre-order, which iteratePreviousBoxViewNode relies on.
        final BoxView lastChild = getLastChild();
        return (lastChild != null) ? lastChild.getLastDescendant() : this;

    }

    /**
     * Gets the first descendant box.
     *
     * @return - BoxView - the first descendant box
     */
    public final BoxView getFirstDescendant() {
        final BoxView firstChild = getFirstChild();
        return (firstChild != null) ? firstChild.getFirstDescendant() : this;
    }

    /**
     * iterates previous.
     *
     * @return - BoxView - the previous BoxView node
     */
    public final BoxView iteratePreviousBoxViewNode() {
        // Reverse pre-order step: the deepest last descendant of the previous sibling, else the
        // parent. Example: P has children X and Y, and X has child x1; from Y this yields x1, from
        // x1 it yields X, and from X it yields P.
        return (getPreviousSibling() != null) ? getPreviousSibling().getLastDescendant()
            : parent;
    }

    public final BoxView getLastChild() {
        // Reads the ring: insertBefore and detach keep firstChild.previousSibling pointing to the
        // last child.
        return (firstChild == null) ? null : firstChild.previousSibling;
    }

    /**
     * <p/>
     * Fetches the first child or the last child.
     *
     * @param first - true - firstChild, false - last child
     * @return - ComputedStyle - the BoxView for firstChild or last child
     */
    final ComputedStyle getFirstOrLastChild(final boolean first) {
        // The casts assume every box in the tree also implements ComputedStyle; a null result
        // passes through a cast unchanged.
        return (ComputedStyle) ((first) ? getFirstChild() : getLastChild());
    }

    /**
     * <p/>
     * Fetches the first or the last normal flow child.
     *
     * @param first - true - firstChild, false - last child
     * @return - ComputedStyle - the BoxView for firstChild or last child
     */
    final ComputedStyle getFirstOrLastNormalFlowChild(final boolean first) {
        return (ComputedStyle) ((first) ? getFirstNormalFlowChild() : getLastNormalFlowChild());
    }

    /**
     * <p/>
     * Fetches the previous or the next sibling.
     *
     * @param previous - true - previous sibling, false - next sibling
     * @return - ComputedStyle - the BoxView for previous or next sibling
     */
    final ComputedStyle getPreviousOrNextSibling(final boolean previous) {
        return (ComputedStyle) ((previous) ? getPreviousSibling() : nextSibling);
    }

    /**
     * <p/>
     * Fetches the previous or the next normal flow sibling.
     *
     * @param previous - true - previous sibling, false - next sibling
     * @return - ComputedStyle - the BoxView for next or prev sibling
     */
    final ComputedStyle getPreviousOrNextNormalFlowSibling(final boolean previous) {
        return (ComputedStyle) ((previous) ? getPreviousNormalFlowSibling()
            : getNextNormalFlowSibling());
    }

    /**
     * <p/>
     * Fetches the previous or next twin
     *
     * @param previous - true - previous twin, false - next twin
     * @return - ComputedStyle - the BoxView for previous or next twin
     */
    final ComputedStyle getPreviousOrNextTwin(final boolean previous) {
        return (ComputedStyle) ((previous) ? getPreviousTwin() : getNextTwin());
    }

    /**
     * Get float boundary
     *
     * @return FloatBox for this box
     */
    FloatBox getBoundary() {
        return boundary;
    }

    /**
     * Set float boundary
     *
     * @param boundary FloatBox for this box
     */
    void setBoundary(final FloatBox boundary) {
        this.boundary = boundary;
    }

    /**
     * Get first normal flow child, skipping anonymous table captions.
     *
     * @return BoxView first normal flow child.
     */
    final ComputedStyle getFirstNormalFlowBox() {
        // Starts at the first non-caption child and skips out-of-flow boxes with
        // getNextNonCaptionSibling. That step can move from the child list into the table boxes
        // that BlockBox supplies.
        BoxView box = getFirstNonCaptionChild();
        while (box != null && !box.isNormalFlow()) {
            box = box.getNextNonCaptionSibling();
        }
        return (ComputedStyle) box;
    }

    /**
     * Get last normal flow child, skipping anonymous table captions.
     *
     * @return BoxView last normal flow child.
     */
    final ComputedStyle getLastNormalFlowBox() {
        BoxView box = getLastNonCaptionChild();
        while (box != null && !box.isNormalFlow()) {
            box = box.getPreviousNonCaptionSibling();
        }
        return (ComputedStyle) box;
    }

    /**
     * Get first non-caption child.
     *
     * @return BoxView first non-caption child
     */
    final ComputedStyle getFirstNonCaptionChild() {
        BoxView child = getFirstChild();
        // Anonymous table captions are skipped. When only such captions remain, or there are no
        // children, the first table box that BlockBox.firstTableBox gives for this box is returned
        // instead.
        while (child != null && child.isTableCaption() && ((BlockBox) child).isAnonymousTableCaption()) {
            child = child.getNextSibling();
        }
        return (child != null) ? (ComputedStyle) child : BlockBox.firstTableBox(this);
    }

    /**
     * Get last non-caption child.
     *
     * @return BoxView last non-caption child
     */
    final ComputedStyle getLastNonCaptionChild() {
        // Mirror of getFirstNonCaptionChild: a table box from BlockBox.lastTableBox wins if there
        // is one; otherwise the last child is used after skipping trailing anonymous captions.
        final BlockBox blockBox = BlockBox.lastTableBox(this);
        if (blockBox != null) {
            return (ComputedStyle) blockBox;
        }
        BoxView child = getLastChild();
        while (child != null && child.isTableCaption() && ((BlockBox) child).isAnonymousTableCaption()) {
            child = child.getPreviousSibling();
        }
        return (ComputedStyle) child;
    }

    /**
     * Get next non-caption sibling.
     *
     * @return BoxView next non-caption sibling
     */
    final ComputedStyle getNextNonCaptionSibling() {
        // An anonymous table caption moves on to the next table box through nextTableBox. Other
        // boxes skip following anonymous captions, and when the sibling list runs out the parent's
        // first table box continues the sequence.
        if (isTableCaption() && ((BlockBox) this).isAnonymousTableCaption()) {
            return ((BlockBox) this).nextTableBox();
        }
        BoxView sibling = getNextSibling();
        while (sibling != null && sibling.isTableCaption() && ((BlockBox) sibling).isAnonymousTableCaption()) {
            sibling = sibling.getNextSibling();
        }
        return (sibling != null) ? (ComputedStyle) sibling : BlockBox.firstTableBox(getParent());
    }

    /**
     * Get previous non-caption sibling.
     *
     * @return BoxView previous non-caption sibling
     */
    final ComputedStyle getPreviousNonCaptionSibling() {
        BoxView sibling = null;
        // An anonymous caption first asks for the previous table box. If there is none, the walk
        // continues from the parent's last child, skipping captions, so the order mirrors
        // getNextNonCaptionSibling.
        if (isTableCaption() && ((BlockBox) this).isAnonymousTableCaption()) {
            final BlockBox blockBox = ((BlockBox) this).previousTableBox();
            if (blockBox != null) {
                return (ComputedStyle) blockBox;
            }
            sibling = parent.getLastChild();
        } else {
            sibling = getPreviousSibling();
        }
        while (sibling != null && sibling.isTableCaption() && ((BlockBox) sibling).isAnonymousTableCaption()) {
            sibling = sibling.getPreviousSibling();
        }
        return (ComputedStyle) sibling;
    }

    /**
     * <p/>
     * Fetches the first or last non-caption child box.
     *
     * @param first - true - firstChild, false - last child
     * @return - ComputedStyle - the BoxView for first or last child
     */
    final ComputedStyle getFirstOrLastNonCaption(final boolean first) {
        return (first) ? getFirstNonCaptionChild() : getLastNonCaptionChild();
    }

    /**
     * <p/>
     * Fetches the previous or next non-caption sibling.
     *
     * @param previous - true - previous sibling, false - next sibling
     * @return - ComputedStyle - the BoxView for next or prev sibling
     */
    final ComputedStyle getPreviousOrNextNonCaption(final boolean previous) {
        return (previous) ? getPreviousNonCaptionSibling() : getNextNonCaptionSibling();
    }

    /**
     * Returns the child with given index.
     *
     * @param childIndex of the child BoxView
     * @return BoxView - the numbered child
     */
    public BoxView getChild(final int childIndex) {
        // Linear walk of childIndex steps. An index past the last child runs off the list and
        // yields null; a negative index yields the first child because the loop body never runs.
        if (firstChild != null) {
            BoxView child = firstChild;
            for (int i = 0; child != null && i < childIndex; i++, child = child
                .getNextSibling()) {
                ;
            }
            return child;
        } else {
            return null;

        }
    }

    /**
     * Returns the number of children of this element.
     *
     * @return - See JavaDoc for getNumberOfChildNodes
     */
    public final int getChildCount() {
        return getNumberOfChildNodes();
    }

    /**
     * Searches for the given BoxView and returns its index if found.
     *
     * @param boxView - the searched child BoxView
     * @return int - the index of this BoxView
     */
    public int indexOf(final BoxView boxView) {
        // Returns -1 for null or for a box whose parent is not this box, so the result also serves
        // as a membership test.
        if (boxView != null) {
            final BoxView parent = boxView.parent;
            if (parent != null) {
                if (parent == this) {
                    return boxView.getIndex();
                }
            }
        }
        return -1;
    }

    public final BoxView getParent() {
        return parent;
    }

    /**
     * Get the index of this BoxView. If this BoxView is unparented, then 0 is returned.
     *
     * @return - int - the index in the container
     */
    public int getIndex() {
        // An unparented box reports 0, the same as a first child. The last child is answered from
        // childCount without a walk; for example, with childCount 4 the last child gets 3.
        if (parent == null) {
            return 0;
        }
        if (isLastChild()) {
            return parent.getNumberOfChildNodes() - 1;
        }

        // For other children the index is counted by walking from the first child. This requires
        // the box to be linked into its parent's list, because the walk stops only when it reaches
        // this box.
        BoxView child = getParent().getFirstChild();
        if (child == this) {
            return 0;
        }
        int index = 0;
        while (child != this) {
            child = child.getNextSibling();
            index++;
        }

        return index;
    }

    /**
     * Returns the number of BoxView's under this BoxView.
     *
     * @return - int - the number of child nodes
     */
    public final int getNumberOfChildNodes() {
        return childCount;
    }

    /**
     * Returns the path from the receiver to the root of the document the receiver belongs to. The
     * returned array will have the root of the document as result [0], the parent as result[1] and
     * so on and the receiver as last result. If the receiver is a root of a document (does not have
     * a parent node) an array with the receiver as single element is returned.
     *
     * @return - an array with the BoxViews, starting at root of the document
     */
    public BoxView[] getPath() {
        return getPath(null);
    }

    /**
     * Returns the path from the given ancestor down to the receiver. The receiver is the last
     * element of the returned array.
     * <p/>
     * The array will contain boxViews up to (but not including) the given aChild. If aChild is not
     * found as an ancestor, null is returned. If aChild is null, the path is up to the root of the
     * document. If aChild is the receiver an empty array is returned.
     *
     * @param aChild - an ancestor of the receiver at which to stop
     * @return - an array with the BoxViews, or null if aChild is not found
     */
    public BoxView[] getPath(final BoxView aChild) {
        // getDistance counts the boxes from this one up to aChild, excluding aChild, and that
        // count is the array length. Example: root R, child C, grandchild G. G.getPath(R) gives
        // distance 2 and fills [C, G] from the end; G.getPath(null) gives distance 3 and returns
        // [R, C, G].
        final int distance = getDistance(aChild);
        if (distance != -1) {
            final BoxView[] result = new BoxView[distance];
            BoxView box = this;
            for (int i = distance - 1; i >= 0; i--) {
                result[i] = box;
                box = box.getParent();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of steps from the receiver up to the given aParent BoxView.
     * <p/>
     * If the receiver IS the given aParent, then 0 is returned.
     * <p/>
     * If the given aParent is not an ancestor of the receiver, -1 is returned.
     *
     * @param aParent - The ancestor to get distance.
     * @return int - The distance
     */
    public int getDistance(final BoxView aParent) {
        // With null the loop climbs past the root and ends with box null, which equals aParent, so
        // the result is the number of boxes in the chain including this one.
        int distance = 0;
        BoxView box = this;
        while (box != null && box != aParent) {
            box = box.getParent();
            distance++;
        }
        if (box == aParent) {
            return distance;
        } else {
            return -1;
        }
    }

    /**
     * Inserts a range of sibling BoxViews as children of this BoxView before the given refChild.
     * The range to be inserted is specified by the start and end BoxViews.
     *
     * @param aStart     - the first BoxView of the range to insert
     * @param anEnd      - the last BoxView of the range to insert
     * @param referChild - the BoxView before which the range should be inserted
     * @throws ViewException
     */
    public void insertChildren(final BoxView aStart, final BoxView anEnd,
                               final BoxView referChild) throws ViewException {
        // Checks run in order: a start box is required; start and end must share a parent; start
        // must not follow end; and a referChild among their siblings must not lie strictly after
        // start and before end. With no end given, any sibling after start is rejected as
        // referChild.
        if (aStart == null) {
            throw new ViewException("At least start node should be given.");
        }
        if (anEnd != null && aStart.parent != anEnd.parent) {
            throw new ViewException(
                "Can't create anonymous BoxView above nodes that aren't siblings.");
        }
        if (anEnd != null && aStart.getIndex() > anEnd.getIndex()) {
            throw new ViewException("start node should be in front of end node.");
        }
        if (referChild != null && referChild.parent == aStart.parent) {
            if (referChild.getIndex() > aStart.getIndex()) {
                if ((anEnd == null) || (referChild.getIndex() < anEnd.getIndex())) {
                    throw new ViewException("refchild should not be between start and end");
                }
            }
        }

        // Moves the boxes one at a time, each in front of referChild, so the range keeps its
        // order. next is read before insertBefore because insertion detaches the box and clears
        // its sibling links. The last box is moved after the loop, since the loop stops on it.
        BoxView box = aStart;

        final BoxView theEnd = (anEnd == null) ? aStart : anEnd;

        while (box != theEnd) {
            final BoxView next = box.nextSibling;
            insertBefore(box, referChild);
            box = next;
        }
        insertBefore(box, referChild);
    }

    /**
     * Adds a Range of BoxViews as children of this BoxView
     *
     * @param aStart - the first BoxView of the range to insert
     * @param anEnd  - the last BoxView of the range to insert
     * @throws ViewException -
     */
    public void appendChildren(final BoxView aStart, final BoxView anEnd) throws ViewException {
        insertChildren(aStart, anEnd, null);
    }

    /**
     * <p/>
     * Adds a single child node. This will append the child node to the end of the list.
     *
     * @param childView - the BoxView to append as a child.
     * @throws ViewException
     */
    public void appendChild(final BoxView childView) throws ViewException {
        insertBefore(childView, null);
    }

    /**
     * Detach the BoxView from all sibling and parent relationships.
     *
     * @param removeTwins whether the twin references are unlinked too
     */
    BoxView detach(final boolean removeTwins) {
        // Only a linked box is detached; a linked box always has previousSibling set, because the
        // first child's points to the last child. The event is fired before unlinking so it still
        // bubbles through the old ancestors.
        if (parent != null && previousSibling != null) {
            fireStructureChanged(new StructureChangeEvent(this, StructureChangeEvent.REMOVED,
                parent));
            // When the first child is removed, its next sibling becomes first and takes over the
            // pointer to the last child. If it was the only child, firstChild becomes null and the
            // parent is empty.
            if (isFirstChild()) {
                parent.firstChild = nextSibling;
                if (nextSibling != null) {
                    nextSibling.previousSibling = previousSibling;
                }
            } else {
                // When the last of several children is removed, the ring pointer on the first
                // child moves back to the previous sibling before the forward link is cut.
                if (isLastChild()) {
                    parent.firstChild.previousSibling = previousSibling;
                }
                getPreviousSibling().nextSibling = nextSibling;
                if (nextSibling != null) {
                    nextSibling.previousSibling = previousSibling;
                    assert nextSibling.previousSibling != nextSibling;
                }
            }

            // With removeTwins the twin chains are joined around this box so that its neighbours
            // link to each other. insertBefore passes false, so a moved box keeps its twins.
            if (removeTwins) {

                // while we do element detaching, we remove twin references
                if (previousTwin != null) {
                    previousTwin.nextTwin = nextTwin;
                }
                if (nextTwin != null) {
                    nextTwin.previousTwin = previousTwin;
                }
                previousTwin = null;
                nextTwin = null;

                if (previousFraternalTwin != null) {
                    previousFraternalTwin.nextFraternalTwin = nextFraternalTwin;
                }
                if (nextFraternalTwin != null) {
                    nextFraternalTwin.previousFraternalTwin = previousFraternalTwin;
                }
                previousFraternalTwin = null;
                nextFraternalTwin = null;
            }

            // After unlinking, a box must still not carry both a regular and a fraternal twin on
            // the same side.
            assert !(previousTwin != null && previousFraternalTwin != null);
            assert !(nextTwin != null && nextFraternalTwin != null);

            // childCount and the root's attachment bookkeeping are updated, then every link is
            // cleared, viewRoot included; a box that is inserted again takes its root from the new
            // parent.
            parent.childCount--;
            viewRoot.boxAttachmentChanged(false, this);
            viewRoot = null;
            parent = null;
            previousSibling = null;
            nextSibling = null;
        }
        return this;
    }

    /**
     * Detach the BoxView from all sibling, parent and twin relationships.
     */
    private final void detachFromParent() {
        detach(true);
    }

    /**
     * Inserts a node before the referenced child node as a child of this node. If the reference
     * child is null, insert the new node at the end of the list of children.
     *
     * @param newChild   - The BoxView to insert.
     * @param refChild   - The BoxView to insert before
     * @throws ViewException
     */
    public void insertBefore(final BoxView newChild, final BoxView refChild) throws ViewException {
        // A null child is ignored rather than rejected.
        if (newChild == null) {
            return;
        }

        BoxView oldParent = null;
        int oldIndex = -1;

        // Do they have a parent?
        if (newChild.parent != null) {
            // prevent inserting a node as a descendant of it's own
            if (isDescendantOf(newChild)) {
                throw new ViewException(
                    "Hierarchy Exception: Trying to insert own ancestor. "
                        + this
                        + " is a descendant of "
                        + newChild
                        + ". Is this really what you want to do?");
            }

            // Old parent and index are captured before detaching, since detach clears the parent
            // link and the event for a move reports both the old and the new place.
            oldParent = newChild.parent;
            oldIndex = newChild.getIndex();

            // ... Yes so Detach the BoxView from all sibling and parent
            // relationships.
            newChild.detach(false);
        }

        // Do they have a next sibling?
        if (refChild == null) {
            // Appending to an empty parent: the new box closes the ring on itself, so its
            // previousSibling points to itself and getLastChild returns it.
            if (firstChild == null) {
                // ... No so just add them as an only child.
                firstChild = newChild;
                firstChild.previousSibling = newChild; // the first child's previous sibling is the last child
            } else {
                // Otherwise the box is linked after the current last child and becomes the new
                // ring target on the first child.
                final BoxView lastChild = getLastChild();
                if (lastChild == null) {
                    firstChild = newChild;
                } else {
                    lastChild.nextSibling = newChild;
                    newChild.previousSibling = lastChild;
                }
                firstChild.previousSibling = newChild;
            }
        } else {
            if (refChild.parent != this) {
                throw new ViewException(
                    this
                        + " does not have a child "
                        + refChild
                        + ". Trying to insert "
                        + newChild
                        + ". Is this really what you want to do?");
            } else {

                // Inserting before refChild: newChild takes refChild's old previous link. For a
                // first refChild that link is the last child, so the ring stays closed when
                // newChild becomes the new first child.
                if (refChild.isFirstChild()) {
                    firstChild = newChild;
                } else {
                    refChild.getPreviousSibling().nextSibling = newChild;
                }
                newChild.previousSibling = refChild.previousSibling;
                newChild.nextSibling = refChild;
                refChild.previousSibling = newChild;
                assert refChild.previousSibling != null;
            }
        }

        // The root is set after the sibling links; the assert checks the ring rule that every
        // linked box has a previousSibling.
        newChild.parent = this;
        newChild.viewRoot = this.viewRoot;
        assert newChild.previousSibling != null;

        // A newly attached box fires a plain insertion event; a moved box fires one with old
        // parent, old index, new parent and new index. Both are fired from the new position, so
        // they bubble through the new ancestors.
        childCount++;
        viewRoot.boxAttachmentChanged(true, newChild);
        if (oldParent == null) {
            fireStructureChanged(new StructureChangeEvent(newChild, StructureChangeEvent.INSERTED,
                this));
        } else {
            fireStructureChanged(new StructureChangeEvent(newChild, oldParent, oldIndex, this,
                newChild.getIndex()));
        }
    }

    /**
     * Inserts a node after the referenced child node as a child of this node. Nothing happens if
     * either of the boxes is null.
     *
     * @param newChild - the BoxView
     * @param refChild - the reference BoxView to insert after
     */
    public void insertAfter(final BoxView newChild, final BoxView refChild)
        throws ViewException {
        if (newChild == null || refChild == null) {
            return;
        }

        // If refChild is the last child its next sibling is null, and insertBefore then appends,
        // which is the same place.
        insertBefore(newChild, refChild.getNextSibling());
    }

    /**
     * Inserts a new view before a reference view
     *
     * @param newChild the replacement BoxView
     * @param oldChild the reference BoxView
     * @return BoxView the reference BoxView
     */
    public BoxView replaceChild(final BoxView newChild, final BoxView oldChild)
        throws ViewException {
        // The old child is not removed: newChild is inserted in front of it and oldChild stays
        // linked, so a caller that wants a replacement must detach oldChild itself.
        if (oldChild.parent != this) {
            throw new ViewException(
                this
                    + " does not have a child "
                    + oldChild
                    + ". Trying to insert "
                    + newChild
                    + "... is this really what you intended?");
        } else {
            insertBefore(newChild, oldChild);
            return oldChild;
        }
    }

    /**
     * Returns the start position of the node of this box, or null if the box has no node.
     *
     * @param checkTwin - determines whether start- and end-twins are taken into account.
     * @return The start position.
     */
    private DomPosition createStartPoint(final boolean checkTwin) {
        // Anonymous boxes have no node and give no position.
        if (node == null) {
            return null;
        }

        // A box with a previous twin yields a position only when its formatter is a text formatter
        // other than a marker formatter. The formatter's start index is then mapped to a DOM
        // offset, so a text run split over several twins can start in the middle of its node.
        if (checkTwin && hasPreviousAnyTwin()) {
            // following twins only yield a position for text formatters
            final BoxFormatter formatter = getFormatter();
            if (formatter != null && formatter.isTextFormatter()
                && !(formatter instanceof MarkerFormatter)) {
                final TextFormatter textFormatter = (TextFormatter) formatter;
                return new DomPosition(node, textFormatter.toDomOffset(textFormatter.getStartIndex()));
            }
            return null;
        } else {
            // A first or untwinned box starts at offset 0 of its node, except an :after generated
            // box, which is placed at the node's end offset so it sorts after the element's
            // content.
            return new DomPosition(node, (isDOMAfterGeneratedContent()) ? DomPosition
                .getEndOffset(node) : 0);
        }
    }

    /**
     * Returns the end position of the node of this box, or null if the box has no node.
     *
     * @param checkTwin - determines whether start- and end-twins are taken into account.
     * @return The end position.
     */
    private DomPosition createEndPoint(final boolean checkTwin) {
        if (node == null) {
            return null;
        }

        // With checkTwin, a box followed by a twin has no end position of its own; the last twin
        // carries it.
        if (checkTwin && hasNextAnyTwin()) {
            // do NOT return a DOM-Position for boxes followed by twins.
            return null;
        } else {
            return new DomPosition(node, (isDOMAfterGeneratedContent()) ? DomPosition
                .getEndOffset(node) : 0);
        }
    }

    /**
     * Returns the start or end position of the node of this box.
     *
     * @param beginning - determines whether start- or end-point is to be returned.
     * @param checkTwin - determines whether start- and end-twins are taken into account.
     * @return The position or null.
     */
    private final DomPosition createPoint(final boolean beginning, final boolean checkTwin) {
        return (beginning) ? createStartPoint(checkTwin) : createEndPoint(checkTwin);
    }

    /**
     * Find the first position in the document associated to this box view node or its subtree.
     * If no position can be found, null will be returned.
     *
     * @param beginning - determines whether start- or end-point is to be returned.
     * @param checkTwin - determines whether start- and end-twins are taken into account.
     * @return the position or null
     */
    DomPosition findPosition(final boolean beginning, final boolean checkTwin) {
        // Searches this subtree for the first box that yields a point, starting with this box.
        // Forward searches walk in pre-order. The loop returns null as soon as the next box lies
        // outside this subtree, so no position is taken from a neighbour.
        BoxView box = this;
        boolean nodeOnly = true; // if nodeOnly, we descend only to nodes
        DomPosition position = box.createPoint(beginning, checkTwin);

        while (position == null) {
            if (beginning) {
                box = box.iterateNextBoxViewNode();
            } else if (nodeOnly) {
                // if we are in nodeOnly mode, we descend in first
                // iteration
                if (box.hasChildren()) {
                    box = box.getLastChild();
                } else {
                    // no children, so we skip the subtree to not
                    // iterate into the childs preceding boxes
                    nodeOnly = false;
                    box = box.iteratePreviousBoxViewNode();
                }
            } else {
                // we are not long for node only, so we just take the
                // previous box
                box = box.iteratePreviousBoxViewNode();
            }

            // make sure that we do not scan outside of the subtree
            if (box == null || !box.isDescendantOf(this)) {
                return null;
            }

            position = box.createPoint(beginning, checkTwin);
        }

        return position;
    }

    /**
     * Get the first DomPosition of this box: first searching forward with twins taken into
     * account, then forward without twins, and last backward with twins.
     *
     * @return DomPosition
     */
    final DomPosition findFirstPosition() {
        // Three fallbacks in turn: start points honouring twins, start points ignoring twins (so a
        // following twin's node counts), then end points honouring twins. Only a box without a
        // node is expected to end with null, as the assert states.
        DomPosition position = findPosition(true, true);

        if (position != null) {
            return position;
        }

        position = findPosition(true, false);

        if (position != null) {
            return position;
        }

        position = findPosition(false, true);

        if (position != null) {
            return position;
        }

        assert node == null;
        return null;
    }

    /**
     * returns -32768 if one of the boxes does not belong to a document.
     *
     * @param other the box to compare with
     * @return the document order of the first positions of both boxes
     */
    final short comparePosition(final BoxView other) {
        // Compares the first positions of both boxes with DomPosition.compare. If either box
        // yields none, the result is -32768 (Short.MIN_VALUE), which callers can tell apart from
        // an ordering; insertInDocumentOrder treats only -1 as before.
        final DomPosition firstPosition = findFirstPosition();

        if (firstPosition != null) {
            final DomPosition otherFirstPosition = other.findFirstPosition();

            if (otherFirstPosition != null) {
                return (short) DomPosition.compare(firstPosition, otherFirstPosition);
            }

        }

        return Short.MIN_VALUE;
    }

    // use static method instead of public method, since box might be in a
    // different tree
    // and then this code would fail.
    private static final short compareTreeOrder(BoxView box1, BoxView box2) {
        // Pure tree comparison that ignores DOM positions: -1 when box1 comes first in pre-order
        // (also when box1 is an ancestor of box2), 1 when it comes later, 0 for the same box.
        if (box2 == box1) {
            return 0;
        }

        BoxView box1Parent = box1.parent;
        BoxView box2Parent = box2.parent;

        if (box1Parent != box2Parent) {
            // distance ends as the number of box2's ancestors minus the number of box1's. Example:
            // box1 with 3 ancestors and box2 with 1 gives -2, so box1 is lifted two levels before
            // both climb in step to children of their common parent.
            int distance = 0;
            BoxView distanceBox = box2Parent;
            // Are they descendants of one another? We check that because of the
            // optimization "Are they siblings?" below. It would fail when we
            // compare a node with its own child.
            while (distanceBox != null) {
                if (distanceBox == box1) { // box2 is descendant of box1
                    return -1;
                }
                distance++;
                distanceBox = distanceBox.parent;
            }
            distanceBox = box1Parent;
            while (distanceBox != null) {
                if (distanceBox == box2) { // box1 is descendant of box2
                    return 1;
                }
                distance--;
                distanceBox = distanceBox.parent;
            }
            // Build up the ancestor chain
            while (distance < 0) {
                box1 = box1.parent;
                distance++;
            }
            while (distance > 0) {
                box2 = box2.parent;
                distance--;
            }
            box1Parent = box1.parent;
            box2Parent = box2.parent;
            // move up to find a common parent
            while (box1Parent != box2Parent) {
                box1 = box1Parent;
                box1Parent = box1.parent;
                box2 = box2Parent;
                box2Parent = box2.parent;
            }
        }

        // Are they siblings?
        // We compare their place in the list of siblings:
        BoxView boxA = box2.nextSibling;
        // box1 and box2 are now siblings, or ancestors of the originals that are siblings; box1
        // follows box2 only if it is found among box2's next siblings.
        while (boxA != null) {
            if (boxA == box1) {
                return 1; // box1 is after box2
            }
            boxA = boxA.nextSibling;
        }
        return -1;
    }

    /**
     * Orders boxes by their place in the tree through compareTreeOrder; the argument must be a
     * BoxView, or the cast throws ClassCastException.
     */
    public int compareTo(final Object aBoxView) {
        return compareTreeOrder(this, (BoxView) aBoxView);
    }

    /**
     * Inserts the given BoxView at its place in the document order.
     *
     * @param insertMe      - the BoxView to insert.
     * @param insertAllowed - whether the twins of this box are searched too.
     * @throws ViewException - if insertion is not allowed, this is thrown.
     */
    void insertInDocumentOrder(final BoxView insertMe, final boolean insertAllowed)
        throws ViewException {
        // insertMe is detached first so it cannot compare against itself. The children of this
        // box, and with insertAllowed the children of all its twins, are scanned for the child
        // whose position is latest among those before insertMe. insertMe goes right after that
        // child, or in front of the first scanned child when none precedes it.
        if (insertMe != null) {
            // Find the last child that comes before insertMe in document
            // order; insertMe is inserted after it. If there is none, it is
            // inserted in front of the first child.
            BoxView box = this;
            BoxView refChild = null;
            BoxView parent = null;
            BoxView firstPosition = null;

            insertMe.detach(false);

            // Each pass covers one box of the twin chain; without insertAllowed only this box is
            // scanned.
            do {

                // multicolumn boxes are searched through their column boxes
                if (box.getFormatter() != null
                    && box.getFormatter().isMultiColumnFormatter()) {
                    // A multicolumn box holds column boxes; the scan starts in its first column
                    // and moves on to later columns when a column's children run out.
                    box = box.getFirstChild();
                }

                BoxView child = box.getFirstChild();

                // skip top margin children.
                while (child != null && child.isPageMarginBox()
                    && ((PageMarginBox) child).isTopMargin()) {
                    child = child.getNextSibling();
                }

                // firstPosition keeps the first child of this box that is not a top margin box, as
                // the insertion point when nothing precedes insertMe; it is cleared as soon as a
                // preceding child is found.
                if (box == this) {
                    firstPosition = child;
                }

                // page margin and page note boxes are ignored
                while (child != null) {
                    if (!child.isPageMarginBox() && !child.isPageNoteBox()) {
                        // A comparePosition result of -1 means the child's first position is
                        // before insertMe's. Among such children, one whose position is not before
                        // the current refChild replaces it, so refChild ends as the latest
                        // preceding child. A child without a position returns -32768 and never
                        // qualifies.
                        if (child.comparePosition(insertMe) == -1) {

                            if (refChild == null
                                || child.comparePosition(refChild) >= 0) {
                                refChild = child;
                                firstPosition = null;
                            }

                        }
                    }

                    // find the next sibling
                    child = child.getNextSibling();

                    // get first child of next sibling of a column if any
                    if (box.isColumnBox() && child == null) {
                        // At the end of one column the scan continues with the next column's
                        // children, so all columns count as one list. box itself advances too,
                        // which also changes where getNextAnyTwin continues.
                        final BoxView column = box.getNextSibling();
                        if (column != null) {
                            box = column;
                            child = box.getFirstChild();
                        }
                    }
                }

                if (insertAllowed) {
                    box = box.getNextAnyTwin();
                }
            } while (insertAllowed && box != null);

            if (refChild != null) {
                // An anonymous refChild may contain content placed before insertMe. If its end
                // position lies after insertMe's first position, insertMe belongs inside it, so
                // the search recurses into refChild. If that leaves insertMe somewhere other than
                // last, ContainerUtils.repairSiblingOrder runs and the method returns; otherwise
                // insertMe is moved again to follow refChild.
                if (refChild.node == null) {
                    final DomPosition refPosition = refChild.findPosition(false, true);
                    if (refPosition != null) {
                        final DomPosition insertPosition = insertMe.findFirstPosition();
                        if (insertPosition != null
                            && DomPosition.compare(refPosition, insertPosition) == 1) {
                            refChild.insertInDocumentOrder(insertMe, insertAllowed);
                            if (!insertMe.isLastChild()) {
                                ContainerUtils.repairSiblingOrder(insertMe);
                                return;
                            }
                        }
                    }
                }
                // insertMe goes into refChild's parent, which may be a twin or a column of this
                // box, directly after refChild; a null next sibling makes insertBefore append.
                parent = refChild.getParent();
                firstPosition = refChild.getNextSibling();
            } else {
                parent = this;
            }

            parent.insertBefore(insertMe, firstPosition);
        } else {
            return;
        }
    }

    /**
     * Splits the view tree in front of this box. The store switch determines whether the page
     * split or the column split is applied to the tree.
     *
     * @param store - determines whether a column fragment has to be stored or a page fragment.
     */
    public final void splitViewTreeBefore(final short store) {
        ContainerUtils.splitBefore(this, store);
    }

    /**
     * Splits the view tree after this box. The store switch determines whether the page split or
     * the column split is applied to the tree.
     *
     * @param store - determines whether a column fragment has to be stored or a page fragment.
     */
    public final void splitViewTreeAfter(final short store) {
        ContainerUtils.splitAfter(this, store);
    }

    /**
     * Creates a box for the pseudo element of the parent.
     *
     * @return returns the newly created pseudo element.
     */
    BoxView createPseudoBox() {
        // The box is made by the root's view factory below this box, for its node and the
        // parent's pseudo element; the box must have a parent.
        return viewRoot.viewFactory.createView(this, node,
            parent.getPseudoElement());
    }

    /**
     * find the common ancestor of this BoxView and a second BoxView
     *
     * @param aBoxView
     * @return BoxView the common ancestor if there is one
     */
    BoxView findCommonAncestor(final BoxView aBoxView) {
        // The deeper box is lifted until both are at the same depth, then both climb in step until
        // they meet; null if they are in separate trees. Example: depths 4 and 2 give a difference
        // of 2, so this box climbs two levels first. If one box is an ancestor of the other, that
        // ancestor is returned.
        if (aBoxView == null) {
            return null;
        }

        BoxView aRef = this;
        BoxView bRef = aBoxView;
        int depthDifference = this.getAncestorCount() - aBoxView.getAncestorCount();

        // Bring both refs to the same depth
        while (depthDifference < 0) {
            bRef = bRef.parent;
            depthDifference++;
        }

        while (depthDifference > 0) {
            aRef = aRef.parent;
            depthDifference--;
        }

        while (aRef != null && aRef != bRef) {
            aRef = aRef.parent;
            bRef = bRef.parent;
        }
        return aRef;
    }

    /**
     * Returns whether the absolute positions of this subtree need an update.
     */
    abstract boolean requiresAbsolutePositionUpdate();

    public abstract void computeAbsolutePosition();

    /**
     * recompute the absolute positions for all children
     */
    protected void computeAbsolutePositionInSubtree() {
        // Unconditional recursion over the whole subtree, unlike updateAbsolutePositions, which
        // stops at boxes that report no update is needed.
        computeAbsolutePosition();
        for (BoxView child = firstChild; child != null; child = child.getNextSibling()) {
            child.computeAbsolutePositionInSubtree();
        }
    }

    /**
     * Recomputes the absolute positions in the subtree if required.
     */
    final void updateAbsolutePositions() {
        // A box whose requiresAbsolutePositionUpdate is false is skipped along with its whole
        // subtree, so a subclass must report true whenever any of its descendants needs
        // recomputation.
        if (requiresAbsolutePositionUpdate()) {
            computeAbsolutePosition();
            for (BoxView child = getFirstChild(); child != null; child = child
                .getNextSibling()) {
                child.updateAbsolutePositions();
            }
        }
    }

    /**
     * <p/>
     * Checks, if the given location lies within the boundary of this box.
     *
     * @param x - logical horizontal position
     * @param y - logical vertical position
     * @return - boolean
     */
    public abstract boolean contains(int x, int y);

    /**
     * Returns, whether the boundary of the BoxView intersects with the logical rectangle of the
     * given view coordinates.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @return true if the rectangles intersect
     */
    public abstract boolean intersects(int x, int y, int width, int height);

    /**
     * Returns, whether the boundary of the BoxView intersects with the logical rectangle of the
     * given view coordinates.
     *
     * @param rectangle The rectangle
     * @return true if the rectangles intersect
     */
    public boolean intersects(final Rectangle rectangle) {
        // Unpacks the rectangle into the abstract four-argument form; a null rectangle throws
        // NullPointerException.
        return intersects(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Compute the distance to a point
     *
     * @param x
     * @param y
     * @return double
     */
    final double distanceTo(final int x, final int y) {
        // The position is recomputed first so that the distance from the point to the content
        // rectangle uses current coordinates; Boundary.distance does the measuring.
        computeAbsolutePosition();
        return Boundary.distance(x, y, getContent());
    }

    /**
     * <p/>
     * Returns the BoxView associated to the given DOM Node, searching this box and its
     * descendants.
     *
     * @param node - the Node to search for.
     * @return BoxView - the BoxView with the search node.
     */
    public BoxView findBoxViewNode(final Node node) {
        // Checks this box, then searches depth-first in document order; the first match is
        // returned even when later twins show the same node.
        if (node == null) {
            return null;
        }
        return (this.node == node) ? this : findDescendantForNode(node);
    }

    /**
     * Recursively digs into the subtree to find the first descendant box that is associated with
     * <code>node</code>.
     *
     * @param node The node to search for.
     * @return The first descendant box associated with node, or <code>null</code> if none could be
     *         found.
     */
    private BoxView findDescendantForNode(final Node node) {
        // Pre-order depth-first search: each child is tested before its own subtree, and that
        // subtree before the later siblings.
        BoxView child = firstChild;
        BoxView result = null;

        while (child != null) {
            if (child.node == node) {
                return child;
            }
            if ((result = child.findDescendantForNode(node)) != null) {
                return result;
            }
            child = child.nextSibling;
        }
        return null;
    }

    /**
     * Locates the first child box associated with the specified node.
     *
     * @param node The node to search for
     * @return The first child box associated with node, or <code>null</code> if none could be
     *         found.
     */
    BoxView findChildForNode(final Node node) {
        // Only direct children are tested, unlike findDescendantForNode.
        BoxView child = firstChild;

        while (child != null) {
            if (child.node == node) {
                return child;
            }
            child = child.nextSibling;
        }
        return null;
    }

    /**
     * <p/>
     * Returns the box with the deepest node at the given coordinate. This might be this box or
     * one of its descendants.
     *
     * @param x -
     * @param y -
     * @return - BoxView - the box found or null
     */
    public BoxView findBoxViewNode(final int x, final int y) {
        // This box's node depth is the bar to beat, so a descendant wins only if its node lies
        // deeper in the DOM. Otherwise this box is returned if it contains the point, and null if
        // it does not.
        return findDescendantAt(x, y, getNodeDepth());
    }

    private BoxView findDescendantAt(final int x, final int y,
                                     int nodeDepth) {
        // Every child subtree is searched. A candidate replaces the result only when its node
        // depth is strictly greater, and the raised bar is passed to later children. Example: this
        // at depth 3, child A yields a box at depth 5, and child B also yields one at depth 5; A's
        // box is kept.
        BoxView child = firstChild;
        BoxView result = null;
        while (child != null) {
            BoxView tempRes;
            if ((tempRes = child.findDescendantAt(x, y, nodeDepth)) != null) {
                int tempDepth = tempRes.getNodeDepth();
                if (tempDepth > nodeDepth) {
                    result = tempRes;
                    nodeDepth = tempDepth;
                }
            }
            child = child.nextSibling;
        }
        return (result != null) ? result : (contains(x, y)) ? this : null;
    }

    /**
     * Get the depth of the node associated to the box view.
     *
     * @return int the depth of this box view's node.
     */
    public int getNodeDepth() {
        // Computed once and cached. A box with a node uses DomUtils.depth; an anonymous box takes
        // its parent's depth. A result of 0 or less is replaced by the parent's depth plus one.
        // Example: under a parent at depth 4, an anonymous box gets 4, and a box whose node depth
        // comes back as 0 gets 5.
        if (nodeDepth < 0) {
            if (node != null) {
                nodeDepth = DomUtils.depth(node);
            } else {
                nodeDepth = parent.getNodeDepth();
            }
            if (nodeDepth <= 0 && parent != null) {
                nodeDepth = parent.getNodeDepth() + 1;
            }
        }
        return nodeDepth;
    }

    /**
     * Get the parent count of this BoxView.
     *
     * @return Integer of number of parents
     */
    final int getAncestorCount() {
        // Counts ancestors: 0 for a root, 2 for a grandchild.
        int count = 0;
        BoxView aBoxView = parent;
        while (aBoxView != null) {
            aBoxView = aBoxView.parent;
            count++;
        }
        return count;
    }

    /*
     * Collect boxViews in the given list: one map per node depth, mapping each node to its boxes.
     */
    void collectBoxesByDepth(final List result) {
        // Fills result so that entry d is a map from each node at node depth d to the boxes
        // showing it, in pre-order. Generated-content and anonymous boxes are left out, but their
        // subtrees are still walked.
        Map byNode = null;
        final Node viewNode = getNode();

        if (viewNode != null && !isGeneratedContent()) {
            final int depth = getNodeDepth();
            if (depth < result.size()) {
                byNode = (Map) result.get(depth);
            } else {
                // Missing levels are added as empty maps until the list reaches the depth.
                // Example: with result size 2 and depth 4, maps are appended at indices 2, 3 and
                // 4, and the last one is used.
                while (true) {
                    byNode = new LinkedHashMap();
                    result.add(byNode);
                    if (!(depth >= result.size())) {
                        break;
                    }
                }
            }

            // The LinkedHashMap keeps nodes in first-seen order; a node's list grows when twins or
            // other boxes of the same node are met.
            List boxViews = (List) byNode.get(getNode());
            if (boxViews == null) {
                boxViews = new ArrayList(2);
                byNode.put(getNode(), boxViews);
            }
            boxViews.add(this);
        }
        BoxView child = getFirstChild();
        while (child != null) {
            child.collectBoxesByDepth(result);
            child = child.getNextSibling();
        }
    }

    abstract BoxViewBoundary getBoxViewBoundary(int x, int y);

    /**
     * Default false. A subclass returning true makes findClosestBoxAt treat the box itself as a
     * candidate before its content is searched.
     */
    boolean isLayoutBarrier() {
        return false;
    }

    BoxView findClosestBoxAt(final int x, final int y) {
        // Finds the candidate nearest the point among the descendants. Only layout barriers become
        // candidates directly; other boxes contribute what their own descendants yield. A barrier
        // is visited twice: first as a candidate, without advancing because child equals it, then
        // for its own findClosestBoxAt result.
        ComputedStyle currentBox = (ComputedStyle) getFirstChild();
        BoxView result = null;
        BoxView child = null;
        double distance = Double.NaN;
        while (currentBox != null) {
            if (currentBox != child && currentBox.isLayoutBarrier()) {
                // a layout barrier is a candidate itself before its content is searched
                child = currentBox;
            } else {
                child = currentBox.findClosestBoxAt(x, y);
                assert child != currentBox;
            }
            if (child != null) {
                if (result == null) {
                    result = child;
                } else {
                    // The best candidate's distance is computed lazily, at the first comparison. A
                    // strictly smaller distance is needed to replace it, so on a tie the earlier
                    // box is kept.
                    if (Double.isNaN(distance)) {
                        distance = result.distanceTo(x, y);
                    }
                    double childDistance = child.distanceTo(x, y);
                    if (childDistance < distance) {
                        result = child;
                        distance = childDistance;
                    }
                }
            }
            if (currentBox != child) {
                currentBox = (ComputedStyle) currentBox.getNextSibling();
            }
        }
        return result;
    }

    /**
     * Returns the LineBox in the subtree for the given coordinates.
     *
     * @param x - horizontal component
     * @param y - vertical component
     * @return the line box found or null
     */
    public final LineBox findLineBox(final int x, final int y) {
        // Orientation 0 asks for the line box at the point; findLineBoxBefore and findLineBoxAfter
        // pass -1 and 1.
        return findLineBoxAt(0, x, y);
    }

    LineBox findLineBoxAt(final int orientation, final int x, final int y) {
        // Generated content is left out along with its whole subtree. A box with an inline
        // formatter supplies its own line box, and every child's result is then merged with
        // LineBox.closest, so the subtree's single nearest match is returned.
        if (isGeneratedContent()) {
            return null;
        }

        LineBox result = null;
        final BoxFormatter formatter = getFormatter();
        if (formatter != null && formatter.isInlineFormatter()) {
            result = ((InlineFormatter) formatter).findLineBox(orientation, x, y);
        }
        BoxView child = firstChild;
        while (child != null) {
            final LineBox tempResult = child.findLineBoxAt(orientation, x, y);
            if (tempResult != null) {
                if (result != null) {
                    result = result.closest(tempResult, x, y);
                } else {
                    result = tempResult;
                }
            }
            child = child.nextSibling;
        }
        return result;
    }

    /**
     * Looks for the line box before the given coordinate.
     *
     * @param x - horizontal position
     * @param y - vertical position
     * @return - the line box found or null
     */
    final LineBox findLineBoxBefore(final int x, final int y) {
        return findLineBoxAt(-1, x, y);
    }

    /**
     * Looks for the line box after the given coordinate.
     *
     * @param x - horizontal position
     * @param y - vertical position
     * @return - the line box found or null
     */
    final LineBox findLineBoxAfter(final int x, final int y) {
        return findLineBoxAt(1, x, y);
    }

    public final boolean isFirstChild() {
        return parent != null && parent.firstChild == this;
    }

    public final boolean isLastChild() {
        // isFirstChild needs a parent, while this is true for any box without a next sibling,
        // including an unparented one.
        return nextSibling == null;
    }

    public final boolean hasChildren() {
        return firstChild != null;
    }

    /**
     * Check if this box is in the ancestor line.
     *
     * @param ancestor
     * @return boolean
     */
    public final boolean isDescendantOf(final BoxView ancestor) {
        // A childless ancestor cannot contain this box, so false is returned early. Only strict
        // ancestors count: a box is not its own descendant.
        if (ancestor != null && ancestor.hasChildren()) {
            BoxView p = parent;
            while (p != null) {
                if (p == ancestor) {
                    return true;
                }
                p = p.parent;
            }
        }
        return false;
    }

    /**
     * Returns if the box is at the specified edge of it's containing container.
     *
     * @param axis    The format axis.
     * @param atStart - whether the start or the end edge is checked.
     * @return true if the box is at the edge
     */
    protected final boolean isAtContainerEdge(final short axis, final boolean atStart) {
        // Decides whether the box touches the start or end edge of its container on the given
        // axis, recursing upward. A column counts as an edge for axes 0 and 2; pages, the root and
        // absolutely positioned boxes always do; cells defer to their parent.
        if (isColumnBox()) {
            if (axis == 2 || axis == 0) {
                return true;
            }
        }
        if (isPageBox()) {
            return true;
        }
        if (isTableCell()) {
            return (parent.isAtContainerEdge(axis, atStart));
        }
        if (isTableRowGroup()) {
            // A row group qualifies at the start if it is the header or the table's first body,
            // and at the end if it is the footer or the last body; in both cases the parent must
            // be at the same edge.
            final TableRowGroupBox tableRowGroupBox = (TableRowGroupBox) this;
            if (atStart) {
                return (tableRowGroupBox.isHeader()
                    || (tableRowGroupBox.isBody() && tableRowGroupBox.getTable().getFirstBody() == this))
                    && (getParent().isAtContainerEdge(axis, atStart));
            } else {
                return (tableRowGroupBox.isFooter()
                    || (tableRowGroupBox.isBody() && tableRowGroupBox.getTable().getLastBody() == this))
                    && (getParent().isAtContainerEdge(axis, atStart));
            }
        }
        if (isViewRoot()) {
            return true;
        }
        if (isFloatedBoxView()) {
            final FloatBox floatBox = (FloatBox) this;
            if (atStart) {
                // A float counts as at the start only if its y position is not above 0 and its
                // parent is at the start edge; at the end only the parent's edge is checked.
                return floatBox.position.y <= 0
                    && getParent().isAtContainerEdge(axis, true);
            } else {
                return (getParent().isAtContainerEdge(axis, false));
            }
        }

        if (isAbsolutePositioned()) {
            return true;
        }

        // Normal boxes are at the edge when the parent is at the same edge and this box is the
        // parent's first (or last) normal-flow child. The assert records which axis and type
        // combinations are expected here.
        assert axis == 0
            || (axis == 2 && !isColumnBox()) || (axis == 1 && !isPageBox());
        if (getParent().isAtContainerEdge(axis, atStart)) {
            if (atStart) {
                return isFirstNormalFlowChild();
            } else {
                return isLastNormalFlowChild();
            }
        }
        return false;
    }

    /**
     * @return true if box is first Normal Flow Child
     */
    public boolean isFirstNormalFlowChild() {
        // The box must be in normal flow and parented; getFirstNormalFlowChild already skips
        // out-of-flow siblings.
        return isNormalFlow() && parent != null
            && parent.getFirstNormalFlowChild() == this;
    }

    /**
     * Returns true for a BoxView node at the end of the current subtree for a certain type of split
     * containers.
     *
     * @param store
     * @return boolean true if this is the last child of a splittable container
     */
    public final boolean isLastNormalFlowChildOnSplitContainer(final short store) {
        return ContainerUtils.isLastNormalFlowChildOnSplitContainer(this, store);
    }

    /**
     * @return boolean true if the box is the last NormalFlowchild
     */
    public boolean isLastNormalFlowChild() {
        // Requires a parent. An out-of-flow box cannot match, because getLastNormalFlowChild
        // returns only a normal-flow child or null.
        return parent.getLastNormalFlowChild() == this;
    }

    /**
     * Get the root view
     *
     * @return The view root for this tree
     */
    public final ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * Returns the DOM node associated to the box view. All anonymous BoxViews returns null and have
     * to handle accessing their parents.
     *
     * @return Node the Document Node
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Returns a non null value, if the boxView represents a pseudo element.
     *
     * @return the pseudo element or null
     */
    public PseudoClassCombination getPseudoElement() {
        return null;
    }

    /**
     * Get the element associated to the box view. This may require testing the parent tree if there
     * is an anonymous block.
     *
     * @return Element
     */
    public final Element getElementNode() {
        // Climbs past anonymous boxes and non-element nodes such as text until an element is
        // found; null if the root is passed without one.
        if (node == null
            || node.getNodeType() != Node.ELEMENT_NODE) {
            return (parent != null) ? parent.getElementNode() : null;
        } else {
            return (Element) node;
        }
    }

    /**
     * Get the node associated with the box view. This may require testing the parent tree if there
     * is an anonymous block.
     *
     * @return Node
     */
    public final Node getNodeOrAnonymousNode() {
        if (node != null) {
            return node;
        } else {
            return (parent != null) ? parent.getNodeOrAnonymousNode() : null;
        }
    }

    /**
     * Recursive lookup for the nearest not anonymous BoxView among this box and its ancestors.
     *
     * @return BoxView the nearest not anonymous BoxView
     */
    public final BoxView getNonAnonymousBox() {
        // The root is asserted not to be anonymous, so the climb is expected to end at the root at
        // the latest.
        if (!isAnonymous()) {
            return this;
        } else {
            assert !isViewRoot();
            return parent.getNonAnonymousBox();
        }
    }

    public abstract Rectangle getBorderRectangle();

    /**
     * Get the containing block box of the BoxView.
     *
     * @return BoxView
     * @throws IllegalStateException for the view root, or a box outside a tree
     */
    public abstract BoxView getContainingBlockBox();

    /**
     * Get the PageBox for a given BoxView.
     *
     * @return PageBox returns null if the BoxView is not included in a PageBox or if pagination is
     *         disabled.
     */
    public final PageBox getPageBox() {
        // Null whenever pagination is off or the box has no root. Otherwise this box if it is a
        // page box, else the nearest page-box ancestor; the final return yields null once the loop
        // has run out of ancestors.
        if (viewRoot != null && viewRoot.pagedMedia) {
            if (isPageBox()) {
                return (PageBox) this;
            }

            BoxView aBox = parent;
            while (aBox != null) {
                if (aBox.isPageBox()) {
                    return (PageBox) aBox;
                } else {
                    aBox = aBox.parent;
                }
            }
            return (PageBox) aBox;
        } else {
            return null;
        }
    }

    /**
     * Get the column box container for BoxView, which may be the box itself.
     *
     * @return The column box.
     */
    public final ColumnBox getColumnBox() {
        return findColumnBox(true);
    }

    /**
     * Get the column box containing a BoxView
     *
     * @return ColumnBox the containing column box.
     */
    public final ColumnBox getContainingColumnBox() {
        return findColumnBox(false);
    }

    /**
     * The same ancestor walk as getPageBox but without the pagination check; a box without a root,
     * as after detach, yields null.
     */
    private final ColumnBox findColumnBox(final boolean includeSelf) {
        if (viewRoot == null) {
            return null;
        }
        if (includeSelf) {
            if (isColumnBox()) {
                return (ColumnBox) this;
            }
        }

        BoxView aBox = parent;
        while (aBox != null) {
            if (aBox.isColumnBox()) {
                return (ColumnBox) aBox;
            }
            aBox = aBox.parent;
        }
        return (ColumnBox) aBox;
    }

    /**
     * Includes this box itself; null for a box without a root or without an undividable container
     * above it.
     */
    private final UndividableContainer findUndividableAncestor() {
        if (viewRoot == null) {
            return null;
        }
        if (isUndividableContainerBox()) {
            return (UndividableContainer) this;
        }

        BoxView aBox = parent;
        while (aBox != null) {
            if (aBox.isUndividableContainerBox()) {
                return (UndividableContainer) aBox;
            }
            aBox = aBox.parent;
        }
        return (UndividableContainer) aBox;
    }

    /**
     * Get the ancestral undividable box in the specified axis.
     *
     * @param axis The format axis.
     * @return Ancestral undividable box or null.
     */
    public final UndividableContainer getUndividableContainer(final short axis) {
        // Axis 0 maps to the nearest undividable container, 1 to the page box and 2 to the column
        // box; other values give null. isAtContainerEdge and the split checks use the same axis
        // codes.
        switch (axis) {
            case 0:
                return findUndividableAncestor();
            case 1:
                return getPageBox();
            case 2:
                return getColumnBox();
            default:
                return null;
        }
    }

    abstract Rectangle getContent();

    /**
     * Get the padding edge for this Box
     *
     * @return Edge
     */
    public abstract Edge getPaddingEdge();

    /**
     * Returns the selected state of the (immutable) Range associated with the PaintListener.
     *
     * @param paintListener - the PaintListener holding the Range.
     * @return - short - the selected state
     */
    public final short styleRangeSelectedState(final PaintListener paintListener) {
        // The asserts check that the listener belongs to this root and sits at its own key in the
        // root's list, since that key indexes this box's state array.
        assert paintListener.getViewRoot() == viewRoot;
        assert viewRoot.paintListeners.get(paintListener.getKey()) == paintListener;

        return styleRangeSelectedState(paintListener.getKey());
    }

    /**
     * Returns the selected state for the (immutable) Range associated with the PaintListener.
     *
     * @param key - the key into this boxView's styleRangeState array.
     * @return - short - the selected state, 0 if none is set
     */
    public final short styleRangeSelectedState(final int key) {
        // A key beyond the array, or no array at all, reads as state 0, so boxes no listener has
        // touched need no storage.
        return (styleRangeStates != null && styleRangeStates.length > key) ? styleRangeStates[key]
            : 0;
    }

    /**
     * Sets the selected state for the (immutable) Range associated with the PaintListener.
     *
     * @param key   the key into this boxView's styleRangeState array.
     * @param state the state to set.
     * @return - boolean - whether the state was modified
     */
    public boolean setStyleRangeState(final int key, final short state) {
        boolean modified;

        // A nonzero state is a change when the slot is missing or holds another value; state 0 is
        // a change only when an existing slot holds a nonzero value, because a missing slot
        // already reads as 0.
        final boolean exists = (styleRangeStates != null && styleRangeStates.length > key);
        if (state != 0) {
            modified = !exists || styleRangeStates[key] != state;
        } else {
            modified = exists && styleRangeStates[key] != state;
        }

        if (modified) {
            // The array grows to exactly key + 1 and the old entries are copied, leaving new slots
            // at 0. Example: length 2 and key 4 give length 5, with indices 2 and 3 at 0. Any
            // change marks the box for repaint.
            if (!exists) {
                final short[] aux = new short[key + 1];
                if (styleRangeStates != null) {
                    final int s = styleRangeStates.length;
                    for (int i = 0; i < s; i++) {
                        aux[i] = styleRangeStates[i];
                    }
                }
                styleRangeStates = aux;
            }
            styleRangeStates[key] = state;
            markForRepaint();
        }

        return modified;
    }

    public final Range[] getStyleRangeRanges(final PaintListener paintListener) {
        return collectStyleRanges(paintListener, paintListener.getKey());
    }

    final Range[] collectStyleRanges(final PaintListener paintListener,
                                     final int styleRangeKey) {
        assert viewRoot.paintListeners.get(styleRangeKey) == paintListener;

        // A box that is unselected for this listener has no ranges, so the cache is neither grown
        // nor consulted.
        final short styleRangeState = styleRangeSelectedState(styleRangeKey);
        if (styleRangeState == 0) {
            return null;
        }

        // The range cache grows exactly like styleRangeStates, to key + 1 slots with the old rows
        // copied.
        if (styleRanges == null || styleRanges.length <= styleRangeKey) {
            final Range[][] aux = new Range[styleRangeKey + 1][];
            if (styleRanges != null) {
                final int s = styleRanges.length;
                for (int i = 0; i < s; i++) {
                    aux[i] = styleRanges[i];
                }
            }
            styleRanges = aux;
        }

        // The ranges stored on the previous call are handed to computeRanges together with the box
        // and its state, and the result replaces them for the next call.
        final Range[] theRange = paintListener.computeRanges(styleRanges[styleRangeKey],
            (ComputedStyle) this, styleRangeState);
        styleRanges[styleRangeKey] = theRange;

        return theRange;
    }

    /**
     * Checks, whether the layout state is the need-style state (2), and the
     * <code>viewRoot</code> is missing or not aborted.
     *
     * @return - boolean illustrating, whether the style of the box can be updated.
     */
    final boolean isLayoutReady() {
        // True only in the need-style state (2) while layout has not been aborted; a box without a
        // root still counts as ready.
        return getLayoutState() == NEED_STYLE
            && (viewRoot == null || !viewRoot.isAborted());
    }

    /**
     * abstract method, where in concrete classes the concrete box styled is resolved.
     */
    abstract void updateBoxStyle();

    final void revalidateLayout() {
        // Climbs while each parent is also ready, so layout starts at the topmost box of an
        // unbroken run of ready ancestors, and that box's layoutBoxNow then covers this one.
        // Nothing happens if this box is not ready.
        BoxView aBoxView = this;
        if (aBoxView.isLayoutReady()) {
            while (aBoxView.parent != null && aBoxView.parent.isLayoutReady()) {
                aBoxView = aBoxView.parent;
            }
            aBoxView.layoutBoxNow();
        }
    }

    private final void layoutBoxNow() {
        assert isLayoutReady();

        // The formatter's cached font and the computed style are dropped before updateBoxStyle, so
        // the subclass works from the current rules; getComputedStyle rebuilds the style on its
        // next call.
        if (getFormatter() != null) {
            getFormatter().font = null;
        }
        computedStyle = null;
        updateBoxStyle();

        // After the style update the list-item marker is refreshed, paint listeners receive the
        // box, and the root's box list manager is told, except for the root itself.
        if (getFormatter() != null) {
            getFormatter().updateListItemMarker();
        }
        notifyListeners(true);

        if (!isViewRoot()) {
            viewRoot.getBoxListManager().boxStyleUpdated(this);
        }

        // Children are laid out only if they are still ready, so already styled children, and the
        // subtrees below them, are left alone.
        BoxView childBox = firstChild;
        while (childBox != null) {
            if (childBox.isLayoutReady()) {
                childBox.layoutBoxNow();
            }
            childBox = childBox.nextSibling;
        }
        // Going from state 2 to 1 is a lowering, so updateLayoutState also calls invalidateLayout,
        // which tells the root through invalidateBox and invalidates the char sequence.
        updateLayoutState(NEED_LAYOUT);
    }

    /**
     * Invokes a relayout of the element to allow the positioning of any absolutely/relative
     * positioned children elements.
     */
    public abstract void relayout();

    /**
     * Invokes a relayout of the element to allow the positioning of any absolutely/relative
     * positioned children elements.
     *
     * @param theWidth - the overlaying container's width.
     */
    public abstract void relayout(int theWidth);

    /**
     * Invokes a relayout of the element to allow the positioning of any absolutely/relative
     * positioned children elements.
     *
     * @param width  - the overlaying container's width.
     * @param height - the overlaying container's height.
     */
    public abstract void relayout(int width, int height);

    /**
     * Overwrites box's <code>x, y, width</code> and <code>height</code> values.
     *
     * @param x      - the x label of the box's absolute position.
     * @param y      - the y label of the box's absolute position.
     * @param width  - the box's width.
     * @param height - the box's height.
     */
    abstract void setBounds(int x, int y, int width, int height);

    /**
     * Marks the boxView for repainting.
     */
    public abstract void markForRepaint();

    /**
     * direct repaint of the box
     */
    public abstract void repaint();

    /**
     * Paints the given BoxView in it's actual position, dimensions, style.
     *
     * @param g - the graphics context
     */
    public abstract void paint(Graphics2D g);

    /**
     * Get the border edge for the box
     *
     * @return Edge
     */
    public abstract Edge getBorderEdge();

    /**
     * Get the margin edge for the box
     *
     * @return Edge
     */
    public abstract Edge getMarginEdge();

    /**
     * Check the box is anonymous
     *
     * @return boolean
     */
    public abstract boolean isAnonymous();

    /**
     * Check this is a Box with some anonymous content.
     *
     * @return boolean true if this is an anonymous block with nodeless children.
     */
    abstract boolean hasAnonymousContent();

    /**
     * Returns <code>true</code> if the box can hold inline elements, otherwise <code>false</code>.
     *
     * @return - See JavaDoc for canHoldInlines
     */
    abstract boolean canHoldInlines();

    /**
     * Returns <code>true</code> if this box structurally is editable. This implies that there might be
     * positions in this box subtree for cursor insertion points.
     *
     * @return - See description
     */
    public final boolean isEditable() {
        // The root is editable, and so is a block that is not anonymous. An inline generated or
        // form-element box is editable only when its parent is inline. Every other case, anonymous
        // blocks included, depends on hasEditableContent, which looks at the children.
        if (isViewRoot()) {
            return true;
        } else {
            if (isBlock()) {
                if (!isAnonymous()) {
                    return true;
                }
            } else if (isInline()) {
                if (isGeneratedContent() || ((ComputedStyle) this).isFormElement()) {
                    return (getParent() != null && getParent().isInline()) ? true : false;
                }
            }
            return hasEditableContent();
        }
    }

    /**
     * Returns <code>true</code> if this box has editable content, <code>false</code> otherwise. A box
     * has editable content if it is not a form element and if the box isn't generated (generated
     * boxes don't have editable content).
     *
     * @return <code>true</code> if this box has editable content, <code>false</code> otherwise.
     */
    public final boolean hasEditableContent() {
        // Generated boxes have none. A box with children has editable content if any child is
        // editable; a leaf has it unless it is a form element. This method and isEditable call
        // each other, descending one level with each call.
        if (isGeneratedContent()) {
            return false;
        } else {
            if (hasChildren()) {
                BoxView child = getFirstChild();
                do {
                    if (child.isEditable()) {
                        return true;
                    } else {
                        child = child.getNextSibling();
                    }
                } while (child != null);
                return false;
            } else {
                return ((ComputedStyle) this).isFormElement() ? false : true;
            }
        }
    }

    /**
     * Test if this box is a generated content box.
     *
     * @return boolean true if this box is a generated box.
     */
    public final boolean isGeneratedContent() {
        return (isDOMGeneratedContent() || isPagedGeneratedContent());
    }

    /**
     * test if it a paged generated box, like pageNumber or pageCount.
     *
     * @return boolean
     */
    public boolean isPagedGeneratedContent() {
        return false;
    }

    /**
     * Test if this box is generated from a pseudo element.
     *
     * @return boolean true if this is a pseudo element
     */
    public boolean isDOMGeneratedContent() {
        return getPseudoElement() != null;
    }

    /**
     * test if it's an generated before content box.
     *
     * @return boolean
     */
    public final boolean isDOMBeforeGeneratedContent() {
        // The footnote-marker pseudo element counts as before-content, so it is collected and
        // positioned together with :before boxes.
        return (isDOMGeneratedBeforePseudoElement() || isDOMGeneratedFootnoteMarkerPseudoElement());
    }

    /**
     * Test if this BoxView is DOMAfterGeneratedElement
     *
     * @return boolean true if this is a DOM After generated element
     */
    public final boolean isDOMAfterGeneratedContent() {
        return isDOMGeneratedAfterPseudoElement();
    }

    /**
     * Test if this BoxView is generated from the :before pseudoclass
     *
     * @return boolean true if this BoxView is matched from the :before pseudoclass
     */
    public final boolean isDOMGeneratedBeforePseudoElement() {
        return getPseudoElement() == FormatterSelector.beforePseudo;
    }

    /**
     * Test if this BoxView is generated from the footnote marker pseudo element
     *
     * @return boolean true if this is a marker box
     */
    public final boolean isDOMGeneratedFootnoteMarkerPseudoElement() {
        return getPseudoElement() == FormatterSelector.footnoteMarkerPseudo;
    }

    /**
     * Test if this BoxView is generated from the footnote call pseudo element
     *
     * @return boolean true if this is a call box
     */
    public final boolean isDOMGeneratedFootnoteCallPseudoElement() {
        return getPseudoElement() == PseudoElements.footnoteCallPseudo;
    }

    /**
     * Test if this BoxView is generated from the :after pseudoclass
     *
     * @return boolean true if this BoxView is matched with the :after pseudoclass
     */
    public final boolean isDOMGeneratedAfterPseudoElement() {
        return getPseudoElement() == FormatterSelector.afterPseudo;
    }

    /**
     * Get all boxes generated from the :before pseudo css class.
     *
     * @return List
     */
    public List getBeforeGeneratedBoxes() {
        return collectGeneratedBoxes((short) -1);
    }

    /**
     * Get all boxes generated from the :after pseudo css class.
     *
     * @return List
     */
    public List getAfterGeneratedBoxes() {
        return collectGeneratedBoxes((short) 1);
    }

    /**
     * Get all boxes generated from the :before and the :after pseudo classes.
     *
     * @return List
     */
    public List getGeneratedBoxes() {
        return collectGeneratedBoxes((short) 0);
    }

    /**
     * Get generated boxes
     *
     * @param direction -1, 0 or 1 meaning :before generated, both and :after generated
     * @return The list with boxes
     */
    protected List collectGeneratedBoxes(final short direction) {
        // Returns null when there is no root or the direction lies outside -1..1. The boxes for
        // this node come from the root's lookup; a block with none falls back to the generated
        // siblings of its owner box, and failing that this box alone is used.
        if (viewRoot == null
            || direction < -1 || direction > 1) {
            return null;
        }

        final List list = viewRoot.findBoxViewNodes(node);
        List resultList = list;

        /*
         * if no boxes are registered for the node of a block, the generated
         * siblings around its owner box are used.
         */
        if (resultList == null && isBlock()) {
            resultList = collectDOMGeneratedSiblings(direction);
        }

        // if all this did fail, simply return a list, containing this as only
        // entry.
        if (resultList == null) {
            resultList = new ArrayList();
            resultList.add(this);
        }

        if (resultList != null && !resultList.isEmpty()) {
            final List result = new ArrayList();
            // Leading :before children of the first box are collected in order.
            if (direction < 1) {
                BoxView childBox = ((BoxView) resultList.get(0)).getFirstChild();

                while (childBox != null && childBox.isDOMBeforeGeneratedContent()) {
                    result.add(childBox);
                    childBox = childBox.getNextSibling();
                }
            }
            // Trailing :after children of the last box are walked backwards, but each is inserted
            // at the same index, so they end in document order after the before-boxes. Example:
            // with one before-box B and trailing children A1, A2, A2 goes to index 1, then A1 to
            // index 1, giving [B, A1, A2].
            if (direction > -1) {
                final BoxView lastBox = (BoxView) resultList
                    .get(resultList.size() - 1);
                final int size = result.size();
                BoxView childBox = lastBox.getLastChild();

                while (childBox != null && childBox.isDOMAfterGeneratedContent()) {
                    result.add(size, childBox);
                    childBox = childBox.getPreviousSibling();
                }
            }
            return result;
        }

        return null;
    }

    /**
     * Try to collect the generated sibling box views around the owner box.
     *
     * @param direction
     * @return List the List of generatedBox Views
     */
    private List collectDOMGeneratedSiblings(final short direction) {
        // Finds the element's own content box next to this generated box, then gathers the
        // generated boxes of this node lying directly beside it; prepending on the left keeps
        // document order. The walk on each side stops at the first box of a different element.
        final BoxView domGeneratedOwner = findDOMGeneratedOwner();
        if (domGeneratedOwner != null) {
            final List resultList = new ArrayList();
            if (direction < 1) {
                BoxView siblingBox = domGeneratedOwner.getPreviousSibling();
                while (siblingBox != null && siblingBox.isDOMBeforeGeneratedContent()) {
                    final Element siblingElement = siblingBox.getElementNode();
                    if (siblingElement != null && node.equals(siblingElement)) {
                        resultList.add(0, siblingBox);
                        siblingBox = siblingBox.getPreviousSibling();
                    } else {
                        siblingBox = null;
                    }
                }
            }

            if (direction > -1) {
                BoxView siblingBox = domGeneratedOwner.getNextSibling();
                while (siblingBox != null && siblingBox.isDOMAfterGeneratedContent()) {
                    final Element siblingElement = siblingBox.getElementNode();
                    if (siblingElement != null && node.equals(siblingElement)) {
                        resultList.add(siblingBox);
                        siblingBox = siblingBox.getNextSibling();
                    } else {
                        siblingBox = null;
                    }
                }
            }

            return resultList;
        } else {
            return null;
        }
    }

    /**
     * Find the sibling box of the same element that is not generated content.
     *
     * @return BoxView holding the element's own content.
     */
    private BoxView findDOMGeneratedOwner() {
        // A :before box looks to its right and an :after box to its left, passing other generated
        // boxes of the same element, and returns the first box of the element that is not
        // generated. The search ends at the first box of another element; a box that is neither
        // :before nor :after gets null.
        BoxView result = null;
        BoxView box = null;
        final boolean before = isDOMBeforeGeneratedContent();
        final boolean after = isDOMAfterGeneratedContent();

        assert !(before && after);

        if (before || after) {
            if (before) {
                box = getNextSibling();
            } else if (after) {
                assert !before;
                box = getPreviousSibling();
            }

            while (box != null && result == null) {
                final Element boxElement = box.getElementNode();
                if (boxElement != null && boxElement == node) {
                    if (!box.isDOMGeneratedContent()) {
                        result = box;
                    }
                    if (before) {
                        box = box.getNextSibling();
                    } else if (after) {
                        box = box.getPreviousSibling();
                    }
                } else {
                    // no more boxes of this element, terminate the search
                    box = null;
                }
            }
        }

        return result;
    }

    /**
     * <p/>
     * Returns the computed style of this box, computing it if necessary.
     *
     * @return - ComputedCSSStyleDeclaration - the computed style
     */
    public final ComputedCSSStyleDeclaration getComputedStyle() {
        // Computed on first use and cached; layoutBoxNow and setLayoutState(2) clear the cache, so
        // the next call rebuilds it through computeComputedStyle.
        if (computedStyle == null) {
            computedStyle = computeComputedStyle();
        }
        return computedStyle;
    }

    /**
     * Creates a computed style
     *
     * @return a new instance created for the actual document structure
     */
    abstract ComputedCSSStyleDeclaration computeComputedStyle();

    /**
     * Returns the stack level of this box: its computed z-index, 0 for auto.
     */
    public int getStackLevel() {
        final CSSValueImpl zIndex =
            (CSSValueImpl) getComputedStyle().getPropertyCSSValue(CSSPropertyConstants.CSS_Z_INDEX);
        return zIndex.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER
            ? (int) zIndex.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) : 0;
    }

    public abstract int getHeight();

    public abstract int getWidth();

    /**
     * Returns the x coordinate
     *
     * @return The x coordinate
     */
    public abstract int getX();

    /**
     * Returns the y coordinate
     *
     * @return The y coordinate
     */
    public abstract int getY();

    /**
     * compute the min width this box will occupy in the given width.
     *
     * @param availableWidth
     * @return the min width
     */
    public abstract int computeMinWidth(int availableWidth);

    /**
     * compute the max width this box will occupy in the given width.
     *
     * @param availableWidth
     * @return the max width
     */
    public abstract int computeMaxWidth(int availableWidth);

    /**
     * compute the minimum height of the box.
     *
     * @return minimum height
     */
    abstract int computeMinHeight();

    /**
     * compute the maximum height of the box.
     *
     * @return maximum height
     */
    abstract int computeMaxHeight();

    /**
     * Get the formatter for the box
     *
     * @return The BoxFormatter for this box.
     */
    public abstract BoxFormatter getFormatter();

    /**
     * Check if the the BoxView is concrete BoxView
     *
     * @return true if this is a BoxView
     */
    public boolean isBoxView() {
        return false;
    }

    /**
     * Check the box is a Block
     *
     * @return boolean
     */
    public boolean isBlockBoxView() {
        return false;
    }

    /**
     * Test if this is a FloatBoxView
     *
     * @return boolean true if this is a FloatBoxView
     */
    public boolean isFloatedBoxView() {
        return false;
    }

    /**
     * Test if this is a TableCellBoxView
     *
     * @return boolean
     */
    public boolean isTableCellBoxView() {
        return false;
    }

    /**
     * Test if this is a InlineBoxView
     *
     * @return boolean
     */
    public boolean isInlineBoxView() {
        return false;
    }

    /**
     * Check if this is a TableRowBoxView
     *
     * @return true if this is a TableRowBoxView
     */
    public boolean isTableRowBoxView() {
        return false;
    }

    /**
     * Test if this is a TableRowGroupBoxView
     *
     * @return true if is a TableRowGroupBoxView
     */
    public boolean isTableRowGroupBoxView() {
        return false;
    }

    /**
     * Check that the box is a valid undividable container.
     *
     * @return boolean true if this is an undividable container box, otherwise false.
     */
    public boolean isUndividableContainerBox() {
        return false;
    }

    /**
     * Returns the type of the BoxView.
     *
     * @return - short
     */
    public abstract short getBoxViewType();

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a column box.
     */
    public final boolean isColumnBox() {
        return getBoxViewType() == COLUMN_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView.
     *
     * @return true if this is a PageBox.
     */
    public final boolean isPageBox() {
        return getBoxViewType() == PAGE_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a page note box
     */
    public final boolean isPageNoteBox() {
        return getBoxViewType() == PAGE_NOTE_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a page margin box
     */
    public final boolean isPageMarginBox() {
        return getBoxViewType() == PAGE_MARGIN_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a ViewRootBox
     */
    public final boolean isViewRoot() {
        return getBoxViewType() == VIEWROOT_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView.
     *
     * @return true if this is an inline type boxview
     */
    public final boolean isInline() {
        return getBoxViewType() == INLINE_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a blockbox
     */
    public final boolean isBlock() {
        return getBoxViewType() == BLOCK_BOX_VIEW_TYPE;
    }

    /**
     * Check the type of this BoxView
     *
     * @return true if this is a float box view
     */
    public final boolean isFloat() {
        return getBoxViewType() == FLOATED_BOX_VIEW_TYPE;
    }

    /**
     * Check the box type
     *
     * @return true if this box is a TableRowGroupBox
     */
    public final boolean isTableRowGroup() {
        return getBoxViewType() == TABLE_ROW_GROUP_BOX_VIEW_TYPE;
    }

    /**
     * Check the box type
     *
     * @return true if this is a TableRowBox
     */
    public final boolean isTableRow() {
        return getBoxViewType() == TABLE_ROW_BOX_VIEW_TYPE;
    }

    /**
     * Check the box type
     *
     * @return true if this is a TableCellBox
     */
    public final boolean isTableCell() {
        return getBoxViewType() == TABLE_CELL_BOX_VIEW_TYPE;
    }

    public boolean isTableCaption() {
        return false;
    }

    /**
     * Test if this box view requires a table. Default this flag is always false.
     *
     * @return boolean true if this BoxView requires a table
     */
    public boolean requiresTable() {
        return false;
    }

    /**
     * Test if this BoxView is a replaced element.
     *
     * @return boolean true if this is a replaced element
     */
    public abstract boolean isReplacedElement();

    /**
     * Test if this boxView can be split across lines.
     *
     * @return boolean
     */
    public boolean isLineSplittable() {
        return false;
    }

    /**
     * test if this boxview is a linefragment.
     *
     * @return boolean
     */
    public boolean isLineFragment() {
        return false;
    }

    /**
     * Get the numeric value for a given CSS property
     *
     * @param aPropertyName A css property name
     * @return short the numeric value
     */
    public abstract short getCSSNumericalStringValue(final String aPropertyName);

    /**
     * Check whether this box is positioned absolutely
     *
     * @return boolean true if this box is absolutely positioned
     */
    public abstract boolean isAbsolutePositioned();

    /**
     * Check whether this box element is in the Normal Flow
     *
     * @return <code>true</code> if this box is located in the normal flow, false otherwise.
     */
    public abstract boolean isNormalFlow();

    /**
     * Returns the float type for the box.
     *
     * @return The float type
     */
    public abstract short getFloatType(boolean absolute);

    /**
     * Return whether a box is allowed to split its formatting contents. The default is
     * <code>false</code>.
     *
     * @return boolean
     */
    boolean canSplit() {
        return false;
    }

    /**
     * @return baseline of this box
     */
    public abstract int getBaseline();

    public void revalidate(final short aLayoutState) {
        // The box-specific invalidation and validation steps are supplied by the subclasses.
        invalidate(aLayoutState);
        validate();
    }

    public abstract void invalidate(short aLayoutState);

    /**
     * Performs the box specific part of the invalidation.
     */
    abstract void invalidateState(final short aLayoutState);

    public abstract void validate();

    public final short getLayoutState() {
        return layoutState;
    }

    /**
     * Raises the layout state of the boxView, if it is lower than the given one.
     */
    public void setLayoutState(final short aLayoutState) {
        // Only raises the state; an equal or lower value is ignored, so lowering goes through
        // updateLayoutState. Raising to need-style (2) drops the cached computed style. When the
        // root rises to 1 or 2, the wrapper holding it, if any, is told through
        // setWrapperLayoutState.
        assert aLayoutState <= NEED_STYLE;
        if (layoutState < aLayoutState) {
            if (aLayoutState == NEED_STYLE) {
                computedStyle = null;
            }
            layoutState = aLayoutState;

            if ((layoutState <= NEED_STYLE)
                && (layoutState >= NEED_LAYOUT) && isViewRoot()) {
                final InnerXHTMLReplacedElement wrapper = ((ViewRoot) this)
                    .getViewRootWrapper();
                if (wrapper != null) {
                    wrapper.setWrapperLayoutState();
                }
            }
        }
    }

    /**
     * Sets the layout state unconditionally. Lowering the state invalidates the layout.
     *
     * @param aLayoutState new layout state.
     */
    final void updateLayoutState(final short aLayoutState) {
        // Sets the state even when that lowers it; any lowering first calls invalidateLayout so
        // that the root and the char sequence learn that the box needs new work.
        if (aLayoutState < this.layoutState) {
            invalidateLayout();
        }
        this.layoutState = aLayoutState;
    }

    /**
     * Sets layout state recursively for all BoxView's in the subtree
     *
     * @param aLayoutState - new layoutState.
     */
    public final void setLayoutStateInSubtree(final short aLayoutState) {
        // Each box only rises, so in a subtree with mixed states every box ends at aLayoutState or
        // higher.
        setLayoutState(aLayoutState);

        ComputedStyle child = (ComputedStyle) getFirstChild();
        while (child != null) {
            child.setLayoutStateInSubtree(aLayoutState);
            child = (ComputedStyle) child.getNextSibling();
        }
    }

    /**
     * Sets layout state for the children of this boxView, EXCLUDING this boxView
     *
     * @param aLayoutState - new layoutState.
     */
    final void setLayoutStateForChildren(final short aLayoutState) {
        // Affects direct children only; their own descendants keep their states.
        ComputedStyle child = (ComputedStyle) getFirstChild();
        while (child != null) {
            child.setLayoutState(aLayoutState);
            child = (ComputedStyle) child.getNextSibling();
        }
    }

    /**
     * Invalidates the layout of this box at the viewRoot and its char sequence.
     */
    final void invalidateLayout() {
        // Needs viewRoot to be set, and detach clears it.
        viewRoot.invalidateBox(this);
        if (viewCharSequence != null) {
            viewCharSequence.invalidate();
        }
    }

    /**
     * Registers <code>this</code> with it's viewRoot. <code>this</code> must
     * already have a viewRoot.
     */
    final void registerWithRoot() {
        viewRoot.registerBox(this);
    }

    final boolean isEmptyInlineBlock() {
        // True for a non-root block that has its own node or anonymous content, is formatted by an
        // inline formatter, is not generated, and has no editable children. A block reaching the
        // formatter test must have a formatter.
        return isBlock() &&
            (!isAnonymous() || hasAnonymousContent()) &&
            !isViewRoot() &&
            (getFormatter().isInlineFormatter())
            && !isGeneratedContent()
            && (!hasChildren() || !hasEditableContent());
    }

    public ViewCharSequence getViewCharSequence() {
        // Built once per box by case: the root gets a ViewRootCharSequence; page margin and note
        // boxes get none; empty inline blocks get an empty sequence; boxes without editable
        // content get one only if editable and in flow; leaves get a text sequence for text and an
        // empty one for in-flow replaced elements; boxes with editable children get a
        // ChildrenViewCharSequence. A null result is not cached.
        if (viewCharSequence == null) {
            if (isViewRoot()) {
                viewCharSequence = new ViewRootCharSequence((ViewRoot) this);
            } else if (isPageMarginBox() || isPageNoteBox()) {
                // margin and note boxes get no char sequence
            } else if (isEmptyInlineBlock()) {
                viewCharSequence = new EmptyViewCharSequence(this);
            } else if (!hasEditableContent()) {
                if (isEditable() && isNormalFlow()) {
                    viewCharSequence = new EmptyViewCharSequence(this);
                }
            } else if (!hasChildren()) {
                assert !(isViewRoot());

                final BoxFormatter formatter = getFormatter();
                if (formatter.isTextFormatter()) {
                    viewCharSequence = new TextViewCharSequence(this);
                } else if (formatter.isReplacedElementFormatter() && isNormalFlow()) {
                    viewCharSequence = new EmptyViewCharSequence(this);
                } else if (isBlock() && formatter.isInlineFormatter()
                    && isEmptyInlineBlock()) {
                    viewCharSequence = new EmptyViewCharSequence(this);
                }

                assert (viewCharSequence == null)
                    || (!(viewCharSequence instanceof ChildrenViewCharSequence))
                    || isEmptyInlineBlock();
            } else {
                viewCharSequence = new ChildrenViewCharSequence(this);
            }
        }

        return viewCharSequence;
    }

    final void resetViewCharSequence() {
        // Only for parented boxes: this box's sequence is dropped so it is rebuilt, and the
        // parent's is invalidated because it covers this box's text.
        if (parent != null) {
            viewCharSequence = null;
            parent.invalidateViewCharSequence();
        }
    }

    public final void invalidateViewCharSequence() {
        if (viewCharSequence != null) {
            viewCharSequence.invalidate();
        }
    }

    /**
     * The nearest box, this one included, whose formatter is a block formatter; null if no
     * ancestor has one.
     */
    private final ComputedStyle findEnclosingBlock() {
        BoxView result = this;
        while (result != null) {
            final BoxFormatter formatter = result.getFormatter();
            if (formatter != null && formatter.isBlockFormatter()) {
                return (ComputedStyle) result;
            } else {
                result = result.parent;
            }
        }
        return null;
    }

    /**
     * Check the BoxViews of this and the given box are in the same block context.
     *
     * @param aBoxView
     * @return true if this and the given box are in the same block context.
     */
    final boolean isInBlockContext(final BoxView aBoxView) {
        // True when the common ancestor is not the root and its enclosing block has a block
        // formatter.
        final BoxView result = findBlockContainer(aBoxView);

        if (result == null) {
            return false;
        }

        final BoxFormatter formatter = result.getFormatter();
        return (formatter != null) ? formatter.isBlockFormatter() : false;
    }

    ComputedStyle findBlockContainer(final BoxView aBoxView) {
        final BoxView ancestor = findCommonAncestor(aBoxView);
        return ancestor.isViewRoot() ? null : ancestor.findEnclosingBlock();
    }

    /**
     * Find the ancestor float box if any.
     *
     * @param type the float type
     * @return null or the ancestor float box
     */
    public final FloatBox getFloatAncestor(final short type) {
        // Starts at the parent, so a float box never finds itself; each float ancestor's
        // getFloatType(true) is compared with the requested type.
        for (BoxView ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor.isFloatedBoxView()) {
                if (((FloatBox) ancestor).getFloatType(true) == type) {
                    return (FloatBox) ancestor;
                }
            }
        }
        return null;
    }

    /**
     * <p/>
     * Notifies all paint listeners of the viewRoot.
     *
     * @param formatting - whether the box or its formatter is passed
     */
    void notifyListeners(final boolean formatting) {
        // layoutBoxNow calls this with true, so each listener in the root's list receives the box;
        // with false it receives the box's formatter instead.
        final ListenerList paintListeners = viewRoot.paintListeners;
        final int noListeners = paintListeners != null ? paintListeners.size() : 0;
        if (noListeners > 0) {
            for (int i = 0; i < noListeners; i++) {
                final PaintListener paintListener = (PaintListener) paintListeners
                    .get(i);
                if (formatting) {
                    paintListener.updateBox(this);
                } else {
                    paintListener.updateFormatter(getFormatter());
                }
            }
        }
    }

    /**
     * entry point for a recursive removal of <code>this</code> from the viewtree.
     */
    void removeFromTree() {

        // Only a parented box or the root is removed. The subtree is cleaned first, while the
        // parent links still let resetViewCharSequence reach the parents; then the box is unlinked
        // together with its twin links.
        if (getParent() != null || isViewRoot()) {
            cleanupSubtree();
            this.detachFromParent();
        }
    }

    void removeWithTwins() {
        // For the root, the tree is cleaned and each child is unlinked, with next read before
        // detaching. For other boxes, every box in the twin chain, regular and fraternal, is
        // removed, starting from the first.
        if (isViewRoot()) {
            cleanupSubtree();
            for (BoxView child = getFirstChild(); child != null; ) {
                final BoxView next = child.getNextSibling();
                child.detachFromParent();
                child = next;
            }
        } else {
            BoxView next;
            for (BoxView aBox = getFirstAnyTwin(); aBox != null; ) {
                next = aBox.getNextAnyTwin();
                aBox.removeFromTree();
                aBox = next;
            }
        }
    }

    void cleanupSubtree() {
        // Post-order: the children are cleaned before the box itself clears its cached layout,
        // drops its char sequence and unregisters from the root.
        assert isViewRoot() || parent != null;

        BoxView childBox = getFirstChild();
        while (childBox != null) {
            childBox.cleanupSubtree();
            childBox = childBox.getNextSibling();
        }

        clearCachedLayout();
        resetViewCharSequence();
        viewRoot.unregisterBox(this);
    }

    abstract void disposeBox();

    /**
     * Removes this box and its twins from the tree and releases what the boxes hold.
     */
    final void dispose() {
        disposeBox();
        removeWithTwins();
    }

    /**
     * Whether breaking is avoided in this box, or from its parent on, up to its container of the
     * scope.
     */
    final boolean hasForbiddenBreak(final short scope, final boolean includeSelf) {
        final BoxView start = includeSelf ? this : parent;
        return start != null && ContainerUtils.findForbiddenBox(start, scope) != null;
    }

    abstract void clearCachedLayout();

    /**
     * Notify all listeners having registered a StructureChangeListener, here and at the ancestors.
     *
     * @param evt
     */
    protected void fireStructureChanged(final StructureChangeEvent evt) {
        // Listener exceptions are logged through the root and do not stop delivery. The event then
        // goes to the parent, so a listener on an ancestor sees every change below it;
        // insertBefore and detach rely on this by firing while the parent link is set.
        if (listenerList != null) {
            final Object[] listeners = listenerList.getListenerList();

            for (int i = 0; i < listeners.length; i++) {
                if (listeners[i] instanceof StructureChangeListener) {
                    try {
                        ((StructureChangeListener) listeners[i])
                            .structureChanged(evt);
                    } catch (final Exception e) {
                        logException(e);
                    }
                }
            }
        }
        final BoxView parent = getParent();
        if (parent != null) {
            parent.fireStructureChanged(evt);
        }
    }

    public void addStructureChangeListener(final StructureChangeListener l) {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        listenerList.add(StructureChangeListener.class, l);
    }

    public void removeStructureChangeListener(final StructureChangeListener l) {
        if (listenerList != null) {
            listenerList.remove(StructureChangeListener.class, l);
        }
    }

    final boolean hasListeners() {
        return listenerList != null && listenerList.getListenerCount() > 0;
    }

    public abstract void setGroups(HashSet aHashSet);

    public abstract HashSet getGroups();

    /**
     * Dumps this documents' view tree
     *
     * @param debugInfo - whether the neighbour boxes are printed too
     */
    public void dumpViewTree(final boolean debugInfo) {
        dumpSubtree("", debugInfo);
    }

    /**
     * Dumps the view tree.
     *
     * @param filler    - the indentation
     * @param debugInfo - whether the neighbour boxes are printed too
     */
    private void dumpSubtree(final String filler, final boolean debugInfo) {
        // Prints one line per box in pre-order, indenting each child three spaces more than its
        // parent.
        if (debugInfo) {
            System.out.println(filler + "[" + this + "] (p: " + getParent()
                + ", fc: " + getFirstChild() + ", ns: " + getNextSibling()
                + ", ps: " + getPreviousSibling() + ", lc: " + getLastChild()
                + ")");
        } else {
            System.out.println(filler + "[" + this + "]");
        }
        for (BoxView child = getFirstChild(); child != null; child = child
            .getNextSibling()) {
            child.dumpSubtree("   " + filler, debugInfo);
        }
    }

    /**
     * The data of the table this box is (rows, columns and cells for the editor's table tools);
     * boxes other than tables have none.
     */
    public TableData getTableData() {
        return null;
    }

    /**
     * The DOM range this box shows: from the caret before its content to the caret after it, or
     * the whole node when the box has no caret positions. Null for a box without a node.
     */
    public Range getBoxViewRange() {
        final Node aNode = getNodeOrAnonymousNode();
        if (aNode == null) {
            return null;
        }
        if (this instanceof ComputedStyle) {
            final BoxViewBoundary start = ((ComputedStyle) this).getStartBoundary();
            final BoxViewBoundary end = ((ComputedStyle) this).getEndBoundary();
            if (start != null && end != null) {
                return new BoundaryContainer(start.getContainer(), start.getOffset(), end.getContainer(),
                    end.getOffset());
            }
        }
        return new BoundaryContainer(aNode);
    }

    /**
     * Image classes tried in turn on loaded image data: SVG, raster images (ImageIO), PDF.
     */
    private static final String[] IMAGE_CLASS_NAMES = {"com.dallator.util.imageloader.SVGImage", "com.dallator.util.imageloader.RasterImage",
        "com.dallator.util.image.PDFImg"};

    /**
     * Loads the image named by a URI value (relative to the base URI of this box's node) and
     * returns it as an image resource. The current resource is returned unchanged when it shows the
     * same URL, and disposed when another image replaces it. With useCache the image data is kept
     * in (and read from) the view root's image cache; with reportErrors a failed load is logged.
     * The value is a URI, or a string or attr() result holding the location; any other value, or
     * an empty location, gives null.
     */
    public ImageResource loadImageResource(final ImageResource current, final CSSValueImpl source,
            final boolean useCache, final boolean reportErrors) {
        if (source == null || source.getCssValueType() != CSSValue.CSS_PRIMITIVE_VALUE
                || !source.isLoadableDestination() || source.getStringValue().length() == 0) {
            if (current != null) {
                current.dispose();
            }
            return null;
        }
        final Node aNode = getNodeOrAnonymousNode();
        final URL url;
        try {
            url = ImportHandler.resolveUrl(aNode != null ? DomUtils.getBaseUri(aNode) : null,
                source.getStringValue());
        } catch (MalformedURLException e) {
            if (reportErrors) {
                logException(e);
            }
            return current;
        }
        if (current != null && current.getLayoutBox() instanceof ExternalImage
                && url.equals(((ExternalImage) current.getLayoutBox()).getURL())) {
            return current;
        }
        if (current != null) {
            current.dispose();
        }
        final ExternalImage image = new ExternalImage(url, new ResourceLoader(), IMAGE_CLASS_NAMES,
            useCache ? viewRoot.getImageCache().getStorage() : null, null);
        if (reportErrors && image.getError() != null) {
            logException(image.getError());
        }
        return new ImageResource(image);
    }

    public void logException(final Throwable t) {
        // A box without a root drops the exception without logging it.
        if (viewRoot != null) {
            viewRoot.logException(t);
        }
    }

    BoxView cloneBox() {
        return doClone();
    }

    /**
     * The default refuses; a subclass that can be cloned overrides doClone, and cloneBox is the
     * entry point.
     */
    BoxView doClone() {
        throw new UnsupportedOperationException("clone not possible for ViewRoot.");
    }

    /**
     * @param containerAxis The container axis.
     * @return true if this box is in a layouted undividable container.
     */
    public final boolean isInsideLayoutedUndividableContainer(
        final short containerAxis) {
        // Asks the root whether the undividable container on the given axis is among its laid-out
        // containers.
        return viewRoot.isLayoutedContainer(getUndividableContainer(containerAxis));
    }

    /**
     * @param containerAxis The container axis.
     * @return boolean
     */
    public final boolean hasBeenSplitted(final short containerAxis) {
        // A container counts as split when it exists but the root does not list it as laid out; no
        // container means not split.
        final UndividableContainer container = getUndividableContainer(containerAxis);
        return container != null && !viewRoot.isLayoutedContainer(container);
    }

    /**
     * Get the content of all :before generated boxes
     *
     * @return The concatenated string of all text child boxes
     */
    public final String getTextContentDOMGeneratedBeforeElement() {
        return getGeneratedText(this, true);
    }

    /**
     * Get the text content of the associated node. All generated boxes are ignored.
     *
     * @return String
     */
    public final String getTextContent() {
        return (node != null) ? DomUtils.getTextContent2(node) : null;
    }

    /**
     * Get the content of all :after generated boxes
     *
     * @return The concatenated string of all text child boxes
     */
    public final String getTextContentDOMGeneratedAfterElement() {
        return getGeneratedText(this, false);
    }

    /**
     * @param before whether the :before or the :after boxes are used
     * @return generated text, or null in case no text is generated.
     */
    private String getGeneratedText(final BoxView aBoxView, final boolean before) {
        // Collects text from the generated boxes of the requested side: a text box adds its
        // formatter's text, and other boxes have their children searched by appendGeneratedText.
        // The result is null when no text was found.
        StringBuffer result = null;
        BoxView child = null;
        final List generatedBoxes;
        if (before) {
            generatedBoxes = aBoxView.getBeforeGeneratedBoxes();
        } else {
            generatedBoxes = aBoxView.getAfterGeneratedBoxes();
        }

        if (generatedBoxes != null) {
            int boxIndex = 0;
            while (boxIndex < generatedBoxes.size()) {
                child = (BoxView) generatedBoxes.get(boxIndex);
                if (child.getFormatter().isTextFormatter()) {
                    if (result == null) {
                        result = new StringBuffer();
                    }
                    result.append(((TextFormatter) child.getFormatter()).getText());
                } else {
                    if (child.hasChildren()) {
                        result = appendGeneratedText(child.getFirstChild(), before, result);
                    }
                }
                boxIndex++;
            }
        }
        return (result == null) ? null : result.toString();
    }

    private StringBuffer appendGeneratedText(BoxView aBoxView, final boolean before,
                                             StringBuffer aStringBuffer) {
        // When the first box of a sibling list is a text box, the whole list is treated as text
        // and only generated boxes of the requested side add their text; otherwise each sibling's
        // children are searched recursively. The buffer is created on the first text found and
        // passed back up.
        if (aBoxView == null) {
            return aStringBuffer;
        }
        if (aBoxView.getFormatter().isTextFormatter()) {
            if (aStringBuffer == null) {
                aStringBuffer = new StringBuffer();
            }
            // text boxes are assumed to have no children
            while (aBoxView != null) {
                if ((before && aBoxView.isDOMBeforeGeneratedContent())
                    || (!before && aBoxView.isDOMAfterGeneratedContent())) {
                    if (aBoxView.getFormatter().isTextFormatter()) {
                        aStringBuffer.append(((TextFormatter) aBoxView
                            .getFormatter()).getText());
                    }
                }
                aBoxView = aBoxView.getNextSibling();
            }
        } else {
            while (aBoxView != null) {
                if (aBoxView.hasChildren()) {
                    aStringBuffer = appendGeneratedText(aBoxView.getFirstChild(),
                        before, aStringBuffer);
                }
                aBoxView = aBoxView.getNextSibling();
            }
        }

        return aStringBuffer;
    }

    /**
     * Raises the layout state of this box to the given one, of its whole subtree for the
     * need-style state, and marks its ancestors for layout, since its size may change.
     */
    void applyLayoutState(final short state) {
        if (state == NEED_STYLE) {
            setLayoutStateInSubtree(state);
        } else {
            setLayoutState(state);
        }
        for (BoxView ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
            ancestor.setLayoutState(NEED_LAYOUT);
        }
    }

    /**
     * The border box of this box, the area it takes in the view.
     */
    public Rectangle getBox() {
        return getBorderRectangle();
    }

    public Rectangle getAbsoluteBounds() {
        return getBorderRectangle();
    }

    public Rectangle getPaddingRectangle() {
        return getBorderRectangle();
    }

    public Rectangle getContentRectangle() {
        return getContent();
    }

    public int getPaddingBoxWidth() {
        return getPaddingRectangle().width;
    }

    public int getMarginBoxWidth() {
        return getWidth();
    }

    public int getMarginBoxHeight() {
        return getHeight();
    }

    public int getMarginLeftValue() {
        return getMarginEdge() != null ? getMarginEdge().left.pixel : 0;
    }

    public int getMarginRightValue() {
        return getMarginEdge() != null ? getMarginEdge().right.pixel : 0;
    }

    public int getMarginTopValue() {
        return getMarginEdge() != null ? getMarginEdge().top.pixel : 0;
    }

    /**
     * The horizontal distance of this box from the other one.
     */
    public int getXOffsetRelativeTo(final BoxView other) {
        return other != null ? getX() - other.getX() : getX();
    }

    public boolean isLeftToRightDirection() {
        return getCSSNumericalStringValue(CSSPropertyConstants.CSS_DIRECTION) != CSSPropertyConstants.CSS_RTL;
    }

    /**
     * The formatter keeps the font and the text properties of the box.
     */
    public BoxFormatter getFontData() {
        return getFormatter();
    }

    public BoxFormatter getTextData() {
        return getFormatter();
    }

    public java.awt.Font getFont() {
        return getFormatter() != null ? getFormatter().getFont() : null;
    }

    public ListMarker getListItemMarker() {
        return getFormatter() != null ? getFormatter().getListItemMarker() : null;
    }

    /**
     * The mouse cursor the cursor property of this box asks for.
     */
    public java.awt.Cursor getCursor() {
        switch (getCSSNumericalStringValue(CSSPropertyConstants.CSS_CURSOR)) {
            case CSSPropertyConstants.CSS_CROSSHAIR:
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);
            case CSSPropertyConstants.CSS_POINTER:
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
            case CSSPropertyConstants.CSS_MOVE:
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR);
            case CSSPropertyConstants.CSS_TEXT:
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR);
            case CSSPropertyConstants.CSS_WAIT:
            case CSSPropertyConstants.CSS_PROGRESS:
                return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
            default:
                return java.awt.Cursor.getDefaultCursor();
        }
    }

    public final boolean isFormatterNull() {
        return getFormatter() == null;
    }

    /**
     * The content of this box is laid out in lines.
     */
    public final boolean isContentInline() {
        return getFormatter() != null && getFormatter().isInlineFormatter();
    }

    /**
     * The content of this box are blocks stacked on each other.
     */
    public final boolean isContentBlock() {
        return getFormatter() != null && getFormatter().isBlockFormatter();
    }

    public final boolean isContentText() {
        return getFormatter() != null && getFormatter().isTextFormatter();
    }

    public final boolean isContentGeneratedText() {
        return getFormatter() != null && getFormatter().isGeneratedTextFormatter();
    }

    public final boolean isContentReplacedElementContent() {
        return getFormatter() != null && getFormatter().isReplacedElementFormatter();
    }

    public final boolean isTableBoxSemantic() {
        return getFormatter() != null && getFormatter().isTableFormatter();
    }

    public final boolean isTextBoxSemantic() {
        return isContentText();
    }

    /**
     * True for the top-level box of a view root in continuous media, which holds the whole
     * document.
     */
    public final boolean isContinuousBox() {
        return parent != null && parent.isViewRoot() && viewRoot != null && !viewRoot.pagedMedia;
    }

    /**
     * The top-level box holding this box in continuous media, or null in paged media.
     */
    public final BoxView getContinuousBox() {
        BoxView box = this;
        while (box != null && !box.isContinuousBox()) {
            box = box.parent;
        }
        return box;
    }

    /**
     * True if this box or one of its ancestors is a bubble.
     */
    public final boolean isInsideBubble() {
        for (BoxView box = this; box != null && !box.isViewRoot(); box = box.parent) {
            if (((ComputedStyle) box).hasBubble()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an anonymous box that holds a table together with its captions.
     */
    public final boolean isAnonymousCaptionContainer() {
        return isAnonymous() && BlockBox.firstTableBox(this) != null;
    }

    /**
     * True for the table in an anonymous box that holds it with its captions.
     */
    public final boolean isCaptionedContent() {
        return parent != null && parent.isAnonymousCaptionContainer() && isTableBoxSemantic();
    }

    /**
     * The DOM position where the content of this box starts.
     */
    public final DomPosition getStartBoundaryPoint() {
        return findFirstPosition();
    }

    public String toString() {
        // Short class name, node text with line breaks collapsed to single spaces, the pseudo
        // element for generated boxes, and the box id.
        String nodeText = "null";
        final StringBuffer s = new StringBuffer(ObjectUtils
            .getShortClassName(getClass()));
        if (getNode() != null) {
            nodeText = getNode().toString().replaceAll("[\r\n]+", " ");
        }
        s.append(" > ").append(nodeText);
        if (isDOMGeneratedContent()) {
            s.append(':').append(getPseudoElement().toString());
        }
        s.append(" [id: ").append(boxId).append(']');
        return s.toString();
    }
}
