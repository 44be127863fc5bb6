/*
 * Collects tracked changes from a ChangeList over one range or an array of ranges. Each visited
 * change becomes the value the configuration asks for: the section itself, its start node, end
 * node or both, or its author, date or type. The change list walks the ranges and calls an inner
 * handler for each section. The handler drops sections the config filters out and adds each
 * distinct value once, in first-seen order. Per-call state such as the config, the result
 * collection and the duplicate set lives in fields, set at the start of each call and cleared by
 * reset in a finally block, so calls on one instance must not overlap.
 */
package com.dallator.edf.changes;

import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeDescriptor;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionHandler;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

/**
 * A class for collecting changes from a document.
 * It uses a configuration object to see witch change info is collected
 * and how the collected change info should be filtered.
 * 
 * 
 */
public class ChangeCollector extends Collector
{
    /**
     * Shared default, used when a call passes no config or one whose return type is undefined.
     */
    private static final ChangeCollectorConfig defaultConfig = ChangeCollectorConfig.createDefaultConfig();

    final ChangeList changeList;
    ChangeCollectorConfig collectorConfig;

    SectionHandler changeHandler;
    /**
     * Chosen once per call by resolveReturnType and read by the handler for every section.
     */
    int returnType;
    ChangeConfig changeConfig;
    /**
     * The result being built: the caller's destination, or a new ArrayList created for the first
     * added value. It stays null when nothing was added and no destination was given.
     */
    Collection tempCollection;
    /**
     * Remembers the values added during the current call, so each is added once. It is cleared but
     * kept between calls.
     */
    HashSet tempSet;
    /**
     * True only inside find, where it makes the handler return true after its first unfiltered
     * section.
     */
    boolean stopAfterFirstElement;

    public ChangeCollector(ChangeList changeList)
    {
        if (changeList == null)
        {
            // Checked once here, so the field is never null afterwards.
            throw new IllegalArgumentException("changeList may not be null");
        }

        this.changeList = changeList;
    }

    public final ChangeList getChangeList()
    {
        return changeList;
    }

    /**
     * @see com.dallator.util.dom.Collector#collect(org.w3c.dom.ranges.Range, boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public Collection collect(Range range, boolean endOverlaps, Collection destination, boolean trim, Object config)
    {
        // With trim, the caller's collection is emptied first; without it, new values are appended
        // after the existing contents.
        if (trim && (destination != null)) destination.clear();

        try
        {
            tempCollection = destination;

            if (changeList != null)
            {
                // The cast means config must be a ChangeCollectorConfig or null; null selects the
                // defaults.
                collectorConfig = (ChangeCollectorConfig)config;
                initialize();
                changeList.iterate(range, changeHandler, endOverlaps, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation());
            }

            // Returns null if destination was null and no value was added.
            return tempCollection;
        }
        finally
        {
            // Clears the per-call fields even on an exception, so the next call starts with
            // tempCollection null, which find relies on.
            reset();
        }
    }

    /**
     * @see com.dallator.util.dom.Collector#collect(org.w3c.dom.ranges.Range[], boolean, java.util.Collection, boolean, java.lang.Object)
     */
    public Collection collect(Range[] ranges, boolean endOverlaps, Collection destination, boolean trim, Object config)
    {
        if (trim && (destination != null)) destination.clear();

        try
        {
            tempCollection = destination;

            if (changeList != null)
            {
                collectorConfig = (ChangeCollectorConfig)config;
                initialize();
                changeList.iterate(ranges, changeHandler, endOverlaps, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation());
            }

            return tempCollection;
        }
        finally
        {
            reset();
        }
    }

    /**
     * @see com.dallator.util.dom.Collector#find(org.w3c.dom.ranges.Range, boolean, java.lang.Object)
     */
    public Object find(Range range, boolean endOverlaps, Object config)
    {
        try
        {
            if (changeList == null) return null;

            // find never assigns a destination, so tempCollection starts null from the previous
            // reset and is created by the first added value.
            stopAfterFirstElement = true;
            collectorConfig = (ChangeCollectorConfig)config;
            initialize();
            changeList.iterate(range, changeHandler, endOverlaps, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation());

            if (tempCollection == null) return null;

            // Returns the first element added, which is the value produced by the first unfiltered
            // section in iteration order.
            return ((ArrayList)tempCollection).get(0);
        }
        finally
        {
            // Reset here so that later collect calls gather every matching section again.
            stopAfterFirstElement = false;
            reset();
        }
    }

