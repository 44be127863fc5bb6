/*
 * Answers structural questions about tables in an editor document and carries out table edits
 * through the editor kit. The role tests (table, group, row, cell, caption) read each node's
 * computed numeric display value from the kit. The has...Name and contains... checks instead
 * compare element names cached from the table configuration. Navigation helpers walk DOM siblings
 * and at most one level of group nesting, and they feed grid-based edits that build a TableGrid to
 * resolve row and column spans. Caret-bound element lists collect the current tables, rows, cells,
 * captions and split positions, fire property changes, and back the format collections and the
 * formatting actions declared at the end.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.ElementCollector;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ConditionalAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.BoxFilter;
import com.dallator.edf.editop.DeleteSelectionOp;
import com.dallator.edf.editop.DocumentRootEditOp;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RemoveNodesOp;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCollection;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.edf.removal.NodeRemovalOp;
import com.dallator.util.ObjectUtil;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.units.UnitNames;
import com.dallator.xml.core.model.style.StyleEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * Utility to handle and manipulate table elements.
 *
 */
public class TableToolkit extends BaseToolkit {

    /**
     * Static value for iteration identification.
     */
    public static final int SIBLING_NEXT = 0;

    /**
     * Static value for iteration identification.
     */
    public static final int SIBLING_PREVIOUS = 1;

    /**
     * Group kinds accepted by isTableGroupOfKind and the group navigation methods; any other value
     * matches no node. HEADER_OR_FOOTER_GROUP_KIND matches header and footer groups alike, and
     * ANY_GROUP_KIND matches every node isAnyTableGroup accepts.
     */
    public static final short ANY_GROUP_KIND = 0;
    public static final short ROW_GROUP_KIND = 1;
    public static final short HEADER_GROUP_KIND = 2;
    public static final short FOOTER_GROUP_KIND = 3;
    public static final short HEADER_OR_FOOTER_GROUP_KIND = 4;

    /**
     * Property names passed to firePropertyChange by the fire...Changed callbacks, which the
     * caret-bound element lists trigger when their contents change; listeners register against
     * these names to follow the caret's tables, split positions, rows, cells and captions.
     */
    public static final String CURRENT_TABLES_PROPERTY = "currentTables";
    public static final String CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY = "currentTableSplitPositions";
    public static final String CURRENT_ROWS_PROPERTY = "currentRows";
    public static final String CURRENT_CELLS_PROPERTY = "currentCells";
    public static final String CURRENT_CAPTIONS_PROPERTY = "currentCaptions";

    private static final String MIN_PREFIX = "min-";

    private static final String MAX_PREFIX = "max-";

    static final String WIDTH = "width";

    static final String HEIGHT = "height";

    static final String MIN_WIDTH = MIN_PREFIX + WIDTH;

    static final String MIN_HEIGHT = MIN_PREFIX + HEIGHT;

    static final String MAX_WIDTH = MAX_PREFIX + WIDTH;

    static final String MAX_HEIGHT = MAX_PREFIX + HEIGHT;

    private static final String WIDTH_PROPERTY = "width";

    private static final String HEIGHT_PROPERTY = "height";

    /**
     * EditorKit this instance is bound to.
     */
    XMLEditorKit editorKit;

    /**
     * Table configuration holding all table relevant names for different kinds
     * of nodes.
     */
    private TableConfig tableConfig = new DefaultTableConfig();

    /**
     * Collectors that gather elements meeting a fixed ElementCriteria from ranges. They are
     * created only when the constructor receives a non-null editor kit, so every collect method
     * needs one. The create...Collector methods hand out clones, so callers can reconfigure a copy
     * without changing the collector used here.
     */
    private ElementCollector tableCollector;

    private ElementCollector captionCollector;

    private ElementCollector rowCollector;

    private ElementCollector cellCollector;

    /**
     * Scratch list reused by both range overloads of collectTableCaptions. It is cleared and
     * refilled on every call, so those calls must not overlap or nest.
     */
    private ArrayList tablesBuffer = new ArrayList();

    /**
     * Array of current table names.
     */
    private String[] tableNames;

    /**
     * Array of current table header group names.
     */
    private String[] headerGroupNames;

    /**
     * Array of current table row group names.
     */
    private String[] rowGroupNames;

    /**
     * Array of current table footer group names.
     */
    private String[] footerGroupNames;

    /**
     * Array of current table row names.
     */
    private String[] rowNames;

    /**
     * Array of current table cell names.
     */
    private String[] cellNames;

    /**
     * Array of current table caption names.
     */
    private String[] captionNames;

    /**
     * Each caret-bound list below is paired with a BoxFilter and a FormatCollection. The
     * constructor wires list and provider into the collection, and the formatting actions at the
     * end work on the same lists through getTables, getRows, getCells and getCaptions.
     */
    private TableElementList tableElements = new TableElementList();

    private BoxFilter tableFormatProvider = new BoxFilter();

    private FormatCollection tableFormats = new FormatCollection();

    /**
     * Holds DomPositions rather than nodes: the places beside a body row where a table could be
     * split, computed from the caret by TableSplitPositionList.
     */
    private TableSplitPositionList tableSplitPositions = new TableSplitPositionList();

    private RowElementList rowElements = new RowElementList();

    private BoxFilter rowFormatProvider = new BoxFilter();

    private FormatCollection rowFormats = new FormatCollection();

    private CellElementList cellElements = new CellElementList();

    private BoxFilter cellFormatProvider = new BoxFilter();

    private FormatCollection cellFormats = new FormatCollection();

    private CaptionElementList captionElements = new CaptionElementList();

    private BoxFilter captionFormatProvider = new BoxFilter();

    private FormatCollection captionFormats = new FormatCollection();


