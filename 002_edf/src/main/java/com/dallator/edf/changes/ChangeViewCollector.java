package com.dallator.edf.changes;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.selection.StyleRange;
import com.dallator.xml.core.view.css.selection.StyleRangeIterator;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collector providing changes within a displayed view.
 */
class ChangeViewCollector {

  /**
   * Collector collecting changes into a Collection.
   */
  static final class FullCollector extends ChangeViewCollector {

    /**
     * Collection to receive changes.
     */
    Collection collected;

    /**
     * Construct for the provided data.
     *
     * @param changeListStyleRange change list and associated style range to be
     *        collected.
     */
    public FullCollector(final ChangeListStyleRange changeListStyleRange) {
      super(changeListStyleRange);
    }

    /**
     * Collect changes of the provided view into the provided Collection.
     *
     * @param view to be collected.
     * @param collector collection to receive collected changes.
     * @return Collection containing all collected changes
     */
    Collection collectInto(final BoxView view, final Collection collector) {
      // A null collector is allowed; handleChange then creates an ArrayList on the first change,
      // so null is returned only when no change was found.
      collected = collector;
      collectChanges(view);
      return collected; // may still be null
    }

    /**
     * Receive the provided change.
     */
    protected void handleChange(final Section change) {
      // Lazy creation keeps a view without changes from allocating a list.
      if (collected == null)
        collected = new ArrayList();
      collected.add(change);
    }
  }

  /**
   * Collector skipping all but the highest priority change.
   */
  static final class PriorityCollector extends ChangeViewCollector {

    /**
     * Best section so far.
     */
    Section bestSection;

    /**
     * Best priority so far.
     */
    int bestPriority;

    /**
     * ChangeConfig of collected changes.
     */
    ChangeConfig changeConfig;

    /**
     * Construct for the provided data.
     *
     * @param changeListStyleRange change list and associated style range to be
     *        collected.
     */
    public PriorityCollector(final ChangeListStyleRange changeListStyleRange) {
      super(changeListStyleRange);
    }

    /**
     * Find the highest priority change of the provided view.
     *
     * @param view to be collected.
     * @return highest priority change or null.
     */
    Section findHighestPriority(final BoxView view) {
      final ChangeList changeList = listStyleRange.getChangeList();
      if (changeList == null)
        return null; // quick exit
         
      // State is reset on each call so one instance can be reused across views.
      bestSection = null;
      // Starting at zero means only sections with a priority above zero can become bestSection.
      bestPriority = 0;
      changeConfig = changeList.getChangeConfig();
      collectChanges(view);
      return bestSection; // may still be null
    }

    /**
     * Receive the provided change and compare it to bestSection.
     */
    protected void handleChange(final Section section) {
      final int priority = listStyleRange.getPriority(section, changeConfig);
      // Strict comparison keeps the first section seen when priorities tie.
      if (priority > bestPriority) {
        bestPriority = priority;
        bestSection = section;
      }
    }
  }

  /**
   * Collector selecting a change of a special type.
   */
  static final class ChangeTypeCollector extends ChangeViewCollector {

    /**
     * Last section found having the wanted type.
     */
    Section matchedSection;

    /**
     * ChangeConfig of collected changes.
     */
    ChangeConfig changeConfig;

    /**
     * Type to be searched for.
     */
    String wantedType;

    /**
     * Construct for the provided data.
     *
     * @param changeListStyleRange change list and associated style range to be
     *        collected.
     */
    public ChangeTypeCollector(final ChangeListStyleRange changeListStyleRange) {
      super(changeListStyleRange);
    }

    /**
     * Find the last change object having the provided type.
     *
     * @param view to be collected.
     * @param type to be selected.
     * @return section having the provided type or null.
     */
    Section findByType(final BoxView view, final String type) {
      final ChangeList changeList = listStyleRange.getChangeList();
      if (changeList == null)
        return null; // quick exit
         
      // Reset per call so an earlier match never leaks into a later search.
      matchedSection = null;
      changeConfig = changeList.getChangeConfig();
      wantedType = type;
      collectChanges(view);
      return matchedSection; // may still be null
    }

    /**
     * Receive the provided change when its type matches wantedType.
     */
    protected void handleChange(final Section change) {
      final String foundType = changeConfig.getType(change);
      // Each match overwrites the previous one, so the last matching change in iteration order
      // wins.
      if (foundType != null && foundType.equals(wantedType))
        matchedSection = change;
    }
  }

  /**
   * Associated ChangeListStyleRange.
   */
  final ChangeListStyleRange listStyleRange;

  /**
   * StyleRangeIterator used for finding changes.
   */
  final StyleRangeIterator rangeIterator;

  /**
   * Create a new instance for the provided data.
   *
   * @param listStyleRange ChangeListStyleRange holding changes and style to be
   *        collected.
   */
  public ChangeViewCollector(final ChangeListStyleRange listStyleRange) {
    super();
    this.listStyleRange = listStyleRange;
    // The iterator is built once from the style range and re-initialised per view in
    // collectChanges.
    rangeIterator = new StyleRangeIterator(listStyleRange.getStyleRange());
  }

  /**
   * Collects changes of the provided view.
   *
   * @param view to be collected.
   */
  final void collectChanges(final BoxView view) {
    final ChangeList changeList = listStyleRange.getChangeList();
    final StyleRange styleRange = listStyleRange.getStyleRange();
    // Only views whose range relation to the style range is 1 are walked; init must also succeed
    // before iteration starts.
    if (changeList != null &&
        styleRange != null &&
        styleRange.getRangeRelation(view) == 1 &&
        rangeIterator.init(view)) {
      while (rangeIterator.hasNext()) {
        final Range range = rangeIterator.getCurRange();
        final Section section = getSectionForRange(changeList, range);
        if (section != null)
          handleChange(section);
        // next() runs even when no section was found, so a range without a change cannot stall the
        // loop.
        rangeIterator.next();
      }
    }
  }

  /**
   * Receive the provided change.
   *
   * @param change to be handled.
   */
  protected void handleChange(final Section change) {
  }

  /**
   * Get the section found in the given range.
   * @param changeList list to search in.
   * @param range to search.
   * @return section related to the given range or null.
   */
  private Section getSectionForRange(final ChangeList changeList, final Range range) {
    if (range != null) {
      Node node = range.getEndContainer();
      // The change is looked up from the node just before the range end, not from the start.
      node = BoundaryPoint.getFirstNodeBefore(node, range.getEndOffset());
      return changeList.getSection(node);
    } else
      return null;
  }
}
