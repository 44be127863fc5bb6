package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * This class realizes the deletion of arbitrary bookmarks. Bookmark nodes
 * with child nodes are removed by clearing the bookmark format and any
 * added format descriptors; leaf nodes are deleted.
 * <p>
 * WARNING: Use with caution. The system will not check if a bookmark is part
 * of a reference.
 */
public class BookmarkDeletion extends EditOperation {

    private Node bookmark;
    private ElementList bookmarkList;
    private List formatDescriptors;

    private XMLEditorKit editorKit;

    private InlineFormatting inlineFormatting;
    private Deletion deletion;

    /**
     * Creates a new bookmark deletion object without an attached editor kit.
     * To get a useful command object, the editor kit must be installed before
     * performing the edit operation.
     */
    public BookmarkDeletion() {
        // A kit must be set before performing; deleteWithFormats and getBookmarkFormat dereference
        // it.
        this(null);
    }

    /**
     * Creates a new bookmark deletion object with the given editor kit, but
     * does not perform any edit operation.
     *
     * @param editorKit  the assigned editor kit used for reference functionality
     */
    public BookmarkDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Bookmark Deletion");
    }

    /**
     * Assigns the bookmark node to be deleted.
     *
     * @param bookmark  the bookmark node
     */
    public void setBookmark(Node bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Returns the currently assigned bookmark node.
     *
     * @return the bookmark node
     */
    public Node getBookmark() {
        return bookmark;
    }

    /**
     * Assigns a new element list of bookmarks.
     *
     * @param elements the element list holding the selected elements
     */
    public void setBookmarkList(ElementList elements) {
        this.bookmarkList = elements;
    }

    /**
     * Returns the element list currently assigned.
     *
     * @return the currently assigned element list or null
     */
    public ElementList getBookmarkList() {
        return bookmarkList;
    }

    /**
     * Adds the given format descriptor to remove.
     *
     * @param descriptor  the format descriptor to remove
     */
    public void addFormatDescriptor(FormatDescriptor descriptor) {
        if (descriptor != null) {
            ensureFormatList();
            formatDescriptors.add(descriptor);
        }
    }

    /**
     * Removes all added format descriptor.
     */
    public void removeAllFormatDescriptors() {
        if (formatDescriptors != null) {
            formatDescriptors.clear();
        }
    }

    /**
     * Assigns the editor kit to be used for the UI context and document 
     * functionality.
     *
     * @param editorKit  the assigned editor kit
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        if (inlineFormatting != null) {
            inlineFormatting.setEditorKit(editorKit);
        }

        if (deletion != null) {
            deletion.setEditorKit(editorKit);
        }
    }

    public void performEditOperation() {
        beginOperation();

        try {
            editorKit = getEditorKit();

            // A single bookmark takes precedence; the list is used only when none is set.
            if (bookmark != null) {
                deleteNode(bookmark);
            } else if (bookmarkList != null) {
                // Non-node entries in the list are skipped silently.
                ListModel model = SystemToolkit.listModelToListModel(bookmarkList);

                if (model != null) {
                    int length = model.getSize();
                    for (int i=0; i < length; i++) {
                        Object object = model.getElementAt(i);
                        
                        if (object instanceof Node) {
                            deleteNode((Node) object);
                        }
                    }
                }
            }
        } finally {
            // Targets and format descriptors are cleared in every case, so each run needs fresh
            // setup; the sub-operations are kept and reused.
            endOperation();
        }
    }

    /**
     * Deletes the given bookmark node.
     *
     * @param node the note to be deleted
     */
    private final void deleteNode(Node node) {
        if (node != null) {
            // A node with children keeps its content and only loses its formats; a childless node
            // is deleted outright.
            if (node.hasChildNodes()) {
                deleteWithFormats(node);
            } else {
                deleteLeafNode(node);
            }
        }
    }

    /**
     * Deletes the bookmark node using an inline formatting operation.
     *
     * @param node  the bookmark node to be deleted
     */
    private void deleteWithFormats(Node node) {
        ensureInlineFormatting();

        // The block and range cover the whole node, so each empty format strips that attribute
        // from all of it.
        inlineFormatting.setBlock(new Block(node, 0, editorKit));
        inlineFormatting.setRange(new BoundaryContainer(node));
        inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
        inlineFormatting.setRecorder(getRecorder());
        inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());

        // Remove the additional inline formats
        if (formatDescriptors != null) {
            int length = formatDescriptors.size();
            for (int i=0; i < length; i++) {
                inlineFormatting.setFormat(((FormatDescriptor) formatDescriptors.get(i)).getEmptyFormat());
                inlineFormatting.performEditOperation();
            }
        }
        // If the kit has no bookmark descriptor, a null format is passed.
        inlineFormatting.setFormat(getBookmarkFormat());
        inlineFormatting.performEditOperation();
    }

    /**
     * Returns the format for a bookmark.
     *
     * @return the bookmark format used by this kit
     */
    private final Format getBookmarkFormat() {
        FormatDescriptor bookmarkFormatDescriptor = editorKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();

        if (bookmarkFormatDescriptor != null) {
            return bookmarkFormatDescriptor.getEmptyFormat();
        }

        return null;
    }

    /**
     * Deletes the given leaf node, i.e. a node without child nodes.
     *
     * @param node the bookmark node to be deleted
     */
    private void deleteLeafNode(Node node) {
        ensureDeletion();

        deletion.setRange(new BoundaryContainer(node));
        deletion.setBoundaryContainerList(getBoundaryContainerList());
        deletion.setRecorder(getRecorder());
        deletion.setIgnoreReadOnly(getIgnoreReadOnly());

        deletion.performEditOperation();
    }

    protected CaretUpdate createDefaultCaretUpdate() {
        // Deletion uses a plain context caret update with no dot adjustment.
        return new CaretContextInfo();
    }

    private final void beginOperation() {
    }

    private final void endOperation() {
        editorKit = null;

        bookmark = null;
        bookmarkList = null;
        removeAllFormatDescriptors();
    }

    private final void ensureFormatList() {
        if (formatDescriptors == null) {
            formatDescriptors = new ArrayList();
        }
    }

    private final void ensureInlineFormatting() {
        if (inlineFormatting == null) {
            inlineFormatting = new InlineFormatting(editorKit);
        }
    }

    private final void ensureDeletion() {
        if (deletion == null) {
            deletion = new Deletion(editorKit);
        }
    }
}
