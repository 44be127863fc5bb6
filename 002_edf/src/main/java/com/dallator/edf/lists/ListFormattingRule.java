package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatTransition;
import com.dallator.util.dom.NodeHandler;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A rule for list formatting: when the format of a list changes in the way given by the list
 * format descriptor and transition (for example from an ordered to a bullet list), and the list
 * meets the optional list condition, the rule's list formats are applied to the list and its list
 * item formats to each item of the list. Empty formats remove what no longer fits, such as the
 * "start" attribute of a list that is no longer numbered.
 */
public class ListFormattingRule {

  private FormatDescriptor listFormatDescriptor;
  private FormatTransition listFormatTransition;
  private NodeHandler listCondition;
  private ArrayList listFormats;
  private ArrayList listItemFormats;

  public ListFormattingRule() {
  }

  /**
   * Sets the descriptor of the list format whose change this rule follows.
   */
  public void setListFormatDescriptor(FormatDescriptor listFormatDescriptor) {
    this.listFormatDescriptor = listFormatDescriptor;
  }

  public FormatDescriptor getListFormatDescriptor() {
    return listFormatDescriptor;
  }

  /**
   * Sets the change of the list format this rule applies to.
   */
  public void setListFormatTransition(FormatTransition listFormatTransition) {
    this.listFormatTransition = listFormatTransition;
  }

  public FormatTransition getListFormatTransition() {
    return listFormatTransition;
  }

  /**
   * Sets a condition the list node has to meet; the handler answers true for a matching node.
   * Without a condition every list matches.
   */
  public void setListCondition(NodeHandler listCondition) {
    this.listCondition = listCondition;
  }

  public NodeHandler getListCondition() {
    return listCondition;
  }

  /**
   * Adds a format that is applied to the list.
   */
  public void addListFormat(Format format) {
    if (format != null) {
      if (listFormats == null) {
        listFormats = new ArrayList(3);
      }
      listFormats.add(format);
    }
  }

  public int getListFormatCount() {
    return listFormats != null ? listFormats.size() : 0;
  }

  public Format getListFormat(int index) {
    return listFormats != null ? (Format) listFormats.get(index) : null;
  }

  /**
   * Adds a format that is applied to each item of the list.
   */
  public void addListItemFormat(Format format) {
    if (format != null) {
      if (listItemFormats == null) {
        listItemFormats = new ArrayList(3);
      }
      listItemFormats.add(format);
    }
  }

  public int getListItemFormatCount() {
    return listItemFormats != null ? listItemFormats.size() : 0;
  }

  public Format getListItemFormat(int index) {
    return listItemFormats != null ? (Format) listItemFormats.get(index) : null;
  }

  /**
   * Returns true if this rule applies to the given list when its format changes from one format
   * to the other.
   * @param descriptor the descriptor of the changing format
   * @param before the list's format before the change
   * @param after the list's format after the change
   * @param list the list node
   */
  public boolean accept(FormatDescriptor descriptor, Format before, Format after, Node list) {
    if (listFormatDescriptor != null && !listFormatDescriptor.equals(descriptor)) {
      return false;
    }
    if (listFormatTransition != null && !listFormatTransition.accept(before, after)) {
      return false;
    }
    return listCondition == null || listCondition.handleNode(list);
  }
}
