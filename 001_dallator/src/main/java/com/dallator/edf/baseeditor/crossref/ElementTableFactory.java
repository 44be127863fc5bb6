package com.dallator.edf.baseeditor.crossref;

import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentCollector;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.AbstractCollectionInfo;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementTable;
import com.dallator.edf.inline.InlineFragmentCollector;

/**
 * Builds the element table once per factory. Groups are added in a fixed order, and a group's
 * position is the element type index that cross reference settings read and write.
 */
class ElementTableFactory {
    XMLEditorKit editorKit;
    private ElementTable elementTable;

    public ElementTableFactory(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        elementTable = new ElementTable();
        // Reordering these groups changes the meaning of any element type index that was stored
        // earlier.
        elementTable.addGroup(new HeadingCollectionInfo());
        elementTable.addGroup(new ParagraphCollectionInfo());
        elementTable.addGroup(new ListItemCollectionInfo());
        elementTable.addGroup(new ContainerCollectionInfo());
        elementTable.addGroup(new TableCollectionInfo());
        elementTable.addGroup(new BookmarkCollectionInfo());
    }

    public ElementTable getElementTable() {
        return elementTable;
    }

    /**
     * Definition of the header collection gathering all headings in the
     * document.
     */
    final class HeadingCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the heading collection.
         */
        public HeadingCollectionInfo() {
            // The name passed here becomes the JSON key for this group in
            // CrossReferenceSettings.getCrossReferenceBlockList.
            super(editorKit, "Heading");
        }

        /**
         * Creates a block fragment collector used to gather the document's
         * headers.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            BlockFragmentCollector collector = editorKit.getBlockToolkit().createParagraphCollector();
            collector.addBlockFragmentFilter(new BlockToolkit.ParagraphHandler(editorKit, true, true, false));
            // Passing true keeps only headings. The paragraph collection passes false, so the two
            // collections use the same paragraph collector and filter chain but split on heading
            // status.
            collector.addBlockFragmentFilter(new BlockToolkit.HeadingHandler(editorKit, true));
            return collector;
        }
    } // HeadingCollectionInfo

    /**
     * Definition of the paragraph collection gathering all paragraphs in the
     * document.
     */
    final class ParagraphCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the paragraph collection.
         */
        public ParagraphCollectionInfo() {
            super(editorKit, "Paragraph");
        }

        /**
         * Creates a block fragment collector used to gather the document's
         * paragraphs.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            BlockFragmentCollector collector = editorKit.getBlockToolkit().createParagraphCollector();
            collector.addBlockFragmentFilter(new BlockToolkit.ParagraphHandler(editorKit, true, true, false));
            // Headings are filtered out here, so no block shows up in both the Heading and
            // Paragraph groups.
            collector.addBlockFragmentFilter(new BlockToolkit.HeadingHandler(editorKit, false));
            return collector;
        }
    } // ParagraphCollectionInfo

    /**
     * Definition of the list item collection gathering all list items in the
     * document.
     */
    final class ListItemCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the list item collection.
         */
        public ListItemCollectionInfo() {
            super(editorKit, "List Item");
        }

        /**
         * Creates a block fragment collector used to gather the document's
         * list items.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getListToolkit().createListItemCollector();
            // The block-level groups use return type 1. Bookmarks are inline fragments and use 2
            // instead.
            collector.setReturnType(1);
            return collector;
        }
    } // ListItemCollectionInfo

    /**
     * Definition of the container collection gathering all containers in the
     * document.
     */
    final class ContainerCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the container collection.
         */
        public ContainerCollectionInfo() {
            super(editorKit, "Container");
        }

        /**
         * Creates a block fragment collector used to gather the document's
         * containers.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getContainerToolkit().createContainerCollector();
            collector.setReturnType(1);
            return collector;
        }
    } // ContainerCollectionInfo

    /**
     * Definition of the table collection gathering all tables in the
     * document.
     */
    final class TableCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the table collection.
         */
        public TableCollectionInfo() {
            super(editorKit, "Table");
        }

        /**
         * Creates a block fragment collector used to gather the document's
         * tables.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getTableToolkit().createTableCollector();
            collector.setReturnType(1);
            return collector;
        }
    } // TableCollectionInfo

    /**
     * Definition of the bookmark collection gathering all bookmarks in the
     * document.
     */
    final class BookmarkCollectionInfo extends AbstractCollectionInfo {
        /**
         * Creates a new definition for the bookmark collection.
         */
        public BookmarkCollectionInfo() {
            super(editorKit, "Bookmark");
        }

        /**
         * Creates a bookmark collector used to gather the document's
         * bookmarks.
         *
         * @return the new collector
         */
        @Override
        public AbstractCollector createCollector() {
            InlineFragmentCollector collector = editorKit.getReferenceToolkit().createBookmarkCollector();
            // Bookmarks are inline fragments, so they use return type 2 rather than the
            // block-level value 1.
            collector.setReturnType(2);
            return collector;
        }
    } // BookmarkCollectionInfo

}
