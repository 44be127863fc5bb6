package com.dallator.edf.tables;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.JXMLComponent;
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
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.util.IntegerSet;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.ListProperty;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.ranges.Range;

/**
 * The table toolkit provides a set of functionalities for table analysis,
 * creation and verification. Specific characteristics of table mark-up
 * languges are exposed by the implementations of the
 * {@link com.dallator.edf.tables.TableConfig} interface.
 */
public class TableToolkit
	extends BaseToolkit {
	/**
	 * Table group type constant for referring to any kind of row group
	 * elements.
	 * 
	 * @see #getFirstTableGroup
	 * @see #getPreviousTableGroup
	 * @see #getNextTableGroup
	 */
	public static final short TABLE_GROUP_ANY = 0;
	/**
	 * Table group type constant for referring to row group elements,
	 * excluding head row groups and foot row groups.
	 * 
	 * @see #getFirstTableGroup
	 * @see #getPreviousTableGroup
	 * @see #getNextTableGroup
	 */
	public static final short TABLE_GROUP_ROW = 1;
	/**
	 * Table group type constant for referring to head row group elements,
	 * excluding any other row group elements.
	 * 
	 * @see #getFirstTableGroup
	 * @see #getPreviousTableGroup
	 * @see #getNextTableGroup
	 */
	public static final short TABLE_GROUP_HEAD = 2;
	/**
	 * Table group type constant for referring to foot row group elements,
	 * excluding any other row group elements.
	 * 
	 * @see #getFirstTableGroup
	 * @see #getPreviousTableGroup
	 * @see #getNextTableGroup
	 */
	public static final short TABLE_GROUP_FOOT = 3;
	public static final short TABLE_GROUP_HEAD_OR_FOOT = 4;
	/**
	 * Table layout depth constant for referring to the bottom-most layout
	 * table objects, i.e. especially to child tables nested in table cells.
	 */
	public static final int DEPTH_EDIT_ROOT = 1;
	/**
	 * Table layout depth constant for referring to the top-most layout table
	 * objects.
	 */
	public static final int DEPTH_DOCUMENT_ROOT = 0;
	/**
	 * The property name for listening to changes in the current table node
	 * list of an editor kit's tree walker.
	 * 
	 * @see XMLEditorKit
	 */
	public static final String CURRENT_TABLES_PROPERTY_NAME = "currentTables";
	public static final String CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY_NAME = "currentTableSplitPositions";
	/**
	 * The property name for listening to changes in the current table row node
	 * list of an editor kit's tree walker.
	 * 
	 * @see XMLEditorKit
	 */
	public static final String CURRENT_ROWS_PROPERTY_NAME = "currentRows";
	/**
	 * The property name for listening to changes in the current table cell
	 * node list of an editor kit's tree walker.
	 * 
	 * @see XMLEditorKit
	 */
	public static final String CURRENT_CELLS_PROPERTY_NAME = "currentCells";
	/**
	 * The property name for listening to changes in the current table caption
	 * node list of an editor kit's tree walker.
	 * 
	 * @see XMLEditorKit
	 */
	public static final String CURRENT_CAPTIONS_PROPERTY_NAME = "currentCaptions";
	/**
	 * Undefined composition behaviour. This constant means that the composer
	 * tool does not have access to the elements to be composed.
	 * 
	 * @see #addTableRows
	 * @see #addTableColumns
	 */
	public static final int COMPOSE_UNDEFINED = 0;
	/**
	 * Overwrite composition. This constant defines the overwriting behaviour
	 * of a table composer where, for example, new rows vertically overwrite
	 * old rows in terms of set properties and where new columns horizontally
	 * overwrite old columns in terms of set properties.
	 * 
	 * @see #addTableRows
	 * @see #addTableColumns
	 */
	public static final int COMPOSE_OVERWRITE = 1;
	/**
	 * Insert composition. This constant defines the insertion behaviour of a
	 * table composer where, for example, new rows are inserted before old rows
	 * in terms of set properties and where new columns are inserted before
	 * old columns in terms of set properties.
	 * 
	 * @see #addTableRows
	 * @see #addTableColumns
	 */
	public static final int COMPOSE_INSERT = 2;
	/**
	 * Undefined property preservation behaviour. This constant means that the
	 * decomposer tool does not have access to the elements to be decomposed.
	 */
	public static final int PRESERVE_UNDEFINED = 0;
	/**
	 * All properties are preserved. This constant means that all properties
	 * set in the source table may be used for the newly created tables.
	 */
	public static final int PRESERVE_ALL = 1;
	/**
	 * No properties are preserved. This constant means that no properties set
	 * in the source table may be used for the newly created tables.
	 */
	public static final int PRESERVE_NOTHING = 2;
	/**
	 * Properties as specified are preserved. This constant means that
	 * specific properties set in the source table may be used for the newly
	 * created tables.
	 */
	public static final int PRESERVE_AS_SPECIFIED = 3;
	private static final String MIN_PREFIX = "min-";
	private static final String MAX_PREFIX = "max-";
	static final String ATTR_WIDTH = "width";
	static final String ATTR_HEIGHT = "height";
	static final String ATTR_MIN_WIDTH = MIN_PREFIX + ATTR_WIDTH;
	static final String ATTR_MIN_HEIGHT = MIN_PREFIX + ATTR_HEIGHT;
	static final String ATTR_MAX_WIDTH = MAX_PREFIX + ATTR_WIDTH;
	static final String ATTR_MAX_HEIGHT = MAX_PREFIX + ATTR_HEIGHT;
	private static final String HEIGHT_NAME = "height";
	private static final String WIDTH_NAME = "width";
	XMLEditorKit editorKit;
	private TableConfig tableConfig = new DefaultTableConfig();
	/** Collects blocks that are tables. */
	private BlockLevelCollector tableCollector;
	/** Collects blocks that are table row groups. */
	private BlockLevelCollector rowGroupCollector;
	/** Collects blocks that are table rows. */
	private BlockLevelCollector rowCollector;
	/** Collects blocks that are table cells. */
	private BlockLevelCollector cellCollector;
	/** Buffer for the tables collected when gathering captions. */
	private ArrayList tableBuffer = new ArrayList();
	private String tableNames[];
	private String headerGroupNames[];
	private String rowGroupNames[];
	private String footerGroupNames[];
	private String rowNames[];
	private String cellNames[];
	private String captionNames[];
	private TableElementList tableElementList = new TableElementList();
	private NodeFormatProvider tableFormatProvider = new NodeFormatProvider();
	private FormatList tableFormats = new FormatList();
	private TableSplitPositionList tableSplitPositionList = new TableSplitPositionList();
	private RowElementList rowElementList = new RowElementList();
	private NodeFormatProvider rowFormatProvider = new NodeFormatProvider();
	private FormatList rowFormats = new FormatList();
	private CellElementList cellElementList = new CellElementList();
	private NodeFormatProvider cellFormatProvider = new NodeFormatProvider();
	private FormatList cellFormats = new FormatList();
	private CaptionElementList captionElementList = new CaptionElementList();
	private NodeFormatProvider captionFormatProvider = new NodeFormatProvider();
	private FormatList captionFormats = new FormatList();

	/**
	 * Creates a new table toolkit for the given editor kit. Table document
	 * items are identified according to the default table configuration,
	 * i.e. {@link com.dallator.edf.tables.DefaultTableConfig}.
	 * 
	 * @param kit
	 *            the editor kit of the table toolkit.
	 * @see com.dallator.edf.tables.DefaultTableConfig
	 */
	public TableToolkit(XMLEditorKit kit) {
		super(kit);
		if (kit != null) {
			this.editorKit = kit;
			// collectors for table quickaccess:
			tableCollector = new BlockLevelCollector(editorKit);
			tableCollector.setElementConfig(BlockLevelConfig.TABLES);
			// The callers read the collected elements as nodes.
			tableCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
			rowGroupCollector = new BlockLevelCollector(editorKit);
			rowGroupCollector.setElementConfig(BlockLevelConfig.TABLE_ROW_GROUPS);
			// The callers read the collected elements as nodes.
			rowGroupCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
			rowCollector = new BlockLevelCollector(editorKit);
			rowCollector.setElementConfig(BlockLevelConfig.TABLE_ROWS);
			// The callers read the collected elements as nodes.
			rowCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
			cellCollector = new BlockLevelCollector(editorKit);
			cellCollector.setElementConfig(BlockLevelConfig.TABLE_CELLS);
			// The callers read the collected elements as nodes.
			cellCollector.setReturnType(BlockLevelCollector.RETURN_TYPE_NODE);
			// caret-bound element lists:
			tableElementList.setEditorKit(editorKit);
			tableSplitPositionList.setEditorKit(editorKit);
			rowElementList.setEditorKit(editorKit);
			cellElementList.setEditorKit(editorKit);
			captionElementList.setEditorKit(editorKit);
			// format lists for node-related formats:
			tableFormats.setElementList(tableElementList);
			tableFormats.setFormatProvider(tableFormatProvider);
			rowFormats.setElementList(rowElementList);
			rowFormats.setFormatProvider(rowFormatProvider);
			cellFormats.setElementList(cellElementList);
			cellFormats.setFormatProvider(cellFormatProvider);
			captionFormats.setElementList(captionElementList);
			captionFormats.setFormatProvider(captionFormatProvider);
		}
	}

	/**
	 * Sets the table configuration. The table configuration defines which
	 * elements of the mark-up language are to be accepted as table
	 * components.
	 * 
	 * @param c
	 *            the new table configuration.
	 * @see #getTableConfig
	 */
	public void setTableConfig(final TableConfig c) {
		// Only a real change updates the cached name arrays and notifies listeners. A null config
		// clears every name array, which makes each hasXxxName check return false.
		if (!SystemToolkit.objectEquals(c, tableConfig)) {
			TableConfig oldConfig = tableConfig;
			tableConfig = c;
			try {
				if (tableConfig != null) {
					tableNames = tableConfig.getTableElements();
					headerGroupNames = tableConfig.getTableHeaderGroupElements();
					rowGroupNames = tableConfig.getTableRowGroupElements();
					footerGroupNames = tableConfig.getTableFooterGroupElements();
					rowNames = tableConfig.getTableRowElements();
					cellNames = tableConfig.getTableCellElements();
					captionNames = tableConfig.getTableCaptionElements();
				} else {
					tableNames = null;
					headerGroupNames = null;
					rowGroupNames = null;
					footerGroupNames = null;
					rowNames = null;
					cellNames = null;
					captionNames = null;
				}
			} catch (Throwable t) {
				getLog().throwable(t);
			}
			firePropertyChange("tableConfig", oldConfig, tableConfig);
		}
	}

	/**
	 * Returns the table configuration. The table configuration defines which
	 * elements of the mark-up language are to be accepted as table
	 * components.
	 * 
	 * @return the current table configuration.
	 * @see #setTableConfig
	 */
	public TableConfig getTableConfig() {
		return tableConfig;
	}

	/**
	 * Returns whether the given node is a table according to its computed
	 * CSS display value.
	 * 
	 * @param node
	 *            the node in question.
	 * @return whether the given node is a table.
	 */
	public boolean isTable(final Node node) {
		// 211: computed display value of a table
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE;
	}

	public boolean isTable(final Range range) {
		return range != null && isTable(RangeToolkit.getSingleNodeFragmentNode(range));
	}

	public boolean hasTableName(final Node node) {
		return hasNameInList(node, tableNames);
	}

	public boolean isTableGroup(final Range range) {
		return isTableGroup(RangeToolkit.getSingleNodeFragmentNode(range));
	}

	public boolean isTableGroup(final Node node) {
		final short display = editorKit.getComputedNumericalPropertyValue(node, "display");
		// row group, header group or footer group
		return display == CSSPropertyConstants.CSS_TABLE_ROW_GROUP || display == CSSPropertyConstants.CSS_TABLE_HEADER_GROUP
				|| display == CSSPropertyConstants.CSS_TABLE_FOOTER_GROUP;
	}

	public boolean hasTableGroupName(final Node node) {
		if (hasTableHeaderGroupName(node)) {
			return true;
		} else if (hasTableFooterGroupName(node)) {
			return true;
		} else {
			return hasTableRowGroupName(node);
		}
	}

	public boolean isTableHeaderGroup(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_HEADER_GROUP;
	}

	public boolean hasTableHeaderGroupName(final Node node) {
		return hasNameInList(node, headerGroupNames);
	}

	public boolean isTableRowGroup(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_ROW_GROUP;
	}

	public boolean hasTableRowGroupName(final Node node) {
		return hasNameInList(node, rowGroupNames);
	}

	public boolean isTableFooterGroup(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_FOOTER_GROUP;
	}

	public boolean hasTableFooterGroupName(final Node node) {
		return hasNameInList(node, footerGroupNames);
	}

	public boolean isTableRow(final Range range) {
		return isTableRow(RangeToolkit.getSingleNodeFragmentNode(range));
	}

	public boolean isTableRow(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_ROW;
	}

	public boolean hasTableRowName(final Node node) {
		return hasNameInList(node, rowNames);
	}

	public boolean isTableCell(final Range range) {
		return range != null && isTableCell(RangeToolkit.getSingleNodeFragmentNode(range));
	}

	public boolean isTableCell(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_CELL;
	}

	public boolean hasTableCellName(final Node node) {
		return hasNameInList(node, cellNames);
	}

	public boolean isTableCaption(final Range range) {
		return range != null && isTableCaption(RangeToolkit.getSingleNodeFragmentNode(range));
	}

	public boolean isTableCaption(final Node node) {
		return editorKit.getComputedNumericalPropertyValue(node, "display") == CSSPropertyConstants.CSS_TABLE_CAPTION;
	}

	public boolean hasTableCaptionName(final Node node) {
		return hasNameInList(node, captionNames);
	}

	private boolean hasNameInList(final Node node, final String names[]) {
		if (node != null && names != null) {
			final String localName = DOMToolkit.getLocalName(node);
			if (localName != null) {
				for (int i = 0; i < names.length; i++) {
					if (names[i] != null) {
						// Names are matched case-insensitively against the local name, and null
						// entries in the list are skipped.
						if (localName.equalsIgnoreCase(names[i])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public Node getFirstCaption(final Node table) {
		if (isTable(table)) {
			return findFirstCaption(table.getFirstChild());
		} else {
			return null;
		}
	}

	public Node getLastCaption(final Node table) {
		if (isTable(table)) {
			return findLastCaption(table.getLastChild());
		} else {
			return null;
		}
	}

	public Node getNextCaption(final Node caption) {
		Node parent = null;
		if (isTableCaption(caption)) {
			parent = caption.getParentNode();
			if (isTable(parent)) {
				// A caption may sit directly in the table or inside a group that is a direct child
				// of the table. The search covers the remaining siblings in the group and then
				// continues at the table level.
				return findFirstCaption(caption.getNextSibling());
			} else if (isTableGroup(parent)) {
				if (isTable(parent.getParentNode())) {
					for (Node sibling = caption.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
						if (isTableCaption(sibling)) {
							return sibling;
						}
					}
					return findFirstCaption(parent.getNextSibling());
				}
			}
		}
		return null;
	}

	public Node getPreviousCaption(final Node caption) {
		Node parent = null;
		if (isTableCaption(caption)) {
			parent = caption.getParentNode();
			if (isTable(parent)) {
				return findLastCaption(caption.getPreviousSibling());
			} else if (isTableGroup(parent)) {
				if (isTable(parent.getParentNode())) {
					for (Node sibling = caption.getPreviousSibling(); sibling != null; sibling = sibling
							.getPreviousSibling()) {
						if (isTableCaption(sibling)) {
							return sibling;
						}
					}
					return findLastCaption(parent.getPreviousSibling());
				}
			}
		}
		return null;
	}

	private Node findFirstCaption(Node n) {
		while (n != null) {
			// Scanning also looks one level into groups; a caption nested deeper is not found.
			if (isTableCaption(n)) {
				return n;
			} else if (isTableGroup(n)) {
				for (Node sub = n.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
					if (isTableCaption(sub)) {
						return sub;
					}
				}
			}
			n = n.getNextSibling();
		}
		return null;
	}

	private Node findLastCaption(Node n) {
		while (n != null) {
			if (isTableCaption(n)) {
				return n;
			} else if (isTableGroup(n)) {
				for (Node sub = n.getLastChild(); sub != null; sub = sub.getPreviousSibling()) {
					if (isTableCaption(sub)) {
						return sub;
					}
				}
			}
			n = n.getPreviousSibling();
		}
		return null;
	}

	public Node getTableForCaption(final Node caption) {
		Node parent = null;
		if (isTableCaption(caption)) {
			parent = caption.getParentNode();
			if (isTable(parent)) {
				return parent;
			} else if (isTableGroup(parent)) {
				parent = parent.getParentNode();
				if (isTable(parent)) {
					return parent;
				}
			}
		}
		return null;
	}

	public boolean isFirstCaptionOfTable(final Node caption) {
		if (isTableCaption(caption)) {
			final Node table = getTableForCaption(caption);
			if (table != null) {
				return caption == getFirstCaption(table);
			}
		}
		return false;
	}

	public boolean isLastCaptionOfTable(final Node caption) {
		if (isTableCaption(caption)) {
			final Node table = getTableForCaption(caption);
			if (table != null) {
				return caption == getLastCaption(table);
			}
		}
		return false;
	}

	public Node getFirstTableGroup(final Node table, final short type) {
		if (isTable(table)) {
			Node first = table.getFirstChild();
			// The table's children are scanned from the first one forward, past rows, captions and
			// text nodes, until a group of the requested type is found.
			while (first != null && !isSpecifiedGroup(first, type)) {
				first = first.getNextSibling();
			}
			return first;
		}
		return null;
	}

	public Node getLastTableGroup(final Node table, final short type) {
		if (isTable(table)) {
			Node last = table.getLastChild();
			while (last != null && !isSpecifiedGroup(last, type)) {
				last = last.getPreviousSibling();
			}
			return last;
		}
		return null;
	}

	public Node getNextTableGroup(final Node group, final short type) {
		if (isAnyTableGroup(group)) {
			Node n = group;
			do {
				// The do-while always moves at least one sibling, so the starting group is never
				// returned.
				n = n.getNextSibling();
			} while (n != null && !isSpecifiedGroup(n, type));
			return n;
		}
		return null;
	}

	public Node getPreviousTableGroup(final Node group, final short type) {
		if (isAnyTableGroup(group)) {
			Node n = group;
			do {
				n = n.getPreviousSibling();
			} while (n != null && !isSpecifiedGroup(n, type));
			return n;
		}
		return null;
	}

	public Node getTableForGroup(final Node group) {
		if (isTableGroup(group)) {
			final Node parent = group.getParentNode();
			if (isTable(parent)) {
				return parent;
			}
		}
		return null;
	}

	private boolean isAnyTableGroup(final Node node) {
		return isTableGroup(node) || isTableHeaderGroup(node) || isTableFooterGroup(node);
	}

	final boolean isSpecifiedGroup(final Node node, final short groupType) {
		switch (groupType) {
		case TABLE_GROUP_ANY:
			return isAnyTableGroup(node);
		case TABLE_GROUP_ROW:
			return isTableRowGroup(node);
		case TABLE_GROUP_HEAD:
			return isTableHeaderGroup(node);
		case TABLE_GROUP_FOOT:
			return isTableFooterGroup(node);
		case TABLE_GROUP_HEAD_OR_FOOT:
			return isTableHeaderGroup(node) || isTableFooterGroup(node);
		default:
			return false;
		}
	}

	public Node getFirstRow(final Node table) {
		if (isTable(table)) {
			return getNextRowInternal(table.getFirstChild());
		} else {
			return null;
		}
	}

	public Node getLastRow(final Node table) {
		if (isTable(table)) {
			return getPreviousRowInternal(table.getLastChild());
		} else {
			return null;
		}
	}

	public Node getSiblingRow(final Node row, final boolean upper) {
		if (upper) {
			return getPreviousRow(row);
		} else {
			return getNextRow(row);
		}
	}

	public Node getNextRow(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTable(parent)) {
				// Rows may be direct children of the table or children of a group. The walk
				// crosses from the end of one group into the next group or bare row.
				return getNextRowInternal(row.getNextSibling());
			} else if (isTableGroup(parent)) {
				if (isTable(parent.getParentNode())) {
					for (Node sibling = row.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
						if (isTableRow(sibling)) {
							return sibling;
						}
					}
					return getNextRowInternal(parent.getNextSibling());
				}
			}
		}
		return null;
	}

	public Node getPreviousRow(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTable(parent)) {
				return getPreviousRowInternal(row.getPreviousSibling());
			} else if (isTableGroup(parent)) {
				if (isTable(parent.getParentNode())) {
					for (Node sibling = row.getPreviousSibling(); sibling != null; sibling = sibling
							.getPreviousSibling()) {
						if (isTableRow(sibling)) {
							return sibling;
						}
					}
					return getPreviousRowInternal(parent.getPreviousSibling());
				}
			}
		}
		return null;
	}

	Node getNextRowInternal(Node n) {
		while (n != null) {
			if (isTableRow(n)) {
				return n;
			} else if (isTableGroup(n)) {
				for (Node sub = n.getFirstChild(); sub != null; sub = sub.getNextSibling()) {
					if (isTableRow(sub)) {
						return sub;
					}
				}
			}
			n = n.getNextSibling();
		}
		return null;
	}

	Node getPreviousRowInternal(Node n) {
		while (n != null) {
			if (isTableRow(n)) {
				return n;
			} else if (isTableGroup(n)) {
				for (Node sub = n.getLastChild(); sub != null; sub = sub.getPreviousSibling()) {
					if (isTableRow(sub)) {
						return sub;
					}
				}
			}
			n = n.getPreviousSibling();
		}
		return null;
	}

	public Node getTableForRow(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTable(parent)) {
				return parent;
			} else if (isTableGroup(parent)) {
				parent = parent.getParentNode();
				if (isTable(parent)) {
					return parent;
				}
			}
		}
		return null;
	}

	public boolean isFirstRowOfTable(final Node row) {
		if (isTableRow(row)) {
			final Node table = getTableForRow(row);
			if (table != null) {
				return row == getFirstRow(table);
			}
		}
		return false;
	}

	public boolean isLastRowOfTable(final Node row) {
		if (isTableRow(row)) {
			final Node table = getTableForRow(row);
			if (table != null) {
				return row == getLastRow(table);
			}
		}
		return false;
	}

	public Node getRowGroupForRow(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTableGroup(parent)) {
				return parent;
			}
		}
		return null;
	}

	public Node getFirstRowOfGroup(final Node group) {
		if (isTableGroup(group)) {
			for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (isTableRow(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getLastRowOfGroup(final Node group) {
		if (isTableGroup(group)) {
			for (Node n = group.getLastChild(); n != null; n = n.getPreviousSibling()) {
				if (isTableRow(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getNextRowOfGroup(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTableGroup(parent)) {
				for (Node sibling = row.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
					if (isTableRow(sibling)) {
						return sibling;
					}
				}
			}
		}
		return null;
	}

	public Node getPreviousRowOfGroup(final Node row) {
		Node parent = null;
		if (isTableRow(row)) {
			parent = row.getParentNode();
			if (isTableGroup(parent)) {
				for (Node sibling = row.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
					if (isTableRow(sibling)) {
						return sibling;
					}
				}
			}
		}
		return null;
	}

	public Node getFirstCell(final Node row) {
		if (isTableRow(row)) {
			for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (isTableCell(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getLastCell(final Node row) {
		if (isTableRow(row)) {
			for (Node n = row.getLastChild(); n != null; n = n.getPreviousSibling()) {
				if (isTableCell(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getNextCell(final Node cell) {
		if (isTableCell(cell)) {
			for (Node n = cell.getNextSibling(); n != null; n = n.getNextSibling()) {
				if (isTableCell(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getPreviousCell(final Node cell) {
		if (isTableCell(cell)) {
			for (Node n = cell.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
				if (isTableCell(n)) {
					return n;
				}
			}
		}
		return null;
	}

	public Node getRowForCell(final Node cell) {
		if (isTableCell(cell)) {
			final Node parent = cell.getParentNode();
			if (isTableRow(parent)) {
				return parent;
			}
		}
		return null;
	}

	public Node getRowGroupForCell(final Node cell) {
		if (isTableCell(cell)) {
			Node parent = cell.getParentNode();
			if (isTableRow(parent)) {
				parent = parent.getParentNode();
				if (isTableGroup(parent)) {
					return parent;
				}
			}
		}
		return null;
	}

	public Node getTableForCell(final Node cell) {
		if (isTableCell(cell)) {
			Node parent = cell.getParentNode();
			if (isTableRow(parent)) {
				parent = parent.getParentNode();
				if (isTable(parent)) {
					return parent;
				} else if (isTableGroup(parent)) {
					parent = parent.getParentNode();
					if (isTable(parent)) {
						return parent;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the computed number of columns that a table cell may contain.
	 * 
	 * @param cell
	 *            the cell to be inquired.
	 * @return the number of columns that the table cell may contain.
	 * @see #setColumnSpan
	 */
	public int getColumnSpan(final Node cell) {
		if (isTableCell(cell)) {
			PropertyInterface property;
			property = ((CSSStyleDeclarationImpl)getStyledDocument().getComputedStyle(cell))
					.getPropertyDeclarationRaw("-ro-columnspan");
			if (property != null) {
				try {
					// parse via CSS primitive value interface (unit 1 is a plain number):
					final int value = Math.round(property.getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
					// always return 1 if value is below 1
					if (value < 1) {
						return 1;
					} else {
						return value;
					}
				} catch (Throwable t) {
					getLog().throwable(t);
				}
			}
		}
		return 1;
	}

	public int getColumnSpanByAttr(Node cell) {
		if (isTableCell(cell)) {
			String attrName = editorKit.getTableConfig().getDefaultColumnSpanAttribute();
			if (attrName != null && cell.hasAttributes()) {
				Node spanAttr = cell.getAttributes().getNamedItem(attrName);
				if (spanAttr != null) {
					// The attribute is read literally; a value that is not a number counts as
					// a span of 1.
					try {
						return Integer.parseInt(spanAttr.getNodeValue());
					} catch (NumberFormatException ex) {
						return 1;
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Returns the computed number of rows that a table cell may contain.
	 * 
	 * @param cell
	 *            the cell to be inquired.
	 * @return the number of rows that the table cell may contain.
	 * @see #setRowSpan
	 */
	public int getRowSpan(final Node cell) {
		if (isTableCell(cell)) {
			PropertyInterface property;
			property = ((CSSStyleDeclarationImpl)getStyledDocument().getComputedStyle(cell))
					.getPropertyDeclarationRaw("-ro-rowspan");
			if (property != null) {
				try {
					// parse via CSS primitive value interface (unit 1 is a plain number):
					final int value = Math.round(property.getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
					if (value < 1) {
						return 1;
					} else {
						return value;
					}
				} catch (Throwable t) {
					getLog().throwable(t);
				}
			}
		}
		return 1;
	}
	
	public int getRowSpanByAttr(Node cell) {
		if (isTableCell(cell)) {
			String attrName = editorKit.getTableConfig().getDefaultRowSpanAttribute();
			if (attrName != null && cell.hasAttributes()) {
				Node spanAttr = cell.getAttributes().getNamedItem(attrName);
				if (spanAttr != null) {
					try {
						return Integer.parseInt(spanAttr.getNodeValue());
					} catch (NumberFormatException ex) {
						return 1;
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Sets the number of columns that a table cell may contain.
	 * 
	 * @param cell
	 *            the cell whose style is to be changed.
	 * @param colspan
	 *            the new number of columns for the table cell.
	 * @see #getColumnSpan
	 */
	public void setColumnSpan(final Node cell, final int colspan) {
		if (isTableCell(cell)) {
			String attrName = editorKit.getTableConfig().getDefaultColumnSpanAttribute();
			if (attrName != null) {
				Node spanAtt = cell.getAttributes().getNamedItem(attrName);
				// A span of 1 or less is stored by removing the attribute, not by writing "1".
				if (colspan > 1) {
					if (spanAtt == null) {
						spanAtt = cell.getOwnerDocument().createAttribute(attrName);
						cell.getAttributes().setNamedItem(spanAtt);
					}
					spanAtt.setNodeValue(Integer.toString(colspan));
				} else if (spanAtt != null) {
					cell.getAttributes().removeNamedItem(attrName);
				}
			}
		}
	}

	/**
	 * Sets the number of rows that a table cell may contain.
	 * 
	 * @param cell
	 *            the cell whose style is to be changed.
	 * @param rowspan
	 *            the new number of rows for the table cell.
	 * @see #getRowSpan
	 */
	public void setRowSpan(final Node cell, final int rowspan) {
		if (isTableCell(cell)) {
			String attrName = editorKit.getTableConfig().getDefaultRowSpanAttribute();
			if (attrName != null) {
				Node spanAtt = cell.getAttributes().getNamedItem(attrName);
				if (rowspan > 1) {
					if (spanAtt == null) {
						spanAtt = cell.getOwnerDocument().createAttribute(attrName);
						cell.getAttributes().setNamedItem(spanAtt);
					}
					spanAtt.setNodeValue(Integer.toString(rowspan));
				} else if (spanAtt != null) {
					cell.getAttributes().removeNamedItem(attrName);
				}
			}
		}
	}
	
	boolean hasSpanAttributeNames() {
		TableConfig tc = getEditorKit().getTableConfig();
		String rowSpanName = tc.getDefaultRowSpanAttribute();
		String colSpanName = tc.getDefaultColumnSpanAttribute();
		// Both span attribute names must be set and have content.
		return StringToolkit.hasContent(rowSpanName) && StringToolkit.hasContent(colSpanName);
	}

	public boolean isFirstCellOfRow(final Node cell) {
		if (isTableCell(cell)) {
			final Node row = getRowForCell(cell);
			if (row != null) {
				return cell == getFirstCell(row);
			}
		}
		return false;
	}

	public boolean isLastCellOfRow(final Node cell) {
		if (isTableCell(cell)) {
			final Node row = getRowForCell(cell);
			if (row != null) {
				return cell == getLastCell(row);
			}
		}
		return false;
	}

	public boolean isFirstCellOfTable(final Node cell) {
		return isFirstCellOfRow(cell) && isFirstRowOfTable(getRowForCell(cell));
	}

	public boolean isLastCellOfTable(final Node cell) {
		return isLastCellOfRow(cell) && isLastRowOfTable(getRowForCell(cell));
	}

	public BoundaryContainer getFirstElementOfCell(final Node cell) {
		return editorKit.getBlockLevelIterator().getFirstChild(cell);
	}

	public Block getFirstBlockOfCell(final Node cell) {
		final BoundaryContainer firstElement = getFirstElementOfCell(cell);
		if (firstElement instanceof Block) {
			return (Block)firstElement;
		} else {
			return null;
		}
	}

	public BoundaryContainer getLastElementOfCell(final Node cell) {
		return editorKit.getBlockLevelIterator().getLastChild(cell);
	}

	public Block getLastBlockOfCell(final Node cell) {
		final BoundaryContainer lastElement = getLastElementOfCell(cell);
		if (lastElement instanceof Block) {
			return (Block)lastElement;
		} else {
			return null;
		}
	}

	public BoundaryContainer getFirstElementOfTable(final Range table) {
		if (table != null) {
			final Node node = RangeToolkit.getSingleNodeFragmentNode(table);
			if (isTable(node)) {
				final Node cell = getFirstCellOfTable(node);
				if (cell != null) {
					return getFirstElementOfCell(cell);
				}
			}
		}
		return null;
	}

	public BoundaryContainer getLastElementOfTable(final Range table) {
		if (table != null) {
			final Node node = RangeToolkit.getSingleNodeFragmentNode(table);
			if (isTable(node)) {
				final Node cell = getLastCellOfTable(node);
				if (cell != null) {
					return getLastElementOfCell(cell);
				}
			}
		}
		return null;
	}

	public Node getFirstTableItem(final Node table) {
		if (isTable(table)) {
			return findFirstTableItem(table.getFirstChild());
		}
		return null;
	}

	public Node getLastTableItem(final Node table) {
		if (isTable(table)) {
			return findLastTableItem(table.getLastChild());
		}
		return null;
	}

	public Node getNextTableItem(final Node item) {
		if (item != null) {
			return findFirstTableItem(item.getNextSibling());
		}
		return null;
	}

	public Node getPreviousTableItem(final Node item) {
		if (item != null) {
			return findLastTableItem(item.getPreviousSibling());
		}
		return null;
	}

	private Node findFirstTableItem(Node n) {
		while (n != null) {
			if (isTableRow(n) || isTableGroup(n) || isTableCaption(n)) {
				return n;
			}
			n = n.getNextSibling();
		}
		return null;
	}

	private Node findLastTableItem(Node n) {
		while (n != null) {
			if (isTableRow(n) || isTableGroup(n) || isTableCaption(n)) {
				return n;
			}
			n = n.getPreviousSibling();
		}
		return null;
	}

	public boolean isOnlyChildTableItem(final Node node) {
		return getPreviousTableItem(node) == null && getNextTableItem(node) == null;
	}

	public Node getTableForTableItem(final Node item) {
		if (isTableRow(item)) {
			return getTableForRow(item);
		} else if (isTableGroup(item)) {
			return getTableForGroup(item);
		} else if (isTableCaption(item)) {
			return getTableForCaption(item);
		} else {
			return null;
		}
	}

	public Node getFirstCellOfTable(final Node table) {
		final Node firstRow = getFirstRow(table);
		if (firstRow != null) {
			return getFirstCell(firstRow);
		}
		return null;
	}

	public Node getLastCellOfTable(final Node table) {
		final Node lastRow = getLastRow(table);
		if (lastRow != null) {
			return getLastCell(lastRow);
		}
		return null;
	}

	public BoundaryContainer getElementBeforeTable(final Node table) {
		if (isTable(table)) {
			return editorKit.getBlockLevelIterator().getPreviousSibling(new BoundaryContainer(table));
		}
		return null;
	}

	public Block getBlockBeforeTable(final Node table) {
		final BoundaryContainer container = getElementBeforeTable(table);
		if (container instanceof Block) {
			return (Block)container;
		} else {
			return null;
		}
	}

	public BoundaryContainer getElementAfterTable(final Node table) {
		if (isTable(table)) {
			return editorKit.getBlockLevelIterator().getNextSibling(new BoundaryContainer(table));
		}
		return null;
	}

	public Block getBlockAfterTable(final Node table) {
		final BoundaryContainer container = getElementAfterTable(table);
		if (container instanceof Block) {
			return (Block)container;
		} else {
			return null;
		}
	}

	public Node getParentTableCellForTable(final Node table) {
		if (isTable(table)) {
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

	/**
	 * Returns the table cell that contains the table to which the given cell
	 * belongs, or null if the given cell is not nested in another table's
	 * cell.
	 * 
	 * @param cell
	 *            the sub-table's cell
	 * @return the super-table's cell.
	 */
	public Node getParentTableCellForTableCell(final Node cell) {
		return getParentTableCellForTable(getTableForCell(cell));
	}

	public Node getParentTableForTable(final Node table) {
		return getTableForCell(getParentTableCellForTable(table));
	}

	public Node getParentTableForTableCell(final Node cell) {
		return getTableForCell(getParentTableCellForTableCell(cell));
	}

	public Node getAncestorTableCellForTableCell(Node cell, Node ancestorTable,
			boolean returnCellIfSameTableReturnCellIfNoDescendant, boolean returnCellIfNoAscendant) {
		if (cell != null && ancestorTable != null) {
			Node parentTable = getTableForCell(cell);
			if (parentTable != null) {
				if (parentTable == ancestorTable) {
					if (returnCellIfSameTableReturnCellIfNoDescendant) {
						return cell;
					}
				} else {
					Node parentTableCell = getParentTableCellForTable(parentTable);
					// The walk climbs through the cells that contain each nested table until it
					// reaches a cell of ancestorTable.
					while (parentTableCell != null) {
						parentTable = getTableForCell(parentTableCell);
						if (parentTable != null && parentTable == ancestorTable) {
							return parentTableCell;
						}
						parentTableCell = getParentTableCellForTable(parentTable);
					}
				}
			}
		}
		if (returnCellIfNoAscendant) {
			return cell;
		} else {
			return null;
		}
	}

	public int getTableDistance(Node subTable, Node superTable) {
		if (isTable(subTable) && isTable(superTable)) {
			int distance = 0;
			while (subTable != null) {
				// The distance is the number of nesting levels between the tables, or -1 when
				// superTable does not enclose subTable.
				if (subTable == superTable) {
					return distance;
				}
				subTable = getParentTableForTable(subTable);
				distance++;
			}
		}
		return -1;
	}

	public Node getRootTable(Node table) {
		if (isTable(table)) {
			Node parentTable = getParentTableForTable(table);
			while (parentTable != null) {
				table = parentTable;
				parentTable = getParentTableForTable(table);
			}
			return table;
		} else {
			return null;
		}
	}

	/**
	 * Returns a table at the specified point in the document, or null if the
	 * given point is null.
	 * 
	 * @param point
	 *            the point to be inquired for a table
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return a table at the specified point.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getTable(final BoundaryPoint point, int depth) {
		if (point != null) {
			final Block block = editorKit.getBlockToolkit().determineBlock(point);
			// Only DEPTH_DOCUMENT_ROOT selects the containing table; every other depth uses the
			// nearest table.
			if (depth == DEPTH_DOCUMENT_ROOT) {
				return block.getContainingTable();
			} else {
				return block.getTable();
			}
		}
		return null;
	}

	/**
	 * Returns a table at the position of the caret in the document.
	 * 
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return a table at the position of the caret.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getTableByCaret(final int depth) {
		final Caret c = getCaret();
		if (c != null) {
			return getTable(c.getDot(), depth);
		}
		return null;
	}

	/**
	 * Returns a table cell at the specified point in the document.
	 * 
	 * @param point
	 *            the point to be inquired for a table cell.
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return a table cell at the specified point.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getCell(final BoundaryPoint point, int depth) {
		if (point != null) {
			final Block block = editorKit.getBlockToolkit().determineBlock(point);
			if (depth == DEPTH_DOCUMENT_ROOT) {
				return block.getContainingTableCell();
			} else {
				return block.getTableCell();
			}
		}
		return null;
	}

	/**
	 * Returns a table cell at the position of the caret in the document.
	 * 
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return a table cell at the position of the caret.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getCellByCaret(final int depth) {
		final Caret c = getCaret();
		if (c != null) {
			return getCell(c.getDot(), depth);
		}
		return null;
	}

	public Node getCaption(final BoundaryPoint point, int depth) {
		if (point != null) {
			Block block = editorKit.getBlockToolkit().determineBlock(point);
			if (depth == DEPTH_DOCUMENT_ROOT) {
				return block.getContainingTableCaption();
			} else {
				return block.getTableCaption();
			}
		}
		return null;
	}

	public ArrayList getCaptionsByCaret() {
		final Caret caret = getCaret();
		// A selection collects the captions of all touched tables. A bare dot gives at most one
		// caption, and no dot gives null.
		if (caret.hasSelection()) {
			final ArrayList captions = new ArrayList();
			collectTableCaptions(caret.getSelectionList(), captions);
			return captions;
		} else if (caret.hasDot()) {
			final ArrayList captions = new ArrayList();
			Node caption = getCaption(caret.getDot(), DEPTH_DOCUMENT_ROOT);
			if (caption != null) {
				captions.add(caption);
			}
			return captions;
		} else {
			return null;
		}
	}

	/**
	 * Returns the row of a table cell at the specified point in the document.
	 * 
	 * @param point
	 *            the point to be inquired for the row of a table cell.
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return the row of a table cell at the specified point.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getRow(final BoundaryPoint point, int depth) {
		if (point != null) {
			final Block block = editorKit.getBlockToolkit().determineBlock(point);
			if (depth == DEPTH_DOCUMENT_ROOT) {
				return getRowForCell(block.getContainingTableCell());
			} else {
				return getRowForCell(block.getTableCell());
			}
		}
		return null;
	}

	/**
	 * Returns the row of a table cell at the position of the caret in the
	 * document.
	 * 
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return the row of a table cell at the position of the caret.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public Node getRowByCaret(final int depth) {
		final Caret c = getCaret();
		if (c != null) {
			return getRow(c.getDot(), depth);
		}
		return null;
	}

	/**
	 * Returns the column of a table cell at the specified point in the
	 * document.
	 * 
	 * @param point
	 *            the point to be inquired for the column of a table cell.
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return the column of a table cell at the specified point.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public List getColumn(final BoundaryPoint point, int depth) {
		if (point != null) {
			final Block block = editorKit.getBlockToolkit().determineBlock(point);
			if (depth == DEPTH_DOCUMENT_ROOT) {
				return getColumnForCell(block.getContainingTableCell());
			} else {
				return getColumnForCell(block.getTableCell());
			}
		}
		return null;
	}

	/**
	 * Returns the column of a table cell at the position of the caret in the
	 * document.
	 * 
	 * @param depth
	 *            the depth of the requested table. Constants
	 *            {@link #DEPTH_DOCUMENT_ROOT} and {@link #DEPTH_EDIT_ROOT}
	 *            are supported. Other depth values are assumed to be
	 *            {@link #DEPTH_EDIT_ROOT}.
	 * @return the column of a table cell at the position of the caret.
	 * @see #DEPTH_DOCUMENT_ROOT
	 * @see #DEPTH_EDIT_ROOT
	 */
	public List getColumnByCaret(final int depth) {
		if (editorKit != null) {
			final Caret c = getCaret();
			if (c != null) {
				return getColumn(c.getDot(), depth);
			}
		}
		return null;
	}

	/**
	 * Returns the list of table columns covered by the caret.
	 */
	public List getColumnsByCaret() {
		Caret c = getCaret();
		if (c.hasSelection()) {
			ArrayList l = new ArrayList();
			collectTableColumns(c.getSelectionList(), l);
			return l;
		} else if (c.hasDot()) {
			return getColumn(c.getDot(), DEPTH_DOCUMENT_ROOT);
		}
		return null;
	}

	public Node getFirstTableCellByCaret(final int depth) {
		final Caret c = getCaret();
		if (c != null) {
			final Node cell = getCell(c.getDot(), depth);
			if (isFirstCellOfTable(cell)) {
				return cell;
			}
		}
		return null;
	}

	public Node getLastTableCellByCaret(final int depth) {
		final Caret c = getCaret();
		if (c != null) {
			final Node cell = getCell(c.getDot(), depth);
			if (isLastCellOfTable(cell)) {
				return cell;
			}
		}
		return null;
	}

	public Node getCellForElement(final Range element, final BlockLevelConfig config) {
		final Node cell = getEditorKit().getBlockLevelIterator().getAncestorNode(element, config);
		if (isTableCell(cell)) {
			return cell;
		} else {
			return null;
		}
	}

	public Node getTableForElement(final Range element, final BlockLevelConfig config) {
		return getTableForCell(getCellForElement(element, config));
	}

	/**
	 * Returns the current table element list of this editor kit.
	 * 
	 * @return the current table element list of this editor kit.
	 */
	public final ElementList getTables() {
		return tableElementList;
	}

	/**
	 * Returns the current nodes in table elements.
	 * 
	 * @return the current nodes in table elements.
	 */
	public List getCurrentTables() {
		return tableElementList.getElements();
	}

	/**
	 * Returns the number of current nodes in table elements.
	 * 
	 * @return the number of current nodes in table elements.
	 * @see #getCurrentTables
	 */
	public int getCurrentTableCount() {
		return tableElementList.getSize();
	}

	/**
	 * Returns the current node in table elements at the given index.
	 * 
	 * @param index
	 *            the requested index
	 * @return the node in an table element.
	 */
	public Node getCurrentTable(final int index) {
		return (Node)tableElementList.getElementAt(index);
	}

	public final ElementList getTableSplitPositions() {
		return tableSplitPositionList;
	}

	public List getCurrentTableSplitPositions() {
		return tableSplitPositionList.getElements();
	}

	public int getCurrentTableSplitPositionCount() {
		return tableSplitPositionList.getSize();
	}

	public BoundaryPoint getCurrentTableSplitPosition(int index) {
		return (BoundaryPoint)tableSplitPositionList.getElementAt(index);
	}

	/**
	 * Returns the current table row element list of this editor kit.
	 * 
	 * @return the current table row element list of this editor kit.
	 */
	public final ElementList getRows() {
		return rowElementList;
	}

	/**
	 * Returns the current nodes in table row elements.
	 * 
	 * @return the current nodes in table row elements.
	 */
	public List getCurrentRows() {
		return rowElementList.getElements();
	}

	/**
	 * Returns the number of current nodes in table row elements.
	 * 
	 * @return the number of current nodes in table row elements.
	 * @see #getCurrentRows
	 */
	public int getCurrentRowCount() {
		return rowElementList.getSize();
	}

	/**
	 * Returns the current node in table row elements at the given index.
	 * 
	 * @param index
	 *            the requested index
	 * @return the node in an table row element.
	 */
	public Node getCurrentRow(final int index) {
		return (Node)rowElementList.getElementAt(index);
	}

	/**
	 * Returns the current table cell element list of this editor kit.
	 * 
	 * @return the current table cell element list of this editor kit.
	 */
	public final ElementList getCells() {
		return cellElementList;
	}

	/**
	 * Returns the current nodes in table cell elements.
	 * 
	 * @return the current nodes in table cell elements.
	 */
	public List getCurrentCells() {
		return cellElementList.getElements();
	}

	/**
	 * Returns the number of current nodes in table cell elements.
	 * 
	 * @return the number of current nodes in table cell elements.
	 * @see #getCurrentCells
	 */
	public int getCurrentCellCount() {
		return cellElementList.getSize();
	}

	/**
	 * Returns the current node in table cell elements at the given index.
	 * 
	 * @param index
	 *            the requested index
	 * @return the node in an table cell element.
	 */
	public Node getCurrentCell(final int index) {
		return (Node)cellElementList.getElementAt(index);
	}

	/**
	 * Returns the current table caption element list of this editor kit.
	 * 
	 * @return the current table caption element list of this editor kit.
	 */
	public final ElementList getCaptions() {
		return captionElementList;
	}

	/**
	 * Returns the current nodes in table caption elements.
	 * 
	 * @return the current nodes in table caption elements.
	 */
	public List getCurrentCaptions() {
		return captionElementList.getElements();
	}

	/**
	 * Returns the number of current nodes in table caption elements.
	 * 
	 * @return the number of current nodes in table caption elements.
	 * @see #getCurrentCaptions
	 */
	public int getCurrentCaptionCount() {
		return captionElementList.getSize();
	}

	/**
	 * Returns the current node in table caption elements at the given index.
	 * 
	 * @param index
	 *            the requested index
	 * @return the node in an table caption element.
	 */
	public Node getCurrentCaption(final int index) {
		return (Node)captionElementList.getElementAt(index);
	}

	/**
	 * Returns a clone of the table collector tool, which collects table nodes
	 * in document ranges.
	 * 
	 * @return the a clone of the table collector tool.
	 */
	public final BlockLevelCollector createTableCollector() {
		return (BlockLevelCollector)tableCollector.clone();
	}

	/**
	 * Adds the table nodes intersecting the given element range to the given
	 * collection.
	 * 
	 * @param range
	 *            an element range within a document.
	 * @param collection
	 *            the collection to which the table nodes are stored.
	 * @see #collectTables(Range[],Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range,Collection)
	 */
	public void collectTables(final Range range, final Collection collection) {
		tableCollector.collect(range, collection);
	}

	/**
	 * Adds the table nodes intersecting the given element range to the given
	 * collection.
	 * 
	 * @param ranges
	 *            an array of element ranges within a document.
	 * @param collection
	 *            the collection to which the table nodes are stored.
	 * @see #collectTables(Range,Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range[],Collection)
	 */
	public void collectTables(final Range ranges[], final Collection collection) {
		tableCollector.collect(ranges, collection);
	}

	/**
	 * Returns a clone of the table row collector tool, which collects table
	 * row nodes in document ranges.
	 * 
	 * @return the a clone of the table row collector tool.
	 */
	public final BlockLevelCollector createTableRowCollector() {
		return (BlockLevelCollector)rowCollector.clone();
	}

	/**
	 * Adds the table row nodes intersecting the given element range to the
	 * given collection.
	 * 
	 * @param range
	 *            an element range within a document.
	 * @param collection
	 *            the collection to which the table row nodes are stored.
	 * @see #collectTableRows(Range[],Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range,Collection)
	 */
	public void collectTableRows(final Range range, final Collection collection) {
		rowCollector.collect(range, collection);
	}

	/**
	 * Adds the table row nodes intersecting the given element range to the
	 * given collection.
	 * 
	 * @param ranges
	 *            an array of element ranges within a document.
	 * @param collection
	 *            the collection to which the table row nodes are stored.
	 * @see #collectTableRows(Range,Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range[],Collection)
	 */
	public void collectTableRows(final Range ranges[], final Collection collection) {
		rowCollector.collect(ranges, collection);
	}

	/**
	 * Returns the list of table rows covered by the caret.
	 * 
	 * @return the list of table rows covered by the caret.
	 */
	public ArrayList getRowsByCaret() {
		final Caret caret = getCaret();
		if (caret.hasSelection()) {
			final ArrayList rows = new ArrayList();
			collectTableRows(caret.getSelectionList(), rows);
			return rows;
		} else if (caret.hasDot()) {
			final ArrayList rows = new ArrayList();
			Node row = getRow(caret.getDot(), DEPTH_DOCUMENT_ROOT);
			if (row != null) {
				rows.add(row);
			}
			return rows;
		} else {
			return null;
		}
	}

	public void collectTableColumns(final Range ranges[], final Collection c) {
		if (ranges != null) {
			HashSet columnSet = new HashSet();
			// Cells and columns are gathered in sets, so a cell shared by several columns is added
			// only once and the result has no set order.
			HashSet cellSet = new HashSet();
			collectTableCells(ranges, cellSet);
			for (Iterator i = cellSet.iterator(); i.hasNext();) {
				Node cell = (Node)i.next();
				List column = getColumnForCell(cell);
				if (column != null) {
					for (int j = 0, m = column.size(); j < m; j++) {
						columnSet.add(column.get(j));
					}
				}
			}
			c.addAll(columnSet);
		}
	}

	public void collectTableColumns(Range range, Collection c) {
		collectTableColumns(new Range[] {range}, c);
	}

	/**
	 * Returns a clone of the table cell collector tool, which collects
	 * specifically table cell nodes in document ranges.
	 * 
	 * @return the a clone of the table cell collector tool.
	 */
	public final BlockLevelCollector createTableCellCollector() {
		return (BlockLevelCollector)cellCollector.clone();
	}

	/**
	 * Adds the table cell nodes intersecting the given element range to the
	 * given collection.
	 * 
	 * @param range
	 *            an element range within a document.
	 * @param collection
	 *            the collection to which the table cell nodes are stored.
	 * @see #collectTableCells(Range[],Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range,Collection)
	 */
	public void collectTableCells(final Range range, final Collection collection) {
		cellCollector.collect(range, collection);
	}

	/**
	 * Adds the table cell nodes intersecting the given element range to the
	 * given collection.
	 * 
	 * @param ranges
	 *            an array of element ranges within a document.
	 * @param collection
	 *            the collection to which the table cell nodes are stored.
	 * @see #collectTableCells(Range,Collection)
	 * @see com.dallator.edf.BlockLevelCollector#collect(Range[],Collection)
	 */
	public void collectTableCells(final Range ranges[], final Collection collection) {
		cellCollector.collect(ranges, collection);
	}

	/**
	 * Returns the list of table cells covered by the caret.
	 * 
	 * @return the list of table cells covered by the caret.
	 */
	public ArrayList getCellsByCaret() {
		final Caret caret = getCaret();
		if (caret.hasSelection()) {
			final ArrayList cells = new ArrayList();
			collectTableCells(caret.getSelectionList(), cells);
			return cells;
		} else if (caret.hasDot()) {
			final ArrayList cells = new ArrayList();
			final Node cell = getCell(caret.getDot(), DEPTH_DOCUMENT_ROOT);
			if (cell != null) {
				cells.add(cell);
			}
			return cells;
		} else {
			return null;
		}
	}

	public void collectTableCellsForRow(Node row, Collection targetCells) {
		if (row != null && targetCells != null) {
			Node cell = getFirstCell(row);
			while (cell != null) {
				targetCells.add(cell);
				cell = getNextCell(cell);
			}
		}
	}

	public void collectTableCellsForRows(Collection rows, Collection targetCells) {
		for (Iterator i = rows.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Node) {
				collectTableCellsForRow((Node)o, targetCells);
			}
		}
	}

	/**
	 * Replaces the content of the given collection by the table captions of
	 * the tables touching the given ranges.
	 * 
	 * @param ranges
	 *            the ranges effecting the results
	 * @param c
	 *            the collection receiving the table captions
	 * @see #collectTables(Range[],Collection)
	 */
	public void collectTableCaptions(final Range ranges[], Collection c) {
		if (ranges != null) {
			// The collection is cleared first, so the method replaces its content. tableBuffer is
			// a shared field, which makes these calls non-reentrant.
			c.clear();
			tableBuffer.clear();
			collectTables(ranges, tableBuffer);
			if (!tableBuffer.isEmpty()) {
				for (int i = 0, m = tableBuffer.size(); i < m; i++) {
					collectTableCaptions((Node)tableBuffer.get(i), c);
				}
			}
		}
	}

	public void collectTableCaptions(final Range range, Collection c) {
		if (range != null) {
			c.clear();
			tableBuffer.clear();
			collectTables(range, tableBuffer);
			if (!tableBuffer.isEmpty()) {
				for (int i = 0, m = tableBuffer.size(); i < m; i++) {
					collectTableCaptions((Node)tableBuffer.get(i), c);
				}
			}
		}
	}

	public void collectTableCaptions(final Node table, final Collection collection) {
		if (table != null) {
			Node caption = getFirstCaption(table);
			while (caption != null) {
				collection.add(caption);
				caption = getNextCaption(caption);
			}
		}
	}
	
	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table caption element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table caption.
	 */
	public boolean containsTableCaptions(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				// Names are matched against the configured lists, not against the computed
				// display. A fragment is checked only at its direct children.
				return DOMToolkit.hasNameFromArray(node, captionNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, captionNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table header group element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table header group.
	 */
	public boolean containsTableHeaderGroupElements(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				return DOMToolkit.hasNameFromArray(node, headerGroupNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, headerGroupNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table row group element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table row group.
	 */
	public boolean containsTableRowGroupElements(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				return DOMToolkit.hasNameFromArray(node, rowGroupNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, rowGroupNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table footer group element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table footer group.
	 */
	public boolean containsTableFooterGroupElements(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				return DOMToolkit.hasNameFromArray(node, footerGroupNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, footerGroupNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table row element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table row.
	 */
	public boolean containsTableRows(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				return DOMToolkit.hasNameFromArray(node, rowNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, rowNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the given node (or, if it is a document fragment, one of
	 * its direct children) is a table cell element.
	 * 
	 * @param node the node to be checked.
	 * @return whether the given node is a table cell.
	 */
	public boolean containsTableCells(Node node) {
		if (node != null) {
			if (node instanceof Element) {
				return DOMToolkit.hasNameFromArray(node, cellNames, true);
			} else if (node instanceof DocumentFragment) {
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DOMToolkit.hasNameFromArray(n, cellNames, true)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Element createDefaultTableCaption(final String text) {
		return createElementWithText(editorKit.getTableConfig().getDefaultTableCaptionElement(), text, null);
	}

	public Element createDefaultTableCaption(final String text, final Node parent) {
		return createElementWithText(editorKit.getTableConfig().getDefaultTableCaptionElement(), text, parent);
	}

	public Element createDefaultTableCell(final String text) {
		return createElementWithText(editorKit.getTableConfig().getDefaultTableCellElement(), text, null);
	}

	public Element createDefaultTableCell(final String text, final Node parent) {
		return createElementWithText(editorKit.getTableConfig().getDefaultTableCellElement(), text, parent);
	}

	private Element createElementWithText(final String elementName, final String text, final Node parent) {
		// No element is created if the name is empty or the text node cannot be created.
		if (!StringToolkit.isEmpty(elementName)) {
			Element e = null;
			if (parent != null) {
				e = editorKit.createElement(parent, elementName);
			} else {
				e = editorKit.createElement(elementName);
			}
			if (e != null) {
				final Text t = editorKit.createTextNode(text);
				if (t != null) {
					e.appendChild(t);
					return e;
				}
			}
		}
		return null;
	}

	public Element createDefaultTableRow(final int columnCount, final String cellContent) {
		return createRowElement(columnCount, cellContent, null);
	}

	public Element createDefaultTableRow(final int columnCount, final String cellContent, final Node parent) {
		return createRowElement(columnCount, cellContent, parent);
	}

	private Element createRowElement(final int columnCount, final String cellContent, final Node parent) {
		final TableConfig tc = editorKit.getTableConfig();
		if (tc != null) {
			final String rowName = tc.getDefaultTableRowElement();
			if (rowName != null) {
				Element e = null;
				if (parent != null) {
					e = editorKit.createElement(parent, rowName);
				} else {
					e = editorKit.createElement(rowName);
				}
				if (e != null) {
					for (int i = 0; i < columnCount; i++) {
						// Cells are created with the row's parent, not with the new row, as their
						// context.
						final Element c = createDefaultTableCell(cellContent, parent);
						if (c != null) {
							e.appendChild(c);
						}
					}
					return e;
				}
			}
		}
		return null;
	}

	public Element createDefaultTable(final int columnCount, final int rowCount, final String cellContent) {
		return createTableElementWithRows(columnCount, rowCount, cellContent, null);
	}

	public Element createDefaultTable(final int columnCount, final int rowCount, final String cellContent,
			final Node parent) {
		return createTableElementWithRows(columnCount, rowCount, cellContent, parent);
	}

	private Element createTableElementWithRows(final int columnCount, final int rowCount, final String cellContent,
			final Node parent) {
		final TableConfig tc = editorKit.getTableConfig();
		if (tc != null) {
			final String tableName = tc.getDefaultTableElement();
			if (tableName != null) {
				Element e = null;
				if (parent != null) {
					e = editorKit.createElement(parent, tableName);
				} else {
					e = editorKit.createElement(tableName);
				}
				if (e != null) {
					for (int i = 0; i < rowCount; i++) {
						final Element r = createDefaultTableRow(columnCount, cellContent, parent);
						if (r != null) {
							e.appendChild(r);
						}
					}
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a format to the set of table formats for this editor kit. Table
	 * formats apply to tables by iterating them via Java 2 List API.
	 * 
	 * @param format
	 *            a table format
	 * @see #removeTableFormat
	 */
	public void addTableFormat(final Format format) {
		tableFormats.addFormat(format);
	}

	/**
	 * Removes a table format from the set of formats for this editor kit.
	 * 
	 * @param format
	 *            a table format
	 * @see #addTableFormat
	 */
	public void removeTableFormat(final Format format) {
		tableFormats.removeFormat(format);
	}

	/**
	 * Returns the format provider that encapsulates currently available table
	 * formats.
	 */
	public FormatProvider getTableFormatProvider() {
		return tableFormatProvider;
	}

	/**
	 * Returns the format for the given table node by the given query
	 * descriptor, or null if no applying format exists. Note that only one
	 * format is returned, though there might be more than one applying
	 * formats.
	 * 
	 * @param table
	 *            a table node
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying table format, or null of no format was
	 *         available.
	 */
	public Format getFormatForTable(final Node table, final FormatDescriptor descriptor) {
		return editorKit.getFormatForNode(table, descriptor);
	}

	/**
	 * Returns the format for the given Java 2 list of table related nodes by
	 * the given query descriptor, or null if not a single table related node
	 * in the list exits in the editor kit, or the existing nodes do not apply
	 * to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table nodes, or null of no format
	 *         was available.
	 */
	public Format getFormatForTableList(final List list, final FormatDescriptor descriptor) {
		return tableFormats.getFormat(list, descriptor);
	}

	/**
	 * Returns the format for the given list of table related nodes by the
	 * given query descriptor, or null if not a single table related node in
	 * the list exits in the editor kit, or the existing nodes do not apply to
	 * any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table nodes, or null of no format
	 *         was available.
	 */
	public Format getFormatForTableList(final ElementList list, final FormatDescriptor descriptor) {
		return tableFormats.getFormat(list, descriptor);
	}

	/**
	 * Adds a format to the set of table row formats for this editor kit.
	 * Table row formats apply to table rows by iterating them via Java 2
	 * List API.
	 * 
	 * @param format
	 *            a table row format
	 * @see #removeTableRowFormat
	 */
	public void addTableRowFormat(final Format format) {
		rowFormats.addFormat(format);
	}

	/**
	 * Removes a table row format from the set of formats for this editor kit.
	 * 
	 * @param format
	 *            a table row format
	 * @see #addTableRowFormat
	 */
	public void removeTableRowFormat(final Format format) {
		rowFormats.removeFormat(format);
	}

	/**
	 * Returns the format provider that encapsulates currently available table
	 * row formats.
	 */
	public FormatProvider getRowFormatProvider() {
		return rowFormatProvider;
	}

	/**
	 * Returns the format for the given table row node by the given query
	 * descriptor, or null if no applying format exists. Note that only one
	 * format is returned, though there might be more than one applying
	 * formats.
	 * 
	 * @param row
	 *            a table row node
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying table row format, or null of no format was
	 *         available.
	 */
	public Format getFormatForRow(final Node row, final FormatDescriptor descriptor) {
		return editorKit.getFormatForNode(row, descriptor);
	}

	/**
	 * Returns the format for the given Java 2 list of table row related nodes
	 * by the given query descriptor, or null if not a single table row
	 * related node in the list exits in the editor kit, or the existing nodes
	 * do not apply to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table row related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table nodes, or null of no format
	 *         was available.
	 */
	public Format getFormatForRowList(final List list, final FormatDescriptor descriptor) {
		return rowFormats.getFormat(list, descriptor);
	}

	/**
	 * Returns the format for the given list of table row related nodes by the
	 * given query descriptor, or null if not a single table row related node
	 * in the list exits in the editor kit, or the existing nodes do not apply
	 * to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table row related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table row nodes, or null of no
	 *         format was available.
	 */
	public Format getFormatForRowList(final ElementList list, final FormatDescriptor descriptor) {
		return rowFormats.getFormat(list, descriptor);
	}

	/**
	 * Adds a format to the set of table cell formats for this editor kit.
	 * Table cell formats apply to table cells by iterating them via Java 2
	 * List API.
	 * 
	 * @param format
	 *            a table cell format
	 * @see #removeTableCellFormat
	 */
	public void addTableCellFormat(final Format format) {
		cellFormats.addFormat(format);
	}

	/**
	 * Removes a table cell format from the set of formats for this editor
	 * kit.
	 * 
	 * @param format
	 *            a table cell format
	 * @see #addTableCellFormat
	 */
	public void removeTableCellFormat(final Format format) {
		cellFormats.removeFormat(format);
	}

	/**
	 * Returns the format provider that encapsulates currently available table
	 * cell formats.
	 */
	public FormatProvider getCellFormatProvider() {
		return cellFormatProvider;
	}

	/**
	 * Returns the format for the given table cell node by the given query
	 * descriptor, or null if no applying format exists. Note that only one
	 * format is returned, though there might be more than one applying
	 * formats.
	 * 
	 * @param cell
	 *            a table cell node
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying table cell format, or null of no format was
	 *         available.
	 */
	public Format getFormatForCell(final Node cell, final FormatDescriptor descriptor) {
		return editorKit.getFormatForNode(cell, descriptor);
	}

	/**
	 * Returns the format for the given Java 2 list of table cell related nodes
	 * by the given query descriptor, or null if not a single table cell
	 * related node in the list exits in the editor kit, or the existing nodes
	 * do not apply to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table cell related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table nodes, or null of no format
	 *         was available.
	 */
	public Format getFormatForCellList(final List list, final FormatDescriptor descriptor) {
		return cellFormats.getFormat(list, descriptor);
	}

	/**
	 * Returns the format for the given list of table cell related nodes by
	 * the given query descriptor, or null if not a single table cell related
	 * node in the list exits in the editor kit, or the existing nodes do not
	 * apply to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table cell related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table cell nodes, or null of no
	 *         format was available.
	 */
	public Format getFormatForCellList(final ElementList list, final FormatDescriptor descriptor) {
		return cellFormats.getFormat(list, descriptor);
	}

	/**
	 * Adds a format to the set of table caption formats for this editor kit.
	 * Table caption formats apply to table captions by iterating them via
	 * Java 2 List API.
	 * 
	 * @param format
	 *            a table caption format
	 * @see #removeTableCaptionFormat
	 */
	public void addTableCaptionFormat(final Format format) {
		captionFormats.addFormat(format);
	}

	/**
	 * Removes a table caption format from the set of formats for this editor
	 * kit.
	 * 
	 * @param format
	 *            a table caption format
	 * @see #addTableCaptionFormat
	 */
	public void removeTableCaptionFormat(final Format format) {
		captionFormats.removeFormat(format);
	}

	/**
	 * Returns the format provider that encapsulates currently available table
	 * caption formats.
	 */
	public FormatProvider getCaptionFormatProvider() {
		return captionFormatProvider;
	}

	/**
	 * Returns the format for the given table caption node by the given query
	 * descriptor, or null if no applying format exists. Note that only one
	 * format is returned, though there might be more than one applying
	 * formats.
	 * 
	 * @param caption
	 *            a table caption node
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying table caption format, or null of no format
	 *         was available.
	 */
	public Format getFormatForCaption(final Node caption, final FormatDescriptor descriptor) {
		return editorKit.getFormatForNode(caption, descriptor);
	}

	/**
	 * Returns the format for the given Java 2 list of table caption related
	 * nodes by the given query descriptor, or null if not a single table
	 * caption related node in the list exits in the editor kit, or the
	 * existing nodes do not apply to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table caption related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table nodes, or null of no format
	 *         was available.
	 */
	public Format getFormatForCaptionList(final List list, final FormatDescriptor descriptor) {
		return captionFormats.getFormat(list, descriptor);
	}

	/**
	 * Returns the format for the given list of table caption related nodes by
	 * the given query descriptor, or null if not a single table caption
	 * related node in the list exits in the editor kit, or the existing nodes
	 * do not apply to any format for this editor kit.
	 * 
	 * @param list
	 *            a list of table caption related nodes
	 * @param descriptor
	 *            the query descriptor
	 * @return the first applying format for table caption nodes, or null of
	 *         no format was available.
	 */
	public Format getFormatForCaptionList(final ElementList list, final FormatDescriptor descriptor) {
		return captionFormats.getFormat(list, descriptor);
	}

	/**
	 * Returns a copy of the given row node whose cells are cloned without
	 * their content, or a document fragment holding count such copies if
	 * count is greater than one.
	 * 
	 * @param row
	 *            the original row
	 * @param count
	 *            the number of copies
	 * @return the row copy or a fragment of row copies.
	 */
	Node cloneRow(Node row, int count) {
		Node clone = null;
		if (isTableRow(row)) {
			if (count > 0) {
				DocumentFragment frag = null;
				// A shallow clone keeps the row's attributes but none of its children; cells are
				// added back one at a time without their content.
				clone = row.cloneNode(false);

				getEditorKit().applyCloneRules(clone);
				Node cell = getFirstCell(row);
				while (cell != null) {
					clone.appendChild(cloneCell(cell, false));
					cell = getNextCell(cell);
				}
				// With more than one copy, the first clone is deep-cloned count - 1 times into a
				// fragment. The caller then receives a DocumentFragment instead of a row.
				if (count > 1) {
					frag = DOMToolkit.getOwnerDocument(row).createDocumentFragment();
					frag.appendChild(clone);
					for (int i = 1; i < count; i++) {
						frag.appendChild(clone.cloneNode(true));
					}
					clone = frag;
				}
			}
		}
		return clone;
	}

	/**
	 * Clones a row bearing the same number of cells. The row span of every
	 * cloned cell is set to 1. If row spans are regarded, cells of previous
	 * rows that span into the given row are cloned into the new row as well.
	 * @param row the original row
	 * @param regardRowSpans whether cells spanning from previous rows are cloned too
	 * @param cloneContent whether the cell content is cloned
	 * @return the cloned row, or null if the given node is not a row.
	 */
	public Node cloneRow(Node row, boolean regardRowSpans, boolean cloneContent) {
		Node clone = null;
		if (isTableRow(row)) {
			clone = row.cloneNode(false);
			
			for (Node cell = getFirstCell(row); cell != null; cell = getNextCell(cell)) {
				Node cellClone = cloneCell(cell, cloneContent);
				// Cloned cells start with a row span of 1, so the new row spans only itself.
				setRowSpan(cellClone, 1);
				clone.appendChild(cellClone);
			}
			
			if (regardRowSpans) {
				Node prevRow = getPreviousRow(row);
				// Distance in rows between the row being inspected and the cloned row; it starts
				// at 1 for the row directly above.
				int prevRowDiff = 1;
				while (prevRow != null) {
					for (Node cell = getFirstCell(prevRow); cell != null; cell =  getNextCell(cell)) {
						int rowspan = getRowSpanByAttr(cell);
						// A cell in the row n rows above reaches this row only if its rowspan
						// exceeds n. Example: a rowspan of 3 two rows up reaches this row, since 3
						// > 2.
						if (rowspan > 1 && rowspan > prevRowDiff) {
							Node cellClone = cloneCell(cell, cloneContent);
							setRowSpan(cellClone, 1);
							// The spanning cell is inserted at the child index it has in its own
							// row, which may not match a column position in this row.
							DOMToolkit.insertChild(clone, DOMToolkit.indexOf(cell), cellClone);
						}
					}
					prevRow = getPreviousRow(prevRow);
					prevRowDiff++;
				}
			}

		}
		return clone;
	}
	
	/**
	 * Gets the 0-based index of a row, deeming the first row 0.
	 * @param row
	 * @return the index
	 */
	public int getRowIndex(Node row) {
		// Counts the steps back through previous rows, so the first row yields 0 and a null row
		// yields -1.
		int i = -1;
		while (row != null) {
			i++;
			row = getPreviousRow(row);
		}
		return i;
	}

	/**
	 * Returns a copy of the given column node list by their row order. All
	 * cloned cells are preset to a column span of 1. If an element in the
	 * given list is null, a null value is inserted into the new list at the
	 * respective list position.
	 * 
	 * @param column
	 *            the original column (i.e. a cell list)
	 * @param copyContent
	 *            whether the cloned cells are given the same content as the
	 *            original cells
	 * @return the copy of the original column.
	 */
	public ArrayList cloneColumn(ArrayList column, boolean takeSpans, boolean copyContent) {
		ArrayList result = null;
		// Only the first entry is type-checked, and it must not be null. Later null entries are
		// kept as null.
		if (isTableCell((Node)column.get(0))) {
			result = new ArrayList();
			for (int i = 0; i < column.size(); i++) {
				Node cell = (Node)column.get(i);
				if (cell != null) {
					Node cellClone = cloneCell(cell, copyContent);
					setColumnSpan(cellClone, 1);
					result.add(cellClone);
				} else {
					result.add(null);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a copy of the given cell node. If deepCopy is false, a clone of
	 * the cell's first block is appended instead of the original content.
	 * 
	 * @param cell
	 *            the original cell
	 * @param deepCopy
	 *            whether the cell content is cloned as well
	 * @return the copy of the original cell.
	 */
	public Node cloneCell(Node cell, boolean deepCopy) {
		Node clone = null;
		if (cell != null) {
			clone = cell.cloneNode(deepCopy);
			editorKit.applyCloneRules(clone);
			if (!deepCopy) {
				// A shallow clone has no children, so a clone of the first block is added to give
				// the cell editable content.
				clone.appendChild(editorKit.cloneParagraph(getFirstBlockOfCell(cell), null, false, true));
			}
		}
		return clone;
	}

	/**
	 * 
	 * @param row
	 * @return a list with a virtual cell for each column - if there is a gap in 
	 * 			the row vs. the table, this will actually be a column-spanned
	 * 			cell from the row(s) before.
	 */
	public List getVirtualRow(Node row) {
		if (isTableRow(row)) {
			Node table = getTableForRow(row);
			int rowIndex = getRowIndex(row);
			TableMatrix tm = new TableMatrix(this, table, rowIndex);
			return tm.getCellsOfRow(rowIndex);
		}
		return null;
	}

	public List getCellsOfRow(Node row) {
		if (isTableRow(row)) {
			Node table = getTableForRow(row);
			int rowIndex = getRowIndex(row);
			TableMatrix tm = new TableMatrix(this, table, rowIndex);
			return tm.getCellsOfRow(rowIndex);
		}
		return null;
	}
	
	/**
	 * 
	 * @param row
	 * @return an ArrayList with all the cells from the row's children 
	 * 			plus 'placeholder' nulls where col-spans touch (!)
	 */
	public ArrayList getSingleVirtualRow(Node row) {
		Node cell = getFirstCell(row);
		ArrayList result = new ArrayList();
		while (cell != null) {
			result.add(cell);
			// Each column span beyond 1 adds a null placeholder. Example: a cell with colspan 3
			// adds the cell and then two nulls.
			int columnSpan = getColumnSpanByAttr(cell);
			for (int i = 0; i < columnSpan - 1; i++) {
				result.add(null);
			}
			cell = getNextCell(cell);
		}
		return result;
	}

	/**
	 * Returns the cells covering a specific column.
	 * 
	 * @param colIndex the 0-based index of the column
	 * @param table the table
	 * @return a list with all the cells covering the column
	 * 			in row order.
	 */
	public List getColumn(int colIndex, Node table) {
		TableMatrix m = new TableMatrix(this, table);
		return m.getCellsOfColumn(colIndex);
	}
	
	/**
	 * @param cell
	 * @return the column of cells affected by the column span of the given cell.
	 */
	public List getColumnForCell(Node cell) {
		if (isTableCell(cell)) {
			Node table = getTableForCell(cell);
			TableMatrix m = new TableMatrix(this, table);
			return m.getCellsOfColumn(m.getColumnIndex(cell));
		}
		return null;
	}
	
	public int getColumnIndex(Node cell) {
		if (cell != null && isTableCell(cell)) {
			Node row = getRowForCell(cell);
			int rowIndex = getRowIndex(row);
			Node table = getTableForRow(row);
			TableMatrix tm = new TableMatrix(this, table, rowIndex);
			Cell[] rowCells = tm.getCellArrayOfRow(rowIndex);
			for (int i = 0; i < rowCells.length; i++) {
				// The index in the row's cell array is returned; in the overload that takes a
				// matrix, the cell's own column index is returned instead.
				if (rowCells[i].getCellNode().equals(cell)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public int getColumnIndex(TableMatrix m, Node cell) {
		if (cell != null && m != null) {
			Node row = getRowForCell(cell);
			if (row != null) {
				int rowIndex = getRowIndex(row);
				Cell[][] tableCells = m.getCellGrid();
				for (int i = 0, n = tableCells[rowIndex].length; i < n; i++) {
					Cell current = tableCells[rowIndex][i];
					if (cell.equals(current.getCellNode())) {
						return current.getColIndex();
					}
				}
			}
		}
		return -1;
	}
	
	public Node getCellFromColumn(int columnIndex, Node row) {
		// A negative column index, such as the -1 from getColumnIndex, yields null and no matrix
		// is built.
		if (columnIndex > -1) {
			int rowIndex = getRowIndex(row);
			Node table = getTableForRow(row);
			TableMatrix m = new TableMatrix(this, table, rowIndex);
			Cell cell = m.getCellAt(rowIndex, columnIndex);
			return cell == null ? null : cell.getCellNode();
		} else {
			return null;
		}
	}
	
	/**
	 * Eliminiates unnecessary column spans if adjacent cells overlap
	 * into them. This uses matrix routines and is a cleaner and 
	 * faster alternative to {@link #getColumn(int, Node) getColumn} followed by 
	 * {@link #minimizeSpanInColumn(int, Node) minimizeSpanInColumn}.
	 * @param cell
	 */
	public void minimizeSpanInColumn(Node cell) {
		Node table = getTableForCell(cell);
		TableMatrix m = new TableMatrix(this, table);
		Cell theCell = m.getCell(cell);
		if (theCell != null) {
			normalizeSpanValue(m, theCell.getColIndex(), true);
		}
	}
	
	/**
	 * Eliminiates unnecessary column spans if adjacent cells overlap
	 * into them. This uses the column index instead of a cell node.
	 * @param columnIndex
	 * @param table
	 */
	public void minimizeSpanInColumn(int columnIndex, Node table) {
		TableMatrix m = new TableMatrix(this, table);
		normalizeSpanValue(m, columnIndex, true);
	}
	
	/**
	 * Eliminates unnecessary row spans if adjacent cells overlap
	 * into them, for the row of the given cell.
	 * @param cell
	 */
	public void minimizeSpanInRow(Node cell) {
		Node row = getRowForCell(cell);
		Node table = getTableForRow(row);
		TableMatrix m = new TableMatrix(this, table);
		normalizeSpanValue(m, getRowIndex(row), false);
	}

	public void setRowHeightOnRow(Node row, float height, String unit, boolean asAttribute) {
		setRowHeightOnRow(row, height, CSSToolkit.getUnitShort(unit), asAttribute);
	}

	/**
	 * Sets the height on the row and removes any height from the row's children.
	 */
	public void setRowHeightOnRow(Node row, float height, short unit, boolean asAttribute) {
		setDimension(row, HEIGHT_NAME, height, unit, asAttribute);
		// The height is stored on the row alone; any height on its children is removed.
		for (Node child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
			removeDimension(child, HEIGHT_NAME);
		}
	}

	public void setRowHeightOnCells(Node cell, float height, String unit, boolean asAttribute) {
		setRowHeightOnCells(cell, height, CSSToolkit.getUnitShort(unit), asAttribute);
	}

	/**
	 * Sets the height on all cells of the cell's row and removes any height from the row.
	 */
	public void setRowHeightOnCells(Node cell, float height, short unit, boolean asAttribute) {
		Node row = getRowForCell(cell);
		setDimensionOnAll(getCellsOfRow(row), HEIGHT_NAME, height, unit, asAttribute);
		// In the reverse case the cells hold the height and the row's own height is removed.
		removeDimension(row, HEIGHT_NAME);
	}

	public void setColumnWidth(Node cell, float width, String unit, boolean asAttribute) {
		setColumnWidth(cell, width, CSSToolkit.getUnitShort(unit), asAttribute);
	}

	public void setColumnWidth(Node cell, float width, short unit, boolean asAttribute) {
		setDimensionOnAll(getColumnForCell(cell), WIDTH_NAME, width, unit, asAttribute);
	}

	public void setColumnWidth(List column, float width, String unit, boolean asAttribute) {
		setColumnWidth(column, width, CSSToolkit.getUnitShort(unit), asAttribute);
	}

	public void setColumnWidth(List column, float width, short unit, boolean asAttribute) {
		setDimensionOnAll(column, WIDTH_NAME, width, unit, asAttribute);
	}

	private void setDimensionOnAll(List nodes, String name, float value, short unit, boolean asAttribute) {
		if (nodes != null && !nodes.isEmpty()) {
			for (Iterator i = nodes.iterator(); i.hasNext();) {
				setDimension((Node)i.next(), name, value, unit, asAttribute);
			}
		}
	}

	/**
	 * Sets a width or height either as attribute (pixels or percentage) or as
	 * inline CSS property. A value that is not positive removes the dimension.
	 */
	private void setDimension(Node node, String name, float value, short unit, boolean asAttribute) {
		if (node != null) {
			// A zero or negative value removes the dimension rather than storing it.
			if (value > 0.0F) {
				if (asAttribute) {
					// unit 2 is percentage, unit 5 is pixels
					boolean absolute = CSSPrimitiveValue.CSS_PERCENTAGE != unit;
					if (absolute && unit != CSSPrimitiveValue.CSS_PX) {
						value = toPixels(value, unit);
					}
					setDimensionAttribute(node, name, value, absolute);
				} else {
					setDimensionStyle(node, name, value, unit);
				}
			} else {
				removeDimension(node, name);
			}
		}
	}

	private float toPixels(float value, short unit) {
		return CSSUnitConversion.convertUnit(value, unit, CSSPrimitiveValue.CSS_PX);
	}

	private void setDimensionAttribute(Node node, String name, float value, boolean absolute) {
		if (absolute) {
			// Absolute attribute values are rounded to whole pixels. Example: 12.6 is stored as
			// "13".
			int round = Math.round(value);
			DOMToolkit.setAttribute(node, name, round + "", true);
			// Setting one form of a dimension removes the other form, so an attribute and an
			// inline style never both hold it.
			DOMToolkit.removeCSSInlineProperty(node, name);
		} else {
			DOMToolkit.setAttribute(node, name, value + "%", true);
			DOMToolkit.removeCSSInlineProperty(node, name);
		}
	}

	private void setDimensionStyle(Node node, String name, float value, short unit) {
		DOMToolkit.setCSSInlineProperty(node, name, value + CSSToolkit.getUnitString(unit), null);
		DOMToolkit.removeAttribute(node, name, true);
	}

	private void removeDimension(Node node, String name) {
		DOMToolkit.removeCSSInlineProperty(node, name);
		DOMToolkit.removeAttribute(node, name, true);
	}

	/**
	 * Deletes the table at the given point, or at the caret if the point is null.
	 */
	public void deleteTable(BoundaryPoint point, String presentationName) {
		Node table = findTable(point);
		if (table != null) {
			if (StringToolkit.isEmpty(presentationName)) {
				presentationName = "Table Deletion";
			}
			Deletion deletion = new Deletion(editorKit);
			deletion.setPresentationName(presentationName);
			deletion.setRangeByNode(table);
			deletion.perform();
		}
	}

	private Node findTable(BoundaryPoint point) {
		if (point != null) {
			return getTable(point, DEPTH_DOCUMENT_ROOT);
		}
		return getTableByCaret(DEPTH_DOCUMENT_ROOT);
	}

	private CSSStyledDocument getStyledDocument() {
		JXMLComponent component = editorKit.getComponent();
		if (component != null) {
			return component.getStyledDocument();
		}
		return null;
	}

	/**
	 * Helper method for normalizing span values by column (if columnMode is
	 * true) or by row (otherwise).
	 * @param m the table matrix
	 * @param position the column index (if columnMode is true) or the row index (otherwise)
	 * @param columnMode
	 */
	void normalizeSpanValue(TableMatrix m, int position, boolean columnMode) {
		Set cells = null;
		if (columnMode) {
			cells = m.getCellSetOfColumn(position);
		} else {
			cells = m.getCellSetOfRow(position);
		}
		if (cells == null) {
			return;
		}
		// Start is the largest start index and end the smallest end index across the cells, so
		// start to end is the stretch that every cell in the set covers.
		int startSpanLevel = Integer.MIN_VALUE;
		int endSpanLevel = Integer.MAX_VALUE;
		Set cellSet = cells;
		for (Iterator i = cellSet.iterator(); i.hasNext();) {
			Cell cell = (Cell)i.next();
			if (columnMode) {
				startSpanLevel = Math.max(startSpanLevel, cell.getColIndex());
				endSpanLevel = Math.min(endSpanLevel, cell.getColIndex() + getColumnSpanByAttr(cell.getCellNode()));
			} else {
				startSpanLevel = Math.max(startSpanLevel, cell.getRowIndex());
				endSpanLevel = Math.min(endSpanLevel, cell.getRowIndex() + getRowSpanByAttr(cell.getCellNode()));
			}
		}
		if (startSpanLevel < endSpanLevel) {
			// The span shrinks by the overlap that every cell shares beyond one unit. Example:
			// cells at index 2 with span 3 and index 3 with span 3 give start 3 and end 5, so span
			// is 1 and both lose one unit.
			int span = endSpanLevel - startSpanLevel - 1;
			if (span > 0) {
				for (Iterator i = cellSet.iterator(); i.hasNext();) {
					Cell cell = (Cell)i.next();
					if (cell != null) {
						if (columnMode) {
							setColumnSpan(cell.getCellNode(), getColumnSpanByAttr(cell.getCellNode()) - span);
						} else {
							setRowSpan(cell.getCellNode(), getRowSpanByAttr(cell.getCellNode()) - span);
						}
					}
				}
			}
		}
	}
	
	private int countRowsUntil(Node firstRow, Node lastRow) {
		// The count includes both end rows. It is 0 when lastRow is not reached by walking
		// forward, for example when it lies in another table or above firstRow.
		int count = 1;
		Node row = firstRow;
		while (row != null && !row.equals(lastRow)) {
			count++;
			row = getNextRow(row);
		}
		// Reaching the end of the rows without meeting lastRow yields 0.
		if (row == null) {
			return 0;
		} else {
			return count;
		}
	}
	
	/**
	 * Adds as many rows as the given range covers either before its first or
	 * after its last row. All necessary properties are copied from the existing
	 * rows.
	 */
	public void addTableRows(boolean before, BoundaryContainer doRange) {
		Node firstRow = null;
		Node lastRow = null; 
		if (doRange.isSingleNodeFragment()) {
			Node container = doRange.getSingleNodeFragmentNode();
			if (isTable(container)) {
				firstRow = getFirstRow(container);
				lastRow = getLastRow(container);
			} else if (isTableRow(container)) {
				firstRow = container;
				lastRow = firstRow;
			} else if (isTableCell(container)) {
				firstRow = getRowForCell(container);
				lastRow = firstRow;
			}
		}
		if (firstRow == null) {
			firstRow = findStartRow(doRange.getStartBoundaryPoint());
		}
		if (lastRow == null) {
			lastRow = findEndRow(doRange.getEndBoundaryPoint());
		}
		if (firstRow != null && lastRow != null) {
			// A single row is handled by inserting one row at the start of its first cell.
			if (firstRow.equals(lastRow)) {
				addTableRow(before, getFirstElementOfCell(getFirstCell(firstRow)).getStartBoundaryPoint());
			} else {
				// Rows are only counted and cloned when both ends belong to the same table.
				if (getTableForRow(firstRow).equals(getTableForRow(lastRow))) {
					int count = countRowsUntil(firstRow, lastRow);
					if (count > 0) {
						TableRowInsertion tri = new TableRowInsertion(editorKit);
						tri.setSplitRowSpanningCells(false);
						tri.setCaretUpdate(InsertionCaretUpdate.KEEP);
						if (before) {
							tri.setPosition(firstRow, false);
							// The clone holds count rows with empty cells, so the inserted block
							// is as tall as the range.
							tri.setNode(cloneRow(firstRow, count));
						} else {
							tri.setPosition(lastRow, true);
							tri.setNode(cloneRow(lastRow, count));
						}
						tri.perform();
					}
				}
			}
		}
	}
	
	private Node findStartRow(BoundaryPoint start) {
		BoundaryContainer container = editorKit.getBlockLevelIterator().getElement(start, false, false);
		if (container != null) {
			Node item = container.getSingleNodeFragmentNode();
			if (item != null) {
				if (isTableCell(item)) {
					return getRowForCell(item);
				} else if (isTableRow(item)) {
					return item;
				} else if (isTable(item)) {
					return getFirstRow(item);
					}
			}
		}
		// If no table item is found, the row at the point is looked up at document-root depth.
		Node row = getRow(start, DEPTH_DOCUMENT_ROOT);
		if (row != null) {
			return row;
		}
		return null;
	}
	
	private Node findEndRow(BoundaryPoint end) {
		BoundaryContainer container = editorKit.getBlockLevelIterator().getElement(end, true, false);
		if (container != null) {
			Node item = container.getSingleNodeFragmentNode();
			if (item != null) {
				if (isTableCell(item)) {
					return getRowForCell(item);
				} else if (isTableRow(item)) {
					return item;
				} else if (isTable(item)) {
					// For a whole table the end row is the table's last row.
					return getLastRow(item);
					}
			}
		}
		Node row = getRow(end, DEPTH_DOCUMENT_ROOT);
		if (row != null) {
			return row;
		}
		return null;
	}
	
	/**
	 * Adds a row either before or after the row at the given point.
	 */
	public void addTableRow(boolean before, BoundaryPoint dot) {
		Block block = editorKit.getBlockToolkit().determineBlock(dot);
		Node row = null;
		Node cell = block.getContainingTableCell();
		if (cell != null) {
			row = getRowForCell(cell);
		} else if (block.isFragment()) {
			// Outside a cell, the block's own fragment node is taken as the row.
			row = block.getFragmentNode();
		}
		if (row != null) {
			final TableRowInsertion tri = new TableRowInsertion(editorKit);
			tri.setPosition(row, !before);
			tri.setNode(cloneRow(row, 1));
			tri.setSplitRowSpanningCells(false);
			tri.setCaretUpdate(InsertionCaretUpdate.KEEP);
			tri.perform();
		}
	}
	
	private int computeColumnDistance(Node table, Node srcCell, Node destCell) {
		Node srcRow = getRowForCell(srcCell);
		Node destRow = getRowForCell(destCell);
		int srcIndex = getRowIndex(srcRow);
		int destIndex = getRowIndex(destRow);
		// The matrix is built down to the lower of the two rows so that both cells are in the
		// grid.
		TableMatrix tm = new TableMatrix(this, table, Math.max(srcIndex, destIndex));
		int srcCol = getColumnIndex(tm, srcCell);
		int destCol = getColumnIndex(tm, destCell);
		if (srcCol >= 0) {
			// When both cells share a column, one column is inserted.
			if (srcCol == destCol) {
				return 1;
			} else if (srcCol < destCol) {
				// The count is inclusive of both ends. Example: columns 2 and 4 give 3.
				return 1 + (destCol - srcCol);
			}
		}
		// Zero means no insertion case is set; this happens when a cell is not found or the end
		// column lies before the start column.
		return 0;
	}
	
	public void addTableColumns(boolean before, BoundaryContainer[] refElem) {
		if (refElem.length < 1) {
			return;
		}
		BoundaryPoint start = refElem[0].getStartBoundaryPoint();
		BoundaryPoint end = refElem[refElem.length - 1].getEndBoundaryPoint();
		if (start.equals(end)) {
			addTableColumn(before, start);
		} else {
			Node startCell = getCell(start, DEPTH_DOCUMENT_ROOT);
			if (startCell == null) {
				// Without a containing cell, the child at the point's offset is used; negative
				// offsets are clamped to 0.
				startCell = DOMToolkit.getChild(start.getContainer(), Math.max(start.getOffset(), 0));
			}
			Node endCell = getCell(end, DEPTH_DOCUMENT_ROOT);
			if (endCell == null) {
				// For the end point, the child just before the offset is used, clamped to the
				// container's last child.
				endCell = DOMToolkit.getChild(end.getContainer(), Math.min(end.getOffset() - 1, BoundaryPoint.getMaxOffset(end.getContainer()) - 1));
			}
			if (startCell.equals(endCell)) {
				addTableColumn(before, new BoundaryPoint(startCell, 0));
			} else {
				if (endCell != null) {
					Node table = getTableForCell(startCell);
					if (table.equals(getTableForCell(endCell))) {
						final TableColumnInsertion tci = new TableColumnInsertion(editorKit);
						int distance = computeColumnDistance(table, startCell, endCell);
						if (distance > 0) {
							if (before) {
								tci.setBlankColumnInsertionCase(startCell, true, distance);
							} else {
								tci.setBlankColumnInsertionCase(endCell, false, distance);
							}
						}
						ArrayList c = new ArrayList();
						tci.setBoundaryContainerList(c);
						final Caret caret = getCaret();
						if (caret.hasSelection()) {
							BoundaryContainer[] cNodes = caret.getSelectionList();
							// The selection is saved before the insertion and restored afterwards;
							// a bare dot is handled the same way.
							BoundaryContainer.setDirections(cNodes, true, false);
							for (int i = 0; i < cNodes.length; i++) {
								c.add(cNodes[i]);
							}
							tci.perform();
							caret.select(cNodes);
						} else if (caret.hasDot()) {
							final BoundaryPoint p = caret.getDot();
							tci.perform();
							caret.move(p);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Addes a column either before or after the reference table cell.
	 */
	public void addTableColumn(boolean before, BoundaryPoint rangeDot) {
		final Node cell = editorKit.getBlockToolkit().determineBlock(rangeDot).getContainingTableCell();
		if (cell != null) {
			final TableColumnInsertion tci = new TableColumnInsertion(editorKit);
			tci.setBoundaryContainerList(new ArrayList());
			tci.setBlankColumnInsertionCase(cell, before);
			tci.perform();
		}
	}
	
	void notifyTableListChanged(List l) {
		firePropertyChange(CURRENT_TABLES_PROPERTY_NAME, null, l);
	}

	void notifyTableSplitPositionListChanged(List l) {
		firePropertyChange(CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY_NAME, null, l);
	}

	void notifyRowListChanged(List l) {
		firePropertyChange(CURRENT_ROWS_PROPERTY_NAME, null, l);
	}

	void notifyCellListChanged(List l) {
		firePropertyChange(CURRENT_CELLS_PROPERTY_NAME, null, l);
	}

	void notifyCaptionListChanged(List l) {
		firePropertyChange(CURRENT_CAPTIONS_PROPERTY_NAME, null, l);
	}

	final class TableElementList
		extends AbstractCaretElementList {
		protected void collectForSelection(final Caret caret, List list) {
			collectTables(caret.getSelectionList(), list);
		}

		protected void collectForDot(final Caret caret, List list) {
			collectTables(caret.getDotElement(), list);
		}

		protected void listChanged(final List list) {
			notifyTableListChanged(list);
		}
	}

	final class TableSplitPositionList
		extends AbstractCaretElementList {

		protected void collectForSelection(final Caret caret, List list) {
			BoundaryPoint p;
			p = pointForContainer(editorKit.getBlockLevelIterator().getElement(caret.getMinBoundaryPoint(), false,
					false), true, false);
			if (p != null) {
				// Selection points are locked and stay fixed while the document is edited.
				p.lock(true);
				list.add(p);
			}
			p = pointForContainer(editorKit.getBlockLevelIterator().getElement(caret.getMaxBoundaryPoint(), true,
					false), false, true);
			if (p != null) {
				p.lock(true);
				list.add(p);
			}
		}

		protected void collectForDot(final Caret caret, List list) {
			BoundaryPoint p = pointForContainer(caret.getDotElement(), true, true);
			if (p != null) {
				list.add(p);
			}
		}

		private BoundaryPoint pointForContainer(BoundaryContainer container, boolean checkBefore, boolean checkAfter) {
			Range range = findRowRange(container);
			if (range != null) {
				Node n = RangeToolkit.getSingleNodeFragmentNode(range);
				if (n != null) {
					if (!isInHeaderOrFooterGroup(n)) {
						if (checkBefore) {
							Node sibling = getPreviousRow(n);
							// A split position exists only between two body rows; rows in header
							// or footer groups are never split points.
							if (sibling != null && !isInHeaderOrFooterGroup(sibling)) {
								return BoundaryPoint.createBefore(n);
							}
						}
						if (checkAfter) {
							Node sibling = getNextRow(n);
							if (sibling != null && !isInHeaderOrFooterGroup(sibling)) {
								return BoundaryPoint.createAfter(n);
							}
						}
					}
				}
			}
			return null;
		}

		private Range findRowRange(Range range) {
			BoundaryContainer parent;
			if (range != null) {
				if (isTableRow(range)) {
					return range;
				} else {
					BlockLevelIterator iterator = editorKit.getBlockLevelIterator();
					parent = iterator.getParent(range);
					// The search climbs block-level ancestors and stops at the document root.
					while (parent != null && !editorKit.isDocumentRoot(parent)) {
						if (isTableRow(parent)) {
							return parent;
						}
						parent = iterator.getParent(parent);
					}
				}
			}
			return null;
		}

		private boolean isInHeaderOrFooterGroup(Node n) {
			Node parent = getRowGroupForRow(n);
			if (parent != null) {
				return isSpecifiedGroup(parent, TABLE_GROUP_HEAD_OR_FOOT);
			}
			return false;
		}

		protected void listChanged(final List list) {
			notifyTableSplitPositionListChanged(list);
		}

	}

	final class RowElementList
		extends AbstractCaretElementList {

		protected void collectForSelection(final Caret caret, List list) {
			collectTableRows(caret.getSelectionList(), list);
		}

		protected void collectForDot(final Caret caret, List list) {
			collectTableRows(caret.getDotElement(), list);
		}

		protected void listChanged(final List list) {
			notifyRowListChanged(list);
		}
	}

	final class CellElementList
		extends AbstractCaretElementList {

		protected void collectForSelection(final Caret caret, List list) {
			collectTableCells(caret.getSelectionList(), list);
		}

		protected void collectForDot(final Caret caret, List list) {
			collectTableCells(caret.getDotElement(), list);
		}

		protected void listChanged(final List list) {
			notifyCellListChanged(list);
		}

	}

	final class CaptionElementList
		extends AbstractCaretElementList {

		protected void collectForSelection(final Caret caret, List list) {
			collectTableCaptions(caret.getSelectionList(), list);
		}

		protected void collectForDot(final Caret caret, List list) {
			collectTableCaptions(caret.getDotElement(), list);
		}

		protected void listChanged(final List list) {
			notifyCaptionListChanged(list);
		}
	}

	public static class DeleteTableAction
		extends DefaultXMLAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public DeleteTableAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			editabilityRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final XMLEditorKit editorKit = toolkit.getEditorKit();
				final ListModel m = filterRestrictedTables(toolkit.getTables(), editorKit);
				if (m != null) {
					final Deletion deletion = new Deletion(editorKit);
					deletion.setRangeListByNodeList(m);
					deletion.setPresentationName(getName());
					deletion.setRecorderByChangeToolkit();
					deletion.perform();
				}
			}
		}

		/**
		 * Returns the tables that may be deleted: the model itself if none is
		 * restricted, a filtered list if some are, or null if all are.
		 */
		private ListModel filterRestrictedTables(final ListModel model, final XMLEditorKit editorKit) {
			// When some tables are restricted, only the deletable ones are copied. The list is
			// built lazily: it starts at the first deletable table that follows a restricted one,
			// and takes along the earlier deletable tables.
			final int count = model.getSize();
			ListProperty prop = null;
			int firstRestrictedElementIndex = -1;
			for (int i = 0; i < count; i++) {
				final Node n = (Node)model.getElementAt(i);
				if (editorKit.isRestrictedNode(n, false, RestrictionSet.NO_DELETION)) {
					if (firstRestrictedElementIndex == -1) {
						firstRestrictedElementIndex = i;
					}
				} else {
					if (prop == null) {
						if (firstRestrictedElementIndex != -1) {
							prop = new ListProperty();
							for (int j = 0; j < firstRestrictedElementIndex; j++) {
								prop.add(model.getElementAt(j));
							}
							prop.add(n);
						}
					} else {
						prop.add(n);
					}
				}
			}
			// Returns the filtered list if one was built, the unchanged model if nothing is
			// restricted, or null if every table is restricted.
			if (prop != null) {
				return prop;
			} else if (firstRestrictedElementIndex == -1) {
				return model;
			} else if (firstRestrictedElementIndex > 0) {
				prop = new ListProperty();
				for (int j = 0; j < firstRestrictedElementIndex; j++) {
					prop.add(model.getElementAt(j));
				}
				return prop;
			} else {
				return null;
			}
		}
	}

	public static class TableFormattingAction
		extends FormattingAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableFormattingAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format oldFormat, final Format newFormat, final boolean softMerge) {
			super(name, modify, editorKit, iconSrc, oldFormat, newFormat, softMerge, new ElementFormattingOperation(),
					editorKit.getTableToolkit().getTables());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
			}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
			}
	}

	public static class TableFormatIterationAction
		extends FormatIterationAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableFormatIterationAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format baseFormat, final FormatIterator iterator) {
			super(name, modify, editorKit, iconSrc, baseFormat, iterator, new ElementFormattingOperation(), editorKit
					.getTableToolkit().getTables());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
			}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
			}
	}

	public static class SplitTableAction
		extends DefaultXMLAction {
		private ElementListRequirement splitPositionRequirement;
		private ElementEditabilityRequirement tableEditabilityRequirement;

		public SplitTableAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			splitPositionRequirement = new ElementListRequirement();
			addEnabledStateRequirement(splitPositionRequirement);
			tableEditabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			tableEditabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(tableEditabilityRequirement);
		}

		public void init() {
			super.init();
			splitPositionRequirement.setElementList(getTableToolkit().getTableSplitPositions());
			tableEditabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			splitPositionRequirement.setElementList(null);
			tableEditabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final TableMultiSplit multiSplit = new TableMultiSplit(toolkit.getEditorKit());
				multiSplit.setSplitPositions((List)SystemToolkit.listModelToCollection(toolkit
						.getTableSplitPositions(), null, false));
				multiSplit.setPresentationName(getName());
				multiSplit.setRecorderByChangeToolkit();

				multiSplit.perform();
			}
		}
	}

	public static class MergeTableAction
		extends DefaultXMLAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.TWO_OR_MORE);

		public MergeTableAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final TableMultiMerge multiMerge = new TableMultiMerge(toolkit.getEditorKit());
				multiMerge.setList((List)SystemToolkit.listModelToCollection(toolkit.getTables(), null, false));
				multiMerge.setPresentationName(getName());
				multiMerge.setRecorderByChangeToolkit();

				multiMerge.perform();
			}
		}
	}

	public static class SelectTableAction
		extends DefaultXMLAction {
		private ElementListRequirement tableListRequirement;

		public SelectTableAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			tableListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(tableListRequirement);
		}

		public void init() {
			super.init();
			tableListRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			tableListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			final Caret caret = getCaret();
			if (toolkit != null && caret != null) {
				caret.selectNodes(toolkit.getTables());
			}
		}
	}

	public static class ConvertTableAction
		extends DefaultXMLAction {
		private ElementEditabilityRequirement editabilityRequirement;

		public ConvertTableAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			editabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final List l = toolkit.getCurrentTables();
				if (l != null && l.size() > 0) {
					final TableDimensionConversion conversion = new TableDimensionConversion(toolkit.getEditorKit());
					conversion.setTableList(l);
					conversion.setPresentationName(getName());
					conversion.setRecorderByChangeToolkit();

					conversion.perform();

					performAfterwards(conversion);
				}
			}
		}

		protected void performAfterwards(final TableDimensionConversion conversion) {}

	}

	public static class AutoFitTableContentAction
		extends DefaultXMLAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public AutoFitTableContentAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final List l = toolkit.getCurrentTables();
				if (l != null && l.size() > 0) {
					final TableElementFormattingDeletion deletion = new TableElementFormattingDeletion(toolkit
							.getEditorKit());
					deletion.setTableList(l);
					deletion.setDeletionMask(false, true, true, true);
					deletion.setDeleteDimensions(true);
					deletion.setDeleteMargins(true);
					deletion.setPresentationName(getName());
					deletion.setRecorderByChangeToolkit();

					deletion.perform();

					performAfterwards(deletion);
					}
				}
			}

		protected void performAfterwards(final TableElementFormattingDeletion deletion) {}

	}

	public static class InsertRowAction
		extends DefaultXMLAction {
		private boolean insertBefore;
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public InsertRowAction(final String bundle, final XMLEditorKit editorKit, final String key,
				final boolean insertBefore) {
			super(bundle, true, editorKit, key, 39);
			this.insertBefore = insertBefore;
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final ElementList rows = toolkit.getRows();
				final int count = rows.getSize();
				if (count > 0) {
					BoundaryContainer dn = new BoundaryContainer();
					// The range runs from before the first current row to after the last, so
					// addTableRows inserts as many rows as are selected.
					dn.setStartBefore((Node)rows.getElementAt(0));
					dn.setEndAfter((Node)rows.getElementAt(count - 1));
					toolkit.addTableRows(insertBefore, dn);
				}
			}
		}

	}

	public static class DeleteRowAction
		extends DefaultXMLAction {
		private ElementListRequirement rowListRequirement;
		private ElementEditabilityRequirement tableEditabilityRequirement;

		public DeleteRowAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 39);
			rowListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(rowListRequirement);
			tableEditabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			tableEditabilityRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
			tableEditabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(tableEditabilityRequirement);
		}

		public void init() {
			super.init();
			rowListRequirement.setElementList(getTableToolkit().getRows());
			tableEditabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			rowListRequirement.setElementList(null);
			tableEditabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final Deletion deletion = new Deletion(toolkit.getEditorKit());
				deletion.setRangeListByNodeList(toolkit.getRows());
				deletion.setPresentationName(getName());
				deletion.setRecorderByChangeToolkit();

				deletion.perform();
			}
		}

	}

	public static class TableRowFormattingAction
		extends FormattingAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableRowFormattingAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format oldFormat, final Format newFormat, final boolean softMerge) {
			super(name, modify, editorKit, iconSrc, oldFormat, newFormat, softMerge, new ElementFormattingOperation(),
					editorKit.getTableToolkit().getRows());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class TableRowFormatIterationAction
		extends FormatIterationAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableRowFormatIterationAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format baseFormat, final FormatIterator iterator) {
			super(name, modify, editorKit, iconSrc, baseFormat, iterator, new ElementFormattingOperation(), editorKit
					.getTableToolkit().getRows());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class SelectRowAction
		extends DefaultXMLAction {
		private ElementListRequirement rowListRequirement;

		public SelectRowAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			rowListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(rowListRequirement);
		}

		public void init() {
			super.init();
			rowListRequirement.setElementList(getTableToolkit().getRows());
		}

		public void release() {
			super.release();
			rowListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			final Caret caret = getCaret();
			if (toolkit != null && caret != null) {
				caret.selectNodes(toolkit.getRows());
			}
		}
	}

	public static class InsertColumnAction
		extends DefaultXMLAction {
		private boolean insertBefore;
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public InsertColumnAction(final String bundle, final XMLEditorKit editorKit, final String key,
				final boolean insertBefore) {
			super(bundle, true, editorKit, key, 39);
			this.insertBefore = insertBefore;
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final ElementList cells = toolkit.getCells();
				final int count = cells.getSize();
				if (count > 0) {
					// Only the first and last current cells are passed on; addTableColumns spans
					// the columns between them.
					BoundaryContainer[] refNodes = new BoundaryContainer[2];
					refNodes[0] = new BoundaryContainer((Node)cells.getElementAt(0));
					refNodes[1] = new BoundaryContainer((Node)cells.getElementAt(count - 1));
					toolkit.addTableColumns(insertBefore, refNodes);
				}
			}
		}

	}

	public static class DeleteColumnAction
		extends DefaultXMLAction {
		private ElementListRequirement rowListRequirement;
		private ElementEditabilityRequirement tableEditabilityRequirement;

		public DeleteColumnAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 39);
			rowListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(rowListRequirement);
			tableEditabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			tableEditabilityRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
			tableEditabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(tableEditabilityRequirement);
		}

		public void init() {
			super.init();
			rowListRequirement.setElementList(getTableToolkit().getRows());
			tableEditabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			rowListRequirement.setElementList(null);
			tableEditabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final TableColumnDeletion deletion = new TableColumnDeletion(toolkit.getEditorKit());
				deletion.setCells(toolkit.getCells());
				deletion.setPresentationName(getName());
				deletion.setRecorderByChangeToolkit();

				deletion.perform();
			}
		}

	}

	public static class SelectColumnAction
		extends DefaultXMLAction {
		private ElementListRequirement cellListRequirement;

		public SelectColumnAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			cellListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(cellListRequirement);
		}

		public void init() {
			super.init();
			cellListRequirement.setElementList(getTableToolkit().getCells());
		}

		public void release() {
			super.release();
			cellListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			final Caret caret = getCaret();
			if (toolkit != null && caret != null) {
				caret.selectNodes(toolkit.getColumnsByCaret());
			}
		}
	}

	public static abstract class SplitCellsAction
		extends DefaultXMLAction {
		private ElementListRequirement cellListRequirement;
		private ElementEditabilityRequirement tableEditabilityRequirement;

		public SplitCellsAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			cellListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(cellListRequirement);
			tableEditabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			tableEditabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(tableEditabilityRequirement);
		}

		public void init() {
			super.init();
			cellListRequirement.setElementList(getTableToolkit().getCells());
			tableEditabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			cellListRequirement.setElementList(null);
			tableEditabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			getDataForSplit(e);
		}

		public abstract void getDataForSplit(ActionEvent e);

		public void splitCells(final int rowspan, final int colspan, final boolean keepContent) {
			// Nothing is split unless one of the counts is above 1.
			if (colspan > 1 || rowspan > 1) {
				final TableCellSplit split = new TableCellSplit(getEditorKit());
				split.setBlocks(getCellContainers());
				split.setColumnSplitCount(colspan);
				split.setRowSplitCount(rowspan);
				split.setPresentationName(getName());
				split.setRecorderByChangeToolkit();

				split.perform();
			}
		}

		private BoundaryContainer[] getCellContainers() {
			final ListModel m = getTableToolkit().getCells();
			final int n = m.getSize();
			final BoundaryContainer[] c = new BoundaryContainer[n];
			for (int i = 0; i < n; i++) {
				c[i] = new BoundaryContainer((Node)m.getElementAt(i));
			}
			return c;
		}

	}

	public static abstract class MergeCellsAction
		extends DefaultXMLAction {
		private ElementListRequirement cellListRequirement;
		private ElementEditabilityRequirement tableEditabilityRequirement;

		public MergeCellsAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			cellListRequirement = new ElementListRequirement(IntegerSet.TWO_OR_MORE);
			addEnabledStateRequirement(cellListRequirement);
			tableEditabilityRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);
			tableEditabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(tableEditabilityRequirement);
		}

		public void init() {
			super.init();
			cellListRequirement.setElementList(getTableToolkit().getCells());
			tableEditabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			cellListRequirement.setElementList(null);
			tableEditabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			if (!performMerge()) {
				ifNotMerged(e);
			}
		}

		public abstract void ifNotMerged(ActionEvent e);

		private boolean performMerge() {
			final TableCellMerge merge = new TableCellMerge(getEditorKit());
			merge.setBlocks(getCellContainers());
			merge.setWrapAnonymousFirstBlockEnabled(true);
			merge.setPresentationName(getName());
			merge.setRecorderByChangeToolkit();

			merge.perform();

			// A false result means no merge took place, and ifNotMerged is called.
			return merge.isMergePerformed();
		}

		private BoundaryContainer[] getCellContainers() {
			final ListModel m = getTableToolkit().getCells();
			final int n = m.getSize();
			final BoundaryContainer[] c = new BoundaryContainer[n];
			for (int i = 0; i < n; i++) {
				c[i] = new BoundaryContainer((Node)m.getElementAt(i));
			}
			return c;
		}
	}

	public static class TableCellFormattingAction
		extends FormattingAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableCellFormattingAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format oldFormat, final Format newFormat, final boolean softMerge) {
			super(name, modify, editorKit, iconSrc, oldFormat, newFormat, softMerge, new ElementFormattingOperation(),
					editorKit.getTableToolkit().getCells());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class TableCellFormatIterationAction
		extends FormatIterationAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableCellFormatIterationAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format baseFormat, final FormatIterator iterator) {
			super(name, modify, editorKit, iconSrc, baseFormat, iterator, new ElementFormattingOperation(), editorKit
					.getTableToolkit().getCells());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class SelectCellAction
		extends DefaultXMLAction {
		private ElementListRequirement cellListRequirement;

		public SelectCellAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			cellListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(cellListRequirement);
		}

		public void init() {
			super.init();
			cellListRequirement.setElementList(getTableToolkit().getCells());
		}

		public void release() {
			super.release();
			cellListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			final Caret caret = getCaret();
			if (toolkit != null && caret != null) {
				caret.selectNodes(toolkit.getCells());
			}
		}
	}

	public static class InsertCaptionAction
		extends InsertionAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);
		/**
		 * The caption insertion is allowed only while no caption is current.
		 */
		private ElementListRequirement captionListRequirement = new ElementListRequirement(IntegerSet.ZERO);

		public InsertCaptionAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
			addEnabledStateRequirement(captionListRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			captionListRequirement.setElementList(getTableToolkit().getCaptions());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
			captionListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final ElementList tables = toolkit.getTables();
				if (tables.getSize() == 1) {
					Node tableNode = (Node)tables.getElementAt(0);
					if (tableNode != null) {
						final Insertion insertion = getInsertion();
						insertion.setNode(toolkit.createDefaultTableCaption(StringToolkit.STRING_NBSP, tableNode));
						// The caption is inserted at offset 0 of the table's first cell.
						insertion.setPosition(toolkit.getFirstCellOfTable(tableNode), 0);
						insertion.setCaretUpdate(InsertionCaretUpdate.FIRST_EDITABLE);
						insertion.setRecorderByChangeToolkit();
						insertion.perform();
					}
				}
			}
		}

	}

	public static class DeleteCaptionAction
		extends DefaultXMLAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

		public DeleteCaptionAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			editabilityRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getCaptions());
		}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			if (toolkit != null) {
				final Deletion deletion = new Deletion(toolkit.getEditorKit());
				deletion.setRangeListByNodeList(toolkit.getCaptions());
				deletion.setPresentationName(getName());
				deletion.setRecorderByChangeToolkit();

				deletion.perform();
			}
		}

	}

	public static class TableCaptionFormattingAction
		extends FormattingAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableCaptionFormattingAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format oldFormat, final Format newFormat, final boolean softMerge) {
			super(name, modify, editorKit, iconSrc, oldFormat, newFormat, softMerge, new ElementFormattingOperation(),
					editorKit.getTableToolkit().getCaptions());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class TableCaptionFormatIterationAction
		extends FormatIterationAction {
		private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(
				IntegerSet.ONE);

		public TableCaptionFormatIterationAction(final String name, final boolean modify, final XMLEditorKit editorKit,
				final String iconSrc, final Format baseFormat, final FormatIterator iterator) {
			super(name, modify, editorKit, iconSrc, baseFormat, iterator, new ElementFormattingOperation(), editorKit
					.getTableToolkit().getCaptions());
			getFormatting().setRecorder(getChangeToolkit().getRecorder());
			editabilityRequirement.setEditorKit(editorKit);
			addEnabledStateRequirement(editabilityRequirement);
		}

		public void init() {
			super.init();
			editabilityRequirement.setElementList(getTableToolkit().getTables());
			}

		public void release() {
			super.release();
			editabilityRequirement.setElementList(null);
		}
	}

	public static class SelectCaptionAction
		extends DefaultXMLAction {
		private ElementListRequirement captionListRequirement;

		public SelectCaptionAction(final String bundle, final XMLEditorKit editorKit, final String key) {
			super(bundle, true, editorKit, key, 35);
			captionListRequirement = new ElementListRequirement();
			addEnabledStateRequirement(captionListRequirement);
		}

		public void init() {
			super.init();
			captionListRequirement.setElementList(getTableToolkit().getCaptions());
		}

		public void release() {
			super.release();
			captionListRequirement.setElementList(null);
		}

		protected void actionPerformedImpl(final ActionEvent e) {
			final TableToolkit toolkit = getTableToolkit();
			final Caret caret = getCaret();
			if (toolkit != null && caret != null) {
				caret.selectNodes(toolkit.getCaptions());
			}
		}
	}

	public static final class MoveNextTableCellDotHandler
		extends ContextHandler {
		private XMLEditorKit editorKit;

		public MoveNextTableCellDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (editorKit.getCaret().hasDotOnly()
					&& editorKit.getTableToolkit().getCellByCaret(TableToolkit.DEPTH_EDIT_ROOT) != null) {
				editorKit.invokeAction("move-next-table-cell");
				return true;
			} else {
				return false;
			}
		}

	}

	public static final class MovePreviousTableCellDotHandler
		extends ContextHandler {
		private XMLEditorKit editorKit;

		public MovePreviousTableCellDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (editorKit.getCaret().hasDotOnly()
					&& editorKit.getTableToolkit().getCellByCaret(TableToolkit.DEPTH_EDIT_ROOT) != null) {
				editorKit.invokeAction("move-previous-table-cell");
				return true;
			} else {
				return false;
			}
		}

	}

	public static final class InsertRowBeforeDotHandler
		extends ContextHandler {

		private XMLEditorKit editorKit;

		public InsertRowBeforeDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (editorKit.getCaret().hasDotOnly()
					&& editorKit.getTableToolkit().getFirstTableCellByCaret(TableToolkit.DEPTH_EDIT_ROOT) != null) {
				editorKit.invokeAction("insert-row-before");
				// After a row is inserted above the first cell, the caret moves back into the new
				// row.
				editorKit.invokeAction("move-previous-table-cell");
				return true;
			} else {
				return false;
			}
		}

	}

	public static final class InsertRowAfterDotHandler
		extends ContextHandler {
		private XMLEditorKit editorKit;

		public InsertRowAfterDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (editorKit.getCaret().hasDotOnly()
					&& editorKit.getTableToolkit().getLastTableCellByCaret(TableToolkit.DEPTH_EDIT_ROOT) != null) {
				editorKit.invokeAction("insert-row-after");
				// After a row is appended after the last cell, the caret moves forward into the
				// new row.
				editorKit.invokeAction("move-next-table-cell");
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Inserts a paragraph before the table if the caret is at the first position
	 * of the table's first cell and no block precedes the table.
	 */
	public static final class InsertParagraphBeforeTableDotHandler extends ContextHandler {

		private final XMLEditorKit editorKit;

		public InsertParagraphBeforeTableDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (this.isInsertBeforeTableApplicable()) {
				this.editorKit.invokeAction("leave-element-before");
				return true;
			} else {
				return false;
			}
		}

		private boolean isInsertBeforeTableApplicable() {
			final Caret caret = this.editorKit.getCaret();
			if (caret != null && caret.hasDotOnly()) {
				final Block block = caret.getDotBlock();
				if (block != null && block.isFirstPosition(caret.getDot())) {
					final BlockLevelIterator blockLevelIterator = this.editorKit.getBlockLevelIterator();
					final TableToolkit tableToolkit = this.editorKit.getTableToolkit();
					final BoundaryContainer tableCandidate = blockLevelIterator.getAncestor(block, BlockLevelConfig.EDIT_ROOTS_EXCEPT_LIST_ITEMS);
					final Node tableCandidateNode = RangeToolkit.getSingleNodeFragmentNode(tableCandidate);
					if (tableToolkit.isFirstCellOfRow(tableCandidateNode)) {
						final Node row = tableToolkit.getRowForCell(tableCandidateNode);
						final Node table = tableToolkit.getTableForRow(row);
						// Applies only when the caret is in the first cell of the first row, no
						// block comes before the table, and the block is restricted for insertion
						// or lies outside a list item.
						if (tableToolkit.isFirstRowOfTable(row)
								&& blockLevelIterator.isDescendantOf(block, tableCandidate, false)
								&& (this.editorKit.isRestrictedElement(block, false, RestrictionSet.NO_INSERTION)
										|| block.getListItem() == null)
								&& !(this.editorKit.getBlockLevelIterator().getPreviousSibling(table) instanceof Block)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Inserts a paragraph after the table if the caret is in a space-only block
	 * of the table's last row and no block follows the table.
	 */
	public static final class InsertParagraphAfterTableDotHandler extends ContextHandler {

		private final XMLEditorKit editorKit;

		public InsertParagraphAfterTableDotHandler(final XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		public boolean handle() {
			if (this.isInsertAfterTableApplicable()) {
				this.editorKit.invokeAction("leave-element-after");
				return true;
			} else {
				return false;
			}
		}

		private boolean isInsertAfterTableApplicable() {
			final Caret caret = this.editorKit.getCaret();
			if (caret != null && caret.hasDotOnly()) {
				final Block block = caret.getDotBlock();
				if (block != null) {
					final BlockLevelIterator blockLevelIterator = this.editorKit.getBlockLevelIterator();
					final TableToolkit tableToolkit = this.editorKit.getTableToolkit();
					final BoundaryContainer tableCandidate = blockLevelIterator.getAncestor(block, BlockLevelConfig.EDIT_ROOTS_EXCEPT_LIST_ITEMS);
					if (tableToolkit.isTableCell(tableCandidate)) {
						final Node tableCandidateNode = RangeToolkit.getSingleNodeFragmentNode(tableCandidate);
						final Node row = tableToolkit.getRowForCell(tableCandidateNode);
						final Node table = tableToolkit.getTableForRow(row);
						// Applies only in the last row, in a space-only block outside a list item
						// (or a block restricted for insertion), and only when no block follows
						// the table.
						if (tableToolkit.isLastRowOfTable(row)
								&& blockLevelIterator.isDescendantOf(block, tableCandidate, true)
								&& (this.editorKit.isRestrictedElement(block, false, RestrictionSet.NO_INSERTION)
										|| (block.getListItem() == null && block.isSpaceOnly()))
								&& !(this.editorKit.getBlockLevelIterator().getNextSibling(table) instanceof Block)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
