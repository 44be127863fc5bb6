package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;

/**
 * A handler that processes inline element fragments. This is useful, if you wish
 * to apply a method to a specific fragment.
 */
public interface InlineFragmentHandler {

  /**
   * Handles an inline element fragment.
   *
   * @param block The current block.
   * @param range The range of the inline element fragment.
   * @return The result of the handler; its meaning is defined by the caller.
   */
  public boolean handleInlineFragment(Block block,
                                      BoundaryContainer range);
}
