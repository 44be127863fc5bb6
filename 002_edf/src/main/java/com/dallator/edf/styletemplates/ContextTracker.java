package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Object that tracks the state of a context. The state is 'tracked'
 * when a given ElementList of Nodes, Blocks or BlockFragmentLists
 * changes. The tracker object also takes care for adding and removing
 * ElementListListeners to the associated ElementList in case of nobody
 * being interested in it.
 */
public class ContextTracker extends ListenerList { 

    //~ Instance Variables /////////////////////////////////////////////////////

	private ElementListListener elementListListener;

	private Set contextSet;

	private ElementList elementList;
	
	private boolean inContext;
	private ContextTrackerFactory factory;

	
	private static final ListenerList.SingleParamHandler contextHandler = new ContextHandler(); 


    //~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new ContextTracker Object, which tracks changes to the 
	 * given ElementList in the context defined by the specified set of
	 * context type strings, setting it's inContext state to fire appropriate 
	 * events to its listeners.
	 *  
	 * @param contextSet set of context type strings
	 * @param elementList list of document elements
	 */
	public ContextTracker(Set contextSet, ElementList elementList, ContextTrackerFactory factory) {
		super();
		this.contextSet = contextSet;
		this.elementList = elementList;
		this.factory = factory;
		this.inContext = false;
	}

	//~ Methods ////////////////////////////////////////////////////////////////
	
    /**
	 * Adds a listener and registers an ElementListListener for this Object
	 * if it is the first listener.
	 * 
	 * @param listener ContextTrackerListener
	 */
	public void add(Object listener) {
		super.add(listener);
		
		// The element list listener is registered only while at least one listener exists;
		// setRegistered ignores repeated registration.
		if (!isEmpty()) {
			if (elementListListener == null) {
				elementListListener = new ElementListListener();
			}
			elementListListener.setRegistered(true);
		}
	}
	
	
	/**
	 * Removes a listener and unregisters an ElementListListener for this Object
	 * if it is the last listener to be removed.
	 * 
	 * @param listener ContextTrackerListener
	 */
	public boolean remove(Object listener) {
		final boolean result = super.remove(listener);
		
		if (isEmpty()) {
			// Unregistering from the element list when no listeners remain lets the list drop this
			// tracker.
			elementListListener.setRegistered(false);
		}
		return result;
	}
	
	
	/**
	 * Notifies interested parties of any changed context state.
	 */
	private void notifyContextChange() {
		// The state is recomputed on every list event, but listeners are notified only when it
		// changes.
		final boolean newState = computeContext(factory.getEditorKit());
		if (inContext != newState) {
			// Listeners are fired before inContext is updated, so during the callback isInContext
			// still returns the old state.
			fireEvent(Boolean.valueOf(newState), contextHandler);
			
			inContext = newState;
		}
	}

