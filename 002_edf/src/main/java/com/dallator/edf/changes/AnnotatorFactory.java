/*
 * Keeps foreground, background and border colors for insertions, deletions and generic changes,
 * per user-group index, and hands out text annotators built from those colors. Callers size the
 * factory with resizeGroups first. After that, every setter or getter given an index outside 0 to
 * groupCount - 1 silently does nothing or returns null. Each AuthorGroupData caches one annotator
 * per change type and drops it when a foreground or background color it was built from changes, so
 * getAnnotator rebuilds it on the next request. An annotator combines ColorAnnotator parts for the
 * set colors with a DefaultAnnotator that underlines insertions or strikes through deletions.
 */
package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.annotate.AbstractAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MultiAnnotator;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

final class AnnotatorFactory
{
    /**
     * Number of usable group indices. It is zero exactly when groups is null, and getGroup checks
     * bounds against this count rather than against groups.length.
     */
    private int groupCount;
    /**
     * One settings object per index, or null while groupCount is zero.
     */
    private AuthorGroupData[] groups;

    /**
     * A new factory has no groups, so every call taking a group index is ignored or returns null
     * until resizeGroups is called with a positive size.
     */
    public AnnotatorFactory()
    { }


    /**
     * Resizes the factory so it can handle exactly the given number of user
     * group indices.
     */
    final void resizeGroups(int newSize)
    {
        // Negative sizes and the current size are ignored, so repeating the same size keeps all
        // settings and cached annotators.
        if ((newSize != groupCount) && (newSize >= 0))
        {
            groupCount=newSize;
            // createGroups reads the old groups array before this assignment replaces it, which is
            // how existing settings survive a resize.
            groups=createGroups(newSize);
        }
    }

    private AuthorGroupData[] createGroups(int size)
    {
        if (size > 0)
        {
            // Every slot first gets a fresh settings object, then the copy below overwrites the
            // leading slots with the existing objects. For example, growing from 3 to 5 keeps the
            // objects at 0 to 2 and adds empty ones at 3 and 4, while shrinking from 5 to 2 keeps
            // only 0 and 1.
            AuthorGroupData[] newGroups=new AuthorGroupData[size];

            for (int i=0; (i < newGroups.length); i++)
            {
                newGroups[i]=new AuthorGroupData();
            }

            if (groups != null)
            {
                // Copies references, so the kept groups are the same objects, with their colors
                // and cached annotators intact.
                System.arraycopy(groups, 0, newGroups, 0, Math.min(size, groups.length));
            }

            return newGroups;
        }

        // Size zero yields null. resizeGroups sets groupCount to zero at the same time, which
        // keeps getGroup from indexing a null array.
        return null;
    }

    /**
     * specifies the foreground color belonging to the given change type.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public void setColor(String type, int userGroupIndex, Color color)
    {
        // An index outside the configured groups gives null here, so the color is dropped without
        // an error.
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            data.setColor(type, color);
        }
    }

    /**
     * returns the foreground color belonging to a specific change type.
     * Returns <code>null</code> means: 'don't change the
     * default view's color'.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public Color getColor(String type, int userGroupIndex)
    {
        // Null comes back both for an unknown index and for an unset color, and callers cannot
        // tell these apart.
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            return data.getColor(type);
        }

        return null;
    }

    /**
     * specifies the background color belonging to a specific change type. Default:
     * <code>null</code> which means 'don't change the default view's color'.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public void setBackgroundColor(String type, int userGroupIndex, Color color)
    {
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            data.setBackgroundColor(type, color);
        }
    }

    /**
     * returns the background color belonging to a specific change type. Default:
     * <code>null</code> which means 'don't change the default view's color'.
     * Returns <code>null</code> means: 'don't change the default view's color'.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public Color getBackgroundColor(String type, int userGroupIndex)
    {
        // As with the foreground getter, null is returned both for an out-of-range index and for a
        // background that was never set.
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            return data.getBackgroundColor(type);
        }

        return null;
    }

    /**
     * Specifies the border color belonging to a specific change type. Default:
     * <code>null</code> which means 'don't change the default view's color'.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public void setBorderColor(String type, int userGroupIndex, Color color)
    {
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            data.setBorderColor(type, color);
        }
    }

    /**
     * Returns the border color belonging to a specific change type. Returns
     * <code>null</code> means: 'don't change the default view's color'.
     * 
     * @param type
     *            the change type
     *            <code>"ro-edf-insertion"</code> or
     *            <code>"ro-edf-deletion"</code> or
     *            <code>null</code>.
     */
    public Color getBorderColor(String type, int userGroupIndex)
    {
        AuthorGroupData data=getGroup(userGroupIndex);

        if (data != null)
        {
            return data.getBorderColor(type);
        }

        return null;
    }

