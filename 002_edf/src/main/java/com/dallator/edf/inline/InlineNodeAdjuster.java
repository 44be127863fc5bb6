package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementListAdjuster;
import com.dallator.edf.format.FormatDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Turns a list of block fragment lists into the list of the inline elements they touch, each
 * element once, in document order. The mode selects the elements:
 * <ul>
 * <li>{@link #MODE_INNERMOST} - the innermost inline element of each fragment,</li>
 * <li>{@link #MODE_OUTERMOST} - the outermost inline element below the paragraph container,</li>
 * <li>{@link #MODE_ALL} - all inline elements from the fragment up to the paragraph
 * container.</li>
 * </ul>
 * A collapsed fragment (a caret) counts unless collapsed fragments are excluded; inline
 * containers (inline elements holding blocks) are left out unless included.
 */
public class InlineNodeAdjuster implements ElementListAdjuster {

  public static final int MODE_INNERMOST = 1;
  public static final int MODE_OUTERMOST = 2;
  public static final int MODE_ALL = 3;

  private InlineToolkit inlineToolkit;
  private int mode = MODE_ALL;
  private boolean collapsedFragment = true;
  private boolean inlineContainers = true;
  private FormatDescriptor formatDescriptor;

  public InlineNodeAdjuster() {
    super();
  }

  public void setInlineToolkit(InlineToolkit inlineToolkit) {
    this.inlineToolkit = inlineToolkit;
  }

  public InlineToolkit getInlineToolkit() {
    return inlineToolkit;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Sets whether the elements at a caret without selection are collected.
   */
  public void setCollapsedFragment(boolean collapsedFragment) {
    this.collapsedFragment = collapsedFragment;
  }

  public boolean isCollapsedFragment() {
    return collapsedFragment;
  }

  /**
   * Sets whether inline elements that contain block-level elements are collected.
   */
  public void setInlineContainers(boolean inlineContainers) {
    this.inlineContainers = inlineContainers;
  }

  public boolean isInlineContainers() {
    return inlineContainers;
  }

  /**
   * Sets the descriptor whose formats the collected elements carry; null collects all.
   */
  public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
    this.formatDescriptor = formatDescriptor;
  }

  public ElementList adjustList(ElementList list) {
    if (list == null || inlineToolkit == null || inlineToolkit.getEditorKit() == null) {
      return null;
    }
    Set nodes = new LinkedHashSet();
    int size = list.getSize();
    for (int i = 0; i < size; i++) {
      Object element = list.getElementAt(i);
      if (element instanceof BlockFragmentList) {
        BlockFragmentList fragments = (BlockFragmentList) element;
        Block block = fragments.getBlock();
        Node container = (block != null) ? inlineToolkit.getEditorKit().getBlockToolkit().getParagraphContainer(block) : null;
        for (int j = 0; j < fragments.size(); j++) {
          Range fragment = (Range) fragments.get(j);
          if (fragment.getCollapsed() && !collapsedFragment) {
            continue;
          }
          collect(inlineToolkit.determineElementRefNode(fragment), container, nodes);
        }
      }
    }
    return new DefaultElementList(new ArrayList(nodes), list.getSelectionDescriptor());
  }

  private void collect(Node node, Node container, Set nodes) {
    List path = new ArrayList();
    for (Node n = node; n != null && n != container; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && isInline(n) && (formatDescriptor == null || formatDescriptor.isSameFormat(n))) {
        path.add(n);
      }
    }
    if (path.isEmpty()) {
      return;
    }
    switch (mode) {
      case MODE_INNERMOST:
        nodes.add(path.get(0));
        break;
      case MODE_OUTERMOST:
        nodes.add(path.get(path.size() - 1));
        break;
      default:
        for (int i = path.size() - 1; i >= 0; i--) {
          nodes.add(path.get(i));
        }
        break;
    }
  }

  private boolean isInline(Node element) {
    if (!inlineToolkit.getEditorKit().isInline(element)) {
      return false;
    }
    if (!inlineContainers) {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE && !inlineToolkit.getEditorKit().isInline(child)) {
          return false;
        }
      }
    }
    return true;
  }
}
