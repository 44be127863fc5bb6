/*
 * Pairs a Block with a BoundaryContainer that marks a selected part of it. Lock and unlock act on
 * both parts, skipping whichever is null, and static helpers apply them to a whole list of
 * fragments. isFullySelected compares the fragment's boundaries with the block's first and last
 * editable elements. Equality is based on both parts.
 */
package com.dallator.edf.block;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.Node;

public class BlockFragment {

  private Block block;
  private BoundaryContainer fragment;

  public BlockFragment () {
  }

  public BlockFragment(Block block, BoundaryContainer fragment) {
    this.block = block;
    this.fragment = fragment;
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  /**
   * Delegates to the block and yields null when there is no block.
   */
  public Node getEditRoot() {
    if (block != null) {
      return block.getEditRoot();
    }
    return null;
  }

  public void setFragment(BoundaryContainer fragment) {
    this.fragment = fragment;
  }

  public BoundaryContainer getFragment() {
    return fragment;
  }

  public void lock() {
    if (block != null) {
      block.lock(true);
    }
    if (fragment != null) {
      fragment.lock(true);
    }
  }

  public void unlock() {
    if (block != null) {
      block.unlock();
    }
    if (fragment != null) {
      fragment.unlock();
    }
  }

  /**
   * True only when the first editable element starts at or after the fragment's start and the
   * fragment ends at or after the last editable element's end. A missing block, fragment or
   * editable element gives false.
   */
  public boolean isFullySelected() {
    if (block != null && fragment != null) {
      BoundaryContainer blockElement = block.getFirstEditableElement();
      BoundaryContainer blockEnd = block.getLastEditableElement();
      return blockElement != null && blockEnd != null
             && BoundaryPoint.compareBoundaryPoints(blockElement.getStartContainer(), blockElement.getStartOffset(),
                                                    fragment.getStartContainer(), fragment.getStartOffset()) >= 0
             && BoundaryPoint.compareBoundaryPoints(fragment.getEndContainer(), fragment.getEndOffset(),
                                                    blockEnd.getEndContainer(), blockEnd.getEndOffset()) >= 0;
    }
    return false;
  }

  /**
   * Two fragments are equal when both their blocks and their boundary containers match through
   * objectEquals, which also accepts a pair of nulls.
   */
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    else if (object instanceof BlockFragment) {
      BlockFragment fragmentObject = (BlockFragment) object;
      return SystemToolkit.objectEquals(fragmentObject.block, block)
             && SystemToolkit.objectEquals(fragmentObject.fragment, fragment);
    }
    return false;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(getClass().getName());
    buf.append("[Block:");
    buf.append(block);
    buf.append(", Fragment:");
    buf.append(fragment);
    buf.append("]");
    return buf.toString();
  }

  /**
   * Each entry must be a BlockFragment; a null list is a no-op.
   */
  public static void lock(List fragmentList) {
    if (fragmentList != null) {
      int size = fragmentList.size();
      for (int i=0; i<size; i++) {
        ((BlockFragment) fragmentList.get(i)).lock();
      }
    }
  }

  public static void unlock(List fragmentList) {
    if (fragmentList != null) {
      int size = fragmentList.size();
      for (int i=0; i<size; i++) {
        ((BlockFragment) fragmentList.get(i)).unlock();
      }
    }
  }

}
