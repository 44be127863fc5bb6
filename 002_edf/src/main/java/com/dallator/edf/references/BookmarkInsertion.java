package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The bookmark insertion object inserts a named bookmark anchor for the
 * current selection. At a collapsed position, a new anchor is only inserted
 * if there is no anchor with the same format at that position already.
 */
public class BookmarkInsertion extends EditOperation {

    /**
     * The currently selected element list which should represent the selection
     * done by the layout engine
     */
    private ElementList elementList;

    /** The name of the new anchor */
    private String name;

    private boolean applyInlineFormats;

    private XMLEditorKit editorKit;
    private ArrayList boundaryContainerList;

    private Insertion insertion;
    private InlineFormatting inlineFormatting;
    private ElementFormatting elementFormatting;

    /**
     * Creates a new anchor insertion object. Initially, no editor kit has been
     * assigned. To use this anchor insertion object, an appropriate editor kit
     * must be assigned by using {@link #setEditorKit(XMLEditorKit) setEditorKit}.
     */
    public BookmarkInsertion() {
        this(null);
    }

    /**
     * Creates a new anchor insertion object with the given editor kit object.
     *
     * @param editorKit  the editor kit assigned for this edit operation
     */
    public BookmarkInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Bookmark Insertion");
    }

    /**
     * Assigns the element list to be used for insertion.
     *
     * @param elementList  the element list to be used
     */
    public void setElementList(ElementList elementList) {
        this.elementList = elementList;
    }

    /**
     * Returns the currently assigned element list.
     *
     * @return  the assigned element list
     */
    public ElementList getElementList() {
        return elementList;
    }

    /**
     * Assigns the name of the anchor.
     *
     * @param name  the assigned name of the anchor
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the currently assigned name of the anchor.
     *
     * @return the name of the anchor
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the apply-inline-formats flag passed on to the insertion of a new
     * anchor node.
     *
     * @param applyInlineFormats  the apply-inline-formats flag
     */
    public void setApplyInlineFormats(boolean applyInlineFormats) {
        this.applyInlineFormats = applyInlineFormats;
    }

    /**
     * Returns the apply-inline-formats flag passed on to the insertion of a
     * new anchor node.
     *
     * @return the apply-inline-formats flag
     */
    public boolean getApplyInlineFormats() {
        return applyInlineFormats;
    }

    /**
     * Assigns the editor kit to be used for the UI context and document
     * functionality.
     *
     * @param editorKit  the assigned editor kit
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        if (insertion != null) {
            insertion.setEditorKit(editorKit);
        }

        if (inlineFormatting != null) {
            inlineFormatting.setEditorKit(editorKit);
        }

        if (elementFormatting != null) {
            elementFormatting.setEditorKit(editorKit);
        }
    }

    /**
     * Performs the edit operation only if a name is assigned and the element
     * list holds exactly one block fragment list. For a single collapsed
     * block fragment a new anchor node is inserted. Otherwise, if a single
     * node is selected, the anchor format is applied to that element;
     * else the anchor format is applied inline to the block fragment.
     */
    public void performEditOperation() {
        beginOperation();

        try {
            editorKit = getEditorKit();

            if (elementList != null) {
                // Nothing happens unless the name has content and the list holds exactly one
                // entry.
                if (StringToolkit.hasContent(name) && elementList.getSize() == 1) {
                    // Collecting first matters: sub-operations created below get this shared list
                    // in their ensure methods.
                    collectBoundaryList();

                    // A non-null result means a single collapsed position, where only a new anchor
                    // can be inserted.
                    BlockFragmentList bfl = editorKit.getInlineToolkit().getSingleCollapsedBFL(elementList);

                    if (bfl != null) {
                        insertInlineBookmark(bfl.getBlock(), bfl.getFragment());
                    } else {
                        BlockFragmentList multipleBFL = (BlockFragmentList) elementList.getElementAt(0);
                        // A range that is exactly one node gets the format on that element; other
                        // ranges are formatted inline.
                        Node singleNode = getSingleNode(multipleBFL);

                        if (singleNode != null) {
                            applyElementBookmark(singleNode);
                        } else {
                            applyInlineBookmark(multipleBFL.getBlock(), multipleBFL.getFragment());
                        }
                    }
                }
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Inserts the anchor node based on the given collapsed range.
     *
     * @param block  the block of the range
     * @param range  the collapsed range to be used for insertion
     */
    private void insertInlineBookmark(Block block, Range range) {
        if ((block != null) && (range != null) && (range.getCollapsed())) {
            InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
            BoundaryPoint boundaryPoint = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());

            // Normalize the given boundary point
            inlineToolkit.normalizePosition(boundaryPoint, block, false);
            range.setStart(boundaryPoint.getContainer(), boundaryPoint.getOffset());

            // At a position that already carries an anchor with this format, nothing is inserted,
            // so repeating the command adds no duplicates.
            if (inlineToolkit.getNodeWithSameFormat(range, block,
                        editorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor()) == null) {
                // Insert a new anchor at the collapsed position
                ensureInsertion();
                insertion.setPosition(boundaryPoint);
                // The container is passed so the element is created for its document.
                insertion.setNode(createBookmarkNode(boundaryPoint.getContainer()));
                insertion.setApplyInlineFormats(applyInlineFormats);
                insertion.setIgnoreReadOnly(getIgnoreReadOnly());
                insertion.setRecorderByChangeToolkit();

                insertion.performEditOperation();
            }
        }
    }

    /**
     * Creates a new anchor node, i.e. an element.
     * @param insertContainer the container to get the document for
     * @return the created node
     */
    private Node createBookmarkNode(Node insertContainer) {
        ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();

        return referenceToolkit.createElement(referenceToolkit.getBookmarkAnchorNodeName(),
                name, insertContainer, referenceToolkit.getBookmarkAnchorIdDescriptor());
    }

    /**
     * Returns the expected single node represented by the given multiple
     * block fragment list. If the respective range is not a single situtation,
     * null is returned.
     *
     * @param multipleBFL  the block fragment list to be checked
     * @return the single node or null
     */
    private Node getSingleNode(BlockFragmentList multipleBFL) {
        // Only a list with exactly one fragment, which must be a Range, can give a single node.
        if ((multipleBFL != null) && (multipleBFL.size() == 1)) {
            Object fragment = multipleBFL.get(0);

            if (fragment instanceof Range) {
                return RangeToolkit.getSingleNodeFragmentNode((Range) fragment);
            }
        }

        return null;
    }

    /**
     * Applies the element bookmark to the given node assumed to be a simple
     * element.
     *
     * @param node  the node to apply the format to
     */
    private void applyElementBookmark(Node node) {
        // A non-element single node is left unchanged.
        if (node instanceof Element) {
            FormatDescriptor anchorDescriptor = editorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

            ensureElementFormatting();
            elementFormatting.setElement((Element) node);
            elementFormatting.setFormat(anchorDescriptor.getFormat(name));
            elementFormatting.setRecorder(getRecorder());
            elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());

            // Perform the edit operation
            elementFormatting.performEditOperation();
        }
    }

    /**
     * Applies an inline bookmark to the given block and range.
     *
     * @param block  the block of the range
     * @param range  the range to be used for bookmarking
     */
    private void applyInlineBookmark(Block block, Range range) {
        if ((block != null) && (range != null)) {
            FormatDescriptor anchorDescriptor = editorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

            ensureInlineFormatting();
            inlineFormatting.setBlock(block);
            inlineFormatting.setRange(range);
            // Type 1 is passed unchanged; its meaning is defined by InlineFormatting.
            inlineFormatting.setType(InlineFormatting.TYPE_ELEMENT);
            inlineFormatting.setFormat(anchorDescriptor.getFormat(name));
            inlineFormatting.setRecorder(getRecorder());
            inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());

            // Perform the inline formatting
            inlineFormatting.performEditOperation();
        }
    }

    /**
     * Returns the default caret update for this edit operation.
     *
     * @return the default caret update for this operation
     */
    protected CaretUpdate createDefaultCaretUpdate() {
        CaretContextInfo caretContextInfo = new CaretContextInfo();

        // The dot moves by 1 after the operation.
        caretContextInfo.setDotAdjustment(1);

        return caretContextInfo;
    }

    private final void beginOperation() {
    }

    private final void endOperation() {
        editorKit = null;

        // The shared list is cleared, not replaced, because the cached sub-operations keep a
        // reference to it.
        if (boundaryContainerList != null) {
            boundaryContainerList.clear();
        }
    }

    private final void collectBoundaryList() {
        if (boundaryContainerList == null) {
            boundaryContainerList = new ArrayList();
        }

        List refinedBoundaryContainerList = getBoundaryContainerList();

        if (refinedBoundaryContainerList != null) {
            // The whole refined list is added as one entry, not its elements.
            boundaryContainerList.add(refinedBoundaryContainerList);
        }
    }

    private final void ensureInsertion() {
        if (insertion == null) {
            insertion = new Insertion(editorKit);
            // The shared list is attached once at creation; later runs refill that same list
            // object.
            insertion.setBoundaryContainerList(boundaryContainerList);
        }
    }

    private final void ensureInlineFormatting() {
        if (inlineFormatting == null) {
            inlineFormatting = new InlineFormatting(editorKit);
            inlineFormatting.setBoundaryContainerList(boundaryContainerList);
        }
    }

    private final void ensureElementFormatting() {
        if (elementFormatting == null) {
            elementFormatting = new ElementFormatting(editorKit);
            elementFormatting.setBoundaryContainerList(boundaryContainerList);
        }
    }
}
