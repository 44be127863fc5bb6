/*
 * Keeps, for each element type, an ordered list of FormatRule objects and a mode number, both
 * keyed by the TYPE_ constants. Every add, remove, insert and lookup goes through getRuleList,
 * which maps a type to its field and, when asked, creates the ArrayList on first use. Read-only
 * calls pass create=false, so a type that never got a rule reports zero rules instead of
 * allocating one. Modes use the same switch pattern: setMode stores, getMode reads raw, and
 * determineMode falls back to the instance default while a type's mode is still MODE_UNDEFINED.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.List;

public class FormatRuleList {
  /**
   * TYPE_UNDEFINED has no rule list or mode field, and addRule(FormatRule) walks
   * TYPE_DOCUMENT_ROOT through TYPE_TABLE_CAPTION, so these values must stay contiguous from 1 to
   * 12 for that loop to reach every type.
   */
  public static final int TYPE_UNDEFINED = 0;
  public static final int TYPE_DOCUMENT_ROOT = 1;
  public static final int TYPE_INLINE = 2;
  public static final int TYPE_INLINE_ELEMENT = 3;
  public static final int TYPE_PARAGRAPH = 4;
  public static final int TYPE_EMPTY_BLOCK = 5;
  public static final int TYPE_CONTAINER = 6;
  public static final int TYPE_LIST = 7;
  public static final int TYPE_LIST_ITEM = 8;
  public static final int TYPE_TABLE = 9;
  public static final int TYPE_TABLE_ROW = 10;
  public static final int TYPE_TABLE_CELL = 11;
  public static final int TYPE_TABLE_CAPTION = 12;
  
  /**
   * MODE_UNDEFINED (0) marks a type with no mode of its own; determineMode then substitutes the
   * default mode.
   */
  public static final int MODE_UNDEFINED = 0;
  public static final int MODE_KEEP = 1;
  public static final int MODE_RETAIN = 2;
  public static final int MODE_REMOVE = 3;
  
  /**
   * Per-instance fallback for determineMode, starting at MODE_KEEP and changed only through
   * setDefaultMode.
   */
  private int DEFAULT_MODE = MODE_KEEP;
  
  /**
   * Each list stays null until the first write through getRuleList(type, true); each mode starts
   * as MODE_UNDEFINED.
   */
  private ArrayList documentRootRules;
  private int documentRootMode = MODE_UNDEFINED;
  private ArrayList inlineRules;
  private int inlineMode = MODE_UNDEFINED;
  private ArrayList inlineElementRules;
  private int inlineElementMode = MODE_UNDEFINED;
  private ArrayList paragraphRules;
  private int paragraphMode = MODE_UNDEFINED;
  private ArrayList emptyBlockRules;
  private int emptyBlockMode = MODE_UNDEFINED;
  private ArrayList containerRules;
  private int containerMode = MODE_UNDEFINED;
  private ArrayList listRules;
  private int listMode = MODE_UNDEFINED;
  private ArrayList listItemRules;
  private int listItemMode = MODE_UNDEFINED;
  private ArrayList tableRules;
  private int tableMode = MODE_UNDEFINED;
  private ArrayList tableRowRules;
  private int tableRowMode = MODE_UNDEFINED;
  private ArrayList tableCellRules;
  private int tableCellMode = MODE_UNDEFINED;
  private ArrayList tableCaptionRules;
  private int tableCaptionMode = MODE_UNDEFINED;

  public FormatRuleList() {
  }

  public void setDefaultMode(int mode) {
    DEFAULT_MODE = mode;
  }
  
  public int getDefaultMode() {
    return DEFAULT_MODE;
  }
  
  /**
   * Unknown type values fall to the default branch and are dropped without error; the mode value
   * itself is stored unchecked.
   */
  public void setMode(int type, int mode) {
    switch (type) {
    case TYPE_DOCUMENT_ROOT:
      documentRootMode = mode;
      break;
    case TYPE_INLINE:
      inlineMode = mode;
      break;
    case TYPE_INLINE_ELEMENT:
      inlineElementMode = mode;
      break;
    case TYPE_PARAGRAPH:
      paragraphMode = mode;
      break;
    case TYPE_EMPTY_BLOCK:
      emptyBlockMode = mode;
      break;
    case TYPE_CONTAINER:
      containerMode = mode;
      break;
    case TYPE_LIST:
      listMode = mode;
      break;
    case TYPE_LIST_ITEM:
      listItemMode = mode;
      break;
    case TYPE_TABLE:
      tableMode = mode;
      break;
    case TYPE_TABLE_ROW:
      tableRowMode = mode;
      break;
    case TYPE_TABLE_CELL:
      tableCellMode = mode;
      break;
    case TYPE_TABLE_CAPTION:
      tableCaptionMode = mode;
      break;
    default:
      // no mode
    }
  }
  
  /**
   * Returns the stored mode, which may be MODE_UNDEFINED; determineMode gives the effective mode
   * with the fallback applied.
   */
  public int getMode(int type) {
    switch (type) {
    case TYPE_DOCUMENT_ROOT:
      return documentRootMode;
    case TYPE_INLINE:
      return inlineMode;
    case TYPE_INLINE_ELEMENT:
      return inlineElementMode;
    case TYPE_PARAGRAPH:
      return paragraphMode;
    case TYPE_EMPTY_BLOCK:
      return emptyBlockMode;
    case TYPE_CONTAINER:
      return containerMode;
    case TYPE_LIST:
      return listMode;
    case TYPE_LIST_ITEM:
      return listItemMode;
    case TYPE_TABLE:
      return tableMode;
    case TYPE_TABLE_ROW:
      return tableRowMode;
    case TYPE_TABLE_CELL:
      return tableCellMode;
    case TYPE_TABLE_CAPTION:
      return tableCaptionMode;
    default:
      return MODE_UNDEFINED;
    }
  }
  
  /**
   * With the default at MODE_KEEP and no paragraph mode set, determineMode(TYPE_PARAGRAPH) returns
   * MODE_KEEP; after setMode(TYPE_PARAGRAPH, MODE_REMOVE) it returns MODE_REMOVE, and setting
   * MODE_UNDEFINED again restores the fallback.
   */
  public int determineMode(int type) {
    int mode = getMode(type);
    if (mode != MODE_UNDEFINED) {
      return mode;
    }
    else {
      return DEFAULT_MODE;
    }
  }
  
  /**
   * Appends to the end of that type's list, creating it if needed; the same rule may be added
   * twice because ArrayList.add does not check for duplicates. A null rule returns false before
   * any list is created. The orientation must be one of the twelve types, since getRuleList
   * returns null for any other value.
   */
  public boolean addRule(FormatRule rule, int orientation) {
    if (rule != null) {
      return getRuleList(orientation, true).add(rule);
    }
    else {
      return false;
    }
  }
  
  /**
   * Adds the same instance to all twelve lists, creating any that are missing; ArrayList.add
   * returns true, so a non-null rule yields true. Undoing this takes a removeRule call per type,
   * because removeRule touches only one list.
   */
  public boolean addRule(FormatRule rule) {
    if (rule != null) {
      boolean result = false;
      for (int i = TYPE_DOCUMENT_ROOT; i <= TYPE_TABLE_CAPTION; i++) {
        boolean added = getRuleList(i, true).add(rule);
        result = result || added;
      }
      return result;
    }
    else {
      return false;
    }
  }

  /**
   * Each type-specific add and remove method below only forwards to the general method with its
   * TYPE_ constant.
   */
  public boolean addDocumentRootRule(FormatRule rule) {
    return addRule(rule, TYPE_DOCUMENT_ROOT);
  }

  public boolean addInlineRule(FormatRule rule) {
    return addRule(rule, TYPE_INLINE);
  }

  public boolean addInlineElementRule(FormatRule rule) {
    return addRule(rule, TYPE_INLINE_ELEMENT);
  }

  public boolean addParagraphRule(FormatRule rule) {
    return addRule(rule, TYPE_PARAGRAPH);
  }

  public boolean addEmptyBlockRule(FormatRule rule) {
    return addRule(rule, TYPE_EMPTY_BLOCK);
  }

  public boolean addContainerRule(FormatRule rule) {
    return addRule(rule, TYPE_CONTAINER);
  }

  public boolean addListRule(FormatRule rule) {
    return addRule(rule, TYPE_LIST);
  }

  public boolean addListItemRule(FormatRule rule) {
    return addRule(rule, TYPE_LIST_ITEM);
  }

  public boolean addTableRule(FormatRule rule) {
    return addRule(rule, TYPE_TABLE);
  }

  public boolean addTableRowRule(FormatRule rule) {
    return addRule(rule, TYPE_TABLE_ROW);
  }

  public boolean addTableCellRule(FormatRule rule) {
    return addRule(rule, TYPE_TABLE_CELL);
  }

  public boolean addTableCaptionRule(FormatRule rule) {
    return addRule(rule, TYPE_TABLE_CAPTION);
  }

  /**
   * Uses create=false, so removing from a type that never had a rule returns false without
   * allocating. List.remove drops only the first equal element, so a rule added twice stays in the
   * list once.
   */
  public boolean removeRule(FormatRule rule, int orientation) {
    if (rule != null) {
      List list = getRuleList(orientation, false);
      if (list != null) {
        return list.remove(rule);
      }
    }
    
    return false;
  }
  
  public boolean removeDocumentRootRule(FormatRule rule) {
    return removeRule(rule, TYPE_DOCUMENT_ROOT);
  }

  public boolean removeInlineRule(FormatRule rule) {
    return removeRule(rule, TYPE_INLINE);
  }

  public boolean removeInlineElementRule(FormatRule rule) {
    return removeRule(rule, TYPE_INLINE_ELEMENT);
  }

  public boolean removeParagraphRule(FormatRule rule) {
    return removeRule(rule, TYPE_PARAGRAPH);
  }

  public boolean removeEmptyBlockRule(FormatRule rule) {
    return removeRule(rule, TYPE_EMPTY_BLOCK);
  }

  public boolean removeContainerRule(FormatRule rule) {
    return removeRule(rule, TYPE_CONTAINER);
  }

  public boolean removeListRule(FormatRule rule) {
    return removeRule(rule, TYPE_LIST);
  }

  public boolean removeListItemRule(FormatRule rule) {
    return removeRule(rule, TYPE_LIST_ITEM);
  }

  public boolean removeTableRule(FormatRule rule) {
    return removeRule(rule, TYPE_TABLE);
  }

  public boolean removeTableRowRule(FormatRule rule) {
    return removeRule(rule, TYPE_TABLE_ROW);
  }

  public boolean removeTableCellRule(FormatRule rule) {
    return removeRule(rule, TYPE_TABLE_CELL);
  }

  public boolean removeTableCaptionRule(FormatRule rule) {
    return removeRule(rule, TYPE_TABLE_CAPTION);
  }

  /**
   * Inserts at the reference rule's index, shifting it and later rules right: for [A, B],
   * inserting X before B finds index 1 and gives [A, X, B]. Returns false if the reference is
   * absent or insertRule is already in the list, unlike addRule, which allows duplicates. The list
   * is still created even when nothing is inserted.
   */
  public boolean insertFormatRuleBefore(FormatRule insertRule, FormatRule referenceRule, int orientation) {
    if (insertRule != null && referenceRule != null) {
      List list = getRuleList(orientation, true);
      int index = list.indexOf(referenceRule);
      if (index != -1 && !list.contains(insertRule)) {
        list.add(index, insertRule);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Inserts at the reference rule's index plus one: for [A, B], inserting X after A gives [A, X,
   * B], and inserting after B appends at the end. Rejects a missing reference or an already
   * present rule the same way as insertFormatRuleBefore.
   */
  public boolean insertFormatRuleAfter(FormatRule insertRule, FormatRule referenceRule, int orientation) {
    if (insertRule != null && referenceRule != null) {
      List list = getRuleList(orientation, true);
      int index = list.indexOf(referenceRule);
      if (index != -1 && !list.contains(insertRule)) {
        list.add(index+1, insertRule);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Returns 0 both for a type with no rules yet and for an unknown type, without creating a list.
   */
  public int getFormatRuleCount(int orientation) {
    List list = getRuleList(orientation, false);
    if (list != null) {
      return list.size();
    }
    else {
      return 0;
    }
  }
  
  /**
   * The index must lie in 0..getFormatRuleCount(orientation)-1, otherwise ArrayList.get throws
   * IndexOutOfBoundsException; null comes back only when the type's list was never created.
   */
  public FormatRule getFormatRule(int index, int orientation) {
    List list = getRuleList(orientation, false);
    if (list != null) {
      return (FormatRule) list.get(index);
    }
    else {
      return null;
    }
  }
  
  /**
   * Central mapping from type constant to rule-list field; create=true allocates a missing list,
   * create=false leaves it null.
   */
  private List getRuleList(int orientation, boolean create) {
    switch (orientation) {
    case TYPE_DOCUMENT_ROOT:
      if (create && documentRootRules == null) {
        documentRootRules = new ArrayList();
      }
      return documentRootRules;
    case TYPE_INLINE:
      if (create && inlineRules == null) {
        inlineRules = new ArrayList();
      }
      return inlineRules;
    case TYPE_INLINE_ELEMENT:
      if (create && inlineElementRules == null) {
        inlineElementRules = new ArrayList();
      }
      return inlineElementRules;
    case TYPE_PARAGRAPH:
      if (create && paragraphRules == null) {
        paragraphRules = new ArrayList();
      }
      return paragraphRules;
    case TYPE_EMPTY_BLOCK:
      if (create && emptyBlockRules == null) {
        emptyBlockRules = new ArrayList();
      }
      return emptyBlockRules;
    case TYPE_CONTAINER:
      if (create && containerRules == null) {
        containerRules = new ArrayList();
      }
      return containerRules;
    case TYPE_LIST:
      if (create && listRules == null) {
        listRules = new ArrayList();
      }
      return listRules;
    case TYPE_LIST_ITEM:
      if (create && listItemRules == null) {
        listItemRules = new ArrayList();
      }
      return listItemRules;
    case TYPE_TABLE:
      if (create && tableRules == null) {
        tableRules = new ArrayList();
      }
      return tableRules;
    case TYPE_TABLE_ROW:
      if (create && tableRowRules == null) {
        tableRowRules = new ArrayList();
      }
      return tableRowRules;
    case TYPE_TABLE_CELL:
      if (create && tableCellRules == null) {
        tableCellRules = new ArrayList();
      }
      return tableCellRules;
    case TYPE_TABLE_CAPTION:
      if (create && tableCaptionRules == null) {
        tableCaptionRules = new ArrayList();
      }
      return tableCaptionRules;
    // Unknown types yield null even when create is true.
    default:
      return null;
    }
  }
}