    public void setColorForAllTypes(int userGroupIndex, Color color)
    {
        // Sets the three type keys this factory distinguishes. Any other non-null type reaches the
        // same generic change fields as "ro-edf-change", because AuthorGroupData treats every type
        // other than insertion and deletion that way.
        setColor("ro-edf-insertion", userGroupIndex, color);
        setColor("ro-edf-deletion", userGroupIndex, color);
        setColor("ro-edf-change", userGroupIndex, color);
    }

    public void setBackgroundColorForAllTypes(int userGroupIndex, Color color)
    {
        setBackgroundColor("ro-edf-insertion", userGroupIndex, color);
        setBackgroundColor("ro-edf-deletion", userGroupIndex, color);
        setBackgroundColor("ro-edf-change", userGroupIndex, color);
    }

    public void setBorderColorForAllTypes(int userGroupIndex, Color color)
    {
        setBorderColor("ro-edf-insertion", userGroupIndex, color);
        setBorderColor("ro-edf-deletion", userGroupIndex, color);
        setBorderColor("ro-edf-change", userGroupIndex, color);
    }

    public void setColorForAllUserGroups(String type, Color color)
    {
        // Walks only the current groupCount, so groups added by a later resizeGroups keep their
        // empty defaults.
        for (int i=0; (i < groupCount); i++)
        {
            setColor(type, i, color);
        }
    }

    public void setBackgroundColorForAllUserGroups(String type, Color color)
    {
        for (int i=0; (i < groupCount); i++)
        {
            setBackgroundColor(type, i, color);
        }
    }

    public void setBorderColorForAllUserGroups(String type, Color color)
    {
        for (int i=0; (i < groupCount); i++)
        {
            setBorderColor(type, i, color);
        }
    }

    /**
     * The group counts are compared, since a size of zero leaves the group array null.
     */
    public void setAll(AnnotatorFactory source)
    {
        // Copies each group field by field through AuthorGroupData.setAll instead of sharing
        // objects, so later edits to the source do not reach this factory. Groups past the smaller
        // count are left unchanged.
        if (source != null)
        {
            AuthorGroupData[] otherGroups=source.groups;
            int maxGroup=Math.min(groupCount, source.groupCount);

            for (int i=0; (i < maxGroup); i++)
            {
                groups[i].setAll(otherGroups[i]);
            }
        }
    }

    public Annotator getAnnotator(String type, int userGroupIndex)
    {
        // A null type gives no annotator. The color getters differ here: for them, null selects
        // the generic change colors.
        if (type != null)
        {
            AuthorGroupData data=getGroup(userGroupIndex);

            if (data != null)
            {
                if (type.equals("ro-edf-deletion"))
                {
                    return data.getDeletionAnnotator();
                }
                else if (type.equals("ro-edf-insertion"))
                {
                    return data.getInsertionAnnotator();
                }
                else
                {
                    // Every non-null type other than deletion and insertion gets the generic
                    // change annotator, including "ro-edf-change" and any unknown string.
                    return data.getChangeAnnotator();
                }
            }
        }

        return null;
    }

    private AuthorGroupData getGroup(int index)
    {
        if ((index >= 0) && (index < groupCount))
        {
            return groups[index];
        }

        return null;
    }

    static Annotator[] createAnnotators(Color foreground, Color background, TextAttribute defaultAttribute, Object defaultValue)
    {
        // Builds the parts in a fixed order: foreground, background, then the type marker. A null
        // color or attribute adds nothing. For example, a red foreground, no background and
        // UNDERLINE give two parts, a ColorAnnotator for FOREGROUND and a DefaultAnnotator for
        // UNDERLINE. A ChangeAnnotator with both colors null gets an empty array.
        ArrayList list=new ArrayList();

        if (foreground != null)
        {
            list.add(new ColorAnnotator(TextAttribute.FOREGROUND, foreground));
        }

        if (background != null)
        {
            list.add(new ColorAnnotator(TextAttribute.BACKGROUND, background));
        }

        if (defaultAttribute != null)
        {
            // The marker value is passed as given; only a null attribute leaves the marker out.
            list.add(new DefaultAnnotator(defaultAttribute, defaultValue));
        }

        return (Annotator[])list.toArray(new Annotator[0]);
    }