    /**
     * Constructor.
     */
    public TableToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        // With a null kit, only the superclass receives it; the editorKit field, the collectors
        // and all list and format wiring stay unset. Every role test then dereferences a null
        // editorKit, so a non-null kit is effectively required.
        if (editorKit != null) {
            this.editorKit = editorKit;

            // The collectors must exist before any element list collects, because each list's
            // collectForSelection and collectForDot delegate to them.
            tableCollector = new ElementCollector(this.editorKit);
            tableCollector.setCriteria(ElementCriteria.TABLE);
            captionCollector = new ElementCollector(this.editorKit);
            captionCollector.setCriteria(ElementCriteria.CAPTION);
            rowCollector = new ElementCollector(this.editorKit);
            rowCollector.setCriteria(ElementCriteria.ROW);
            cellCollector = new ElementCollector(this.editorKit);
            cellCollector.setCriteria(ElementCriteria.CELL);

            tableElements.setEditorKit(this.editorKit);
            tableSplitPositions.setEditorKit(this.editorKit);
            rowElements.setEditorKit(this.editorKit);
            cellElements.setEditorKit(this.editorKit);
            captionElements.setEditorKit(this.editorKit);

            // Both setters run for every collection before the first format query; each collection
            // then answers queries from its own element list through its own BoxFilter.
            tableFormats.setElementList(tableElements);
            tableFormats.setFormatProvider(tableFormatProvider);
            rowFormats.setElementList(rowElements);
            rowFormats.setFormatProvider(rowFormatProvider);
            cellFormats.setElementList(cellElements);
            cellFormats.setFormatProvider(cellFormatProvider);
            captionFormats.setElementList(captionElements);
            captionFormats.setFormatProvider(captionFormatProvider);
        }
    }

    // -------------------------------------------------------------------------
    // Configuration

    /**
     * Sets the table definition configuration.
     *
     * @param tableConfig New table configuration.
     */
    public void setTableConfig(TableConfig tableConfig) {
        // Nothing happens, and no event fires, when the new config equals the current one by
        // ObjectUtil.areEqual. The name arrays are filled only here, so until a different config
        // is set they stay null and every has...Name and contains... check returns false.
        if (!ObjectUtil.areEqual(tableConfig, this.tableConfig)) {
            TableConfig oldTableConfig = this.tableConfig;
            this.tableConfig = tableConfig;

            // A failure in any getter is logged and swallowed. Arrays read before the failure keep
            // their new values and the rest keep their old ones, and the change event still fires
            // with the new config.
            try {
                if (this.tableConfig != null) {
                    tableNames = this.tableConfig.getTableNames();
                    headerGroupNames = this.tableConfig.getHeaderGroupNames();
                    rowGroupNames = this.tableConfig.getRowGroupNames();
                    footerGroupNames = this.tableConfig.getFooterGroupNames();
                    rowNames = this.tableConfig.getRowNames();
                    cellNames = this.tableConfig.getCellNames();
                    captionNames = this.tableConfig.getCaptionNames();
                } else {
                    // A null config clears every cached name, which turns all name-based checks
                    // into false.
                    tableNames = null;
                    headerGroupNames = null;
                    rowGroupNames = null;
                    footerGroupNames = null;
                    rowNames = null;
                    cellNames = null;
                    captionNames = null;
                }
            } catch (Throwable e) {
                getLog().throwable(e);
            }

            firePropertyChange("tableConfig", oldTableConfig, this.tableConfig);
        }
    }

    /**
     * Gets the table configuration.
     *
     * @return Table configuration.
     */
    public TableConfig getTableConfig() {
        return tableConfig;
    }

    // -------------------------------------------------------------------------
    // Node requests

    /**
     * Checks whether the given node represents a table. Tables are usually
     * represented by an xml element like TABLE. According to the CSS
     * specification table elements have the special display-property 'table'.
     *
     * @param node Node to check.
     * @return <code>true</code> if the given node represents a table.
     */
    public boolean isTable(Node node) {
        // Decides by computed style only, so an element of any name counts as a table when its
        // stylesheet gives it this display code, and an element named like a table but styled
        // otherwise does not. Name-based checks go through hasTableName.
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 79;
    }

    public boolean isTable(Range range) {
        // A null range gives false instead of reaching DomRanges.getNode.
        return range == null ? false : isTable(DomRanges.getNode(range));
    }

    public boolean hasTableName(Node node) {
        return matchesNames(node, tableNames);
    }

    public boolean isTableGroup(Range range) {
        // Unlike isTable(Range) and isTableCell(Range), no null check is applied here; the range
        // goes straight to DomRanges.getNode.
        return isTableGroup(DomRanges.getNode(range));
    }

    public boolean isTableGroup(Node node) {
        // Accepts the three display codes that isTableRowGroup, isTableHeaderGroup and
        // isTableFooterGroup test one by one, so header and footer groups count as table groups
        // everywhere this method is used.
        short display = editorKit.getComputedNumericalPropertyValue(node, "display");
        return display == 84
                || display == 81
                || display == 82;
    }

    public boolean hasTableGroupName(Node node) {
        // The result is true when the local name appears in any of the header, footer or row group
        // name arrays; the order only decides which array is read first.
        if (hasTableHeaderGroupName(node)) {
            return true;
        } else if (hasTableFooterGroupName(node)) {
            return true;
        } else {
            return hasTableRowGroupName(node);
        }
    }

    public boolean isTableHeaderGroup(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 81;
    }

    public boolean hasTableHeaderGroupName(Node node) {
        return matchesNames(node, headerGroupNames);
    }

    public boolean isTableRowGroup(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 84;
    }

    public boolean hasTableRowGroupName(Node node) {
        return matchesNames(node, rowGroupNames);
    }

    public boolean isTableFooterGroup(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 82;
    }

    public boolean hasTableFooterGroupName(Node node) {
        return matchesNames(node, footerGroupNames);
    }

    public boolean isTableRow(Range range) {
        return isTableRow(DomRanges.getNode(range));
    }

    public boolean isTableRow(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 83;
    }

    public boolean hasTableRowName(Node node) {
        return matchesNames(node, rowNames);
    }

    public boolean isTableCell(Range range) {
        return range == null ? false : isTableCell(DomRanges.getNode(range));
    }

    public boolean isTableCell(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 87;
    }

    public boolean hasTableCellName(Node node) {
        return matchesNames(node, cellNames);
    }

    public boolean isTableCaption(Range range) {
        return range == null ? false : isTableCaption(DomRanges.getNode(range));
    }

    public boolean isTableCaption(Node node) {
        return editorKit.getComputedNumericalPropertyValue(node, "display") == 88;
    }

    public boolean hasTableCaptionName(Node node) {
        return matchesNames(node, captionNames);
    }

    private final boolean matchesNames(Node node, String[] names) {
        // Compares the local name case-insensitively, so a configured name in upper case also
        // matches the lower-case element; null entries in the array are skipped. Nodes without a
        // local name, such as those created by the non-namespace-aware DOM Level 1 factory
        // methods, never match.
        if (node == null || names == null) {
            return false;
        }

        String nodeLocalName = node.getLocalName();
        if (nodeLocalName == null) {
            return false;
        }

        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && nodeLocalName.equalsIgnoreCase(names[i])) {
                return true;
            }
        }

        return false;
    }

    // -------------------------------
    // Caption requests

    public Node getFirstCaption(Node table) {
        // Captions are looked for among the table's children and one level down inside table
        // groups, scanning from the first child forward; deeper nesting is not searched.
        if (isTable(table)) {
            return firstCaptionIn(table.getFirstChild());
        } else {
            return null;
        }
    }

    public Node getLastCaption(Node table) {
        if (isTable(table)) {
            return lastCaptionIn(table.getLastChild());
        } else {
            return null;
        }
    }

    public Node getNextCaption(Node caption) {
        if (isTableCaption(caption)) {
            // Inside a group, later captions of the same group come first; when none remain,
            // firstCaptionIn continues with the group's following siblings, so traversal crosses
            // group boundaries but never enters nested tables. A caption whose parent is neither a
            // table nor a group inside a table gives null.
            Node parent = caption.getParentNode();

            if (isTable(parent)) {
                return firstCaptionIn(caption.getNextSibling());
            } else if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();
                if (isTable(grandparent)) {
                    Node sibling = caption.getNextSibling();
                    while (sibling != null) {
                        if (isTableCaption(sibling)) {
                            return sibling;
                        }
                        sibling = sibling.getNextSibling();
                    }
                    return firstCaptionIn(parent.getNextSibling());
                }
            }
        }

        return null;
    }

    public Node getPreviousCaption(Node caption) {
        if (isTableCaption(caption)) {
            // Backward mirror of getNextCaption: earlier captions in the same group first, then
            // lastCaptionIn over the group's preceding siblings.
            Node parent = caption.getParentNode();

            if (isTable(parent)) {
                return lastCaptionIn(caption.getPreviousSibling());
            } else if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();
                if (isTable(grandparent)) {
                    Node sibling = caption.getPreviousSibling();
                    while (sibling != null) {
                        if (isTableCaption(sibling)) {
                            return sibling;
                        }
                        sibling = sibling.getPreviousSibling();
                    }
                    return lastCaptionIn(parent.getPreviousSibling());
                }
            }
        }

        return null;
    }

    /**
     * Scans n and its following siblings. A caption sibling is returned directly, and a table
     * group is searched child by child before the scan moves on. Example: siblings [group(row,
     * caption C1), caption C2] scanned from the group yield C1 before C2.
     */
    private Node firstCaptionIn(Node n) {
        while (n != null) {
            if (isTableCaption(n)) {
                return n;
            } else if (isTableGroup(n)) {
                Node child = n.getFirstChild();
                while (child != null) {
                    if (isTableCaption(child)) {
                        return child;
                    }
                    child = child.getNextSibling();
                }
            }
            n = n.getNextSibling();
        }

        return null;
    }

    /**
     * Mirror of firstCaptionIn walking backwards; each group is searched from its last child, so
     * the caption nearest the end is found.
     */
    private Node lastCaptionIn(Node n) {
        while (n != null) {
            if (isTableCaption(n)) {
                return n;
            } else if (isTableGroup(n)) {
                Node child = n.getLastChild();
                while (child != null) {
                    if (isTableCaption(child)) {
                        return child;
                    }
                    child = child.getPreviousSibling();
                }
            }
            n = n.getPreviousSibling();
        }

        return null;
    }

    public Node getTableForCaption(Node caption) {
        // Only two shapes are recognised: a caption directly in a table, or a caption in a group
        // whose parent is a table; anything else gives null.
        if (isTableCaption(caption)) {
            Node parent = caption.getParentNode();
            if (isTable(parent)) {
                return parent;
            } else if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();
                if (isTable(grandparent)) {
                    return grandparent;
                }
            }
        }
        return null;
    }

    public boolean isFirstCaptionOfTable(Node caption) {
        // Compares identity with the first caption found from the owning table, so it relies on
        // getFirstCaption and getNextCaption using the same one-level search.
        if (isTableCaption(caption)) {
            Node table = getTableForCaption(caption);
            if (table != null) {
                return caption == getFirstCaption(table);
            }
        }
        return false;
    }

    public boolean isLastCaptionOfTable(Node caption) {
        if (isTableCaption(caption)) {
            Node table = getTableForCaption(caption);
            if (table != null) {
                return caption == getLastCaption(table);
            }
        }
        return false;
    }

    // -------------------------------
    // Table group requests

    public Node getFirstTableGroup(Node table, short kind) {
        // The table's children are scanned from the first one forward, skipping rows, captions
        // and text nodes, until a group of the requested kind is found; otherwise null.
        if (isTable(table)) {
            Node group = table.getFirstChild();
            while (group != null && !isTableGroupOfKind(group, kind)) {
                group = group.getNextSibling();
            }
            return group;
        } else {
            return null;
        }
    }

    public Node getLastTableGroup(Node table, short kind) {
        if (isTable(table)) {
            Node group = table.getLastChild();
            while (group != null && !isTableGroupOfKind(group, kind)) {
                group = group.getPreviousSibling();
            }
            return group;
        } else {
            return null;
        }
    }

    public Node getNextTableGroup(Node group, short kind) {
        // The start node must itself be a group of some kind; the walk then skips siblings until
        // one matches kind. Example: siblings header group H, row group R1, footer group F, row
        // group R2 with ROW_GROUP_KIND: from H the result is R1, from R1 it is R2, and from R2 it
        // is null.
        if (isAnyTableGroup(group)) {
            group = group.getNextSibling();
            while (group != null && !isTableGroupOfKind(group, kind)) {
                group = group.getNextSibling();
            }
            return group;
        } else {
            return null;
        }
    }

    public Node getPreviousTableGroup(Node group, short kind) {
        if (isAnyTableGroup(group)) {
            group = group.getPreviousSibling();
            while (group != null && !isTableGroupOfKind(group, kind)) {
                group = group.getPreviousSibling();
            }
            return group;
        } else {
            return null;
        }
    }

    public Node getTableForGroup(Node group) {
        if (isTableGroup(group)) {
            Node parent = group.getParentNode();
            if (isTable(parent)) {
                return parent;
            }
        }
        return null;
    }

    private boolean isAnyTableGroup(Node n) {
        return isTableGroup(n) || isTableHeaderGroup(n) || isTableFooterGroup(n);
    }

    final boolean isTableGroupOfKind(Node n, short groupKind) {
        // Unknown kinds fall to default and match nothing, so navigation with such a kind always
        // returns null.
        switch (groupKind) {
            case ANY_GROUP_KIND:
                return isAnyTableGroup(n);
            case ROW_GROUP_KIND:
                return isTableRowGroup(n);
            case HEADER_GROUP_KIND:
                return isTableHeaderGroup(n);
            case FOOTER_GROUP_KIND:
                return isTableFooterGroup(n);
            case HEADER_OR_FOOTER_GROUP_KIND:
                return isTableHeaderGroup(n) || isTableFooterGroup(n);
            default:
                return false;
        }
    }

    // -------------------------------
    // Row requests

    public Node getFirstRow(Node table) {
        // Same one-level search as for captions: rows directly under the table or inside a table
        // group, first in document order.
        if (isTable(table)) {
            return firstRowIn(table.getFirstChild());
        } else {
            return null;
        }
    }

    public Node getLastRow(Node table) {
        if (isTable(table)) {
            return lastRowIn(table.getLastChild());
        } else {
            return null;
        }
    }

    public Node getSiblingRow(Node row, boolean backwards) {
        // The row navigation used here spans group boundaries within one table but returns null at
        // the table's first or last row.
        return backwards ? getPreviousRow(row) : getNextRow(row);
    }

    public Node getNextRow(Node row) {
        // Within a group, later rows of the same group are tried first, then firstRowIn searches
        // the group's following siblings, so the next row after the last row of one body group is
        // the first row of the next group. Returns null for the table's last row, or when the row
        // is not directly in a table or in a group inside a table.
        if (isTableRow(row)) {
            Node parent = row.getParentNode();

            if (isTable(parent)) {
                return firstRowIn(row.getNextSibling());
            } else if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();

                if (isTable(grandparent)) {
                    Node sibling = row.getNextSibling();
                    while (sibling != null) {
                        if (isTableRow(sibling)) {
                            return sibling;
                        }
                        sibling = sibling.getNextSibling();
                    }
                    return firstRowIn(parent.getNextSibling());
                }
            }
        }

        return null;
    }

    public Node getPreviousRow(Node row) {
        // Backward counterpart of getNextRow, used by getRowIndex to count rows; once the current
        // group is exhausted it moves into the last row of a preceding group.
        if (isTableRow(row)) {
            Node parent = row.getParentNode();

            if (isTable(parent)) {
                return lastRowIn(row.getPreviousSibling());
            } else if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();

                if (isTable(grandparent)) {
                    Node sibling = row.getPreviousSibling();

                    while (sibling != null) {
                        if (isTableRow(sibling)) {
                            return sibling;
                        }
                        sibling = sibling.getPreviousSibling();
                    }

                    return lastRowIn(parent.getPreviousSibling());
                }
            }
        }

        return null;
    }

    /**
     * A row sibling wins immediately; a group is searched for its first row child, and a group
     * without rows is passed over. Example: siblings [caption, empty group, group(rowA, rowB)]
     * give rowA.
     */
    private Node firstRowIn(Node n) {
        while (n != null) {
            if (isTableRow(n)) {
                return n;
            } else if (isTableGroup(n)) {
                Node child = n.getFirstChild();
                while (child != null) {
                    if (isTableRow(child)) {
                        return child;
                    }
                    child = child.getNextSibling();
                }
            }

            n = n.getNextSibling();
        }
        return null;
    }

    private Node lastRowIn(Node n) {
        while (n != null) {
            if (isTableRow(n)) {
                return n;
            } else if (isTableGroup(n)) {
                Node child = n.getLastChild();
                while (child != null) {
                    if (isTableRow(child)) {
                        return child;
                    }
                    child = child.getPreviousSibling();
                }
            }

            n = n.getPreviousSibling();
        }

        return null;
    }

    public Node getTableForRow(Node row) {
        // Accepts a row in the table itself or in a group directly in the table; rows placed
        // anywhere else belong to no table as far as this toolkit is concerned.
        if (isTableRow(row)) {
            Node parent = row.getParentNode();
            if (isTable(parent)) {
                return parent;
            }
            if (isTableGroup(parent)) {
                Node grandparent = parent.getParentNode();
                if (isTable(grandparent)) {
                    return grandparent;
                }
            }
        }
        return null;
    }

    public boolean isFirstRowOfTable(Node row) {
        if (isTableRow(row)) {
            Node table = getTableForRow(row);
            if (table != null) {
                return row == getFirstRow(table);
            }
        }
        return false;
    }

    public boolean isLastRowOfTable(Node row) {
        if (isTableRow(row)) {
            Node table = getTableForRow(row);
            if (table != null) {
                return row == getLastRow(table);
            }
        }
        return false;
    }

    public Node getRowGroupForRow(Node row) {
        // Returns the parent only when it is a table group of any kind, so a row placed straight
        // in the table gives null.
        if (isTableRow(row)) {
            Node parent = row.getParentNode();
            if (isTableGroup(parent)) {
                return parent;
            }
        }

        return null;
    }

    public Node getFirstRowOfGroup(Node group) {
        // Requires the row-group display code; header and footer groups give null here, while
        // getNextRowOfGroup and getPreviousRowOfGroup accept any group kind.
        if (isTableRowGroup(group)) {
            Node row = group.getFirstChild();
            while (row != null) {
                if (isTableRow(row)) {
                    return row;
                }
                row = row.getNextSibling();
            }
        }

        return null;
    }

    public Node getLastRowOfGroup(Node group) {
        if (isTableRowGroup(group)) {
            Node row = group.getLastChild();
            while (row != null) {
                if (isTableRow(row)) {
                    return row;
                }
                row = row.getPreviousSibling();
            }
        }

        return null;
    }

    public Node getNextRowOfGroup(Node row) {
        // Stays inside the row's own group and returns null at its end, unlike getNextRow which
        // moves on to the next group. Rows placed straight in the table also give null.
        if (isTableRow(row)) {
            Node parent = row.getParentNode();
            if (isTableGroup(parent)) {
                Node sibling = row.getNextSibling();
                while (sibling != null) {
                    if (isTableRow(sibling)) {
                        return sibling;
                    }
                    sibling = sibling.getNextSibling();
                }
            }
        }

        return null;
    }

    public Node getPreviousRowOfGroup(Node row) {
        if (isTableRow(row)) {
            Node parent = row.getParentNode();
            if (isTableGroup(parent)) {
                Node sibling = row.getPreviousSibling();
                while (sibling != null) {
                    if (isTableRow(sibling)) {
                        return sibling;
                    }
                    sibling = sibling.getPreviousSibling();
                }
            }
        }

        return null;
    }

    // -------------------------------
    // Cell requests

    public Node getFirstCell(Node row) {
        // Cells are taken only from the row's direct children; non-cell children such as
        // whitespace text nodes are skipped.
        if (isTableRow(row)) {
            Node cell = row.getFirstChild();
            while (cell != null) {
                if (isTableCell(cell)) {
                    return cell;
                }
                cell = cell.getNextSibling();
            }
        }

        return null;
    }

    public Node getLastCell(Node row) {
        if (isTableRow(row)) {
            Node cell = row.getLastChild();
            while (cell != null) {
                if (isTableCell(cell)) {
                    return cell;
                }

                cell = cell.getPreviousSibling();
            }
        }

        return null;
    }

    public Node getNextCell(Node cell) {
        // Walks siblings within the same row only, so it returns null after the row's last cell
        // rather than moving to the next row.
        if (isTableCell(cell)) {
            Node sibling = cell.getNextSibling();
            while (sibling != null) {
                if (isTableCell(sibling)) {
                    return sibling;
                }

                sibling = sibling.getNextSibling();
            }
        }

        return null;
    }

    public Node getPreviousCell(Node cell) {
        if (isTableCell(cell)) {
            Node sibling = cell.getPreviousSibling();
            while (sibling != null) {
                if (isTableCell(sibling)) {
                    return sibling;
                }

                sibling = sibling.getPreviousSibling();
            }
        }

        return null;
    }

    public Node getRowForCell(Node cell) {
        if (isTableCell(cell)) {
            Node row = cell.getParentNode();
            if (isTableRow(row)) {
                return row;
            }
        }

        return null;
    }

    public Node getRowGroupForCell(Node cell) {
        // Requires the cell's row to sit inside a group; a row placed straight in the table gives
        // null.
        if (isTableCell(cell)) {
            Node row = cell.getParentNode();
            if (isTableRow(row)) {
                Node group = row.getParentNode();

                if (isTableGroup(group)) {
                    return group;
                }
            }
        }

        return null;
    }

    public Node getTableForCell(Node cell) {
        // Handles both nesting shapes, cell in row in table and cell in row in group in table; any
        // other ancestry gives null.
        if (isTableCell(cell)) {
            Node row = cell.getParentNode();
            if (isTableRow(row)) {
                Node table = row.getParentNode();
                if (isTable(table)) {
                    return table;
                } else if (isTableGroup(table)) {
                    table = table.getParentNode();
                    if (isTable(table)) {
                        return table;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the columnspan. The columnspan is gettable through a CSS
     * property. Look for the value in the CSS property -ro-columnspan of this node.
     *
     * @param cell Cell to get the columnspan from.
     * @return Columnspan (default is 1).
     */
    public int getColumnSpan(Node cell) {
        // The raw declaration is read from the cell's style, converted with getFloatValue using
        // the short 1, and rounded; values below 1 become 1. Example: 2.6 gives 3, 0.4 rounds to 0
        // and is raised to 1. The style lookup sits outside the try, so it needs the kit to have a
        // component.
        if (isTableCell(cell)) {
            PropertyInterface property = getDocumentModel().getStyle(cell).getPropertyDeclarationRaw("-ro-columnspan");
            if (property != null) {
                try {
                    int value = Math.round(property.getValue().getFloatValue((short) 1));
                    return value < 1 ? 1 : value;
                } catch (Throwable e) {
                    getLog().throwable(e);
                }
            }
        }

        return 1;
    }

    /**
     * Returns the columnspan set in the attribute. The columnspan is gettable
     * through a xml attribute. Look for the value of the attribute in the
     * attributes of this node. The name of the attribute has to be configured
     * in the TableConfig.
     *
     * @param cell Cell to get the columnspan from.
     * @return Columnspan (default is 1).
     * @see com.dallator.edf.tables.TableConfig#getColumnSpanAttributeName()
     */
    public int getColumnSpanByAttr(Node cell) {
        if (isTableCell(cell)) {
            // The attribute name comes from the editor kit's table config, not from this toolkit's
            // tableConfig field. A non-numeric value counts as 1, and 0 or negative values are
            // returned unchanged, unlike getColumnSpan which raises them to 1.
            String columnspanName = editorKit.getTableConfig().getColumnSpanAttributeName();

            if (columnspanName != null) {
                if (cell.hasAttributes()) {
                    Node attributeNode = cell.getAttributes().getNamedItem(columnspanName);

                    if (attributeNode != null) {
                        try {
                            return Integer.parseInt(attributeNode.getNodeValue());
                        } catch (NumberFormatException ex) {
                            return 1;
                        }
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Returns the rowspan. The rowspan is gettable through a CSS
     * property. Look for the value in the CSS property -ro-rowspan of this node.
     *
     * @param cell Cell to get the rowspan from.
     * @return Rowspan (default is 1).
     */
    public int getRowSpan(Node cell) {
        if (isTableCell(cell)) {
            PropertyInterface property = getDocumentModel().getStyle(cell).getPropertyDeclarationRaw("-ro-rowspan");
            if (property != null) {
                try {
                    int value = Math.round(property.getValue().getFloatValue((short) 1));
                    return value < 1 ? 1 : value;
                } catch (Throwable e) {
                    getLog().throwable(e);
                }
            }
        }

        return 1;
    }

    /**
     * Returns the rowspan set in the attribute. The rowspan is gettable through
     * a xml attribute. Look for the value of the attribute in the attributes of
     * this node. The name of the attribute has to be configured in the
     * TableConfig.
     *
     * @param row Cell to get the rowspan from.
     * @return Rowspan (default is 1).
     * @see com.dallator.edf.tables.TableConfig#getRowSpanAttributeName()
     */
    public int getRowSpanByAttr(Node row) {
        if (isTableCell(row)) {
            // Same procedure as getColumnSpanByAttr for the rowspan attribute; whatever the
            // parameter is called, the node must be a table cell or the default of 1 is returned.
            String rowspanName = editorKit.getTableConfig().getRowSpanAttributeName();
            if (rowspanName != null) {
                if (row.hasAttributes()) {
                    Node attributeNode = row.getAttributes().getNamedItem(rowspanName);
                    if (attributeNode != null) {
                        try {
                            return Integer.parseInt(attributeNode.getNodeValue());
                        } catch (NumberFormatException ex) {
                            return 1;
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Sets the columnspan into an attribute. The columnspan is saved
     * somewhere in the cell. The name of the attribute is configured in the
     * TableConfig.
     *
     * @param cell    Cell to set the columnspan on.
     * @param columns Columnspan; values up to 1 remove the attribute.
     * @see com.dallator.edf.tables.TableConfig#getColumnSpanAttributeName()
     */
    public void setColumnSpan(Node cell, int columns) {
        if (isTableCell(cell)) {
            // Works through the cell's attribute map: values above 1 create the attribute when
            // missing and then set its text, while 1 or less removes it so the default span
            // applies. Example: setColumnSpan(cell, 3) writes 3, and a later setColumnSpan(cell,
            // 0) removes it. A null configured name makes the call do nothing.
            String columnspanName = editorKit.getTableConfig().getColumnSpanAttributeName();

            if (columnspanName != null) {
                Node attributeNode = cell.getAttributes().getNamedItem(columnspanName);

                if (columns > 1) {
                    if (attributeNode == null) {
                        attributeNode = cell.getOwnerDocument().createAttribute(columnspanName);
                        cell.getAttributes().setNamedItem(attributeNode);
                    }
                    attributeNode.setNodeValue(Integer.toString(columns));
                } else if (attributeNode != null) {
                    cell.getAttributes().removeNamedItem(columnspanName);
                }
            }
        }
    }

    /**
     * Sets the rowspan into an attribute. The rowspan is saved
     * somewhere in the cell. The name of the attribute is configured in the
     * TableConfig.
     *
     * @param cell Cell to set the rowspan on.
     * @param rows Rowspan; values up to 1 remove the attribute.
     * @see com.dallator.edf.tables.TableConfig#getRowSpanAttributeName()
     */
    public void setRowSpan(Node cell, int rows) {
        if (isTableCell(cell)) {
            // Same rule as setColumnSpan for the rowspan attribute; the splitting methods rely on
            // passing 0 or 1 to drop the attribute.
            String rowspanName = editorKit.getTableConfig().getRowSpanAttributeName();

            if (rowspanName != null) {
                Node attributeNode = cell.getAttributes().getNamedItem(rowspanName);

                if (rows > 1) {
                    if (attributeNode == null) {
                        attributeNode = cell.getOwnerDocument().createAttribute(rowspanName);
                        cell.getAttributes().setNamedItem(attributeNode);
                    }
                    attributeNode.setNodeValue(Integer.toString(rows));
                } else if (attributeNode != null) {
                    cell.getAttributes().removeNamedItem(rowspanName);
                }
            }
        }
    }

    /**
     * Checks whether both span attribute names are set.
     *
     * @return <code>true</code> only if the attributenames for column- and
     *         rowspan-attribute are set.
     */
    boolean hasSpanAttributeNames() {
        // Reads both names from the editor kit's config, the same source the span getters and
        // setters use; true only when each has text.
        TableConfig tableConfig = getEditorKit().getTableConfig();
        String rowSpanName = tableConfig.getRowSpanAttributeName();
        String colSpanName = tableConfig.getColumnSpanAttributeName();
        return TextSearch.hasText(rowSpanName) && TextSearch.hasText(colSpanName);
    }

    public boolean isFirstCellOfRow(Node cell) {
        if (isTableCell(cell)) {
            Node row = getRowForCell(cell);
            if (row != null) {
                return cell == getFirstCell(row);
            }
        }
        return false;
    }

    public boolean isLastCellOfRow(Node cell) {
        if (isTableCell(cell)) {
            Node row = getRowForCell(cell);
            if (row != null) {
                return cell == getLastCell(row);
            }
        }
        return false;
    }

    public boolean isFirstCellOfTable(Node cell) {
        // Requires a cell first in its row and that row to be the table's first row; cells in rows
        // outside any recognised table fail the second test.
        return isFirstCellOfRow(cell) && isFirstRowOfTable(getRowForCell(cell));
    }

    public boolean isLastCellOfTable(Node cell) {
        return isLastCellOfRow(cell) && isLastRowOfTable(getRowForCell(cell));
    }

    public DomFragment getFirstElementOfCell(Node cell) {
        // Delegates to the kit's block-level iterator; the result may be a BlockRange or another
        // fragment type, which the Block variants filter out by returning null.
        return editorKit.getBlockLevelIterator().getFirstElementOf(cell);
    }

    public BlockRange getFirstBlockOfCell(Node cell) {
        DomFragment e = getFirstElementOfCell(cell);
        return e instanceof BlockRange ? (BlockRange) e : null;
    }

    public DomFragment getLastElementOfCell(Node cell) {
        return editorKit.getBlockLevelIterator().getLastElementOf(cell);
    }

    public BlockRange getLastBlockOfCell(Node cell) {
        DomFragment e = getLastElementOfCell(cell);
        return e instanceof BlockRange ? (BlockRange) e : null;
    }

    public DomFragment getFirstElementOfTable(Range tableRange) {
        // Resolves the table node from the range, then takes the first cell of its first row; a
        // table without rows or cells gives null.
        if (tableRange != null) {
            Node n = DomRanges.getNode(tableRange);
            if (isTable(n)) {
                Node firstCell = getFirstCellOfTable(n);
                if (firstCell != null) {
                    return getFirstElementOfCell(firstCell);
                }
            }
        }
        return null;
    }

    public DomFragment getLastElementOfTable(Range tableRange) {
        if (tableRange != null) {
            Node n = DomRanges.getNode(tableRange);
            if (isTable(n)) {
                Node lastCell = getLastCellOfTable(n);
                if (lastCell != null) {
                    return getLastElementOfCell(lastCell);
                }
            }
        }
        return null;
    }


    public Node getFirstRowOrGroup(Node table) {
        // Unlike the row search, this does not descend into groups: it returns the first child
        // that is a cell, row or group.
        if (isTable(table)) {
            return firstRowOrGroupIn(table.getFirstChild());
        } else {
            return null;
        }
    }

    public Node getLastRowOrGroup(Node table) {
        if (isTable(table)) {
            return lastRowOrGroupIn(table.getLastChild());
        } else {
            return null;
        }
    }

    public Node getNextRowOrGroup(Node rowOrGroup) {
        // Accepts any non-null node, not only rows or groups, and looks at following siblings
        // only.
        if (rowOrGroup != null) {
            return firstRowOrGroupIn(rowOrGroup.getNextSibling());
        } else {
            return null;
        }
    }

    public Node getPreviousRowOrGroup(Node rowOrGroup) {
        if (rowOrGroup != null) {
            return lastRowOrGroupIn(rowOrGroup.getPreviousSibling());
        } else {
            return null;
        }
    }

    private Node firstRowOrGroupIn(Node n) {
        // A cell also matches, so a cell standing directly among rows or groups is returned as
        // well.
        while (n != null) {
            if (isTableCell(n)
                    || isTableRow(n)
                    || isTableGroup(n)) {
                return n;
            }

            n = n.getNextSibling();
        }

        return null;
    }

    private Node lastRowOrGroupIn(Node n) {
        while (n != null) {
            if (isTableCell(n)
                    || isTableRow(n)
                    || isTableGroup(n)) {
                return n;
            }

            n = n.getPreviousSibling();
        }

        return null;
    }

    public boolean isOnlyChildRowOrGroup(Node rowOrGroup) {
        // True when no sibling on either side is a cell, row or group; a null argument also gives
        // true because both lookups return null.
        return getPreviousRowOrGroup(rowOrGroup) == null && getNextRowOrGroup(rowOrGroup) == null;
    }

    public Node getFirstCellOfTable(Node table) {
        Node row = getFirstRow(table);
        if (row != null) {
            return getFirstCell(row);
        } else {
            return null;
        }
    }

    public Node getLastCellOfTable(Node table) {
        Node row = getLastRow(table);
        if (row != null) {
            return getLastCell(row);
        } else {
            return null;
        }
    }

    // -------------------------------

    public DomFragment getElementBeforeTable(Node table) {
        if (isTable(table)) {
            // Wraps the table in a DomFragment so the block-level iterator can step to the
            // neighbouring block-level element outside the table.
            return editorKit.getBlockLevelIterator().getPreviousElement(new DomFragment(table));
        } else {
            return null;
        }
    }

    public BlockRange getBlockBeforeTable(Node table) {
        DomFragment e = getElementBeforeTable(table);
        // Null when the preceding element is missing or is not a BlockRange.
        return e instanceof BlockRange ? (BlockRange) e : null;
    }

    public DomFragment getElementAfterTable(Node table) {
        if (isTable(table)) {
            return editorKit.getBlockLevelIterator().getNextElement(new DomFragment(table));
        } else {
            return null;
        }
    }

    public BlockRange getBlockAfterTable(Node table) {
        DomFragment e = getElementAfterTable(table);
        return e instanceof BlockRange ? (BlockRange) e : null;
    }

    // -------------------------------

    public Node getParentTableCellForTable(Node table) {
        if (isTable(table)) {
            // Climbs all ancestors, not only the parent, so a table placed inside other elements
            // within a cell still finds that cell.
            Node parent = table.getParentNode();
            while (parent != null) {
                if (isTableCell(parent)) {
                    return parent;
                }
                parent = parent.getParentNode();
            }
        }
        return null;
    }

    public Node getParentTableCellForTableCell(Node cell) {
        // Composition of getTableForCell and getParentTableCellForTable; a null at any step flows
        // through, since each step returns null for a non-matching node.
        return getParentTableCellForTable(getTableForCell(cell));
    }

    public Node getParentTableForTable(Node table) {
        return getTableForCell(getParentTableCellForTable(table));
    }

    public Node getParentTableForTableCell(Node cell) {
        return getTableForCell(getParentTableCellForTableCell(cell));
    }

    public int getTableDistance(Node child, Node parent) {
        // Counts nesting hops from child up to parent. Example: table P holds table A in one of
        // its cells, and A holds table C; getTableDistance(C, P) is 2, getTableDistance(P, P) is
        // 0, and a table that is not an ancestor gives -1 once the climb passes the root table.
        if (isTable(child) && isTable(parent)) {
            int i = 0;
            while (child != null) {
                if (child == parent) {
                    return i;
                } else {
                    child = getParentTableForTable(child);
                    i++;
                }
            }
        }
        return -1;
    }

    public Node getRootTable(Node table) {
        // Climbs parent tables until none is left, so a table that is not nested is its own root.
        if (isTable(table)) {

            Node current = table;
            Node parent = getParentTableForTable(current);
            while (parent != null) {
                current = parent;
                parent = getParentTableForTable(current);
            }
            return current;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Caret requests

    public Node getTable(DomPosition boundaryPoint, int boundaryType) {
        // Type 0 asks for the table at the start of the block range built around the position; any
        // other value asks for the table at its end.
        if (boundaryPoint != null) {
            BlockRange blockRange = new BlockRange(boundaryPoint, editorKit);
            if (boundaryType == 0) {
                return blockRange.getTableAtStart();
            } else {
                return blockRange.getTableAtEnd();
            }
        } else {
            return null;
        }
    }

    public Node getTableByCaret(int boundaryType) {
        // Uses the component caret's dot; without a component it returns null.
        if (editorKit != null) {
            JXMLComponent component = editorKit.getComponent();
            if (component != null) {
                return getTable(component.getCaret().getDot(), boundaryType);
            }
        }
        return null;
    }

    public Node getCell(DomPosition boundaryPoint, int boundaryType) {
        if (boundaryPoint != null) {
            BlockRange BlockRange = new BlockRange(boundaryPoint, editorKit);
            if (boundaryType == 0) {
                return BlockRange.getCellAtStart();
            } else {
                return BlockRange.getCellAtEnd();
            }
        } else {
            return null;
        }
    }

    public Node getCellByCaret(int boundaryType) {
        if (editorKit != null) {
            JXMLComponent component = editorKit.getComponent();
            if (component != null) {
                return getCell(component.getCaret().getDot(), boundaryType);
            }
        }
        return null;
    }

    public Node getCaption(DomPosition boundaryPoint, int boundaryType) {
        if (boundaryPoint != null) {
            BlockRange BlockRange = new BlockRange(boundaryPoint, editorKit);
            if (boundaryType == 0) {
                return BlockRange.getCaptionAtStart();
            } else {
                return BlockRange.getCaptionAtEnd();
            }
        } else {
            return null;
        }
    }

    public ArrayList getCaptionsByCaret() {
        // Returns a new list per call: captions of every table the selection touches, the caption
        // at the dot's start, or null when the caret has neither.
        Caret caret = getCaret();
        if (caret.hasSelection()) {
            ArrayList captions = new ArrayList();
            collectTableCaptions(caret.getSelectionList(), captions);
            return captions;
        } else if (caret.hasDot()) {
            ArrayList captions = new ArrayList();
            Node caption = getCaption(caret.getDot(), 0);
            if (caption != null) {
                captions.add(caption);
            }
            return captions;
        }
        return null;
    }

    public Node getRow(DomPosition boundaryPoint, int boundaryType) {
        // The row comes from the cell at the chosen end, so a position outside any cell gives null
        // even if it lies inside a row.
        if (boundaryPoint != null) {
            BlockRange BlockRange = new BlockRange(boundaryPoint, editorKit);
            if (boundaryType == 0) {
                return getRowForCell(BlockRange.getCellAtStart());
            } else {
                return getRowForCell(BlockRange.getCellAtEnd());
            }
        } else {
            return null;
        }
    }

    public Node getRowByCaret(int boundaryType) {
        if (editorKit != null) {
            JXMLComponent component = editorKit.getComponent();
            if (component != null) {
                return getRow(component.getCaret().getDot(), boundaryType);
            }
        }
        return null;
    }

    public List getColumn(DomPosition boundaryPoint, int boundaryType) {
        if (boundaryPoint != null) {
            BlockRange BlockRange = new BlockRange(boundaryPoint, editorKit);
            if (boundaryType == 0) {
                return getColumnForCell(BlockRange.getCellAtStart());
            } else {
                return getColumnForCell(BlockRange.getCellAtEnd());
            }
        } else {
            return null;
        }
    }

    public List getColumnByCaret(int boundaryType) {
        if (editorKit != null) {
            Caret caret = getCaret();
            if (caret != null) {
                return getColumn(caret.getDot(), boundaryType);
            }
        }
        return null;
    }

    public List getColumnsByCaret() {
        // A selection yields the deduplicated cells of every touched column; a dot yields the
        // column of the cell at its start; otherwise null.
        Caret caret = getCaret();
        if (caret.hasSelection()) {
            ArrayList columns = new ArrayList();
            collectTableColumns(caret.getSelectionList(), columns);
            return columns;
        } else if (caret.hasDot()) {
            return getColumn(caret.getDot(), 0);
        }
        return null;
    }

    public Node getFirstTableCellByCaret(int boundaryType) {
        // Returns the cell at the dot only when it is the first cell of the first row of its
        // table; callers pass 1 to test the end boundary.
        Caret caret = getCaret();
        if (caret != null) {
            Node cell = getCell(caret.getDot(), boundaryType);
            if (isFirstCellOfTable(cell)) {
                return cell;
            }
        }
        return null;
    }

    public Node getLastTableCellByCaret(int boundaryType) {
        Caret caret = getCaret();
        if (caret != null) {
            Node cell = getCell(caret.getDot(), boundaryType);
            if (isLastCellOfTable(cell)) {
                return cell;
            }
        }
        return null;
    }

    public Node getCellForElement(Range blockRange, ElementCriteria elementCriteria) {
        // The kit's block-level iterator picks the ancestor matching the criteria; it is kept only
        // when it is a table cell.
        Node candidate = getEditorKit().getBlockLevelIterator().findAncestor(blockRange, elementCriteria);
        return (isTableCell(candidate)) ? candidate : null;
    }

    public Node getTableForElement(Range blockRange, ElementCriteria elementCriteria) {
        return getTableForCell(getCellForElement(blockRange, elementCriteria));
    }

    // -------------------------------------------------------------------------
    // ElementLists

    public ElementList getTables() {
        return tableElements;
    }

    public List getCurrentTables() {
        return tableElements.getElements();
    }

    public int getCurrentTableCount() {
        return tableElements.getSize();
    }

    public Node getCurrentTable(int index) {
        return (Node) tableElements.getElementAt(index);
    }

    public List getCurrentTableSplitPositions() {
        return tableSplitPositions.getElements();
    }

    public int getCurrentTableSplitPositionCount() {
        return tableSplitPositions.getSize();
    }

    public DomPosition getCurrentTableSplitPosition(int index) {
        return (DomPosition) tableSplitPositions.getElementAt(index);
    }

    public ElementList getRows() {
        return rowElements;
    }

    public List getCurrentRows() {
        return rowElements.getElements();
    }

    public int getCurrentRowCount() {
        return rowElements.getSize();
    }

    public Node getCurrentRow(int index) {
        return (Node) rowElements.getElementAt(index);
    }

    public ElementList getCells() {
        return cellElements;
    }

    public List getCurrentCells() {
        return cellElements.getElements();
    }

    public int getCurrentCellCount() {
        return cellElements.getSize();
    }

    public Node getCurrentCell(int index) {
        return (Node) cellElements.getElementAt(index);
    }

    public ElementList getCaptions() {
        return captionElements;
    }

    public List getCurrentCaptions() {
        return captionElements.getElements();
    }

    public int getCurrentCaptionCount() {
        return captionElements.getSize();
    }

    public Node getCurrentCaption(int index) {
        return (Node) captionElements.getElementAt(index);
    }

    // -------------------------------------------------------------------------
    // Table collection

    public final ElementCollector createTableCollector() {
        // The clone lets callers change criteria or state on their copy without affecting the
        // collector this toolkit uses internally.
        return (ElementCollector) tableCollector.clone();
    }

    public void collectTables(Range range, Collection returns) {
        tableCollector.collect(range, returns);
    }

    public void collectTables(Range[] ranges, Collection returns) {
        tableCollector.collectAll(ranges, returns);
    }

    // -------------------------------------------------------------------------
    // Row collection

    public final ElementCollector createTableRowCollector() {
        return (ElementCollector) rowCollector.clone();
    }

    public void collectTableRows(Range range, Collection returns) {
        rowCollector.collect(range, returns);
    }

    public void collectTableRows(Range[] ranges, Collection returns) {
        rowCollector.collectAll(ranges, returns);
    }

    public ArrayList getRowsByCaret() {
        // Same three-way result as getCaptionsByCaret: selected rows, the row at the dot's start,
        // or null.
        Caret caret = getCaret();
        if (caret.hasSelection()) {
            ArrayList rows = new ArrayList();
            collectTableRows(caret.getSelectionList(), rows);
            return rows;
        } else if (caret.hasDot()) {
            ArrayList rows = new ArrayList();
            Node row = getRow(caret.getDot(), 0);

            if (row != null) {
                rows.add(row);
            }

            return rows;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Column collection

    public void collectTableColumns(Range[] ranges, Collection returns) {
        if (ranges != null) {
            // Cells are gathered first into a set, then each cell's full grid column is added to a
            // second set, so a column touched by several selected cells is added once. Result
            // order follows HashSet iteration, not document order. A new TableGrid is built for
            // every collected cell through getColumnForCell.
            HashSet<Node> columnCollector = new HashSet<>();
            HashSet<Node> cellCollector = new HashSet<>();
            collectTableCells(ranges, cellCollector);

            List<Node> column;
            int length;
            for (Node cell : cellCollector) {
                column = getColumnForCell(cell);
                if (column != null) {
                    length = column.size();
                    for (int i = 0; i < length; i++) {
                        columnCollector.add(column.get(i));
                    }
                }
            }

            returns.addAll(columnCollector);
        }
    }

    public void collectTableColumns(Range range, Collection returns) {
        collectTableColumns(new Range[]{range}, returns);
    }

    // -------------------------------------------------------------------------
    // Cell collection

    public final ElementCollector createTableCellCollector() {
        return (ElementCollector) cellCollector.clone();
    }

    public void collectTableCells(Range range, Collection returns) {
        cellCollector.collect(range, returns);
    }

    public void collectTableCells(Range[] ranges, Collection returns) {
        cellCollector.collectAll(ranges, returns);
    }

    public ArrayList getCellsByCaret() {
        Caret caret = getCaret();
        if (caret.hasSelection()) {
            ArrayList cells = new ArrayList();
            collectTableCells(caret.getSelectionList(), cells);
            return cells;
        } else if (caret.hasDot()) {
            ArrayList cells = new ArrayList();
            Node cell = getCell(caret.getDot(), 0);
            if (cell != null) {
                cells.add(cell);
            }
            return cells;
        }
        return null;
    }

    public void collectTableCellsForRow(Node row, Collection cells) {
        // Adds only the row's own child cells; cells spanning into it from rows above are not
        // included, unlike getCellsOfRow.
        if (row != null && cells != null) {
            Node cell = getFirstCell(row);
            while (cell != null) {
                cells.add(cell);
                cell = getNextCell(cell);
            }
        }
    }

    public void collectTableCellsForRows(Collection rows, Collection cells) {
        // Entries that are not DOM nodes are ignored.
        for (Object row : rows) {
            if (row instanceof Node) {
                collectTableCellsForRow((Node) row, cells);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Caption collection

    public void collectTableCaptions(Range[] ranges, Collection returns) {
        if (ranges != null) {
            // Both range overloads clear returns first, discarding whatever the caller's
            // collection held; the Node overload appends instead.
            returns.clear();
            tablesBuffer.clear();

            collectTables(ranges, tablesBuffer);
            if (!tablesBuffer.isEmpty()) {
                int length = tablesBuffer.size();
                for (int i = 0; i < length; i++) {
                    collectTableCaptions((Node) tablesBuffer.get(i), returns);
                }
            }
        }
    }

    public void collectTableCaptions(Range range, Collection returns) {
        if (range != null) {
            returns.clear();
            tablesBuffer.clear();

            collectTables(range, tablesBuffer);
            if (!tablesBuffer.isEmpty()) {
                int length = tablesBuffer.size();
                for (int i = 0; i < length; i++) {
                    collectTableCaptions((Node) tablesBuffer.get(i), returns);
                }
            }
        }
    }

    public void collectTableCaptions(Node table, Collection captions) {
        // Appends captions in table order, following getNextCaption across groups.
        if (table != null) {
            Node caption = getFirstCaption(table);
            while (caption != null) {
                captions.add(caption);
                caption = getNextCaption(caption);
            }
        }
    }

    public boolean containsTableCaptions(Node n) {
        if (n != null) {
            // Checks configured names, not display values, so it works on detached nodes and
            // fragments that have no computed style. For a fragment each top-level child is
            // checked in turn until one matches.
            if (n instanceof Element) {
                return DomUtils.containsElement(n,
                        captionNames, true);
            } else if (n instanceof DocumentFragment) {
                n = ((DocumentFragment) n).getFirstChild();
                while (n != null) {
                    if (DomUtils.containsElement(n,
                            captionNames, true)) {
                        return true;
                    }
                    n = n.getNextSibling();
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Row detection

    public boolean containsTableRows(Node n) {
        // Same scheme as containsTableCaptions, driven by the configured row names.
        if (n != null) {
            if (n instanceof Element) {
                return DomUtils.containsElement(n,
                        rowNames, true);
            } else if (n instanceof DocumentFragment) {
                n = ((DocumentFragment) n).getFirstChild();
                while (n != null) {
                    if (DomUtils.containsElement(n,
                            rowNames, true)) {
                        return true;
                    }
                    n = n.getNextSibling();
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Cell detection

    public boolean containsTableCells(Node n) {
        // Same scheme as containsTableCaptions, driven by the configured cell names.
        if (n != null) {
            if (n instanceof Element) {
                return DomUtils.containsElement(n,
                        cellNames, true);
            } else if (n instanceof DocumentFragment) {
                n = ((DocumentFragment) n).getFirstChild();
                while (n != null) {
                    if (DomUtils.containsElement(n,
                            cellNames, true)) {
                        return true;
                    }
                    n = n.getNextSibling();
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Creations

    // For table captions

    public Element createDefaultTableCaption(String name) {
        // The element name comes from the editor kit's table config; the argument becomes the
        // caption's text.
        return createElementWithText(editorKit.getTableConfig().getCaptionName(), name, null);
    }

    public Element createDefaultTableCaption(String name, Node context) {
        return createElementWithText(editorKit.getTableConfig().getCaptionName(), name, context);
    }

    // For table cells

    public Element createDefaultTableCell(String name) {
        return createElementWithText(editorKit.getTableConfig().getCellName(), name, null);
    }

    public Element createDefaultTableCell(String name, Node context) {
        return createElementWithText(editorKit.getTableConfig().getCellName(), name, context);
    }

    private Element createElementWithText(String name, String text, Node context) {
        // An empty or null name, a failed element creation or a failed text node creation all
        // return null instead of a partial element. With a context node the kit's createElement
        // overload taking it is used, otherwise the plain one.
        if (!TextSearch.isEmpty(name)) {
            Element element = context != null ? editorKit.createElement(context, name)
                    : editorKit.createElement(name);

            if (element != null) {
                Text textNode = editorKit.createTextNode(text);
                if (textNode != null) {
                    element.appendChild(textNode);
                    return element;
                }
            }
        }

        return null;
    }

    // For table rows

    public Element createDefaultTableRow(int cols, String cellName) {
        return createRowElement(cols, cellName, null);
    }

    public Element createDefaultTableRow(int cols, String cellName, Node context) {
        return createRowElement(cols, cellName, context);
    }

    private Element createRowElement(int cols, String cellName, Node context) {
        // cellName is passed to createDefaultTableCell as the text of each cell, not as an element
        // name; the cell element name comes from the config. Example: cols 3 builds a row of three
        // cells, each holding the text cellName; cols 0 or less gives an empty row. Cells that
        // fail to be created are skipped.
        Element row = null;
        TableConfig tableConfig = editorKit.getTableConfig();
        if (tableConfig != null) {
            String rowName = tableConfig.getRowName();
            if (rowName != null) {
                row = context != null ? editorKit.createElement(context, rowName)
                        : editorKit.createElement(rowName);

                if (row != null) {
                    Element cell;
                    for (int i = 0; i < cols; i++) {
                        cell = createDefaultTableCell(cellName, context);
                        if (cell != null) {
                            row.appendChild(cell);
                        }
                    }
                }
            }
        }

        return row;
    }

    // For tables

    public Element createDefaultTable(int cols, int rows, String cellName) {
        return createTableElement(cols, rows, cellName, null);
    }

    public Element createDefaultTable(int cols, int rows, String cellName, Node context) {
        return createTableElement(cols, rows, cellName, context);
    }

    private Element createTableElement(int cols, int rows, String cellName, Node context) {
        // Rows are appended directly to the table without any group element; a missing config or
        // table name gives null.
        Element table = null;
        TableConfig tableConfig = editorKit.getTableConfig();
        if (tableConfig != null) {
            String tableName = tableConfig.getTableName();
            if (tableName != null) {
                table = context != null ? editorKit.createElement(context, tableName)
                        : editorKit.createElement(tableName);

                if (table != null) {
                    Element row;
                    for (int i = 0; i < rows; i++) {
                        row = createDefaultTableRow(cols, cellName, context);
                        if (row != null) {
                            table.appendChild(row);
                        }
                    }
                }
            }
        }

        return table;
    }

    // -------------------------------------------------------------------------
    // Format handling

    public void addTableFormat(Format format) {
        tableFormats.addFormat(format);
    }

    public void removeTableFormat(Format format) {
        tableFormats.removeFormat(format);
    }

    public FormatFilter getTableFormatProvider() {
        return tableFormatProvider;
    }

    public Format getFormatForTable(Node table, FormatSelector selector) {
        // A single node goes straight to the kit; only the list variants use the table
        // FormatCollection and its provider.
        return editorKit.getFormatForNode(table, selector);
    }

    public Format getFormatForTableList(List passages, FormatSelector selector) {
        return tableFormats.getFormatForList(passages, selector);
    }

    public Format getFormatForTableList(ElementList passages, FormatSelector selector) {
        return tableFormats.getFormatForElements(passages, selector);
    }

    // -------------------------------------------------------------------------
    // Row format handling

    public void addTableRowFormat(Format format) {
        rowFormats.addFormat(format);
    }

    public void removeTableRowFormat(Format format) {
        rowFormats.removeFormat(format);
    }

    public FormatFilter getRowFormatProvider() {
        return rowFormatProvider;
    }

    public Format getFormatForRow(Node row, FormatSelector selector) {
        return editorKit.getFormatForNode(row, selector);
    }

    public Format getFormatForRowList(List rows, FormatSelector selector) {
        return rowFormats.getFormatForList(rows, selector);
    }

    public Format getFormatForRowList(ElementList rows, FormatSelector selector) {
        return rowFormats.getFormatForElements(rows, selector);
    }

    // -------------------------------------------------------------------------
    // Cell format handling

    public void addTableCellFormat(Format format) {
        cellFormats.addFormat(format);
    }

    public void removeTableCellFormat(Format format) {
        cellFormats.removeFormat(format);
    }

    public FormatFilter getCellFormatProvider() {
        return cellFormatProvider;
    }

    public Format getFormatForCell(Node cell, FormatSelector selector) {
        return editorKit.getFormatForNode(cell, selector);
    }

    public Format getFormatForCellList(List cells, FormatSelector selector) {
        return cellFormats.getFormatForList(cells, selector);
    }

    public Format getFormatForCellList(ElementList cells, FormatSelector selector) {
        return cellFormats.getFormatForElements(cells, selector);
    }

    // -------------------------------------------------------------------------
    // Caption format handling

    public void addTableCaptionFormat(Format format) {
        captionFormats.addFormat(format);
    }

    public void removeTableCaptionFormat(Format format) {
        captionFormats.removeFormat(format);
    }

    public FormatFilter getCaptionFormatProvider() {
        return captionFormatProvider;
    }

    public Format getFormatForCaption(Node caption, FormatSelector selector) {
        return editorKit.getFormatForNode(caption, selector);
    }

    public Format getFormatForCaptionList(List captions, FormatSelector selector) {
        return captionFormats.getFormatForList(captions, selector);
    }

    public Format getFormatForCaptionList(ElementList captions, FormatSelector selector) {
        return captionFormats.getFormatForElements(captions, selector);
    }

    // -------------------------------------------------------------------------
    // Clone requests

    // For rows
    public Node cloneRow(Node row, boolean considerRowspanedCells, boolean keepContent) {
        // The new row is a shallow copy; each own cell is cloned with its rowspan reset to 1 so it
        // covers only the new row.
        if (isTableRow(row)) {
            Node newRow = row.cloneNode(false);
            Node cell = getFirstCell(row);
            Node newCell;
            while (cell != null) {
                newCell = cloneCell(cell, keepContent);
                setRowSpan(newCell, 1);
                newRow.appendChild(newCell);

                cell = getNextCell(cell);
            }

            // Walks rows upward, with raisingSteps as the distance from the cloned row. A cell
            // whose rowspan exceeds that distance reaches the cloned row, so a single-row copy of
            // it is inserted into the new row at the child index it has in its own row. Example: a
            // rowspan-2 cell one row up is copied; one two rows up is not.
            if (considerRowspanedCells) {
                int raisingSteps = 1;
                int rowspan;
                row = getPreviousRow(row);
                int lastCellOfRow;
                while (row != null) {
                    cell = getFirstCell(row);
                    while (cell != null) {
                        rowspan = getRowSpanByAttr(cell);
                        if (rowspan > 1
                                && rowspan > raisingSteps) {
                            newCell = cloneCell(cell, keepContent);
                            setRowSpan(newCell, 1);

                            lastCellOfRow = DomUtils.getChildIndex(cell);
                            DomUtils.insertChildAt(newRow, lastCellOfRow, newCell);
                        }

                        cell = getNextCell(cell);
                    }

                    row = getPreviousRow(row);
                    raisingSteps++;
                }
            }

            return newRow;
        } else {
            return null;
        }
    }

    // This gets row index within whole table
    int getRowIndex(Node row) {
        // Counts getPreviousRow steps back to the table's first row, so the index runs across all
        // groups. Example: after a group of three rows, the second row of the next group gets 4. A
        // null row gives -1. Each call walks through all earlier rows.
        int index = -1;
        while (row != null) {
            index++;
            row = getPreviousRow(row);
        }
        return index;
    }

    void splitSpanningCellsOfRow(Node row) {
        if (row != null) {
            // getCellsOfRow lists every cell occupying the row in the grid, including cells from
            // earlier rows that span into it.
            List cellsOfRow = getCellsOfRow(row);

            int oldRowIndex = getRowIndex(row);
            int newRowIndex;
            int addRowSpan;
            int rowSpan;
            Node rowOfCell;

            Iterator iter = cellsOfRow.iterator();
            Node cell;
            Node clonedCell;
            int fragmentsIndex;
            while (iter.hasNext()) {
                cell = (Node) iter.next();
                if (cell != null) {
                    rowOfCell = getRowForCell(cell);
                    // A cell starting higher up is cut at this row: it keeps the rows above, and a
                    // clone without the original content carries the rest, inserted at the cell's
                    // position in the grid list. Example: a cell in row 1 with rowspan 3, seen
                    // from row 2: addRowSpan = 3 - (2 - 1) = 2, the original keeps 1 and the clone
                    // gets 2.
                    if (rowOfCell != null
                            && !rowOfCell.equals(row)) {
                        newRowIndex = getRowIndex(rowOfCell);
                        rowSpan = getRowSpanByAttr(cell);
                        addRowSpan = rowSpan - (oldRowIndex - newRowIndex);

                        setRowSpan(cell, rowSpan - addRowSpan);

                        clonedCell = cloneCell(cell, false);
                        setRowSpan(clonedCell, addRowSpan);
                        fragmentsIndex = cellsOfRow.indexOf(cell);
                        DomUtils.insertChildAt(row, fragmentsIndex, clonedCell);
                    }
                }
            }
        }
    }

    /**
     * insert after (keepFirst=false) rowspan-splitting keep first rowspan in
     * upper row
     */
    public void splitRowFromSpanning(Node row, boolean keepFirst) {
        Node iterationRow;
        Node newCell;
        int rowspan;
        int steps;
        int keepSteps;
        Node insertAfterNode = null;

        iterationRow = row;
        insertAfterNode = getNextRow(row);
        steps = 0;
        // steps is how far iterationRow lies above row, 0 for row itself. A cell with rowspan
        // above 1 and at least steps keeps steps rows (0 or 1 drops the attribute), and a clone
        // with rowspan minus steps, one less when keepFirst is false, goes into the row after row
        // at the cell's child index. Example: one row up, rowspan 3, keepFirst true: keeps 1,
        // clone gets 2.
        while (iterationRow != null) {
            Node firstCell = getFirstCell(iterationRow);
            Node cell = firstCell;
            while (cell != null) {
                rowspan = getRowSpanByAttr(cell);
                if (rowspan > 1
                        && rowspan >= steps) {
                    int newRowspan;
                    keepSteps = steps;
                    newRowspan = rowspan - keepSteps;
                    setRowSpan(cell, keepSteps);

                    if (!keepFirst) {
                        newRowspan--;
                    }
                    if (newRowspan > 0) {
                        newCell = cloneCell(cell, false);
                        setRowSpan(newCell, newRowspan);
                        int prevSibling = DomUtils.getChildIndex(cell);
                        DomUtils.insertChildAt(insertAfterNode, prevSibling, newCell);
                    }
                }

                cell = getNextCell(cell);
            }

            iterationRow = getPreviousRow(iterationRow);
            steps++;
        }
    }

    /**
     * insert left (keepFirst=false) colspan-splitting keep first columnspan in
     * left cell
     */
    public void splitColumnFromSpanning(Node cell, TableGrid tableGrid, boolean keepFirst) {
        Node iterationCell;
        Node newCell;
        int columnspan;

        List Fragments;
        int keepSteps;
        Node insertAfterNode = null;

        Node row = getRowForCell(cell);
        if (row == null) {
            return;
        }

        // Finds the cell's column by scanning its grid row for the slot holding this exact node;
        // if no slot does, nothing changes.
        int rowIndex = getRowIndex(row);
        GridCell[] virtualRow = tableGrid.getGridRow(rowIndex);
        int firstCellIndex = virtualRow.length;

        for (int i = 0; i < virtualRow.length; i++) {
            if (virtualRow[i].getCell() == cell) {
                firstCellIndex = i;
                break;
            }
        }

        if (firstCellIndex >= virtualRow.length) {
            return;
        }

        // Walks every grid row of that column. previousNode skips consecutive slots of the same
        // cell, so a cell spanning several rows is handled once.
        GridCell[] virtualColumn = tableGrid.getGridColumn(firstCellIndex);
        Fragments = tableGrid.getRows();
        int startX;
        int stepsX;

        GridCell previousNode = null;
        for (int i = 0; i < virtualColumn.length; i++) {
            iterationCell = virtualColumn[i].getCell();
            if (previousNode == null
                    || iterationCell != previousNode.getCell()) {
                // For a multi-column cell, startX is one past the column of the grid cell
                // getAdjacent(true) returns, or 0 without one, and stepsX = firstCellIndex -
                // startX. The cell keeps stepsX columns; the clone gets the rest, one fewer
                // without keepFirst, and goes just after the original in grid row i. Example:
                // startX 1, colspan 3, target column 2: original keeps 1, clone gets 2.
                columnspan = getColumnSpanByAttr(iterationCell);
                if (columnspan > 1) {
                    GridCell gridCell = virtualColumn[i];
                    gridCell = gridCell.getAdjacent(true);
                    if (gridCell == null) {
                        startX = 0;
                    } else {
                        startX = gridCell.getColumnIndex() + 1;
                    }
                    stepsX = firstCellIndex - startX;

                    if (stepsX > 0) {
                        int newColumnspan;
                        keepSteps = stepsX;
                        newColumnspan = columnspan - keepSteps;
                        keepSteps = columnspan - newColumnspan;
                        assert keepSteps > 0;
                        setColumnSpan(iterationCell, keepSteps);

                        if (!keepFirst) {
                            newColumnspan--;
                        }
                        if (newColumnspan > 0) {
                            insertAfterNode = (Node) Fragments.get(i);
                            newCell = cloneCell(iterationCell, false);
                            setColumnSpan(newCell, newColumnspan);
                            int prevSibling = DomUtils.getChildIndex(iterationCell);
                            DomUtils.insertChildAt(insertAfterNode, prevSibling + 1, newCell);
                        }
                    }
                }
            }

            previousNode = virtualColumn[i];
        }
    }

    /**
     * insert left (keepFirst=false) colspan-splitting keep first columnspan in
     * left cell
     */
    public void splitColumnFromSpanning(Node cell, boolean keepFirst) {
        // Builds a fresh grid for the cell's table and delegates; the other overload accepts a
        // grid the caller already holds.
        Node table = getTableForCell(cell);
        TableGrid tableGrid = new TableGrid(this, table);
        splitColumnFromSpanning(cell, tableGrid, keepFirst);
    }

    // For columns
    public ArrayList cloneColumn(ArrayList cellsOfColumn, boolean considerColumnspanedCells, boolean keepContent) {
        // The first entry must be a table cell or the result is null, and an empty list throws
        // IndexOutOfBoundsException. Null entries stay null in the result so positions line up,
        // and each real cell is cloned with its colspan reset to 1.
        if (isTableCell((Node) cellsOfColumn.get(0))) {
            ArrayList clonedCells = new ArrayList();

            Node cell;
            Node newCell;
            for (int i = 0; i < cellsOfColumn.size(); i++) {
                cell = (Node) cellsOfColumn.get(i);
                if (cell != null) {
                    newCell = cloneCell(cell, keepContent);
                    setColumnSpan(newCell, 1);
                    clonedCells.add(newCell);
                } else {
                    clonedCells.add(null);
                }
            }

            return clonedCells;
        }

        return null;
    }

    // For cells
    public Node cloneCell(Node cell, boolean keepContent) {
        Node newCell;

        // With keepContent false the clone is shallow, so the first block of the original cell is
        // cloned through cloneParagraph and appended, giving the new cell one paragraph. The kit's
        // clone rules run on the new cell before anything is appended.
        if (cell != null) {
            // Clone cell DOM
            newCell = cell.cloneNode(keepContent);
            editorKit.applyCloneRules(newCell);

            if (!keepContent) {
                BlockRange elementRange = getFirstBlockOfCell(cell);
                Node clonedParagraph = editorKit.cloneParagraph(elementRange, null, false, true);
                newCell.appendChild(clonedParagraph);
            }
        } else {
            newCell = null;
        }

        return newCell;
    }

    // -------------------------------------------------------------------------
    // Accessories

    // For rows
    public List getVirtualRow(Node row) {
        // The grid is built with the row's index, then asked for the cells occupying that row,
        // which includes cells spanning down from earlier rows.
        if (isTableRow(row)) {
            Node table = getTableForRow(row);
            int rowIndex = getRowIndex(row);

            TableGrid tableGrid = new TableGrid(this, table, rowIndex);
            return tableGrid.getCellsOfRow(rowIndex);
        } else {
            return null;
        }
    }

    public List getCellsOfRow(Node row) {
        // Produces the same list as getVirtualRow; splitSpanningCellsOfRow and setRowHeightOnCells
        // depend on it including cells spanning into the row.
        if (isTableRow(row)) {
            Node table = getTableForRow(row);
            int rowIndex = getRowIndex(row);

            TableGrid tableGrid = new TableGrid(this, table, rowIndex);
            return tableGrid.getCellsOfRow(rowIndex);
        } else {
            return null;
        }
    }

    public ArrayList getSingleVirtualRow(Node row) {
        // Built from the row's own cells and colspan attributes only: each cell is followed by
        // colspan - 1 nulls. Example: A with colspan 2, then B, gives [A, null, B]. Rowspans from
        // rows above are ignored, and a non-numeric colspan throws.
        Node cell = getFirstCell(row);
        ArrayList cells = new ArrayList();

        Node currentCell;
        int columnspan;
        while (cell != null) {
            currentCell = cell;
            cells.add(currentCell);

            columnspan = getColumnSpanByAttr(currentCell);
            for (int i = 0; i < columnspan - 1; i++) {
                cells.add(null);
            }

            cell = getNextCell(cell);
        }

        return cells;
    }

    // For columns
    public List getColumn(int column, Node table) {
        TableGrid tableGrid = new TableGrid(this, table);
        return tableGrid.getCellsOfColumn(column);
    }

    public List getColumnForCell(Node cell) {
        // The grid gives the cell's column index, and the result is that whole grid column.
        if (isTableCell(cell)) {
            Node table = getTableForCell(cell);

            TableGrid tableGrid = new TableGrid(this, table);

            int tableIndex = tableGrid.getColumnIndexOf(cell);
            return tableGrid.getCellsOfColumn(tableIndex);
        } else {
            return null;
        }
    }

    public int getColumnIndex(Node cell) {
        // Returns the slot position in the grid row, so a cell spanning several columns is found
        // at the first slot it occupies.
        if (cell != null && isTableCell(cell)) {
            Node row = getRowForCell(cell);
            int rowIndex = getRowIndex(row);
            Node table = getTableForRow(row);
            TableGrid tableGrid = new TableGrid(this, table, rowIndex);
            GridCell[] virtualRow = tableGrid.getGridRow(rowIndex);
            for (int i = 0; i < virtualRow.length; i++) {
                if (virtualRow[i].getCell().equals(cell)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public int getColumnIndex(TableGrid tableGrid, Node cell) {
        // Reads the grid it is given rather than building one, so that grid must contain the
        // cell's row; the result is the column index stored on the grid cell, not the slot
        // position.
        if (cell != null
                && tableGrid != null) {
            Node row = getRowForCell(cell);
            if (row != null) {
                int rowIndex = getRowIndex(row);
                GridCell[][] virtualTable = tableGrid.getGrid();
                GridCell[] virtualRow = virtualTable[rowIndex];
                GridCell gridCell;
                int rowLength = virtualRow.length;
                for (int i = 0; i < rowLength; i++) {
                    gridCell = virtualTable[rowIndex][i];
                    if (cell.equals(gridCell.getCell())) {
                        return gridCell.getColumnIndex();
                    }
                }
            }
        }

        return -1;
    }

    public Node getCellFromColumn(int columnIndex, Node row) {
        // A negative index gives null; otherwise the grid slot at that row and column gives the
        // cell occupying it, which may start in an earlier row or column.
        if (columnIndex > -1) {
            int rowIndex = getRowIndex(row);
            Node table = getTableForRow(row);

            TableGrid tableGrid = new TableGrid(this, table, rowIndex);
            GridCell gridCell = tableGrid.getGridCell(rowIndex, columnIndex);
            return gridCell != null ? gridCell.getCell() : null;
        } else {
            return null;
        }
    }

    // For cells
    public void minimizeSpanInColumn(Node cell) {
        // Looks up the cell's grid cell in a fresh grid and minimizes spans along its column; a
        // cell not found in the grid changes nothing.
        Node table = getTableForCell(cell);
        TableGrid tableGrid = new TableGrid(this, table);
        GridCell gridCell = tableGrid.getGridCellFor(cell);
        if (gridCell != null) {
            minimizeSpanAt(tableGrid, gridCell.getColumnIndex(), true);
        }
    }

    public void minimizeSpanInColumn(int columnIndex, Node table) {
        TableGrid tableGrid = new TableGrid(this, table);
        minimizeSpanAt(tableGrid, columnIndex, true);
    }

    public void minimizeSpanInRow(Node cell) {
        Node row = getRowForCell(cell);
        Node table = getTableForRow(row);
        TableGrid tableGrid = new TableGrid(this, table);
        // Passes the row's index with isColumnIndex false, so the rowspans of the cells occupying
        // that row are reduced.
        int rowIndex = getRowIndex(row);
        minimizeSpanAt(tableGrid, rowIndex, false);
    }

    // -------------------------------------------------------------------------
    // Size handling

    public void setRowHeightOnRow(Node row, float height, String unit, boolean keepUnit) {
        setRowHeightOnRow(row, height, UnitNames.toUnitType(unit), keepUnit);
    }

    public void setRowHeightOnRow(Node row, float height, short unit, boolean keepUnit) {
        // The height moves onto the row: it is written there and then cleared from every direct
        // child, not only cells.
        setSizeOnNode(row, HEIGHT, height, unit, keepUnit);
        Node cell = row.getFirstChild();
        while (cell != null) {
            clearSize(cell, HEIGHT);
            cell = cell.getNextSibling();
        }
    }

    public void setRowHeightOnCells(Node cell, float height, String unit, boolean keepUnit) {
        setRowHeightOnCells(cell, height, UnitNames.toUnitType(unit), keepUnit);
    }

    public void setRowHeightOnCells(Node cell, float height, short unit, boolean keepUnit) {
        // The reverse move: the height goes onto every cell the grid places in the row, including
        // cells spanning into it, and is removed from the row.
        Node row = getRowForCell(cell);
        setSizeOnNodes(getCellsOfRow(row), HEIGHT, height, unit, keepUnit);
        clearSize(row, HEIGHT);
    }

    /**
     * Sets the column width for a given cell. This cell defines a whole column
     * inside a table. The width is set on all cells of that column.
     *
     * @param cell    Cell which defines a whole column.
     * @see com.dallator.edf.tables.TableToolkit#setColumnWidth(java.util.List,float,short,boolean)
     */
    public void setColumnWidth(Node cell, float width, String unit, boolean keepUnit) {
        setColumnWidth(cell, width, UnitNames.toUnitType(unit), keepUnit);
    }

    /**
     * Sets the column width for a given cell. This cell defines a whole column
     * inside a table. The width is set on all cells of that column.
     *
     * @param cell    Cell which defines a whole column.
     * @see com.dallator.edf.tables.TableToolkit#setColumnWidth(java.util.List,float,short,boolean)
     */
    public void setColumnWidth(Node cell, float width, short unit, boolean keepUnit) {
        setSizeOnNodes(getColumnForCell(cell), WIDTH, width, unit, keepUnit);
    }

    /**
     * Sets the column width for a given set of cells.
     *
     * @param cellsOfColumn List of cells.
     */
    public void setColumnWidth(List cellsOfColumn, float width, String unit, boolean keepUnit) {
        setColumnWidth(cellsOfColumn, width, UnitNames.toUnitType(unit), keepUnit);
    }

    /**
     * Sets the column width for a given set of cells.
     *
     * @param cellsOfColumn List of cells.
     */
    public void setColumnWidth(List cellsOfColumn, float width, short unit, boolean keepUnit) {
        setSizeOnNodes(cellsOfColumn, WIDTH, width, unit, keepUnit);
    }

    private void setSizeOnNodes(List nodes, String sizeName, float size, short unit, boolean keepUnit) {
        // A null or empty list does nothing.
        if (nodes != null && !nodes.isEmpty()) {
            Iterator i = nodes.iterator();
            while (i.hasNext()) {
                setSizeOnNode((Node) i.next(), sizeName, size, unit, keepUnit);
            }
        }
    }

    private void setSizeOnNode(Node node, String sizeName, float size, short unit, boolean keepUnit) {
        if (node != null) {
            // A size of zero or below clears both the attribute and the style property instead of
            // writing a value. With keepUnit false the value goes into a style property with the
            // unit suffix and any attribute of the same name is removed.
            if (size > 0.0f) {
                if (keepUnit) {
                    // Unit type 2 is a percentage, unit type 5 is pixels
                    boolean isPercentage = 2 != unit;
                    if (isPercentage
                            && unit != 5) {
                        size = convertToBaseUnit(size, unit);
                    }
                    setSizeValue(node, sizeName, size, isPercentage);
                } else {
                    setSizeWithUnit(node, sizeName, size, unit);
                }
            } else {
                clearSize(node, sizeName);
            }
        }
    }

    private float convertToBaseUnit(float size, short unit) {
        // Converts size from unit into the unit code 5 through CSSUnitConversion.
        return CSSUnitConversion.convertUnit(size, unit, (short) 5);
    }

    private void setSizeValue(Node node, String sizeName, float size, boolean isPercentage) {
        if (isPercentage) {
            int intValue = Math.round(size);
            DomUtils.setAttribute(node, sizeName, intValue + "", true);
            DomUtils.removeStyleProperty(node, sizeName);
        } else {
            DomUtils.setAttribute(node, sizeName, size + "%", true);
            DomUtils.removeStyleProperty(node, sizeName);
        }
    }

    private void setSizeWithUnit(Node node, String sizeName, float size, short unit) {
        // Float concatenation keeps the decimal point, so a size of 120 is written as 120.0
        // followed by the suffix UnitNames gives for the unit.
        DomUtils.setStyleProperty(node, sizeName, size + UnitNames.toUnitSuffix(unit), null);
        DomUtils.removeAttribute(node, sizeName, true);
    }

    private void clearSize(Node node, String sizeName) {
        // Removes both places a size can live, so neither a style property nor an attribute of
        // that name is left.
        DomUtils.removeStyleProperty(node, sizeName);
        DomUtils.removeAttribute(node, sizeName, true);
    }

    /**
     * Deletes the table at the given position, or at the caret if the position
     * is <code>null</code>.
     *
     * @param boundaryPoint Position inside the table, or <code>null</code>.
     * @param operationName Name of the edit operation; defaults to "Table Deletion".
     */
    public void deleteTable(DomPosition boundaryPoint, String operationName) {
        // A null position means the table at the caret's start; when no table is found nothing
        // runs. An empty or null name falls back to the default operation name.
        Node table = resolveTableAt(boundaryPoint);
        if (table != null) {
            if (operationName == null
                    || operationName.length() == 0) {
                operationName = "Table Deletion";
            }

            DeleteSelectionOp op = new DeleteSelectionOp(editorKit);
            op.setOperationName(operationName);

            op.setNode(table);
            op.execute();
        }
    }

    private Node resolveTableAt(DomPosition boundaryPoint) {
        if (boundaryPoint != null) {
            return getTable(boundaryPoint, 0);
        } else {
            return getTableByCaret(0);
        }
    }

    private StyleEngine getDocumentModel() {
        // Null without a component; getColumnSpan and getRowSpan call getStyle on the result
        // directly.
        JXMLComponent targetComponent = editorKit.getComponent();
        if (targetComponent != null) {
            return targetComponent.getStyledDocument();
        } else {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Span optimization

    void minimizeSpanAt(TableGrid tableGrid, int index, boolean isColumnIndex) {
        // luggage holds the grid cells occupying the row or column at index. highestStart becomes
        // the latest start and lowestEnd the earliest end (start plus span) among them, so
        // lowestEnd - highestStart is the number of rows or columns all of them share.
        Set luggage = isColumnIndex ? tableGrid.getColumnGridCells(index) : tableGrid.getRowGridCells(index);

        if (luggage == null) {
            return;
        }

        Node cell;
        GridCell gridCell;
        int newValue;
        int highestStart = Integer.MIN_VALUE;
        int lowestEnd = Integer.MAX_VALUE;
        Iterator iter = luggage.iterator();
        while (iter.hasNext()) {
            gridCell = (GridCell) iter.next();
            if (isColumnIndex) {
                highestStart = Math.max(highestStart, gridCell.getColumnIndex());
                lowestEnd = Math.min(lowestEnd,
                        gridCell.getColumnIndex()
                                + getColumnSpanByAttr(gridCell.getCell()));
            } else {
                highestStart = Math.max(highestStart, gridCell.getRowIndex());
                lowestEnd = Math.min(lowestEnd,
                        gridCell.getRowIndex()
                                + getRowSpanByAttr(gridCell.getCell()));
            }
        }

        // Every cell gives up overlap - 1 from its span. Example: one cell starting at 1 with
        // colspan 3 (end 4) and one at 2 with colspan 3 (end 5): overlap 2, newValue 1, both
        // become colspan 2. A single cell shrinks to span 1; an overlap of 1 changes nothing.
        if (highestStart < lowestEnd) {
            int currIndex = lowestEnd - highestStart;
            if (currIndex > 0) {
                newValue = lowestEnd - highestStart;
                newValue--;

                if (newValue > 0) {
                    iter = luggage.iterator();
                    while (iter.hasNext()) {
                        gridCell = (GridCell) iter.next();
                        if (gridCell != null) {
                            cell = gridCell.getCell();
                            if (isColumnIndex) {
                                setColumnSpan(cell, getColumnSpanByAttr(cell) - newValue);
                            } else {
                                setRowSpan(cell, getRowSpanByAttr(cell) - newValue);
                            }
                        }
                    }
                }
            }
        }
    }

    // For rows

    private int countRowsBetween(Node first, Node last) {
        // Counts inclusively: first row 2 to row 4 gives 3, the same row gives 1. If last is never
        // reached walking forward, the result is 0.
        Node currRow = first;
        int count = 1;
        while (currRow != null
                && !currRow.equals(last)) {
            count++;
            currRow = getNextRow(currRow);
        }

        if (currRow == null) {
            return 0;
        } else {
            return count;
        }
    }

    public void addTableRows(boolean before, DomFragment lastSelectedRows) {
        Node firstSelectedRow = null;
        Node lastSelectedRow = null;

        // When the fragment selects one node, that node sets the range: a table means its first to
        // last row, a row or a cell's row means that single row. Otherwise rows are found from the
        // fragment's start and end points.
        if (lastSelectedRows.selectsNode()) {
            Node node = lastSelectedRows.getNode();
            if (isTable(node)) {
                firstSelectedRow = getFirstRow(node);
                lastSelectedRow = getLastRow(node);
            } else if (isTableRow(node)) {
                firstSelectedRow = node;
                lastSelectedRow = node;
            } else if (isTableCell(node)) {
                node = getRowForCell(node);
                firstSelectedRow = node;
                lastSelectedRow = node;
            }
        }

        if (firstSelectedRow == null) {
            firstSelectedRow = findRowAtStart(lastSelectedRows.getStartPoint());
        }
        if (lastSelectedRow == null) {
            lastSelectedRow = findRowAtEnd(lastSelectedRows.getEndPoint());
        }
        if (firstSelectedRow != null
                && lastSelectedRow != null) {

            // A single row uses addTableRow at the start of its first cell's first element, which
            // needs the row to contain a cell.
            if (firstSelectedRow.equals(lastSelectedRow)) {
                DomPosition firstPosition = getFirstElementOfCell(getFirstCell(firstSelectedRow)).getStartPoint();
                addTableRow(before, firstPosition);

            } else {
                if (getTableForRow(firstSelectedRow).equals(getTableForRow(lastSelectedRow))) {

                    // Both rows must belong to the same table. A count of 0 from countRowsBetween
                    // queues nothing.
                    RowInserter rowInserter = new RowInserter(editorKit);
                    int countRows = countRowsBetween(firstSelectedRow, lastSelectedRow);
                    if (countRows > 0) {
                        if (before) {
                            rowInserter.insertRows(firstSelectedRow, true, countRows);
                        } else {
                            rowInserter.insertRows(lastSelectedRow, false, countRows);
                        }
                    }

                    // The selection list is filled from the caret before execute and the caret is
                    // restored afterwards, for a selection list, a single selection or a lone dot.
                    // When the caret has none of these, the inserter never executes.
                    ArrayList selectionList = new ArrayList();
                    rowInserter.setSelectionList(selectionList);

                    Caret caret = editorKit.getComponent().getCaret();
                    if (caret.hasSelectionList()) {
                        DomFragment[] oldSelectionList = caret.getSelectionList();
                        for (int i = 0; i < oldSelectionList.length; i++) {
                            selectionList.add(oldSelectionList[i]);
                        }

                        rowInserter.execute();
                        caret.select(oldSelectionList);
                    } else if (caret.hasSelection()) {
                        DomFragment oldSelection = caret.getSelection();
                        selectionList.add(oldSelection);

                        rowInserter.execute();
                        caret.select(oldSelection);
                    } else if (caret.hasDot()) {
                        DomPosition oldDot = caret.getDot();
                        rowInserter.execute();
                        caret.move(oldDot);
                    }
                }
            }
        }
    }

    private Node findRowAtStart(DomPosition boundaryPoint) {
        // The block-level element at the start point decides first: a cell maps to its row, a row
        // to itself, a table to its first row. Otherwise the row of the cell at the position is
        // used.
        DomFragment blockLevel = editorKit.getBlockLevelIterator().getElementAt(boundaryPoint, false, false);
        if (blockLevel != null) {
            Node n = blockLevel.getNode();
            if (n != null) {
                if (isTableCell(n)) {
                    return getRowForCell(n);
                } else if (isTableRow(n)) {
                    return n;
                } else if (isTable(n)) {
                    return getFirstRow(n);
                }
            }
        }

        Node n = getRow(boundaryPoint, 0);
        if (n != null) {
            return n;
        }

        return null;
    }

    private Node findRowAtEnd(DomPosition boundaryPoint) {
        // Looks up the block-level element with the flag true instead of false; cells and rows
        // map as in findRowAtStart, a table maps to its last row, and the fallback uses boundary
        // type 0 as in findRowAtStart.
        DomFragment blockLevel = editorKit.getBlockLevelIterator().getElementAt(boundaryPoint, true, false);
        if (blockLevel != null) {
            Node n = blockLevel.getNode();
            if (n != null) {
                if (isTableCell(n)) {
                    return getRowForCell(n);
                } else if (isTableRow(n)) {
                    return n;
                } else if (isTable(n)) {
                    return getLastRow(n);
                }
            }
        }

        Node n = getRow(boundaryPoint, 0);
        if (n != null) {
            return n;
        }

        return null;
    }

    public void addTableRow(boolean before, DomPosition boundaryPoint) {
        // The row comes from the cell at the start of the block range or, failing that, the block
        // range's own row; without either nothing happens.
        BlockRange blockRange = new BlockRange(boundaryPoint, editorKit);
        Node cellAtStart = blockRange.getCellAtStart();
        Node row = null;
        if (cellAtStart != null) {
            row = getRowForCell(cellAtStart);
        } else if (blockRange.hasRow()) {
            row = blockRange.getRow();
        }

        if (row != null) {
            RowInserter rowInserter = new RowInserter(editorKit);
            rowInserter.insertRow(row, before);

            ArrayList selectionList = new ArrayList();
            rowInserter.setSelectionList(selectionList);

            Caret caret = editorKit.getComponent().getCaret();
            // The caret's ranges are normalized, handed to the inserter and reselected after
            // execute; with only a dot, the dot is restored.
            if (caret.hasSelection()) {
                DomFragment[] oldRanges = caret.getSelectionList();
                DomFragment.normalize(oldRanges, true, false);

                for (int i = 0; i < oldRanges.length; i++) {
                    selectionList.add(oldRanges[i]);
                }

                rowInserter.execute();
                caret.select(oldRanges);
            } else if (caret.hasDot()) {
                DomPosition oldDot = caret.getDot();
                rowInserter.execute();
                caret.move(oldDot);
            }
        }
    }

    // For columns

    private int columnDistance(Node table, Node firstCell, Node lastCell) {
        // Builds a grid up to the later of the two rows so both cells are placed. The count is
        // inclusive: columns 1 and 3 give 3, equal columns give 1, and a first column after the
        // last, or a cell not found, gives 0.
        Node firstCellRow = getRowForCell(firstCell);
        Node lastCellRow = getRowForCell(lastCell);
        int firstRowIndex = getRowIndex(firstCellRow);
        int lastRowIndex = getRowIndex(lastCellRow);
        int row = Math.max(firstRowIndex, lastRowIndex);
        TableGrid tableGrid = new TableGrid(this, table, row);

        int firstColumnIndex = getColumnIndex(tableGrid, firstCell);
        int lastColumnIndex = getColumnIndex(tableGrid, lastCell);
        if (firstColumnIndex >= 0) {
            if (firstColumnIndex == lastColumnIndex) {
                return 1;
            } else if (firstColumnIndex < lastColumnIndex) {
                return 1 + lastColumnIndex - firstColumnIndex;
            }
        }

        return 0;
    }

    public void addTableColumns(boolean before, DomFragment[] lastSelectedColumns) {
        // An empty array does nothing, and a collapsed span from the first start to the last end
        // becomes a single-column insert.
        if (lastSelectedColumns.length < 1) {
            return;
        }

        DomPosition boundaryPointFirst = lastSelectedColumns[0].getStartPoint();
        DomPosition boundaryPointLast = lastSelectedColumns[lastSelectedColumns.length - 1].getEndPoint();
        if (boundaryPointFirst.equals(boundaryPointLast)) {
            addTableColumn(before, boundaryPointFirst);
            return;
        }
        // Without a surrounding cell, the node at the boundary is used: the child at the start
        // offset for the first point, and the child just before the end offset, clamped to the
        // container's last child, for the last point.
        Node firstSelectedCell = getCell(boundaryPointFirst, 0);
        if (firstSelectedCell == null) {
            firstSelectedCell = DomUtils.getChildAt(boundaryPointFirst.getContainer(),
                    Math.max(boundaryPointFirst.getOffset(), 0));
        }
        Node lastSelectedCell = getCell(boundaryPointLast, 0);
        if (lastSelectedCell == null) {
            lastSelectedCell = DomUtils.getChildAt(boundaryPointLast.getContainer(),
                    Math.min(boundaryPointLast.getOffset() - 1,
                            DomPosition.getMaxOffset(boundaryPointLast.getContainer()) - 1));
        }

        // The same cell at both ends falls back to addTableColumn at offset 0 inside that cell.
        // Otherwise both cells must share a table, and columnDistance decides how many columns go
        // before the first or after the last.
        if (firstSelectedCell.equals(lastSelectedCell)) {
            addTableColumn(before, new DomPosition(firstSelectedCell, 0));
            return;
        } else {
            if (lastSelectedCell != null) {
                Node table = getTableForCell(firstSelectedCell);
                if (table.equals(getTableForCell(lastSelectedCell))) {
                    ColumnInserter columnInserter = new ColumnInserter(editorKit);
                    int countColumns = columnDistance(table,
                            firstSelectedCell,
                            lastSelectedCell);
                    if (countColumns > 0) {
                        if (before) {
                            columnInserter.insertColumns(firstSelectedCell, true, countColumns);
                        } else {
                            columnInserter.insertColumns(lastSelectedCell, false, countColumns);
                        }
                    }

                    // Caret handling mirrors addTableRow: ranges are normalized, handed to the
                    // inserter and reselected after execute; a lone dot is restored.
                    ArrayList selectionList = new ArrayList();
                    columnInserter.setSelectionList(selectionList);

                    Caret caret = editorKit.getComponent().getCaret();
                    if (caret.hasSelection()) {
                        DomFragment[] oldRanges = caret.getSelectionList();
                        DomFragment.normalize(oldRanges, true, false);
                        for (int i = 0; i < oldRanges.length; i++) {
                            selectionList.add(oldRanges[i]);
                        }

                        columnInserter.execute();
                        caret.select(oldRanges);
                    } else if (caret.hasDot()) {
                        DomPosition oldPosition = caret.getDot();
                        columnInserter.execute();
                        caret.move(oldPosition);
                    }
                }
            }
        }
    }

    public void addTableColumn(boolean before, DomPosition boundaryPoint) {
        // Inserts beside the cell at the start of the block range; unlike the row variant the
        // caret is neither saved nor restored, and an empty selection list is passed.
        BlockRange blockRange = new BlockRange(boundaryPoint, editorKit);
        Node cell = blockRange.getCellAtStart();
        if (cell != null) {
            ColumnInserter columnMultiplyInserter = new ColumnInserter(editorKit);
            columnMultiplyInserter.setSelectionList(new ArrayList());
            columnMultiplyInserter.insertColumn(cell, before);
            columnMultiplyInserter.execute();
        }
    }

    // -------------------------------------------------------------------------
    // Deletion

    void removeEmptyStructure(Node table, List selectionList) {
        Node parent;
        Node node;
        Node tableGroup;
        // One NodeRemovalOp is reused for every removal, set to each node and run in turn, sharing
        // the caller's selection list.
        NodeRemovalOp nodeRemovalOp = new NodeRemovalOp(getEditorKit());
        nodeRemovalOp.setSelectionList(selectionList);

        // Is the table left without any cell?
        Node firstCellOfTable = getFirstCellOfTable(table);
        // A table with no cell is removed whole, then RemoveNodesOp runs on its former parent,
        // which is captured before the table is removed.
        if (firstCellOfTable == null) {
            parent = table.getParentNode();
            nodeRemovalOp.setNode(table);
            nodeRemovalOp.run();
            RemoveNodesOp removeParentNodesOp = new RemoveNodesOp(getEditorKit());
            removeParentNodesOp.setSelectionList(selectionList);
            removeParentNodesOp.setNode(parent);
            removeParentNodesOp.run();
        } else {
            // Remove empty rows/groups/captions
            Node row;
            Node nextRow;
            row = getFirstRow(table);
            while (row != null) {
                // The next row is fetched before removal, because navigating from a row that has
                // been taken out of the tree would no longer find its successor.
                nextRow = getNextRow(row);

                if (getFirstCell(row) == null) {
                    nodeRemovalOp.setNode(row);
                    nodeRemovalOp.run();
                }

                row = nextRow;
            }

            Node nextTableGroup;
            // Groups with no child nodes at all are removed after empty rows are gone, so a group
            // emptied in the first pass is caught here; empty captions go last, again reading the
            // next one before removal.
            tableGroup = getFirstTableGroup(table, ANY_GROUP_KIND);
            while (tableGroup != null) {
                nextTableGroup = getNextTableGroup(tableGroup, ANY_GROUP_KIND);

                if (DomUtils.getChildCount(tableGroup) == 0) {
                    nodeRemovalOp.setNode(tableGroup);
                    nodeRemovalOp.run();
                }

                tableGroup = nextTableGroup;
            }

            Node caption;
            Node nextCaption;
            caption = getFirstCaption(table);
            while (caption != null) {
                nextCaption = getNextCaption(caption);

                if (DomUtils.getChildCount(caption) == 0) {
                    nodeRemovalOp.setNode(caption);
                    nodeRemovalOp.run();
                }

                caption = nextCaption;
            }
        }

    }

    // -------------------------------------------------------------------------
    // Event callbacks

    void fireTablesChanged(List tables) {
        // The old value is always null, so listeners receive only the new list.
        firePropertyChange(CURRENT_TABLES_PROPERTY, null, tables);
    }

    void fireTableSplitPositionsChanged(List positions) {
        firePropertyChange(CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY, null, positions);
    }

    void fireRowsChanged(List rows) {
        firePropertyChange(CURRENT_ROWS_PROPERTY, null, rows);
    }

    void fireCellsChanged(List cells) {
        firePropertyChange(CURRENT_CELLS_PROPERTY, null, cells);
    }

    void fireCaptionsChanged(List captions) {
        firePropertyChange(CURRENT_CAPTIONS_PROPERTY, null, captions);
    }

    // -------------------------------------------------------------------------
    // ElementList implementations

    final class CaptionElementList extends AbstractCaretElementList {

        /**
         * A selection gathers the captions of every table in the selected ranges; a dot uses the
         * dot element's range. Both go through collectTableCaptions, which clears the list first.
         */
        protected void collectForSelection(Caret caret, List returns) {
            collectTableCaptions(caret.getSelectionList(), returns);
        }

        protected void collectForDot(Caret caret, List returns) {
            collectTableCaptions(caret.getDotElement(), returns);
        }

        protected void listChanged(List newElements) {
            fireCaptionsChanged(newElements);
        }

    }

    final class CellElementList extends AbstractCaretElementList {

        /**
         * A selection collects every cell under the selected ranges; a dot collects the cells
         * found through the dot element.
         */
        protected void collectForSelection(Caret caret, List returns) {
            collectTableCells(caret.getSelectionList(), returns);
        }

        protected void collectForDot(Caret caret, List returns) {
            collectTableCells(caret.getDotElement(), returns);
        }

        protected void listChanged(List newElements) {
            fireCellsChanged(newElements);
        }

    }

    final class RowElementList extends AbstractCaretElementList {

        /**
         * A selection collects every row under the selected ranges; a dot collects the rows found
         * through the dot element.
         */
        protected void collectForSelection(Caret caret, List returns) {
            collectTableRows(caret.getSelectionList(), returns);
        }

        protected void collectForDot(Caret caret, List returns) {
            collectTableRows(caret.getDotElement(), returns);
        }

        protected void listChanged(List newElements) {
            fireRowsChanged(newElements);
        }

    }

    final class TableSplitPositionList extends AbstractCaretElementList {

        /**
         * For a selection, the block at the minimum boundary only looks backwards and the block at
         * the maximum boundary only looks forwards, giving up to two marked positions that bracket
         * the selected rows.
         */
        protected void collectForSelection(Caret caret, List returns) {
            DomPosition splitPosition = splitPositionFor(TableToolkit.this.editorKit.getBlockLevelIterator()
                    .getElementAt(caret.getMinBoundaryPoint(), false, false), true, false);
            if (splitPosition != null) {
                splitPosition.setMarked(true);
                returns.add(splitPosition);
            }

            splitPosition = splitPositionFor(TableToolkit.this.editorKit.getBlockLevelIterator()
                    .getElementAt(caret.getMaxBoundaryPoint(), true, false), false, true);
            if (splitPosition != null) {
                splitPosition.setMarked(true);
                returns.add(splitPosition);
            }
        }

        protected void collectForDot(Caret caret, List returns) {
            // A dot allows both directions; the backward position wins when the previous row
            // qualifies.
            DomPosition splitPosition = splitPositionFor(caret.getDotElement(), true, true);
            if (splitPosition != null) {
                returns.add(splitPosition);
            }
        }

        private DomPosition splitPositionFor(DomFragment blockLevelRange, boolean allowPrevious, boolean allowNext) {
            // A row in a header or footer group never yields a position, and a direction is
            // skipped when the neighbouring row lies in one. Example: for a body row after a
            // header row, allowPrevious fails and, with allowNext set and a body row following,
            // the position from adjacentTo(row, true) is returned.
            Range rowRange = rowOfRange(blockLevelRange);
            if (rowRange != null) {
                Node row = DomRanges.getNode(rowRange);
                if (row != null
                        && !isInHeaderOrFooterGroup(row)) {

                    if (allowPrevious) {
                        Node previousRow = getPreviousRow(row);
                        if (previousRow != null
                                && !isInHeaderOrFooterGroup(previousRow)) {

                            return DomPosition.adjacentTo(row, false);
                        }
                    }

                    if (allowNext) {
                        Node nextRow = getNextRow(row);
                        if (nextRow != null
                                && !isInHeaderOrFooterGroup(nextRow)) {

                            return DomPosition.adjacentTo(row, true);
                        }
                    }
                }
            }

            return null;
        }

        private Range rowOfRange(Range range) {
            // Climbs block-level parents until the document root, returning the first whose node
            // is a table row; the root itself is never tested.
            if (range != null) {
                if (isTableRow(range)) {
                    return range;
                }

                DomFragment currentRange = TableToolkit.this.editorKit.getBlockLevelIterator().getParentElement(range);
                while (currentRange != null
                        && !TableToolkit.this.editorKit.isDocumentRoot(currentRange)) {

                    if (isTableRow(currentRange)) {
                        return currentRange;
                    }

                    currentRange = TableToolkit.this.editorKit.getBlockLevelIterator().getParentElement(currentRange);
                }
            }

            return null;
        }

        private boolean isInHeaderOrFooterGroup(Node row) {
            // Rows placed straight in the table have no group and count as body rows.
            Node group = getRowGroupForRow(row);
            if (group != null) {
                return isTableGroupOfKind(group, HEADER_OR_FOOTER_GROUP_KIND);
            }
            return false;
        }

        protected void listChanged(List newElements) {
            fireTableSplitPositionsChanged(newElements);
        }

    }

    final class TableElementList extends AbstractCaretElementList {

        protected void collectForSelection(Caret caret, List returns) {
            // A selection collects every table under the selected ranges; a dot collects the
            // tables found through the dot element.
            collectTables(caret.getSelectionList(), returns);
        }

        protected void collectForDot(Caret caret, List returns) {
            collectTables(caret.getDotElement(), returns);
        }

        protected void listChanged(List newElements) {
            fireTablesChanged(newElements);
        }

    }

    /**
     * Action that checks whether the caret is at the end of a cell inside the
     * last row of a table and inserts an empty paragraph _after_ the table if
     * that's the case. Otherwise nothing is done.
     */
    public static final class InsertParagraphAfterTableAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public InsertParagraphAfterTableAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            // Returns whether it acted, so a false result leaves the key to other handling.
            if (isCaretAtEndOfTableCell()) {
                editorKit.invokeAction("insert-paragraph-after-table");
                return true;
            }

            return false;
        }

        private boolean isCaretAtEndOfTableCell() {
            // All must hold: a dot without selection, a dot block inside a cell matched by
            // ENCLOSING_CELL, that cell's row being the table's last, the dot block being the
            // cell's last block-level element, and the dot sitting at its end.
            Caret caret = editorKit.getCaret();
            if (caret != null
                    && caret.hasDotOnly()) {

                BlockRange dotBlock = caret.getDotBlock();
                if (dotBlock != null) {
                    TableToolkit tableToolkit = editorKit.getTableToolkit();
                    Node cell = tableToolkit.getCellForElement(dotBlock, ElementCriteria.ENCLOSING_CELL);
                    if (cell != null
                            && tableToolkit.isLastRowOfTable(tableToolkit.getRowForCell(cell))
                            && dotBlock.isSameRange((Range) tableToolkit.getLastElementOfCell(cell))
                            && dotBlock.isAtEnd()) {

                        // This implementation inserts the paragraph _after_ the surrounding table.
                        return true;
                    }
                }
            }

            return false;
        }

    }

    /**
     * Action that checks whether the caret is at the start of the first cell
     * of a table that has no block before it and inserts an empty paragraph
     * _before_ the table if that's the case. Otherwise nothing is done.
     */
    public static final class InsertParagraphBeforeTableAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public InsertParagraphBeforeTableAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            if (isCaretBeforeTable()) {
                editorKit.invokeAction("insert-paragraph-before-table");
                return true;
            }

            return false;
        }

        private boolean isCaretBeforeTable() {
            // The next element matching NEXT_ELEMENT must be a table, the dot block must be the
            // first element of the grid's top-left cell, the dot must be at that block's start,
            // and the table must have no BlockRange before it.
            Caret caret = editorKit.getCaret();
            if (caret != null
                    && caret.hasDotOnly()) {
                DomPosition boundaryPoint = caret.getDot();

                BlockRange dotBlock = caret.getDotBlock();
                if (boundaryPoint != null
                        && dotBlock != null) {
                    TableToolkit tableToolkit = editorKit.getTableToolkit();
                    DomFragment nextElement = editorKit.getBlockLevelIterator().getNextElementMatching(dotBlock,
                            ElementCriteria.NEXT_ELEMENT);
                    if (tableToolkit.isTable(nextElement)
                            && dotBlock.isSameRange(firstElementOfFirstCell(tableToolkit, nextElement))
                            && dotBlock.isAtStart(boundaryPoint)
                            && !(editorKit.getBlockLevelIterator().getPreviousElement(nextElement) instanceof BlockRange)) {

                        // This implementation inserts the paragraph _before_ the surrounding table.
                        return true;
                    }
                }
            }

            return false;
        }

        private Range firstElementOfFirstCell(TableToolkit tableToolkit, Range r) {
            // Builds a grid over the table and takes the cell at slot (0, 0), then its first
            // block-level element.
            return tableToolkit.getFirstElementOfCell(new TableGrid(tableToolkit, DomRanges.getNode(r)).getCell(0, 0));
        }

    }

    /**
     * Action that checks whether the caret is in the last cell of a table and,
     * if that's the case, inserts a row after the current one and moves to the
     * next table cell. Otherwise nothing is done.
     */
    public static final class InsertRowAfterAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public InsertRowAfterAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            Caret caret = editorKit.getCaret();
            // Boundary type 1 tests the cell at the end of the dot's block range; the row insert
            // runs before the move, so the move works on the updated table.
            if (caret.hasDotOnly()
                    && editorKit.getTableToolkit().getLastTableCellByCaret(1) != null) {
                editorKit.invokeAction("insert-row-after");
                editorKit.invokeAction("move-next-table-cell");
                return true;
            }

            return false;
        }

    }

    /**
     * Action that checks whether the caret is in the first cell of a table
     * and, if that's the case, inserts a row before the current one and moves
     * to the previous table cell. Otherwise nothing is done.
     */
    public static final class InsertRowBeforeAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public InsertRowBeforeAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            Caret caret = editorKit.getCaret();
            // Boundary type 1 tests the cell at the end of the dot's block range for being the
            // table's first cell; the insert runs before the move to the previous cell.
            if (caret.hasDotOnly()
                    && editorKit.getTableToolkit().getFirstTableCellByCaret(1) != null) {
                editorKit.invokeAction("insert-row-before");
                editorKit.invokeAction("move-previous-table-cell");
                return true;
            }

            return false;
        }

    }

    /**
     * An action that invokes the "move-previous-table-cell" action if the
     * current caret boundary point is inside a table cell.
     */
    public static final class MovePreviousCellAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public MovePreviousCellAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            // Boundary type 1 asks getCellByCaret for the cell at the end of the block range; any
            // cell qualifies, not only the first.
            if (editorKit.getCaret().hasDotOnly()
                    && editorKit.getTableToolkit().getCellByCaret(1) != null) {
                editorKit.invokeAction("move-previous-table-cell");
                return true;
            }

            return false;
        }

    }

    /**
     * An action that invokes the "move-next-table-cell" action if the
     * current caret boundary point is inside a table cell.
     */
    public static final class MoveNextCellAction extends ConditionalAction {

        /**
         * EditorKit this instance is bound to.
         */
        private XMLEditorKit editorKit;

        /**
         * Constructor.
         *
         * @param editorKit EditorKit.
         */
        public MoveNextCellAction(XMLEditorKit editorKit) {
            this.editorKit = editorKit;
        }

        @Override
        public boolean perform() {
            // Same condition as MovePreviousCellAction: a lone dot with a cell at the end of its
            // block range.
            if (editorKit.getCaret().hasDotOnly()
                    && editorKit.getTableToolkit().getCellByCaret(1) != null) {
                editorKit.invokeAction("move-next-table-cell");
                return true;
            }

            return false;
        }

    }

    public static class TableCaptionFormatIterationAction extends FormatIterationAction {

        public TableCaptionFormatIterationAction(String name,
                                                 boolean alwaysEnabled,
                                                 XMLEditorKit editorKit,
                                                 String presentationName,
                                                 Format tempFormat,
                                                 FormatIterator formatIterator) {

            // Binds the iteration to the kit's caption list with a DocumentRootEditOp, so the kit
            // must already have its table toolkit when this is constructed.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    tempFormat,
                    formatIterator,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getCaptions());
        }

    }

    public static class TableCaptionFormattingAction extends FormattingAction {

        public TableCaptionFormattingAction(String name,
                                            boolean alwaysEnabled,
                                            XMLEditorKit editorKit,
                                            String presentationName,
                                            Format primaryFormat,
                                            Format secondaryFormat,
                                            boolean isNegation) {

            // Formats the captions held by the kit's caption list, using a DocumentRootEditOp; the
            // kit's table toolkit must exist at construction.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    primaryFormat,
                    secondaryFormat,
                    isNegation,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getCaptions());
        }

    }

    public static class TableCellFormatIterationAction extends FormatIterationAction {

        public TableCellFormatIterationAction(String name,
                                              boolean alwaysEnabled,
                                              XMLEditorKit editorKit,
                                              String presentationName,
                                              Format tempFormat,
                                              FormatIterator formatIterator) {

            // Iterates formats over the kit's cell list with a DocumentRootEditOp; the table
            // toolkit must exist at construction.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    tempFormat,
                    formatIterator,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getCells());
        }

    }

    public static class TableCellFormattingAction extends FormattingAction {

        public TableCellFormattingAction(String name,
                                         boolean alwaysEnabled,
                                         XMLEditorKit editorKit,
                                         String presentationName,
                                         Format primaryFormat,
                                         Format secondaryFormat,
                                         boolean isNegation) {

            // Formats the cells held by the kit's cell list, using a DocumentRootEditOp.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    primaryFormat,
                    secondaryFormat,
                    isNegation,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getCells());
        }

    }

    public static class TableRowFormatIterationAction extends FormatIterationAction {

        public TableRowFormatIterationAction(String name,
                                             boolean alwaysEnabled,
                                             XMLEditorKit editorKit,
                                             String presentationName,
                                             Format tempFormat,
                                             FormatIterator formatIterator) {

            // Iterates formats over the kit's row list with a DocumentRootEditOp; the table
            // toolkit must exist at construction.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    tempFormat,
                    formatIterator,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getRows());
        }

    }

    public static class TableRowFormattingAction extends FormattingAction {

        public TableRowFormattingAction(String name,
                                        boolean alwaysEnabled,
                                        XMLEditorKit editorKit,
                                        String presentationName,
                                        Format primaryFormat,
                                        Format secondaryFormat,
                                        boolean isNegation) {

            // Formats the rows held by the kit's row list, using a DocumentRootEditOp.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    primaryFormat,
                    secondaryFormat,
                    isNegation,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getRows());
        }

    }

    public static class TableFormatIterationAction extends FormatIterationAction {

        public TableFormatIterationAction(String name,
                                          boolean alwaysEnabled,
                                          XMLEditorKit editorKit,
                                          String presentationName,
                                          Format tempFormat,
                                          FormatIterator formatIterator) {

            // Iterates formats over the kit's table list with a DocumentRootEditOp; the table
            // toolkit must exist at construction.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    tempFormat,
                    formatIterator,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getTables());
        }

    }

    public static class TableFormattingAction extends FormattingAction {

        public TableFormattingAction(String name,
                                     boolean alwaysEnabled,
                                     XMLEditorKit editorKit,
                                     String presentationName,
                                     Format primaryFormat,
                                     Format secondaryFormat,
                                     boolean isNegation) {

            // Formats the tables held by the kit's table list, using a DocumentRootEditOp.
            super(name,
                    alwaysEnabled,
                    editorKit,
                    presentationName,
                    primaryFormat,
                    secondaryFormat,
                    isNegation,
                    new DocumentRootEditOp(),
                    editorKit.getTableToolkit().getTables());
        }

    }

}
