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
 The ChangeListStyleRange controls the view of the change list.
 It adds a StyleRange to the style range manager of the component and
 displays the changes in coloured form, with the color assigned to the
 user group of the corresponding author.
 It uses the info of the ChangeConfig to retrieve the corresponding author
 and type of a change.
 <br/>
 The ChangeListStyleRange has modes to specify the display mode for insertions,
 deletions and changes: default, highlight, hide (insertions and deletions
 only) and bubble (insertions and deletions only). The mode to display the
 changes can be modified at any time.
 <br/>
 If a group mapping is specified on the component, the color will be selected
 depending on the group index of the author.
 
@see			com.dallator.edf.changes.ChangeList
*/
public final class ChangeListStyleRange extends BeanObject
	{


	/**
	 A string indicating the style property of the changeList.
	*/
	public static final String CHANGE_LIST_PROPERTY_NAME = "changeList";




	/**
	 Constant for an insertion display mode.
	*/
	public static final int INSERTION_DISPLAY_MODE_UNDEFINED = 0;

	/**
	 Constant for an insertion display mode.
	*/
	public static final int INSERTION_DISPLAY_MODE_DEFAULT = 1;

	/**
	 Constant for an insertion display mode.
	*/
	public static final int INSERTION_DISPLAY_MODE_HIGHLIGHT = 2;

	/**
	 Constant for an insertion display mode.
	*/
	public static final int INSERTION_DISPLAY_MODE_HIDE = 3;

	/**
	 Constant for an insertion display mode.
	*/
	public static final int INSERTION_DISPLAY_MODE_BUBBLE = 4;

	/**
	 A string indicating the style property of the insertionDisplayMode.
	*/
	public static final String INSERTION_DISPLAY_MODE_PROPERTY_NAME = "insertionDisplayMode";

	/**
	 The default insertionDisplayMode. Set to insertionDisplayModeHighlight.
	*/
	public static final int INSERTION_DISPLAY_MODE_DEFAULT_VALUE = INSERTION_DISPLAY_MODE_HIGHLIGHT;


	/**
	 Constant for a deletion display mode.
	*/
	public static final int DELETION_DISPLAY_MODE_UNDEFINED = 0;

	/**
	 Constant for a deletion display mode.
	*/
	public static final int DELETION_DISPLAY_MODE_DEFAULT = 1;

	/**
	 Constant for a deletion display mode.
	*/
	public static final int DELETION_DISPLAY_MODE_HIGHLIGHT = 2;

	/**
	 Constant for a deletion display mode.
	*/
	public static final int DELETION_DISPLAY_MODE_HIDE = 3;

	/**
	 Constant for a deletion display mode.
	*/
	public static final int DELETION_DISPLAY_MODE_BUBBLE = 4;

	/**
	 A string indicating the style property of the deletionDisplayMode.
	*/
	public static final String DELETION_DISPLAY_MODE_PROPERTY_NAME = "deletionDisplayMode";

	/**
	 The default deletionDisplayMode. Set to deletionDisplayModeHighlight.
	*/
	public static final int DELETION_DISPLAY_MODE_DEFAULT_VALUE = DELETION_DISPLAY_MODE_HIGHLIGHT;


	/**
	 Constant for a change display mode.
	*/
	public static final int CHANGE_DISPLAY_MODE_UNDEFINED = 0;

	/**
	 Constant for a change display mode.
	*/
	public static final int CHANGE_DISPLAY_MODE_DEFAULT = 1;

	/**
	 Constant for a change display mode.
	*/
	public static final int CHANGE_DISPLAY_MODE_HIGHLIGHT = 2;

	/**
	 A string indicating the style property of the changeDisplayMode.
	*/
	public static final String CHANGE_DISPLAY_MODE_PROPERTY_NAME = "changeDisplayMode";

	/**
	 The default changeDisplayMode. Set to changeDisplayModeHighlight.
	*/
	public static final int CHANGE_DISPLAY_MODE_DEFAULT_VALUE = CHANGE_DISPLAY_MODE_HIGHLIGHT;


	/**
	 The predefined color for the user group with index 0.
	*/
	public static final Color COLOR1 = new Color(0xDC143C);

	/**
	 The predefined color for the user group with index 1.
	*/
	public static final Color COLOR2 = new Color(0x228B22);

	/**
	 The predefined color for the user group with index 2.
	*/
	public static final Color COLOR3 = new Color(0x4169E1);

	/**
	 The predefined color for the user group with index 3.
	*/
	public static final Color COLOR4 = new Color(0xDAA520);

	/**
	 The predefined color for the user group with index 4.
	*/
	public static final Color COLOR5 = new Color(0x9400D3);

	/**
	 The predefined color for the user group with index 5.
	*/
	public static final Color COLOR6 = new Color(0xFF69B4);

	/**
	 The predefined color for the user group with index 6.
	*/
	public static final Color COLOR7 = new Color(0x00BFFF);

	/**
	 The predefined color for the user group with index 7.
	*/
	public static final Color COLOR8 = new Color(0xD2691E);


	/**
	 The predefined border color for the user group with index 0.
	*/
	public static final Color BORDER_COLOR1 = new Color( 0xF4A6A6 );

	/**
	 The predefined border color for the user group with index 1.
	*/
	public static final Color BORDER_COLOR2 = new Color( 0x9ACD32 );

	/**
	 The predefined border color for the user group with index 2.
	*/
	public static final Color BORDER_COLOR3 = new Color( 0x8AAFD1 );

	/**
	 The predefined border color for the user group with index 3.
	*/
	public static final Color BORDER_COLOR4 = new Color( 0xDDD161 );

	/**
	 The predefined border color for the user group with index 4.
	*/
	public static final Color BORDER_COLOR5 = new Color( 0xDA70D6 );

	/**
	 The predefined border color for the user group with index 5.
	*/
	public static final Color BORDER_COLOR6 = new Color( 0xFFB6C1 );

	/**
	 The predefined border color for the user group with index 6.
	*/
	public static final Color BORDER_COLOR7 = new Color( 0x87CEEB );

	/**
	 The predefined border color for the user group with index 7.
	*/
	public static final Color BORDER_COLOR8 = new Color( 0xF4A460 );


	/**
	 The applied color for inserts.
	*/
	public static final Color INSERTION_COLOR = COLOR2;

	/**
	 The applied color for deletes.
	*/
	public static final Color DELETION_COLOR = COLOR1;

	/**
	 The applied color for changes.
	*/
	public static final Color CHANGE_COLOR = COLOR3;

	/**
	 The 'id' of the alternate for insertion bubbles.
	*/
	public static final String CHANGE_INSERTION_BUBBLE = "change-insertion-bubble";

	/**
	 The 'id' of the alternate for deletion bubbles.
	*/
	public static final String CHANGE_DELETION_BUBBLE = "change-deletion-bubble";

	/**
	 The context to the applied color for insert changes.
	*/
	public static final String CONTEXT_INSERTION_COLOR = "com/dallator/edf/changes/insertion-color";

	/**
	 The context to the applied color for delete changes.
	*/
	public static final String CONTEXT_DELETION_COLOR = "com/dallator/edf/changes/deletion-color";

	/**
	 The context to the applied color for complex changes.
	*/
	public static final String CONTEXT_CHANGE_COLOR = "com/dallator/edf/changes/change-color";

	/**
	 The context to the applied background color for insert changes.
	*/
	public static final String CONTEXT_INSERTION_BACKGROUND_COLOR = "com/dallator/edf/changes/insertion-background-color";

	/**
	 The context to the applied background color for delete changes.
	*/
	public static final String CONTEXT_DELETION_BACKGROUND_COLOR = "com/dallator/edf/changes/deletion-background-color";

	/**
	 The context to the applied background color for complex changes.
	*/
	public static final String CONTEXT_CHANGE_BACKGROUND_COLOR = "com/dallator/edf/changes/change-background-color";

	/**
	 The context to the applied border color for insert changes.
	*/
	public static final String CONTEXT_INSERTION_BORDER_COLOR = "com/dallator/edf/changes/insertion-border-color";

	/**
	 The context to the applied border color for delete changes.
	*/
	public static final String CONTEXT_DELETION_BORDER_COLOR = "com/dallator/edf/changes/deletion-border-color";

	/**
	 The context to the applied border color for complex changes.
	*/
	public static final String CONTEXT_CHANGE_BORDER_COLOR = "com/dallator/edf/changes/change-border-color";




	/**
	 The component this ChangeListStyleRange is joined to.
	*/
	private JXMLComponent component;

	/**
	 The style range of this ChangeListStyleRange.
	*/
	private ChangeStyleRange styleRange;

	/**
	 A flag for whether the view is valid or not.
	*/
	boolean valid;

	/**
	 The ViewRootListener of this ChangeListStyleRange.
	*/
	private ViewRootListener viewRootListener;

	/**
	 The ChangeList of this ChangeListStyleRange.
	*/
	ChangeList changeList;

	/**
	 The SectionRangeList of this ChangeListStyleRange.
	*/
	private final SectionRangeListExt sectionRangeList = new SectionRangeListExt();

	/**
	 The fullCollector of this ChangeListStyleRange.
	*/
	final ChangeViewCollector.FullCollector fullCollector;

	/**
	 The priorityCollector of this ChangeListStyleRange.
	*/
	final ChangeViewCollector.PriorityCollector priorityCollector;

	/**
	 The change typeCollector of this ChangeListStyleRange.
	*/
	final ChangeViewCollector.ChangeTypeCollector changeTypeCollector;

	/**
	 The AnnotatorFactory of this ChangeListStyleRange, used for colour the change regions.
	*/
	final AnnotatorFactory annotatorFactory = new AnnotatorFactory();

	/**
	 The AuthorGroupMapListener of this ChangeListStyleRange.
	*/
	private AuthorGroupMapListener authorGroupMapListener;

	/**
	 The ChangeStyleOverride of this ChangeListStyleRange.
	*/
	private final ChangeStyleOverride styleOverride;

	/**
	 The insertionDisplayMode of this ChangeListStyleRange.
	*/
	private int insertionDisplayMode = INSERTION_DISPLAY_MODE_DEFAULT_VALUE;

	/**
	 The deletionDisplayMode of this ChangeListStyleRange.
	*/
	private int deletionDisplayMode = DELETION_DISPLAY_MODE_DEFAULT_VALUE;

	/**
	 The changeDisplayMode of this ChangeListStyleRange.
	*/
	private int changeDisplayMode = CHANGE_DISPLAY_MODE_DEFAULT_VALUE;

	/**
	 The bubbleProperty of this ChangeListStyleRange.
	*/
	private BooleanProperty bubbleProperty = new BooleanProperty();

	/**
	 The UserAgentStyleSheet of this ChangeListStyleRange.
	*/
	UserAgentStyleSheet userAgentStyleSheet;

	/**
	 The StyleSheetListener of this ChangeListStyleRange.
	*/
	private StyleSheetListener styleSheetListener;

	/**
	 The insertionBubbleRule of this ChangeListStyleRange.
	*/
	AlternateRule insertionBubbleRule = new AlternateRule();

	/**
	 The deletionBubbleRule of this ChangeListStyleRange.
	*/
	AlternateRule deletionBubbleRule = new AlternateRule();




	/**
	 Creates a ChangeListStyleRange on a component.
	 Initially the annotator factory is filled with defaults.
	 
	 @param	component	The component to register the ChangeListStyleRange to.
	*/
	public ChangeListStyleRange( JXMLComponent component )
		{
			super();

			// register global list data listener
			sectionRangeList.addListDataListener(new RangeListListener());

			// Registration runs before the collectors below are assigned. It stays harmless
			// because validate() needs a non-null changeList and invalidateView() needs valid to
			// be true, and neither holds yet, so no collector is touched during construction.
			updateComponent(component);

			fullCollector = new ChangeViewCollector.FullCollector(this);
			priorityCollector = new ChangeViewCollector.PriorityCollector(this);
			changeTypeCollector = new ChangeViewCollector.ChangeTypeCollector(this);

			// set default user group colors
			setColorForAllTypes(0, COLOR1);
			// Group indexes 0 to 7 get the predefined COLORn and BORDER_COLORn constants in order,
			// applied to all change types. Groups at index 8 or above get no default here.
			setColorForAllTypes(1, COLOR2);
			setColorForAllTypes(2, COLOR3);
			setColorForAllTypes(3, COLOR4);
			setColorForAllTypes(4, COLOR5);
			setColorForAllTypes(5, COLOR6);
			setColorForAllTypes(6, COLOR7);
			setColorForAllTypes(7, COLOR8);
			setBorderColorForAllTypes(0, BORDER_COLOR1);
			setBorderColorForAllTypes(1, BORDER_COLOR2);
			setBorderColorForAllTypes(2, BORDER_COLOR3);
			setBorderColorForAllTypes(3, BORDER_COLOR4);
			setBorderColorForAllTypes(4, BORDER_COLOR5);
			setBorderColorForAllTypes(5, BORDER_COLOR6);
			setBorderColorForAllTypes(6, BORDER_COLOR7);
			setBorderColorForAllTypes(7, BORDER_COLOR8);

			// Created last, after all colours and registrations are in place. It receives the
			// constructor argument, not this.component.
			styleOverride = new ChangeStyleOverride(component, this);
		}

	/**
	 Sets the component of this ChangeListStyleRange.
	 Unregisters everything from the previous component and registers the
	 ChangeStyleRange, the BubbleRequirement and the color providers on the
	 new one.
	 
	 @param	component	The new value of the component for this ChangeListStyleRange.
	*/
	private void updateComponent( JXMLComponent component )
		{
			// Passing the current component again does nothing, so listeners, the style range and
			// colour providers are never registered twice.
			if(!SystemToolkit.objectEquals(component, this.component))
			{
				// Everything is detached from the old component before the field is reassigned,
				// because the removal calls need the old view root and bubble manager.
				if(this.component != null)
				{
					// remove group map listener
					this.component.removePropertyChangeListener("authorGroupMap", authorGroupMapListener);
					// Fresh listener and range objects are created for each new component, so
					// stale references are cleared here.
					authorGroupMapListener = null;

					// remove style range
					this.component.getViewRoot().getStyleRangeManager().removeStyleRange(styleRange);
					styleRange = null;

					// remove revalidate listener
					this.component.getViewRoot().getRevalidateManager().removeRevalidateLister(viewRootListener);
					viewRootListener = null;

					// remove bubble requirement
					this.component.getBubbleManager().removeBubbleRequirement(bubbleProperty);

					// remove colour providers
					ContextColorProvider contextColorProvider = this.component.getViewRoot().getColorConverter().getContextColorProvider();
					contextColorProvider.removeColorProvider(CONTEXT_INSERTION_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_DELETION_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_CHANGE_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_INSERTION_BACKGROUND_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_DELETION_BACKGROUND_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_CHANGE_BACKGROUND_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_INSERTION_BORDER_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_DELETION_BORDER_COLOR);
					contextColorProvider.removeColorProvider(CONTEXT_CHANGE_BORDER_COLOR);
		 		}

				this.component = component;

				// A null component leaves this object detached. The group count then drops to 0
				// and validate() stays a no-op, because styleRange is null.
				if(this.component != null)
				{
					// add group map listener
					authorGroupMapListener = new AuthorGroupMapListener();
					this.component.addPropertyChangeListener("authorGroupMap", authorGroupMapListener);

					// add style range
					this.styleRange = new ChangeStyleRange();
					this.component.getViewRoot().getStyleRangeManager().addLastStyleRange(this.styleRange);

					// add revalidate listener
					this.viewRootListener = new ViewRootListener();
					this.component.getViewRoot().getRevalidateManager().addRevalidateListener(this.viewRootListener);

					// add bubble requirement
					this.component.getBubbleManager().addBubbleRequirement(bubbleProperty);

					// add colour providers
					ContextColorProvider contextColorProvider = this.component.getViewRoot().getColorConverter().getContextColorProvider();
					// Each context key gets its own provider bound to one change type string. The
					// plain, background and border variants differ only in which factory colour
					// they read.
					contextColorProvider.putColorProvider(CONTEXT_INSERTION_COLOR, new ChangeColorProvider("ro-edf-insertion"));
					contextColorProvider.putColorProvider(CONTEXT_DELETION_COLOR, new ChangeColorProvider("ro-edf-deletion"));
					contextColorProvider.putColorProvider(CONTEXT_CHANGE_COLOR, new ChangeColorProvider("ro-edf-change"));
					contextColorProvider.putColorProvider(CONTEXT_INSERTION_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-insertion"));
					contextColorProvider.putColorProvider(CONTEXT_DELETION_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-deletion"));
					contextColorProvider.putColorProvider(CONTEXT_CHANGE_BACKGROUND_COLOR, new ChangeBackgroundColorProvider("ro-edf-change"));
					contextColorProvider.putColorProvider(CONTEXT_INSERTION_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-insertion"));
					contextColorProvider.putColorProvider(CONTEXT_DELETION_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-deletion"));
					contextColorProvider.putColorProvider(CONTEXT_CHANGE_BORDER_COLOR, new ChangeBorderColorProvider("ro-edf-change"));
		 		}

				// Group mapping is refreshed first so the factory's group count matches the new
				// component before the view is invalidated and rebuilt.
				refreshGroupMapping();
				invalidateView();
				validate();
			}
		}

	/**
	 Returns the component of this ChangeListStyleRange.

	 @return	The component this ChangeListStyleRange is registered to.
	*/
	public final JXMLComponent getComponent()
	    {
	    	return component;
	    }

	/**
	 Refreshes the group mapping of this ChangeListStyleRange.
	 The group count of the author group map of the component is applied to
	 the annotator factory.
	*/
	final void refreshGroupMapping()
		{
			GroupMap groupMap = getAuthorGroupMap();
			// A missing group map counts as zero groups.
			annotatorFactory.setGroupCount(groupMap != null ? groupMap.getGroupCount() : 0);
			invalidateView();
		}

	/**
	 Sets the changeList of this ChangeListStyleRange.
	 If the changeList is different, the sectionRangeList is updated, the
	 view is invalidated and a property change is fired.
	 
	 @param	changeList	The new value of the changeList for this ChangeListStyleRange.
	*/
	public void setChangeList( ChangeList changeList )
		{
			// Setting an equal list fires no event and does not touch the view.
			if(!SystemToolkit.objectEquals(changeList, this.changeList))
			{
				ChangeList oldChangeList = this.changeList;
				this.changeList = changeList;
				// Replacing the section list may itself fire list events through
				// RangeListListener, which only invalidate the view.
				sectionRangeList.setSectionList(this.changeList);

				invalidateView();

				// Listeners are notified before validate(), so they see the new list while the
				// view is still marked invalid.
				firePropertyChange(CHANGE_LIST_PROPERTY_NAME, oldChangeList, changeList);

				validate();
			}
		}

	/**
	 Returns the changeList of this ChangeListStyleRange.

	 @return	The changeList of this ChangeListStyleRange.
	*/
	public final ChangeList getChangeList()
	    {
	    	return changeList;
	    }

	/**
	 Sets the userAgentStyleSheet of this ChangeListStyleRange.
	 A listener is registered on the userAgentStyleSheet that selects the
	 change bubble alternate rules in its current style sheet.
	 
	 @param	styleSheet	The new value of the userAgentStyleSheet for this ChangeListStyleRange.
	*/
	public void setUserAgentStyleSheet( UserAgentStyleSheet styleSheet )
		{
			if(!SystemToolkit.objectEquals(styleSheet, this.userAgentStyleSheet))
			{
				UserAgentStyleSheet oldStyleSheet = this.userAgentStyleSheet;
				// The field is updated before the listeners are swapped. Bubble rules are selected
				// for the style sheet's current value now and again on each later "styleSheet"
				// change event.
				this.userAgentStyleSheet = styleSheet;

				if(oldStyleSheet != null)
				{
					oldStyleSheet.removePropertyChangeListener("styleSheet", styleSheetListener);
					styleSheetListener = null;
				}

				if(styleSheet != null)
				{
					styleSheetListener = new StyleSheetListener();
					styleSheet.addPropertyChangeListener("styleSheet", styleSheetListener);
					styleSheetListener.propertyChange(new PropertyChangeEvent(styleSheet, "styleSheet", null, styleSheet.getStyleSheet()));
				}
			}
		}

	/**
	 Returns the UserAgentStyleSheet of this ChangeListStyleRange.

	 @return	The UserAgentStyleSheet of this ChangeListStyleRange
	*/
	public UserAgentStyleSheet getUserAgentStyleSheet()
	    {
	    	return userAgentStyleSheet;
	    }

	/**
	 Sets the insertionDisplayMode of this ChangeListStyleRange.
	 One of the modes are expected:
	<ul>
		<li>INSERTION_DISPLAY_MODE_DEFAULT,</li>
		<li>INSERTION_DISPLAY_MODE_HIGHLIGHT,</li>
		<li>INSERTION_DISPLAY_MODE_HIDE or</li>
		<li>INSERTION_DISPLAY_MODE_BUBBLE.</li>
	</ul>
	 If the parameter is valid and different, the bubble state and the view
	 get invalidated and a property change is fired.
	 
	 @param	mode	The new value of the insertionDisplayMode for this ChangeListStyleRange.
	*/
	public void setInsertionDisplayMode( int mode )
		{
			// An unchanged or out-of-range mode, including UNDEFINED (0), is ignored silently and
			// fires no event.
			if(mode != insertionDisplayMode && isValidInsertionMode(mode))
			{
				int oldMode = insertionDisplayMode;
				insertionDisplayMode = mode;

				try
				{
					// The insertion bubble alternate rule is active only in BUBBLE mode. Every
					// other mode disables it.
					insertionBubbleRule.setEnabled(insertionDisplayMode == INSERTION_DISPLAY_MODE_BUBBLE);
					updateBubbleState();
					invalidateView();
		 		}
				catch(Exception e)
				{
					e.printStackTrace();
		 		}

				// The event is fired even if updating the rule or the view threw, because the mode
				// field was already changed above.
				firePropertyChange(INSERTION_DISPLAY_MODE_PROPERTY_NAME, oldMode, mode);
			}
		}

	/**
	 Returns the insertionDisplayMode of this ChangeListStyleRange.

	 @return	The insertionDisplayMode of this ChangeListStyleRange.
	*/
	public final int getInsertionDisplayMode()
	    {
	    	return insertionDisplayMode;
	    }

	private boolean isValidInsertionMode( int mode )
		{
			// The valid range is 1 to 4, so UNDEFINED can never be set.
			return (mode >= INSERTION_DISPLAY_MODE_DEFAULT && mode <= INSERTION_DISPLAY_MODE_BUBBLE);
		}

	/**
	 Sets the deletionDisplayMode of this ChangeListStyleRange.
	 One of the modes are expected:
	<ul>
		<li>DELETION_DISPLAY_MODE_DEFAULT,</li>
		<li>DELETION_DISPLAY_MODE_HIGHLIGHT,</li>
		<li>DELETION_DISPLAY_MODE_HIDE or</li>
		<li>DELETION_DISPLAY_MODE_BUBBLE.</li>
	</ul>
	 If the parameter is valid and different, the bubble state and the view
	 get invalidated and a property change is fired.
	 
	 @param	mode	The new value of the deletionDisplayMode for this ChangeListStyleRange.
	*/
	public void setDeletionDisplayMode( int mode )
		{
			// An unchanged or out-of-range mode is ignored silently and fires no event.
			if(mode != deletionDisplayMode && isValidDeletionMode(mode))
			{
				int oldMode = deletionDisplayMode;
				deletionDisplayMode = mode;

				try
				{
					// The deletion bubble alternate rule is active only in BUBBLE mode.
					deletionBubbleRule.setEnabled(deletionDisplayMode == DELETION_DISPLAY_MODE_BUBBLE);
					updateBubbleState();
					invalidateView();
		 		}
				catch(Exception e)
				{
					e.printStackTrace();
		 		}

				// The event is fired even if the update threw, because the mode field was already
				// changed.
				firePropertyChange(DELETION_DISPLAY_MODE_PROPERTY_NAME, oldMode, mode);
			}
		}

	/**
	 Returns the deletionDisplayMode of this ChangeListStyleRange.

	 @return	The deletionDisplayMode of this ChangeListStyleRange.
	*/
	public final int getDeletionDisplayMode()
	    {
	    	return deletionDisplayMode;
	    }

	private boolean isValidDeletionMode( int mode )
		{
			// The valid range is 1 to 4, so UNDEFINED can never be set.
			return (mode >= DELETION_DISPLAY_MODE_DEFAULT && mode <= DELETION_DISPLAY_MODE_BUBBLE);
		}

	/**
	 Sets the changeDisplayMode of this ChangeListStyleRange.
	 One of the modes are expected:
	<ul>
		<li>CHANGE_DISPLAY_MODE_DEFAULT or</li>
		<li>CHANGE_DISPLAY_MODE_HIGHLIGHT.</li>
	</ul>
	 If the parameter is valid and different, the bubble state and the view
	 get invalidated and a property change is fired.
	 
	 @param	mode	The new value of the changeDisplayMode for this ChangeListStyleRange.
	*/
	public void setChangeDisplayMode( int mode )
		{
			// Change mode accepts only DEFAULT and HIGHLIGHT; there are no hide or bubble modes
			// for changes.
			if(mode != changeDisplayMode && isValidChangeMode(mode))
			{
				int oldMode = changeDisplayMode;
				changeDisplayMode = mode;

				try
				{
					updateBubbleState();
					invalidateView();
		 		}
				catch(Exception e)
				{
					e.printStackTrace();
		 		}

				firePropertyChange(CHANGE_DISPLAY_MODE_PROPERTY_NAME, oldMode, mode);
			}
		}

	/**
	 Returns the changeDisplayMode of this ChangeListStyleRange.

	 @return	The changeDisplayMode of this ChangeListStyleRange.
	*/
	public final int getChangeDisplayMode()
	    {
	    	return changeDisplayMode;
	    }

	private boolean isValidChangeMode( int mode )
		{
			// The valid range is 1 to 2.
			return (mode >= CHANGE_DISPLAY_MODE_DEFAULT && mode <= CHANGE_DISPLAY_MODE_HIGHLIGHT);
		}

	/**
	 Returns if the section is highlighted by the current settings of the
	 change modes.
	
	 @param	section	a section to check
	 @return	true if highlighted, else false.
	*/
	final boolean isHighlighted( Section section )
		{
			// Only HIGHLIGHT mode colours a section. A null section or an unknown type is never
			// highlighted.
			if(section != null)
			{
				String type = getType(section);
				if(type != null)
				{
					if(type.equals("ro-edf-insertion"))
					{
						return (insertionDisplayMode == INSERTION_DISPLAY_MODE_HIGHLIGHT);
			 		}

					if(type.equals("ro-edf-deletion"))
					{
						return (deletionDisplayMode == DELETION_DISPLAY_MODE_HIGHLIGHT);
			 		}

					if(type.equals("ro-edf-change"))
					{
						return (changeDisplayMode == CHANGE_DISPLAY_MODE_HIGHLIGHT);
			 		}
		 		}
	 		}

			return false;
		}

	/**
	 Sets the color of the type, user group index in the annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the new color to set.
	*/
	public void setColor( String type, int groupIndex, Color color )
		{
			annotatorFactory.setColor(type, groupIndex, color);
		}

	/**
	 Returns the defined color of the type and user group index in the
	 annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @return	the color that has been defined for this condition, or null, if no special color is assigned.
	*/
	public Color getColor( String type, int groupIndex )
		{
			return annotatorFactory.getColor(type, groupIndex);
		}

	/**
	 Sets the background color of the type, user group index in the
	 annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the new background color to set.
	*/
	public void setBackgroundColor( String type, int groupIndex, Color color )
		{
			annotatorFactory.setBackgroundColor(type, groupIndex, color);
		}

	/**
	 Returns the defined background color of the type and user group index in the
	 annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @return	the background color that has been defined for this condition, or null, if no special color is assigned.
	*/
	public Color getBackgroundColor( String type, int groupIndex )
		{
			return annotatorFactory.getBackgroundColor(type, groupIndex);
		}

	/**
	 Sets the border color of the type, user group index in the
	 annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the new border color to set.
	*/
	public void setBorderColor( String type, int groupIndex, Color color )
		{
			annotatorFactory.setBorderColor(type, groupIndex, color);
		}

	/**
	 Returns the defined border color of the type and user group index in the
	 annotatorFactory.
	 
	 @param	type	The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	groupIndex	Zero-based index of the user group.
	 @return	the border color that has been defined for this condition, or null, if no special color is assigned.
	*/
	public Color getBorderColor( String type, int groupIndex )
		{
			return annotatorFactory.getBorderColor(type, groupIndex);
		}

	/**
	 Sets the color of the user group index for all types in the
	 annotatorFactory.
	 
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the color to assign to all types of the user group.
	*/
	public void setColorForAllTypes( int groupIndex, Color color )
		{
			annotatorFactory.setColorForAllTypes(groupIndex, color);
		}

	/**
	 Sets the background color of the user group index for all types in the
	 annotatorFactory.
	 
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the background color to assign to all types of the user group.
	*/
	public void setBackgroundColorForAllTypes( int groupIndex, Color color )
		{
			annotatorFactory.setBackgroundColorForAllTypes(groupIndex, color);
		}

	/**
	 Sets the border color of the user group index for all types in the
	 annotatorFactory.
	 
	 @param	groupIndex	Zero-based index of the user group.
	 @param	color	the border color to assign to all types of the user group.
	*/
	public void setBorderColorForAllTypes( int groupIndex, Color color )
		{
			annotatorFactory.setBorderColorForAllTypes(groupIndex, color);
		}

	/**
	 Sets the color of all groups for the type of the annotatorFactory.
	 
	 @param	changeType	 The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	color	the color to assign to the given type of all user groups.
	*/
	public void setColorForAllUserGroups( String changeType, Color color )
		{
			annotatorFactory.setColorForAllUserGroups(changeType, color);
		}

	/**
	 Sets the background color of all groups for the type of the annotatorFactory.
	 
	 @param	changeType	 The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	color	the background color to assign to the given type of all user groups.
	*/
	public void setBackgroundColorForAllUserGroups( String changeType, Color color )
		{
			annotatorFactory.setBackgroundColorForAllUserGroups(changeType, color);
		}

	/**
	 Sets the border color of all groups for the type of the annotatorFactory.
	 
	 @param	changeType	 The type of the change: "ro-edf-insertion", "ro-edf-deletion", "ro-edf-change" or null.
	 @param	color	the border color to assign to the given type of all user groups.
	*/
	public void setBorderColorForAllUserGroups( String changeType, Color color )
		{
			annotatorFactory.setBorderColorForAllUserGroups(changeType, color);
		}

	/**
	 Writes all style properties of the given ChangeListStyleRange into this.
	
	 @param	range	the ChangeListStyleRange to get the styles from.
	*/
	public void setAllStyles( ChangeListStyleRange range )
		{
			// A null source is ignored and leaves the current styles unchanged.
			if(range != null)
				annotatorFactory.setAll(range.annotatorFactory);
		}

	/**
	 Gets the color of the change from the annotator factory, depending on
	 the type and user group of the change.
	
	 @param	change	the change to get the color of.
	 @return	the color of the change, or null.
	*/
	public Color getColorByChange( Section change )
		{
			if(change != null)
				return annotatorFactory.getColor(getType(change), getGroupIndex(change));

			return null;
		}

	/**
	 Gets the background color of the change from the annotator factory,
	 depending on the type and user group of the change.
	
	 @param	change	the change to get the background color of.
	 @return	the background color of the change, or null.
	*/
	public Color getBackgroundColorByChange( Section change )
		{
			if(change != null)
				return annotatorFactory.getBackgroundColor(getType(change), getGroupIndex(change));

			return null;
		}

	/**
	 Gets the border color of the change, depending of the type and user
	 group.
	 If no border color is found, the color of the type and group is
	 returned. If that is not found either, null is returned.
	
	 @param	change	the change to get the border color of.
	 @return	the border color of the change.
	*/
	public Color getBorderColorByChange( Section change )
		{
			if(change != null)
			{
				String type = getType(change);
				int groupIndex = getGroupIndex(change);

				Color color = annotatorFactory.getBorderColor(type, groupIndex);
				// A missing border colour falls back to the plain colour for the same type and
				// group.
				if(color == null)
				{
					color = annotatorFactory.getColor(type, groupIndex);
		 		}

				return color;
	 		}

			return null;
		}

	/**
	 Gets the annotator of the change, depending of the type and user group.
	
	 @param	change	the change to get the annotator from.
	 @return	the annotator of the change, or null.
	*/
	public Annotator getAnnotatorByChange( Section change )
		{
			if(change != null)
				return annotatorFactory.getAnnotator(getType(change), getGroupIndex(change));

			return null;
		}

	/**
	 Returns the group index of a given section.
	 
	 @param	change	the section to parse.
	 @return	the user group index of the section, or -1 if no group map is defined.
	*/
	int getGroupIndex( Section change )
		{
			GroupMap groupMap = getAuthorGroupMap();
			if(groupMap != null)
			{
				String author = getAuthor(change);
				// The author may be null here when the change has no usable author. The returned
				// index comes from the group map.
				return groupMap.createGroupMapping(author);
			}

			// Without a group map every change maps to group -1.
			return -1;
		}

	/**
	 Returns the author of a given section.
	 Returns null if not found.
	
	 @param	change	the change to check of.
	 @return	The string author identification in the document of the change.
	*/
	private String getAuthor( Section change )
		{
			if(changeList != null)
			{
				ChangeConfig changeConfig = changeList.getChangeConfig();
				if(changeConfig != null)
				{
					String content = changeConfig.getAuthor(change);
					// An empty author string is treated like a missing one.
					if(StringToolkit.hasContent(content))
						return content;
		 		}
	 		}

			return null;
		}

	/**
	 Returns the type of a given section.
	 Returns null if not found.
	
	 @param	change	the change to check of.
	 @return	The string type identification in the document of the change.
	*/
	String getType( Section change )
		{
			if(changeList != null)
			{
				ChangeConfig changeConfig = changeList.getChangeConfig();
				if(changeConfig != null)
				{
					String content = changeConfig.getType(change);
					// An empty type string is treated like a missing one, so it matches none of
					// the three type names.
					if(StringToolkit.hasContent(content))
						return content;
		 		}
	 		}

			return null;
		}

	/**
	 Validates this ChangeListStyleRange if it is not already valid.
	 If valid is false, the bubbleState is updated, the styleRange's
	 style ranges are set to the sectionRangeList and the flag is set to
	 true.
	*/
	public final void validate()
		{
			// Validation is deferred until a style range, meaning a component, and a change list
			// both exist. Until then valid stays false.
			if(!valid && styleRange != null && changeList != null)
			{
				updateBubbleState();
				// The section range list is handed to the style range as its ranges, so later list
				// changes are seen through the same object.
				styleRange.setStyleRanges(sectionRangeList);
				valid = true;
			}
		}

	/**
	 Invalidates the view. Sets valid to false and revalidates and repaints
	 the component entirely.
	*/
	final void invalidateView()
		{
			// Only the first invalidation after a validation triggers revalidate and repaint, so
			// repeated calls are cheap. If the view was never validated, no repaint happens here.
			if(valid)
			{
				valid = false;

				if(component != null)
				{
					component.revalidate();
					component.repaint();
		 		}
	 		}
		}

	/**
	 Returns the styleRange.
	
	 @return	the ChangeStyleRange.
	*/
	final StyleRange getStyleRange()
		{
			return styleRange;
		}

	/**
	 Finds a change of the given type at the range of the given boxView.
	 
	 @param	boxView	the boxView to check.
	 @param	changeType	the needed type of the change.
	 @return	the found change, or null.
	*/
	Section findChangeByType( BoxView boxView, String changeType )
		{
			Section section = null;

			if(changeList != null)
			{
				ChangeCollector changeCollector = changeList.getChangeCollector();

				ChangeConfig changeConfig = changeList.getChangeConfig();

				// A fresh config is built per lookup, filtered to changes of the requested type at
				// the box view's range.
				ChangeCollectorConfig changeCollectorConfig = new ChangeCollectorConfig();
				changeCollectorConfig.setRangeRelation(new RangeRelation(2, 4, 2, 4));
				changeCollectorConfig.setReturnType(1);
				changeCollectorConfig.addChangeFilter(new ChangeConfig.TypeHandler(changeConfig, changeType, true));

				// A null section is returned when no change of the requested type is found.
				section = (Section) changeCollector.find(boxView.getBoxViewRange(), false, changeCollectorConfig);
	 		}

			return section;
		}

	/**
	 Returns the changes corresponding to a box view.
	 
	 @param	boxView	the box view to collect the changes of.
	 @param	result	the collection to collect into.
	 @return	a collection of all changes of the given box view.
	*/
	public final Collection getChanges( BoxView boxView, Collection result )
		{
			return fullCollector.collect(boxView, result);
		}

	/**
	 Works on a list of changes and returns one of them depending on the type.
	 
	 Returns the first change with the highest type priority: deletions
	 first, then insertions, then changes.
	
	 @param	sections	the list of section from which one should be returned.
	 @return	the change with the highest priority, or null if the list is null or empty.
	*/
	public final Section getChangeByChangeList( List sections )
		{
			if(sections != null)
			{
				int size = sections.size();
				// The change list must be non-null whenever the list is non-empty, because its
				// config is read without a check.
				if(size > 0)
				{
					// read the changeList
					ChangeConfig changeConfig = changeList.getChangeConfig();

					// get first change
					Section firstSection = (Section) sections.get(0);
					// store found priority
					int priority = getTypePriority(firstSection, changeConfig);

					// iterate through sorted list
					for(int i = 1; i < size; i++)
					{
						Section currentSection = (Section) sections.get(i);
						int currentPriority = getTypePriority(currentSection, changeConfig);

						// is a higher priority
						if(currentPriority > priority)
						{
							priority = currentPriority;
							firstSection = currentSection;
				 		}
			 		}

					return firstSection;
		 		}
	 		}

			return null;
		}

	/**
	 Works on a change and returns it's priority depending on the type.
	 
	 @param	section	the section to read the priority from.
	 @param	changeConfig	the changeConfig to get the right type from the section.
	 @return	the weighting of the stated section's type.
	*/
	int getTypePriority( Section section, ChangeConfig changeConfig )
		{
			// evaluate inserts and deletes over changes
			String sectionType = changeConfig.getType(section);
			// Priorities are deletion 3, insertion 2, change 1, and 0 for null or unknown types.
			if(sectionType != null)
			{
				// second highest is insert
				if(sectionType.equals("ro-edf-insertion"))
				{
					return 2;
				}
				// highest is delete
				else if(sectionType.equals("ro-edf-deletion"))
				{
					return 3;
				}
				// then the changes follow at last
				else if(sectionType.equals("ro-edf-change"))
				{
					return 1;
				}
	 		}

			return 0;
		}

	/**
	 Returns to a given node of the BoxViewNode structure the nearest
	 enclosing change declaration node.
	 
	 @param	lnode	the BoxViewNode to start the search from.
	 @return	the change declaration node, or null.
	*/
	public final Node getContainingChangeNode( BoxViewNode lnode )
		{
			if(changeList != null)
			{
				ChangeConfig changeConfig = changeList.getChangeConfig();

				BoxViewNode parentNode = lnode;
				// The search walks from the node up through its ancestors and returns the first
				// section node, which is the nearest enclosing one. A null node or a missing list
				// gives null.
				while(parentNode != null)
				{
					Node node = parentNode.getNode();

					if(changeConfig.isSectionNode(node))
					{
						return node;
			 		}

					// get next parent node
					parentNode = parentNode.getParent();
		 		}
	 		}

			return null;
		}

	/**
	 Returns from a given node of the BoxViewNode structure whether the node
	 is a change declaration node or not.
	 
	 @param	lnode	the BoxViewNode to check.
	 @param	checkAnonymousNode	whether the anonymous node is checked, if the box view has no node.
	 @return	true if the node is a change declaration node, else false.
	*/
	public final boolean isChangeNodeBoxView( BoxViewNode lnode, boolean checkAnonymousNode )
		{
			if(lnode != null && changeList != null)
			{
				ChangeConfig changeConfig = changeList.getChangeConfig();
				if(changeConfig != null)
				{
					// With checkAnonymousNode set, a box view without its own node is judged by
					// its anonymous node.
					Node node = checkAnonymousNode ? lnode.getNodeOrAnonymousNode() : lnode.getNode();

					return changeConfig.isSectionNode(node);
		 		}
	 		}

			return false;
		}

	/**
	 Returns the authorGroupMap defined by the enclosing component or null,
	 if none is defined.
	 
	 @return	the defined groupMap.
	*/
	final GroupMap getAuthorGroupMap()
		{
			if(component != null)
			{
				return component.getAuthorGroupMap();
			}

			return null;
		}

	/**
	 Updates the bubble state of the BubbleManager of the component.
	 The BubbleProperty is set true, if one bubble mode is found.
	*/
	final void updateBubbleState()
		{
			// The bubble manager is asked for bubbles whenever insertions or deletions are in
			// BUBBLE mode. Change mode never contributes.
			bubbleProperty.setBooleanValue(insertionDisplayMode == INSERTION_DISPLAY_MODE_BUBBLE || deletionDisplayMode == DELETION_DISPLAY_MODE_BUBBLE);
		}

	final class AuthorGroupMapListener implements PropertyChangeListener
		{

			/**
			 The AuthorGroupMapListener implements PropertyChangeListener and
			 tracks the changes of the components authorGroupMap.
			*/
			public AuthorGroupMapListener()
				{
					super();
				}

			/**
			 Calls refreshGroupMapping to reassign the group mapping.
			 
			 @param	event	the event to process.
			*/
			public void propertyChange( PropertyChangeEvent event )
				{
					// Group count changes reset the factory and invalidate the view, so colours
					// are recomputed per group.
					refreshGroupMapping();
				}

		}

	final class ChangeColorProvider implements ColorProvider
		{

			private final String changeType;

			/**
			 Creates a ChangeColorProvider that returns a color for a given
			 BoxView node depending on the wanted type.
			 
			 @param	changeType	the wanted type to return a color for.
			*/
			public ChangeColorProvider( String changeType )
				{
					super();
					this.changeType = changeType;
				}

			/**
			 Returns the color of the defined changeType at the given BoxView.
			 
			 @param	value	the CSSValue that tracks the given BoxView node.
			 @param	boxView	the BoxView node to look in for the section with wanted type.
			 @return	the color defined for the type and the user group of the found section.
			*/
			public Color getColor( CSSValueImpl value, BoxView boxView )
				{
					// A colour is returned only when a change of this provider's type covers the
					// box view. Otherwise null signals that the colour is unknown.
					Section section = findChangeByType(boxView, changeType);
					if(section != null)
					{
						return annotatorFactory.getColor(changeType, getGroupIndex(section));
					}

					// unknown color
					return null;
				}

		}

	final class ChangeBackgroundColorProvider implements ColorProvider
		{

			private final String changeType;

			/**
			 Creates a ChangeBackgroundColorProvider that returns a color for a given
			 BoxView node depending on the wanted type.
			 
			 @param	changeType	the wanted type to return a color for.
			*/
			public ChangeBackgroundColorProvider( String changeType )
				{
					super();
					this.changeType = changeType;
				}

			/**
			 Returns the background color of the defined changeType at the given BoxView.
			 
			 @param	value	the CSSValue that tracks the given BoxView node.
			 @param	boxView	the BoxView node to look in for the section with wanted type.
			 @return	the background color defined for the type and the user group of the found section.
			*/
			public Color getColor( CSSValueImpl value, BoxView boxView )
				{
					Section section = findChangeByType(boxView, changeType);
					if(section != null)
					{
						return annotatorFactory.getBackgroundColor(changeType, getGroupIndex(section));
					}

					// unknown color
					return null;
				}

		}

	final class ChangeBorderColorProvider implements ColorProvider
		{

			private final String changeType;

			/**
			 Creates a ChangeBorderColorProvider that returns a color for a given
			 BoxView node depending on the wanted type.
			 
			 @param	changeType	the wanted type to return a color for.
			*/
			public ChangeBorderColorProvider( String changeType )
				{
					super();
					this.changeType = changeType;
				}

			/**
			 Returns the border color of the defined changeType at the given BoxView.
			 
			 @param	value	the CSSValue that tracks the given BoxView node.
			 @param	boxView	the BoxView node to look in for the section with wanted type.
			 @return	the border color defined for the type and the user group of the found section.
			*/
			public Color getColor( CSSValueImpl value, BoxView boxView )
				{
					Section section = findChangeByType(boxView, changeType);
					if(section != null)
					{
						return annotatorFactory.getBorderColor(changeType, getGroupIndex(section));
					}

					// unknown color
					return null;
				}

		}

	final class ChangeStyleRange extends StyleRange
		{

			/**
			 Creates the style range that is specific to the enclosing ChangeListStyleRange.
			*/
			public ChangeStyleRange()
				{
					super();
				}

			/**
			 Returns the color of the section with the highest priority of the specified node.
			 
			 @param	lnode	the currently rendered node.
			 @return	the specified color or null if no highlighted section is found.
			*/
			public Color getColor( BoxViewNode lnode )
				{
					// Change declaration nodes themselves are never coloured, so the markup shows
					// as is. Other nodes are cast to BoxView for the priority lookup.
					if (!isChangeNodeBoxView(lnode, true))
					{
						Section section = priorityCollector.findPrioritySection((BoxView) lnode);
						// A section that is found but not in HIGHLIGHT mode gets no colour.
						if(isHighlighted(section))
						{
							return getColorByChange(section);
				 		}
			 		}

					return null;
				}

			/**
			 Returns the background color of the section with the highest priority of
			 the specified node.
			 
			 @param	lnode	the currently rendered node.
			 @return	the specified background color or null if no highlighted section is found.
			*/
			public Color getBackgroundColor( BoxViewNode lnode )
				{
					if (!isChangeNodeBoxView(lnode, true))
					{
						Section section = priorityCollector.findPrioritySection((BoxView) lnode);
						if(isHighlighted(section))
						{
							return getBackgroundColorByChange(section);
				 		}
			 		}

					return null;
				}

			/**
			 Returns the overlay color of the section with the highest priority of
			 the specified view.
			 
			 If the currentBoxView is a change node, the method returns null, such
			 that the change declaration is shown as it is.

			 @param	lnode	the currently rendered node.
			 @return	the specified overlay color or null if no highlighted section is found.
			*/
			protected Color getOverlayColor( BoxView lnode )
				{
					// Overlays use the plain colour of the prioritised section, not its background
					// colour.
					if (!isChangeNodeBoxView(lnode, true))
					{
						Section section = priorityCollector.findPrioritySection(lnode);
						if(isHighlighted(section))
						{
							return getColorByChange(section);
				 		}
			 		}

					return null;
				}

			/**
			 Returns the annotator for the node according to the annotator
			 factory of this ChangeListStyleRange.
			 
			 @param	lnode	the node to search the sectionRangeList.
			 @return	the found annotator for section with the highest priority, else a null reference.
			*/
			public Annotator getAnnotator( BoxViewNode lnode )
				{
					// Annotators follow the same rule: none for change nodes or for sections that
					// are not highlighted.
					if (!isChangeNodeBoxView(lnode, true))
					{
						Section section = priorityCollector.findPrioritySection((BoxView) lnode);
						if(isHighlighted(section))
						{
							return getAnnotatorByChange(section);
				 		}
			 		}

					return null;
				}

		}

	final class RangeListListener implements ListDataListener
		{

			/**
			 The RangeListListener is implemented to track changes of the list
			 and to invalidate the view.
			*/
			public RangeListListener()
				{
					super();
				}

			/**
			 If a interval has been added, the view is invalidated.
			 
			 @param	event	the fired ListDataEvent to be processed.
			*/
			public void intervalAdded( ListDataEvent event )
				{
					// Any change to the section list only marks the view invalid. Rebuilding waits
					// for the next validate().
					invalidateView();
				}

			/**
			 If a interval has been removed, the view is invalidated.
			 
			 @param	event	the fired ListDataEvent to be processed.
			*/
			public void intervalRemoved( ListDataEvent event )
				{
					invalidateView();
				}

			/**
			 If a interval has been changed, the view is invalidated.
			 
			 @param	event	the fired ListDataEvent to be processed.
			*/
			public void contentsChanged( ListDataEvent event )
				{
					invalidateView();
				}

		}

	final class SectionRangeListExt extends SectionRangeList implements RangeList
		{

			/**
			 The range list of the sections of the change list, used as the
			 style ranges of the styleRange.
			*/
			public SectionRangeListExt()
				{
					super(RangeDescriptor.OUTSIDE_MAX);
				}

		}

	final class StyleSheetListener implements PropertyChangeListener
		{

			/**
			 The StyleSheetListener implements PropertyChangeListener and
			 tracks the changes of the style sheet of the userAgentStyleSheet.
			*/
			public StyleSheetListener()
				{
					super();
				}

			/**
			 When the styleSheet value changes, the old value removes all
			 alternate definitions and the new value (if set) sets them.
			 
			 @param	event	the fired PropertyChangeEvent to react on.
			*/
			public void propertyChange( PropertyChangeEvent event )
				{
					CSSStyleSheetImpl oldStyleSheet = (CSSStyleSheetImpl) event.getOldValue();
					CSSStyleSheetImpl newStyleSheet = (CSSStyleSheetImpl) event.getNewValue();

					// The old alternate selections are dropped before the new style sheet is
					// searched, so the rules never refer to two style sheets.
					if(oldStyleSheet != null)
					{
						insertionBubbleRule.unselect();
						deletionBubbleRule.unselect();
		 			}

					if(newStyleSheet != null)
					{
						// The bubble rules are looked up by their "-ro-id" value in the new style
						// sheet.
						insertionBubbleRule.select(newStyleSheet, "-ro-id", CHANGE_INSERTION_BUBBLE);
						deletionBubbleRule.select(newStyleSheet, "-ro-id", CHANGE_DELETION_BUBBLE);
		 			}
				}

		}

	final class ViewRootListener implements RevalidateListener
		{

			/**
			 The ViewRootListener implements RevalidateListener and forces the validation
			 of the ChangeListStyleRange.
			*/
			public ViewRootListener()
				{
					super();
				}

			/**
			 Validates if the view has not been valid before.
			 
			 @param	event	the event to process
			*/
			public void revalidateComponent( RevalidateEvent event )
				{
					// Each view root revalidation re-runs validate(), which rebuilds only if
					// invalidateView() cleared the flag in the meantime.
					validate();
				}

		}

}