    /**
     * @see com.dallator.util.dom.Collector#find(org.w3c.dom.ranges.Range[], boolean, java.lang.Object)
     */
    public Object find(Range[] ranges, boolean endOverlaps, Object config)
    {
        try
        {
            if (changeList == null) return null;

            stopAfterFirstElement = true;
            collectorConfig = (ChangeCollectorConfig)config;
            initialize();
            changeList.iterate(ranges, changeHandler, endOverlaps, RangeDescriptor.OUTSIDE_MAX, resolveRangeRelation());

            if (tempCollection == null) return null;

            return ((ArrayList)tempCollection).get(0);
        }
        finally
        {
            stopAfterFirstElement = false;
            reset();
        }
    }

    /**
     * @see com.dallator.util.dom.Collector#getDocumentRoot()
     */
    public Node getDocumentRoot()
    {
        if (changeList != null)
        {
            Document document = changeList.getDocument();

            if (document != null)
            {
                // For HTML documents the body element is the root; for other documents it is the
                // document element. Null is returned if the list has no document.
                if (document instanceof HTMLDocument)
                {
                    return XHTMLToolkit.getBody(document);
                }
                else
                {
                    return document.getDocumentElement();
                }
            }
        }

        return null;
    }

    private void initialize()
    {
        // One handler is created lazily and reused across calls. It reads this collector's fields
        // and keeps no state of its own.
        if (changeHandler == null)
        {
            changeHandler = new ChangeHandlerImpl();
        }

        // Resolved on every call, because the config can differ between calls.
        returnType = resolveReturnType();

        // Fetched per call; the handler uses it to read author, date and type.
        changeConfig = (ChangeConfig)changeList.getSectionConfig();
    }

    private void reset()
    {
        collectorConfig = null;
        tempCollection = null;
        changeConfig = null;

        if (tempSet != null)
        {
            tempSet.clear();
        }
    }

    private RangeRelation resolveRangeRelation()
    {
        if (collectorConfig != null)
        {
            return collectorConfig.getRangeRelation();
        }
        else
        {
            return defaultConfig.getRangeRelation();
        }
    }

    private int resolveReturnType()
    {
        if (collectorConfig != null)
        {
            int returnType = collectorConfig.getReturnType();

            // 0 means no return type configured; fall back to the default
            if (returnType != ChangeCollectorConfig.RETURN_TYPE_UNDEFINED)
            {
                return returnType;
            }
        }

        // Also reached when no config was passed at all.
        return defaultConfig.getReturnType();
    }

    /**
     * Turns each section visited during an iterate call into result values.
     */
    final class ChangeHandlerImpl implements SectionHandler
    {
        public boolean handleSection(Section section)
        {
            // A section the config filters out adds nothing and returns false.
            if ((collectorConfig != null) && collectorConfig.filterChange(section))
            {
                return false;
            }

            switch (returnType)
            {
                case ChangeCollectorConfig.RETURN_TYPE_SECTION :
                {
                    addUnique(section);
                    break;
                }

                case ChangeCollectorConfig.RETURN_TYPE_SECTION_START_NODE :
                {
                    addUnique(section.getStartNode());
                    break;
                }

                case ChangeCollectorConfig.RETURN_TYPE_SECTION_END_NODE :
                {
                    addUnique(section.getEndNode());
                    break;
                }

                // Adds both boundary nodes, and a node already added for another change is not
                // added twice.
                case ChangeCollectorConfig.RETURN_TYPE_SECTION_NODES :
                {
                    addUnique(section.getStartNode());
                    addUnique(section.getEndNode());
                    break;
                }

                case ChangeCollectorConfig.RETURN_TYPE_AUTHOR :
                {
                    // Duplicate values collapse. For example, three changes by two authors give
                    // two author entries, in first-seen order.
                    addUnique(changeConfig.getAuthor(section));
                    break;
                }

                case ChangeCollectorConfig.RETURN_TYPE_DATE :
                {
                    addUnique(changeConfig.getDate(section));
                    break;
                }

                case ChangeCollectorConfig.RETURN_TYPE_TYPE :
                {
                    addUnique(changeConfig.getType(section));
                    break;
                }

                // An unknown return type adds nothing, but the handler still returns
                // stopAfterFirstElement.
                default :
                    break;
            }

            return stopAfterFirstElement;
        }

        private void addUnique(Object element)
        {
            if (tempSet == null)
            {
                tempSet = new HashSet();
            }

            // HashSet.add returns false for a value already present, so equality follows the
            // value's equals and hashCode, and a null value can be added once.
            if (tempSet.add(element))
            {
                if (tempCollection == null)
                {
                    tempCollection = new ArrayList();
                }

                tempCollection.add(element);
            }
        }

    } // ChangeHandlerImpl
}
