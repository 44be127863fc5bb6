/*
 * Answers list questions about a DOM document for an XML editor kit and builds new list markup. A
 * node is a list when its name matches one of the names from the current ListConfig, ignoring
 * case. A node is a list item when its computed display value matches, so the two tests can
 * disagree about the same element. Navigation climbs from item to parent list and back through
 * these two tests, and the kit's block-level iterator supplies the elements inside items.
 * Caret-driven element lists and collectors gather lists, items and paragraphs for actions. The
 * format collection picks a list format for the first block of each list item.
 */
package com.dallator.edf.lists;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.ElementCollector;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.BoxFilter;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCollection;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatSelector;
import com.dallator.util.ObjectUtils;
import com.dallator.util.TextSearch;
import com.dallator.util.dom.DomFragment;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.DomUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

public class ListToolkit
    extends BaseToolkit
{
  /**
   * Choices for getListItem(DomPosition, int): START collapses the block range to its start before
   * asking for the list item; any other value, such as END, uses the range as built.
   */
  public static final int START = 0;
  public static final int END = 1;

  /**
   * Most methods dereference this, so they need a toolkit constructed with a non-null kit.
   */
  XMLEditorKit xmlEditorKit;

  /**
   * Starts as NullListConfig, whose null names leave listNames and listItemNames empty until
   * setListConfig supplies real ones.
   */
  private ListConfig listConfig = new NullListConfig();

  /**
   * Set only when the constructor received a kit; the create methods return clones of these.
   */
  private ElementCollector listCollector;
  private ElementCollector listItemCollector;

  private ListableElementFormatProvider listableElementFormatProvider;

  /**
   * Refilled from the config on every apply and never null, because a null from the config becomes
   * the empty array; hasListName and hasListItemName scan them.
   */
  private String[] listNames = TextSearch.EMPTY_STRINGS;
  private String[] listItemNames = TextSearch.EMPTY_STRINGS;

  private ListableElementList listableElements;

  /**
   * Caret-driven element lists; the BoxFilter providers beside them are only created here and
   * handed out by the getters.
   */
  private ListElementList lists;
  private BoxFilter listFormatProvider;

  private ListItemElementList listItems;
  private BoxFilter listItemFormatProvider;

  /**
   * listFormattingRules is a raw list that ignores null and keeps duplicates.
   */
  private FormatCollection listFormats;
  private ArrayList listFormattingRules;

  /**
   * Element lists and format containers are always created; the name arrays, collectors, kit
   * wiring and format collection setup happen only when the kit is non-null.
   */
  public ListToolkit(XMLEditorKit xmlEditorKit)
  {
    super(xmlEditorKit);

    // -- Formatting
    // --------------------------------------------------//
    listableElementFormatProvider = new ListableElementFormatProvider(this);

    listableElements = new ListableElementList();

    lists = new ListElementList();
    listFormatProvider = new BoxFilter();
    listItems = new ListItemElementList();
    listItemFormatProvider = new BoxFilter();

    listFormats = new FormatCollection();
    listFormattingRules = new ArrayList();

    this.xmlEditorKit = xmlEditorKit;
    if (xmlEditorKit != null) {
      // Runs with the default NullListConfig, which leaves both name arrays empty.
      applyListConfig(listConfig);

      // -- Collectors
      // --------------------------------------------------//

      // -- Lists
      listCollector = new ElementCollector(xmlEditorKit);
      listCollector.setCriteria(ElementCriteria.LIST);

      // -- List Items
      listItemCollector = new ElementCollector(xmlEditorKit);
      listItemCollector.setCriteria(ElementCriteria.LIST_ITEM);

      // -- Element Lists
      // --------------------------------------------------//

      // -- Listable Elements
      listableElements.setEditorKit(xmlEditorKit);

      // -- Lists
      lists.setEditorKit(xmlEditorKit);

      // -- List Items
      listItems.setEditorKit(xmlEditorKit);

      // -- Formatting
      // --------------------------------------------------//
      
      listFormats.addElementList(listableElements);
      // With the listable elements and this provider registered, listFormats can resolve formats
      // through getListFormatForElement.
      listFormats.addFormatFilter(listableElementFormatProvider);
    }
  }

  /**
   * Does nothing when the new config equals the current one by ObjectUtils.areEqual, so no event
   * fires then. An exception while applying is logged, not thrown, and the property change still
   * fires with the old and new config.
   */
  public void setListConfig(ListConfig listConfig)
  {
    if (!ObjectUtils.areEqual(listConfig, this.listConfig)) {
      ListConfig oldListConfig = this.listConfig; 
      this.listConfig = listConfig;
      try {
        applyListConfig(listConfig);
      } catch (Throwable t) {
        getLog().throwable(t);
      }
      firePropertyChange("listConfig", oldListConfig, this.listConfig);
    }
  }

  /**
   * @return the listConfig
   */
  public ListConfig getListConfig()
  {
    return listConfig;
  }

  /**
   * A null config or null name arrays become empty arrays, so later name scans never see null and
   * simply match nothing.
   */
  private void applyListConfig(ListConfig listConfig)
  {
    if (listConfig != null) {
      listNames = listConfig.getListNames();
      if (listNames == null) {
        listNames = TextSearch.EMPTY_STRINGS;
      }
      listItemNames = listConfig.getListItemNames();
      if (listItemNames == null) {
        listItemNames = TextSearch.EMPTY_STRINGS;
      }
    } else {
      listNames = TextSearch.EMPTY_STRINGS;
      listItemNames = TextSearch.EMPTY_STRINGS;
    }
  }

  public void addListFormat(Format listFormat)
  {
    listFormats.addFormat(listFormat);
  }

  public void removeListFormat(Format listFormat)
  {
    listFormats.removeFormat(listFormat);
  }

  public int getListFormatCount()
  {
    return listFormats.size();
  }

  public Format getListFormat(int index)
  {
    return listFormats.get(index);
  }

  /**
   * Only the first element of a list item gets the list's own format. r must equal that element,
   * the item must have a list parent, and the list must match the selector. Any other range, such
   * as the second paragraph of an item, gets selector.getDefault(). A null selector gives null. r
   * is only dereferenced once li is found, which already requires r to be non-null.
   */
  public Format getListFormatForElement(Range r, FormatSelector selector)
  {
    if (selector != null) {
      Node li = getListItemForElement(r);
      Node l = getListForListItem(li);
      if (li != null && l != null && r.equals(getFirstElement(li)) && selector.matches(l)) {
        return selector.select(l);
      } else {
        return selector.getDefault();
      }
    }
    return null;
  }
  
  public Format getListFormatForElementList(List list, FormatSelector selector)
  {
    return listFormats.getFormatFor(list, selector);
  }
  
  public Format getListFormatForElementList(ElementList list, FormatSelector selector)
  {
    return listFormats.getFormatFor(list, selector);
  }
  
  /**
   * Null rules are ignored; the same rule may be added twice, and removal takes out only the first
   * occurrence.
   */
  public void addListFormattingRule(ListFormattingRule rule)
  {
    if (rule != null) {
      listFormattingRules.add(rule);
    }
  }

  public void removeListFormattingRule(ListFormattingRule rule)
  {
    if (rule != null) {
      listFormattingRules.remove(rule);
    }
  }

  public int getListFormattingRuleCount()
  {
    return listFormattingRules.size();
  }

  public ListFormattingRule getListFormattingRule(int index)
  {
    // The cast holds because addListFormattingRule is the only place that adds to this list.
    return (ListFormattingRule) listFormattingRules.get(index);
  }
  
  public ElementList getListableElements()
  {
    return listableElements;
  }

  public FormatFilter getListableElementFormatProvider()
  {
    return listableElementFormatProvider;
  }
  
  public ElementList getLists()
  {
    return lists;
  }

  public FormatFilter getListFormatProvider()
  {
    return listFormatProvider;
  }

  public ElementList getListItems()
  {
    return listItems;
  }

  public FormatFilter getListItemFormatProvider()
  {
    return listItemFormatProvider;
  }
  
  /**
   * Returns: A cloned ElementCollector for lists.
   */
  public final ElementCollector createListCollector()
  {
    // listCollector is null when the toolkit was built without a kit.
    return (ElementCollector) listCollector.clone();
  }

  /**
   * Collects all lists in the given range.
   * 
   * @param r
   *          The range to collect elements in.
   * @param list
   *          The collection to put elements in.
   */
  public void collectLists(Range r, Collection list)
  {
    listCollector.collect(r, list);
  }

  /**
   * Collects all lists in the given ranges.
   * 
   * @param ranges
   *          The ranges to collect elements in.
   * @param ranges2
   *          The collection to put elements in.
   */
  public void collectLists(Range[] ranges, Collection ranges2)
  {
    listCollector.collect(ranges, ranges2);
  }

  /**
   * Returns: A cloned ElementCollector for list items.
   */
  public final ElementCollector createListItemCollector()
  {
    return (ElementCollector) listItemCollector.clone();
  }

  public void collectListItems(Range r, Collection list)
  {
    listItemCollector.collect(r, list);
  }

  public void collectListItems(Range[] ranges, Collection ranges2)
  {
    listItemCollector.collect(ranges, ranges2);
  }
  
  /**
   * Wraps n in a DomFragment and lets the block-level iterator walk its ancestors matching
   * ElementCriteria.LIST. The filter records each range it is offered into c and returns false.
   * Nothing happens when c is null; clear empties c first so results do not pile up across calls.
   */
  public void collectAncestorLists(Node n, boolean includePartiallyIncluded, final Collection c, boolean clear)
  {
    if (c != null) {
      if (clear) {
        c.clear();
      }
      DomFragment f = new DomFragment(n);
      xmlEditorKit.getBlockLevelIterator().collectAncestors(f, includePartiallyIncluded, null, false, ElementCriteria.LIST, new EditFilter(){

        @Override
        public boolean accept(Range r)
        {
          c.add(r);
          return false;
        }});
    }
  }
  
  /**
   * Purely a name test: a node is a list when its local or node name is one of listNames, ignoring
   * case.
   */
  public boolean isList(Node n)
  {
    return hasListName(n);
  }
  
  public boolean isList(Range r)
  {
    return hasListName(DomRanges.getRangeNode(r));
  }
  
  /**
   * Linear scan; a node without a name, or an empty listNames, yields false. With names {"ul",
   * "ol"}, an element named UL matches.
   */
  public boolean hasListName(Node n)
  {
    boolean result = false;
    String name = DomUtils.getLocalNameOrNodeName(n);
    if (name != null) {
      for (int i = 0; i < listNames.length; i++) {
        if (name.equalsIgnoreCase(listNames[i])) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Once isList succeeds the name is known to be non-null, so the comparison cannot hit null. The
   * "ol" test is fixed and does not depend on the configured names.
   */
  public boolean isOrderedList(Node n)
  {
    boolean result = false;
    if (isList(n)) {
      String name = DomUtils.getLocalNameOrNodeName(n);
      result = name.equalsIgnoreCase("ol");
    }
    return result;
  }
  
  /**
   * Counts by hopping between sibling list items and skipping other children; a node that is not a
   * list has no first item and counts 0. For a ul holding li, text, li the result is 2.
   */
  public int getListItemCount(Node list)
  {
    int result = 0;
    Node item = getFirstListItem(list);
    while (item != null) {
      result++;
      item = getNextListItem(item);
    }
    return result;
  }
  
  /**
   * Unlike isList, this uses the computed display value and not listItemNames, so an element is an
   * item by its styling whatever its name.
   */
  public boolean isListItem(Node n)
  {
    // 76 is the computed numerical value of "display" for list items
    return xmlEditorKit.getComputedNumericalPropertyValue(n, "display") == 76;
  }
  
  public boolean isListItem(Range r)
  {
    return isListItem(DomRanges.getRangeNode(r));
  }
  
  /**
   * The navigation methods rely on isListItem instead; this checks only the configured item names,
   * ignoring case.
   */
  public boolean hasListItemName(Node n)
  {
    boolean result = false;
    String name = DomUtils.getLocalNameOrNodeName(n);
    if (name != null) {
      for (int i = 0; i < listItemNames.length; i++) {
        if (name.equalsIgnoreCase(listItemNames[i])) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the first or the last list item of a list.
   * @param listNode The list node.
   * @param first If set, the first list item is returned, otherwise the last one.
   * @return First or last list item node.
   */
  public Node getListItem(Node listNode, boolean first)
  {
    if (first) {
      return getFirstListItem(listNode);
    }
    return getLastListItem(listNode);
  }
  
  /**
   * Returns the nearest <code>ListItem</code> at a child index of a <code>ListNode</code> or 
   * <code>null</code> if the given node is not a list.
   * @param listNode The list node.
   * @param n Child index to start the search at.
   * @param forward If set, searches forward from <code>n</code>, otherwise backward from <code>n - 1</code>.
   * @return List item node found.
   */
  public Node getListItem(Node listNode, int n, boolean forward)
  {
    // With n = 2, a forward search tests children 2, 3 and onward and a backward search tests
    // children 1, 0; the first child that is a list item wins. Returns null when listNode is not a
    // list.
    Node li = null;
    if (isList(listNode)) {
      if (forward) {
        li = DomUtils.childAt(listNode, n);
        while (li != null) {
          if (isListItem(li)) {
            return li;
          } else {
            li = li.getNextSibling();
          }
        }
      } else {
        li = DomUtils.childAt(listNode, n - 1);
        while (li != null) {
          if (isListItem(li)) {
            return li;
          } else {
            li = li.getPreviousSibling();
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the first <code>ListItem</code> of a <code>ListNode</code> or 
   * <code>null</code> if the given node is not a list.
   * @param l The list node.
   * @return First list item node.
   */
  public Node getFirstListItem(Node l)
  {
    if (isList(l)) {
      // Non-item children such as whitespace text are skipped until a list item is met.
      Node li = l.getFirstChild();
      while (li != null) {
        if (isListItem(li)) {
          return li;
        } else {
          li = li.getNextSibling();
        }
      }
    }
    return null;
  }
  
  public Node getLastListItem(Node l)
  {
    if (isList(l)) {
      // Mirror of getFirstListItem, walking backward from the last child.
      Node li = l.getLastChild();
      while (li != null) {
        if (isListItem(li)) {
          return li;
        } else {
          li = li.getPreviousSibling();
        }
      }
    }
    return null;
  }
  
  /**
   * Returns list item following a given list item.
   * @param n List Item.
   * @return List item following <code>n</code>.
   */
  public Node getNextListItem(Node n)
  {
    // Returns null when n itself is not a list item, even if an item follows it.
    if (isListItem(n)) {
      Node result = n.getNextSibling();
      while (result != null) {
        if (isListItem(result)) {
          return result;
        } else {
          result = result.getNextSibling();
        }
      }
    }
    return null;
  }
  
  /**
   * Returns list item preceding a given list item.
   * @param n List Item.
   * @return List item preceding <code>n</code>.
   */
  public Node getPreviousListItem(Node n)
  {
    if (isListItem(n)) {
      Node result = n.getPreviousSibling();
      while (result != null) {
        if (isListItem(result)) {
          return result;
        } else {
          result = result.getPreviousSibling();
        }
      }
    }
    return null;
  }

  public Node getListForListItem(Node li)
  {
    // Both tests must hold: the node must count as a list item by display, and its direct parent
    // must carry a list name; otherwise null.
    if (isListItem(li)) {
      Node l = li.getParentNode();
      if (isList(l)) {
        return l;
      }
    }
    return null;
  }
  
  public boolean isFirstListItemOfList(Node li)
  {
    // Compares by identity with the first item of the parent list; false when li has no list
    // parent.
    if (isListItem(li)) {
      Node l = getListForListItem(li);
      if (l != null) {
        Node fli = getFirstListItem(l);
        if (li == fli) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean isLastListItemOfList(Node li)
  {
    if (isListItem(li)) {
      Node l = getListForListItem(li);
      if (l != null) {
        Node lli = getLastListItem(l);
        if (li == lli) {
          return true;
        }
      }
    }
    return false;
  }
  
  public boolean isOnlyChildListItem(Node li)
  {
    // True when li sits in a list and no sibling list item precedes or follows it.
    Node l = getListForListItem(li);
    return l != null && getPreviousListItem(li) == null && getNextListItem(li) == null;
  }
  
  /**
   * Returns the first element inside a given list item.
   * @param listItem List item to check
   * @return First element inside list item
   */
  public DomFragment getFirstElement(Node listItem)
  {
    if (isListItem(listItem)) {
      // The block-level iterator supplies the item's first element; a node that is not a list item
      // gives null.
      return xmlEditorKit.getBlockLevelIterator().getElementOf(listItem);
    }
    return null;
  }
  
  public BlockRange getFirstBlock(Node listItem)
  {
    DomFragment firstElement = getFirstElement(listItem);
    if (firstElement instanceof BlockRange) {
      return (BlockRange) firstElement;
    } else {
      return null;
    }
  }
  
  public boolean isFirstBlock(Node listItem, BlockRange r)
  {
    // getFirstBlock gives null when the first element is not a BlockRange; r must include that
    // block for a true result.
    return r != null && r.includes((Range) getFirstBlock(listItem));
  }

  /**
   * Gets the first list among the block level elements, starting at the first element of the given paragraph.<br>
   * Returns <code>null</code> if no list is found.
   * 
   * @param paragraph Start element
   * @param rows If set, only the first element is checked.
   * @return first list found.
   */
  public Node getFirstListElement(Node paragraph, boolean rows)
  {
    Node result = null;
    // Starts at the first block-level element of paragraph. With rows, only that element is
    // tested; otherwise getNextElement is followed until a node with a list name appears or the
    // iterator returns null.
    DomFragment elem = xmlEditorKit.getBlockLevelIterator().getElementOf(paragraph);   
    if (rows) {
      if (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
        }
      }
    } else {
      while (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
          break;
        }
        elem = xmlEditorKit.getBlockLevelIterator().getNextElement(elem);
      }
    }      
    return result;
  }

  public DomFragment getLastElement(Node li)
  {
    if (isListItem(li)) {
      return xmlEditorKit.getBlockLevelIterator().getLastElementOf(li);
    }
    return null;
  }
  
  public BlockRange getLastBlock(Node listItem)
  {
    DomFragment lastElement = getLastElement(listItem);
    if (lastElement instanceof BlockRange) {
      return (BlockRange) lastElement;
    } else {
      return null;
    }
  }
  
  public boolean isLastBlock(Node listItem, BlockRange r)
  {
    return r != null && r.includes((Range) getLastBlock(listItem));
  }

  /**
   * Gets the last list among the block level elements, searching backward from the last element of the
   * given paragraph.<br>
   * Returns <code>null</code> if no list is found.
   * 
   * @param paragraph Start element
   * @param rows If set, only the last element is checked.
   * @return last list found.
   */
  public Node getLastListElement(Node paragraph, boolean rows)
  {
    Node result = null;
    // Same as getFirstListElement but starting at the last element and stepping backward with
    // getPreviousElement.
    DomFragment elem = xmlEditorKit.getBlockLevelIterator().getLastElementOf(paragraph);   
    if (rows) {
      if (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
        }
      }
    } else {
      while (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
          break;
        }
        elem = xmlEditorKit.getBlockLevelIterator().getPreviousElement(elem);
      }
    }      
    return result;
  }

  public Node getNextListElement(Range r, boolean rows)
  {
    Node result = null;
    // Starts at the block-level element after r, not at r itself.
    DomFragment elem = xmlEditorKit.getBlockLevelIterator().getNextElement(r);
    if (rows) {
      if (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
        }
      }
    } else {
      while (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
          break;
        }
        elem = xmlEditorKit.getBlockLevelIterator().getNextElement(elem);
      }
    }      
    return result;
  }
  
  public Node getPreviousListElement(Range r, boolean rows)
  {
    Node result = null;
    // Starts at the block-level element before r and walks backward.
    DomFragment elem = xmlEditorKit.getBlockLevelIterator().getPreviousElement(r);
    if (rows) {
      if (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
        }
      }
    } else {
      while (elem != null) {
        Node n = elem.getNode();
        if (isList(n)) {
          result = n;
          break;
        }
        elem = xmlEditorKit.getBlockLevelIterator().getPreviousElement(elem);
      }
    }      
    return result;
  }

  public Node getListItemForElement(Range r)
  {
    // Two checks in order: for a BlockRange its block node itself, then the parent of the node the
    // range covers. A paragraph range directly inside an li returns that li; a range whose node
    // sits deeper than a direct child of the item gives null.
    if (r != null) {
      if (r instanceof BlockRange) {
        Node bn = ((BlockRange) r).getBlockNode();
        if (isListItem(bn)) {
          return bn;
        }
      }
      Node n = DomRanges.getRangeNode(r);
      if (n != null) {
        Node p = n.getParentNode();
        if (isListItem(p)) {
          return p;
        }
      }
    }
    return null;
  }
  
  public Node getListForElement(Range r)
  {
    Node li = getListItemForElement(r);
    return getListForListItem(li);
  }
  
  public DomFragment getFirstElementOfList(Range r)
  {
    if (r != null) {
      // Treats the node the range covers as the list; if it is not a list, getFirstListItem yields
      // null and so does the result.
      Node n = DomRanges.getRangeNode(r);
      return getFirstElementOfList(n);
    }
    return null;
  }

  public DomFragment getFirstElementOfList(Node l)
  {
    Node li = getFirstListItem(l);
    return getFirstElement(li);
  }

  public DomFragment getLastElementOfList(Range r)
  {
    if (r != null) {
      Node n = DomRanges.getRangeNode(r);
      return getLastElementOfList(n);
    }
    return null;
  }

  public DomFragment getLastElementOfList(Node l)
  {
    Node li = getLastListItem(l);
    return getLastElement(li);
  }

  public Node getParentListItemForList(Node n)
  {
    // Climbs one level: a nested list returns the list item that directly contains it, or null if
    // its parent is not an item.
    if (isList(n)) {
      Node p = n.getParentNode();
      if (isListItem(p)) {
        return p;
      }
    }
    return null;
  }

  public Node getParentListItemForListItem(Node n)
  {
    Node l = getListForListItem(n);
    Node pli = getParentListItemForList(l);
    return pli;
  }

  public Node getParentListForList(Node n)
  {
    // For ul > li > ol, the ol yields the outer ul; null passes through each step, so a top-level
    // list gives null.
    Node pli = getParentListItemForList(n);
    Node pl = getListForListItem(pli);
    return pl;
  }
  
  public Node getParentListForListItem(Node n)
  {
    Node pli = getParentListItemForListItem(n);
    Node pl = getListForListItem(pli);
    return pl;
  }

  public int getListDistance(Node candidate, Node list)
  {
    // Climbs from candidate through parent lists, counting steps until list is reached. For list >
    // li > ul > li > candidate, the distance is 2: one step to ul, one to list. Equal nodes give
    // 0. The result is -1 when list is not in that chain or either node is not a list.
    if (isList(candidate) && isList(list)) {
      int result = 0;
      while (candidate != null) {
        if (candidate == list) {
          return result;
        } else {
          candidate = getParentListForList(candidate);
          result++;
        }
      }
    }
    return -1;
  }

  public int getListLevel(Node n)
  {
    // Counts every ancestor with a list name, whether or not list items sit between them. A
    // top-level list gives 0, and the ol in ul > li > ol gives 1; a node that is not a list gives
    // -1.
    if (isList(n)){
      int result = 0;
      Node parent = n.getParentNode();
      while (parent != null) {
        if (isList(parent)) {
          result++;
        }
        parent = parent.getParentNode();
      }
      return result;
    }
    return -1;
  }
  
  public Node getRootList(Node n)
  {
    // Follows getParentListForList until it returns null and keeps the last list reached; the
    // chain stops where a list's parent is not a list item.
    if (isList(n)) {
      Node parent = getParentListForList(n);
      while (parent != null) {
        n = parent;
        parent = getParentListForList(n);
      }
      return n;
    }
    return null;
  }
  
  /**
   * Returns the list item node a given position belongs to.
   * @return list item node
   */
  public Node getListItem(DomPosition position, int choice)
  {
    if (position != null) {
      // A BlockRange built from the position is asked for its list item node.
      BlockRange r = new BlockRange(position, xmlEditorKit);
      if (choice == START) {
        r.collapseToStart();
      }
      return r.getListItemNode();
    }
    return null;
  }
  
  /**
   * Returns the list item node containing the caret dot or null if it isn't located within a list.
   * @param choice Use START or END
   * @return list item containing the caret dot
   */
  public Node getListItemForCaret(int choice)
  {
    // Uses the dot of the component's caret; null when there is no kit or component.
    if (xmlEditorKit != null) {
      JXMLComponent xmlComp = xmlEditorKit.getComponent();
      if (xmlComp != null) {
        return getListItem(xmlComp.getCaret().getDot(), choice);
      }
    }
    return null;
  }
  
  /**
   * Returns <code>true</code> if the <code>dot</code> position of
   * the <code>Caret</code> is the first position within a list item.
   * 
   * @return If the <code>dot</code> position of
   * the <code>Caret</code> is at the start of an list item.
   */
  final boolean isCaretAtListItemStart()
  {
    Caret caret = xmlEditorKit.getCaret();
    DomPosition dot = null;
    boolean result = false;
    // True only when the caret has a dot, the dot's block range lies in a list item, and that
    // range includes the item's first element. ListItemBreakOnEnterAction relies on this test.
    if (caret != null && caret.hasDot()) {
      dot = caret.getDot();
      BlockRange r = caret.getDotBlock();
      if (dot != null && r != null) {
        Node n = r.getListItemNode();
        if (n != null) {
          if (r.includes((Range) getFirstElement(n))) {
            result = true;
          }
        }
      }
    }
    return result;
  }
    
  public Element createDefaultListItem(String content)
  {
    return createListItemElement(content, null);
  }

  public Element createDefaultListItem(String content, Node li)
  {
    return createListItemElement(content, li);
  }

  private Element createListItemElement(String content, Node li)
  {
    Element result = null;
    
    // Reads the config from the kit, not this toolkit's listConfig field. When li is given it is
    // passed to createElement along with the name. A missing text node discards the new element
    // and returns null, as do a null config and a failed creation.
    ListConfig conf = xmlEditorKit.getListConfig();
    if (conf != null) {
      if (li != null) {
        result = xmlEditorKit.createElement(li, conf.getListItemName());
      } else {
        result = xmlEditorKit.createElement(conf.getListItemName());
      }
      if (result != null) {
        Text text = xmlEditorKit.createTextNode(content);
        if (text != null) {
          result.appendChild(text);
        } else {
          result = null;
        }
      }
    }
    return result;
  }
  
  public Element createDefaultList(int itemCount, String itemText)
  {
    return createListElement(itemCount, itemText, null);
  }

  public Element createDefaultList(int itemCount, String itemText, Node list)
  {
    return createListElement(itemCount, itemText, list);
  }
  
  private Element createListElement(int itemCount, String itemText, Node list)
  {
    Element result = null;
    // Builds a list named by the kit's config and appends itemCount items, each from
    // createDefaultListItem with the same node passed as list. Items that come back null are
    // skipped, so the list may hold fewer. An itemCount of 0 or less gives an empty list element;
    // a null list name gives null.
    ListConfig conf = xmlEditorKit.getListConfig();
    if (conf != null) {
      String listName = conf.getListName();
      if (listName != null) {
        if (list != null) {
          result = xmlEditorKit.createElement(list, listName);
        } else {
          result = xmlEditorKit.createElement(listName);
        }
        if (result != null) {

          for (int l = 0; l < itemCount; l++) {
            Element listItem = createDefaultListItem(itemText, list);
            if (listItem != null) {
              result.appendChild(listItem);
            }
          }          
        }
      }
    }
    return result;
  }
  
  /**
   * Paragraphs for the caret: collectForSelection uses the selection list, collectForDot the dot
   * element, both through the block toolkit with false passed; change notices are ignored.
   */
  final class ListableElementList extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret c, List l)
    {
      xmlEditorKit.getBlockToolkit().collectParagraphs(c.getSelectionList(), l, false);
    }

    protected void collectForDot(Caret c, List l)
    {
      xmlEditorKit.getBlockToolkit().collectParagraphs(c.getDotElement(), l, false);
    }

    protected void listChanged(List l)
    {
    }
  }

  /**
   * Same shape as ListableElementList, but it gathers lists through listCollector.
   */
  final class ListElementList extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret c, List l)
    {
      collectLists(c.getSelectionList(), l);
    }

    protected void collectForDot(Caret c, List l)
    {
      collectLists(c.getDotElement(), l);
    }

    protected void listChanged(List l)
    {
    }
  }
  
  /**
   * Gathers list items through listItemCollector and, like the others, ignores change notices.
   */
  final class ListItemElementList extends AbstractCaretElementList
  {
    protected void collectForSelection(Caret c, List l)
    {
      collectListItems(c.getSelectionList(), l);
    }

    protected void collectForDot(Caret c, List l)
    {
      collectListItems(c.getDotElement(), l);
    }

    protected void listChanged(List l)
    {
    }
  }
  
  public static class InsertListItemBreakAction extends InsertionAction
  {

    public InsertListItemBreakAction(String name, boolean keepState,
                                     XMLEditorKit kit, String command)
    {
      super(name, keepState, kit, command);
    }

    protected void actionPerformedImpl(ActionEvent e)
    {
      // Asks the kit for a list item break at the caret's dot block and inserts it under the edit
      // name New List Item.
      insertNode(getEditorKit().createListItemBreak(getCaret().getDotBlock()), "New List Item");
    }
  }
  
  public static class ListFormattingAction extends FormattingAction
  {
    public ListFormattingAction(String name, 
                                boolean keepState, 
                                XMLEditorKit kit, 
                                String command,
                                Format mainFormat, 
                                Format iterationFormat,
                                boolean canBeEmpty)
    {
      // Binds a new ListInsertCommand and the listable elements of the kit's ListToolkit, so the
      // kit must already have its list toolkit when this action is built.
      super(name, 
            keepState, 
            kit, 
            command, 
            mainFormat, 
            iterationFormat, 
            canBeEmpty, 
            new ListInsertCommand(), 
            kit.getListToolkit().getListableElements());
    }
  }
  
  public static class ListFormatIterationAction extends FormatIterationAction
  {
    public ListFormatIterationAction(String name, 
                                boolean keepState, 
                                XMLEditorKit kit, 
                                String command,
                                Format defaultFormat, 
                                FormatIterator it)
    {
      // Same binding as ListFormattingAction, with a format iterator in place of main and
      // iteration formats.
      super(name, 
            keepState, 
            kit, 
            command, 
            defaultFormat, 
            it, 
            new ListInsertCommand(), 
            kit.getListToolkit().getListableElements());
    }
  }  
  
  /**
   * Invokes the list item break action if the caret dot is at the start of a list item.
   */
  public static final class ListItemBreakOnEnterAction extends ActionHandler
  {
    private XMLEditorKit xmlEditorKit;
    
    public ListItemBreakOnEnterAction(XMLEditorKit xmlEditorKit)
    {
      this.xmlEditorKit = xmlEditorKit;
    }
    
    public boolean handle()
    {
      // Returns true only after invoking insert-list-item-break, which happens when the dot sits
      // at the start of a list item; otherwise false.
      Caret caret = xmlEditorKit.getCaret();
      if (caret.hasDot() && xmlEditorKit.getListToolkit().isCaretAtListItemStart()) {
        xmlEditorKit.invokeAction("insert-list-item-break");
        return true;
      } else {
        return false;
      }
    }
    
  }
  
  public static class ListMembershipFilter implements EditFilter
  {
    private XMLEditorKit xmlEditorKit;
    private boolean negate = false;
    
    public ListMembershipFilter(XMLEditorKit xmlEditorKit, boolean negate)
    {
      this.xmlEditorKit = xmlEditorKit;
      this.negate = negate;
    }

    public boolean accept(Range r)
    {
      // Accepts list ranges when negate is false and non-list ranges when it is true; with negate
      // = true, a ul range is rejected.
      if (xmlEditorKit.getListToolkit().isList(r)) {
        return !negate;
      } else {
        return negate;
      }
    }
  }
}
