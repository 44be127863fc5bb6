/*
 * Gathers what the editor needs to treat root blocks as a unit: the formats offered for them, the
 * rules run after a format is applied, the edit filters that decide which elements count, and the
 * list of root blocks under the caret. A shared ElementCollector is set up once in the constructor
 * with the ROOT_BLOCK criteria and the composite filter. It feeds both the plain collect methods
 * and the caret-driven RootBlockElementList, while the methods that take an extra filter or search
 * for a format work on a clone of it. Formats and rules are stored lazily, so their getters report
 * zero or null until something is added. The two nested actions bind a RootBlockListFormatEdit to
 * the kit's current root block list.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.ElementCriteria;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.CompositeEditFilter;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.ElementFormatProvider;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCollection;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatMatcher;
import com.dallator.edf.format.FormatSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class RootBlockToolkit extends BaseToolkit {

  /**
   * Property name under which fireCurrentRootBlocksChanged announces changes to the caret's root
   * block list.
   */
  public static final String CURRENT_ROOT_BLOCKS = "currentRootBlocks";

  private XMLEditorKit editorKit;
  /**
   * Serves as the format filter of rootBlockFormats and is handed out by
   * getRootBlockFormatProvider.
   */
  private ElementFormatProvider rootBlockFormatProvider = new ElementFormatProvider();
  /**
   * Shared collector used by the collect methods without an extra filter and by
   * RootBlockElementList; it holds rootBlockFilters itself, so filters added or removed later
   * change what it collects.
   */
  private ElementCollector rootBlockCollector = new ElementCollector();

  private RootBlockElementList rootBlockElements = new RootBlockElementList();
  /**
   * Created by the first addRootBlockFormat and null until then.
   */
  private FormatCollection rootBlockFormats;

  /**
   * RootBlockFormattingRule entries in insertion order, created by the first
   * addRootBlockFormattingRule.
   */
  private ArrayList rootBlockFormattingRules;

  private CompositeEditFilter rootBlockFilters = new CompositeEditFilter();

  public RootBlockToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    // With a null kit nothing is wired, so the collector and the element list stay unconfigured.
    if (editorKit != null) {
      this.editorKit = editorKit;
      this.rootBlockCollector.setEditorKit(editorKit);
      this.rootBlockCollector.setElementCriteria(ElementCriteria.ROOT_BLOCK);
      this.rootBlockCollector.addFilter(rootBlockFilters);
      this.rootBlockElements.setEditorKit(editorKit);
    }
  }
  
  /* Root Block Formats */

  public FormatFilter getRootBlockFormatProvider() {
    return rootBlockFormatProvider;
  }

  public final void addRootBlockFormat(Format format) {
    if (format != null) {
      if (rootBlockFormats == null) {
        // The collection is bound to the caret-driven element list and the format provider when it
        // is created, so every later format shares that setup.
        rootBlockFormats = new FormatCollection();
        rootBlockFormats.setElementList(rootBlockElements);
        rootBlockFormats.setFormatFilter(rootBlockFormatProvider);
      }
      rootBlockFormats.addFormat(format);
    }
  }

  public final void removeRootBlockFormat(Format format) {
    // Removing before any format has been added does nothing.
    if (rootBlockFormats != null) {
      rootBlockFormats.removeFormat(format);
    }
  }

  public final int getRootBlockFormatCount() {
    if (rootBlockFormats != null) {
      return rootBlockFormats.getFormatCount();
    }
    // Zero before any format has been added, so a loop from 0 to the count does nothing.
    return 0;
  }

  public final Format getRootBlockFormat(int index) {
    if (rootBlockFormats != null) {
      return rootBlockFormats.getFormat(index);
    }
    return null;
  }

  /* Formatting */

  public Format getFormatForRootBlock(Range range, FormatSelector selector) {
    return editorKit.getFormatForElement(range, selector.getFormatDescriptor());
  }

  public Format getFormatForRootBlockList(List list, FormatSelector format) {
    // Needs at least one earlier addRootBlockFormat, since rootBlockFormats is only created there.
    return rootBlockFormats.getFormatFor(list, format);
  }

  public Format getFormatForRootBlockList(ElementList elements, FormatSelector format) {
    return rootBlockFormats.getFormatFor(elements, format);
  }

  /* Root block Formatting Rules */

  public final void addRootBlockFormattingRule(RootBlockFormattingRule rule) {
    if (rule != null) {
      if (rootBlockFormattingRules == null) {
        rootBlockFormattingRules = new ArrayList();
      }
      // Duplicates are not checked, so a rule added twice appears twice in the count and the
      // indexed list.
      rootBlockFormattingRules.add(rule);
    }
  }

  public final void removeRootBlockFormattingRule(RootBlockFormattingRule rule) {
    if (rule != null && rootBlockFormattingRules != null) {
      // ArrayList.remove takes out only the first entry equal to the rule.
      rootBlockFormattingRules.remove(rule);
    }
  }

  public final int getRootBlockFormattingRuleCount() {
    if (rootBlockFormattingRules != null) {
      return rootBlockFormattingRules.size();
    }
    return 0;
  }

  public final RootBlockFormattingRule getRootBlockFormattingRule(int index) {
    if (rootBlockFormattingRules != null) {
      // The index must be below getRootBlockFormattingRuleCount, or ArrayList throws
      // IndexOutOfBoundsException.
      return (RootBlockFormattingRule) rootBlockFormattingRules.get(index);
    }
    return null;
  }

  /* Filters */

  public boolean addRootBlockFilter(EditFilter filter) {
    // The filter goes into the composite that the shared collector already holds, so it takes
    // effect on the next collect without further setup.
    return rootBlockFilters.addFilter(filter);
  }

  public boolean removeRootBlockFilter(EditFilter filter) {
    return rootBlockFilters.removeFilter(filter);
  }

  public void removeAllRootBlockFilters() {
    rootBlockFilters.removeAllFilters();
  }

  public int getRootBlockFilterCount() {
    return rootBlockFilters.getFilterCount();
  }

  public EditFilter getRootBlockFilter(int index) {
    return rootBlockFilters.getFilter(index);
  }
  
  public boolean filterRootBlock(Range element) {
    // Tests one element against the same composite filter the collectors use.
    return rootBlockFilters.filter(element);
  }

  /* Location */
  public ElementList getRootBlocks() {
    // The same caret-driven list that the nested formatting actions work on.
    return rootBlockElements;
  }

  public List getCurrentRootBlocks() {
    return rootBlockElements.getElements();
  }

  /* Standard Collector */
  
  public final ElementCollector createRootBlockCollector() {
    // copy of the shared collector that gets its own copy of the root block filters
    ElementCollector rootBlockCollector = (ElementCollector) this.rootBlockCollector.clone();
    // Dropping the inherited filters before adding the copy keeps the shared composite off the
    // clone, so a filter a caller adds next lands only on this collector.
    rootBlockCollector.clearFilters();
    rootBlockCollector.addFilter(rootBlockFilters.copy());
    return rootBlockCollector;
  }

  public final void collectRootBlocks(Range range, Collection result, boolean recurse) {
    rootBlockCollector.collect(range, result, recurse);
  }

  public final void collectRootBlocks(Range range, Collection result, boolean recurse, EditFilter filter) {
    // The extra filter is combined with the toolkit's filters on a throwaway collector, leaving
    // the shared collector as the constructor set it up.
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collect(range, result, recurse);
  }

  public final void collectRootBlocks(Range[] ranges, Collection result, boolean recurse) {
    rootBlockCollector.collect(ranges, result, recurse);
  }

  public final void collectRootBlocks(Range[] ranges, Collection result, boolean recurse, EditFilter filter) {
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collect(ranges, result, recurse);
  }

  public final void collectAllRootBlocks(Collection result, boolean recurse) {
    rootBlockCollector.collectAll(result, recurse);
  }

  public final void collectAllRootBlocks(Collection result, boolean recurse, EditFilter filter) {
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collectAll(result, recurse);
  }

  /* Formatting support */

  public Format findFirstRootFormat(final Range range, final FormatMatcher matcher, boolean backward) {
    // Returns null when either the range or the matcher is null.
    if (range != null && matcher != null) {
      ElementCollector collector = createRootBlockCollector();
      collector.setMatchMode(ElementCollector.MATCH_FORMAT);
      // The search starts at the range boundary on the side chosen by backward and runs forward
      // when backward is false.
      collector.setForward(!backward);
      collector.setFormatMatcher(matcher);
      return (Format) collector.findFirst(editorKit.getBoundaryPoint(range, backward, true), true);
    }
    return null;
  }

  public Format findFirstRootFormat(final Range range, final FormatSelector formatSelector, boolean backward) {
    // formatSelector must not be null; only its matcher is passed on.
    return findFirstRootFormat(range, formatSelector.getMatcher(), backward);
  }

  
  /**
   * Called from RootBlockElementList.listChanged with the list as it was before the change.
   */
  final void fireCurrentRootBlocksChanged(List oldlist) {
    firePropertyChange(CURRENT_ROOT_BLOCKS, oldlist, getCurrentRootBlocks());
  }
  
  /**
   * Root block list that follows the caret: AbstractCaretElementList calls the two collect hooks,
   * and both go through the shared collector without recursion, so the toolkit's filters apply.
   */
  final class RootBlockElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      // With a selection, the root blocks of every selection range are gathered.
      collectRootBlocks(caret.getSelectionList(), list, false);
    }

    protected void collectForDot(Caret caret, List list) {
      // Without a selection, only the root block at the dot element is gathered.
      collectRootBlocks(caret.getDotElement(), list, false);
    }

    protected void listChanged(List oldlist) {
      fireCurrentRootBlocksChanged(oldlist);
    }
  }


  /* Actions */

  public static class RootBlockFormattingAction extends FormattingAction {

    public RootBlockFormattingAction(String name, boolean toggle, XMLEditorKit kit, String defaultText, Format toggleFormat, Format defaulFormat, boolean state) {
      // Each action gets its own RootBlockListFormatEdit and the kit's caret-driven root block
      // list, so it formats the blocks under the caret.
      super(name, toggle, kit, defaultText, toggleFormat, defaulFormat, state, new RootBlockListFormatEdit(), kit.getRootBlockToolkit().getRootBlocks());
    }

  }

  public static class RootBlockFormatIterationAction extends FormatIterationAction {

    public RootBlockFormatIterationAction(String id, boolean toggleCurrent, XMLEditorKit kit, String name, Format initialFormat, FormatIterator format) {
      // Like RootBlockFormattingAction, but the format to apply comes from iterating on each
      // block's current format.
      super(id, toggleCurrent, kit, name, initialFormat, format, new RootBlockListFormatEdit(), kit.getRootBlockToolkit().getRootBlocks());
    }
  }

}
