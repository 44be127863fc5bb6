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
 * Displays comments of a comment list either inline or as bubbles.
 *
 * The different colors for each comment are delivered by an
 * AnnotatorFactory, one set of colors per author group.
 *
 * The inline annotation of a comment is identified via the set annotator.
 */
public final class CommentListStyleRange extends BeanObject {

	public static final int DISPLAY_MODE_UNDEFINED = 0;
	/**
	 * Display mode that defines, that every overlapping style range is ignored,
	 * i.e. as if the style range is not registered at XMLComponent.
	 */
	public static final int DISPLAY_MODE_DISABLED = 1;

	/**
	 * Display mode that defines, that the comment list list displays the
	 * comments of the comment range by applying its style rule to the
	 * annotation.
	 */
	public static final int DISPLAY_MODE_INLINE = 2;

	/**
	 * Display mode that defines, that the comment list displays the comments
	 * as bubbles.
	 */
	public static final int DISPLAY_MODE_BUBBLES = 3;

	public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode"; //$NON-NLS-1$

	public static final int DISPLAY_MODE_DEFAULT_VALUE = DISPLAY_MODE_INLINE;

	public static final java.awt.Color BACKGROUND_COLOR1 = new java.awt.Color(0xFFCECE);
	public static final java.awt.Color BACKGROUND_COLOR2 = new java.awt.Color(0xD5E8AB);
	public static final java.awt.Color BACKGROUND_COLOR3 = new java.awt.Color(0xCBDBEF);
	public static final java.awt.Color BACKGROUND_COLOR4 = new java.awt.Color(0xF7F0B7);
	public static final java.awt.Color BACKGROUND_COLOR5 = new java.awt.Color(0xEAC0E9);
	public static final java.awt.Color BACKGROUND_COLOR6 = new java.awt.Color(0xFFE0E5);
	public static final java.awt.Color BACKGROUND_COLOR7 = new java.awt.Color(0xC4E5F2);
	public static final java.awt.Color BACKGROUND_COLOR8 = new java.awt.Color(0xF4D3B7);

	public static final java.awt.Color BORDER_COLOR1 = new java.awt.Color(0xF4A6A6);
	public static final java.awt.Color BORDER_COLOR2 = new java.awt.Color(0x9ACD32);
	public static final java.awt.Color BORDER_COLOR3 = new java.awt.Color(0x8AAFD1);
	public static final java.awt.Color BORDER_COLOR4 = new java.awt.Color(0xDDD161);
	public static final java.awt.Color BORDER_COLOR5 = new java.awt.Color(0xDA70D6);
	public static final java.awt.Color BORDER_COLOR6 = new java.awt.Color(0xFFB6C1);
	public static final java.awt.Color BORDER_COLOR7 = new java.awt.Color(0x87CEEB);
	public static final java.awt.Color BORDER_COLOR8 = new java.awt.Color(0xF4A460);

	/**
	 * The id value for the inline comment rule
	 */
	public static final String COMMENT_INLINE = "comment-inline";

	/**
	 * The id value for the bubble comment rule
	 */
	public static final String COMMENT_BUBBLE = "comment-bubble";

	/**
	 * The context name of the annotation color provider
	 */
	public static final String CONTEXT_COLOR = "com/dallator/edf/comments/color";

	/**
	 * The context name of the annotation background color provider
	 */
	public static final String CONTEXT_BACKGROUND_COLOR = "com/dallator/edf/comments/background-color";

	/**
	 * The context name of the annotation border color provider
	 */
	public static final String CONTEXT_BORDER_COLOR = "com/dallator/edf/comments/border-color";

	/**
	 * The component that posses this style range
	 */
	private JXMLComponent component;

	/**
	 * The style range
	 */
	private CommentStyleRange commentStyleRange;

	/**
	 * Whether the style ranges have been set, so that later changes have to
	 * be notified to the component
	 */
	boolean dirty;

	/**
	 * Listener for revalidation
	 */
	private ViewRootListener viewRootListener;

	/**
	 * Style range iterator
	 */
	private final StyleRangeIterator iterator;

