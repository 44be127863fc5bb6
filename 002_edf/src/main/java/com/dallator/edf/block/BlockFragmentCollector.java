/*
 * Walks the block fragments of one or more DOM ranges through the kit's BlockLevelIterator and a
 * single inner handler. For each fragment, the handler runs the optional filter chain and then the
 * optional FormatSet test. It then adds a result whose kind depends on returnType: the block, its
 * element, a fragment, a fragment list, the format or its value text. The results field is shared
 * with the handler only for the length of one collect or findFirst call and is nulled afterwards.
 * In findFirst mode, addResult returns true.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementFragmentHandlerList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public final class BlockFragmentCollector
    extends AbstractCollector {

  /**
   * Selects what the handler adds per fragment. RETURN_TYPE_FORMAT and RETURN_TYPE_STRING yield
   * results only when a FormatSet is set.
   */
  public static final int RETURN_TYPE_BLOCK = 0;
  public static final int RETURN_TYPE_BLOCK_AS_NODE = 1;
  public static final int RETURN_TYPE_BLOCK_FRAGMENT = 2;
  public static final int RETURN_TYPE_BLOCK_FRAGMENT_LIST = 3;
  public static final int RETURN_TYPE_FORMAT = 4;
  public static final int RETURN_TYPE_STRING = 5;

  /**
   * These fields are package-private; the inner handler reads them directly.
   */
  ElementFragmentHandlerList fragmentHandlers;
  FormatSet formatSet;
  int returnType = RETURN_TYPE_BLOCK_FRAGMENT;
  BlockLevelIterator blockLevelIterator;
  private ElementFragmentHandler handler;
  Collection results;
  boolean findFirstMode;

  public BlockFragmentCollector() {
  }

  public BlockFragmentCollector(XMLEditorKit editorKit) {
    setEditorKit(editorKit);
  }

  /**
   * Copies the kit, direction, filters (the same handler instances), FormatSet and return type;
   * results and findFirstMode are not copied.
   */
  public BlockFragmentCollector(BlockFragmentCollector blockFragmentCollector) {
    setEditorKit(blockFragmentCollector.getEditorKit());
    setBackwards(blockFragmentCollector.getBackwards());
    int handlerCount = blockFragmentCollector.getBlockFragmentFilterCount();
    for (int i = 0; i < handlerCount; i++) {
      addBlockFragmentFilter(blockFragmentCollector.getBlockFragmentFilter(i));
    }
    setBlockFragmentFormatSet(blockFragmentCollector.getBlockFragmentFormatSet());
    setReturnType(blockFragmentCollector.getReturnType());
  }

  /**
   * The cached iterator is null without a kit, so collect and findFirst need a kit set beforehand.
   */
  protected void setEditorKitImpl(XMLEditorKit editorKit) {
    super.setEditorKitImpl(editorKit);
    if (editorKit != null) {
      blockLevelIterator = editorKit.getBlockLevelIterator();
    }
    else {
      blockLevelIterator = null;
    }
  }

  /**
   * @return <code>false</code> if <code>handler</code> is <code>null</code>; otherwise the result of adding
   *         <code>handler</code> to this <code>BlockFragmentCollector</code>'s collection of handlers.
   */
  public boolean addBlockFragmentFilter(ElementFragmentHandler handler) {
    if (handler != null) {
      if (fragmentHandlers == null) {
        fragmentHandlers = new ElementFragmentHandlerList();
      }

      return fragmentHandlers.add(handler);
    }
    return false;
  }

  public boolean removeBlockFragmentFilter(ElementFragmentHandler handler) {
    if (fragmentHandlers != null) {
      return fragmentHandlers.remove(handler);
    }
    return false;
  }

  public boolean removeAllBlockFragmentFilters() {
    if (fragmentHandlers != null) {
      return fragmentHandlers.removeAll();
    }
    return false;
  }

  public int getBlockFragmentFilterCount() {
    if (fragmentHandlers != null) {
      return fragmentHandlers.getSize();
    }
    return 0;
  }

  public ElementFragmentHandler getBlockFragmentFilter(int index) {
    if (fragmentHandlers != null) {
      return fragmentHandlers.get(index);
    }
    return null;
  }

  public void setBlockFragmentFormatSet(FormatSet formatSet) {
    this.formatSet = formatSet;
  }

  public FormatSet getBlockFragmentFormatSet() {
    return formatSet;
  }

  public void setReturnType(int returnType) {
    this.returnType = returnType;
  }

  public int getReturnType() {
    return returnType;
  }

  /**
   * The given collection is cleared first when addToCollection is true. If results is null, the
   * handler creates an ArrayList on the first match, and null comes back when nothing matches.
   */
  public Collection collect(Range range, Collection results, boolean addToCollection) {
    if (addToCollection && results != null) {
      results.clear();
    }

    try {
      this.results = results;
      ensureHandler();
      blockLevelIterator.iterateBlockFragments(range, handler, getBackwards());
      return this.results;
    }
    finally {
      this.results = null;
    }
  }

  public Collection collect(Range[] ranges, Collection results, boolean addToCollection) {
    if (addToCollection && results != null) {
      results.clear();
    }

    try {
      this.results = results;
      ensureHandler();
      blockLevelIterator.iterateBlockFragments(ranges, handler, getBackwards());
      return this.results;
    }
    finally {
      this.results = null;
    }
  }

  /**
   * The results field is null outside collect, so the first match creates a new list and its first
   * element is returned; null comes back when nothing matched.
   */
  public Object findFirst(Range range) {
    try {
      findFirstMode = true;
      ensureHandler();
      blockLevelIterator.iterateBlockFragments(range, handler, getBackwards());
      if (results == null) {
        return null;
      }
      return ((ArrayList) results).get(0);
    }
    finally {
      findFirstMode = false;
      results = null;
    }
  }

  public Object findFirst(Range[] ranges) {
    try {
      findFirstMode = true;
      ensureHandler();
      blockLevelIterator.iterateBlockFragments(ranges, handler, getBackwards());
      if (results == null) {
        return null;
      }
      return ((ArrayList) results).get(0);
    }
    finally {
      findFirstMode = false;
      results = null;
    }
  }

  void ensureHandler() {
    if (handler == null) {
      handler = new BlockFragmentHandlerImpl();
    }
  }

  /**
   * The kit is compared by identity, filters and FormatSet through objectEquals; findFirstMode and
   * results are not compared.
   */
  public boolean equals(Object object) {
    if (object instanceof BlockFragmentCollector) {
      BlockFragmentCollector other = (BlockFragmentCollector) object;
      return other.getEditorKit() == getEditorKit()
          && other.getBackwards() == getBackwards()
          && other.returnType == returnType
          && SystemToolkit.objectEquals(other.fragmentHandlers, fragmentHandlers)
          && SystemToolkit.objectEquals(other.formatSet, formatSet);
    }
    return false;
  }

  public Object clone() {
    return new BlockFragmentCollector(this);
  }

  final class BlockFragmentHandlerImpl
      implements ElementFragmentHandler {

    public boolean handleElementFragment(Range range, Node startContainer, int startOffset, Node endContainer, int endOffset) {
      // A fragment that a filter reports as handled produces no result, and this handler returns
      // false for it.
      if (fragmentHandlers == null || !fragmentHandlers.handleElementFragment(range, startContainer, startOffset, endContainer, endOffset)) {
        // Without a FormatSet, FORMAT and STRING (and any unknown type) match no case and fall
        // through to false.
        if (formatSet == null) {
          switch (returnType) {
            case RETURN_TYPE_BLOCK:
              return addResult(range);
            case RETURN_TYPE_BLOCK_AS_NODE:
              // Anonymous blocks have no element, so this return type adds nothing for them.
              Node blockElement = getBlockElement((Block) range);
              if (blockElement != null) {
                return addResult(blockElement);
              }
              break;
            case RETURN_TYPE_BLOCK_FRAGMENT:
              return addResult(createFragment((Block) range, startContainer, startOffset, endContainer, endOffset));
            case RETURN_TYPE_BLOCK_FRAGMENT_LIST:
              return addResult(createFragmentList((Block) range, startContainer, startOffset, endContainer, endOffset));
          }
        }
        else {
          // With a FormatSet, only blocks whose format for the set's descriptor is contained in
          // the set produce a result.
          Format format = getEditorKit().getFormatForBlock((Block) range, formatSet.getFormatDescriptor());
          if (formatSet.contains(format)) {
            switch (returnType) {
              case RETURN_TYPE_BLOCK:
                return addResult(range);
              case RETURN_TYPE_BLOCK_AS_NODE:
                Node blockElement = getBlockElement((Block) range);
                if (blockElement != null) {
                  return addResult(blockElement);
                }
                break;
              case RETURN_TYPE_BLOCK_FRAGMENT:
                return addResult(createFragment((Block) range, startContainer, startOffset, endContainer, endOffset));
              case RETURN_TYPE_BLOCK_FRAGMENT_LIST:
                return addResult(createFragmentList((Block) range, startContainer, startOffset, endContainer, endOffset));
              case RETURN_TYPE_FORMAT:
                return addResult(format);
              case RETURN_TYPE_STRING:
                return addResult(format.getValueText());
            }
          }
        }
      }
      return false;
    }

    private Node getBlockElement(Block block) {
      return !block.isAnonymous() ? block.getBlockElement() : null;
    }

    private BlockFragment createFragment(Block block, Node startContainer, int startOffset, Node endContainer, int endOffset) {
      return new BlockFragment(block, new BoundaryContainer(startContainer, startOffset, endContainer, endOffset));
    }

    private BlockFragmentList createFragmentList(Block block, Node startContainer, int startOffset, Node endContainer, int endOffset) {
      // The list carries the block and the whole given range, and the inline toolkit fills it with
      // the inline fragments inside that range.
      BlockFragmentList fragmentList = new BlockFragmentList(new ArrayList());
      BoundaryContainer givenRange = new BoundaryContainer(startContainer, startOffset, endContainer, endOffset);
      fragmentList.setBlock(block);
      fragmentList.setFragment(givenRange);
      getEditorKit().getInlineToolkit().collectFragments(block, givenRange, fragmentList, false);
      return fragmentList;
    }

    /**
     * Creates the list lazily on the first result; returning findFirstMode makes the handler
     * report true after a match in findFirst mode.
     */
    private boolean addResult(Object result) {
      if (results == null) {
        results = new ArrayList();
      }
      results.add(result);
      return findFirstMode;
    }

  }

}
