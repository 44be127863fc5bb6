package com.dallator.edf;

/**
 * Selects kinds of block-level elements for the block level iterator: an element matches a config
 * if it is of one of the kinds the config uses. Paragraphs (blocks) match useParagraphs; the
 * structure elements are told by their computed display, containers and paragraphs by the kit's
 * configuration.
 */
public final class BlockLevelConfig {

  /** Every kind of block-level element. */
  public static final BlockLevelConfig ALL =
      new BlockLevelConfig(true, true, true, true, true, true, true, true, true, true, true, true, true);

  /** Containers only. */
  public static final BlockLevelConfig CONTAINERS =
      new BlockLevelConfig(false, true, false, false, false, false, false, false, false, false, false, false, false);

  /** Paragraphs only. */
  public static final BlockLevelConfig PARAGRAPHS =
      new BlockLevelConfig(false, false, true, false, false, false, false, false, false, false, false, false, false);

  /** Lists only. */
  public static final BlockLevelConfig LISTS =
      new BlockLevelConfig(false, false, false, false, true, false, false, false, false, false, false, false, false);

  /** List items only. */
  public static final BlockLevelConfig LIST_ITEMS =
      new BlockLevelConfig(false, false, false, false, false, true, false, false, false, false, false, false, false);

  /** Tables only. */
  public static final BlockLevelConfig TABLES =
      new BlockLevelConfig(false, false, false, false, false, false, true, false, false, false, false, false, false);

  /** Table row groups only. */
  public static final BlockLevelConfig TABLE_ROW_GROUPS =
      new BlockLevelConfig(false, false, false, false, false, false, false, true, false, false, false, false, false);

  /** Table rows only. */
  public static final BlockLevelConfig TABLE_ROWS =
      new BlockLevelConfig(false, false, false, false, false, false, false, false, true, false, false, false, false);

  /** Table cells only. */
  public static final BlockLevelConfig TABLE_CELLS =
      new BlockLevelConfig(false, false, false, false, false, false, false, false, false, true, false, false, false);

  /**
   * The elements that hold blocks of their own and are edited as a whole: the document root,
   * containers, list items, table cells and captions, floats and positioned elements.
   */
  public static final BlockLevelConfig EDIT_ROOTS =
      new BlockLevelConfig(true, true, false, false, false, true, false, false, false, true, true, true, true);

  /** The edit roots without list items. */
  public static final BlockLevelConfig EDIT_ROOTS_EXCEPT_LIST_ITEMS =
      new BlockLevelConfig(true, true, false, false, false, false, false, false, false, true, true, true, true);

  /** The structures: lists and tables. */
  public static final BlockLevelConfig STRUCTURE_ROOTS =
      new BlockLevelConfig(false, false, false, false, true, false, true, false, false, false, false, false, false);

  /** Every kind except the children of structures (list items and table parts). */
  public static final BlockLevelConfig NO_STRUCTURE_CHILDREN =
      new BlockLevelConfig(true, true, true, true, true, false, true, false, false, false, false, true, true);

  /** Every kind except lists. */
  public static final BlockLevelConfig NO_LISTS =
      new BlockLevelConfig(true, true, true, true, false, true, true, true, true, true, true, true, true);

  /** Every kind except paragraphs. */
  public static final BlockLevelConfig NO_PARAGRAPHS =
      new BlockLevelConfig(true, true, false, true, true, true, true, true, true, true, true, true, true);

  public final boolean useDocumentRoot;
  public final boolean useContainers;
  public final boolean useParagraphs;
  public final boolean useEmptyBlockElements;
  public final boolean useLists;
  public final boolean useListItems;
  public final boolean useTables;
  public final boolean useTableRowGroups;
  public final boolean useTableRows;
  public final boolean useTableCells;
  public final boolean useTableCaptions;
  public final boolean useFloats;
  public final boolean usePositionedElements;

  public BlockLevelConfig(boolean useDocumentRoot, boolean useContainers, boolean useParagraphs, boolean useEmptyBlockElements,
      boolean useLists, boolean useListItems, boolean useTables, boolean useTableRowGroups, boolean useTableRows,
      boolean useTableCells, boolean useTableCaptions, boolean useFloats, boolean usePositionedElements) {
    this.useDocumentRoot = useDocumentRoot;
    this.useContainers = useContainers;
    this.useParagraphs = useParagraphs;
    this.useEmptyBlockElements = useEmptyBlockElements;
    this.useLists = useLists;
    this.useListItems = useListItems;
    this.useTables = useTables;
    this.useTableRowGroups = useTableRowGroups;
    this.useTableRows = useTableRows;
    this.useTableCells = useTableCells;
    this.useTableCaptions = useTableCaptions;
    this.useFloats = useFloats;
    this.usePositionedElements = usePositionedElements;
  }
}
