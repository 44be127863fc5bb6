package com.dallator.xml.core.view.css.floats;

import com.dallator.util.ListenerList;
import com.dallator.util.SortedArraySet;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.TreeStructureListener;

import java.util.ArrayList;

/**
 * Caches the floated boxes of one view tree. Any box added or removed through the tree structure
 * manager drops the cached set, and the next getFloatSet call rebuilds it.
 */
public class FloatCache {

	private ViewRoot viewRoot;
	private ListenerList listeners;
	private SortedArraySet floatSet;
	private boolean invalid = true;

	public FloatCache( ViewRoot viewRoot ) {
		this.viewRoot = viewRoot;
		viewRoot.getTreeStructureManager().addTreeStructureListener( new ViewTreeListener() );
	}

	public ViewRoot getViewRoot() {
		return viewRoot;
	}

	/**
	 * Listeners are notified only on the change to invalid, so several tree changes before the
	 * next getFloatSet produce a single notification.
	 */
	public void invalidate() {
		if ( !invalid ) {
			invalid = true;
			floatSet = null;
			notifyCacheListeners();
		}
	}

	/**
	 * Drops the cached set, as for a new or changed view tree.
	 */
	public void clear() {
		invalidate();
	}

	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * Adds the given InvalidationListener to this cache.
	 */
	public void addListener( InvalidationListener listener ) {
		if ( listeners == null ) {
			listeners = new ListenerList();
		}
		listeners.add( listener );
	}

	/**
	 * Removes the given InvalidationListener from this cache.
	 */
	public void removeListener( InvalidationListener listener ) {
		if ( listeners != null ) {
			listeners.remove( listener );
		}
	}

	/**
	 * Notify all listeners listening on this cache, that this cache is invalid
	 * now.
	 */
	private void notifyCacheListeners() {
		if ( listeners != null ) {
			int size = listeners.size();
			if ( size > 0 ) {
				// Iterates over a copy, so a listener may add or remove listeners during its
				// callback. An exception from one listener is logged and the remaining listeners
				// still run.
				Object[] aListeners = listeners.toArray();
				for ( int i = 0; i < size; i++ ) {
					try {
						( (InvalidationListener)aListeners[ i ] ).cacheChanged();
					}
					catch ( Throwable e ) {
						viewRoot.logException( e );
					}
				}
			}
		}
	}

	/**
	 * Returns a {@link SortedArraySet} with all floated boxes, or
	 * <code>null</code> if the document has no floats.
	 */
	public SortedArraySet getFloatSet() {
		if ( invalid ) {
			floatSet = computeFloatSet();
			invalid = false;
		}
		return floatSet;
	}

	/**
	 * Iterates over the whole view-tree and collects all floated boxes.
	 */
	private SortedArraySet computeFloatSet() {
		int floats = viewRoot.getFloatsInDocument();
		if ( floats > 0 ) {
			BoxViewNode current = viewRoot;
			// The document's float count sizes the list. A count of zero yields null rather than
			// an empty set.
			ArrayList list = new ArrayList( floats );
			while ( current != null ) {
				if ( current.getFloatType( true ) == 1 ) {
					list.add( current );
				}
				current = current.iterateNextBoxViewNode();
			}
			return new SortedArraySet( list );
		}
		return null;
	}

	final class ViewTreeListener implements TreeStructureListener {

		public void boxAdded( BoxView box ) {
			invalidate();
		}

		public void boxRemoved( BoxView box ) {
			invalidate();
		}
	}

	public static interface InvalidationListener {

		public void cacheChanged();
	}
}
