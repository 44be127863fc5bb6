package com.dallator.edf;

/**
 * Selects kinds of block-level elements, as BlockLevelConfig does, under the names the root
 * block toolkit uses. getBlockLevelConfig gives the same selection for the block level iterator.
 */
public final class ElementCriteria {

  /**
   * The root blocks: the block-level elements that make up the content of an edit root, that is
   * paragraphs, lists, tables and containers (not their parts).
   */
  public static final ElementCriteria ROOT_BLOCK =
      new ElementCriteria(false, true, true, true, true, false, true, false, false, false, false, false, false);

  /**
   * Every kind of block-level element; the navigator uses it where a caller passes no criteria.
   */
  public static final ElementCriteria DEFAULT =
      new ElementCriteria(true, true, true, true, true, true, true, true, true, true, true, true, true);

  /**
   * The block-level elements that can hold other blocks, the ones counted when climbing from a
   * block to its ancestors: everything but paragraphs and empty blocks.
   */
  public static final ElementCriteria ANCESTORS =
      new ElementCriteria(true, true, false, false, true, true, true, true, true, true, true, true, true);

  /**
   * The block-level elements that are a block context of their own, whose content starts a new
   * level: the root, containers, list items, table cells and captions, floats and positioned
   * elements. A block range on any other element stands for its parent.
   */
  public static final ElementCriteria SELF =
      new ElementCriteria(true, true, false, false, false, true, false, false, false, true, true, true, true);

  public final boolean rootElements;
  public final boolean containers;
  public final boolean paragraphs;
  public final boolean emptyBlocks;
  public final boolean lists;
  public final boolean listItems;
  public final boolean tables;
  public final boolean tableGroups;
  public final boolean tableRows;
  public final boolean tableCells;
  public final boolean tableCaptions;
  public final boolean floats;
  public final boolean positioned;

  private final BlockLevelConfig blockLevelConfig;

  public ElementCriteria(boolean rootElements, boolean containers, boolean paragraphs, boolean emptyBlocks, boolean lists,
      boolean listItems, boolean tables, boolean tableGroups, boolean tableRows, boolean tableCells,
      boolean tableCaptions, boolean floats, boolean positioned) {
    this.rootElements = rootElements;
    this.containers = containers;
    this.paragraphs = paragraphs;
    this.emptyBlocks = emptyBlocks;
    this.lists = lists;
    this.listItems = listItems;
    this.tables = tables;
    this.tableGroups = tableGroups;
    this.tableRows = tableRows;
    this.tableCells = tableCells;
    this.tableCaptions = tableCaptions;
    this.floats = floats;
    this.positioned = positioned;
    this.blockLevelConfig = new BlockLevelConfig(rootElements, containers, paragraphs, emptyBlocks, lists, listItems,
        tables, tableGroups, tableRows, tableCells, tableCaptions, floats, positioned);
  }

  /**
   * Returns the block level config that selects the same elements.
   */
  public BlockLevelConfig getBlockLevelConfig() {
    return blockLevelConfig;
  }
}
