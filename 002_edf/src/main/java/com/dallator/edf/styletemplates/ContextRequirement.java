package com.dallator.edf.styletemplates;

import com.dallator.edf.action.FormattingAction;
import com.dallator.util.beans.BooleanProperty;

import java.util.Iterator;
import java.util.Set;

/**
 * A BooleanProperty that automatically sets its boolean value 
 * to 'true' or 'false' on certain conditions so it can be used 
 * to automatically update UI components like actions without 
 * further notice.
 * 
 * In fact, this requirement supports three different states 
 * for it's boolean value. It is automatically set to true 
 * when all document paragraphs of the editor pane are in its 
 * context (context set is null or contains 'document'), and
 * to false when no paragraph is in its context (context set
 * contains 'none'). These states are called 'allowed everywhere'
 * and 'allowed nowhere'. Otherwise the value is tracked by a
 * ContextTracker.
 */
class ContextRequirement extends BooleanProperty { 
	
	/** Context is valid for the whole document and never 'false' */
    public static final short ALLOWED_EVERYWHERE = 0;
    /** Context is set to 'none' and never 'true' */
    public static final short ALLOWED_NOWHERE = 1;
    /** Context must be tracked by a ContextTracker */
    public static final short ALLOWED_IN_CONTEXT = 2;

    //~ Instance Variables /////////////////////////////////////////////////////

    private FormattingAction action;
    private TrackerListener trackerListener;
    private ContextTracker tracker;
    /** 
     * The context setting of the action. 
     * Can be one of {@link #ALLOWED_EVERYWHERE}, {@link #ALLOWED_NOWHERE} 
     * or {@link #ALLOWED_IN_CONTEXT}.
     */
    private short contextMode = ALLOWED_EVERYWHERE;

    //~ Constructors ///////////////////////////////////////////////////////////
    public ContextRequirement() {
    	// An instance without an action stays false and bind and unbind do nothing until setAction
    	// is called.
    	this(null);
    }

	public ContextRequirement(FormattingAction action) {
		super();
		this.action = action;
		
		// The requirement starts out false and only becomes true once bind has evaluated the
		// context.
		setBooleanValue(false);
	}

	//~ Methods ////////////////////////////////////////////////////////////////

    public void bind(ContextTrackerFactory factory) {
		if (action != null) {
			// The requirement is registered with the action before its value is set, so the action
			// sees the resulting change.
			action.addEnabledStateRequirement(this);
	
			// if this action has a context requirement which demands a 
			// context tracker, an appropriate tracker must be created.
			Set context = action.getContexts();
			
			// The mode is kept so that unbind knows whether a tracker listener has to be removed.
			contextMode = getRequirementType(context);
			
			switch (contextMode) {
				case ALLOWED_EVERYWHERE : {
					setBooleanValue(true);
					break;
				}
					
				case ALLOWED_NOWHERE : {
					setBooleanValue(false);
					break;
				}
					
				case ALLOWED_IN_CONTEXT : {
					if (action instanceof FormattingAction) {
						// Trackers are shared through the factory, so several requirements with
						// the same context and element list listen to one tracker.
						tracker = factory.getContextTracker( context, action.getElementList() );
							
						// The listener is created once and reused, so a repeated bind adds the
						// same instance again.
						if (trackerListener == null) trackerListener = new TrackerListener();
						tracker.add(trackerListener);
						
						// This takes the tracker's cached state, which stays false until the
						// element list fires its first change.
						setBooleanValue(tracker.isInContext());
					}
					break;
				}
			}
		}
	}

	public void unbind() {
		if (action != null) {
			action.removeEnabledStateRequirement(this);
			switch (contextMode) {
				case ALLOWED_EVERYWHERE : {
					break;
				}
				case ALLOWED_NOWHERE : {
					break;
				}
				case ALLOWED_IN_CONTEXT : {
					if (tracker != null && trackerListener != null) {
						// Removing the last listener makes the tracker unregister itself from the
						// element list.
						tracker.remove(trackerListener);
					}
					break;
				}
			}
		}
	}
    
    /**
     * Sets the action this requirement is used for.
     */
    public void setAction(FormattingAction action) {
    	this.action = action;
    }
    
    /**
     * Returns the context requirement mode of this StyleTemplate.
     * It can be {@link #ALLOWED_EVERYWHERE}, {@link #ALLOWED_NOWHERE}
     * if it's allowed everywhere or nowhere or {@link #ALLOWED_IN_CONTEXT} for
     * a concrete context.
     * @param context the template context set
     * @return context requirement mode for this template
     */
    private short getRequirementType(Set context) {
		// A null context set means no restriction, so the action is allowed everywhere.
		if (context == null) return ALLOWED_EVERYWHERE;
		else {
			for (Iterator c = context.iterator(); c.hasNext(); ) {
				String contextName = (String)c.next();
				
				// The first match decides: in a set with both document and none, the result
				// depends on iteration order.
				if (contextName.equals("document")) {
					return ALLOWED_EVERYWHERE;
				}
				else if (contextName.equals("none")) {
					return ALLOWED_NOWHERE;
				}
			}
		}
		// neither 'document' nor 'none': the context must be tracked
		return ALLOWED_IN_CONTEXT;
	}

	//~ Inner Classes //////////////////////////////////////////////////////////
	
	/**
	 * Handler class that informs a requirement listener that the 
	 * the requirement state has changed.
	 */
	private class TrackerListener implements ContextTracker.ContextTrackerListener {
		public void handleContextChange(boolean newState) {
			// Called only when the tracker's state actually changes.
			setBooleanValue(newState);
		}
	}	
	
}