	/**
	 * The comment list used by this style range
	 */
	CommentList commentList;

	/**
	 * The range list
	 */
	final private SectionRangeListExt sectionRangeList = new SectionRangeListExt();

	/**
	 * The factory that represents the colors
	 */
	final AnnotatorFactory colorFactory = new AnnotatorFactory();

	/**
	 * The listener for changes of the author group map
	 */
	private AuthorGroupMapListener authorGroupMapListener;

	/**
	 * The display mode
	 */
	private int displayMode = DISPLAY_MODE_DEFAULT_VALUE;

	/**
	 * Requirement that requests to use bubbles for displaying comments
	 */
	private BooleanProperty bubbleRequirement = new BooleanProperty();

	/**
	 * The user agent style sheet
	 */
	UserAgentStyleSheet userAgentStyleSheet;

	/**
	 * Listener of style sheet changes
	 */
	private StyleSheetListener styleSheetListener;

	/**
	 * The rule for inline annotations
	 */
	AlternateRule inlineRule = new AlternateRule(true);

	/**
	 * The rule for bubble annotations
	 */
	AlternateRule bubbleRule = new AlternateRule();

	/**
	 * Creates a new comment list style range.
	 *
	 * @param component
	 *                  the component that posses this style range
	 */
	public CommentListStyleRange(JXMLComponent component) {
		sectionRangeList.addListDataListener(new RangeListListener());
		setComponent(component);
		// The iterator must be built after setComponent, because setComponent creates the comment
		// style range it iterates; with a null component it receives a null range.
		this.iterator = new StyleRangeIterator(commentStyleRange);

		// user colors
		setBackgroundColor(0, BACKGROUND_COLOR1);
		setBackgroundColor(1, BACKGROUND_COLOR2);
		setBackgroundColor(2, BACKGROUND_COLOR3);
		setBackgroundColor(3, BACKGROUND_COLOR4);
		setBackgroundColor(4, BACKGROUND_COLOR5);
		setBackgroundColor(5, BACKGROUND_COLOR6);
		setBackgroundColor(6, BACKGROUND_COLOR7);
		setBackgroundColor(7, BACKGROUND_COLOR8);

		setBorderColor(0, BORDER_COLOR1);
		setBorderColor(1, BORDER_COLOR2);
		setBorderColor(2, BORDER_COLOR3);
		setBorderColor(3, BORDER_COLOR4);
		setBorderColor(4, BORDER_COLOR5);
		setBorderColor(5, BORDER_COLOR6);
		setBorderColor(6, BORDER_COLOR7);
		setBorderColor(7, BORDER_COLOR8);
	}

	/**
	 * Internal method: Registers the style range to the component
	 *
	 * @param component
	 *                  the component that posses this style range
	 */
	private void setComponent(JXMLComponent component) {
		// Nothing happens when the same component is set again. This prevents listeners, the style
		// range and color providers from being registered twice.
		if (!SystemToolkit.objectEquals(component, this.component)) {
			if (this.component != null) { // deregister stuff from the
										  // component
				this.component.removePropertyChangeListener("authorGroupMap", authorGroupMapListener);
				authorGroupMapListener = null;
				// Everything registered below is removed here in the same set. Adding a
				// registration below without removing it here would leave it attached to the old
				// component.
				this.component.getViewRoot().getStyleRangeManager().removeStyleRange(commentStyleRange);
				commentStyleRange = null;
				this.component.getViewRoot().getRevalidateManager().removeRevalidateLister(viewRootListener);
				viewRootListener = null;
				this.component.getBubbleManager().removeBubbleRequirement(this.bubbleRequirement);

				ContextColorProvider colorProvider = this.component.getViewRoot().getColorConverter().getContextColorProvider();
				colorProvider.removeColorProvider(CONTEXT_COLOR);
				colorProvider.removeColorProvider(CONTEXT_BACKGROUND_COLOR);
				colorProvider.removeColorProvider(CONTEXT_BORDER_COLOR);
			}

			this.component = component;

			if (this.component != null) { // register stuff to the component
				authorGroupMapListener = new AuthorGroupMapListener();
				this.component.addPropertyChangeListener("authorGroupMap", authorGroupMapListener);

				this.commentStyleRange = new CommentStyleRange();
				// The range is added with addFirstStyleRange rather than appended, so it takes the
				// first position in the component's style range manager.
				this.component.getViewRoot().getStyleRangeManager().addFirstStyleRange(this.commentStyleRange);

				this.viewRootListener = new ViewRootListener();
				this.component.getViewRoot().getRevalidateManager().addRevalidateListener(this.viewRootListener);

				this.component.getBubbleManager().addBubbleRequirement(this.bubbleRequirement);

				// now register the color providers at the color converter
				ContextColorProvider colorProvider = this.component.getViewRoot().getColorConverter().getContextColorProvider();
				// These providers resolve colors through the three context names. They find the
				// comment by walking up to the enclosing comment node, not through the style
				// range.
				colorProvider.putColorProvider(CONTEXT_COLOR, new CommentColorProvider());
				colorProvider.putColorProvider(CONTEXT_BACKGROUND_COLOR, new CommentBackgroundColorProvider());
				colorProvider.putColorProvider(CONTEXT_BORDER_COLOR, new CommentBorderColorProvider());
			}

			// Groups are refreshed first so the color factory's group count matches the new
			// component's author map before the view is refreshed and revalidated.
			refreshGroups();
			refreshView();
			validate();
		}
	}

