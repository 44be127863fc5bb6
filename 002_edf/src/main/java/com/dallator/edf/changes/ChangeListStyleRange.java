package com.dallator.edf.changes;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.util.GroupMap;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.AlternateRule;
import com.dallator.util.dom.RangeDescriptor;
import com.dallator.util.dom.RangeRelation;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionRangeList;
import com.dallator.xml.core.util.ColorProvider;
import com.dallator.xml.core.util.ContextColorProvider;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.RevalidateEvent;
import com.dallator.xml.core.view.css.RevalidateListener;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.selection.RangeList;
import com.dallator.xml.core.view.css.selection.StyleRange;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * This class is responsible to render the changes represented by a
 * {@linkplain ChangeList} instance in an {@linkplain JXMLComponent}.
 */
public final class ChangeListStyleRange
        extends BeanObject
    {

    /**
     * The name of the change list property.
     *
     * DATA_PROPERTY_NAME
     **/
    public static final String CHANGE_LIST_PROPERTY_NAME = "changeList"; //$NON-NLS-1$

    /**
     * Possible insertion display modes.
     * <li>opt0 Undefined.
     * <li>opt1 Default.
     * <li>opt2 Highlight.
     * <li>opt3 Hide.
     * <li>opt4 Bubble.
     *
     * PROPERTY_OPTION_VALUE
     **/
    public static final int INSERTION_DISPLAY_MODE_UNDEFINED = 0;

    public static final int INSERTION_DISPLAY_MODE_DEFAULT = 1;

    public static final int INSERTION_DISPLAY_MODE_HIGHLIGHT = 2;

    public static final int INSERTION_DISPLAY_MODE_HIDE = 3;

    public static final int INSERTION_DISPLAY_MODE_BUBBLE = 4;

    /**
     * The name of the insertion display property.
     *
     * DATA_PROPERTY_NAME
     **/
    public static final String INSERTION_DISPLAY_MODE_PROPERTY_NAME = "insertionDisplayMode"; //$NON-NLS-1$

    /**
     * Default value of the insertion display property.
     *
     * DATA_PROPERTY_DEFAULT
     **/
    public static final int INSERTION_DISPLAY_MODE_DEFAULT_VALUE = INSERTION_DISPLAY_MODE_HIGHLIGHT;

    /**
     * Possible deletion display modes.
     * <li>opt0 Undefined.
     * <li>opt1 Default.
     * <li>opt2 Highlight.
     * <li>opt3 Hide.
     * <li>opt4 Bubble.
     *
     * PROPERTY_OPTION_VALUE
     **/
    public static final int DELETION_DISPLAY_MODE_UNDEFINED = 0;

    public static final int DELETION_DISPLAY_MODE_DEFAULT = 1;

    public static final int DELETION_DISPLAY_MODE_HIGHLIGHT = 2;

    public static final int DELETION_DISPLAY_MODE_HIDE = 3;

    public static final int DELETION_DISPLAY_MODE_BUBBLE = 4;

    /**
     * The name of the deletion display property.
     *
     * DATA_PROPERTY_NAME
     **/
    public static final String DELETION_DISPLAY_MODE_PROPERTY_NAME = "deletionDisplayMode"; //$NON-NLS-1$

    /**
     * Default value of the deletion display property.
     *
     * DATA_PROPERTY_DEFAULT
     **/
    public static final int DELETION_DISPLAY_MODE_DEFAULT_VALUE = DELETION_DISPLAY_MODE_HIGHLIGHT;

    /**
     * Possible change display modes.
     * <li>opt0 Undefined.
     * <li>opt1 Default.
     * <li>opt2 Highlight.
     *
     * PROPERTY_OPTION_VALUE
     **/
    public static final int CHANGE_DISPLAY_MODE_UNDEFINED = 0;

    public static final int CHANGE_DISPLAY_MODE_DEFAULT = 1;

    public static final int CHANGE_DISPLAY_MODE_HIGHLIGHT = 2;

    /**
     * The name of the change display property.
     *
     * DATA_PROPERTY_NAME
     **/
    public static final String CHANGE_DISPLAY_MODE_PROPERTY_NAME = "changeDisplayMode"; //$NON-NLS-1$

    /**
     * Default value of the change display property.
     *
     * DATA_PROPERTY_DEFAULT
     **/
    public static final int CHANGE_DISPLAY_MODE_DEFAULT_VALUE = CHANGE_DISPLAY_MODE_HIGHLIGHT;

    public static final Color COLOR1 = new Color(0xdc143c);
    public static final Color COLOR2 = new Color(0x228b22);
    public static final Color COLOR3 = new Color(0x4169e1);
    public static final Color COLOR4 = new Color(0xdaa520);
    public static final Color COLOR5 = new Color(0x9400d3);
    public static final Color COLOR6 = new Color(0xff69b4);
    public static final Color COLOR7 = new Color(0x00bfff);
    public static final Color COLOR8 = new Color(0xd2691e);

    public static final Color BORDER_COLOR1 = new Color(0xf4a6a6);
    public static final Color BORDER_COLOR2 = new Color(0x9acd32);
    public static final Color BORDER_COLOR3 = new Color(0x8aafd1);
    public static final Color BORDER_COLOR4 = new Color(0xddd161);
    public static final Color BORDER_COLOR5 = new Color(0xda70d6);
    public static final Color BORDER_COLOR6 = new Color(0xffb6c1);
    public static final Color BORDER_COLOR7 = new Color(0x87ceeb);
    public static final Color BORDER_COLOR8 = new Color(0xf4a460);

    /**
     * The default color for displaying insertions.
     *
     * CONSTANT
     */
    public static final Color INSERTION_COLOR = COLOR2;

    /**
     * The default color for displaying deletions.
     *
     * CONSTANT
     */
    public static final Color DELETION_COLOR = COLOR1;

    /**
     * The default color for displaying changes.
     *
     * CONSTANT
     */
    public static final Color CHANGE_COLOR = COLOR3;

    /**
     * Constant to identify insertion bubbles.
     *
     * CONSTANT
     */
    public static final String CHANGE_INSERTION_BUBBLE = "change-insertion-bubble"; //$NON-NLS-1$

    /**
     * Constant to identify deletion bubbles.
     *
     * CONSTANT
     */
    public static final String CHANGE_DELETION_BUBBLE = "change-deletion-bubble"; //$NON-NLS-1$


    /**
     * A ContextColorProvider identifier for insertion color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_INSERTION_COLOR = "com/dallator/edf/changes/insertion-color";  //$NON-NLS-1$

    /**
     * A ContextColorProvider identifier for deletion color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_DELETION_COLOR = "com/dallator/edf/changes/deletion-color";

    /**
     * A ContextColorProvider identifier for change color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_CHANGE_COLOR = "com/dallator/edf/changes/change-color"; //$NON-NLS-1$

    /**
     * A ContextColorProvider identifier for insertion background color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_INSERTION_BACKGROUND_COLOR = "com/dallator/edf/changes/insertion-background-color";  //$NON-NLS-1$

    /**
     * A ContextColorProvider identifier for deletion background color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_DELETION_BACKGROUND_COLOR = "com/dallator/edf/changes/deletion-background-color";

    /**
     * A ContextColorProvider identifier for change background color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_CHANGE_BACKGROUND_COLOR = "com/dallator/edf/changes/change-background-color"; //$NON-NLS-1$

    /**
     * A ContextColorProvider identifier for insertion border color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_INSERTION_BORDER_COLOR = "com/dallator/edf/changes/insertion-border-color";  //$NON-NLS-1$

    /**
     * A ContextColorProvider identifier for deletion border color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_DELETION_BORDER_COLOR = "com/dallator/edf/changes/deletion-border-color";

    /**
     * A ContextColorProvider identifier for change border color.
     * @see ContextColorProvider.
     *
     * CONSTANT
     */
    public static final String CONTEXT_CHANGE_BORDER_COLOR = "com/dallator/edf/changes/change-border-color"; //$NON-NLS-1$

    private JXMLComponent component;

    private ChangeStyleRange styleRange;

    /**
     * False means the style range must be rebuilt from rangeList on the next validate call.
     */
    boolean styleRangeValid;

    private ViewRootListener viewRootListener;

    ChangeList changeList;

    private final SectionRangeListExt rangeList = new SectionRangeListExt();

    final ChangeViewCollector.FullCollector fullCollector;

    final ChangeViewCollector.PriorityCollector priorityCollector;

    final ChangeViewCollector.ChangeTypeCollector changeTypeCollector;

    final AnnotatorFactory annotatorFactory = new AnnotatorFactory();

    private AuthorGroupMapListener authorGroupMapListener;

    private final ChangeStyleOverride styleOverride;

    /**
     * Starts in highlight mode, value 2, like the other two display modes.
     */
    private int insertionDisplayMode = DELETION_DISPLAY_MODE_DEFAULT_VALUE;

    private int deletionDisplayMode = DELETION_DISPLAY_MODE_DEFAULT_VALUE;

    private int changeDisplayMode = CHANGE_DISPLAY_MODE_DEFAULT_VALUE;

    private BooleanProperty bubbleRequirement = new BooleanProperty();

    UserAgentStyleSheet userAgentStyleSheet;

    private StyleSheetListener styleSheetListener;

    AlternateRule insertionBubbleRules = new AlternateRule();

    AlternateRule deletionBubbleRules = new AlternateRule();


    /**
     * Constructs a state object for the given component. The given component
     * may be {@code null} but must be set before usage.
     *
     * @param component the component to apply the change state to
     */
    public ChangeListStyleRange (final JXMLComponent component)
        {
        // listen to change list
        rangeList.addListDataListener(new RangeListListener());

        // set the component and style range on it
        setComponent(component);

        // create the change view collector
        fullCollector = new ChangeViewCollector.FullCollector(this);
        // The collectors receive this object while the constructor is still running. They must not
        // call back into fields assigned after them, such as the style override.
        priorityCollector = new ChangeViewCollector.PriorityCollector(this);
        changeTypeCollector = new ChangeViewCollector.ChangeTypeCollector(this);

        // Gives the eight author groups, 0 to 7, distinct default foreground colors for every
        // change type. A group count above 8 gets no default color from this constructor.
        setColorForAllTypes(0, COLOR1);
        setColorForAllTypes(1, COLOR2);
        setColorForAllTypes(2, COLOR3);
        setColorForAllTypes(3, COLOR4);
        setColorForAllTypes(4, COLOR5);
        setColorForAllTypes(5, COLOR6);
        setColorForAllTypes(6, COLOR7);
        setColorForAllTypes(7, COLOR8);

        // Sets matching lighter border colors for the same eight groups.
        setBorderColorForAllTypes(0, BORDER_COLOR1);
        setBorderColorForAllTypes(1, BORDER_COLOR2);
        setBorderColorForAllTypes(2, BORDER_COLOR3);
        setBorderColorForAllTypes(3, BORDER_COLOR4);
        setBorderColorForAllTypes(4, BORDER_COLOR5);
        setBorderColorForAllTypes(5, BORDER_COLOR6);
        setBorderColorForAllTypes(6, BORDER_COLOR7);
        setBorderColorForAllTypes(7, BORDER_COLOR8);

        // The style override is created after the component and collectors exist. A component
        // passed as null is forwarded to it as null.
        styleOverride = new ChangeStyleOverride(component, this);
        }


    /**
     * @param component the component to apply the change state to
     */
    private void setComponent (final JXMLComponent component)
        {
        // Does nothing when the same component is set again, so listeners and providers are never
        // registered twice.
        if (!SystemToolkit.objectEquals(component, this.component))
            {
            // Tear-down mirrors the install block below. Every listener, style range, bubble
            // requirement and color provider added for the old component is removed before the
            // field is replaced.
            if (this.component != null)
                {
                this.component.removePropertyChangeListener("authorGroupMap", authorGroupMapListener); //$NON-NLS-1$
                authorGroupMapListener = null;
                // Clearing styleRange also keeps validate from pushing ranges while no component
                // is attached.
                this.component.getViewRoot().getStyleRangeManager().removeStyleRange(styleRange);
                styleRange = null;

                // remove the style listener
                this.component.getViewRoot().getRevalidateManager().removeRevalidateLister(viewRootListener);
                viewRootListener = null;

                // The same bubbleRequirement instance is reused for the next component, so its
                // current value carries over.
                this.component.getBubbleManager().removeBubbleRequirement(bubbleRequirement);

                ContextColorProvider contextColorProvider = this.component.getViewRoot().getColorConverter().getContextColorProvider();

                // remove the insertion color provider
                contextColorProvider.removeColorProvider(CONTEXT_INSERTION_COLOR);

                // remove the deletion color provider
                contextColorProvider.removeColorProvider(CONTEXT_DELETION_COLOR);

                // remove the change color provider
                contextColorProvider.removeColorProvider(CONTEXT_CHANGE_COLOR);

                // remove the insertion background color provider
                contextColorProvider.removeColorProvider(CONTEXT_INSERTION_BACKGROUND_COLOR);

                // remove the deletion background color provider
                contextColorProvider.removeColorProvider(CONTEXT_DELETION_BACKGROUND_COLOR);

                // remove the change background color provider
                contextColorProvider.removeColorProvider(CONTEXT_CHANGE_BACKGROUND_COLOR);

                // remove the insertion border color provider
                contextColorProvider.removeColorProvider(CONTEXT_INSERTION_BORDER_COLOR);

                // remove the deletion border color provider
                contextColorProvider.removeColorProvider(CONTEXT_DELETION_BORDER_COLOR);

                // remove the change border color provider
                contextColorProvider.removeColorProvider(CONTEXT_CHANGE_BORDER_COLOR);
                }
            // The new component is installed before the counts and style range are refreshed,
            // because those steps read the component's author group map.
            this.component = component;
            if (this.component != null)
                {
                authorGroupMapListener = new AuthorGroupMapListener();
                this.component.addPropertyChangeListener("authorGroupMap", authorGroupMapListener); //$NON-NLS-1$
                styleRange = new ChangeStyleRange();
                // The style range is appended last, after any style ranges already registered with
                // the view root.
                this.component.getViewRoot().getStyleRangeManager().addLastStyleRange(styleRange);

                // install the style listener
                viewRootListener = new ViewRootListener();
                this.component.getViewRoot().getRevalidateManager().addRevalidateListener(viewRootListener);

                // From here on, the bubble manager of the component sees bubbleRequirement, which
                // follows the insertion and deletion display modes.
                component.getBubbleManager().addBubbleRequirement(bubbleRequirement);

                ContextColorProvider contextColorProvider = component.getViewRoot().getColorConverter().getContextColorProvider();

                // install the insertion color provider
                contextColorProvider.putColorProvider(CONTEXT_INSERTION_COLOR, new ChangeColorProvider("ro-edf-insertion")); //$NON-NLS-1$

                // install the deletion color provider
                contextColorProvider.putColorProvider(CONTEXT_DELETION_COLOR, new ChangeColorProvider("ro-edf-deletion")); //$NON-NLS-1$

                // install the change color provider
                contextColorProvider.putColorProvider(CONTEXT_CHANGE_COLOR, new ChangeColorProvider("ro-edf-change")); //$NON-NLS-1$

                // install the insertion background color provider
                contextColorProvider.putColorProvider(CONTEXT_INSERTION_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-insertion")); //$NON-NLS-1$

                // install the deletion background color provider
                contextColorProvider.putColorProvider(CONTEXT_DELETION_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-deletion")); //$NON-NLS-1$

                // install the change background color provider
                contextColorProvider.putColorProvider(CONTEXT_CHANGE_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-change")); //$NON-NLS-1$

                // install the insertion border color provider
                contextColorProvider.putColorProvider(CONTEXT_INSERTION_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-insertion")); //$NON-NLS-1$

                // install the deletion border color provider
                contextColorProvider.putColorProvider(CONTEXT_DELETION_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-deletion")); //$NON-NLS-1$

                // install the change border color provider
                contextColorProvider.putColorProvider(CONTEXT_CHANGE_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-change")); //$NON-NLS-1$
                }
            // Groups are resized first, then the range is invalidated and validated again. The
            // final validate succeeds only when a change list is already set.
            updateAuthorGroupCount();
            // invalidateStyleRange does something only if the range was valid. The following
            // validate rebuilds the range either way while styleRangeValid is false.
            invalidateStyleRange();
            validate();
            }
        }


    /**
     * @return the component this state object is applied to
     *
     */
    public final JXMLComponent getComponent ()
        {
        return component;
        }

    final void updateAuthorGroupCount ()
        {
        final GroupMap authorGroupMap = getAuthorGroupMap();
        // The annotator groups are resized to the map's group count, or to 0 without a map. This
        // runs on every author group map property change as well.
        annotatorFactory.resizeGroups(authorGroupMap != null ? authorGroupMap.getGroupCount() : 0);
        invalidateStyleRange();
        }

    /**
     * @param changeList the changeList to set
     */
    public void setChangeList (final ChangeList changeList)
        {
        if (!SystemToolkit.objectEquals(changeList, this.changeList))
            {
            final ChangeList old = this.changeList;
            this.changeList = changeList;

            // update the range list
            rangeList.setSectionList(this.changeList);

            // The range is invalidated explicitly as well, in case setting the section list fires
            // no event. A null change list leaves validate with nothing to do.
            invalidateStyleRange();
            firePropertyChange(CHANGE_LIST_PROPERTY_NAME, old, changeList);
            validate();
            }
        }


    /**
     * @return the changeList
     *
     */
    public final ChangeList getChangeList ()
        {
        return changeList;
        }


    /**
     * @param userAgentStyleSheet the user agent style sheet to set
     */
    public void setUserAgentStyleSheet (final UserAgentStyleSheet userAgentStyleSheet)
        {
        // Moves the style sheet listener from the old user agent style sheet to the new one. The
        // bubble rules are selected for the new sheet's current value now and again on each later
        // style sheet change.
        if (!SystemToolkit.objectEquals(userAgentStyleSheet, this.userAgentStyleSheet))
            {
            UserAgentStyleSheet old = this.userAgentStyleSheet;
            this.userAgentStyleSheet = userAgentStyleSheet;

            if (old != null)
                {
                old.removePropertyChangeListener("styleSheet", styleSheetListener); //$NON-NLS-1$
                styleSheetListener = null;
                }

            if (userAgentStyleSheet != null)
                {
                styleSheetListener = new StyleSheetListener();
                userAgentStyleSheet.addPropertyChangeListener("styleSheet", styleSheetListener); //$NON-NLS-1$
                styleSheetListener.propertyChange(new PropertyChangeEvent(userAgentStyleSheet, "styleSheet", null, userAgentStyleSheet.getStyleSheet())); //$NON-NLS-1$
                }
            }
        }


    /**
     * @return the userAgentStyleSheet
     *
     */
    public UserAgentStyleSheet getUserAgentStyleSheet ()
        {
        return userAgentStyleSheet;
        }


    /**
     * @param insertionDisplayMode the insertionDisplayMode to set
     */
    public void setInsertionDisplayMode (final int insertionDisplayMode)
        {
        // Unchanged values and values outside 1 to 4 are ignored without any exception or event.
        // In particular, 0 (undefined) can never be set.
        if (insertionDisplayMode != this.insertionDisplayMode && isValidInsertionMode(insertionDisplayMode))
            {
            final int old = this.insertionDisplayMode;
            this.insertionDisplayMode = insertionDisplayMode;

            try
                {
                // The insertion bubble CSS rules are active only in bubble mode. They are turned
                // off as soon as any other mode is chosen.
                insertionBubbleRules.setEnabled(this.insertionDisplayMode == INSERTION_DISPLAY_MODE_BUBBLE);

                updateBubbleRequirement();
                invalidateStyleRange();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }

            firePropertyChange(INSERTION_DISPLAY_MODE_PROPERTY_NAME, old, insertionDisplayMode);
            }
        }

    /**
     * @return the insertionDisplayMode
     *
     */
    public final int getInsertionDisplayMode ()
        {
        return insertionDisplayMode;
        }

    private boolean isValidInsertionMode (final int mode)
        {
        return mode >= INSERTION_DISPLAY_MODE_DEFAULT && mode <= INSERTION_DISPLAY_MODE_BUBBLE;
        }

    /**
     * @param deletionDisplayMode the deletionDisplayMode to set
     */
    public void setDeletionDisplayMode (final int deletionDisplayMode)
        {
        // Same rules as for insertions. Only the values 1 to 4 are accepted and a repeated value
        // is ignored.
        if (deletionDisplayMode != this.deletionDisplayMode && isValidDeletionMode(deletionDisplayMode))
            {
            final int old = this.deletionDisplayMode;
            this.deletionDisplayMode = deletionDisplayMode;

            try
                {
                deletionBubbleRules.setEnabled(this.deletionDisplayMode == DELETION_DISPLAY_MODE_BUBBLE);

                updateBubbleRequirement();
                invalidateStyleRange();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }

            firePropertyChange(DELETION_DISPLAY_MODE_PROPERTY_NAME, old, deletionDisplayMode);
            }
        }

    /**
     * @return the deletionDisplayMode
     *
     */
    public final int getDeletionDisplayMode ()
        {
        return deletionDisplayMode;
        }

    private boolean isValidDeletionMode (final int mode)
        {
        return mode >= DELETION_DISPLAY_MODE_DEFAULT && mode <= DELETION_DISPLAY_MODE_BUBBLE;
        }

    /**
     * @param changeDisplayMode the changeDisplayMode to set
     */
    public void setChangeDisplayMode (final int changeDisplayMode)
        {
        // Only the values 1 and 2 are valid for changes. There is no hide or bubble mode for this
        // type.
        if (changeDisplayMode != this.changeDisplayMode && isValidChangeMode(changeDisplayMode))
            {
            final int old = this.changeDisplayMode;
            this.changeDisplayMode = changeDisplayMode;

            try
                {
                // The bubble requirement is recomputed here even though it depends only on the
                // insertion and deletion modes.
                updateBubbleRequirement();
                invalidateStyleRange();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }

            firePropertyChange(CHANGE_DISPLAY_MODE_PROPERTY_NAME, old, changeDisplayMode);
            }
        }

    /**
     * @return the changeDisplayMode
     *
     */
    public final int getChangeDisplayMode ()
        {
        return changeDisplayMode;
        }

    private boolean isValidChangeMode (final int mode)
        {
        return mode >= CHANGE_DISPLAY_MODE_DEFAULT && mode <= CHANGE_DISPLAY_MODE_HIGHLIGHT;
        }

    /**
     * @param change the change to check
     * @return whether the display mode for the change's type is highlight
     */
    final boolean needsHighlighting (final Section change)
        {
        // Only highlight mode tints a change. Default, hide and bubble modes, unknown types and a
        // null change all return false.
        if (change != null)
            {
            final String type = getType(change);

            if (type != null)
                {
                if (type.equals("ro-edf-insertion")) //$NON-NLS-1$
                    {
                    return insertionDisplayMode == INSERTION_DISPLAY_MODE_HIGHLIGHT;
                    }
                else if (type.equals("ro-edf-deletion")) //$NON-NLS-1$
                    {
                    return deletionDisplayMode == DELETION_DISPLAY_MODE_HIGHLIGHT;
                    }
                else if (type.equals("ro-edf-change")) //$NON-NLS-1$
                    {
                    return changeDisplayMode == CHANGE_DISPLAY_MODE_HIGHLIGHT;
                    }
                }
            }
        return false;
        }


    public void setColor (final String type, final int group, final Color color)
        {
        annotatorFactory.setColor(type, group, color);
        }

    public Color getColor (final String type, final int group)
        {
        return annotatorFactory.getColor(type, group);
        }

    public void setBackgroundColor (final String type, final int group, final Color color)
        {
        annotatorFactory.setBackgroundColor(type, group, color);
        }

    public Color getBackgroundColor (final String type, final int group)
        {
        return annotatorFactory.getBackgroundColor(type, group);
        }

    public void setBorderColor (final String type, final int group, final Color color)
        {
        annotatorFactory.setBorderColor(type, group, color);
        }

    public Color getBorderColor (final String type, final int group)
        {
        return annotatorFactory.getBorderColor(type, group);
        }


    public void setColorForAllTypes (final int group, final Color color)
        {
        annotatorFactory.setColorForAllTypes(group, color);
        }

    public void setBackgroundColorForAllTypes (final int group, final Color color)
        {
        annotatorFactory.setBackgroundColorForAllTypes(group, color);
        }

    public void setBorderColorForAllTypes (final int group, final Color color)
        {
        annotatorFactory.setBorderColorForAllTypes(group, color);
        }

    public void setColorForAllUserGroups (final String type, final Color color)
        {
        annotatorFactory.setColorForAllUserGroups(type, color);
        }

    public void setBackgroundColorForAllUserGroups (final String type, final Color color)
        {
        annotatorFactory.setBackgroundColorForAllUserGroups(type, color);
        }

    public void setBorderColorForAllUserGroups (final String type, final Color color)
        {
        annotatorFactory.setBorderColorForAllUserGroups(type, color);
        }

    /**
     * Copies all styles of the given instance.
     *
     * @param allStyles the instance to copy the styles from
     */
    public void setAllStyles (final ChangeListStyleRange allStyles)
        {
        // Copies the colors from the other instance only. Display modes, the change list and the
        // component are not copied, and a null argument is ignored.
        if (allStyles != null)
            {
            annotatorFactory.setAll(allStyles.annotatorFactory);
            }
        }

    public Color getColorByChange (final Section change)
        {
        if (change != null)
            {
            return annotatorFactory.getColor(getType(change), getUserGroup(change));
            }
        return null;
        }

    public Color getBackgroundColorByChange (final Section change)
        {
        if (change != null)
            {
            return annotatorFactory.getBackgroundColor(getType(change), getUserGroup(change));
            }
        return null;
        }

    /**
     * @param change the change
     * @return the border color of the change, falling back to its color
     */
    public Color getBorderColorByChange (final Section change)
        {
        if (change != null)
            {
            String type = getType(change);
            int group = getUserGroup(change);
            final Color color = annotatorFactory.getBorderColor(type, group);

            // Falls back to the foreground color when no border color is set for this type and
            // group.
            if (color != null) return color; else
                {
                return annotatorFactory.getColor(type, group);
                }
            }
        return null;
        }

    public Annotator getAnnotatorByChange (final Section change)
        {
        if (change != null)
            {
            return annotatorFactory.getAnnotator(getType(change), getUserGroup(change));
            }
        return null;
        }

    /**
     * @param change the change
     * @return the author group of the change, -1 if there is no author group map
     */
    int getUserGroup (final Section change)
        {
        final GroupMap authorGroupMap = getAuthorGroupMap();

        if (authorGroupMap != null)
            {
            // The group mapping is created from the author on demand. getAuthor returns null for a
            // blank or missing author, and that null is passed on to the map as it is.
            return authorGroupMap.createGroupMapping(getAuthor(change));
            }
        // -1 is the group used when the component has no author group map. Without a component
        // there is no map either.
        return -1;
        }

    private String getAuthor (final Section change)
        {
        if (changeList != null)
            {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null)
                {
                final String author = changeConfig.getAuthor(change);
                if (StringToolkit.hasContent(author))
                    {
                    return author;
                    }
                }
            }
        return null;
        }

    String getType (final Section change)
        {
        if (changeList != null)
            {
            final ChangeConfig changeConfig = changeList.getChangeConfig();
            if (changeConfig != null)
                {
                final String type = changeConfig.getType(change);
                if (StringToolkit.hasContent(type))
                    {
                    return type;
                    }
                }
            }
        return null;
        }


    /**
     * INTERNAL
     */
    public final void validate ()
        {
        // Rebuilds only when the range is invalid and both the style range, which depends on the
        // component, and a change list exist. Otherwise it stays invalid until a later call.
        if (!styleRangeValid && styleRange != null && changeList != null)
            {
            // update the bubble requirement
            updateBubbleRequirement();

            // The whole range list is handed over again on each rebuild, not only the parts that
            // changed.
            styleRange.setStyleRanges(rangeList);
            styleRangeValid = true;
            }
        }

    /**
     * INTERNAL
     */
    final void invalidateStyleRange ()
        {
        // Revalidate and repaint run only on the transition from valid to invalid, so a burst of
        // list events costs a single repaint request. The actual rebuild happens in validate,
        // which the revalidate listener calls.
        if (styleRangeValid)
            {
            styleRangeValid = false;
            if (component != null)
                {
                // The revalidation triggered here reaches ViewRootListener, which calls validate
                // to rebuild the range.
                component.revalidate();
                component.repaint();
                }
            }
        }

    final StyleRange getStyleRange ()
        {
        return styleRange;
        }

    /**
     * @param view the view to search
     * @param type the change type
     * @return the first change of the given type for the view
     */
    Section getChangeByType (final BoxView view, final String type)
        {
        if (changeList != null)
            {
            final ChangeCollector changeCollector = changeList.getChangeCollector();
            final ChangeConfig changeConfig = changeList.getChangeConfig();

            // create collector config
            ChangeCollectorConfig config = new ChangeCollectorConfig();
            // Builds a one-off filter for the first change of the requested type that relates to
            // the view's range. The four arguments of the range relation and the return type are
            // passed on to the collector unchanged.
            config.setRangeRelation(new RangeRelation(RangeRelation.AT_START, RangeRelation.AT_END, RangeRelation.AT_START, RangeRelation.AT_END));
            config.setReturnType(ChangeCollectorConfig.RETURN_TYPE_SECTION);
            config.addChangeFilter(new ChangeConfig.TypeHandler(changeConfig, type, true));

            // Returns null when no change of this type touches the view. Each color provider then
            // returns null as well.
            return (Section) changeCollector.find(view.getBoxViewRange(), false, config);
            }
        return null;
        }

    public final Collection getChanges (final BoxView view, final Collection targetCollection)
        {
        return fullCollector.collectInto(view, targetCollection);
        }

    /**
     * @param changes the changes to choose from
     * @return the change with the highest priority
     *
     */
    public final Section getChangeByChangeList (final List changes)
       {
        if (changes != null)
            {
            // get change list size
            final int size = changes.size();

            if (size > 0)
                {
                // The change list must be set whenever a non-empty list is passed. Otherwise this
                // line throws a NullPointerException.
                final ChangeConfig changeConfig = changeList.getChangeConfig();

                // get first change from change list
                Section change = (Section) changes.get(0);
                int priority = getPriority(change, changeConfig);

                for (int i = 1; i < size; i++)
                    {
                    final Section testChange = (Section) changes.get(i);
                    int testPriority = getPriority(testChange, changeConfig);
                    // Only a strictly higher priority replaces the current pick, so among equal
                    // priorities the earliest change in the list wins. For example, with the types
                    // change, insertion, insertion and priorities 1, 2, 2, the change at index 1
                    // is returned.
                    if (testPriority > priority)
                        {
                        change = testChange;
                        priority = testPriority;
                        }
                    }
                return  change;
                }
            }
        return null;
        }

    /**
     * Deletions rank highest, then insertions, then changes.
     */
    int getPriority (final Section change, final ChangeConfig changeConfig)
        {
        // The type is read directly from the config, so an empty type string matches none of the
        // branches and falls through to 0. Unknown types also rank 0, below every known type.
        final String type = changeConfig.getType(change);

        if (type != null)
            {
            if (type.equals("ro-edf-insertion")) //$NON-NLS-1$
                {
                return 2;
                }
            else if (type.equals("ro-edf-deletion")) //$NON-NLS-1$
                {
                return 3;
                }
            else if (type.equals("ro-edf-change")) //$NON-NLS-1$
                {
                return 1;
                }
            }
        return 0;
        }


    /**
     *
     * @param viewNode the node to search
     * @return the containing change node, {@code null} if no change node was found
     *
     */
    public final Node getContainingChangeNode (final BoxViewNode viewNode)
        {
        if (changeList != null)
            {
            final ChangeConfig changeConfig = changeList.getChangeConfig();

            // iterate up the parent axis
            for (BoxViewNode node = viewNode; node != null; node = node.getParent())
                {
                final Node nodeOrAnonymousNode = node.getNode();

                // Unlike isChangeNodeBoxView, this assumes a non-null change config once a change
                // list is set.
                if (changeConfig.isSectionNode(nodeOrAnonymousNode))
                    {
                    return nodeOrAnonymousNode;
                    }
                }
            }
        return null;
        }


    final boolean isChangeNodeBoxView (final BoxViewNode viewNode)
        {
        if (viewNode != null && changeList != null)
            {
            final ChangeConfig changeConfig = changeList.getChangeConfig();

            if (changeConfig != null)
                {
                // The node or its anonymous node is tested, so generated boxes of a change element
                // also count as the change node.
                return changeConfig.isSectionNode(viewNode.getNodeOrAnonymousNode());
                }
            }
        return false;
        }


    final GroupMap getAuthorGroupMap ()
        {
        if (component != null)
            {
            return component.getAuthorGroupMap();
            }
        return null;
        }


    final void updateBubbleRequirement ()
        {
        // The bubble requirement is true while insertions or deletions are shown as bubbles (mode
        // 4). The change display mode has no bubble option, so it never affects this flag.
        bubbleRequirement.setBooleanValue(insertionDisplayMode == DELETION_DISPLAY_MODE_BUBBLE
            || deletionDisplayMode == DELETION_DISPLAY_MODE_BUBBLE);
        }


    /**
     * StyleRange for changed nodes.
     */
    final class ChangeStyleRange
        extends StyleRange
        {

        public ChangeStyleRange ()
            {
            }


        /**
         * @see com.dallator.xml.core.view.css.selection.StyleRange#getColor(com.dallator.xml.core.view.css.BoxViewNode)
         */
        public Color getColor (final BoxViewNode viewNode)
            {
            // Returns null for the change node's own view and for views whose chosen change is not
            // in highlight mode. A null color leaves the normal rendering of the view unchanged.
            if (!isChangeNodeBoxView(viewNode))
                {
                // Change nodes themselves get no style here, so their own box views are not tinted
                // a second time. Only descendant or overlapping views take the color of the
                // highest priority change covering them.
                Section change = priorityCollector.findHighestPriority((BoxView) viewNode);

                if (needsHighlighting(change))
                    {
                    return getColorByChange(change);
                    }
                }
            return null;
            }


        /**
         * @see com.dallator.xml.core.view.css.selection.StyleRange#getBackgroundColor(com.dallator.xml.core.view.css.BoxViewNode)
         */
        public Color getBackgroundColor (final BoxViewNode viewNode)
            {
            if (!isChangeNodeBoxView(viewNode))
                {
                Section change = priorityCollector.findHighestPriority((BoxView) viewNode);

                if (needsHighlighting(change))
                    {
                    return getBackgroundColorByChange(change);
                    }
                }
           return null;
            }


        /**
         * Uses the change color as overlay color.
         */
        protected Color getOverlayColor (final BoxView boxView)
            {
            // Uses the same test as getColor, so the overlay color and the text color always come
            // from the same chosen change.
            if (!isChangeNodeBoxView(boxView))
                {
                Section change = priorityCollector.findHighestPriority(boxView);

                if (needsHighlighting(change))
                    {
                    return getColorByChange(change);
                    }
                }
           return null;
            }


        /**
         * @see com.dallator.xml.core.view.css.selection.StyleRange#getAnnotator(com.dallator.xml.core.view.css.BoxViewNode)
         */
        public Annotator getAnnotator (BoxViewNode viewNode)
            {
            if (!isChangeNodeBoxView(viewNode))
                {
                Section change = priorityCollector.findHighestPriority((BoxView) viewNode);

                if (needsHighlighting(change))
                    {
                    return getAnnotatorByChange(change);
                    }
                }
            return null;
            }
        }


    /**
     * A ColorProvider implementation to render change color.
     */
    final class ChangeColorProvider
        implements ColorProvider
        {

        private final String type;

        public ChangeColorProvider (final String type)
            {
            this.type = type;
            }

        /**
         * @see com.dallator.xml.core.util.ColorProvider#getColor(com.dallator.css.dom.CSSValueImpl, com.dallator.xml.core.view.css.BoxView)
         */
        public Color getColor (final CSSValueImpl value, final BoxView boxView)
            {
            // Looks up the first change of this provider's type at the box view and picks its
            // color for the author group of that change. Returns null when the view carries no
            // change of this type.
            final Section change = getChangeByType(boxView, type);

            if (change != null)
                {
                // The color is looked up under the provider's fixed type rather than the change's
                // configured type. Both are the same here because the lookup is filtered by that
                // type.
                return annotatorFactory.getColor(type, getUserGroup(change));
                }
            return null;
            }
        }


    /**
     * A ColorProvider implementation to render change background color.
     */
    final class ChangeBackgroundColorProvider
        implements ColorProvider
        {

        private final String type;

        public ChangeBackgroundColorProvider (final String type)
            {
            this.type = type;
            }

        /**
         * @see com.dallator.xml.core.util.ColorProvider#getColor(com.dallator.css.dom.CSSValueImpl, com.dallator.xml.core.view.css.BoxView)
         */
        public Color getColor (final CSSValueImpl value, final BoxView boxView)
            {
            final Section change = getChangeByType(boxView, type);

            if (change != null)
                {
                return annotatorFactory.getBackgroundColor(type, getUserGroup(change));
                }
            return null;
            }
        }


    /**
     * A ColorProvider implementation to render change border color.
     */
    final class ChangeBorderColorProvider
        implements ColorProvider
        {

        private final String type;

        public ChangeBorderColorProvider (final String type)
            {
            this.type = type;
            }

        /**
         * @see com.dallator.xml.core.util.ColorProvider#getColor(com.dallator.css.dom.CSSValueImpl, com.dallator.xml.core.view.css.BoxView)
         */
        public Color getColor (final CSSValueImpl value, final BoxView boxView)
            {
            final Section change = getChangeByType(boxView, type);

            if (change != null)
                {
                // Unlike getBorderColorByChange, this lookup has no fallback to the plain color,
                // so a group without a border color yields null.
                return annotatorFactory.getBorderColor(type, getUserGroup(change));
                }
            return null;
            }
        }


    /**
     * RevalidateListener implementation.
     */
    final class ViewRootListener
        implements RevalidateListener
        {

        /**
         * @see com.dallator.xml.core.view.css.RevalidateListener#revalidateComponent(com.dallator.xml.core.view.css.RevalidateEvent)
         */
        public void revalidateComponent (final RevalidateEvent event)
            {
            // revalidate the style range
            validate();
            }
        }


    /**
     * Section range list that can be used as a RangeList.
     */
    final class SectionRangeListExt
        extends SectionRangeList
        implements RangeList
        {

        /**
         * Constructs a SectionRangeListExt instance.
         */
        public SectionRangeListExt ()
            {
            // Built with the OUTSIDE_MAX range descriptor of SectionRangeList. Implementing
            // RangeList lets the same list be passed straight to StyleRange.setStyleRanges.
            super(RangeDescriptor.OUTSIDE_MAX);
            }
        }


    /**
     * ListDataListener implementation.
     */
    final class RangeListListener
        implements ListDataListener
        {

        /**
         * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
         */
        @Override
        public void intervalAdded (final ListDataEvent event)
            {
            invalidateStyleRange();
            }

        /**
         * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
         */
        @Override
        public void intervalRemoved (final ListDataEvent event)
            {
            invalidateStyleRange();
            }

        /**
         * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
         */
        @Override
        public void contentsChanged (final ListDataEvent event)
            {
            invalidateStyleRange();
            }
        }


    /**
     * PropertyChangeListener implementation to the {@code authorGroupMap} property of the {@linkplain JXMLComponent}.
     */
    final class AuthorGroupMapListener
        implements PropertyChangeListener
        {

        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange (final PropertyChangeEvent event)
            {
            updateAuthorGroupCount();
            }
        }


    /**
     * StyleSheetListener to update the bubble style rules.
     */
    final class StyleSheetListener
        implements PropertyChangeListener
        {

        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange (final PropertyChangeEvent event)
            {
            // Both values are cast to CSSStyleSheetImpl, so the styleSheet property must only
            // carry that type or null.
            CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl) event.getOldValue();
            CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl) event.getNewValue();

            // The old rule selections are dropped before new ones are made, so the bubble rules
            // never refer to a style sheet that has been replaced.
            if (oldStyleSheet != null)
                {
                insertionBubbleRules.unselect();
                deletionBubbleRules.unselect();
                }

            if (newStyleSheet != null)
                {
                // Selects the rules whose -ro-id matches the bubble identifiers. Whether they
                // apply is then decided by setEnabled in the display mode setters.
                insertionBubbleRules.select(newStyleSheet, "-ro-id", CHANGE_INSERTION_BUBBLE); //$NON-NLS-1$
                deletionBubbleRules.select(newStyleSheet, "-ro-id", CHANGE_DELETION_BUBBLE); //$NON-NLS-1$
                }
            }
        }
    }
