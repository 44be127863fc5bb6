/*
 * Extends the base track-changes module with a review dialog and a filter-driven change handler.
 * registerActions adds an action under changeListDialogId whose handler opens one shared
 * ReviewChangesDialog. createChangeHandler turns the module's FilterSettings into a
 * SectionHandlerList. The filter object lives as long as the module, so edits made through
 * getReviewFilter apply on the next createChangeHandler call.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.baseeditor.modules.TrackChangesModule;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.dialog.FilterSettings;
import com.dallator.eong.dialog.ReviewChangesDialog;
import com.dallator.util.ObjectHandler;
import com.dallator.util.dom.SectionHandlerList;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TrackChangesModuleExt extends TrackChangesModule {
	
	public static final String changeListDialogId="change-list-dialog";


	private FilterSettings reviewFilter=new FilterSettings();
	
	private Editor editor;
	
	

	public TrackChangesModuleExt(XHTMLEditorKitExt kit,
			LocaleStrings localeStrings, Editor editor) {
		super(kit, localeStrings);
		this.editor=editor;
	}

	@Override
	public void registerActions()
	{
		super.registerActions();
		
		// Added after the base actions and created enabled; its label comes from the editor's
		// locale lookup, so editor must already be set when this runs.
		editorKit.putAction(new ReviewChangesActionImpl(changeListDialogId, true, editorKit, editor.getLocaleCodeFromString("L_CHANGE_LIST_DIALOG"), this));
	}
	
	
	public FilterSettings getReviewFilter() {
		return reviewFilter;
	}

	/**
	 * Adds one handler per filter group that holds data. The change-type list and the
	 * excluded-author list count only when non-null and non-empty; the startDate/endDate pair
	 * counts only when both strings are non-null. For example, with only excluded authors set, the
	 * list holds one handler. With nothing set it returns null, not an empty list, so callers must
	 * handle null.
	 */
	public ObjectHandler createChangeHandler() {
	    SectionHandlerList sectionHandler=new SectionHandlerList();
	    ChangeConfig changeConfig = getChangeConfig2();
	    
	    List changeTypes=reviewFilter.getChangeTypes();
	    if(changeTypes!=null && !changeTypes.isEmpty())
	    	sectionHandler.add(new ChangeConfig.AuthorHandler(changeConfig, new HashSet(changeTypes), true));
	    
	    String startDate=reviewFilter.getAuthorName();
	    String endDate=reviewFilter.getKeyword();
	    
	    if(startDate!=null && endDate!=null)
	    	sectionHandler.add(new ChangeConfig.DateHandler(changeConfig, super.getDateFormat(), parseDate(startDate), parseDate(endDate),new HashMap(),true));

	    List excludedAuthors =reviewFilter.getExcludedAuthors();
	    if(excludedAuthors!=null && !excludedAuthors.isEmpty())
	    	sectionHandler.add(new ChangeConfig.TypeHandler(changeConfig, new HashSet(excludedAuthors), true));

	    if(sectionHandler.getSize()>0)
	    	return sectionHandler;
	    else	
	    	return null;
	    	
	}

	
	private ReviewChangesDialog reviewDialog;


	/**
	 * Builds the dialog on first use and reuses it after that. The close listener drops the
	 * reference, so the next call after a close builds a new dialog.
	 */
	public void showReviewDialog() {
		if(reviewDialog==null) {
			reviewDialog=new ReviewChangesDialog(editor.getMainPanel().getFrame(editor.getApplet()), editor);
			
			reviewDialog.addWindowListener(new WindowAdapter(){
	
				@Override
				public void windowClosed(WindowEvent e) {
					reviewDialog=null;
				}
				
			});
		}
		
		if(reviewDialog!=null)
			reviewDialog.setVisible(true);
	}
	
	/**
	 * Action registered under changeListDialogId; when run, it only opens the owning module's
	 * review dialog.
	 */
	public static class ReviewChangesActionImpl extends ChangeToolkit.ReviewChangesAction
	{
		
		private TrackChangesModuleExt trackChangesModule;

		public ReviewChangesActionImpl(String id, boolean isEnabled, XMLEditorKit editorKit, String localeCode, TrackChangesModuleExt trackChangesModule)
		{
			super(id, isEnabled, editorKit, localeCode);
			this.trackChangesModule=trackChangesModule;

		}
		
		@Override
		public void actionPerformedImpl(ActionEvent e) {
			trackChangesModule.showReviewDialog();
		}

		
	}



	
}