	/**
	 * Returns the component that posses this style range.
	 *
	 * @return the component
	 */
	public final JXMLComponent getComponent() {
		return component;
	}

	/**
	 * Updates the group mapping of the color factory.
	 */
	final void refreshGroups() {
		GroupMap groupMap = getAuthorGroupMap();
		// With no component or no author group map, the group count becomes 0.
		colorFactory.setGroupCount(groupMap != null ? groupMap.getGroupCount() : 0);
		refreshView();
	}

	/**
	 * Sets the comment list this style range is registered.
	 *
	 * @param commentList the comments list
	 */
	public void setCommentList(CommentList commentList) {
		if (!SystemToolkit.objectEquals(commentList, this.commentList)) {
			this.commentList = commentList;
			// The range list follows the comment list. Its list-data events then reach
			// RangeListListener and cause a refresh.
			this.sectionRangeList.setSectionList(this.commentList);

			refreshView();
			validate();
		}
	}

	/**
	 * Returns the comment list that is used by this style range.
	 *
	 * @return the comment list
	 */
	public CommentList getCommentList() {
		return commentList;
	}

	public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
		if (!SystemToolkit.objectEquals(userAgentStyleSheet, this.userAgentStyleSheet)) {
			UserAgentStyleSheet oldStyleSheet = this.userAgentStyleSheet;
			this.userAgentStyleSheet = userAgentStyleSheet;

			// The old listener is detached before the new one is attached, so only the current
			// sheet is observed. The rules are selected for the sheet's current value on
			// registering and again when its "styleSheet" property later changes.
			if (oldStyleSheet != null) {
				oldStyleSheet.removePropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener = null;
			}

			if (this.userAgentStyleSheet != null) {
				styleSheetListener = new StyleSheetListener();
				this.userAgentStyleSheet.addPropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener.propertyChange(new PropertyChangeEvent(this.userAgentStyleSheet, "styleSheet", null, this.userAgentStyleSheet.getStyleSheet()));
			}
		}
	}

	/**
	 * Returns the user agent style sheet that is used by this style range.
	 *
	 * @return the user agent style sheet
	 */
	public UserAgentStyleSheet getUserAgentStyleSheet() {
		return userAgentStyleSheet;
	}

	/**
	 * Sets the display mode.
	 *
	 * @see #DISPLAY_MODE_DISABLED
	 * @see #DISPLAY_MODE_INLINE
	 * @see #DISPLAY_MODE_BUBBLES
	 *
	 * @param displayMode
	 *                    the display mode
	 */
	public void setDisplayMode(int displayMode) {
		// Values outside DISABLED..BUBBLES, including UNDEFINED, are ignored silently. No event is
		// fired for them.
		if (displayMode != this.displayMode && isValidDisplayMode(displayMode)) {
			int oldDisplayMode = this.displayMode;
			this.displayMode = displayMode;

			// disable active displays
			boolean wasAutoUpdate = false;
			try {
				if (component != null) {
					// Auto update is switched off so that the rule toggles and the refresh are
					// handled as one change. It is switched back on only if it was on before, so
					// an outer caller that had it off keeps it off.
					wasAutoUpdate = component.getViewRoot().setAutoUpdate(false);
				}

				// The old mode's rule is disabled before the new one is enabled. This way at most
				// one of the inline and bubble rules is active. DISABLED enables neither rule.
				if (oldDisplayMode == DISPLAY_MODE_BUBBLES) {
					bubbleRule.setEnabled(false);
				} else if (oldDisplayMode == DISPLAY_MODE_INLINE) {
					inlineRule.setEnabled(false);
				}

				if (this.displayMode == DISPLAY_MODE_BUBBLES) {
					bubbleRule.setEnabled(true);
				} else if (this.displayMode == DISPLAY_MODE_INLINE) {
					inlineRule.setEnabled(true);
				}

				// The bubble requirement depends on the new mode, so it has to be updated after
				// displayMode is assigned.
				updateBubbleRequirement();

				refreshView();
			} catch (Exception e) {
				// Failures are printed and swallowed. The new mode stays set and the change event
				// below is still fired.
				e.printStackTrace();
			} finally {
				if (wasAutoUpdate && component != null) {
					component.getViewRoot().setAutoUpdate(true);
				}
			}

			// The event reports the mode as stored, even if enabling the rules failed above.
			firePropertyChange(DISPLAY_MODE_PROPERTY_NAME, oldDisplayMode, displayMode);
		}
	}

	/**
	 * Returns the display mode.
	 *
	 * @return the display mode
	 */
	public final int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Checks whether the given display mode is allowed or not.
	 *
	 * @param displayMode the testing display mode
	 *
	 * @return true if the given display mode is allowed, false otherwise
	 */
	private boolean isValidDisplayMode(int displayMode) {
		return (displayMode >= DISPLAY_MODE_DISABLED && displayMode <= DISPLAY_MODE_BUBBLES);
	}

	/**
	 * Checks whether the display mode is set to see comments or not.
	 *
	 * @return true if the display mode is set to some visual displaying modus
	 *         or false if there is nothing displayed
	 */
	final boolean isDisplayModeDisabled() {
		return (displayMode == DISPLAY_MODE_DISABLED);
	}

	//////////////////////////////////////////////////////////////////////////////
	// >>> Multiple User Group Colors
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the annotation color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @param color      the annotation color
	 */
	public void setColor(int groupIndex, java.awt.Color color) {
		colorFactory.setColor(groupIndex, color);
	}

	/**
	 * Returns the annotation color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @return the annotation color
	 */
	public java.awt.Color getColor(int groupIndex) {
		return colorFactory.getColor(groupIndex);
	}

	/**
	 * Sets the annotation background color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @param color      the annotation background color
	 */
	public void setBackgroundColor(int groupIndex, java.awt.Color color) {
		colorFactory.setBackgroundColor(groupIndex, color);
	}

	/**
	 * Returns the annotation background color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @return the annotation background color
	 */
	public java.awt.Color getBackgroundColor(int groupIndex) {
		return colorFactory.getBackgroundColor(groupIndex);
	}

	/**
	 * Sets the annotation border color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @param color      the annotation border color
	 */
	public void setBorderColor(int groupIndex, java.awt.Color color) {
		colorFactory.setBorderColor(groupIndex, color);
	}

	/**
	 * Returns the annotation border color of the group at the given index.
	 *
	 * @param groupIndex the group index
	 * @return the annotation border color
	 */
	public java.awt.Color getBorderColor(int groupIndex) {
		return colorFactory.getBorderColor(groupIndex);
	}

	/**
	 * Sets the annotation color for all user groups.
	 *
	 * @param color the annotation color to set
	 */
	public void setColorForAllUserGroups(java.awt.Color color) {
		colorFactory.setColorForAllUserGroups(color);
	}

	/**
	 * Sets the annotation background color for all user groups.
	 *
	 * @param color the annotation background color to set
	 */
	public void setBackgroundColorForAllUserGroups(java.awt.Color color) {
		colorFactory.setBackgroundColorForAllUserGroups(color);
	}

	/**
	 * Sets the border color for all user groups.
	 *
	 * @param value the value to set
	 */
	public void setBorderColorForAllUserGroups(java.awt.Color value) {
		colorFactory.setBorderColorForAllUserGroups(value);
	}

	/**
	 * Copies the color settings from the given style range's color factory to
	 * this style range's color factory.
	 *
	 * @param commentListStyleRange the style range to copy the settings from
	 */
	public void setAllStyles(CommentListStyleRange commentListStyleRange) {
		if (commentListStyleRange != null) {
			// Only the color factory settings are copied. The display mode, comment list and
			// component stay as they are. A null source is ignored.
			colorFactory.setAll(commentListStyleRange.colorFactory);
		}
	}

	/**
	 * Returns the annotation color of the given comment.
	 *
	 * @param comment the comment
	 * @return the annotation color
	 */
	public java.awt.Color getColorByComment(Section comment) {
		if (comment != null) {
			int index = getGroupIndex(comment);
			return colorFactory.getColor(index);
		}

		return null;
	}

	/**
	 * Returns the annotation background color of the given comment.
	 *
	 * @param comment the comment
	 * @return the annotation background color
	 */
	public java.awt.Color getBackgroundColorByComment(Section comment) {
		if (comment != null) {
			int index = getGroupIndex(comment);
			return colorFactory.getBackgroundColor(index);
		}

		return null;
	}

	/**
	 * Returns the annotation border color of the given comment.
	 *
	 * @param comment the comment
	 * @return the annotation border color
	 */
	public java.awt.Color getBorderColorByComment(Section comment) {
		if (comment != null) {
			int index = getGroupIndex(comment);
			java.awt.Color annotationBorderColor = colorFactory.getBorderColor(index);
			// If a group has no border color, the annotation color of that group is used instead.
			return (annotationBorderColor != null ? annotationBorderColor : colorFactory.getColor(index));
		}

		return null;
	}

	/**
	 * Returns the annotator that is used to define the annotation of a comment
	 * of the given group.
	 *
	 * @param comment the comment
	 * @return the annotator
	 */
	public Annotator getAnnotatorByComment(Section comment) {
		if (comment != null) {
			int index = getGroupIndex(comment);
			return colorFactory.getAnnotator(index);
		}

		return null;
	}

	/**
	 * Returns the group index of the comment.
	 *
	 * @param comment the comment whose group index has to be returned
	 *
	 * @return the index of the group of the given comment
	 */
	int getGroupIndex(Section comment) {
		GroupMap groupMap = getAuthorGroupMap();
		if (groupMap != null) {
			// The author may be null when no config or no non-empty author exists. The result is
			// whatever the group map assigns to that author.
			return groupMap.createGroupMapping(getAuthor(comment));
		}

		// The value -1 means there is no author group map. It is passed to the color factory as
		// is.
		return -1;
	}

	/**
	 * Returns the author of a comment.
	 *
	 * @param comment the comment whose author is returned
	 *
	 * @return the author of the given comment, null if the author cannot be
	 *         found
	 */
	private String getAuthor(Section comment) {
		if (commentList != null) {
			CommentConfig commentConfig = commentList.getCommentConfig();
			if (commentConfig != null) {
				String author = commentConfig.getAuthor(comment);
				// An empty author is treated the same as a missing one.
				if (StringToolkit.hasContent(author)) {
					return author;
				}
			}
		}

		return null;
	}

	/**
	 * Validates this style range. That means that the style range will create
	 * a map of the comments and internally needs further recalculation.
	 */
	public final void validate() {
		// The dirty flag works as a cycle: validate hands the ranges to the style range and sets
		// it, then refreshView clears it and revalidates the component. That revalidation calls
		// validate again through ViewRootListener, so the ranges are handed over once per refresh
		// and not on every revalidation.
		if (!dirty && commentStyleRange != null && commentList != null) {
			updateBubbleRequirement();
			// This requires both a registered style range and a comment list. Without either,
			// nothing is handed over and dirty stays false, so refreshView does nothing.
			commentStyleRange.setStyleRanges(sectionRangeList);
			dirty = true;
		}
	}

	/**
	 * Refreshes the view if the comment list triggers some update.
	 * The component will be notified to reshape itself if something internal
	 * of this style range has been changed.
	 */
	final void refreshView() {
		// If validate has not run since the last refresh, this returns without repainting. Calling
		// refreshView twice in a row therefore triggers at most one revalidate.
		if (dirty) {
			dirty = false;
			if (component != null) {
				component.revalidate();
				component.repaint();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// >>> Supporting methods for returning the comment of a box view node
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the first node that is configured as a comment by the comment
	 * list starting from the node of the given box view node.
	 *
	 * @param boxViewNode the box view node from which the search should proceed
	 *
	 * @return the first node that is configured as a comment, null if this box
	 *         view node is not a part of any comment
	 */
	public final Node getContainingCommentNode(BoxViewNode boxViewNode) {
		BoxViewNode sectionNode = boxViewNode;
		if (commentList != null) {
			CommentConfig config = this.commentList.getCommentConfig();
			while (sectionNode != null) {
				Node domNode = sectionNode.getNode();
				// The search walks from the given node up through its parents. The first
				// ancestor-or-self the config calls a section node is returned, so the innermost
				// comment wins.
				if (config.isSectionNode(domNode)) {
					return domNode;
				}
				sectionNode = sectionNode.getParent();
			}
		}

		return null;
	}

	/**
	 * Returns the comment that contains the given box node or null if this
	 * node is not covered by any comment.
	 *
	 * @param boxViewNode the node whose comment should be returned
	 *
	 * @return the comment that contains the given node, null if this box node
	 *         is not covered by any comment
	 */
	public Section getCommentByNode(BoxView boxViewNode) {
		if (commentList != null) {
			return commentList.getSection(getContainingCommentNode(boxViewNode));
		}

		return null;
	}

	/**
	 * Returns the comment for the given view. If the view's range is covered
	 * with multiple overlapping comments than the one with the highest rank
	 * is returned, or the first one found if the ranks are equal.
	 *
	 * @param view the view whose comment should be returned
	 *
	 * @return the comment of this view or null if the view does not belong to
	 *         any comment
	 */
	final Section getSectionForView(BoxView view) {
		if (commentList != null && commentStyleRange != null) {
			// Only a range relation of 1 is resolved to a comment. Any other relation yields null.
			int rangeRelation = commentStyleRange.getRangeRelation(view);
			if (rangeRelation == 1) {
				// Views that the change list marks as change nodes never get a comment color. This
				// check needs a component, which is always present whenever commentStyleRange is
				// set.
				if (!isChangeNode(view)) {
					if (iterator.init(view) && iterator.hasNext()) {
						CommentConfig commentConfig = commentList.getCommentConfig();
						// The first range found is the starting candidate. A later comment
						// replaces it only with a strictly higher rank, so on ties the first one
						// stays. Since rank returns 0 for every comment, the first one is always
						// returned.
						Section comment = getSectionByRange(iterator.getCurRange());
						int commentRank = rank(comment, commentConfig);
						iterator.next();
						while (iterator.hasNext()) {
							Section curComment = getSectionByRange(iterator.getCurRange());
							int curCommentRank = rank(curComment, commentConfig);
							if (curCommentRank > commentRank) {
								commentRank = curCommentRank;
								comment = curComment;
							}
							iterator.next();
						}

						return comment;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the comments for the given view.
	 *
	 * @param view     the view whose comments should be returned
	 * @param comments the collection the comments are added to, may be null
	 *
	 * @return the collection containing the comments of this view, or the
	 *         given collection if the view does not belong to any comment
	 */
	@SuppressWarnings("unchecked")
	public final Collection getComments(BoxView view, Collection comments) {
		if (commentList != null && commentStyleRange != null) {
			int rangeRelation = commentStyleRange.getRangeRelation(view);
			if (rangeRelation == 1) {
				if (iterator.init(view)) {
					while (iterator.hasNext()) {
						// Ranges that do not map to a section are skipped.
						Section curComment = getSectionByRange(iterator.getCurRange());
						if (curComment != null) {
							// The collection is created lazily. A null argument comes back as null
							// when no comment is found, otherwise as a new list.
							if (comments == null) {
								comments = new java.util.ArrayList();
							}
							comments.add(curComment);
						}
						iterator.next();
					}
				}
			}
		}
		return comments;
	}

	public final Section getCommentByCommentList(List commentList) {
		if (commentList != null) {
			int commentCount = commentList.size();
			if (commentCount > 0) {
				Section comment = (Section)commentList.get(0);
				CommentConfig commentConfig = this.commentList.getCommentConfig();
				int rank = rank(comment, commentConfig);
				for (int i=1; i<commentCount; i++) {
					Section curComment = (Section)commentList.get(i);
					int commentRank = rank(curComment, commentConfig);
					// Strict comparison keeps the earliest entry on equal ranks. For example, with
					// ranks [0, 0, 0] the element at index 0 is returned.
					if (commentRank > rank) {
						rank = commentRank;
						comment = curComment;
					}
				}

				return comment;
			}
		}

		return null;
	}

	/**
	 * Returns the comment definition of the given style range.
	 *
	 * @param range the style range whose comment definition should be returned
	 *
	 * @return the comment definition of the given style range or null if there
	 *         is no section containing this style range
	 */
	private Section getSectionByRange(Range range) {
		if (range != null) {
			// The comment is looked up by the first node after the range's end boundary, not by
			// the start.
			return commentList.getSection(BoundaryPoint.getFirstNodeAfter(range.getEndContainer(), range.getEndOffset()));
		}

		return null;
	}

	/**
	 * Returns the rank of a comment; all comments currently share the same rank.
	 */
	private int rank(Section comment, CommentConfig commentConfig) {
		int rank = 0;
		return rank;
    }

	/**
	 * Returns the author group map of the component or null if no component is
	 * available.
	 *
	 * @return the author group map or null
	 */
	final GroupMap getAuthorGroupMap() {
		return (component != null ? component.getAuthorGroupMap() : null);
	}

	/**
	 * Updates the requirement for bubbles in case that the display mode is
	 * set to bubbles and the comment list has at least one entry.
	 */
	final void updateBubbleRequirement() {
		// Bubbles are requested only in bubble mode with a non-empty comment list. An empty list
		// drops the requirement even in bubble mode.
		bubbleRequirement.setBooleanValue(displayMode == DISPLAY_MODE_BUBBLES &&
				commentList != null && commentList.getSize() > 0);
	}

	/**
	 * Returns true if the given view is marked as a changed node, false
	 * otherwise.
	 *
	 * @param view the view to check
	 *
	 * @return true if the view belongs to a change node
	 */
	private boolean isChangeNode(BoxView view) {
		return component.getChangeListStyleRange().isChangeNodeBoxView(view, false);
	}

	//////////////////////////////////////////////////////////////////////////////
	// >>> Inner classes
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Action for setting the display mode.
	 */
	public static class SetDisplayModeAction extends IntegerPropertyAction {

		public SetDisplayModeAction(String iconName, XMLEditorKit editorKit, String command, int displayMode) {
			// The property handled is displayMode, with INLINE as its default. Each action
			// instance sets the single mode passed to it.
			super(iconName, true, editorKit, command, 3, DISPLAY_MODE_PROPERTY_NAME, DISPLAY_MODE_DEFAULT_VALUE);
			setNewValueConstant(displayMode);
		}

		@Override
		protected Object getPropertyObject() {
			// The action acts on the comment list style range of its own component.
			return getComponent().getCommentListStyleRange();
		}
	}

	/**
	 * Listens to changes of the author group map of the component.
	 */
	final class AuthorGroupMapListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			// A change in the author map changes the group count and therefore the colors, so the
			// view is refreshed.
			refreshGroups();
		}
	}

	/**
	 * The style range for this comment list
	 */
	final class CommentStyleRange extends StyleRange {

	    public Color getColor(BoxViewNode boxViewNode) {
	    	// In DISABLED mode every color and annotator query returns null, so the range acts as
	    	// if it were not registered.
	    	if (!isDisplayModeDisabled()) {
	    		return CommentListStyleRange.this.getColorByComment(CommentListStyleRange.this.getSectionForView((BoxView)boxViewNode));
	    	}

	    	return null;
	    }

	    public java.awt.Color getBackgroundColor(BoxViewNode boxViewNode) {
	    	if (!isDisplayModeDisabled()) {
	    		return CommentListStyleRange.this.getBackgroundColorByComment(CommentListStyleRange.this.getSectionForView((BoxView)boxViewNode));
	    	}

	    	return null;
	    }

	    protected Color getOverlayColor(BoxView boxView) {
	    	if (!isDisplayModeDisabled()) {
	    		return CommentListStyleRange.this.getColorByComment(CommentListStyleRange.this.getSectionForView(boxView));
	    	}

	    	return null;
	    }

		@Override
		public Annotator getAnnotator(BoxViewNode boxViewNode) {
			if (!isDisplayModeDisabled()) {
	    		return CommentListStyleRange.this.getAnnotatorByComment(CommentListStyleRange.this.getSectionForView((BoxView)boxViewNode));
	    	}

	    	return null;
		}
	}

	/**
	 * Provides the annotation color of the comment containing a view.
	 */
	final class CommentColorProvider implements ColorProvider {
		public java.awt.Color getColor(CSSValueImpl cssValueImpl, BoxView boxView) {
			return CommentListStyleRange.this.getColorByComment(CommentListStyleRange.this.getCommentByNode(boxView));
		}
	}

	final class CommentBackgroundColorProvider implements ColorProvider {
		public java.awt.Color getColor(CSSValueImpl cssValueImpl, BoxView boxView) {
			return CommentListStyleRange.this.getBackgroundColorByComment(CommentListStyleRange.this.getCommentByNode(boxView));
		}
	}

	final class CommentBorderColorProvider implements ColorProvider {
		public java.awt.Color getColor(CSSValueImpl cssValueImpl, BoxView boxView) {
			return CommentListStyleRange.this.getBorderColorByComment(CommentListStyleRange.this.getCommentByNode(boxView));
		}
	}

	/**
	 * Revalidation listener
	 */
	final class ViewRootListener implements RevalidateListener {

		public void revalidateComponent(RevalidateEvent e) {
			// Each revalidation of the view root tries to hand the ranges over again. After the
			// first hand-over, validate does nothing until refreshView clears dirty.
			validate();
		}
	}

	final class SectionRangeListExt extends SectionRangeList implements RangeList {

		public SectionRangeListExt() {
			// The list is built with RangeDescriptor.OUTSIDE_MIN.
			super(RangeDescriptor.OUTSIDE_MIN);
		}
	}

	final class RangeListListener implements ListDataListener {

		public void intervalAdded(ListDataEvent e) {
			// Any change in the range list triggers a refresh, but a repaint happens only if
			// validate has run since the last refresh.
			refreshView();
		}

		public void intervalRemoved(ListDataEvent e) {
			refreshView();
		}

		public void contentsChanged(ListDataEvent e) {
			refreshView();
		}

	}

	/**
	 * Listens to changes for the user agent style sheet
	 */
	final class StyleSheetListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl)evt.getOldValue();
			CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl)evt.getNewValue();

			// Both rules are unselected from the old sheet before being selected in the new one.
			// When a sheet is only added, the unselect step is skipped; when a sheet is only
			// removed, the select step is skipped.
			if (oldStyleSheet != null) {
				bubbleRule.unselect();
				inlineRule.unselect();
			}
			if (newStyleSheet != null) {
				// The rules are found by the "-ro-id" property matching COMMENT_INLINE or
				// COMMENT_BUBBLE in the new style sheet.
				inlineRule.select(newStyleSheet, "-ro-id", COMMENT_INLINE);
				bubbleRule.select(newStyleSheet, "-ro-id", COMMENT_BUBBLE);
			}
		}
	}
}
