package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentCollector;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Collects the elements the formats of the editor kit apply to at the caret or in a selection:
 * the blocks the ranges touch, or, with inline fragments in use, one block fragment list per block
 * (the inline fragments of the ranges in that block).
 */
public class ElementPathCollector {

  private final BlockFragmentCollector collector;
  private boolean useInlineFragments;

  public ElementPathCollector(XMLEditorKit editorKit) {
    collector = new BlockFragmentCollector(editorKit);
    collector.setReturnType(BlockFragmentCollector.RETURN_TYPE_BLOCK);
  }

  public XMLEditorKit getEditorKit() {
    return collector.getEditorKit();
  }

  /**
   * Sets whether block fragment lists (true) or blocks are collected.
   */
  public void setUseInlineFragments(boolean useInlineFragments) {
    this.useInlineFragments = useInlineFragments;
    collector.setReturnType(useInlineFragments ? BlockFragmentCollector.RETURN_TYPE_BLOCK_FRAGMENT_LIST
        : BlockFragmentCollector.RETURN_TYPE_BLOCK);
  }

  public boolean getUseInlineFragments() {
    return useInlineFragments;
  }

  /**
   * Adds the elements of the range to the list.
   */
  public void collect(Range range, List list) {
    if (range != null && list != null && getEditorKit() != null) {
      addAll(collector.collect(range, null, false), list);
    }
  }

  /**
   * Adds the elements of the ranges to the list.
   */
  public void collect(Range[] ranges, List list) {
    if (ranges != null && list != null && getEditorKit() != null) {
      addAll(collector.collect(ranges, null, false), list);
    }
  }

  private static void addAll(Collection results, List list) {
    if (results != null) {
      list.addAll(results);
    }
  }
}
