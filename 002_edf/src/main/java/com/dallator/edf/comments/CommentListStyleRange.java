package com.dallator.edf.comments;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.util.GroupMap;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.AlternateRule;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeDescriptor;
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
import com.dallator.xml.core.view.css.selection.StyleRangeIterator;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The comment list style range. This class handles all
 * graphical features of comments. Furthermore it is
 * responsible for the display modes.
 *
 */
public final class CommentListStyleRange
	extends BeanObject
{
    /** Comment display mode. */
    public static final int DISPLAY_MODE_UNDEFINED = 0;
	/**
	 * Valid modes run from DISABLED to BUBBLES; isValidDisplayMode checks this range, so UNDEFINED
	 * and any other value are ignored by setDisplayMode.
	 */
	public static final int DISPLAY_MODE_DISABLED = 1;
	public static final int DISPLAY_MODE_INLINE = 2;
	public static final int DISPLAY_MODE_BUBBLES = 3;

    /**
     * The name of the display mode property.
     */
	public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode";
    public static final int DISPLAY_MODE_DEFAULT_VALUE    = DISPLAY_MODE_INLINE;
	
	/** Default background colors for comments. */
	public static final Color BACKGROUND_COLOR1 = new Color (0xFFCECE);
	public static final Color BACKGROUND_COLOR2 = new Color (0xD5E8AB);
	public static final Color BACKGROUND_COLOR3 = new Color (0xCBDBEF);
	public static final Color BACKGROUND_COLOR4 = new Color (0xF7F0B7);
	public static final Color BACKGROUND_COLOR5 = new Color (0xEAC0E9);
	public static final Color BACKGROUND_COLOR6 = new Color (0xFFE0E5);
	public static final Color BACKGROUND_COLOR7 = new Color (0xC4E5F2);
	public static final Color BACKGROUND_COLOR8 = new Color (0xF4D3B7);

	/** Default border colors for comments. */
	public static final Color BORDER_COLOR1 = new Color (0xF4A6A6);
	public static final Color BORDER_COLOR2 = new Color (0x9ACD32);
	public static final Color BORDER_COLOR3 = new Color (0x8AAFD1);
	public static final Color BORDER_COLOR4 = new Color (0xDDD161);
	public static final Color BORDER_COLOR5 = new Color (0xDA70D6);
	public static final Color BORDER_COLOR6 = new Color (0xFFB6C1);
	public static final Color BORDER_COLOR7 = new Color (0x87CEEB);
	public static final Color BORDER_COLOR8 = new Color (0xF4A460);

	/** Style identifiers for comment style. */
	public static final String COMMENT_INLINE = "comment-inline";
	public static final String COMMENT_BUBBLE = "comment-bubble";

	/**
	 * Keys under which this class registers its color providers with the view root's context color
	 * provider.
	 */
	public final static String CONTEXT_COLOR                        = "com/dallator/edf/comments/color";
	public final static String CONTEXT_BACKGROUND_COLOR             = "com/dallator/edf/comments/background-color";
	public final static String CONTEXT_BORDER_COLOR                 = "com/dallator/edf/comments/border-color";
	
	/** The JXMLComponent which the comment list is used with. */
	private JXMLComponent component;

	/** The CommentStyleRange instance. */
	private CommentStyleRange commentStyleRange;
	
	/** Whether the style range is valid or not. */
	boolean styleRangeValid;

	/** The ViewRootListener instance. */
	private ViewRootListener viewRootListener;

	/**
	 * A single iterator is shared by getComment and getComments, so those calls must not overlap
	 * or nest.
	 */
	private final StyleRangeIterator styleRangeIterator;
	
	/** The comment list that is relevant for comment indication. */
	CommentList commentList;
	
	/** The section range list. */
	private final SectionRangeListExt sectionRangeList = new SectionRangeListExt ();

	/** The AnnotatorFactory instance. */
	final AnnotatorFactory annotatorFactory = new AnnotatorFactory ();

	private AuthorGroupMapListener	authorGroupMapListener;

	/** The comment display mode. */
	private int displayMode = DISPLAY_MODE_DEFAULT_VALUE;
	
	/** The bubble requirement. */
	private BooleanProperty bubbleRequirement = new BooleanProperty ();

	/** The user agent stylesheet. */
	UserAgentStyleSheet userAgentStyleSheet;
	
	/** The style sheet listener. */
	private StyleSheetListener styleSheetListener;
	
	/** The comment rule for inline documents comments. */
	AlternateRule commentInlineRules = new AlternateRule (true);

	/** The comment rule for bubble comments. */
	AlternateRule commentBubbleRules = new AlternateRule ();

	/**
	 * Creates a new CommentListStyleRange instance using the specified JXMLComponent.
	 *
	 * @param component the associated JXMLComponent
	 */
	public CommentListStyleRange (JXMLComponent component)
	{
		// The listener is attached before the component is set so the initial list binding already
		// invalidates the style range.
		sectionRangeList.addListDataListener (new RangeListListener ());
		
		updateComponent (component);

		// Bound to the style range created in updateComponent; with a null component it stays
		// bound to null and is never rebound by later component changes.
		styleRangeIterator = new StyleRangeIterator (commentStyleRange);
		
		// Set default colors...
		setBackgroundColor (0, BACKGROUND_COLOR1);
		// Indices 0 to 7 are the group slots that get default colors; groups beyond these have
		// only what the annotator factory supplies.
		setBackgroundColor (1, BACKGROUND_COLOR2);
		setBackgroundColor (2, BACKGROUND_COLOR3);
		setBackgroundColor (3, BACKGROUND_COLOR4);
		setBackgroundColor (4, BACKGROUND_COLOR5);
		setBackgroundColor (5, BACKGROUND_COLOR6);
		setBackgroundColor (6, BACKGROUND_COLOR7);
		setBackgroundColor (7, BACKGROUND_COLOR8);
		setBorderColor (0, BORDER_COLOR1);
		setBorderColor (1, BORDER_COLOR2);
		setBorderColor (2, BORDER_COLOR3);
		setBorderColor (3, BORDER_COLOR4);
		setBorderColor (4, BORDER_COLOR5);
		setBorderColor (5, BORDER_COLOR6);
		setBorderColor (6, BORDER_COLOR7);
		setBorderColor (7, BORDER_COLOR8);
	}
	
	/**
	 * Detaches every hook from the old component in turn before attaching the same set to the new
	 * one, so no listener or provider is left registered twice. Passing the current component
	 * again does nothing.
	 */
	private void updateComponent (JXMLComponent newComponent)
	{
		if (!SystemToolkit.objectEquals (newComponent, component))
		{
			if (component != null)
			{
				component.removePropertyChangeListener ("authorGroupMap", authorGroupMapListener);
				authorGroupMapListener = null;
				// The style range is removed from the old view root and rebuilt, not moved, so
				// state from the old view does not carry over.
				component.getViewRoot ().getStyleRangeManager ().removeStyleRange (commentStyleRange);
				commentStyleRange = null;
				component.getViewRoot ().getRevalidateManager ().removeRevalidateLister (viewRootListener);
				viewRootListener = null;
				component.getBubbleManager ().removeBubbleRequirement (bubbleRequirement);
				ContextColorProvider contextColorProvider = component.getViewRoot ().getColorConverter ().getContextColorProvider ();
                contextColorProvider.removeColorProvider (CONTEXT_COLOR);
                contextColorProvider.removeColorProvider (CONTEXT_BACKGROUND_COLOR);
                contextColorProvider.removeColorProvider (CONTEXT_BORDER_COLOR);
			}
			component = newComponent;
			if (component != null)
			{
				authorGroupMapListener = new AuthorGroupMapListener ();
				component.addPropertyChangeListener ("authorGroupMap", authorGroupMapListener);
				commentStyleRange = new CommentStyleRange ();
				// Added first so comment styling comes before the other style ranges of the view
				// root.
				component.getViewRoot ().getStyleRangeManager ().addFirstStyleRange (commentStyleRange);
				viewRootListener = new ViewRootListener ();
				component.getViewRoot ().getRevalidateManager ().addRevalidateListener (viewRootListener);
				component.getBubbleManager ().addBubbleRequirement (bubbleRequirement);
				ContextColorProvider contextColorProvider = component.getViewRoot ().getColorConverter ().getContextColorProvider ();
                contextColorProvider.putColorProvider (CONTEXT_COLOR, new CommentColorProvider ());
                contextColorProvider.putColorProvider (CONTEXT_BACKGROUND_COLOR, new CommentBackgroundColorProvider ());
                contextColorProvider.putColorProvider (CONTEXT_BORDER_COLOR, new CommentBorderColorProvider ());
			}
			// Group count, style range and validation are refreshed even when the new component is
			// null, clearing state from the old one.
			updateAuthorGroupCount ();
			invalidateStyleRange ();
			validate ();
		}
	}
	
	/**
	 * Returns the JXMLComponent of this CommentListStyleRange.
	 *
	 * @return the JXMLComponent
	 */
	public final JXMLComponent getComponent ()
	{
		return component;
	}  

	/**
	 * With no author group map the group count drops to 0.
	 */
	final void updateAuthorGroupCount ()
	{
		GroupMap groupMap = getAuthorGroupMap ();
		annotatorFactory.setGroupCount (groupMap != null ? groupMap.getGroupCount () : 0);
		invalidateStyleRange ();
	}
	
	/**
	 * Set the comment list to handle with the comment list style range.
	 *
	 * @param commentList the comment list
	 */
	public void setCommentList (CommentList commentList)
	{
		// Setting the same list again does nothing; otherwise the range list is rebound and the
		// style range is rebuilt at once.
		if (!SystemToolkit.objectEquals (commentList, this.commentList))
		{
			this.commentList = commentList;
			sectionRangeList.setSectionList (this.commentList);
			invalidateStyleRange ();
			validate ();
		}
	}
	
	/**
	 * Returns the comment list associated with this class.
	 * 
	 * @return the comment list
	 */
	public CommentList getCommentList ()
	{
		return commentList;
	}

	/**
	 * Sets the UserAgentStyleSheet.
	 * @param userAgentStyleSheet the user agent style sheet
	 */
	public void setUserAgentStyleSheet (UserAgentStyleSheet userAgentStyleSheet)
	{
		// The listener moves from the old style sheet to the new one; the rules are selected for the
		// new sheet's current value here and again when a styleSheet change event arrives.
		if (!SystemToolkit.objectEquals (userAgentStyleSheet, this.userAgentStyleSheet))
		{
			UserAgentStyleSheet lastUserAgentStyleSheet = this.userAgentStyleSheet;
			this.userAgentStyleSheet = userAgentStyleSheet;
			if (lastUserAgentStyleSheet != null)
			{
				lastUserAgentStyleSheet.removePropertyChangeListener ("styleSheet", styleSheetListener);
				this.styleSheetListener = null;
			}
			if (userAgentStyleSheet != null)
			{
				styleSheetListener = new StyleSheetListener ();
				userAgentStyleSheet.addPropertyChangeListener ("styleSheet", styleSheetListener);
				styleSheetListener.propertyChange (new PropertyChangeEvent (userAgentStyleSheet, "styleSheet", null, userAgentStyleSheet.getStyleSheet ()));
			}
		}
	}
	
	/**
	 * Returns the current UserAgentStyleSheet.
	 * @return the user agent style sheet
	 */
	public UserAgentStyleSheet getUserAgentStyleSheet ()
	{
		return userAgentStyleSheet;
	}
	
	/**
	 * Set the comment display mode.
	 * 
	 * @param displayMode one of DISPLAY_MODE_DISABLED, DISPLAY_MODE_INLINE, DISPLAY_MODE_BUBBLES
	 */
	public void setDisplayMode (int displayMode)
	{
		// Same or out-of-range modes are ignored and fire no event.
		if (displayMode != this.displayMode && isValidDisplayMode (displayMode))
		{
			int oldDisplayMode = this.displayMode;
			this.displayMode = displayMode;
			boolean paused = false;
			try
			{
				if (component != null)
				{
					// Auto-update is paused so the rule switch and invalidation cause one update
					// rather than several. It is only resumed if this call paused it.
					paused = component.getViewRoot ().setAutoUpdate (false);
				}
				// The old mode's rule set is turned off before the new one is turned on; DISABLED
				// has no rule set of its own.
				if (oldDisplayMode == DISPLAY_MODE_BUBBLES)
				{
					commentBubbleRules.setEnabled (false);
				}
				else
				if (oldDisplayMode == DISPLAY_MODE_INLINE)
				{
					commentInlineRules.setEnabled (false);
				}
				if (this.displayMode == DISPLAY_MODE_BUBBLES)
				{
					commentBubbleRules.setEnabled (true);
				}
				else
				if (this.displayMode == DISPLAY_MODE_INLINE)
				{
					commentInlineRules.setEnabled (true);
				}
				updateBubbleRequirement ();
				invalidateStyleRange ();
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
			}
			finally
			{
				if (paused && component != null)
				{
					component.getViewRoot ().setAutoUpdate (true);
				}
			}
			firePropertyChange (DISPLAY_MODE_PROPERTY_NAME, oldDisplayMode, displayMode);
		}
	}
	
	/**
	 * Returns the comment display mode.
	 * 
	 * @return one of DISPLAY_MODE_DISABLED, DISPLAY_MODE_INLINE, DISPLAY_MODE_BUBBLES
	 */
	public final int getDisplayMode ()
	{
		return displayMode;
	}
	
	/**
	 * Returns true if the specified mode is a valid comment display mode.
	 * 
	 * @param displayMode the display mode to check
	 * @return true if the specified mode is valid
	 */
	private boolean isValidDisplayMode (int displayMode)
	{
		return displayMode >= DISPLAY_MODE_DISABLED && displayMode <= DISPLAY_MODE_BUBBLES;
	}
	
	final boolean isDisplayModeDisabled ()
	{
		return this.displayMode == DISPLAY_MODE_DISABLED;
	}
	
	public void setColor (int index, Color color)
	{
		annotatorFactory.setColor (index, color);
	}
	
	public Color getColor (int index)
	{
		return annotatorFactory.getColor (index);
	}
	
	public void setBackgroundColor (int index, Color backgroundColor)
	{
		annotatorFactory.setBackgroundColor (index, backgroundColor);
	}
	
	public Color getBackgroundColor (int index)
	{
		return annotatorFactory.getBackgroundColor (index);
	}
	
	public void setBorderColor (int index, Color borderColor)
	{
		annotatorFactory.setBorderColor (index, borderColor);
	}
	
	public Color getBorderColor (int index)
	{
		return annotatorFactory.getBorderColor (index);
	}
	
	/** 
	 * Set a color to be used for all user groups.
	 * 
	 * @param color the color
	 * @see #setColor(int, Color)
	 */
	public void setColorForAllUserGroups (Color color)
	{
		annotatorFactory.setColorForAllUserGroups (color);
	}
	
	/** 
	 * Set a background color to be used for all user groups.
	 * 
	 * @param backgroundColor the background color
	 * @see #setBackgroundColor(int, Color)
	 */
	public void setBackgroundColorForAllUserGroups (Color backgroundColor)
	{
		annotatorFactory.setBackgroundColorForAllUserGroups (backgroundColor);
	}
	
	/** 
	 * Set a border color to be used for all user groups.
	 * 
	 * @param borderColor the border color
	 * @see #setBorderColor(int, Color)
	 */
	public void setBorderColorForAllUserGroups (Color borderColor)
	{
		annotatorFactory.setBorderColorForAllUserGroups (borderColor);
	}
	
	/** 
	 * Set all user group styles.
	 * 
	 * @param styleRange the reference style range
	 */
	public void setAllStyles (CommentListStyleRange styleRange)
	{
		if (styleRange != null)
		{
			annotatorFactory.setAll (styleRange.annotatorFactory);
		}
	}
	
	public Color getColorByComment (Section comment)
	{
		if (comment != null)
		{
			int userGroup = getUserGroup (comment);
			return annotatorFactory.getColor (userGroup);
		}
		return null;
	}
	
	public Color getBackgroundColorByComment (Section comment)
	{
		if (comment != null)
		{
			int userGroup = getUserGroup (comment);
			return annotatorFactory.getBackgroundColor (userGroup);
		}
		return null;
	}

	public Color getBorderColorByComment (Section comment)
	{
		if (comment != null)
		{
			int userGroup = getUserGroup (comment);
			Color color = annotatorFactory.getBorderColor (userGroup);
			if (color == null)
			{
				color = annotatorFactory.getColor (userGroup);
			}
			return color;
		}
		return null;
	}

	public Annotator getAnnotatorByComment (Section comment)
	{
		if (comment != null)
		{
			int userGroup = getUserGroup (comment);
			return annotatorFactory.getAnnotator (userGroup);
		}
		return null;
	}
	
	/**
	 * Returns -1 when no author group map exists. Comments without an author map with a null
	 * author, which the group map also assigns a group.
	 */
	int getUserGroup (Section comment)
	{
		GroupMap groupMap = getAuthorGroupMap ();
		return groupMap != null ? groupMap.createGroupMapping (getAuthor (comment)) : -1;
	}

	private String getAuthor (Section comment)
	{
		if (commentList != null)
		{
			CommentConfig commentConfig = commentList.getCommentConfig ();
			if (commentConfig != null)
			{
				String author = commentConfig.getAuthor (comment);
				if (StringToolkit.hasContent (author))
				{
					return author;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing while valid, or without a style range or comment list; in that case
	 * styleRangeValid stays false and the next revalidation of the view root tries again.
	 */
	public final void validate ()
	{
		if (!styleRangeValid && commentStyleRange != null && commentList != null)
		{
			updateBubbleRequirement ();
			commentStyleRange.setStyleRanges (sectionRangeList);
			styleRangeValid = true;
		}
	}
	
	/**
	 * Only the transition from valid to invalid triggers revalidate and repaint, so repeated
	 * invalidation costs nothing extra.
	 */
	final void invalidateStyleRange ()
	{
		if (styleRangeValid)
		{
			this.styleRangeValid = false;
			if (component != null)
			{
				component.revalidate ();
				component.repaint ();
			}
		}
	}
	
	/**
	 * Returns the containing comment node for the specified box view node,
	 * <code>null</code> if there is not any.
	 * 
	 * @param boxViewNode the box view node to get the containing comment
	 *                    node for
	 * @return the containing comment node
	 */
	public final Node getContainingCommentNode (BoxViewNode boxViewNode)
	{
		// Walks up from the view node to the root and returns the first node the configuration
		// marks as a comment node.
		if (commentList != null)
		{
			CommentConfig commentConfig = commentList.getCommentConfig ();
			while (boxViewNode != null)
			{
				Node node = boxViewNode.getNode ();
				if (commentConfig.isSectionNode (node))
				{
					return (node);
				}
				boxViewNode = boxViewNode.getParent ();
			}
		}
		return null;
	}

	/**
	 * Returns the comment whose comment node contains the specified view,
	 * or null if there is none.
	 * 
	 * @param node node to return the comment for
	 * @return the comment for the specified node
	 */
	public Section getCommentByNode (BoxView node)
	{
		if (commentList != null)
		{
			return commentList.getSection (getContainingCommentNode (node));
		}
		return null;
	}
	
	/**
	 * Returns the comment with the highest priority among the comment ranges
	 * covering the specified view, or null if there is none.
	 * 
	 * @param node node to return the comment for
	 * @return the comment for the specified node
	 */
	public final Section getComment (BoxView node)
	{
		// A range relation of 1 is required before iterating; otherwise no comment is returned.
		if (commentList != null)
		{
			if (commentStyleRange != null && commentStyleRange.getRangeRelation (node) == 1)
			{
				if (styleRangeIterator.init (node) && styleRangeIterator.hasNext ())
				{
					CommentConfig commentConfig = commentList.getCommentConfig ();
					// The first range seeds the maximum. Later ranges replace it only with a
					// strictly higher priority, so on a tie the first range wins. With all
					// priorities 0, as now, the first range always wins.
					Section maxSection = getSectionByRange (styleRangeIterator.getCurRange ());
					int maxPriority = getCommentPriority (maxSection, commentConfig);
					styleRangeIterator.next ();
					while (styleRangeIterator.hasNext ())
					{
						Section section = getSectionByRange (styleRangeIterator.getCurRange ());
						int priority = getCommentPriority (section, commentConfig);
						if (priority > maxPriority)
						{
							maxSection = section;
							maxPriority = priority;
						}
						styleRangeIterator.next ();
					}
					return (maxSection);
				}
			}
		}
		return null;
	}

	/**
	 * Adds all comments covering the specified view to the given collection,
	 * creating it if needed.
	 * 
	 * @param node the view
	 * @param comments the collection to add to, may be null
	 * @return the collection, or null if nothing was added to a null collection
	 */
	public final Collection getComments (BoxView node, Collection comments)
	{
		if (commentList != null)
		{
			if (commentStyleRange != null && commentStyleRange.getRangeRelation (node) == 1)
			{
				if (styleRangeIterator.init (node))
				{
					while (styleRangeIterator.hasNext ())
					{
						Section section = getSectionByRange (styleRangeIterator.getCurRange ());
						if (section != null)
						{
							if (comments == null)
							{
								comments = new ArrayList ();
							}
							comments.add (section);
						}
						styleRangeIterator.next ();
					}
				}
			}
		}
		return comments;
	}
	
	/**
	 * Returns the comment with the highest priority in the specified list.
	 * 
	 * @param comments the comments
	 * @return the comment with the highest priority, or null if the list is empty
	 */
	public final Section getCommentByCommentList (List comments)
	{
		if (comments != null)
		{
			int commentCount = comments.size ();
			if (commentCount > 0)
			{
				CommentConfig commentConfig = commentList.getCommentConfig ();
				Section maxComment = (Section)comments.get (0);
				int maxPriority = getCommentPriority (maxComment, commentConfig);
				for (int i=1; i<commentCount; i++)
				{
					Section comment = (Section)comments.get (i);
					int priority = getCommentPriority (comment, commentConfig);
					if (priority > maxPriority)
					{
						maxComment = comment;
						maxPriority = priority;
					}
				}
				return (maxComment);
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the comment whose node follows the end of the specified range.
	 * 
	 * @param range the range
	 * @return the comment, or null
	 */
	private Section getSectionByRange (Range range)
	{
		// Ranges use OUTSIDE_MIN descriptors, so the comment node is the first node after the
		// range end.
		if (range != null)
		{
			return commentList.getSection (BoundaryPoint.getFirstNodeAfter (range.getEndContainer (), range.getEndOffset ()));
		}
		return null;
	}
	
	/**
	 * Returns the priority of the specified comment; currently the same for all comments.
	 * 
	 * @param comment the comment
	 * @param commentConfig the comment configuration
	 * @return the priority
	 */
	private int getCommentPriority (Section comment, CommentConfig commentConfig)
	{
		return (0);
	}
	
	/**
	 * Returns the GroupMap for the author.
	 * 
	 * @return the GroupMap
	 */
	final GroupMap getAuthorGroupMap ()
	{
		if (component != null)
		{
			return component.getAuthorGroupMap ();
		}
		return null;
	}
	
	/**
	 * Bubbles are requested only in bubble mode with at least one comment in the list.
	 */
	final void updateBubbleRequirement ()
	{
		bubbleRequirement.setBooleanValue (displayMode == DISPLAY_MODE_BUBBLES && commentList != null && commentList.getSize () > 0);
	}

	public static class SetDisplayModeAction
		extends IntegerPropertyAction
	{
		public SetDisplayModeAction (String name, XMLEditorKit xmlEditorKit, String actionCommand, int displayMode)
		{
			// The value 3 is passed as the action argument along with the display mode property
			// name and default value.
			super (name, true, xmlEditorKit, actionCommand, 3, DISPLAY_MODE_PROPERTY_NAME, DISPLAY_MODE_DEFAULT_VALUE);
			setNewValueConstant (displayMode);
		}
			
		protected Object getPropertyObject ()
		{
			return getComponent ().getCommentListStyleRange ();
		}
	}
	
	/**
	 * PropertyChangeListener implementation to update the author group count
	 * on changes of the author group map.
	 * 
	 */
	final class AuthorGroupMapListener
		implements PropertyChangeListener
	{
		public void propertyChange (PropertyChangeEvent event)
		{
			updateAuthorGroupCount ();
		}
	}
	
	/**
	 * The style range responsible to use the assigned colors for indication
	 * of comments.
	 * 
	 */
	final class CommentStyleRange
		extends StyleRange
	{
		/**
		 * In disabled mode every lookup returns null, so no comment coloring or annotation
		 * appears.
		 */
		public Color getColor (BoxViewNode node)
		{
			if (!isDisplayModeDisabled ())
			{
				return (getColorByComment (getComment ((BoxView)node)));
			}
			return null;
		}
		
		public Color getBackgroundColor (BoxViewNode node)
		{
			if (!isDisplayModeDisabled ())
			{
				return (getBackgroundColorByComment (getComment ((BoxView)node)));
			}
			return null;
		}
		
		protected Color getOverlayColor (BoxView node)
		{
			if (!isDisplayModeDisabled ())
			{
				return (getColorByComment (getComment (node)));
			}
			return null;
		}
		
		public Annotator getAnnotator (BoxViewNode node)
		{
			if (!isDisplayModeDisabled ())
			{
				return (getAnnotatorByComment (getComment ((BoxView)node)));
			}
			return null;
		}
	}
	
	/**
	 * These providers resolve colors from the comment node that contains the view, unlike the
	 * style range, which uses the ranges covering it.
	 */
	final class CommentColorProvider
	    implements ColorProvider
	{
		public Color getColor (CSSValueImpl value, BoxView boxView)
		{
			return (getColorByComment (getCommentByNode (boxView)));
		}
	}

	final class CommentBackgroundColorProvider
		implements ColorProvider
	{
		public Color getColor (CSSValueImpl value, BoxView boxView)
		{
			return (getBackgroundColorByComment (getCommentByNode (boxView)));
		}
	}

	final class CommentBorderColorProvider
		implements ColorProvider
	{
		public Color getColor (CSSValueImpl value, BoxView boxView)
		{
			return (getBorderColorByComment (getCommentByNode (boxView)));
		}
	}
	
	/**
	 * RevalidateListener implementation to react on the revalidation of the
	 * root view.
	 * 
	 */
	final class ViewRootListener
		implements RevalidateListener
	{
		public void revalidateComponent (RevalidateEvent event)
		{
			validate ();
		}
	}

	/**
	 * Modifies the default SectionRangeList to implement RangeList and to set the
	 * range descriptor to OUTSIDE_MIN.
	 * 
	 */
	final class SectionRangeListExt
		extends SectionRangeList
		implements RangeList
	{
		public SectionRangeListExt ()
		{
			super (RangeDescriptor.OUTSIDE_MIN);
		}
	}
	
	/**
	 * Invalidates the style range whenever the range list changes.
	 * 
	 */
	final class RangeListListener
		implements ListDataListener
	{
		public void intervalAdded (ListDataEvent event)
		{
			invalidateStyleRange ();
		}

		public void intervalRemoved (ListDataEvent event)
		{
			invalidateStyleRange ();
		}

		public void contentsChanged (ListDataEvent event)
		{
			invalidateStyleRange ();
		}
	}
	
	/**
	 * Rule sets are unselected from the old sheet before being selected in the new one, so rules
	 * from a replaced sheet do not stay active.
	 */
	final class StyleSheetListener
		implements PropertyChangeListener
	{
		public void propertyChange (PropertyChangeEvent event)
		{
			CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl)event.getOldValue ();
			CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl)event.getNewValue ();
			if (oldStyleSheet != null)
			{
				commentBubbleRules.unselect ();
				commentInlineRules.unselect ();
			}
			if (newStyleSheet != null)
			{
				commentInlineRules.select (newStyleSheet, "-ro-id", COMMENT_INLINE);
				commentBubbleRules.select (newStyleSheet, "-ro-id", COMMENT_BUBBLE);
			}
		}
	}
}
