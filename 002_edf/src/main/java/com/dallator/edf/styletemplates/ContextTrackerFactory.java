package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Creates ContextTracker Objects and takes care for caching
 * and reusing of them.
 */				
public class ContextTrackerFactory {
	
    //~ Instance Variables /////////////////////////////////////////////////////

	/** Cache of ContextTrackers, keyed by ElementList and then by context set. */
	private WeakHashMap trackerCache;
	
	private XMLEditorKit editorKit;
	
	//~ Methods ////////////////////////////////////////////////////////////////

	/**
	 * Initializes the factory with a given EditorKit.
	 * 
	 * @param editorKit xml editor kit to access DOM Nodes
	 * and xml specific editor settings.
	 */
	public void init(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}
	
	
	/**
	 * Clears the tracker cache and drops the EditorKit.
	 */
	public void release() {
		if (trackerCache != null) {trackerCache.clear();}
		editorKit = null;
	}
	
	
    /**
     * Creates or loads an ContextTracker for the specified elementList
     * and a given set of context type strings. 
     * 
     * @param contextSet the context set the tracker should consider.
     * @param elementList list of document elements the tracker monitors
     * for changes.
     */
    public ContextTracker getContextTracker(Set contextSet, ElementList elementList) {
		
    	ContextTracker tracker = null;
    	
    	if (trackerCache == null) {
    		trackerCache = new WeakHashMap();
    	}
	    		
		WeakHashMap trackerSet = null;
    	if (!trackerCache.isEmpty()) {
    		// The outer map goes by element list, the inner map by context set, so equal sets
    		// share one tracker per list.
    		trackerSet = (WeakHashMap)trackerCache.get(elementList);
    	}
    	if (trackerSet == null) {
    		trackerSet = new WeakHashMap();
    		// A new inner map is stored immediately, so later calls for the same list find it.
    		trackerCache.put(elementList, trackerSet);
    	}
    	
    	if (!trackerSet.isEmpty()) {
    		WeakReference trackerRef = (WeakReference)trackerSet.get(contextSet);
    		tracker = trackerRef == null ? null : (ContextTracker)trackerRef.get();
    	}  	
    	if (tracker == null) {
    		tracker = new ContextTracker(contextSet, elementList, this);
    		// The tracker holds its context set as a strong reference, so the weak key stays
    		// reachable as long as the tracker does; the map holds the tracker only weakly.
    		trackerSet.put(contextSet, new WeakReference(tracker));
    	}
    	
		return tracker;
    }


	public XMLEditorKit getEditorKit() {
		return editorKit;
	}
}