    /**
     * Stores the colors and annotators of one specific user group.
     */
    static final class AuthorGroupData
    {
        /**
         * Colors per change type. A null color adds no part in createAnnotators, which leaves the
         * default view's color in place.
         */
        private Color insertionForeground;
        private Color insertionBackground;
        private Color insertionBorder;

        private Color deletionForeground;
        private Color deletionBackground;
        private Color deletionBorder;

        private Color changeForeground;
        private Color changeBackground;
        private Color changeBorder;

        /**
         * Lazily built annotators. Null means the next request rebuilds the annotator from the
         * current colors.
         */
        private InsertionAnnotator insertionAnnotator;
        private DeletionAnnotator deletionAnnotator;
        private ChangeAnnotator changeAnnotator;

        public AuthorGroupData()
        { }

        public void setColor(String type, Color color)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    // An equal color leaves the cached annotator in place, so setting the same
                    // color again causes no rebuild.
                    if (!SystemToolkit.objectEquals(color, insertionForeground))
                    {
                        insertionForeground=color;
                        insertionAnnotator=null;
                    }
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    if (!SystemToolkit.objectEquals(color, deletionForeground))
                    {
                        deletionForeground=color;
                        deletionAnnotator=null;
                    }
                }
            }

            if (!SystemToolkit.objectEquals(color, changeForeground))
            {
                changeForeground=color;
                changeAnnotator=null;
            }
        }

        public Color getColor(String type)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    return insertionForeground;
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    return deletionForeground;
                }
            }

            return changeForeground;
        }

        public void setBackgroundColor(String type, Color color)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    if (!SystemToolkit.objectEquals(color, insertionBackground))
                    {
                        insertionBackground=color;
                        insertionAnnotator=null;
                    }
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    if (!SystemToolkit.objectEquals(color, deletionBackground))
                    {
                        deletionBackground=color;
                        deletionAnnotator=null;
                    }
                }
            }

            if (!SystemToolkit.objectEquals(color, changeBackground))
            {
                changeBackground=color;
                changeAnnotator=null;
            }
        }

        public Color getBackgroundColor(String type)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    return insertionBackground;
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    return deletionBackground;
                }
            }

            return changeBackground;
        }

        public void setBorderColor(String type, Color color)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    // Border colors clear no cached annotator, because the annotators are built
                    // only from foreground and background.
                    if (!SystemToolkit.objectEquals(color, insertionBorder))
                    {
                        insertionBorder=color;
                    }
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    if (!SystemToolkit.objectEquals(color, deletionBorder))
                    {
                        deletionBorder=color;
                    }
                }
            }

            if (!SystemToolkit.objectEquals(color, changeBorder))
            {
                changeBorder=color;
            }
        }

        public Color getBorderColor(String type)
        {
            if (type != null)
            {
                if (type.equals("ro-edf-insertion"))
                {
                    return insertionBorder;
                }
                else if (type.equals("ro-edf-deletion"))
                {
                    return deletionBorder;
                }
            }

            return changeBorder;
        }

        public void setAll(AuthorGroupData AuthorGroupData)
        {
            if (AuthorGroupData != null)
            {
                // Passing null as the type reads and writes the generic change colors, because the
                // getters fall through to the change fields for any type that is neither insertion
                // nor deletion.
                setColor("ro-edf-insertion", AuthorGroupData.getColor("ro-edf-insertion"));
                setColor("ro-edf-deletion", AuthorGroupData.getColor("ro-edf-deletion"));
                setColor(null, AuthorGroupData.getColor(null));

                setBackgroundColor("ro-edf-insertion", AuthorGroupData.getBackgroundColor("ro-edf-insertion"));
                setBackgroundColor("ro-edf-deletion", AuthorGroupData.getBackgroundColor("ro-edf-deletion"));
                setBackgroundColor(null, AuthorGroupData.getBackgroundColor(null));

                setBorderColor("ro-edf-insertion", AuthorGroupData.getBorderColor("ro-edf-insertion"));
                setBorderColor("ro-edf-deletion", AuthorGroupData.getBorderColor("ro-edf-deletion"));
                setBorderColor(null, AuthorGroupData.getBorderColor(null));
            }
        }

        public Annotator getInsertionAnnotator()
        {
            if (insertionAnnotator == null)
            {
                // Built once and reused until a foreground or background change for insertions
                // sets the field back to null.
                insertionAnnotator=new InsertionAnnotator(insertionForeground, insertionBackground);
            }

            return insertionAnnotator;
        }

        public Annotator getDeletionAnnotator()
        {
            if (deletionAnnotator == null)
            {
                deletionAnnotator=new DeletionAnnotator(deletionForeground, deletionBackground);
            }

            return deletionAnnotator;
        }

        public Annotator getChangeAnnotator()
        {
            if (changeAnnotator == null)
            {
                // With both change colors null this annotator has no parts, since generic changes
                // get no underline or strikethrough.
                changeAnnotator=new ChangeAnnotator(changeForeground, changeBackground);
            }

            return changeAnnotator;
        }
    } // AuthorGroupData

    /**
     * An Annotator that applies a color to the given attribute.
     * 
     * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator
     */
    static final class ColorAnnotator extends AbstractAnnotator
    {
        private final AttributedCharacterIterator.Attribute attribute;
        /**
         * Never null when the object is built through createAnnotators, which skips null colors.
         */
        private final Color color;

        /**
         * Creates an ColorAnnotator.
         */
        public ColorAnnotator(AttributedCharacterIterator.Attribute attribute, Color color)
        {
            this.attribute=attribute;
            this.color=color;
        }

        /**
         * color.getAlpha()>0
         */
        protected boolean permitAnnotation()
        {
            // A fully transparent color returns false here, for example new Color(255, 0, 0, 0)
            // with alpha 0.
            return (color.getAlpha() > 0);
        }

        /**
         * Returns the attribute.
         * 
         * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator#getAnnotationAttribute()
         */
        protected final AttributedCharacterIterator.Attribute getAnnotationAttribute()
        {
            return attribute;
        }

        /**
         * Returns the color value.
         * 
         * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator#getAnnotationValue()
         */
        protected Object getAnnotationValue()
        {
            return color;
        }

    } // ColorAnnotator

    /**
     * An Annotator that applies a fixed value to the given attribute.
     * 
     * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator
     */
    static final class DefaultAnnotator extends AbstractAnnotator
    {
        private final AttributedCharacterIterator.Attribute attribute;
        /**
         * Any object. createAnnotators passes UNDERLINE_ON for insertions and Boolean.TRUE for
         * deletions.
         */
        private final Object value;

        /**
         * Creates a DefaultAnnotator.
         */
        public DefaultAnnotator(AttributedCharacterIterator.Attribute attribute, Object value)
        {
            this.attribute=attribute;
            this.value=value;
        }

        /**
         * Returns the attribute.
         * 
         * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator#getAnnotationAttribute()
         */
        protected final AttributedCharacterIterator.Attribute getAnnotationAttribute()
        {
            return attribute;
        }

        /**
         * Returns the value.
         * 
         * @see com.dallator.xml.core.view.css.annotate.AbstractAnnotator#getAnnotationValue()
         */
        protected Object getAnnotationValue()
        {
            return value;
        }

    } // DefaultAnnotator

    /**
     * This Annotator is responsible for insertion annotations.
     */
    static final class InsertionAnnotator extends MultiAnnotator
    {
        /**
         * Creates a new annotator.
         */
        public InsertionAnnotator(Color foreground, Color background)
        {
            // Insertions are always underlined, whatever colors are set.
            super(createAnnotators(foreground, background, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        }

    } // InsertionAnnotator

    /**
     * This Annotator is responsible for deletion annotation.
     */
    static final class DeletionAnnotator extends MultiAnnotator
    {
        /**
         * Creates a new annotator for deletions.
         */
        public DeletionAnnotator(Color foreground, Color background)
        {
            // Deletions are always struck through, whatever colors are set.
            super(createAnnotators(foreground, background, TextAttribute.STRIKETHROUGH, Boolean.TRUE));
        }

    } // DeletionAnnotator

    /**
     * This Annotator is responsible for formating/generic change annotations.
     */
    static final class ChangeAnnotator extends MultiAnnotator
    {
        /**
         * Creates a new annotator for type formating.
         */
        public ChangeAnnotator(Color foreground, Color background)
        {
            // Passes no marker attribute, so generic changes show only their colors.
            super(createAnnotators(foreground, background, null, null));
        }

    } // ChangeAnnotator

} // AnnotatorFactory