	/**
	 * Determines if a given ElementList of ElementSpecs is in
	 * the context that is defined by a given context type set.
	 * The editorKit is needed for accessing DOM nodes within 
	 * the list. If any node's context set does not match the 
	 * given context set, it is considered to be not in context.
	 * It is also not in context if it's node's context set is 
	 * null or empty.
	 */
	private boolean computeContext( XMLEditorKit xmlEditorKit ) {
		// An empty or missing list, or no editor kit, is never in context.
		if ( xmlEditorKit == null || elementList == null || elementList.getSize() == 0 ) return false;
		for ( int i = 0, size = elementList.getSize(); i < size; i++ ) {
			final Object elementSpec = elementList.getElementAt( i );
			// Every entry must match; one mismatch or an unknown entry type makes the whole list
			// out of context.
			if ( elementSpec instanceof Node ) {
				if ( !nodeMatchesContext( ( Node )elementSpec, xmlEditorKit ) ) {
					return false;
				}
			} else if ( elementSpec instanceof Block ) {
				final Block block = ( Block )elementSpec;
				if ( !nodeMatchesContext( block.getBlockContainer(), xmlEditorKit ) ) {
					return false;
				}
			} else if ( elementSpec instanceof BlockFragmentList ) {
				final BlockFragmentList list = (BlockFragmentList)elementSpec;
				for ( int j = 0; j < list.size(); j++ ) {
					// For a fragment list, the node checked for each fragment is its start
					// container.
					Node node = ((BoundaryContainer)list.get(j)).getStartContainer();
					if ( !nodeMatchesContext( node, xmlEditorKit ) ) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;	
	}

	
	/**
	 * Compares the specified context set with the node context of the 
	 * given node.
	 * 
	 * @return true if the context sets share at least one context type.
	 */
	private boolean nodeMatchesContext(Node node, XMLEditorKit xmlEditorKit) {
		if ( node == null || xmlEditorKit == null ) return false;

		final Set nodeContext = xmlEditorKit.getNodeContext( node );
		if (nodeContext == null || nodeContext.isEmpty()) return false;
		
		String contextNodeType = null;

		// It is enough that one context name of this tracker appears in the node's context.
		for (final Iterator i = contextSet.iterator(); i.hasNext(); ) {
			contextNodeType = (String)i.next();

			if (nodeContext.contains(contextNodeType)) {
				return true;
			}
		}
		
		return false;
	}

	Set getContextSet() {
		return contextSet;
	}

	ElementList getElementList() {
		return elementList;
	}

	boolean isInContext() {
		return inContext;
	}

	
	/**
	 * Trackers are equal when both the element list and the context set are equal; hashCode is not
	 * overridden.
	 */
	public boolean equals(Object o) {
		if (o instanceof ContextTracker) {
			ContextTracker tracker = (ContextTracker)o;
			return matchesElementList(tracker.getElementList()) && matchesContextSet(tracker.getContextSet());
		}
		return false;
	}	

	/**
	 * Determines if a given contextSet is the same as the 
	 * one within this Object.
	 * 
	 * @param contextSet the context set to test.
	 * @return true if both context sets contain the 
	 * same values.
	 */
	private boolean matchesContextSet(Set contextSet) {
		return this.contextSet.equals(contextSet);
	}	
	
	
	/**
	 * Determines if the ElementList the ContextTracker monitors is the same.
	 * 
	 * @param elementList to monitor.
	 * @return true if ElementList is the same/equal.
	 */
	private boolean matchesElementList(ElementList elementList) {
		return this.elementList.equals(elementList);
	}

	//~ Inner Classes //////////////////////////////////////////////////////////
	
	/**
	 * Special ListDataListener ... triggers re-computation of the context state
	 * of a requirement.
	 */
	private class ElementListListener implements ListDataListener {

		/** If true, the listener is currently registered. */
		boolean registered = false;

		/**
		 * Sets a new value for the registered status. If set to true and the Listener 
		 * is not already registered, it is registered. If set to false and the
		 * Listener is currently registered, it is unregistered form the ELementList.
		 * Otherwise this method does nothing more.
		 */
		private void setRegistered(boolean register) {
			
			// register this listener:
			if (register && !registered) {
				// The listener registers the tracker's single instance, which is also the instance
				// this method belongs to.
				elementList.addListDataListener(elementListListener);
				registered = true;
			}
			
			// unregister this listener:
			else if (!register && registered) {
				elementList.removeListDataListener(elementListListener);
				registered = false;
			}
		}
		
		//~ Methods ////////////////////////////////////////////////////////////
		
		public void contentsChanged(ListDataEvent event) {
			notifyContextChange();
		}

		public void intervalAdded(ListDataEvent event) {
			notifyContextChange();
		}

		public void intervalRemoved(ListDataEvent event) {
			notifyContextChange();
		}
	}
	
	public interface ContextTrackerListener {
		public void handleContextChange(boolean isValidContext);
	}

	/** Class that fires a context state change event. */
	private static final class ContextHandler implements ListenerList.SingleParamHandler {
		/**
		 * The event parameter is the new state, boxed as a Boolean by notifyContextChange.
		 */
		public void handleEvent(Object listener, Object newState) {
			((ContextTrackerListener)listener).handleContextChange(((Boolean)newState).booleanValue());
		}
	}
}
